package cz.welrario.pos.customerDisplay.player;

/**
 * Player contract: set a display and a per-screen source, play or pause, and relay host lifecycle
 * events.
 */
public interface IMPlayer {
    void setDisplay(IMDisplay display);
    void setSource(String source, int screen) throws MPlayerException;
    void play() throws MPlayerException;
    void pause();
    void onPause();
    void onResume();
    void onDestroy();
}
