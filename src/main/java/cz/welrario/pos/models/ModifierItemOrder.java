/*
 * Joins one chosen modifier to one cart line as an ActiveAndroid row, written through setters
 * only.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Links a modifier to a cart line.
 */
@Table(name = "ModifierItemOrder")
public class ModifierItemOrder extends Model {

    @Column(name = "cloudId")
    private long cloudId;

    /**
     * Deleting the cart line also deletes its modifier links, through the foreign-key cascade.
     */
    @Column(name = "item_order", onDelete = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder item_order;

    @Column(name = "modifier")
    private Modifier modifier;

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public void setItemOrder(ItemsInOrder item_order) {
        this.item_order = item_order;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }
}
