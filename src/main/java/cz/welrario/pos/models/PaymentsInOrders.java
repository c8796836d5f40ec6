/*
 * Persists one payment made against an order as an ActiveAndroid row, holding the card-terminal
 * details of the transaction together with its amounts, currency and exchange rate. Setters
 * normalise what they store: money values are rounded to two decimals, transaction types collapse
 * to three fixed labels and presentation modes to the ICC or CONTACTLESS constants.
 * getReceivedAmount derives the tendered sum, and recountTip and getReturnAmount build on it, so
 * amount and payment must be set before any of the three is called.
 */
package cz.welrario.pos.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.R;
import cz.welrario.pos.utils.Utils;

/**
 * Deleting the linked order, payment option or exchange rate row removes this row too through the
 * CASCADE actions below, while deleting the employee only clears that column.
 */
@Table(name = "PaymentsInOrders")
public class PaymentsInOrders extends Model {

    @Column(name = "employee", onDelete = Column.ForeignKeyAction.SET_NULL)
    private Employees employee;

    /**
     * Boxed flag; the constructor sets it to false so isPinOk does not hand back null for a fresh
     * row.
     */
    @Column(name = "pin_ok")
    private Boolean pin_ok;

    @Column(name = "date")
    private long date;

    @Column(name = "receipt_number")
    private String receipt_number;

    @Column(name = "aid_identifier")
    private String aid_identifier;

    @Column(name = "transaction_type")
    private String transaction_type;

    @Column(name = "cloud_id")
    private long cloud_id = 0;

    @Column(name = "authorization_code")
    private String authorization_code;

    @Column(name = "batch_number")
    private String batch_number = "";

    @Column(name = "card_number")
    private String card_number;

    @Column(name = "terminal_id")
    private String terminal_id;

    @Column(name = "card_type")
    private String card_type;

    @Column(name = "transaction_id")
    private String transaction_id;

    /**
     * Stays null until setReceivedAmount is called; getReceivedAmount then falls back to amount.
     */
    @Column(name = "received_amount")
    private Double received_amount;

    @Column(name = "amount")
    private Double amount;

    /**
     * Starts at zero so getReturnAmount can add it to amount without unboxing null.
     */
    @Column(name = "tip_amount")
    private Double tip_amount = 0.0;

    @Column(name = "orders", onDelete = Column.ForeignKeyAction.CASCADE)
    private Orders order;

    @Column(name = "payment", onDelete = Column.ForeignKeyAction.CASCADE)
    private PaymentOptions payment;

    @Column(name = "data")
    private String data;

    @Column(name = "currency", onDelete = Column.ForeignKeyAction.CASCADE)
    private ExchangeRates currency;

    /**
     * A value of zero or below is treated as 1 by getReceivedAmount, recountTip and
     * getReturnAmount.
     */
    @Column(name = "exchange_rate")
    private double exchange_rate = 1;

    /**
     * Starts empty rather than null because getFrontPresentationMode switches on it, and a switch
     * on a null string throws NullPointerException.
     */
    @Column(name = "presentation_mode")
    private String presentation_mode = "";

    /**
     * Canonical values that setPresentationMode stores and getFrontPresentationMode maps to
     * display strings.
     */
    public static final String CONTACTLESS = "contactless";
    public static final String ICC = "chip";

    @Column(name = "print_text")
    private String print_text;

    @Column(name = "request")
    private String request;

    @Column(name = "response")
    private String response;

    @Column(name = "status_code")
    private String status_code;

    @Column(name = "merchant_id")
    private String merchant_id;

    @Column(name = "sequence_number")
    private String sequence_number;

    @Column(name = "reversal")
    private Boolean reversal = false;

    @Column(name = "need_sign")
    private Boolean need_sign = false;

    @Column(name = "auth_data")
    private String auth_data = "";

    public String getAuthData() {
        return auth_data;
    }

    public void setAuthData(String auth_data) {
        this.auth_data = auth_data;
    }

    /**
     * ActiveAndroid builds rows through this no-argument constructor; it repeats the flag defaults
     * so they hold on every instance.
     */
    public PaymentsInOrders()
    {
        pin_ok = false;
        reversal = false;
        need_sign = false;
        auth_data = "";
    }

    public Employees getEmployee() {
        return employee;
    }
    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public Boolean isPinOk() {
        return pin_ok;
    }
    public void setPinCode(Boolean pin_ok) {
        this.pin_ok = pin_ok;
    }

    public String getReceiptNumber() {
        return receipt_number;
    }
    public void setReceiptNumber(String receipt_number) {
        this.receipt_number = receipt_number;
    }

    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }

    public String getAid_identifier() {
        return aid_identifier;
    }

    public String getTransactionType() {
        return this.transaction_type;
    }
    /**
     * Maps numeric and named terminal codes onto three labels, for example "RETURN_OFFLINE"
     * becomes "Vratka"; any other value is stored unchanged, and null throws NullPointerException
     * from the switch.
     */
    public void setTransactionType(String transaction_type) {
        switch(transaction_type) {
            case "1":
            case "SALE_ONLINE":
            case "SALE_OFFLINE":
                this.transaction_type = "Prodej";
                break;
            case "2":
            case "RETURN_ONLINE":
            case "RETURN_OFFLINE":
                this.transaction_type = "Vratka";
                break;
            case "PREAUTHORIZATION":
            case "PREAUTHORIZATION_COMPLETION":
            case "PREAUTHORIZATION_INCREMENT":
                this.transaction_type = "Preautorizace";
                break;
            default:
                this.transaction_type = transaction_type;
        }
    }
    public void setAid_identifier(String aid_identifier) {
        this.aid_identifier =aid_identifier;
    }

    public String getAuthorization_code() {
        return authorization_code;
    }
    public void setAuthorization_code(String authorization_code) {
        this.authorization_code = authorization_code;
    }

    public String getBatch_number() {
        return batch_number;
    }
    public void setBatch_number(String batch_number) {
        this.batch_number = batch_number;
    }

    public String getCard_number() {
        return card_number;
    }
    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getTerminal_id() {
        return terminal_id;
    }
    public void setTerminal_id(String terminal_id) {
        this.terminal_id = terminal_id;
    }

    public String getCard_type() {
        return card_type;
    }
    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getTransaction_id() {
        return transaction_id;
    }
    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public Double getAmount() { return amount; }
    /**
     * Rounds to two decimals before storing, e.g. 12.3456 gives Math.round(1234.56) = 1235 and so
     * 12.35; a null argument throws on unboxing.
     */
    public void setAmount(Double amount) {
        this.amount = Math.round(amount * 100.0) / 100.0;
    }

    public Orders getOrder() {
        return order;
    }
    public void setOrder(Orders order) {
        this.order = order;
    }

    public PaymentOptions getPayment() {
        return payment;
    }
    public void setPayment(PaymentOptions payment) {
        this.payment = payment;
    }

    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }

    public ExchangeRates getCurrency() {
        return currency;
    }
    public void setCurrency(ExchangeRates currency) {
        this.currency = currency;
    }

    public double getExchangeRate() {
        return exchange_rate;
    }
    public void setExchangeRate(double exchange_rate) {
        this.exchange_rate = exchange_rate;
    }

    public long getCloud_id() {
        return cloud_id;
    }
    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getPresentationMode() {
        return presentation_mode;
    }
    public void setPresentationMode(String presentation_mode) {
        // Stores "ICC" as ICC and "CTLS" or "CLESS" as CONTACTLESS, so values written through here
        // hold the constants for those modes; anything else passes through unchanged.
        switch(presentation_mode) {
            case "ICC":
            case "chip":
                this.presentation_mode = ICC;
                break;
            case "CTLS":
            case "CLESS":
            case "contactless":
                this.presentation_mode = CONTACTLESS;
                break;
            default:
                this.presentation_mode = presentation_mode;
        }
    }
    /**
     * Also accepts the raw "ICC" and "CLESS" spellings for values that did not pass through
     * setPresentationMode; an unmatched mode is returned as stored, without a resource lookup.
     */
    public String getFrontPresentationMode(Context context) {
        switch(this.presentation_mode) {
            case "ICC":
            case ICC:
                return context.getResources().getString(R.string.presentationTypeInsertCard);
            case CONTACTLESS:
            case "CLESS":
                return context.getResources().getString(R.string.presentationTypeContactLess);
        }
        return this.presentation_mode;
    }

    public Double getTipAmount() { return tip_amount; }
    /**
     * Same two-decimal rounding as setAmount; a null tip throws on unboxing.
     */
    public void setTipAmount(Double tip_amount) { this.tip_amount = Math.round(tip_amount * 100.0) / 100.0; }

    /**
     * Returns what the customer handed over in the payment currency. When nothing was recorded, or
     * the recorded sum times the rate is smaller than amount, it falls back to amount divided by
     * the rate: amount 100 at rate 25 with 3 received gives 3 * 25 = 75 < 100, so the result is
     * 100 / 25 = 4.
     */
    public Double getReceivedAmount() {
        double exchange_rate = 1;
        if(this.getExchangeRate() > 0) {
            exchange_rate = this.getExchangeRate();
        }
        Double result = received_amount;
        // Comparing absolute values lets negative amounts be checked by size as well.
        if(result == null || Math.abs(result * exchange_rate) < Math.abs(amount))
        {
            result = amount / exchange_rate;
        }
        // Only cash in the home currency, with the rate exactly 1, is passed to Utils.round with
        // zero places; getPayment() must not be null here.
        if(this.getPayment().getCash_tender() && exchange_rate == 1)
        {
            result = Utils.round(result, 0);
        }
        return result;
    }
    public void setReceivedAmount(Double received_amount) {
        this.received_amount = Math.round(received_amount * 100.0) / 100.0;
    }

    /**
     * Boxes the primitive so both overloads share one rounding path.
     */
    public void setReceivedAmount(double received_amount) {
        setReceivedAmount(Double.valueOf(received_amount));
    }

    /**
     * The tip is whatever was received, converted by the rate, beyond amount: 4 received at rate
     * 25 against amount 95 gives 4 * 25 - 95 = 5. The field is assigned directly, so it skips the
     * rounding in setTipAmount.
     */
    public void recountTip() {
        double exchange_rate = (this.getExchangeRate() > 0) ? this.getExchangeRate() : 1;
        this.tip_amount = (this.getReceivedAmount() * exchange_rate) - this.getAmount();
    }

    /**
     * Change owed in the home currency. For cash, amount plus tip is rounded to a whole unit
     * before subtracting: 200 received against 187.6 gives 200 - 188 = 12, whereas a non-cash
     * payment gives 12.4.
     */
    public Double getReturnAmount() {
        double exchange_rate = (this.getExchangeRate() > 0) ? this.getExchangeRate() : 1;

        double returning_amount = (this.getReceivedAmount() * exchange_rate);
        if(getPayment().getCash_tender()) {
            returning_amount -= Math.round((this.getAmount() + this.getTipAmount()));
        } else {
            returning_amount -= (this.getAmount() + this.getTipAmount());
        }
        return returning_amount;
    }

    public void setPrintText(String print_text) {
        // Passes the text through Utils.fixGPEString with the current terminal id, so
        // setTerminal_id has to be called first for that id to be applied.
        this.print_text = Utils.fixGPEString(print_text, this.getTerminal_id());
    }
    public String getPrintText() {
        return this.print_text;
    }

    public String getRequest() {
        return request;
    }
    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }
    public void setResponse(String response) {
        this.response = response;
    }

    public String getStatusCode() {
        return status_code;
    }
    public void setStatusCode(String status_code) {
        this.status_code = status_code;
    }

    /**
     * True only for payment options whose cloud id, cast to int, is one of the five listed; every
     * other id gives false, and getPayment() must be set.
     */
    public boolean isCreditCardPayment()
    {
        int payment_cloud_id = (int)this.getPayment().getCloudId();
        switch (payment_cloud_id) {
            case 5:
            case 6:
            case 10:
            case 12:
            case 16:
                return true;
        }

        return false;
    }

    public String getMerchantId() {
        return merchant_id;
    }

    public void setMerchantId(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public Boolean getReversal() {
        return reversal;
    }

    public void setReversal(Boolean reversal) {
        this.reversal = reversal;
    }

    public String getSequenceNumber() {
        return sequence_number;
    }

    public void setSequenceNumber(String sequence_number) {
        this.sequence_number = sequence_number;
    }

    public Boolean isNeedSign() {
        return need_sign;
    }

    public void needSign (Boolean need_sign) {
        this.need_sign = need_sign;
    }

}
