/*
 * Stores a point-of-sale order as an ActiveAndroid row in the Orders table and works out its money
 * figures on demand from related rows: ItemsInOrder, PaymentsInOrders and Coupons rows whose
 * orders column holds this order's Id. The Context/Base constructor fills defaults, takes the
 * logged-in employee and applies the currently valid automatic discount. The no-argument
 * constructor is the one ActiveAndroid uses when it loads rows. getCostTotal and the per-tax
 * methods share one pattern: item price times amount, a percentage discount on discountable lines
 * only, minus coupons, rounded to two places. The Base helper lives only in memory and must be set
 * before getItems or any render or print call.
 */
package cz.welrario.pos.models;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The table name Orders is also written literally inside the raw subquery in whereRemovable, so
 * both must change together.
 */
@Table(name = "Orders")
public class Orders extends Model {

    /**
     * Not a column, so ActiveAndroid does not persist it; on a loaded row it stays null unless
     * setContext is called.
     */
    private Context context;
    /**
     * In-memory only, like context. It is null on rows loaded through the no-argument constructor
     * until setBase or one of the send/print/email methods stores one, and getItems,
     * renderTotalPrice and renderTotalDiscount dereference it.
     */
    private Base base;

    @Column(name = "invoiceId")
    private String invoiceId = "";

    @Column(name = "cloudId")
    private long cloudId = 0;

    /**
     * When set, setStatus stores STATUS_PAID as STATUS_RETURN. An order named here by another
     * order's dependent_order is also excluded by whereRemovable.
     */
    @Column(name = "dependent_order")
    private Orders dependent_order = null;

    @Column(name = "tables")
    private Tables table = null;

    @Column(name = "shift")
    private Shifts shift = null;

    @Column(name = "employee")
    private Employees employee = null;

    /**
     * SET_NULL means deleting the customer row leaves this order in place with a null customer, so
     * getName falls through to the table or time fallback.
     */
    @Column(name = "customer", onDelete = Column.ForeignKeyAction.SET_NULL)
    private Customers customer = null;

    @Column(name = "loyalty_card_uuid")
    private String loyalty_card_uuid = "";

    /**
     * The Java name differs from the column name, so raw SQL must say refunded, not returnfund.
     */
    @Column(name = "refunded")
    private double returnfund = 0;

    /**
     * A percentage, kept to two decimals by setDiscount and applied by processDiscount only to
     * discountable lines. Zero means no discount.
     */
    @Column(name = "discount")
    private double discount;

    @Column(name = "discount_reason")
    private String discount_reason = "";

    /**
     * Null together with a zero discount is what checkAndApplyAutomaticDiscount reads as "no
     * discount chosen yet".
     */
    @Column(name = "discount_id")
    private Long discount_id;

    @Column(name = "cancel_reason")
    private String cancel_reason = "";

    @Column(name = "date_of_created")
    private long date_of_created;

    @Column(name = "date_of_last_changed")
    private long date_of_last_changed;

    @Column(name = "amount_received")
    private double received;

    @Column(name = "name")
    private String name;

    @Column(name = "need_send_to_bo")
    private Boolean need_send_to_bo = false;

    @Column(name = "need_send_to_eet")
    private Boolean need_send_to_eet = false;

    @Column(name = "need_invoice_id")
    private Boolean need_invoice_id = true;

    @Column(name = "payment_option")
    private PaymentOptions payment_option;

    @Column(name = "transport_option")
    private TransportOptions transport_option;

    /**
     * Holds 0 from the constructor, STATUS_PAID or STATUS_RETURN. syncWithBackoffice also routes
     * the values 10 to 15 to a separate send path.
     */
    @Column(name = "status")
    private int status;

    /**
     * Only these two status values have names; whereRemovable accepts exactly these two.
     */
    public static final int STATUS_PAID = 1;
    public static final int STATUS_RETURN = 3;

    @Column(name = "selected")
    private Boolean selected = false;

    /**
     * Kept at 0 or above by its getter and setter, so 0 stands for "not paid". whereRemovable
     * requires a value above 0.
     */
    @Column(name = "date_of_paid")
    private long date_of_paid;

    @Column(name = "date_of_pickup")
    private long date_of_pickup;

    @Column(name = "eet_date")
    private long eet_date;

    @Column(name = "shopid")
    private int shopid;

    @Column(name = "fik")
    private String fik = "";

    @Column(name = "bkp")
    private String bkp = "";

    @Column(name = "pkp")
    private String pkp = "";

    @Column(name = "eet_sent_once")
    private Boolean eet_sent_once = false;

    /**
     * Empty means not yet assigned; getUuid fills it lazily with a random UUID.
     */
    @Column(name = "uuid")
    private String uuid = "";

    @Column(name = "eet_simplified")
    private boolean eet_simplified = false;

    @Column(name = "rezim")
    private int rezim = 0;

    @Column(name = "dic_popl")
    private String dic_popl = null;

    @Column(name = "id_provoz")
    private int id_provoz = 0;

    @Column(name = "id_pokl")
    private String id_pokl = null;

    @Column(name = "need_print")
    private boolean need_print = false;

    @Column(name = "need_print_order_ticket")
    private boolean need_print_order_ticket = false;

    @Column(name = "need_send_email")
    private boolean need_send_email = false;

    @Column(name = "locked")
    private boolean locked = false;

    @Column(name = "email")
    private String email = "";
    @Column(name = "fullname")
    private String fullname = "";
    @Column(name = "phone")
    private String phone = "";
    @Column(name = "street")
    private String street = "";
    @Column(name = "city")
    private String city = "";
    @Column(name = "postcode")
    private String postcode = "";
    @Column(name = "note")
    private String note = "";
    @Column(name = "source")
    private String source = "";
    @Column(name = "external_id")
    private String external_id = "";

    @Column(name = "show_alert")
    private boolean show_alert = false;

    @Column(name = "fiskaly_qr_code")
    private String fiskaly_qr_code = "";

    @Column(name = "fiskaly_status")
    private String fiskaly_status = "";

    /**
     * ActiveAndroid needs a public no-argument constructor to build rows from queries. Fields here
     * keep their declared initialisers, and context and base stay null.
     */
    public Orders() {
        super();
        //for activeAndroid
    }

    /**
     * base must be non-null because the logged-in employee and the EET default are read from it
     * right away. getNewUuid already stores the new UUID, so the setUuid around it stores the same
     * value a second time. applyAutomaticDiscount runs last, after all the defaults are set, so it
     * decides the final discount, discount_id and discount_reason.
     */
    public Orders(Context context, Base base) {
        super();
        this.context = context;
        this.base = base;
        this.setReturnfund(0);
        this.setStatus(0);
        this.setDate_of_created(System.currentTimeMillis());
        this.setDate_of_last_changed(System.currentTimeMillis());
        this.setEmployee(base.getLoggedEmployee());
        this.setNeed_send_to_eet(base.isEETDefault());
        this.setCancel_reason("");
        this.setUuid(this.getNewUuid());
        this.setBkp("");
        this.setCloudId(0);
        this.setCustomer(null);
        this.setEet_simplified(false);
        this.setEet_date(0);
        this.setInvoiceId("");
        this.setNeed_send_to_bo(false);
        this.setPayment_option(null);
        this.setReceived(0);
        this.setShopid(0);
        this.setNeed_Invoice_Id(true);
        this.setTable(null);
        this.applyAutomaticDiscount();

    }

    public TransportOptions getTransport_option() {
        return transport_option;
    }

    public void setTransport_option(TransportOptions transport_option) {
        this.transport_option = transport_option;
    }

    /**
     * Copies value, cloud id and name from the discount that Discounts reports as valid right now.
     * With none, it resets the same three fields that clearAutomaticDiscount resets, so an earlier
     * automatic discount never lingers.
     */
    public void applyAutomaticDiscount() {
        Discounts d = Discounts.getCurrentlyValidDiscount();
        if (d != null) {
            this.setDiscount(d.getValue());
            this.setDiscount_id(d.getCloud_id());
            this.setDiscount_reason(d.getName());
        } else {
            this.setDiscount(0);
            this.setDiscount_id(null);
            this.setDiscount_reason("");
        }
    }

    /**
     * Leaves any existing discount alone: a non-zero value (for example a manual 5 %) or a set
     * discount_id (even with a value of 0) returns early. Only an order with no discount at all
     * picks up the automatic one.
     */
    public void checkAndApplyAutomaticDiscount() {
        if (this.getDiscount() != 0 || this.getDiscount_id() != null) {
            return;
        }
        this.applyAutomaticDiscount();
    }

    public void clearAutomaticDiscount() {
        this.setDiscount(0);
        this.setDiscount_id(null);
        this.setDiscount_reason("");
    }

    /**
     * Scales by 10^places, rounds half up to a long, then scales back. For round(10.456, 2):
     * 10.456 × 100 = 1045.6, which rounds to 1046, giving 10.46. A negative places value throws
     * IllegalArgumentException before any arithmetic.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Rounds to whole currency units with Math.round, so 12.5 becomes 13 and -12.5 becomes -12. A
     * null argument throws NullPointerException on unboxing.
     */
    public static Double roundingPrices(Double val) {
        return (double) Math.round(val);
    }

    /**
     * Narrows the given From to rows that are paid at or before the given millisecond cutoff,
     * already have a cloud id, have no pending EET or back-office send, and have status paid or
     * return. It also drops any row still referenced by another order's dependent_order or by a
     * coupon. The chained where calls are combined with AND, and the same From is returned for
     * further chaining.
     */
    public static From whereRemovable(From origin, long last24h) {
        return origin
                .where("date_of_paid > 0 AND date_of_paid <= ?", last24h)
                .where("cloudId > 0")
                .where("need_send_to_eet = ?", 0)
                .where("need_send_to_bo = ?", 0)
                .where("(status = ? OR status = ?)", Orders.STATUS_PAID, Orders.STATUS_RETURN)
                .where("Id NOT IN (SELECT dependent_order FROM Orders WHERE dependent_order IS NOT NULL)")
                .where("Id NOT IN (SELECT orders FROM Coupons WHERE orders IS NOT NULL)");
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isNeed_send_email() {
        return need_send_email;
    }

    public void setNeed_send_email(boolean need_send_email) {
        this.need_send_email = need_send_email;
    }

    public boolean isNeed_print() {
        return need_print;
    }

    public void setNeed_print(boolean need_print) {
        this.need_print = need_print;
    }

    public String getPkp() {
        return pkp;
    }

    public void setPkp(String pkp) {
        this.pkp = pkp;
    }

    /**
     * A null column value is reported as false instead of null.
     */
    public Boolean getEet_sent_once() {
        return eet_sent_once != null && eet_sent_once;
    }

    public void setEet_sent_once(Boolean eet_sent_once) {
        this.eet_sent_once = eet_sent_once;
    }

    /**
     * An SQLiteException from the insert or update is swallowed. The caller then gets whatever Id
     * the model already had, which is null for an order never saved before.
     */
    @Override
    public Long save() {
        try {
            super.save();
        } catch (SQLiteException e) {
        }

        return this.getId();
    }

    /**
     * Sends only when the device is online, auto-send is enabled and the application reports the
     * back office as reachable; otherwise it throws BackofficeException. Every exception,
     * including that one and a ClassCastException when c is not the MyApplication instance, is
     * caught and sent to Sentry, so nothing reaches the caller from this body. Statuses 10 to 15
     * go through deprecationSendToBo; all others go through sendToBo with reuse_dialog passed on.
     */
    public void syncWithBackoffice(Context c, Base base, Boolean reuse_dialog) throws OrderException, BackofficeException {
        try {
            if (base.isOnline() && base.iscPref_auto_send_to_bo() && ((MyApplication) c).isBackoffice_online(null, "")) {
                switch (this.status) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        base.deprecationSendToBo(this);
                        break;
                    default:
                        base.sendToBo(this, reuse_dialog);
                        break;
                }
            } else {
                throw new BackofficeException();
            }

        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    public long getDate_of_paid() {
        // Reads any stored negative value as 0 as well, so callers test "paid" with > 0.
        return date_of_paid <= 0 ? 0 : date_of_paid;
    }

    public void setDate_of_paid(long date_of_paid) {
        this.date_of_paid = date_of_paid <= 0 ? 0 : date_of_paid;
    }

    public boolean isEet_simplified() {
        return eet_simplified;
    }

    public void setEet_simplified(boolean eet_simplified) {
        this.eet_simplified = eet_simplified;
    }

    public String getBkp() {
        return bkp;
    }

    public void setBkp(String bkp) {
        this.bkp = bkp;
    }

    public String getFik() {
        return fik;
    }

    public void setFik(String fik) {
        this.fik = fik;
    }

    /**
     * Lazily assigns a random UUID when the field is empty. The new value is kept in memory only
     * until the next save.
     */
    public String getUuid() {
        if (this.uuid.isEmpty()) {
            this.uuid = UUID.randomUUID().toString();
        }
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getShopid() {
        return shopid;
    }

    public void setShopid(int shopid) {
        this.shopid = shopid;
    }

    public boolean isNeed_print_order_ticket() {
        return need_print_order_ticket;
    }

    public void setNeed_print_order_ticket(boolean need_print_order_ticket) {
        this.need_print_order_ticket = need_print_order_ticket;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    /**
     * Fallback order: the stored name, then the customer's full name, then the table name, then
     * the creation time as HH:mm. With no creation time it uses the current time. Fallback results
     * are never stored; getRealName returns the raw field, which may be null or empty.
     */
    public String getName() {
        if (this.name == null || this.name.isEmpty() == true) {
            if (this.getCustomer() != null) {
                return this.getCustomer().getFullName();
            } else if (this.getTable() != null) {
                return this.getTable().getName();
            } else if (this.getDate_of_created() != 0) {
                SimpleDateFormat SDF = new SimpleDateFormat("HH:mm");
                return SDF.format(this.getDate_of_created());
            } else {
                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat SDF = new SimpleDateFormat("HH:mm");
                return SDF.format(date).toString();
            }
        } else {
            return this.name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return this.name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Employees getEmployee() {
        return employee;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public Customers getCustomer() {
        return customer;
    }

    public void setCustomer(Customers customer) {
        this.customer = customer;
    }

    public Boolean getNeed_send_to_bo() {
        return need_send_to_bo;
    }

    public void setNeed_send_to_bo(Boolean need_send_to_bo) {
        this.need_send_to_bo = need_send_to_bo;
    }

    public double getReceived() {
        return received;
    }

    public void setReceived(double received) {
        this.received = received;
    }

    public double getReturnfund() {
        return returnfund;
    }

    public void setReturnfund(double returnfund) {
        this.returnfund = returnfund;
    }

    /**
     * Rounds to whole units only when the currency code is 203 and the payment option is a cash
     * tender; otherwise it rounds to two decimals. The && short-circuits, so payment_option is
     * read only for code 203, and a null payment option then throws NullPointerException.
     */
    public double getReturnfund(ExchangeRates cm) {
        return (cm.getCurrency_code() == 203 && this.getPayment_option().getCash_tender() == true) ? round(this.returnfund, 0) : round(this.returnfund, 2);
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        // Rounds to two decimals on every write: 7.456 × 100 = 745.6, which rounds to 746, giving
        // 7.46.
        this.discount = (double) Math.round(discount * 100) / 100;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // The dependent order must already be set when the status is written. Setting it
        // afterwards leaves an earlier STATUS_PAID unconverted.
        if (this.getDependentOrder() != null && status == Orders.STATUS_PAID) {
            this.status = Orders.STATUS_RETURN; // a paid order that depends on another order is stored as a return
        } else {
            this.status = status;
        }
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getDate_of_created() {
        return date_of_created;
    }

    public void setDate_of_created(long date_of_created) {
        this.date_of_created = date_of_created;
    }

    public long getDate_of_last_changed() {
        return date_of_last_changed;
    }

    public void setDate_of_last_changed(long date_of_last_changed) {
        this.date_of_last_changed = date_of_last_changed;
    }

    public PaymentOptions getPayment_option() {
        return payment_option;
    }

    public void setPayment_option(PaymentOptions payment_option) {
        this.payment_option = payment_option;
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public String getDiscount_reason() {
        return discount_reason;
    }

    public void setDiscount_reason(String discount_reason) {
        this.discount_reason = discount_reason;
    }

    public Long getDiscount_id() {
        return discount_id;
    }

    public void setDiscount_id(Long discount_id) {
        this.discount_id = discount_id;
    }

    public Tables getTable() {
        return table;
    }

    public void setTable(Tables table) {
        this.table = table;
    }

    /**
     * Returns this order's lines, most recently updated first. When base reports dependent items
     * as locked, lines with a dependent_item are left out. base must be set, or this throws
     * NullPointerException.
     */
    public ArrayList<ItemsInOrder> getItems() {
        ArrayList<ItemsInOrder> rows = new ArrayList<>();
        From result = new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", this.getId());
        if (base.isDependentItemsLocked()) {
            result.where("dependent_item IS NULL");
        }
        List<ItemsInOrder> response = result.orderBy("last_update DESC").execute();

        for (ItemsInOrder b : response) {
            rows.add(b);
        }
        return rows;
    }

    /**
     * Reversed payments (reversal ≠ 0) are excluded. An order with no payments yields an empty
     * list.
     */
    public ArrayList<PaymentsInOrders> getSuccessPayments() {
        ArrayList<PaymentsInOrders> payments = new ArrayList<PaymentsInOrders>();
        From result = new Select()
                .from(PaymentsInOrders.class)
                .where("orders=?", this.getId())
                .where("reversal=?", 0);
        List<PaymentsInOrders> response = result.execute();

        for (PaymentsInOrders b : response) {
            payments.add(b);
        }
        return payments;
    }

    /**
     * Returns one non-reversed payment, or null when there is none. The query sets no order, so
     * which payment comes back among several is not determined here.
     */
    public PaymentsInOrders getSuccessPayment() {
        From result = new Select()
                .from(PaymentsInOrders.class)
                .where("orders=?", this.getId())
                .where("reversal=?", 0);
        PaymentsInOrders response = (PaymentsInOrders) result.executeSingle();
        return response;
    }

    /**
     * Builds a short summary from at most the five most recently updated lines, each written as
     * "name × amount" unless the amount is exactly 1, separated by ", ". An order with no lines
     * gives "".
     */
    public String getListItems() {
        StringBuilder vysledek = new StringBuilder();
        ArrayList<ItemsInOrder> rows = new ArrayList<ItemsInOrder>();
        for (final ItemsInOrder b : new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", this.getId())
                .orderBy("last_update desc")
                .limit(5)
                .orderBy("last_update DESC").execute()) {
            if (b.getAmount() != 1) {
                vysledek.append(b.getName() + " × " + b.getAmount());
            } else {
                vysledek.append(b.getName());
            }
            vysledek.append(", ");
        }
        String items = vysledek.toString();
        try {
            // Strips the separator after the last entry; the length check keeps an empty result
            // unchanged.
            if (items.length() >= 2) {
                items = items.substring(0, items.length() - 2);
            }
        } catch (java.lang.StringIndexOutOfBoundsException e) {

        }
        return items;
    }

    /**
     * Converts the total from base-currency units into the display currency by dividing by the
     * rate, then formats it through base. For example, 250 at a rate of 25 shows 10.
     */
    public String renderTotalPrice() {

        double realCost = this.getCostTotal();
        ExchangeRates c = base.getCurrencyMode();
        double cost = realCost / c.getRate();
        return base.showMoneyNice(cost);
    }

    /**
     * Same conversion as renderTotalPrice, applied to getDiscountTotal, so coupon deductions
     * appear here as well.
     */
    public String renderTotalDiscount() {

        double realCost = this.getDiscountTotal();
        ExchangeRates c = base.getCurrencyMode();
        double cost = realCost / c.getRate();
        return base.showMoneyNice(cost);
    }

    public double getCostTotal() {
        double celkem = 0;
        double celkemRozpocitane = 0;

        for (final ItemsInOrder b : new Select()
                .from(ItemsInOrder.class)
                .where("orders=" + this.getId()).execute()) {
            if (b.isDiscountable() && this.getDiscount() > 0) {
                celkemRozpocitane += (b.getPrice() * b.getAmount());
            } else {
                celkem += (b.getPrice() * b.getAmount());
            }
        }
        celkem = celkem + this.processDiscount(celkemRozpocitane);

        // getCoupons runs its query once for this check and again inside getTotalAmountInCoupons.
        if (getCoupons().size() > 0) celkem = celkem - this.getTotalAmountInCoupons();

        return round(celkem, 2);
    }

    public double getDiscountTotal() {
        // The gap between the gross item total and the final cost, so it covers both the
        // percentage discount and coupons. With the numbers from getCostTotal: 250 − 200 = 50.
        double celkem = getBeforeDiscount() - getCostTotal();
        return round(celkem, 2);
    }

    /**
     * Gross sum of every line's price times amount, with no discount and no coupons, rounded to
     * two places.
     */
    public double getBeforeDiscount() {
        double celkem = 0;
        for (final ItemsInOrder b : new Select()
                .from(ItemsInOrder.class)
                .where("orders=" + this.getId()).execute()) {

            celkem += (b.getPrice() * b.getAmount());
        }
        return round(celkem, 2);
    }

    /**
     * Not rounded, and negative when payments exceed the cost. For example, a cost of 200 with 250
     * paid gives -50.
     */
    public double getNeedAmountToPaid() {
        double payed = 0.0;
        for (final PaymentsInOrders b : new Select()
                .from(PaymentsInOrders.class)
                .where("orders = " + this.getId() + " AND reversal = 0").execute()) {

            payed += b.getAmount();
        }
        return getCostTotal() - payed;
    }

    /**
     * Sums only non-reversed payments; zero when there are none.
     */
    public double getTotalPayed() {
        double payed = 0.0;
        for (final PaymentsInOrders b : new Select()
                .from(PaymentsInOrders.class)
                .where("orders = " + this.getId() + " AND reversal = 0").execute()) {

            payed += b.getAmount();
        }
        return payed;
    }

    /**
     * Subtracts the percentage: 200 with a 10 % discount gives 200 − 200 / 100 × 10 = 180. A zero
     * or negative discount returns the input unchanged.
     */
    public double processDiscount(double celkemRozpocitane) {
        if (this.getDiscount() > 0) {
            celkemRozpocitane = celkemRozpocitane - (celkemRozpocitane / 100 * this.getDiscount());
        }
        return celkemRozpocitane;
    }

    /**
     * Same discount split as countTotalByTax, but only over lines whose liability_tender is 3 and
     * with no coupon share. A null Tax or a NullPointerException during the query gives 0.
     */
    public double getEetPouzitZboziTotalByTax(Taxes Tax) {
        if (Tax == null) return 0;
        double celkem = 0;
        double celkemRozpocitane = 0;
        List<ItemsInOrder> items = null;
        try {
            items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + this.getId())
                    .where("liability_tender=?", 3)
                    .execute();
        } catch (NullPointerException e) {
            return 0;
        }

        for (final ItemsInOrder b : items) {
            if (Tax.equals(b.getTax())) {
                if (b.isDiscountable() && this.getDiscount() > 0) {
                    celkemRozpocitane += (b.getPrice() * b.getAmount());
                } else {
                    celkem += (b.getPrice() * b.getAmount());
                }
            }
        }
        celkem = celkem + this.processDiscount(celkemRozpocitane);
        if (celkem == 0) return celkem;
        return round(celkem, 2);
    }

    /**
     * The pre-coupon total divided by the coupon total. With a cost of 200 after 30 in coupons,
     * the rate is (200 + 30) / 30 ≈ 7.667. It is 0 when there are no coupons.
     */
    protected double getTaxCouponRate() {
        if (getCoupons().size() > 0) {
            return (getCostTotal() + getTotalAmountInCoupons()) / getTotalAmountInCoupons();
        }
        return 0.0;
    }

    /**
     * Gives a tax group the share of coupons proportional to its own pre-coupon total. With a rate
     * of 7.667, a group totalling 115 gets 115 / 7.667 = 15, which is half of the 30 in coupons
     * because the group is half of the 230.
     */
    protected double getCouponTotalByTax(Taxes Tax) {
        if (getCoupons().size() > 0) {
            return this.countTotalByTax(Tax) / this.getTaxCouponRate();
        }
        return 0.0;
    }

    /**
     * A tax group's total after the discount and its share of coupons; it is the gross figure that
     * the net and tax calculations start from.
     */
    public double getCostTotalByTax(Taxes Tax) {
        return this.countTotalByTax(Tax) - this.getCouponTotalByTax(Tax);
    }

    /**
     * Counts only lines with liability_tender 0 whose tax equals Tax, applying the order discount
     * to the discountable ones exactly as getCostTotal does. Coupons are left to
     * getCouponTotalByTax.
     */
    protected double countTotalByTax(Taxes Tax) {
        if (Tax == null) return 0;
        double celkem = 0;
        double celkemRozpocitane = 0;
        List<ItemsInOrder> items = null;
        try {
            items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + this.getId())
                    .where("liability_tender=?", 0)
                    .execute();
        } catch (NullPointerException e) {
            return 0;
        }

        for (final ItemsInOrder b : items) {
            if (Tax.equals(b.getTax())) {
                if (b.isDiscountable() && this.getDiscount() > 0) {
                    celkemRozpocitane += (b.getPrice() * b.getAmount());
                } else {
                    celkem += (b.getPrice() * b.getAmount());
                }
            }
        }
        celkem = celkem + this.processDiscount(celkemRozpocitane);
        if (celkem == 0) return celkem;
        return round(celkem, 2);
    }

    /**
     * Sums coupon amounts; 0 when the order has none.
     */
    private double getTotalAmountInCoupons() {
        double total = 0;
        if (this.getCoupons().size() > 0) {
            for (final Coupons c : this.getCoupons()) {
                total += c.getAmount();
            }
        }
        return total;
    }

    /**
     * Sums tax over every Taxes row marked used; the total is not rounded again after adding.
     */
    public double getTaxTotal() {
        double celkem = 0;
        List<Taxes> taxes = new Select().from(Taxes.class).where("used =?", true).execute();
        for (final Taxes b : taxes) {
            celkem += this.getTaxTotalByTax(b);
        }
        return celkem;
    }

    /**
     * The order's cost rounded to whole units through roundingPrices.
     */
    public Double getRoundedCost() {
        Double realCost = this.getCostTotal();
        return roundingPrices(realCost);
    }

    /**
     * The tax part is the gross total minus the net base, each rounded to two places. Example at
     * 21 %: gross 121, net 121 / 1.21 = 100, tax 21. A gross total of zero or below gives 0, and a
     * NullPointerException inside gives 0.
     */
    public double getTaxTotalByTax(Taxes Tax) {

        if (Tax == null) return 0;

        double celkem = 0;
        try {
            Double costTotal = this.getCostTotalByTax(Tax);
            if (costTotal > 0) {
                Double zaklad = this.getZakladTotalByTax(Tax);
                celkem = this.nicePrice(costTotal - zaklad);
            }
        } catch (NullPointerException e) {

        }
        return celkem;
    }

    /**
     * Only rounds the liability_tender 3 total; no tax is split out of it.
     */
    public double getPouzitZbozTotalByTax(Taxes Tax) {

        if (Tax == null) return 0;

        double celkem = 0;
        Double zaklad = this.getEetPouzitZboziTotalByTax(Tax);
        try {
            celkem = this.nicePrice(zaklad);
        } catch (NullPointerException e) {

        }
        return celkem;
    }

    /**
     * Net base is gross / (1 + rate / 100), rounded to two places. Tax must be non-null because
     * its rate is read directly here.
     */
    public double getZakladTotalByTax(Taxes Tax) {
        Double costTotal = this.getCostTotalByTax(Tax);
        return this.nicePrice(costTotal / (1 + (Tax.getTax() / 100.0)));
    }

    /**
     * A null value throws NullPointerException on unboxing; getTaxTotalByTax and
     * getPouzitZbozTotalByTax catch it.
     */
    public double nicePrice(Double val) {
        return round(val, 2);
    }

    public long getEet_date() {
        return eet_date;
    }

    public void setEet_date(long eet_date) {
        this.eet_date = eet_date;
    }

    public Boolean getNeed_send_to_eet() {

        return need_send_to_eet;
    }

    public void setNeed_send_to_eet(Boolean need_send_to_eet) {
        this.need_send_to_eet = need_send_to_eet;
    }

    /**
     * Stores the given Base before handing the order over, so later base-dependent calls on this
     * order such as getItems have one. sendBonyToBar, printInvoice and emailReceipt do the same.
     */
    public void sendBonyToKitchen(Base base) {
        this.base = base;
        base.PrintToKitchen(this);
    }

    public void sendBonyToBar(Base base) {
        this.base = base;
        base.PrintToBar(this);
    }

    public void printInvoice(Base base) {
        this.base = base;
        base.PrintInvoice(this, false);
    }

    public void emailReceipt(Base base, String email) {
        this.base = base;
        base.EmailInvoice(this, email);
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setBase(Base base) {
        this.base = base;
    }

    public void setNeed_Invoice_Id(boolean bool) {
        this.need_invoice_id = bool;
    }

    public int getId_provoz() {
        return id_provoz;
    }

    public void setId_provoz(int id_provoz) {
        this.id_provoz = id_provoz;
    }

    public int getRezim() {
        return rezim;
    }

    public void setRezim(int rezim) {
        this.rezim = rezim;
    }

    public String getDic_popl() {
        return dic_popl;
    }

    public void setDic_popl(String dic_popl) {
        this.dic_popl = dic_popl;
    }

    public String getId_pokl() {
        return id_pokl;
    }

    public void setId_pokl(String id_pokl) {
        this.id_pokl = id_pokl;
    }

    /**
     * Always replaces the current uuid with a new random one, stores it and returns it.
     */
    public String getNewUuid() {
        String UUID = java.util.UUID.randomUUID().toString();
        this.uuid = UUID;
        return UUID;
    }

    public Orders getDependentOrder() {
        return dependent_order;
    }

    public void setDependentOrder(Orders order) {
        this.dependent_order = order;
    }


    public long getDate_of_pickup() {
        return date_of_pickup;
    }

    public void setDate_of_pickup(long millis) {
        date_of_pickup = millis;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Transport types 1, 2 and 3 each return the full name directly followed by the phone, with no
     * separator. Any other type, or no transport option, gives "".
     */
    public String getDeliveryShortInfo() {
        if (this.getTransport_option() != null) {

            int type = this.getTransport_option().getTransport_type_id();
            switch (type) {
                case 1:
                    return this.getFullname() + this.getPhone();
                case 2:
                    return this.getFullname() + this.getPhone();
                case 3:
                    return this.getFullname() + this.getPhone();
            }
        }
        return "";
    }

    /**
     * The transport option must be non-null or this throws NullPointerException. Type 1 gives "".
     * Otherwise the parts are joined as "street, city, postcode", skipping null parts. Empty
     * strings still get their separator, so street "" with city "X" gives ", X, ...".
     */
    public String getDeliveryAddress() {

        String zaloha = "";
        int type = this.getTransport_option().getTransport_type_id();
        switch (type) {
            case 1:
                return "";
        }

        if (this.getStreet() != null) {
            zaloha += this.getStreet() + ", ";
        }
        if (this.getCity() != null) {
            zaloha += this.getCity() + ", ";
        }
        if (this.getPostcode() != null) {
            zaloha += this.getPostcode();
        }
        return zaloha;
    }

    public String getDeliveryTimeRemain() {

        String iconka = "";
        if (this.getTransport_option() != null) {

            // Picks the unit by distance from now: under one hour gives minutes, under two days
            // gives hours, anything later gives days. The long division truncates before
            // Math.round, so a pickup 90 minutes away shows "1 h." and one 5 minutes past shows
            // "-5 min.".
            if (this.getDate_of_pickup() < (System.currentTimeMillis() + (60 * 60 * 1000))) {
                iconka = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (60 * 1000)) + " min.";
            } else if (this.getDate_of_pickup() < (System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000))) {
                iconka = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (60 * 60 * 1000)) + " h.";
            } else {
                iconka = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) + " d.";
            }
        }

        // The date line is appended even without a transport option, and a pickup time of 0
        // formats as the epoch date.
        long yourmilliseconds = System.currentTimeMillis();
        yourmilliseconds = this.getDate_of_pickup();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        Date resultdate = new Date(yourmilliseconds);

        iconka += " \n" + sdf.format(resultdate);

        return iconka;
    }

    /**
     * Same unit choice as getDeliveryTimeRemain, with no date line; gives "" without a transport
     * option.
     */
    public String getDeliveryRemainTime() {
        String time = "";
        if (this.getTransport_option() != null) {
            if (this.getDate_of_pickup() < (System.currentTimeMillis() + (60 * 60 * 1000))) {
                time = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (60 * 1000)) + " min.";
            } else if (this.getDate_of_pickup() < (System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000))) {
                time = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (60 * 60 * 1000)) + " h.";
            } else {
                time = Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) + " d.";
            }
        }
        return time;
    }

    public String getDeliveryTimeInfo() {

        String iconka = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getDate_of_pickup());

        Calendar now = Calendar.getInstance();

        if (this.getTransport_option() != null) {
            // Compares only Calendar.DATE, the day of the month, not the month or year. When the
            // days match, nothing is added before the date line.
            if (now.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date resultdate = new Date(this.getDate_of_pickup());
            } else {
                if (this.getDate_of_pickup() < (System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000))) {
                    iconka += Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (60 * 60 * 1000)) + " h.";
                } else {
                    iconka += Math.round((this.getDate_of_pickup() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) + " d.";
                }
            }
        }

        long yourmilliseconds = System.currentTimeMillis(); //Getting current date and time in milliseconds
        yourmilliseconds = this.getDate_of_pickup();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        Date resultdate = new Date(yourmilliseconds); //Getting result date in date object
        iconka += " \n" + sdf.format(resultdate); //Converting date object into string in the specified format

        return iconka;
    }

    /**
     * True when non-reversed payments reach the cost total; the comparison is not rounded. An
     * order with no lines and no payments counts as paid, since 0 − 0 ≥ 0.
     */
    public boolean isPayed() {
        double diff = this.getTotalPayed() - this.getCostTotal();
        if (diff >= 0) {
            return true;
        }
        return false;
    }

    public boolean hasPickupTime() {
        if (this.getDate_of_pickup() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The pickup time gets a Today or Tommorow label when the date is today or tomorrow; any
     * other date shows day and month.
     */
    public String getDeliveryPickupInfo(Context context) {
        String datum = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getDate_of_pickup());

        Calendar now = Calendar.getInstance();

        // The offset is added to a copy of now, so "tomorrow" also works across month and year
        // ends.
        if (isSameDay(cal, now, 0)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(this.getDate_of_pickup());
            datum += context.getResources().getString(R.string.Today) + " " + sdf.format(resultdate);
        } else if (isSameDay(cal, now, 1)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(this.getDate_of_pickup());
            datum += context.getResources().getString(R.string.Tommorow) + " " + sdf.format(resultdate);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MM HH:mm");
            Date resultdate = new Date(this.getDate_of_pickup());
            datum += sdf.format(resultdate);
        }
        return datum;
    }

    /**
     * Same layout as getDeliveryPickupInfo, but based on the creation time and checking yesterday
     * instead of tomorrow.
     */
    public String getCreatedDateInfo(Context context) {
        String datum = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getDate_of_created());

        Calendar now = Calendar.getInstance();

        if (isSameDay(cal, now, 0)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(this.getDate_of_created());
            datum += context.getResources().getString(R.string.Today) + " " + sdf.format(resultdate);
        } else if (isSameDay(cal, now, -1)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(this.getDate_of_created());
            datum += context.getResources().getString(R.string.Yesterday) + " " + sdf.format(resultdate);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MM HH:mm");
            Date resultdate = new Date(this.getDate_of_created());
            datum += sdf.format(resultdate);
        }
        return datum;
    }

    /**
     * Clones now so the caller's calendar is never shifted. Comparing year and day of year makes
     * 31 December plus one day match 1 January of the next year.
     */
    private static boolean isSameDay(Calendar cal, Calendar now, int offsetDays) {
        Calendar day = (Calendar) now.clone();
        day.add(Calendar.DATE, offsetDays);
        return day.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True as soon as one line with liability_tender 0 has taxed sales above 0; false with no such
     * line, or when the query throws NullPointerException.
     */
    public boolean hasTax() {
        List<ItemsInOrder> items = null;
        try {
            items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + this.getId())
                    .where("liability_tender=?", 0)
                    .execute();
        } catch (NullPointerException e) {
            return false;
        }

        for (final ItemsInOrder b : items) {
            if (b.getTaxSales() > 0) return true;
        }
        return false;
    }

    /**
     * True when any line has a non-zero amount, negative amounts included. Zero-amount rows alone
     * give false. isItemInOrder answers the same question.
     */
    public boolean hasItemInOrder() {

        List<ItemsInOrder> items = null;
        try {
            items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + this.getId())
                    .execute();
        } catch (NullPointerException e) {
            return false;
        }

        for (final ItemsInOrder b : items) {
            if (b.getAmount() != 0) return true;
        }
        return false;
    }

    public Shifts getShift() {
        return shift;
    }

    public void setShift(Shifts shift) {
        this.shift = shift;
    }

    public boolean isShow_alert() {
        return show_alert;
    }

    public void setShow_alert(boolean show_alert) {
        this.show_alert = show_alert;
    }

    public String getExternalId() {
        return external_id;
    }

    public void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    /**
     * Sums line amounts, so negative amounts reduce the count. It returns a double because amounts
     * are added as they are.
     */
    public double getTotalItemsCount() {

        ArrayList<ItemsInOrder> rows = new ArrayList<ItemsInOrder>();
        List<ItemsInOrder> response = new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", this.getId())
                .orderBy("last_update DESC").execute();
        double count = 0;
        for (ItemsInOrder b : response) {
            count += b.getAmount();
        }
        return count;
    }

    /**
     * Moves a line to its product's takeaway tax whenever that tax's Id differs from the product's
     * regular tax Id, and saves it with saveWithoutUpdate. Lines without a product, or whose
     * product has no takeaway tax, are left unchanged.
     */
    public void setItemsToTakeaway() {
        List<ItemsInOrder> items = null;
        try {
            items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + this.getId())
                    .execute();
        } catch (NullPointerException e) {
            return;
        }

        for (final ItemsInOrder b : items) {
            if (b.getItem() != null
                    && b.getItem().getTakeawayTax() != null
                    && !b.getItem().getTakeawayTax().getId().equals(b.getItem().getTax().getId())) {

                b.setTax(b.getItem().getTakeawayTax());
                b.saveWithoutUpdate();
            }
        }
    }

    public boolean isItemInOrder() {
        List<ItemsInOrder> items = new ArrayList<ItemsInOrder>();
        List<ItemsInOrder> response = new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", this.getId())
                .orderBy("last_update DESC").execute();

        for (ItemsInOrder b : response) {
            if (b.getAmount() != 0) return true;
        }
        return false;
    }

    /**
     * Coupons come oldest first by add_time; the list is freshly built on every call.
     */
    public ArrayList<Coupons> getCoupons() {
        ArrayList<Coupons> rows = new ArrayList<Coupons>();
        List<Coupons> response = new Select()
                .from(Coupons.class)
                .where("orders=?", this.getId())
                .orderBy("add_time ASC").execute();

        for (Coupons b : response) {
            rows.add(b);
        }
        return rows;
    }

    public String getFiskalyQRCode() {
        return fiskaly_qr_code;
    }

    public void setFiskalyQRCode(String code) {
        fiskaly_qr_code = code;
    }

    public String getFiskalyStatus() {
        return fiskaly_status;
    }

    public void setFiskalyStatus(String status) {
        fiskaly_status = status;
    }

    public String getLoyaltyCardUuid() {
        return this.loyalty_card_uuid;
    }

    public void setLoyaltyCardUuid(String uuid) {
        this.loyalty_card_uuid = uuid;
    }

    /**
     * An empty uuid returns null without querying. Otherwise it returns the first card whose uniq
     * matches, or null when none does.
     */
    public LoyaltyProgramCard getLoyaltyCard() {
        if (this.getLoyaltyCardUuid().isEmpty()) {
            return null;
        }

        return new Select()
                .from(LoyaltyProgramCard.class)
                .where("uniq=?", this.getLoyaltyCardUuid())
                .executeSingle();
    }
}
