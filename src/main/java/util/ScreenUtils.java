package util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Screen measures from the system resources, so that they can be read in static initialisers,
 * before any Context is at hand.
 */
public class ScreenUtils {

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts density-independent pixels to whole pixels at the screen's density.
     */
    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
