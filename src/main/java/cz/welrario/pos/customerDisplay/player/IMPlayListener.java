package cz.welrario.pos.customerDisplay.player;

/**
 * Callbacks that report start, pause, resume and completion of a given player.
 */
public interface IMPlayListener {
    void onStart(IMPlayer player);
    void onPause(IMPlayer player);
    void onResume(IMPlayer player);
    void onComplete(IMPlayer player);
}
