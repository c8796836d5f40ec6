package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.models.Orders;

/**
 * Links an order to the loyalty card used on it.
 */
@Table(name = "LoyaltyCardOrder")
public class LoyaltyCardOrder extends Model {

    @Column(name = "loyaltyCard")
    protected LoyaltyProgramCard loyaltyCard;

    @Column(name = "orders")
    protected Orders orders;
}
