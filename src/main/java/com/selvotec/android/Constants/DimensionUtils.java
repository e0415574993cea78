package com.selvotec.android.Constants;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtils {
    /**
     * The dimension resource is read as whole pixels, and that number is then passed through the
     * dip conversion.
     */
    public static float dimenResToPixels(int res, Context context) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimensionPixelOffset(res), r.getDisplayMetrics());
    }

    /**
     * With density 2.0, 16 dp gives 32.0 px.
     */
    public static float toPixels(int dimenInDP, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenInDP, context.getResources().getDisplayMetrics());
    }
}
