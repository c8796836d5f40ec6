package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Finds the displays of the device and the secondary one a presentation can be shown on.
 */
public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();
    private DisplayManager displayManager;
    private Display[] displays = new Display[0];

    public static ScreenManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public Display[] getDisplays() {
        if (displayManager != null) {
            displays = displayManager.getDisplays();
        }
        return displays;
    }

    /**
     * The first presentation display other than the built-in screen, or null.
     */
    public Display getPresentationDisplays() {
        if (displayManager == null) {
            return null;
        }
        for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display;
            }
        }
        return null;
    }
}
