/*
 * Scales dp by the screen's density and truncates the float result, so 100 dp at density 1.5 gives
 * 150 px.
 */
package cm.utils;

import android.content.Context;
import android.util.TypedValue;

public class CMUtils {

    /**
     * Converts density-independent pixels to pixels for the context's screen.
     */
    public static int pixelsFromDPs(int dps, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }
}
