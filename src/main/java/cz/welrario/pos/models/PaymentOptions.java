/*
 * A payment method stored in the PaymentOptions table, with flags for cash, tips, refunds and
 * internal use, a display order, and a JSON data string. Bank account, IBAN and the QR printing
 * flag are read from that string on demand, with an empty or false result when it cannot be
 * parsed.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "PaymentOptions")
public class PaymentOptions extends Model implements NamedModel {

    @Column(name = "name")
    private String name;

    @Column(name = "cash_tender")
    private Boolean cash_tender;

    @Column(name = "internal")
    private Boolean internal;

    @Column(name = "maxRefundable")
    private int maxRefundable;

    /**
     * Zpusob vypoctu prijate castky; 2 - nechat zadat castku
     */
    @Column(name = "receive_calc")
    private int receive_calc;

    @Column(name = "used")
    private Boolean used;

    @Column(name = "tips")
    private Boolean tips;

    @Column(name = "refundable")
    private Boolean refundable;

    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "data")
    private String data;

    @Column(name = "ordinal_number")
    private int ordinalNumber;

    /**
     * receive_calc starts at 1, so isNeedEnterAmount is false until it is set to 2.
     */
    public PaymentOptions() {
        super();
        this.receive_calc = 1;
        this.ordinalNumber = 0;
    }

    public int getOrdinalNumber() {
        return ordinalNumber;
    }

    public void setOrdinalNumber(int ordinal_number) {
        this.ordinalNumber = ordinal_number;
    }

    public int getReceiveAmountTypeCalc() {
        return receive_calc;
    }

    /**
     * Any other value, including the default 1, means no amount prompt.
     */
    public boolean isNeedEnterAmount() {
        return this.receive_calc == 2;
    }

    public void setReceiveAmountTypeCalc(int receive_calc) {
        this.receive_calc = receive_calc;
    }

    public Boolean getRefundable() {
        return refundable;
    }

    public void setRefundable(Boolean refundable) {
        this.refundable = refundable;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public int getMaxRefundable() {
        return maxRefundable;
    }

    public void setMaxRefundable(int maxRefundable) {
        this.maxRefundable = maxRefundable;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public Boolean getCash_tender() {
        // An unset column counts as a cash tender.
        return cash_tender == null ? true : cash_tender;
    }

    public void setCash_tender(Boolean cash_tender) {
        this.cash_tender = cash_tender;
    }

    public Boolean getTips() {
        return tips;
    }

    public void setTips(Boolean tips) {
        this.tips = tips;
    }

    public Boolean getInternal() {
        return internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return this.data;
    }

    /**
     * The value is turned into text, so a numeric IBAN comes back as its digits; a missing key or
     * data that is not JSON gives an empty string.
     */
    public String getIban() {
        try {
            return new JSONObject(this.data).get("iban").toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Same parsing as getIban, using the bank_account key.
     */
    public String getBankAccount() {
        try {
            return new JSONObject(this.data).get("bank_account").toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean printQrCode() {
        try {
            // Only the value 1 enables printing; a missing key, a non-numeric value or data that
            // is not JSON gives false.
            return new JSONObject(this.data).getInt("print_qr_code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
