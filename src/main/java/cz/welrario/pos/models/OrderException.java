package cz.welrario.pos.models;

/**
 * Thrown when an order or deposit cannot be sent because it is not valid (e.g. it has no lines).
 */
public class OrderException extends Exception {
}
