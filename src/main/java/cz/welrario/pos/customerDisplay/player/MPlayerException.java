/*
 * Checked exception thrown by player source setup and playback, built from a message, a cause, or
 * both.
 */
package cz.welrario.pos.customerDisplay.player;

public class MPlayerException extends Exception {

    public MPlayerException(String detailMessage) {
        super(detailMessage);
    }

    public MPlayerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Exception's constructor takes the detail message from the cause's toString when the cause is
     * non-null.
     */
    public MPlayerException(Throwable throwable) {
        super(throwable);
    }
}
