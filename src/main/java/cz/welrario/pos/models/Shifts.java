/*
 * Stores one cash-drawer shift as an ActiveAndroid row: the cash counted at open and at close, who
 * opened and who closed it, the start and end times, the register, and flags for local origin,
 * lock and pending sync. The class has no logic of its own; callers set these fields and save the
 * row.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A cash-drawer shift. It is open while endTime is 0; closing it stores the end time.
 */
@Table(name = "Shifts")
public class Shifts extends Model {

    /**
     * The backoffice id, kept apart from the local row id that Model provides.
     */
    @Column(name = "cloudId")
    private long cloudId;

    /**
     * A boxed Long, so a shift can have no register, in which case the column is null.
     */
    @Column(name = "register_id")
    private Long register_id;

    @Column(name = "amountOnOpen")
    private double amountOnOpen;

    @Column(name = "amountOnClose")
    private double amountOnClose;

    @Column(name = "employee_open")
    private Employees employee_open;

    @Column(name = "employee_close")
    private Employees employee_close;

    @Column(name = "startTime")
    private long startTime;

    /**
     * A closed shift has to store a non-zero time here, otherwise it still reads as open.
     */
    @Column(name = "endTime")
    private long endTime;

    @Column(name = "local")
    private boolean local;

    @Column(name = "locked")
    private boolean locked;

    @Column(name = "need_sync")
    private boolean need_sync;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public void setRegister_id(Long register_id) {
        this.register_id = register_id;
    }

    public double getAmountOnOpen() {
        return amountOnOpen;
    }

    public void setAmountOnOpen(double amountOnOpen) {
        this.amountOnOpen = amountOnOpen;
    }

    public double getAmountOnClose() {
        return amountOnClose;
    }

    public void setAmountOnClose(double amountOnClose) {
        this.amountOnClose = amountOnClose;
    }

    public Employees getEmployee_open() {
        return employee_open;
    }

    public void setEmployee_open(Employees employee_open) {
        this.employee_open = employee_open;
    }

    public Employees getEmployee_close() {
        return employee_close;
    }

    public void setEmployee_close(Employees employee_close) {
        this.employee_close = employee_close;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 0 while the shift is open.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * need_sync and local have setters only; nothing in this class reads them back.
     */
    public void setNeedSync(boolean need_sync) {
        this.need_sync = need_sync;
    }
}
