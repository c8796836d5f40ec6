package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A group of modifiers offered for an item. Modifiers of a "nooption" group remove something
 * from the item.
 */
@Table(name = "ModifierGroup")
public class ModifierGroup extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    // The local id of the item; no foreign key, as the table is dropped after Items (MainActivity).
    @Column(name = "item")
    protected long item;

    @Column(name = "name")
    protected String name;

    @Column(name = "type")
    protected String type;

    @Column(name = "ordinal_number")
    protected int ordinal_number;

    @Column(name = "active")
    protected boolean active;

    public String getType() {
        return type;
    }
}
