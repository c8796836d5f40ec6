package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.R;

/**
 * How an online order reaches the customer. Transport type 1 is pickup, any other a delivery.
 */
@Table(name = "TransportOptions")
public class TransportOptions extends Model {

    @Column(name = "cloudId")
    protected long cloudId;

    @Column(name = "name")
    protected String name;

    @Column(name = "transport_type_id")
    protected int transport_type_id;

    public String getName() {
        return name;
    }

    public int getTransport_type_id() {
        return transport_type_id;
    }

    /**
     * Drawable of the transport type; white picks the white delivery icon for dark backgrounds.
     */
    public int getIcon(boolean white) {
        if (transport_type_id == 1) return R.drawable.ic_directions_walk_black_24dp;
        return white ? R.drawable.ic_local_taxi_white_24dp : R.drawable.ic_local_taxi_black_24dp;
    }
}
