/*
 * Persists one line of a deposit as an ActiveAndroid row. The row holds the Deposit it belongs to,
 * the Element it refers to, a numeric amount, a free-text note and a last-update value, exposed
 * through plain getters and setters with no derived logic.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DepositElement")
public class DepositElement extends Model {

    @Column(name = "deposit")
    protected Deposit deposit;

    /**
     * Deleting the referenced Element sets this column to null instead of deleting the row, so
     * getElement can return null for lines whose element was removed.
     */
    @Column(name = "element", onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    protected Element element;

    @Column(name = "amount")
    protected double amount;

    @Column(name = "note")
    protected String note;

    @Column(name = "last_update")
    private long last_update;

    public Deposit getDeposit() {
        return deposit;
    }

    public void setDeposit(Deposit deposit) {
        this.deposit = deposit;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getLast_update() {
        return last_update;
    }

    public void setLast_update(long last_update) {
        this.last_update = last_update;
    }
}
