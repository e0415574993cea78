/*
 * Converts sizes to pixels, either from dimension resources or from density-independent units
 * using the display metrics.
 */
package com.selvotec.android.Constants;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    /**
     * The dimension resource is already converted to pixels by getDimension.
     */
    public static float dimenResToPixels(int res, Context context) {
        return context.getResources().getDimension(res);
    }

    public static float toPixels(int dimenInDP, Context context) {
        // Scales by screen density: 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenInDP, context.getResources().getDisplayMetrics());
    }
}
