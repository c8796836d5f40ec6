package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A VAT rate in percent. Only rates with used set are offered.
 */
@Table(name = "Taxes")
public class Taxes extends Model {

    @Column(name = "cloudId")
    protected long cloudId;

    @Column(name = "name")
    protected String name;

    @Column(name = "tax")
    protected double tax;

    @Column(name = "used")
    protected boolean used;

    @Column(name = "default_tax")
    protected boolean default_tax;

    public long getCloudId() {
        return cloudId;
    }

    public String getName() {
        return name;
    }

    public double getTax() {
        return tax;
    }

    public boolean isDefault_tax() {
        return default_tax;
    }

    /**
     * The share of a gross price that is tax, rounded to 4 places: 21 % gives 21 / 121 = 0.1736.
     */
    public double getCoeficient() {
        return Math.round(tax / (100 + tax) * 10000) / 10000.0;
    }
}
