/*
 * Inflates a toolbar layout with a title, a back icon and a next label, and gives text and
 * listeners to them. Clicks on the three child views are routed through private handlers to
 * listener interfaces, which are stored only as weak references. Callers attach listeners and text
 * through setters, most of which return the toolbar so calls can be chained.
 */
package com.selvotec.android.commons.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selvotec.android.R;

import java.lang.ref.WeakReference;

public class ToolbarView extends RelativeLayout {

    TextView titleView;
    ImageView backIcon;
    TextView nextView;

    public interface BackListener {
        void onBackClick();
    }

    public interface NextListener {
        void onNextClick();
    }

    public interface CancelListener {
        void onTitleClick();
    }

    /**
     * A WeakReference does not keep its listener alive, so the caller must keep its own strong
     * reference, or get() returns null once the listener is collected.
     */
    public WeakReference<BackListener> backListener;
    public WeakReference<NextListener> nextListener;
    public WeakReference<CancelListener> titleListener;

    public void notifyBack() {
        backListener.get().onBackClick();
    }

    public void notifyTitle() {
        titleListener.get().onTitleClick();
    }

    public void notifyNext() {
        nextListener.get().onNextClick();
    }

    private void initView(final Context context) {
        // Passing this as the root attaches the layout's children to this RelativeLayout, so the
        // findViewById calls below search inside it.
        View v = View.inflate(context, R.layout.toolbar_view, this);
        titleView = (TextView) v.findViewById(R.id.mTitle);
        backIcon = (ImageView) v.findViewById(R.id.mIconBack);
        nextView = (TextView) v.findViewById(R.id.mIconNext);

        nextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText));
        // Each lambda only forwards the clicked view to a private handler, which then picks the
        // matching listener.
        titleView.setOnClickListener((View view) ->
        {
            onTitleClicked(view);
        });
        backIcon.setOnClickListener((View view) ->
        {
            onBackClicked(view);
        });
        nextView.setOnClickListener((View view) ->
        {
            onNextClicked(view);
        });
    }

    private void onTitleClicked(View view) {
        // The click is dropped when no title listener was ever set or when the one set has been
        // collected.
        CancelListener listener = titleListener != null ? titleListener.get() : null;
        if (listener != null) {
            listener.onTitleClick();
        }
    }

    private void onBackClicked(View view) {
        notifyBack();
    }

    private void onNextClicked(View view) {
        notifyNext();
    }

    /**
     * The view is built here by inflation from XML, and initView runs before any setter, so
     * titleView and nextView already exist when setTitle or setNextText is called.
     */
    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // Setters

    public ToolbarView setBackListener(BackListener listener) {
        this.backListener = new WeakReference<>(listener);
        return this;
    }

    public ToolbarView setTitleListener(CancelListener listener) {
        this.titleListener = new WeakReference<>(listener);
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setOnClickNextListener(NextListener listener) {
        this.nextListener = new WeakReference<>(listener);
    }

    public ToolbarView setTitle(String str) {
        SpannableStringBuilder txt = new SpannableStringBuilder();
        SpannableString text = new SpannableString(str);
        // The span runs from 0 to str.length() and so covers the whole string, painting it in the
        // same color initView set on the view.
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGrayText)), 0, str.length(), 0);
        txt.append(text);
        titleView.setText(txt, TextView.BufferType.SPANNABLE);
        return this;
    }

    public ToolbarView setNextText(String str) {
        SpannableStringBuilder txt = new SpannableStringBuilder();
        SpannableString text = new SpannableString(str);
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGrayText)), 0, str.length(), 0);
        txt.append(text);
        nextView.setText(txt, TextView.BufferType.SPANNABLE);
        return this;
    }
}
