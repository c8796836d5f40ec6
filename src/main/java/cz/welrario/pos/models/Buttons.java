/*
 * Buttons is an ActiveAndroid table row for one button. It stores a synced flag, an ordinal
 * number, a cloud id, a color, an image, a name, an ascii string and an isimage flag, plus
 * references to an Items row and a Tabs row. It is a plain holder: the getters and setters only
 * read and write the column fields, and saving and loading are left to the inherited Model
 * methods.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Buttons")
public class Buttons extends Model implements NamedModel {

    /**
     * This is a boxed Boolean, so a new instance starts with null rather than false, and unboxing
     * getSynced() straight into a boolean would then throw.
     */
    @Column(name = "synced")
    private Boolean synced;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    /**
     * The unique key with REPLACE means that saving a Buttons whose cloud_id already exists makes
     * SQLite drop the old row and insert this one, so repeated syncs overwrite instead of
     * duplicating.
     */
    @Column(name = "cloud_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long cloud_id;

    @Column(name = "color")
    private String color;

    @Column(name = "image")
    private String image;

    @Column(name = "name")
    private String name;

    public long getCloud_id() {
        return cloud_id;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    /**
     * The cascade actions tie this row to its Items row: deleting that item deletes the button,
     * and changing its key updates this column.
     */
    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;
    public Items getItem() {return item;}

    @Column(name = "ascii")
    private String ascii;

    public String getAscii() {
        return ascii;
    }
    /**
     * Unlike item, this reference declares no onDelete or onUpdate action.
     */
    @Column(name = "tab")
    private Tabs tab;


    public Tabs getTab() { return  tab;}


    public void setAscii(String newascii){
        this.ascii = newascii;
    }
    public void setItem(Items newitem){this.item = newitem;}
    public void setTab(Tabs newtab){this.tab = newtab;}


    /**
     * A primitive, so it is false until set, unlike synced.
     */
    @Column(name = "isimage")
    private boolean isimage;

    public boolean isimage() {
        return isimage;
    }

    public void setIsimage(boolean isimage) {
        this.isimage = isimage;
    }
}
