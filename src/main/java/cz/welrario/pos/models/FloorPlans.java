package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A floor plan of the venue; tables point to it by cloud id (Tables.floor_plan_id).
 */
@Table(name = "FloorPlans")
public class FloorPlans extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "activated")
    protected boolean activated;

    public String getName() {
        return name;
    }
}
