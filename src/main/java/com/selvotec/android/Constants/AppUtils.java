/*
 * Android UI and device helpers. Most are static: input validation, a top-aligned styled Snackbar,
 * network status, device identifiers, clipboard and toast. An instance wraps a ProgressDialog
 * bound to the given context, which must be an Activity for showProgress. The static counters and
 * account mode are process-wide fields shared by every caller.
 */
package com.selvotec.android.Constants;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.selvotec.android.R;

public class AppUtils {
    Context context;
    private ProgressDialog progressDialog ;
    /**
     * Static, so one value is shared by all callers in the process rather than per instance.
     */
    public static int pendingCount;
    public static int loadedCount;
    public static int accountMode;


    public AppUtils(Context context){
        this.context = context;
        // Created here so that showProgress can call isShowing on first use without a null check.
        progressDialog = new ProgressDialog(context);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showSnackbar(Context context, ViewGroup root, String message, int length) {
        Snackbar snackbar = Snackbar.make(root, message, length);
        View view = snackbar.getView();
        // The gravity is moved to the top only when the Snackbar's parent uses FrameLayout params;
        // otherwise it keeps its default position.
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
            params.gravity = Gravity.TOP;
            view.setLayoutParams(params);
        }
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        view.setBackgroundColor(context.getResources().getColor(R.color.colorMagentaText));
        textView.setText(message);
        // Tapping the Snackbar body dismisses it before its timeout.
        view.setOnClickListener(v -> dismissSnackbar(snackbar, v));
        snackbar.show();
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    public static boolean isNetworkConnected(Context context) {

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            return isConnected;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void showProgress(boolean cancelable){
        // Acts as a toggle: a call while the dialog is showing hides it. The cast needs an
        // Activity context, and a finishing Activity gets no new dialog.
        if(!progressDialog.isShowing() && !((Activity)context).isFinishing())
        {
            // Replaces the field with the newly shown dialog, which the later isShowing checks and
            // hideProgress refer to.
            progressDialog = ProgressDialog.show(context, "Loading", "please wait...", true, cancelable );
            progressDialog.setCanceledOnTouchOutside(false);
        }else {
            hideProgress();
        }
    }

    public void hideProgress(){
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void hideKeyboard(Context context){
        InputMethodManager  inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View cf = ((Activity)context).getCurrentFocus();
        // Nothing is focused, so there is no window token to hide the keyboard from.
        if(cf==null)return;
        inputManager.hideSoftInputFromWindow(cf.getWindowToken(),0);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("larkfeed", text);
        clipboard.setPrimaryClip(clip);
    }

    public static boolean isValidNameLength(String name) {
        // Accepts lengths 3 to 45: "Al" fails, "Ann" passes.
        return name.length() > 2 && name.length()<46;
    }

    public static boolean isInvalidPasswordLength(String name) {
        // True outside 6 to 16 characters: length 5 gives true, length 16 gives false.
        return name.length() < 6 || name.length() > 16;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
