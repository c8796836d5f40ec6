package cz.welrario.pos.translate;

/**
 * Localized name of one payment method, read by Gson from the "payments" list of the receipt
 * labels.
 */
public class LocalizationPaymentModel {
    protected long id;
    protected String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
