package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A group of tables (e.g. a room). Only activated categories are offered.
 */
@Table(name = "TableCategories")
public class TableCategories extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "ordinal_number")
    protected int ordinal_number;

    @Column(name = "activated")
    protected boolean activated;

    public String getName() {
        return name;
    }
}
