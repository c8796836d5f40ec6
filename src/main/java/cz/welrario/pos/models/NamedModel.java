package cz.welrario.pos.models;

/**
 * Shared by the models that show in lists by name (Items, ItemsInOrder, Buttons, Discounts,
 * PaymentOptions, Tables); only items and cart lines can be weighed.
 */
public interface NamedModel {

    String getName();

    default boolean isWeigh() {
        return false;
    }
}
