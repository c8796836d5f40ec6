package cz.welrario.pos;

/**
 * Thrown by PrintersHelper when the printer of a Printers row cannot be reached or written.
 */
public class PrinterHelperException extends Exception {
    public PrinterHelperException(String message) {
        super(message);
    }
}
