package cz.welrario.pos.tcp.server;

/**
 * Receives each frame a TCP terminal answered; fromEcr is true for frames read from the terminal.
 */
public interface OnTCPMessageRecievedListener {
    void onTCPMessageRecieved(String message, Boolean fromEcr);
}
