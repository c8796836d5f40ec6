package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An option of a modifier group. Base modifiers are put on a new cart line automatically.
 */
@Table(name = "Modifier")
public class Modifier extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "modifier_group")
    protected ModifierGroup modifier_group;

    @Column(name = "name")
    protected String name;

    @Column(name = "extra_price")
    protected Double extra_price;

    @Column(name = "ordinal_number")
    protected int ordinal_number;

    @Column(name = "active")
    protected boolean active;

    @Column(name = "base")
    protected boolean base;

    public long getCloudId() {
        return cloud_id;
    }

    public ModifierGroup getModifierGroup() {
        return modifier_group;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the modifier does not change the price.
     */
    public Double getExtraPrice() {
        return extra_price;
    }
}
