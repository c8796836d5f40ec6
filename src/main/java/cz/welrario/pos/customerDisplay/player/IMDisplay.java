/*
 * Display surface that also receives player start, pause, resume and completion callbacks.
 */
package cz.welrario.pos.customerDisplay.player;

import android.view.SurfaceHolder;
import android.view.View;

public interface IMDisplay extends IMPlayListener{

    SurfaceHolder getHolder();

    View getDisplayView();
}
