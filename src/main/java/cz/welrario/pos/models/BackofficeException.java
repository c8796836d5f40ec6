package cz.welrario.pos.models;

/**
 * Thrown when a record cannot be sent to the backoffice now (offline or sending switched off).
 */
public class BackofficeException extends Exception {
}
