/*
 * Stores one coupon entry against an order as an ActiveAndroid row: its backoffice id, amount,
 * name, source and add time. setOrder fills both the order link and the plain orderId column, so
 * the two describe the same order whenever they are set through it.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A coupon (gift card) amount taken off an order's total.
 */
@Table(name = "Coupons")
public class Coupons extends Model {

    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "orders")
    private Orders orders;

    /**
     * The local id of the order, as the cash desk's coupon total queries it.
     */
    @Column(name = "orderId")
    private Long orderId;

    @Column(name = "amount")
    private double amount;

    @Column(name = "name")
    private String name;

    @Column(name = "source")
    private String source;

    @Column(name = "add_time")
    private long add_time;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public void setOrder(Orders order) {
        this.orders = order;
        // Copies the order's id at the moment of the call, so an order that has no id yet leaves
        // orderId null, and a null order clears both columns.
        this.orderId = order != null ? order.getId() : null;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getAddTime() {
        return add_time;
    }

    public void setAddTime(long add_time) {
        this.add_time = add_time;
    }
}
