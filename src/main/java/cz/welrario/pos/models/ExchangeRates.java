/*
 * Holds one currency as a read-only ActiveAndroid row: backoffice id, name, numeric ISO code,
 * symbol, rate to the base currency and an active flag. Only getters are exposed and active has
 * none, so any selection by it has to happen in a query on that column.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A currency with its rate to the base currency; currency_code is the ISO 4217 number (203 CZK).
 */
@Table(name = "ExchangeRates")
public class ExchangeRates extends Model {

    @Column(name = "cloudId")
    protected int cloudId;

    @Column(name = "name")
    protected String name;

    @Column(name = "currency_code")
    protected int currency_code;

    @Column(name = "currency_symbol")
    protected String currency_symbol;

    @Column(name = "rate")
    protected double rate;

    @Column(name = "active")
    protected boolean active;

    public int getCloudId() {
        return cloudId;
    }

    public String getName() {
        return name;
    }

    public int getCurrency_code() {
        return currency_code;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public double getRate() {
        return rate;
    }
}
