package cz.welrario.pos.payment.listeners;

/**
 * Diagnostics of a payment terminal: handshake log, messages and the batch closing.
 */
public interface TerminalEventListener {
    void onTerminalMessage(String message);
    void onLogReceiver(String message);
    void onSuccessCloseBatch();
}
