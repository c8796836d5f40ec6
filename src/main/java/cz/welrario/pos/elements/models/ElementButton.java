package cz.welrario.pos.elements.models;

import cz.welrario.pos.models.Tabs;

/**
 * A stock element shown as a library button in the warehouse screens. Element buttons have no
 * tab, image or position of their own.
 */
public class ElementButton {

    private long cloud_id;
    private String name;
    private String color;
    private Element element;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    /**
     * The element's search text.
     */
    public String getAscii() {
        return element != null ? element.getAscii() : null;
    }

    public Tabs getTab() {
        return null;
    }

    public boolean isimage() {
        return false;
    }

    public String getImage() {
        return null;
    }

    public int getOrdinal_number() {
        return 0;
    }
}
