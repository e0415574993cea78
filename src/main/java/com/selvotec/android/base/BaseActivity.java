package com.selvotec.android.base;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvotec.android.SelvotecApplication;
import com.selvotec.android.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A base activity providing toolbar setup, a progress overlay, toasts, snackbars
 * and handling of Rx subscriptions.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public FirebaseAnalytics analytics;

    private FrameLayout progressOverlay;
    /**
     * Replaced by a fresh composite in clearDisposables, so always add through addDisposable
     * rather than keeping a reference.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Counts showProgress calls that have run against hideProgress2 calls, so nested loads keep
     * the overlay up until the last one ends.
     */
    private int progressCount = 0;
    private boolean loadingFlag = false;

    /**
     * Default lifecycle method onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay is inserted later on a posted task, so progress calls made right after
        // onCreate may find it still null.
        addProgressOverlay();
        setStatusBarLight(false);
        analytics = ((SelvotecApplication) getApplication()).getFirebaseAnalytics();
    }


    /**
     * setStatusBarLight under the name some fragments use.
     */
    public void updateStatusBarColor(boolean light) {
        setStatusBarLight(light);
    }

    public void setStatusBarLight(boolean light) {
        // Status bar colour and icon flags are only set from API 23 on; older devices keep the
        // theme defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            if (light) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {

                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                // The light colorPrimaryDark is paired with the light-status-bar flag, which gives
                // dark icons.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        com.selvotec.android.Constants.AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy so subscriptions stop delivering results to a dead activity.
        clearDisposables();
    }

    /**
     * Default method for setting a content view, just calls its super method.
     *
     * @param layoutResID ID of layout to use.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Binds the toolbar and sets it as the action bar.
     */
    protected void setupToolbar() {
        // Stays null when the layout has no view with the toolbar id; callers here check for null.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
    }

    /**
     * Retrieves the toolbar.
     *
     * @return the toolbar instance
     */
    protected Toolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * Configures the action bar's display flags if a toolbar is bound.
     */
    protected void configureActionBar() {
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Creates the progress overlay and adds it to the activity hierarchy.
     */
    protected void addProgressOverlay() {

        // Posting to the root view so that the view content is available for any calculations etc.
        final ViewGroup rootView = getDecorRoot();
        if (rootView != null) {
            // Posting delays insertion until the decor view has been laid out.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    insertProgressOverlay(rootView);
                }
            });
        }
    }

    /**
     * Creates the progress overlay view itself and adds it to its parent.
     *
     * @param parent the parent view to add the overlay to
     */
    private void insertProgressOverlay(ViewGroup parent) {

        // Inflated without attaching to the parent; it is added manually at index 0.
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false so the parent's layout params are applied without adding the view,
        // letting it be added at index 0 below later children.
        progressOverlay = (FrameLayout) inflater.inflate(R.layout.inc_progress_overlay, parent, false);
        if (progressOverlay != null) {
            parent.addView(progressOverlay, 0);
        }
    }

    /**
     * Returns the window's decor view as a ViewGroup.
     *
     * @return Root ViewGroup
     */
    private ViewGroup getDecorRoot() {
        return (ViewGroup) getWindow().getDecorView();
    }

    /**
     * Shows the progress overlay on the UI thread.
     */
    public synchronized void showProgress() {
        // The overlay change is posted to the root view so callers on any thread reach the UI
        // thread; the counter only grows when the task runs.
        final ViewGroup rootView = getDecorRoot();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showOverlayNow();
            }
        });
    }

    /**
     * Shows the overlay and increases the count of open progress displays.
     */
    private void showOverlayNow() {
        if (progressOverlay != null) {
            // Nothing is counted while the overlay is missing, so a later hide cannot push the
            // count below the number of shows.
            progressCount++;
            progressOverlay.setVisibility(View.VISIBLE);
            // bringToFront is needed because the overlay was added at index 0, under the content.
            progressOverlay.bringToFront();
        }
    }

    /**
     * Decreases the internal count number of progress calls and hides the overlay once it reaches zero.
     */
    public synchronized void hideProgress2() {
        // The change is posted to the root view like showProgress, so it runs on the UI thread
        // after any show posted before it. The count is lowered only while above zero.
        final ViewGroup rootView = getDecorRoot();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                hideOverlayNow();
            }
        });
    }

    /**
     * Decreases the count of open progress displays and hides the overlay once it reaches zero.
     */
    private void hideOverlayNow() {
        if (progressOverlay != null && progressCount > 0 && --progressCount == 0) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    public void hideProgress() {
        hideProgress2();
    }

    public void showToastOnUiThread(final String message, int duration) {
        // A main-looper Handler lets background threads show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(message, duration);
            }
        });
    }

    private void showToast(String message, int duration) {
        // The application context is used so the toast does not hold on to the activity.
        Toast.makeText(getApplicationContext(), message, duration).show();
    }


    /**
     * Shows a standard snackbar at the top.
     *
     * @param message  Message to display.
     * @param duration Could be Snackbar.LENGTH_SHORT, Snackbar.LENGTH_LONG
     */
    public void showSnackbar(String message, int duration) {
        buildSnackbar(message, duration, true, null, null);
    }

    /**
     * Shows a short snackbar at the top.
     *
     * @param message Message to display.
     */
    public void showIndefiniteSnackbar(String message) {
        // Despite the name this uses LENGTH_SHORT, not LENGTH_INDEFINITE.
        buildSnackbar(message, Snackbar.LENGTH_SHORT, true, null, null);
    }

    /**
     * Displays a long snackbar at the bottom which contains a specific action
     * with an OnClickListener.
     *
     * @param message         Message shown to the user.
     * @param actionText      Message shown to the user as a clickable action.
     * @param clickListener   Listener to fire after the user has clicked the action field.
     */
    public void showSnackbarWithAction(String message, String actionText, View.OnClickListener clickListener) {
        // A duration of 0 equals Snackbar.LENGTH_LONG; showTop false places it at the bottom.
        buildSnackbar(message, 0, false, actionText, clickListener);
    }

    /**
     * Displays a snackbar at the top which can be configured for a specific duration
     * and contains a specific action with an OnClickListener.
     *
     * @param message         Message shown to the user.
     * @param actionText      Message shown to the user as a clickable action.
     * @param duration        One of the duration constants from Snackbar
     * @param clickListener   Listener to fire after the user has clicked the action field.
     */
    public void showSnackbarWithActionDuration(String message, String actionText, int duration, View.OnClickListener clickListener) {
        buildSnackbar(message, duration, true, actionText, clickListener);
    }

    /**
     * Creates and shows a notification in form of a {@link Snackbar} with common customization.
     *
     * @param message         Message to display.
     * @param duration        Duration for showing.
     * @param showTop         Flag controlling to position at the top or bottom.
     * @param actionText      Optional text for a clickable action.
     * @param clickListener   Optional action on clicking this snackbar (if an action was set).
     */
    private void buildSnackbar(String message, int duration, boolean showTop, String actionText, View.OnClickListener clickListener) {
        // Taking the toolbar as an anchor, falling back to the content view.
        View anchor = findViewById(R.id.toolbar);
        // The content view is used when no toolbar exists, so there is always an anchor.
        if (anchor == null) {
            anchor = findViewById(android.R.id.content);
        }
        Snackbar snackbar = Snackbar.make(anchor, message, duration);
        if (actionText != null) {
            snackbar.setAction(actionText, clickListener);
            // The action colour is set only when an action exists.
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        }

        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.white));
        sbView.setBackgroundColor(getResources().getColor(R.color.colorMagentaText));

        textView.setText(message);
        // Position alignment. The parent can be a FrameLayout or CoordinatorLayout.
        ViewGroup.LayoutParams lp = sbView.getLayoutParams();
        // The snackbar's parent decides the LayoutParams type, so gravity is set on whichever of
        // the two types applies; any other type keeps its default position.
        boolean isCorrect = lp instanceof FrameLayout.LayoutParams;
        int gravity = showTop ? Gravity.TOP : Gravity.BOTTOM;
        if (isCorrect) {
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) lp).gravity = gravity;
        }
        // Setting the params back is what makes the gravity change take effect.
        sbView.setLayoutParams(lp);

        // Show the constructed snackbar
        snackbar.show();
    }


    /**
     * Sets the soft input mode so that the software-keyboard is always hidden.
     */
    public void hideSoftInput() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sets the soft input mode so that the software-keyboard is always visible.
     */
    public void showSoftInput() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Adds an rxjava subscription to the local composite which is cleared by {@link #clearDisposables()}.
     *
     * @param disposable The reference of your subscription to dispose if needed.
     */
    public void addDisposable(Disposable disposable) {
        this.disposables.add(disposable);
    }

    /**
     * Disposes all stored subscriptions and starts with a new, empty composite.
     */
    public void clearDisposables() {
        // Every stored subscription is disposed before the composite is replaced, so none stays
        // active.
        disposables.dispose();
        disposables.clear();
        // A fresh composite keeps addDisposable usable after clearing, for example when it is
        // called again before the activity is destroyed.
        disposables = new CompositeDisposable();
    }

    /**
     * Navigates back when the home item of the action bar is selected.
     *
     * @param item Item for actions.
     * @return State after the event from ActionBar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                break;
        }
        // The super call still runs after navigateBack, so the home item is also passed to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes back within the fragment back stack if it has entries, otherwise finishes the activity.
     */
    protected void navigateBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses go through the same back-stack-or-finish logic as the home button.
        navigateBack();
    }

}
