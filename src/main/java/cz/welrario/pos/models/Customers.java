/*
 * Holds one backoffice customer as an ActiveAndroid row with contact data, addresses, barcode, a
 * percent discount, credit and the email-receipt choice. Most members are plain getters and
 * setters. getName and getFullName return the same fullname field, and getFrontName chooses
 * between fullname and email for display.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A backoffice customer, keyed by its backoffice id in customerId.
 */
@Table(name = "Customers")
public class Customers extends Model {

    @Column(name = "customerId")
    private long customerId;

    @Column(name = "fullname")
    private String fullname;

    @Column(name = "note")
    private String note;

    @Column(name = "avatar")
    private String avatar;

    @Column(name = "default_discount")
    private double default_discount;

    @Column(name = "credit")
    private double credit;

    @Column(name = "contact")
    private String contact;

    @Column(name = "delivery_address")
    private String delivery_address;

    @Column(name = "billing_address")
    private String billing_address;

    @Column(name = "barcode")
    private String barcode;

    @Column(name = "email")
    private String email;

    @Column(name = "email_receipt_preference")
    private boolean email_receipt_preference;

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getFullName() {
        return fullname;
    }

    public void setFullName(String fullname) {
        this.fullname = fullname;
    }

    /**
     * Returns the raw fullname, as getFullName does, without the email fallback of getFrontName,
     * so the result can be null or blank.
     */
    public String getName() {
        return fullname;
    }

    /**
     * The name shown on the cash desk: the full name, or the email when the name is empty.
     */
    public String getFrontName() {
        return fullname != null && !fullname.trim().isEmpty() ? fullname : email;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Discount in percent given to this customer's orders.
     */
    public double getDefault_discout() {
        return default_discount;
    }

    /**
     * Takes an int while the column and the getter are double, so only whole percents pass through
     * this setter; 15 is stored as 15.0.
     */
    public void setDefault_discout(int default_discount) {
        this.default_discount = default_discount;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setDelivery_address(String delivery_address) {
        this.delivery_address = delivery_address;
    }

    public void setBilling_address(String billing_address) {
        this.billing_address = billing_address;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmail_receipt_preference() {
        return email_receipt_preference;
    }

    public void setEmailReceiptPreference(boolean email_receipt_preference) {
        this.email_receipt_preference = email_receipt_preference;
    }
}
