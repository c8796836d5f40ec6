package cz.welrario.pos.utils;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Tells the customer-display layouts how big the secondary screen is.
 */
public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();

    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * True when the presentation display is smaller than 600 dp on its short side (the small
     * customer screens); false without a presentation display.
     */
    public boolean isMinScreen() {
        Display display = cz.welrario.pos.customerDisplay.ScreenManager.getInstance().getPresentationDisplays();
        if (display == null) {
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density < 600;
    }
}
