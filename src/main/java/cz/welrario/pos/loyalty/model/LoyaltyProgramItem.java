package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An item of a loyalty program (by its cloud id) and the stamps one unit of it earns.
 */
@Table(name = "LoyaltyProgramItems")
public class LoyaltyProgramItem extends Model {

    @Column(name = "loyalty_program")
    protected LoyaltyProgram loyalty_program;

    @Column(name = "item_id")
    protected long item_id;

    @Column(name = "stamps")
    protected int stamps;

    public long getItemCloudId() {
        return item_id;
    }

    public int getStamps() {
        return stamps;
    }
}
