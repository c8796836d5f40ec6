package cz.welrario.pos.object;

import com.activeandroid.Model;

import cz.welrario.pos.models.Tabs;

/**
 * One button of the library grid: a tab (category), a product (an Items or, in the warehouse
 * screens, an Element) or, with id 0 and neither, the Back button.
 */
public class ButtonsKeeper {

    private final long id;
    private final String name;
    private final String ascii;
    private final Tabs tab;
    private final Model item;
    private final String color;
    private final boolean isimage;
    private final String image;

    public ButtonsKeeper(long id, String name, String ascii, Tabs tab, Model item, String color,
                         boolean isimage, String image, int ordinal_number) {
        this.id = id;
        this.name = name;
        this.ascii = ascii;
        this.tab = tab;
        this.item = item;
        this.color = color;
        this.isimage = isimage;
        this.image = image;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAscii() {
        return ascii;
    }

    public Tabs getTab() {
        return tab;
    }

    public Model getItem() {
        return item;
    }

    public String getColor() {
        return color;
    }

    public boolean isimage() {
        return isimage;
    }

    public String getImage() {
        return image;
    }
}
