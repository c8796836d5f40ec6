package cz.welrario.pos.models;

/**
 * One match of a scanned code: an item or a customer, with its local id.
 */
public class BarcodeScanResult {

    public enum ResultType { ITEM, CUSTOMER }

    private final ResultType type;
    private final long id;
    private final String name;
    private final String code;

    public BarcodeScanResult(ResultType type, Long id, String name, String code) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public ResultType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
