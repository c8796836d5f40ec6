/*
 * Wraps one MediaPlayer at a time for a display. setSource frees any earlier player and builds a
 * new looping one drawing into the display's holder. play only starts asynchronous preparation,
 * and onPrepared then starts playback. The paused flag lets onResume restart only a player this
 * class paused, and each change is reported back to the display.
 */
package cz.welrario.pos.customerDisplay.player;

import android.media.MediaPlayer;

/**
 * IMPlayer on android.media.MediaPlayer, drawing into the surface of its IMDisplay and looping
 * the source.
 */
public class MPlayer implements IMPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer player;
    private IMDisplay display;
    private String source;
    private boolean paused;

    @Override
    public void setDisplay(IMDisplay display) {
        this.display = display;
    }

    @Override
    public void setSource(String source, int screen) throws MPlayerException {
        this.source = source;
        // The old native player is freed before a new one replaces it.
        release();
        try {
            player = new MediaPlayer();
            player.setDataSource(source);
            player.setLooping(true);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // The display must be set before setSource, or this player gets no surface.
            if (display != null) {
                player.setDisplay(display.getHolder());
            }
        } catch (Exception e) {
            throw new MPlayerException("Cannot open " + source, e);
        }
    }

    @Override
    public void play() throws MPlayerException {
        if (player == null) {
            throw new MPlayerException("No source set");
        }
        try {
            // This returns at once. Calling play again on the same player throws
            // IllegalStateException, which is wrapped as MPlayerException.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            throw new MPlayerException(e);
        }
    }

    @Override
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
            if (display != null) display.onPause(this);
        }
    }

    @Override
    public void onPause() {
        pause();
    }

    @Override
    public void onResume() {
        if (player != null && paused) {
            player.start();
            paused = false;
            if (display != null) display.onResume(this);
        }
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (display != null) display.onStart(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (display != null) display.onComplete(this);
    }

    private void release() {
        if (player != null) {
            player.release();
            // With the player nulled, play() after onDestroy reports "No source set".
            player = null;
        }
    }
}
