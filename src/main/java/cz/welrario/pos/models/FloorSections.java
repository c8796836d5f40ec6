package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A section of a floor plan; tables point to it by cloud id (Tables.section_id).
 */
@Table(name = "FloorSections")
public class FloorSections extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "floor_plan_id")
    protected long floor_plan_id;

    @Column(name = "name")
    protected String name;
}
