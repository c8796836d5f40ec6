package cz.welrario.pos.models;

import cz.welrario.pos.elements.models.Element;

/**
 * A stock element and the quantity of it used by one unit of a recipe item.
 */
public class RecipeEntry {

    private final Element element;
    private final double quantity;

    public RecipeEntry(Element element, double quantity) {
        this.element = element;
        this.quantity = quantity;
    }

    public Element getElement() {
        return element;
    }

    public double getQuantity() {
        return quantity;
    }
}
