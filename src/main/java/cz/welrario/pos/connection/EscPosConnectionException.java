package cz.welrario.pos.connection;

/**
 * Checked exception carrying only a message; no cause is set by this constructor.
 */
public class EscPosConnectionException extends Exception {
    /**
     * Constructs a new {@code Exception} with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public EscPosConnectionException(String message) {
        super(message);
    }
}
