package cz.welrario.pos.models;

/**
 * One row of the sales report's tax table: rate name, tax base, tax and collected amount.
 */
public class TaxReport {

    private final String name;
    private final String base;
    private final String tax;
    private final String collected;

    public TaxReport(String name, String base, String tax, String collected) {
        this.name = name;
        this.base = base;
        this.tax = tax;
        this.collected = collected;
    }

    public String getName() {
        return name;
    }

    public String getBase() {
        return base;
    }

    public String getTax() {
        return tax;
    }

    public String getCollected() {
        return collected;
    }
}
