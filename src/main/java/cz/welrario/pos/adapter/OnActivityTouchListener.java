/*
 * Callback that hands a MotionEvent to whoever registers for it.
 */
package cz.welrario.pos.adapter;

import android.view.MotionEvent;

public interface OnActivityTouchListener {
    void getTouchCoordinates(MotionEvent ev);
}
