package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementButton;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;

import j$.util.DesugarCollections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

// Base activity holding the shared preference-backed settings, the constructor
// that loads them, and helper methods for queries, pricing and API service creation.
public class Base extends AppCompatActivity {

    protected LocationManager locMgr;
    private boolean tarifOnline = true;
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;

    String sales_channel_name = "Pokladna";

     /**
      * These are static, so every Base and subclass instance in the process sees the same values.
      */
     public static boolean cPref_use_shifts = false;
     public static boolean cPref_use_employees = false;
     public static boolean cPref_auto_bo_send = true;

    private Context context;
    String auth_token = null;
    private String activity = null;
    public static String pref_subfix_invoice_id = "";
    public static String pref_prefix_invoice_id = "";
    public static String pref_number_format = "";
    public static long pref_last_invoice_id = 0;
    public static boolean pref_is_local_invoice_id = false;
    public static boolean cPref_ticket_print_logo = false;
    String device_id = null;
    private SharedPreferences prefs;
    SharedPreferences preferences;
    protected LoadingDialog pDialog;
    private Employees loggedEmployee;
    public int pref_last_order_id_kitchen = 1;
    public int pref_last_order_id_bar = 1;
    public static String cPref_ticket_dic = "";
    public static String cPref_ticket_ic = "";
    public static String cPref_ticket_email = "";
    public static String cPref_ticket_website = "";
    public static String cPref_ticket_telephone = "";
    public static String cPref_ticket_street;
    public static String cPref_ticket_under_store_info_text = "";
    public static String cPref_ticket_footer_text = "";
    public static String cPref_ticket_operator = "";
    public static String cPref_ticket_postcode;
    public static String cPref_ticket_city;
    public static String cPref_ticket_name;
    final byte[] CodepageData = {0, 1, 2, 3, 4, 5, 8, 13, 14, 15, 16, 17, 18, 19, 33, 34, 36, 37, 46, 47, 48, 49, 50,
            51};
    public int PAYMENT_CREDIT_CARD = 2;
    String TAG = "Base";
    private ArrayList<ItemsInOrder> vio = new ArrayList<>();
    protected int apiWaitSeconds = 60;
    String pref_url_cdn = "https://cdn.vendor.example/images/content-size/";

    public Base() {
    }

    // Loads the receipt, invoice and order numbering settings from the default shared preferences.
    public Base(Context context, String activity) {
        this.context = context;
        this.activity = activity;
        pDialog = new LoadingDialog(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        auth_token = prefs.getString("pref_auth_token", null);
        Constant.setAuthToken(auth_token);
        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This reads the same key as cPref_ticket_name but falls back to "Pokladna" instead of
        // null, so the two can differ when the key is unset.
        sales_channel_name = prefs.getString("pref_ticket_name", "Pokladna");
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cPref_ticket_street = preferences.getString("pref_ticket_street", null);
        cPref_ticket_name = preferences.getString("pref_ticket_name", null);
        cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
        cPref_ticket_city = preferences.getString("pref_ticket_city", null);
        cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", null);
        cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
        cPref_ticket_email = preferences.getString("pref_ticket_email", "");
        cPref_ticket_website = preferences.getString("pref_ticket_website", "");
        cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
        cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
        cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
        cPref_ticket_under_store_info_text = preferences.getString("pref_ticket_under_store_info_text", "");
        cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
        cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
        cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
        cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
        cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);
        cPref_use_employees = preferences.getBoolean("pref_use_employees", false);
        cPref_auto_bo_send = preferences.getBoolean("pref_use_auto_bo_send", true);
        tarifOnline = preferences.getBoolean("pref_online", true);
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        // The channel id is stored as an int with a default of 0, so an unset channel is reported
        // as "0" rather than null.
        String salesChannelId = String.valueOf(preferences.getInt("pref_sales_channel_id", 0));
        String salesChannelName = preferences.getString("pref_sales_channel_name", null);
        MyApplication.updateSentryContext(sales_channel_name, salesChannelId, salesChannelName);
        pref_is_local_invoice_id = preferences.getBoolean("pref_is_local_invoice_id", false);
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0L);
        pref_prefix_invoice_id = preferences.getString("pref_prefix_invoice_id", "");
        pref_subfix_invoice_id = preferences.getString("pref_subfix_invoice_id", "");
        pref_number_format = preferences.getString("pref_number_format", "");
        try {
            // Only a MainBackofficeActivity supplies the logged employee. For any other context
            // the cast fails, the exception is ignored and loggedEmployee stays null, so callers
            // must handle a null employee.
            loggedEmployee = ((MainBackofficeActivity) context).getLoggedEmployee();
        } catch (ClassCastException e) {
        }
    }

    /**
     * This scales, rounds to the nearest long, then scales back. For example, round(1.2367, 2)
     * becomes 123.67, then 124, then 1.24. Math.round rounds halves toward positive infinity, so
     * -0.5 at 0 places gives 0. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public boolean iscPref_rounded_price() {
        return preferences.getBoolean("pref_rounded_price", false);
    }

    public boolean isQerkoClient() {
        return preferences.getBoolean("pref_qerko_client", false);

    }

    public boolean isQerkoPopupNotif() {
        return preferences.getBoolean("pref_qerko_popup_notif", false);

    }

    public String getQerkoApiKey() {
        return preferences.getString("pref_qerko_api_key", "");

    }

    ShiftInterface onShiftListner;

    public interface ShiftInterface {
        void InitShift();
    }

    JSONParser jParser = new JSONParser();
    Map<String, String> data = new HashMap<>();
    /**
     * Order statuses and notification types are separate number spaces that reuse values, for
     * example 1 is both STATUS_PAID and STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE. A code must be
     * read together with the field it came from.
     */
    public static int STATUS_PAID = 1;
    public static int STATUS_RETURN = 3;
    public static int STATUS_REMOVE = 99;
    public static int STATUS_CANCEL = 4;
    public static int STATUS_ORDER = 2;
    public static int STATUS_CREATE = 0;
    public static int STATUS_WAREHOUSE_DEPRECATION = 10;
    public static int STATUS_WAREHOUSE_STOCKING = 11;
    public static int STATUS_WAREHOUSE_INVENTORY = 12;
    public static int STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE = 1;
    public static int STATUS_NOTIFICATION_GET_INVOICE_ID = 2;
    public static int STATUS_NOTIFICATION_GET_EET = 3;
    public static int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    public static int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static int STATUS_NOTIFICATION_GET_BAR = 9;
    public static int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    public static int STATUS_NOTIFICATION_WORK_WITH_TRANSACTION = 8;
    public static int STATUS_NOTIFICATION_SEND_INVOICE_BY_EMAIL = 7;

    /**
     * Kitchen and bar print results occupy 1–8 without overlap. Invoice print results reuse 1–3
     * and share their values with the kitchen codes.
     */
    public static int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    public static int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;

    public static int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    public static int STATUS_PRINTED_TO_BAR_DONE = 5;
    public static int STATUS_PRINTED_TO_BAR_ERROR = 6;
    public static int STATUS_PRINTED_TO_BAR_CLOUD = 7;
    public static int STATUS_PRINTED_TO_BAR_NOINIT = 8;
    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;


    public static final String FRAGMENT_CASHDESK = "CashdeskFragment";
    public static boolean cPref_ticket_print_footer = false;
    public static String cPref_ticket_logo_src;
    public static String cPref_ticket_footer_src;
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<ItemsInOrder>();
    public static final String FRAGMENT_BACKOFFICE = "BackofficeFragment";
    public static final String FRAGMENT_REPORT = "SalesFragment";
    public static final String FRAGMENT_SHIFTS = "ShiftsFragment";
    public static final String FRAGMENT_ORDERS = "OrdersFragment";
    public static final String FRAGMENT_HARDWARE = "HardwareFragment";
    public static final String FRAGMENT_TRANSACTIONS_DETAIL = "TransactionDetailFragment";
    public static final String FRAGMENT_TRANSACTIONS = "TransactionFragment";
    public static final String FRAGMENT_WAREHOUSE = "WarehouseFragment";
    public static final String FRAGMENT_WAREHOUSE_OVERVIEW = "WarehouseOverviewFragment";
    public static final String FRAGMENT_BROWSER = "WebBrowser";
    public static final String FRAGMENT_HELP = "HelpFragment";
    public static final String FRAGMENT_LOGINEMP = "LoginEmployeeFragment";
    /**
     * One synchronized set is shared by all instances and threads, and single add/contains calls
     * on it are atomic.
     */
    private static final Set<Long> eetDispatched = DesugarCollections.synchronizedSet(new HashSet<>());


    /**
     * This mirrors String.valueOf, returning the literal text "null" for a null argument rather
     * than throwing.
     */
    public String valueOf(Object o) {
        if (o == null) {
            return "null";
        } else {
            return o.toString();
        }
    }


    public List<Buttons> getAllSubProducts(Tabs tab) {
        List<Buttons> data = new ArrayList<Buttons>();
        String sql;
        From raw;
        if (tab != null) {
            // A button is listed only for an active item that either does not track inventory, may
            // sell over stock, or has an element with quantity above zero. Because of the left
            // join, an item without an element still passes the first two tests. Its e.quantity is
            // NULL, though, so the third test fails.
            sql = "(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND i.active AND b.tab = ?";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").leftJoin(Element.class).as("e").on("i.element = e.id").where(sql, tab.getId());
        } else {
            sql = "(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND i.active AND b.tab IS"
                    + " NULL";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").leftJoin(Element.class).as("e").on("i.element = e.id").where(sql);
        }
        // Grouping by i.cloud_id keeps one row per item even when several buttons point to it. The
        // result is capped at 200 rows.
        List<Buttons> content = raw.groupBy("i.cloud_id").orderBy("b.ordinal_number ASC").limit(200).execute();
        for (Buttons v : content) {
            data.add(v);
        }
        return data;
    }

    /**
     * Unlike getAllSubProducts, this has no stock or active filter and caps at 100 rows, so
     * inactive and out-of-stock items also appear. A non-null keeper must return a non-null tab.
     */
    public List<Buttons> getAllSubProductsWarehouse(ButtonsKeeper buttonKeeper) {
        List<Buttons> data = new ArrayList<Buttons>();
        String sql;
        From raw;
        if (buttonKeeper != null) {
            sql = "b.tab = ?";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").where(sql, buttonKeeper.getTab().getId());
        } else {
            sql = "b.tab IS NULL";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").where(sql);
        }
        List<Buttons> content = raw.orderBy("b.ordinal_number ASC").limit(100).execute();
        for (Buttons v : content) {
            data.add(v);
        }
        return data;
    }

    public List<ElementButton> getElementsByCategory(Tabs tab) {
        List<ElementButton> items = new ArrayList<>();
        List<Element> elements;
        if (tab != null) {
            // The tab's cloud_id is matched against element_category. getElementCategories fills
            // that cloud_id with the local ElementCategory id, so tabs built there select
            // correctly here.
            elements = new Select().from(Element.class).where("element_category = ?", tab.getCloud_id()).orderBy("name").limit(100).execute();
        } else {
            elements = new Select().from(Element.class).where("element_category IS NULL").orderBy("name").limit(100).execute();
        }
        for (Element el : elements) {
            ElementButton eb = new ElementButton();
            eb.setCloud_id(el.getCloudId());
            eb.setColor(el.getColor());
            eb.setName(el.getName());
            eb.setElement(el);
            items.add(eb);
        }
        return items;
    }

    /**
     * Categories whose amount is 0 are left out, so empty element categories never become tabs.
     */
    public List<Tabs> getElementCategories() {
        List<Tabs> tabs = new ArrayList<>();
        List<ElementCategory> cats = new Select().from(ElementCategory.class).orderBy("name ASC").execute();
        for (ElementCategory cat : cats) {
            if (cat.getAmount() == 0) {
                continue;
            }
            Tabs tab = new Tabs();
            // The local id is stored deliberately, because getElementsByCategory compares
            // element_category to this value.
            tab.setCloud_id(cat.getId());
            tab.setColor(cat.getColor());
            tab.setName(cat.getName());
            tabs.add(tab);
        }
        return tabs;
    }

    /**
     * Rows are matched by the order's local id, so the order must be non-null and already saved.
     */
    public List<ItemsInOrder> getAllPINO(Orders order) {
        String sql = "orders = ?";
        List<ItemsInOrder> content = new Select().from(ItemsInOrder.class).where(sql, order.getId()).execute();
        return content;
    }

    /**
     * The discount is a percentage of the total cost. For example, a cost of 200 with discount 15
     * gives 200 - (200 / 100) * 15 = 170. A zero or negative discount leaves the cost unchanged.
     */
    public double getTotalPriceOfOrder(Orders order) {
        double sum = order.getCostTotal();
        if (order.getDiscount() > 0) {
            sum = sum - ((sum / 100) * order.getDiscount());
        }
        return sum;
    }

    /**
     * Top-level categories are stored with parent_id 0, not NULL, so a null parent queries for 0.
     */
    public List<Tabs> getAllCategories(Tabs parent) {
        List<Tabs> cats;
        if (parent != null) {
            String sql = "parent_id=?";
            cats = new Select().from(Tabs.class).where(sql, parent.getCloud_id()).orderBy("ordinal_number ASC").execute();
        } else {
            String sql = "parent_id=?";
            cats = new Select().from(Tabs.class).where(sql, 0).orderBy("ordinal_number ASC").execute();
        }
        return cats;
    }

    public WelrarioAPI getInterfaceService() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("WelrarioAPI", message);
            }
        });
        // At BODY level, every request and response, headers and body included, goes to the debug
        // log under the "WelrarioAPI" tag.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor);

        // Only the Gson converter is registered, so every response body must be JSON that maps
        // onto the WelrarioAPI return types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.vendor.example/")
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * Retrofit requires endPoint to be a full URL ending in "/", otherwise the builder throws. All
     * three timeouts are fixed at 30 seconds.
     */
    public WelrarioAPI getInterfaceServiceWithTimeOut(int timeOut, String endPoint) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("WelrarioAPI", message);
            }
        });
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder h = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endPoint)
                .client(h.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    public boolean iscPref_mobile_sync() {
        return preferences.getBoolean("pref_use_mobile_sync", false);
    }

    public boolean isEnableCheckSkuBarcode() {
        return preferences.getBoolean("pref_barcode_check_sku_enable", false);
    }

    /**
     * This reads the same key as the static cPref_auto_bo_send with the same default true. The
     * static copy is only refreshed when a Base is constructed.
     */
    public boolean iscPref_auto_send_to_bo() {
        return preferences.getBoolean("pref_use_auto_bo_send", true);
    }

    /**
     * The stored value is a long with a default of 30000. A value saved as an int under this key
     * would make getLong throw a ClassCastException.
     */
    public long getDoneTransactionAutoClick() {
        return preferences.getLong("pref_timer_done_transaction_autoclick", 30000);
    }

    public boolean isCheckShort() {
        return preferences.getBoolean("pref_is_check_short", false);
    }


    /**
     * commit() writes synchronously and blocks the calling thread until the value is stored. A
     * null val is stored as false after unboxing would fail, so callers pass a non-null value.
     */
    public void setcPref_auto_send_to_bo(Boolean val) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putBoolean("pref_use_auto_bo_send", val);
        editor.commit();
    }

    public void setPaymentTerminalIP(String ip) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString("pref_payment_terminal_ip", ip);
        editor.commit();
    }

    public void setPaymentTerminalPort(int port) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt("pref_payment_terminal_port", port);
        editor.commit();
    }

    public String getPaymentTerminalIP() {
        return preferences.getString("pref_payment_terminal_ip", "");
    }

    /**
     * The default is 15 when the key is unset.
     */
    public int getOrderLongTime() {
        return preferences.getInt("pref_order_long_time_minutes", 15);
    }

    public String getChecksOrderBy() {
        return preferences.getString("pref_checks_order_by", "o.date_of_last_changed ASC");
    }

    public void setChecksOrderBy(String val) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putString("pref_checks_order_by", val);
        editor.commit();
    }
    /**
     * val is unboxed to a long, so passing null throws a NullPointerException.
     */
    public void setChecksCatDefault(Long val){
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putLong("pref_check_cat_default", val);
        editor.commit();
    }

    /**
     * The default is 0 when no default check category has been saved.
     */
    public Long getChecksCatDefault() {
        return preferences.getLong("pref_check_cat_default", 0);
    }

    public int getPaymentTerminalPort() {
        return preferences.getInt("pref_payment_terminal_port", 0);
    }



    /**
     * Waiter mode is any positive value under pref_is_waiter. getMainRegisterId returns that same
     * value, so 0 means both "not a waiter" and "no main register".
     */
    public boolean iscPref_waiter() {
        return preferences.getInt("pref_is_waiter", 0) > 0;
    }

    public int getMainRegisterId() {
        return preferences.getInt("pref_is_waiter", 0);
    }

    public boolean isPushyEnabled() {
        return preferences.getBoolean("pref_pushy_enabled", false);
    }

    public boolean isEnableQuickSale() {
        return preferences.getBoolean("pref_enable_quick_sale", true);
    }

    public boolean isOrderClosedShiftMandatory() {
        return preferences.getBoolean("pref_use_order_shift_mandatory_closed", true);

    }

    public int getTimeoutSeconds() {
        return preferences.getInt("pref_timeout_receipt_send", 30);
    }

    public boolean iscPref_logout_after_close_order() {
        return preferences.getBoolean("pref_logout_after_close_order", false);
    }

    public boolean isButtonPriceRow() {
        return preferences.getBoolean("pref_button_price_row", false);
    }

    public boolean isButtonStockRow() {
        return preferences.getBoolean("pref_button_stock_row", false);
    }

    public boolean isPaymentCanBeSkip() {
        return preferences.getBoolean("pref_payment_can_skip", false);
    }

    public interface BaseInterface {
        void FinishOrder(Object data);

        void TransactionNotSend(Object data, String message);

        void UpdateCustomer(Customers data);

        void UpdateOrder(Orders data);

        void ReorderItem();

        void FinishEET(Orders data);

        void OrderPrinted(Orders order, int printer_station, String message);

        void FinishTransaction(Object data);

        void CancalInvoice(boolean future);

        void SendMessage(String message);
    }

    BaseInterface onExecuteListner;

    public interface BaseInterfaceCheckOrders {
        void SyncWithBackoffice(boolean future);
    }
}
