package cz.welrario.pos.elements.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.OrderException;

/**
 * A stock movement document (stock-in, write-off, stocktaking...) whose lines are DepositElement
 * rows. deposit_type is the warehouse screen's type, status 0 means still being filled.
 */
@Table(name = "Deposit")
public class Deposit extends Model {

    @Column(name = "deposit_type")
    private Integer deposit_type;

    @Column(name = "status")
    private int status;

    @Column(name = "need_send_to_bo")
    private boolean need_send_to_bo;

    @Column(name = "date_of_last_changed")
    private long date_of_last_changed;

    @Column(name = "note")
    private String note;

    public Integer getDepositType() {
        return deposit_type;
    }

    public void setDepositType(Integer deposit_type) {
        this.deposit_type = deposit_type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getNeedSendToBo() {
        return need_send_to_bo;
    }

    public void setNeedSendToBo(boolean need_send_to_bo) {
        this.need_send_to_bo = need_send_to_bo;
    }

    public void setDateOfLastChanged(long date_of_last_changed) {
        this.date_of_last_changed = date_of_last_changed;
    }

    public String getNote() {
        return note;
    }

    /**
     * Number of element rows in this deposit.
     */
    public int getCountOfElement() {
        return new Select().from(DepositElement.class).where("deposit = ?", getId()).count();
    }

    /**
     * As for items, context must be the MyApplication instance. A deposit without rows throws
     * OrderException; offline or with sending switched off it throws BackofficeException.
     */
    public void syncWithBackoffice(Context context, Base base) throws OrderException, BackofficeException {
        if (getCountOfElement() == 0) {
            throw new OrderException();
        }
        if (base.isOnline() && base.iscPref_auto_send_to_bo() &&
                ((MyApplication) context).isBackoffice_online(null, "")) {
            base.depositSendToBo(this);
        } else {
            throw new BackofficeException();
        }
    }
}
