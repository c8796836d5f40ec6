package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An audit event of the cash desk (voids, removed items, manager PINs, drawer), as logged by
 * PosEventLogger, kept until it is sent.
 */
@Table(name = "PosEvent")
public class PosEvent extends Model {

    @Column(name = "event_type")
    protected String event_type;

    @Column(name = "order_id")
    protected Long order_id;

    @Column(name = "employee_id")
    protected Long employee_id;

    @Column(name = "amount")
    protected Double amount;

    @Column(name = "reason")
    protected String reason;

    @Column(name = "payload")
    protected String payload;

    @Column(name = "created_at")
    protected long created_at;
}
