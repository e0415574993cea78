/*
 * Hides the soft keyboard when the user touches outside the edit field. setupHideOnTouch walks the
 * view tree from the given view, putting one touch listener on each view that is not an
 * AutoFitEditText, containers included. When the listener fires, it hides the keyboard and may
 * also shorten the field's text.
 */
package com.selvotec.android.commons.widgets;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void setupHideOnTouch(final Activity activity, View view,final AutoFitEditText editText) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof AutoFitEditText)) {
            // setOnTouchListener replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    KeyboardUtils.hideKeyboard(activity);
                    // When the fitted size has dropped below the field's minimum, newlines are
                    // removed. The setText call triggers onTextChanged and a refit, so the text
                    // can then fit at a larger size.
                    if(editText.get_minTextSize()!=null){
                        if(editText.getTextSize()<editText.get_minTextSize()){
                            editText.setText(editText.getText().toString().replace("\n", ""));
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the view still handles the
                    // event itself.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion reaches every descendant, so children added after this call get no
            // listener.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupHideOnTouch(activity, innerView,editText);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        // The keyboard is hidden only when some view has focus and that view has a window token;
        // the flag 0 asks for no special hide behavior.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //check if no view has focus:
        if(activity.getCurrentFocus()!=null &&activity.getCurrentFocus().getWindowToken()!=null)inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
