/*
 * Links one item to another that it pulls into an order, as an ActiveAndroid row with a per-unit
 * quantity. dependent_item has a setter but no getter.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Adding dependent_item to an order also adds quantity of item for each unit.
 */
@Table(name = "ItemDependent")
public class ItemDependent extends Model {

    @Column(name = "dependent_item")
    private Items dependent_item;

    @Column(name = "item")
    private Items item;

    /**
     * Counted per unit of dependent_item: two units with quantity 0.5 add 1 of item.
     */
    @Column(name = "quantity")
    private double quantity;

    public void setDependent_item(Items dependent_item) {
        this.dependent_item = dependent_item;
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
