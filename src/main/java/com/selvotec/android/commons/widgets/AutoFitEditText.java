package com.selvotec.android.commons.widgets;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Edit text that auto adjusts text size to fit within the view.
 */
public class AutoFitEditText extends EditText {

    private KeyBoardInputCallback keyBoardInputCallback;

    // Minimum text size for this text view
    private Float minTextSize;

    // Interface for content committed from the keyboard
    public interface KeyBoardInputCallback {
        public void onInputContent(InputContentInfoCompat contentInfo, int opts, Bundle bundle);
    }

    /**
     * Overridden setters can run from super's constructor before sizeTester and sizeCache exist.
     * fitText stays a no-op until the constructor sets this at its end.
     */
    private boolean initialized = false;

    // Off screen paint used to measure text
    public TextPaint paint;

    // Reusable rect to measure text sizes
    private final RectF viewRect = new RectF();

    // Requested text size, the upper bound of the size search
    private float requestedTextSize;

    // Width to restrict our text to
    private int layoutWidth;

    // Cached values for efficient binary search
    private final SparseIntArray sizeCache = new SparseIntArray();

    // Support for line spacing
    private float lineSpacingMultiplier = 1f;
    private float lineSpacingExtra = 0f;

    private int maxLines;

    private boolean enableSizeCache = true;

    final InputConnectionCompat.OnCommitContentListener inputCallback = new InputConnectionCompat.OnCommitContentListener() {
        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // flag 1 grants read permission on the content URI
            if (BuildCompat.isAtLeastNMR1() && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            // Content is accepted, and the listener told, only when its description matches one of
            // imgTypes.
            boolean supported = false;
            for (final String mimeType : imgTypes) {
                if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                return false;
            }
            if (keyBoardInputCallback != null) keyBoardInputCallback.onInputContent(inputContentInfo, flags, opts);
            return true;
        }
    };

    // Specialized SizeTester interface for determining sizes
    private interface SizeTester {
        /**
         * Measures the text at the suggested size against the available space.
         *
         * @param suggestedSize
         *            Size of text to be tested
         * @param availableSpace
         *            available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         *         text, it takes less space than {@code availableSpace}> 0
         *         otherwise
         */
        public int measure(int suggestedSize, RectF availableSpace);
    }

    private final SizeTester sizeTester;

    public AutoFitEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    private void onTextPaste() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // Runs after super's paste and sets the field to its own text as plain text, keeping
            // the cursor where the paste left it. Any exception, such as no clip or a non-text
            // item, returns before refit.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            String pasteData = item.getText().toString();
            int pos = getSelectionEnd();
            setText(getText().toString());
            setSelection(pos);
        } catch (Exception ce)
        {
            return;
        }
        refit();
    }

    public AutoFitEditText(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A no-op listener is installed, so committed content never meets a null listener unless
        // null is set later.
        setKeyBoardInputCallbackListener(new KeyBoardInputCallback(){
            @Override
            public void onInputContent(InputContentInfoCompat contentInfo, int opts, Bundle bundle) {
            }
        });
        // 12sp in pixels. For example, a scaled density of 2 gives 24px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics());
        requestedTextSize = getTextSize();

        // super's constructor may already have stored a value through the maxLines overrides. 0
        // means none did, and -1 marks "no limit" for measure.
        if(maxLines == 0){
            // no value was assigned during construction
            maxLines = -1;
        }

        sizeTester = new SizeTester() {
            final RectF bounds = new RectF();

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int measure(int suggestedSize, RectF availableSpace) {
                paint.setTextSize(suggestedSize);
                String text = getText().toString();
                boolean singleline = getMaxLines() == 1;


                if (singleline) {
                    bounds.bottom = paint.getFontSpacing();
                    bounds.right = paint.measureText(text);
                }
                else {
                    // Wraps at layoutWidth, so fitText must have set layoutWidth before any
                    // measure.
                    final StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

                    // Return early if we have more lines
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    bounds.bottom = layout.getHeight();
                    // Find widest line
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineWidth(i)) {
                            maxWidth = (int) layout.getLineWidth(i);
                        }
                    }
                    bounds.right = maxWidth;

                }

                // Both rects then start at the origin, so contains compares sizes only.
                bounds.offsetTo(0, 0);
                // measure never returns 0, so binarySearch runs until lo passes hi.
                if (availableSpace.contains(bounds)) {
                    // May be too small, don't worry we will find the best match
                    return -1;
                }
                // else, too big
                return 1;
            }
        };

        initialized = true;

    }

    @Override
    public void setTypeface(Typeface tf) {
        // measure draws sizes on this copy of the view's paint. It exists only after setTypeface
        // has run.
        if (paint == null) {
            paint = new TextPaint(getPaint());
        }
        paint.setTypeface(tf);
        super.setTypeface(tf);
    }


    @Override
    public void setTextSize(float size) {
        // The value is taken as pixels, not sp, because fitText applies requestedTextSize with
        // COMPLEX_UNIT_PX.
        requestedTextSize = size;
        sizeCache.clear();
        fitText();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        refit();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        refit();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        } else {
            maxLines = -1;
        }
        refit();
    }


    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        refit();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // Converted to pixels. For example, 16sp at scaled density 2 gives 32px.
        requestedTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        fitText();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void setMinTextSize(Float minTextSize) {
        this.minTextSize = minTextSize;
        refit();
    }

    public Float get_minTextSize(){
        return minTextSize;
    }
    public void refit(){
        fitText();
    }

    private void fitText() {
        if (initialized == false) {
            return;
        }

        final int minSize = Math.round(minTextSize);
        // Despite its name, this holds the available height and becomes viewRect.bottom.
        final int widthLimit = (getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop());

        layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // Before the first measure the width is 0 and fitting is skipped. onSizeChanged triggers
        // it later.
        if (layoutWidth <= 0) {
            return;
        }
        viewRect.right = layoutWidth;
        viewRect.bottom = widthLimit;

        // Calls super directly so the override does not overwrite requestedTextSize.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                findBestSize(minSize, (int) requestedTextSize, sizeTester, viewRect));
    }

    public void setEnableSizeCache(boolean enable) {
        enableSizeCache = enable;
        sizeCache.clear();
        fitText();
    }



    /**
     * Finds the best text size, using the size cached for the current text
     * length when caching is enabled.
     */
    
    private int findBestSize(int min, int max, SizeTester sizeTester, RectF availableSpace) {

        if (!enableSizeCache) {
            return binarySearch(min, max, sizeTester, availableSpace);
        }

        // The cache key is text length only, so different texts of equal length share a size.
        // toString never returns null, so the length is always used.
        int textLength = getText().toString() == null ? 0 : getText().toString().length();
        int key = sizeCache.get(textLength);
        // SparseIntArray returns 0 for a missing key, so 0 means "not cached". Only setTextSize,
        // onSizeChanged and setEnableSizeCache clear the cache.
        if (key != 0) return key;
        final int bestSize = binarySearch(min, max, sizeTester, availableSpace);
        sizeCache.put(textLength, bestSize);
        return bestSize;
    }

    /**
     * Binary search for a text size that fits within the available space
     *
     * @param start smallest point of binary search
     * @param end largest point of binary search
     * @param sizeTester sizeTester object to call measure on
     * @param availableSpace  RectF bounds we're trying to fit to
     * @return the best size found by the search
     */
    private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        // hi starts at end - 1, so the requested size itself is never measured.
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.measure(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }

        }
        
        return lastBest;

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Runs on every edit; the cache spares a new search for a length already seen.
        refit();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // Cleared even when the size is unchanged, so the next fit searches again.
        sizeCache.clear();
        super.onSizeChanged(width, height, oldwidth, oldheight);
        // Changes to width or height invalidate our internal size cache
        // and require a new measurement
        if ((width != oldwidth) || (height != oldheight)) {
            refit();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // The same imgTypes array is given to the editor info and checked in inputCallback, so
        // setImgTypeString should come before the input connection is created.
        EditorInfoCompat.setContentMimeTypes(editorInfo, imgTypes);
        final InputConnectionCompat.OnCommitContentListener callback = inputCallback;
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

    public void setKeyBoardInputCallbackListener(KeyBoardInputCallback keyBoardInputCallbackListener) {
        this.keyBoardInputCallback = keyBoardInputCallbackListener;
    }

    private String[] imgTypes = new String[]{
            "image/png",
            "image/gif",
            "image/jpeg",
            "image/webp"
    };

    public String[] getImgTypeString() {
        return imgTypes;
    }

    public void setImgTypeString(String[] imgTypeString) {
        // The array is kept by reference, not copied.
        this.imgTypes = imgTypeString;
    }
}
