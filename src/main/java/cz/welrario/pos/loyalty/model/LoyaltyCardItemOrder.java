/*
 * Joins a loyalty card to an order line; the card's checkStamps sums the stamps of these rows over
 * an order to get the rewards used.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.models.ItemsInOrder;

/**
 * A cart line given free for rewards of a loyalty card; stamps is the number of rewards used.
 */
@Table(name = "LoyaltyCardItemOrder")
public class LoyaltyCardItemOrder extends Model {

    @Column(name = "loyaltyCard")
    private LoyaltyProgramCard loyaltyCard;

    /**
     * Deleting the order line deletes this row too, so removing a free line gives its rewards back
     * in the next count.
     */
    @Column(name = "itemsInOrder", onDelete = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder itemsInOrder;

    @Column(name = "stamps")
    private int stamps;

    public void setLoyaltyProgramCard(LoyaltyProgramCard loyaltyCard) {
        this.loyaltyCard = loyaltyCard;
    }

    public void setItemsInOrder(ItemsInOrder itemsInOrder) {
        this.itemsInOrder = itemsInOrder;
    }

    public int getStamps() {
        return stamps;
    }

    public void setStamps(int stamps) {
        this.stamps = stamps;
    }
}
