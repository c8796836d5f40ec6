package cz.welrario.pos.loyalty.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.models.Items;

/**
 * A stamp program: items earn stamps, and every number_of_stamps stamps give one free item.
 */
@Table(name = "LoyaltyPrograms")
public class LoyaltyProgram extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "number_of_stamps")
    protected int number_of_stamps;

    public int getNumberOfStamps() {
        return number_of_stamps;
    }

    /**
     * Cloud ids of the program's items joined with ",", e.g. "12,40"; "" when it has none.
     */
    public String getProgramItemIds() {
        List<Long> ids = new ArrayList<>();
        for (LoyaltyProgramItem item : new Select().from(LoyaltyProgramItem.class)
                .where("loyalty_program = ?", getId()).execute()) {
            ids.add(item.getItemCloudId());
        }
        return TextUtils.join(",", ids);
    }

    /**
     * The program entry of the item (matched by its cloud id), or null when it is not in the program.
     */
    public LoyaltyProgramItem getProgramItemByItem(Items item) {
        return new Select().from(LoyaltyProgramItem.class)
                .where("loyalty_program = ?", getId())
                .where("item_id = ?", item.getCloud_id())
                .executeSingle();
    }
}
