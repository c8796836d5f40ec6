/*
 * Stores one category of the button library as an ActiveAndroid row with its backoffice id, name,
 * order, colour and optional image. Categories form a tree through parent_id, which holds the
 * parent's cloud_id and not its local row id. getParentTab walks one step up by querying on that
 * column.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A category of the button library. Top-level tabs have parent_id 0.
 */
@Table(name = "Tabs")
public class Tabs extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "parent_id")
    private long parent_id;

    @Column(name = "name")
    private String name;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "color")
    private String color;

    @Column(name = "image")
    private String image;

    @Column(name = "isimage")
    private boolean isimage;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public void setParentId(long parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * The tab whose cloud_id is this tab's parent_id; null for a top-level tab.
     */
    public Tabs getParentTab() {
        // Returns before any query, so a top-level tab costs no database read.
        if (parent_id == 0) return null;
        // Runs a query on every call. If no row has that cloud_id, executeSingle also returns
        // null, so a parent_id that matches nothing looks the same as a top-level tab.
        return new Select().from(Tabs.class).where("cloud_id = ?", parent_id).executeSingle();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isimage() {
        return isimage;
    }

    public void setIsimage(boolean isimage) {
        this.isimage = isimage;
    }
}
