/*
 * Base is the shared activity type for the point-of-sale screens. The two-argument constructor
 * copies receipt, numbering and module settings from the default shared preferences into fields,
 * while the many small getters read preferences again on every call. Data goes to the backoffice
 * through AsyncTask subclasses that build JSON off the main thread and hand it to Retrofit
 * senders. Their callbacks update ActiveAndroid rows and report through the BaseInterface listener
 * set with setOnExecuteListner. The save*ByJson methods work in the other direction, merging
 * backoffice JSON into local rows matched by cloud id. Print tasks lay out receipts and kitchen or
 * bar tickets on printer helpers taken from the hosting MainBackofficeActivity, so the context
 * passed in must be that activity for printing and sending to work.
 */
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

import java.util.Collections;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import io.sentry.Sentry;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.JsonUtils;
import io.sentry.android.core.SentryLogcatAdapter;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;
import java.text.Normalizer;
import com.activeandroid.ActiveAndroid;
import android.media.MediaPlayer;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.TransportOptions;
import java.text.ParseException;
import android.database.sqlite.SQLiteException;
import org.json.JSONArray;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.widget.Toast;
import com.google.gson.JsonParser;
import java.util.Locale;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import java.util.Iterator;
import com.epson.eposprint.EposException;
import cz.welrario.pos.elements.models.DepositElement;
import java.io.IOException;
import java.text.DecimalFormat;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import cz.welrario.pos.translate.Localization;
import io.sentry.SentryLevel;

// Base activity holding the shared preference-backed settings, the constructor
// that loads them, and helper methods for queries, pricing and API service creation.
public class Base extends AppCompatActivity {

    protected LocationManager locMgr;
    /**
     * Copied from "pref_online" by the constructor; it is true when that key was never stored.
     */
    private boolean tarifOnline = true;
    /**
     * Receives the result of getOrdersFromBo. getOrders calls it on every outcome without a null
     * check, so it must be set through setOnExecuteListnerCheckOrders before an order download
     * starts.
     */
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;

    /**
     * Starts as "Pokladna" and is then replaced by the constructor with the "pref_ticket_name"
     * preference, which has the same default. The value is passed to
     * MyApplication.updateSentryContext so crash reports carry it.
     */
    String sales_channel_name = "Pokladna";

     /**
      * These flags are static, so every Base instance shares them, and whichever instance was
      * constructed last decides their values for all the others.
      */
     public static boolean cPref_use_shifts = false;
     public static boolean cPref_use_employees = false;
     public static boolean cPref_auto_bo_send = true;

    /**
     * The host passed to the constructor. The code casts it to MainBackofficeActivity for printers
     * and the logged employee, and to Activity for runOnUiThread, and it takes MyApplication from
     * its application context.
     */
    private Context context;
    /**
     * Read once at construction. Every backoffice call sends it together with device_id, so a
     * token changed later in preferences only reaches a new Base; getAuthToken reads the
     * preference live instead.
     */
    String auth_token = null;
    /**
     * Screen name given to the constructor. The response handler in sendOrderToBO switches on it,
     * so it has to be non-null whenever an order is sent, and the value "TransactionActivity" also
     * triggers CancalInvoice(true).
     */
    private String activity = null;
    /**
     * Invoice-number parts shared statically. getNextInvoiceId and formatInvoiceNumber put prefix,
     * counter and suffix together ("subfix" holds the suffix), and a non-empty pref_number_format
     * switches to the pattern form.
     */
    public static String pref_subfix_invoice_id = "";
    public static String pref_prefix_invoice_id = "";
    public static String pref_number_format = "";
    /**
     * Mirror of the stored "pref_invoice_id". getNextInvoiceId reloads it from preferences before
     * incrementing, and sendOrderToBo sends it with every order as "last_invoice_id".
     */
    public static long pref_last_invoice_id = 0;
    public static boolean pref_is_local_invoice_id = false;
    public static boolean cPref_ticket_print_logo = false;
    /**
     * Settings.Secure.ANDROID_ID. It is sent with every backoffice request as the device
     * identifier and is returned by getUniqueDeviceId.
     */
    String device_id = null;
    /**
     * prefs and preferences hold the same default SharedPreferences. prefs is only read inside the
     * constructor, while the getters and setters all go through preferences.
     */
    private SharedPreferences prefs;
    SharedPreferences preferences;
    /**
     * Progress dialog bound to the context. Several tasks show it in onPreExecute and close it in
     * onPostExecute; for the senders that happens as soon as the request is enqueued, not when the
     * answer arrives.
     */
    protected LoadingDialog pDialog;
    /**
     * Only set when the context is a MainBackofficeActivity. For any other host the
     * ClassCastException in the constructor is swallowed and this stays null.
     */
    private Employees loggedEmployee;
    /**
     * Last kitchen and bar ticket numbers, loaded from "pref_order_id_kitchen" and
     * "pref_order_id_bar" with default 1. getNextOrderIdKitchen and getNextOrderIdBar reload them
     * from preferences before each use.
     */
    public int pref_last_order_id_kitchen = 1;
    public int pref_last_order_id_bar = 1;
    /**
     * Receipt header texts copied from the "pref_ticket_*" preferences by the constructor. Street,
     * postcode, city and name default to null rather than "" when their key is missing.
     */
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
    /**
     * Base URL put in front of the image paths of tabs and buttons in saveButtonsByJson, so the
     * stored image is a complete URL.
     */
    String pref_url_cdn = "https://cdn.pos-vendor.example/images/content-size/";

    /**
     * The platform creates activities through this constructor. It leaves context, preferences and
     * the numbering fields unset, so any method that reads them needs an instance built with the
     * two-argument constructor.
     */
    public Base() {
    }

    // Loads the receipt, invoice and order numbering settings from the default shared preferences.
    public Base(Context context, String activity) {
        // Stored first because the dialog, the preference lookups and the system-service lookups
        // below all go through it.
        this.context = context;
        this.activity = activity;
        // The dialog is tied to this context and is shared by every task of this instance.
        pDialog = new LoadingDialog(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The token also goes into Constant, so code that builds services through
        // ServiceGenerator, such as sendInstanceIdToken, sends the same token as the Retrofit
        // calls here.
        auth_token = prefs.getString("pref_auth_token", null);
        Constant.setAuthToken(auth_token);
        // Read from the secure settings; it identifies this device to the backoffice on every
        // request.
        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sales_channel_name = prefs.getString("pref_ticket_name", "Pokladna");
        // Same store as prefs. Every getter below reads it live, so settings changed elsewhere are
        // seen on the next call.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each construction overwrites these statics from preferences, so a settings change
        // reaches all instances only after some Base is constructed again.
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
        // Logo and footer images are printed only when their flags are true; their source strings
        // default to null.
        cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
        cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
        cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
        cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
        // The shift and employee module flags are static copies; isActiveShiftModule and
        // getActiveEmployeesModule read the same keys live instead.
        cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);
        cPref_use_employees = preferences.getBoolean("pref_use_employees", false);
        // The key is "pref_use_auto_bo_send" with default true. isOnline rewrites this same key
        // whenever it finds a connection, so the copy here can go stale.
        cPref_auto_bo_send = preferences.getBoolean("pref_use_auto_bo_send", true);
        tarifOnline = preferences.getBoolean("pref_online", true);
        // The counters default to 1, so the first ticket number issued locally on a fresh install
        // is 2; see getNextOrderIdKitchen.
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        // Stored as an int and turned into text for the crash-report context; an absent key gives
        // "0".
        String salesChannelId = String.valueOf(preferences.getInt("pref_sales_channel_id", 0));
        String salesChannelName = preferences.getString("pref_sales_channel_name", null);
        // Tags crash reports with the ticket name and the sales channel id and name, so reports
        // from different device setups can be told apart.
        MyApplication.updateSentryContext(sales_channel_name, salesChannelId, salesChannelName);
        // Numbering settings for getNextInvoiceId. When pref_is_local_invoice_id is false,
        // obtainInvoiceId asks the backoffice first and only falls back to the local counter.
        pref_is_local_invoice_id = preferences.getBoolean("pref_is_local_invoice_id", false);
        // Last issued invoice number, 0 when nothing has been issued yet.
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0L);
        pref_prefix_invoice_id = preferences.getString("pref_prefix_invoice_id", "");
        pref_subfix_invoice_id = preferences.getString("pref_subfix_invoice_id", "");
        pref_number_format = preferences.getString("pref_number_format", "");
        // The cast succeeds only when the context is a MainBackofficeActivity; other hosts leave
        // loggedEmployee null without any error.
        try {
            loggedEmployee = ((MainBackofficeActivity) context).getLoggedEmployee();
        } catch (ClassCastException e) {
        }
    }

    /**
     * Rounds half up at the given number of decimals. For round(1.2367, 2) the value is scaled by
     * 100 to 123.67, Math.round gives 124, and dividing back gives 1.24. A negative place count is
     * rejected with IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // Math.round rounds halves toward positive infinity, so round(-0.125, 2) scales to -12.5,
        // rounds to -12 and returns -0.12.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * This getter and the similar ones read preferences on every call, so a stored change is seen
     * at once without rebuilding Base. Each default applies only while the key has never been
     * written.
     */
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

    /**
     * Set through setOnShiftListner. sendShiftToBo calls InitShift only when this is non-null and
     * the task actually enqueued a shift.
     */
    ShiftInterface onShiftListner;

    /**
     * Inicializace směny
     */
    public interface ShiftInterface {
        /**
         * Called on the main thread from sendShiftToBo.onPostExecute right after the shift request
         * is enqueued, before the backoffice has answered.
         */
        void InitShift();
    }

    JSONParser jParser = new JSONParser();
    Map<String, String> data = new HashMap<>();
    /**
     * Order status values stored in Orders. sendOrderToBo skips STATUS_CREATE orders entirely,
     * only status 1 orders carry loyalty cards and EET data, and sendOrderToBO sets 99 when the
     * backoffice answers with err 2.
     */
    public static int STATUS_PAID = 1;
    public static int STATUS_RETURN = 3;
    public static int STATUS_REMOVE = 99;
    public static int STATUS_CANCEL = 4;
    public static int STATUS_ORDER = 2;
    public static int STATUS_CREATE = 0;
    /**
     * Warehouse document statuses. PrintDeprecated prints a title for exactly these three values
     * and adds a closing line for 12.
     */
    public static int STATUS_WAREHOUSE_DEPRECATION = 10;
    public static int STATUS_WAREHOUSE_STOCKING = 11;
    public static int STATUS_WAREHOUSE_INVENTORY = 12;
    /**
     * Notification kinds passed as the second argument of MyApplication.showStatus. The first
     * argument is the order's local id, which cancelStatus later uses to remove the notice.
     */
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
     * Results handed to BaseInterface.OrderPrinted by the kitchen and bar print tasks. Kitchen
     * codes run from 1 to 4 and bar codes from 5 to 8.
     */
    public static int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    public static int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;

    public static int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    public static int STATUS_PRINTED_TO_BAR_DONE = 5;
    public static int STATUS_PRINTED_TO_BAR_ERROR = 6;
    public static int STATUS_PRINTED_TO_BAR_CLOUD = 7;
    public static int STATUS_PRINTED_TO_BAR_NOINIT = 8;
    /**
     * Invoice print results reuse the numbers 1 to 3, the same values as the first kitchen codes,
     * so a receiver can only tell them apart by knowing which task produced the code.
     */
    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;


    /**
     * Tags under which fragments are registered. getFragment_Orders returns the same text as
     * FRAGMENT_ORDERS.
     */
    public static final String FRAGMENT_CASHDESK = "CashdeskFragment";
    /**
     * Filled by the constructor from "pref_ticket_print_footer", "pref_ticket_logo_src" and
     * "pref_ticket_footer_src".
     */
    public static boolean cPref_ticket_print_footer = false;
    public static String cPref_ticket_logo_src;
    public static String cPref_ticket_footer_src;
    /**
     * Static, so every Base and every print task shares this single list. PrintInvoiceAsync,
     * PrintCheck, PrintCheckShort and PrintDeprecated clear it and refill it with the order's
     * lines, while sendOrderToBo, sendDepositToBo and sendDeprecationToBo only clear it.
     */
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
     * Local ids of orders for which sendToEET has enqueued a request. It is synchronized because
     * it is static and reachable from any thread, and this class only ever adds to it.
     */
    private static final Set<Long> eetDispatched = Collections.synchronizedSet(new HashSet<>());


    /**
     * Same result as String.valueOf(Object): null gives the four-letter text "null", and anything
     * else gives its toString().
     */
    public String valueOf(Object o) {
        if (o == null) {
            return "null";
        } else {
            return o.toString();
        }
    }


    /**
     * Buttons for one tab of the sales screen, or the top-level buttons when tab is null, limited
     * to sellable items. Each button is joined to its item and left-joined to the item's stock
     * element.
     */
    public List<Buttons> getAllSubProducts(Tabs tab) {
        List<Buttons> data = new ArrayList<Buttons>();
        String sql;
        From raw;
        if (tab != null) {
            // A row passes when the item is not stock-tracked, may be sold over stock, or its
            // element still has quantity. Without an element the left join yields a NULL quantity,
            // so only the first two tests can admit such an item.
            sql = "(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND i.active AND b.tab = ?";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").leftJoin(Element.class).as("e").on("i.element = e.id").where(sql, tab.getId());
        } else {
            sql = "(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND i.active AND b.tab IS"
                    + " NULL";
            raw = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i" +
                    ".id").leftJoin(Element.class).as("e").on("i.element = e.id").where(sql);
        }
        // Grouping by the item's cloud id shows each item once even when several buttons point at
        // it. Rows follow the buttons' ordinal numbers and at most 200 come back.
        List<Buttons> content = raw.groupBy("i.cloud_id").orderBy("b.ordinal_number ASC").limit(200).execute();
        for (Buttons v : content) {
            data.add(v);
        }
        return data;
    }

    /**
     * Warehouse variant: no stock or active filter, only the tab match, and at most 100 buttons. A
     * null keeper selects the buttons that have no tab.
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
        // Ordered like the sales screen, by the buttons' ordinal numbers, but without grouping, so
        // duplicate buttons for one item all appear.
        List<Buttons> content = raw.orderBy("b.ordinal_number ASC").limit(100).execute();
        for (Buttons v : content) {
            data.add(v);
        }
        return data;
    }

    /**
     * Turns stock elements into ElementButton entries for the warehouse screen, either for one
     * category or, for a null tab, for elements without a category. They are sorted by name and
     * capped at 100.
     */
    public List<ElementButton> getElementsByCategory(Tabs tab) {
        List<ElementButton> items = new ArrayList<>();
        List<Element> elements;
        if (tab != null) {
            // When the tab comes from getElementCategories, its cloud id holds the category's
            // local id. ActiveAndroid stores a relation column as the related row's local id, so
            // the two compare directly.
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
     * Builds tab entries from element categories sorted by name, skipping any category whose
     * amount is 0. The local id goes into the tab's cloud id so getElementsByCategory can filter
     * by it.
     */
    public List<Tabs> getElementCategories() {
        List<Tabs> tabs = new ArrayList<>();
        List<ElementCategory> cats = new Select().from(ElementCategory.class).orderBy("name ASC").execute();
        for (ElementCategory cat : cats) {
            if (cat.getAmount() == 0) {
                continue;
            }
            Tabs tab = new Tabs();
            tab.setCloud_id(cat.getId());
            tab.setColor(cat.getColor());
            tab.setName(cat.getName());
            tabs.add(tab);
        }
        return tabs;
    }

    /**
     * All lines of the order, dependent lines included, in database order.
     */
    public List<ItemsInOrder> getAllPINO(Orders order) {
        String sql = "orders = ?";
        List<ItemsInOrder> content = new Select().from(ItemsInOrder.class).where(sql, order.getId()).execute();
        return content;
    }

    /**
     * Applies the order's percentage discount to the stored total. A total of 200 with discount 10
     * gives 200 - (200 / 100) * 10 = 180; a discount of 0 or below leaves the total unchanged.
     */
    public double getTotalPriceOfOrder(Orders order) {
        double sum = order.getCostTotal();
        if (order.getDiscount() > 0) {
            sum = sum - ((sum / 100) * order.getDiscount());
        }
        return sum;
    }

    /**
     * Child categories are found by the parent's cloud id. Root categories are stored with
     * parent_id 0 rather than NULL, which is why the null case queries 0.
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

    /**
     * Builds a fresh Retrofit service on every call, on the fixed backoffice base URL, with
     * 30-second read, connect and write timeouts and a logging interceptor.
     */
    public WelrarioAPI getInterfaceService() {
        // The logger writes through Log.d; the level set below decides whether anything reaches
        // it.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("WelrarioAPI", message);
            }
        });
        // In debug builds, at BODY level, every request and response, headers and body included,
        // goes to the debug log under the "WelrarioAPI" tag.
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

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
     * Like getInterfaceService, but with a base URL chosen by the caller and 30-second read,
     * connect and write timeouts. The scalars converter is registered before Gson, and Retrofit
     * uses the first converter that accepts a type, so String and primitive bodies go through
     * scalars and JSON objects through Gson.
     */
    public WelrarioAPI getInterfaceServiceWithTimeOut(int timeOut, String endPoint) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("WelrarioAPI", message);
            }
        });
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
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
     * Same key as cPref_auto_bo_send. isOnline rewrites it from the connection type, so a value
     * set by setcPref_auto_send_to_bo only holds until the next isOnline call.
     */
    public boolean iscPref_auto_send_to_bo() {
        return preferences.getBoolean("pref_use_auto_bo_send", true);
    }

    /**
     * Default 30000 when unset; the value is stored as a long.
     */
    public long getDoneTransactionAutoClick() {
        return preferences.getLong("pref_timer_done_transaction_autoclick", 30000);
    }

    public boolean isCheckShort() {
        return preferences.getBoolean("pref_is_check_short", false);
    }


    /**
     * commit writes the preference file before returning, so the value is on disk when the caller
     * continues.
     */
    public void setcPref_auto_send_to_bo(Boolean val) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putBoolean("pref_use_auto_bo_send", val);
        editor.commit();
    }

    /**
     * The terminal address and port are stored exactly as given. getPaymentTerminalIP returns ""
     * and getPaymentTerminalPort returns 0 when nothing was stored.
     */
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
     * Minutes, default 15.
     */
    public int getOrderLongTime() {
        return preferences.getInt("pref_order_long_time_minutes", 15);
    }

    /**
     * Returns raw SQL text for an ORDER BY over a table aliased o, by default
     * "o.date_of_last_changed ASC". setChecksOrderBy stores whatever text it receives.
     */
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
     * Stored as a long; getChecksCatDefault returns 0 when nothing was set.
     */
    public void setChecksCatDefault(Long val){
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putLong("pref_check_cat_default", val);
        editor.commit();
    }

    public Long getChecksCatDefault() {
        return preferences.getLong("pref_check_cat_default", 0);
    }

    public int getPaymentTerminalPort() {
        return preferences.getInt("pref_payment_terminal_port", 0);
    }



    /**
     * Waiter mode is any positive value of "pref_is_waiter"; getMainRegisterId returns that same
     * stored number as it is.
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

    /**
     * Quick sale and mandatory shift closing default to true when never set; the button-row,
     * logout and payment-skip flags below default to false.
     */
    public boolean isEnableQuickSale() {
        return preferences.getBoolean("pref_enable_quick_sale", true);
    }

    public boolean isOrderClosedShiftMandatory() {
        return preferences.getBoolean("pref_use_order_shift_mandatory_closed", true);

    }

    /**
     * Seconds, default 30. The senders pass it as the timeOut argument of
     * getInterfaceServiceWithTimeOut.
     */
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

    /**
     * Zavolá po dokončení dané úlohy
     *
     */
    public interface BaseInterface {
        /**
         * Called by syncPrinterWithBo's callback with null after a success, an API error or a
         * network failure. Parse errors return before reaching it.
         */
        void FinishOrder(Object data);

        /**
         * Called when a deposit or write-off could not be stored on the backoffice, with the
         * record and a text for the user.
         */
        void TransactionNotSend(Object data, String message);

        /**
         * Called by pullCustomer with the customer row that was just merged from the backoffice.
         */
        void UpdateCustomer(Customers data);

        /**
         * The general "order changed" signal. Invoice id assignment, EET results, pulled orders,
         * e-mailed receipts and invoice printing all end here.
         */
        void UpdateOrder(Orders data);

        void ReorderItem();

        void FinishEET(Orders data);

        /**
         * Called from the kitchen and bar print tasks with one of the STATUS_PRINTED_* codes and a
         * null message.
         */
        void OrderPrinted(Orders order, int status, String message);

        /**
         * Called once a transaction's send attempt has ended either way: after sendOrderToBO's
         * response or failure, after a successful deposit or write-off, and directly from
         * sendOrderToBo when it decides not to send.
         */
        void FinishTransaction(Object data);

        /**
         * Called by sendOrderToBO with true after any response, when the activity name given to
         * the constructor is "TransactionActivity".
         */
        void CancalInvoice(boolean future);

        /**
         * Text for the user. addEETRetrofit sends an empty string on success, so an implementation
         * receives "" in that case.
         */
        void SendMessage(String message);
    }

    /**
     * Every callback uses this without a null check, so setOnExecuteListner must be called before
     * any send, pull or print that reports back.
     */
    BaseInterface onExecuteListner;

    public interface BaseInterfaceCheckOrders {
        /**
         * true after every order in the response was saved; false on a network failure, a missing
         * body, a non-zero err, or an error while saving one of the orders.
         */
        void SyncWithBackoffice(boolean success);
    }

    /**
     * The fallback is evaluated eagerly, so the active-employee query runs on every call even when
     * the preference exists. With no stored value, the module counts as on when at least one
     * active employee exists.
     */
    public boolean getActiveEmployeesModule() {
        return preferences.getBoolean("pref_use_employees",
                new Select().from(Employees.class).where("active=?", true).execute().size() > 0);
    }

    /**
     * -1 when no external display has been chosen.
     */
    public int getExternalDisplayId() {
        return preferences.getInt("pref_external_display_id", -1);
    }

    /**
     * Reloads the stored counter, increments it and commits it before building the text, so each
     * call uses up a number even if the result is thrown away. With 41 stored, prefix "A", empty
     * suffix and no format, local numbering gives "A42", and backoffice numbering without the
     * mobile-data restriction gives "xA42".
     */
    public String getNextInvoiceId() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0);
        pref_last_invoice_id++;
        editor.putLong("pref_invoice_id", pref_last_invoice_id);
        editor.commit();
        // The format is the static copy read at construction, not a fresh preference read.
        if (!TextUtils.isEmpty(pref_number_format)) {
            return formatInvoiceNumber(pref_last_invoice_id, pref_number_format, pref_prefix_invoice_id, pref_subfix_invoice_id);
        }
        // The "x" prefix appears only when numbering is not local and the SIM restriction is off.
        // obtainInvoiceId reaches this method in that setting whenever the backoffice cannot
        // supply a number.
        return !pref_is_local_invoice_id && !getRestrictBackofficeOnSim() ? "x" + pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id :
                pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id;
    }

    /**
     * With pattern "{PREFIX}-{NNNN}", prefix "A" and counter 42 the result is "A-0042". An empty
     * or blank pattern falls back to prefix + number + suffix, and a null prefix or suffix becomes
     * "".
     */
    private String formatInvoiceNumber(long invoiceNumber, String pattern, String prefix, String suffix) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return prefix + invoiceNumber + suffix;
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // {YY} is the current year modulo 100, padded to two digits by the format below. Both year
        // tokens use the device clock at the moment of the call.
        int shortYear = year % 100;

        // Tokens are matched together with their braces, so "{YY}" never matches inside "{YYYY}"
        // and the order of the replace calls does not matter.
        String result = pattern
                .replace("{PREFIX}", prefix != null ? prefix : "")
                .replace("{SUFFIX}", suffix != null ? suffix : "")
                .replace("{YYYY}", String.valueOf(year))
                .replace("{YY}", String.format("%02d", shortYear));

        // Only the longest {N...} placeholder found is replaced by the zero-padded counter
        for (int digitCount = 10; digitCount >= 1; digitCount--) {
            // Builds "{N...N}" with digitCount letters, trying lengths from 10 down to 1; a
            // placeholder with more than ten letters is never replaced.
            StringBuilder placeholder = new StringBuilder("{");
            for (int i = 0; i < digitCount; i++) {
                placeholder.append("N");
            }
            placeholder.append("}");

            if (result.contains(placeholder.toString())) {
                // %0Nd only pads: counter 123456 with {NNNN} gives "123456", never a shortened
                // value.
                String formattedCounter = String.format("%0" + digitCount + "d", invoiceNumber);
                result = result.replace(placeholder.toString(), formattedCounter);
                break;
            }
        }

        return result;
    }

    /**
     * Reads the stored counter (default 1), adds one and commits, so the first call on a fresh
     * install returns 2 and each later call returns one more.
     */
    public int getNextOrderIdKitchen() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        pref_last_order_id_kitchen++;
        editor.putInt("pref_order_id_kitchen", pref_last_order_id_kitchen);
        editor.commit();
        return pref_last_order_id_kitchen;
    }

    /**
     * Bar twin of getNextOrderIdKitchen with its own key, so the bar and kitchen sequences advance
     * independently.
     */
    public int getNextOrderIdBar() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        pref_last_order_id_bar++;
        editor.putInt("pref_order_id_bar", pref_last_order_id_bar);
        editor.commit();
        return pref_last_order_id_bar;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Counts a network that is connected or still connecting as online. As a side effect it
     * rewrites the auto-send preference: off on mobile data when "pref_restrict_backoffice_on_sim"
     * is set, on otherwise. Without a network it returns false and leaves the preference alone.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()){
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && getRestrictBackofficeOnSim()){
                setcPref_auto_send_to_bo(false);
            }else{
                setcPref_auto_send_to_bo(true);
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Starts one sendShiftToBo task per shift flagged need_sync. Each task skips shifts that
     * another send has locked.
     */
    public void checkSyncShifts() {
        final List<Shifts> shiftsitems = new Select()
                .from(Shifts.class)
                .where("need_sync =?", true)
                .execute();
        if (shiftsitems.size() > 0) {
            for (final Shifts shift : shiftsitems) {
                new sendShiftToBo(shift).execute();
            }
        }
    }

    /**
     * Preauth is passed on as sendOrderToBo's force flag, which lets an order go out while its
     * shift still lacks a cloud id.
     */
    public void sendToBo(final Orders order, final Boolean Preauth) {
        if (isActiveShiftModule()){
            // With shifts in use, any shift the backoffice does not know yet (cloudId 0) is sent
            // first, and the order is not sent in this call. The order keeps waiting until a later
            // sendToBo call finds no such shift.
            final List<Shifts> shiftsitems = new Select()
                    .from(Shifts.class)
                    .where("cloudId =?", 0)
                    .execute();
            if (shiftsitems.size() > 0) {
                for (final Shifts shift : shiftsitems) {
                    new sendShiftToBo(shift).execute();
                }
                return;
            }
        }

        ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE,
                "Účtenka " + order.getUuid());
        // The status notice is keyed by the order's local id. sendOrderToBo only cancels
        // notification icon 8, so this notice stays until something cancels that id.
        new sendOrderToBo(order, Preauth).execute();
    }

    /**
     * Runs the item upload in the background; sendItemToBoExecute locks the item, so a second call
     * during an upload does nothing.
     */
    public void sendItemToBo(Items item){
        new sendItemToBoExecute(item).execute();
    }

    /**
     * Builds the printer JSON off the main thread and posts it; the result arrives through
     * BaseInterface.FinishOrder.
     */
    public void syncPrinterWithBo(Printers printer) {
        new syncPrinterWithBoPrepare(printer).execute();
    }

    /**
     * A printer the backoffice knows is deleted there too, so the next sync does not bring it back. Called before the
     * row is deleted; its cloud id is read from the row, as the backoffice's answer may have come after the caller loaded it.
     */
    public void deletePrinterFromBo(Printers printer) {
        // The row is read again so the cloud id is current even if the registration answer arrived
        // after the caller loaded its copy.
        Printers stored = new Select().from(Printers.class).where("id = ?", printer.getId()).executeSingle();
        // There is nothing to delete remotely when the row is already gone or never got a cloud id
        // (0).
        if (stored == null || stored.getCloud_id() == 0) return;
        // The answer is ignored and failures only go to Sentry, so the caller may delete the local
        // row straight after this call.
        getInterfaceService().deletePrinter(auth_token, device_id, stored.getCloud_id()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
            }
        });
    }

    /**
     * Routes invoice printing by printer kind. With no printer the user gets a message, a local
     * printer prints through PrintInvoiceAsync, and a cloud printer asks the backoffice to print,
     * which needs the order's cloud id.
     */
    public void PrintInvoice(Orders order, boolean webshopTransaction) {
        if (((MainBackofficeActivity) context).getPrinterForInvoice() == null) {
            onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            return;
        } else if (((MainBackofficeActivity) context).getPrinterForInvoice() != null &&
                !((MainBackofficeActivity) context).getPrinterForInvoice().isCloud()) {
            new PrintInvoiceAsync(order, webshopTransaction).execute();
        } else if (((MainBackofficeActivity) context).getPrinterForInvoice().isCloud()) {
            // A cloud printer can only print orders the backoffice already has. Without a cloud id
            // the print request is dropped, need_print is cleared and the user is asked to send
            // the order first.
            if (order.getCloudId() != 0) {
                // A cloud-synced order that no longer needs printing produces no request and no
                // message.
                if (order.isNeed_print()) {
                    ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                            STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE,
                            "Účtenka " + order.getUuid());
                    sendInvoiceToCloudPrinter(order);
                }
            } else {
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
                order.setNeed_print(false);
                order.save();
                onExecuteListner.SendMessage("Odešlete účet do backoffice a vytiskněte kopii.");
            }
        }
    }

    /**
     * The backoffice prints the order on the cloud printer given by the invoice printer's cloud
     * id. need_print is cleared only on err 0, and the status notice is removed after every
     * response.
     */
    public void sendInvoiceToCloudPrinter(final Orders order) {
        getInterfaceService().printReceiptOnCloud(auth_token, device_id,
                order.getCloudId(), ((MainBackofficeActivity) context).getPrinterForInvoice().getCloudId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject data = response.body();
                    // A missing body or a missing "err" field throws NullPointerException, which
                    // the catch below reports as a server error.
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        order.setNeed_print(false);
                        order.save();
                    } else {
                        onExecuteListner.SendMessage("Chyba při tisku, zkontrolujte zařízení s tiskárnou.");
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage("Chyba na serveru, zkuste to později");
                }
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage("Chyba na serveru, zkuste to později");
                }
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
                call.cancel();
            }
        });
    }

    /**
     * "pref_is_check_short" chooses the ticket with only the item list over the full check with
     * store header and taxes.
     */
    public void PrintCheckInvoice(Orders order) {
        if (isCheckShort()) {
            new PrintCheckShort(order).execute();
        } else new PrintCheck(order).execute();
    }

    public void PrintFeedPaper(boolean is_cloud, int lines) {
        new PrintFeedPaper(is_cloud, lines).execute();
    }

    public void PrintText(String text) {
        new PrintText(text).execute();
    }

    public void PrintDeprecatedInvoice(Orders order) {
        new PrintDeprecated(order).execute();
    }

    /**
     * Gets a kitchen ticket number first, from the backoffice when it is reachable and locally
     * otherwise, and only then prints with it.
     */
    public void PrintToKitchen(Orders order) {
        new ObtainOrderKitchenId(order).execute();
    }

    public void PrintToBar(Orders order) {
        new ObtainOrderBarId(order).execute();
    }

    /**
     * Aktualizace primary klíče po uložení objednávky na BackOffice
     */
    class ObtainOrderKitchenId extends AsyncTask<Orders, String, Integer> {
        /**
         * The order comes from the constructor; the arguments passed to execute() are ignored.
         */
        private final Orders order;

        public ObtainOrderKitchenId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getUuid());
        }

        /**
         * The reachability check runs on the worker thread. Either branch ends up starting a
         * PrintToKitchenAsync with the number it obtains.
         */
        @Override
        protected Integer doInBackground(Orders... params) {
            if (((MyApplication) context.getApplicationContext())
                    .isBackoffice_online(null, "")) {
                obtainOrderKitchenId(order);
            } else {
                notObtainKitchenId(order);
            }
            return null;
        }

        /**
         * Does nothing with the result; completion is reported later by PrintToKitchenAsync
         * through OrderPrinted.
         */
        @Override
        protected void onPostExecute(Integer count) {
        }
    }

    /**
     * Same flow as ObtainOrderKitchenId, but with the bar counter, the bar endpoint and
     * PrintToBarAsync.
     */
    class ObtainOrderBarId extends AsyncTask<Orders, String, Integer> {
        private final Orders order;

        public ObtainOrderBarId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getUuid());
        }

        @Override
        protected Integer doInBackground(Orders... params) {
            if (((MyApplication) context.getApplicationContext())
                    .isBackoffice_online(null, "")) {
                obtainOrderBarId(order);
            } else {
                notObtainBarId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer count) {

        }
    }


    /**
     * Registers a push token. The body is {"register": {"token": ...}}, the service comes from
     * ServiceGenerator and the token from Constant, and the outcome is only logged.
     */
    public void sendInstanceIdToken(String token) {
        JsonObject reg_data = new JsonObject();
        reg_data.addProperty("token", token);
        JsonObject register = new JsonObject();
        register.add("register", reg_data);
        Log.d("push", "Registering instance id token");
        WelrarioAPI service = ServiceGenerator.createService(WelrarioAPI.class);
        service.googleToken(Constant.getAuthToken(), device_id, register).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Refreshed token: OK");
                } else {
                    Log.d(TAG, "Refreshed token: error");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                Log.d(TAG, "Refreshed token: error" + t.toString());
            }
        });
    }

    /**
     * Only starts the task; the deposit's result comes back through FinishTransaction, SendMessage
     * or TransactionNotSend.
     */
    public void depositSendToBo(Deposit deposit) {
        new sendDepositToBo(deposit).execute();
    }

    /**
     * Sends a write-off order; the result arrives through the same listener calls as a deposit.
     */
    public void deprecationSendToBo(Orders order) {
        new sendDeprecationToBo(order).execute();
    }

    /**
     * Backoffice numbering is used only when invoice ids are not local and the backoffice is
     * reachable. Every path, success or fallback, saves the order and ends in UpdateOrder.
     */
    public void obtainInvoiceId(final Orders order) {
        if (!pref_is_local_invoice_id && ((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")) {
            WelrarioAPI service = getInterfaceService();
            service.getInvoiceId(auth_token, device_id).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        JsonObject data = response.body();
                        int err = data.get("err").getAsInt();
                        // A non-zero err falls back to the local counter, which under backoffice
                        // numbering adds the "x" prefix in getNextInvoiceId.
                        if (err == 0) {
                            order.setInvoiceId(data.get("data").getAsString());
                            order.save();
                        } else {
                            order.setInvoiceId(getNextInvoiceId());
                            order.save();
                        }
                    } catch (NullPointerException e) {
                        // A missing body or field is treated like an error answer and also falls
                        // back to the local counter.
                        order.setInvoiceId(getNextInvoiceId());
                        order.save();
                    }
                    onExecuteListner.UpdateOrder(order);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Sentry.captureException(t);
                    // A network failure falls back locally as well, and then marks the backoffice
                    // offline so later reachability checks can skip it.
                    order.setInvoiceId(getNextInvoiceId());
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    call.cancel();
                    if (t instanceof SocketTimeoutException) {
                        onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                    } else {
                        onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    }
                }
            });
        } else {
            // Local numbering, or an unreachable backoffice, takes the next number straight from
            // the stored counter.
            order.setInvoiceId(getNextInvoiceId());
            order.save();
            onExecuteListner.UpdateOrder(order);
        }
    }

    /**
     * Sends the last locally known kitchen number as "last_pos_id". The backoffice answers with
     * the number to print, and that number replaces the stored counter, so local numbering
     * continues from it after a fallback.
     */
    public void obtainOrderKitchenId(final Orders order) {
        preferences.edit();
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        JsonObject body = new JsonObject();
        body.addProperty("last_pos_id", pref_last_order_id_kitchen);
        WelrarioAPI service = getInterfaceService();
        service.getOrderIdKitchen(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject data = response.body();
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Storing the server's number keeps getNextOrderIdKitchen in step: if the
                        // server returns 57, the next local fallback issues 58.
                        editor.putInt("pref_order_id_kitchen", data.get("data").getAsInt());
                        editor.commit();
                        new PrintToKitchenAsync(order, data.get("data").getAsInt()).execute();
                    } else {
                        // An error answer, a missing field or a network failure prints with a
                        // locally incremented number instead, so a ticket is always printed.
                        notObtainKitchenId(order);
                    }
                } catch (NullPointerException e) {
                    notObtainKitchenId(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                // The fallback runs before the message is shown, so printing starts even while the
                // user sees the connection error.
                notObtainKitchenId(order);
                call.cancel();
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    /**
     * Bar twin of obtainOrderKitchenId, with "pref_order_id_bar", the bar endpoint and
     * PrintToBarAsync.
     */
    public void obtainOrderBarId(final Orders order) {
        preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        JsonObject body = new JsonObject();
        body.addProperty("last_pos_id", pref_last_order_id_bar);
        WelrarioAPI service = getInterfaceService();
        service.getOrderIdBar(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject data = response.body();
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // As for the kitchen, the server's number becomes the stored bar counter,
                        // so the next local bar number continues from it.
                        editor.putInt("pref_order_id_bar", data.get("data").getAsInt());
                        editor.commit();
                        new PrintToBarAsync(order, data.get("data").getAsInt()).execute();
                    } else {
                        notObtainBarId(order);
                    }
                } catch (NullPointerException e) {
                    notObtainBarId(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                notObtainBarId(order);
                call.cancel();
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    /**
     * Used whenever no server number is available; getNextOrderIdKitchen increments and stores the
     * local counter before the print starts.
     */
    public void notObtainKitchenId(final Orders order) {
        new PrintToKitchenAsync(order, getNextOrderIdKitchen()).execute();
    }

    public void notObtainBarId(final Orders order) {
        new PrintToBarAsync(order, getNextOrderIdBar()).execute();
    }

    /**
     * Posts a write-off built by sendDeprecationToBo. A null body keeps the order flagged for
     * sending, err 0 applies stock levels and finishes the transaction, and err 1 shows the server
     * message.
     */
    private void sendDeprecationToBoRetrofit(final Orders order, JsonObject body) {
        WelrarioAPI service = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.backoffice.example/");
        service.createDeposit(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (data == null) {
                    order.setNeed_send_to_bo(true);
                    order.save();
                } else
                    try {
                        int err = data.get("err").getAsInt();
                        switch (err) {
                            case 0:
                                try {
                                    // "stock_status" maps element cloud ids to new quantities, so
                                    // {"17": 3.5} sets the element with cloud id 17 to 3.5.
                                    // Unknown ids are skipped, and any problem in this block is
                                    // ignored so the order is still completed.
                                    JsonObject stockData = data.get("stock_status").getAsJsonObject();
                                    Map<String, Double> stockStatus = new HashMap<String, Double>();
                                    for (Map.Entry<String, JsonElement> each : stockData.entrySet()) {
                                        Element item = new Select().from(Element.class).where("cloud_id = ?", each.getKey()).executeSingle();
                                        if (item != null) {
                                            item.setQuantity(stockData.get(each.getKey()).getAsDouble());
                                            item.save();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // 4 is the value of STATUS_CANCEL; the note is set to the
                                // localized "Deprecated" text.
                                order.setStatus(4);
                                order.setNote(context.getResources().getString(R.string.Deprecated));
                                order.setNeed_send_to_bo(true);
                                order.save();
                                onExecuteListner.FinishTransaction(order);
                                break;
                            case 1:
                                order.setNeed_send_to_bo(true);
                                order.save();
                                onExecuteListner.SendMessage(data.get("msg").getAsString());
                                break;
                        }
                    } catch (IllegalArgumentException | NullPointerException e) {
                        order.setNeed_send_to_bo(true);
                        order.save();
                        onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.ErrorOnDeprecation));
                    }
            }

            // On a network failure the user gets a timeout or no-internet message, the order stays
            // flagged for sending, and TransactionNotSend reports it.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                order.setNeed_send_to_bo(true);
                order.save();
                onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.TheInternetIsNotAvailable));
                call.cancel();
            }
        });
    }

    // ---- Retrofit sync methods ----

    private void sendDepositToBoRetrofit(Deposit deposit, JsonObject jOrder) {
        // Same contract as sendDeprecationToBoRetrofit, but for Deposit records: needSendToBo is
        // cleared only on err 0, and any other err value is ignored.
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        api.createDeposit(auth_token, device_id, jOrder).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                // Without a body the deposit stays flagged and no listener is called, so the
                // screen is not told about this outcome.
                if (obj == null) {
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    return;
                }
                try {
                    switch (obj.get("err").getAsInt()) {
                        case 0:
                            // update stock status if present (tolerate absence silently)
                            try {
                                // Optional stock update: keys are element cloud ids and values the
                                // new quantities. A missing or malformed field leaves stock
                                // untouched.
                                JsonObject stockStatus = obj.get("stock_status").getAsJsonObject();
                                HashMap<String, Element> items = new HashMap<String, Element>();
                                Element i;
                                for (Map.Entry<String, JsonElement> entry : stockStatus.entrySet()) {
                                    i = new Select().from(Element.class).where("cloud_id = ?", entry.getKey()).executeSingle();
                                    if (i != null) {
                                        i.setQuantity(stockStatus.get(entry.getKey()).getAsDouble());
                                        i.save();
                                    }
                                }
                            } catch (Exception e) {
                                // stock_status is optional
                            }

                            // Clearing the flag only after a confirmed err 0 means any failure
                            // leaves the deposit for a later resend.
                            deposit.setNeedSendToBo(false);
                            deposit.save();
                            onExecuteListner.FinishTransaction(deposit);
                            break;
                        case 1:
                            deposit.setNeedSendToBo(true);
                            deposit.save();
                            onExecuteListner.SendMessage(obj.get("msg").getAsString());
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    // NumberFormatException from a non-numeric err is a subclass of
                    // IllegalArgumentException and ends here; both catches report
                    // ErrorOnDeprecation.
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.ErrorOnDeprecation));
                } catch (NullPointerException e) {
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.ErrorOnDeprecation));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                deposit.setNeedSendToBo(true);
                deposit.save();
                onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.TheInternetIsNotAvailable));
                call.cancel();
            }
        });
    }

    /**
     * Posts the order JSON built by sendOrderToBo and merges the answer. err 0 stores the cloud
     * id, invoice id, payments, fiscal fields and stock levels and clears need_send_to_bo; err 1
     * and 3 keep the order flagged; err 2 sets status 99. Whatever the answer, the order is
     * unlocked and FinishTransaction is called.
     */
    private void sendOrderToBO(Orders order, JsonObject jOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");

        api.createOrder(auth_token, device_id, jOrder).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                if (obj != null) {
                    // Every response body, or its absence, is logged through SentryLogcatAdapter
                    // at error level.
                    SentryLogcatAdapter.e("RESTAPI RESPONSE", obj.toString());
                } else {
                    SentryLogcatAdapter.e("RESTAPI RESPONSE", "Response body is null.");
                }

                // 401 is checked before the body, so an unauthorized answer always leaves the
                // order flagged and shows the UnauthorizedAccess text.
                if (response.code() == 401) {
                    order.setNeed_send_to_bo(true);
                    order.save();
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.UnauthorizedAccess));
                } else {
                    if (obj != null) {
                        try {
                            switch (obj.get("err").getAsInt()) {
                                case 0:
                                    // If "data" is missing, the later cloud-id read throws
                                    // NullPointerException and the order stays flagged, after the
                                    // stock and payment steps below have already run.
                                    JsonObject data = obj.getAsJsonObject("data");

                                    // update stock status if present (tolerate absence silently)
                                    try {
                                        JsonObject stockStatus = obj.get("stock_status").getAsJsonObject();
                                        HashMap<String, Element> items = new HashMap<String, Element>();
                                        Element i;
                                        for (Map.Entry<String, JsonElement> entry : stockStatus.entrySet()) {
                                            i = new Select().from(Element.class).where("cloud_id = ?", entry.getKey()).executeSingle();
                                            if (i != null) {
                                                i.setQuantity(stockStatus.get(entry.getKey()).getAsDouble());
                                                i.save();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // optional field - ignore without logging
                                    }

                                    // process payments if present (optional)
                                    try {
                                        // The server's payment list replaces the local one. The
                                        // delete runs only after "payments" was read as an array,
                                        // so a missing field keeps the current payments, while a
                                        // failure partway keeps only those saved before it.
                                        JsonArray payments = obj.get("payments").getAsJsonArray();
                                        new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
                                        for (int i = 0; i < payments.size(); i++) {
                                            JsonElement singlePayment = payments.get(i);
                                            String dateStr = singlePayment.getAsJsonObject().get("date").getAsString();
                                            // Server dates are "yyyy-MM-dd HH:mm:ss", read in the
                                            // device's default time zone and stored as epoch
                                            // milliseconds.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date convertedDate = format.parse(dateStr);
                                            PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                                            paymentsInOrders.setCloud_id(singlePayment.getAsJsonObject().get("id").getAsLong());
                                            paymentsInOrders.setDate(convertedDate.getTime());
                                            // Payment option and currency are matched by cloud id;
                                            // an unknown id leaves the relation null.
                                            paymentsInOrders.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", singlePayment.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
                                            paymentsInOrders.setOrder(order);
                                            paymentsInOrders.setAmount(singlePayment.getAsJsonObject().get("amount").getAsDouble());
                                            paymentsInOrders.setReceivedAmount(singlePayment.getAsJsonObject().get("amount_received").getAsDouble());
                                            paymentsInOrders.setTipAmount(singlePayment.getAsJsonObject().get("amount_tip").getAsDouble());
                                            paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("cloudId = ?", singlePayment.getAsJsonObject().get("currency_id").getAsLong()).executeSingle());
                                            // Text fields go through JsonUtils.ifNullString with
                                            // "" as the fallback value.
                                            paymentsInOrders.setBatch_number(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("batch_number"), ""));
                                            paymentsInOrders.setTransaction_id(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("transaction_id"), ""));
                                            paymentsInOrders.setTerminal_id(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("terminal_id"), ""));
                                            paymentsInOrders.setCard_type(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("card_type"), ""));
                                            paymentsInOrders.setCard_number(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("card_number"), ""));
                                            paymentsInOrders.setAid_identifier(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("aid_identifier"), ""));
                                            paymentsInOrders.setAuthorization_code(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("authorization_code"), ""));
                                            paymentsInOrders.setPresentationMode(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("presentation_mode"), ""));
                                            paymentsInOrders.setSequenceNumber(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("sequence_number"), ""));
                                            paymentsInOrders.setMerchantId(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("merchant_id"), ""));
                                            paymentsInOrders.setTransactionType(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("transaction_type"), ""));
                                            paymentsInOrders.setRequest(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("request"), ""));
                                            paymentsInOrders.setResponse(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("response"), ""));
                                            // 1 means a reversal and any other number means none;
                                            // a missing field aborts the payment loop.
                                            paymentsInOrders.setReversal(singlePayment.getAsJsonObject().get("reversal").getAsInt() == 1);
                                            paymentsInOrders.setStatusCode(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("status_code"), ""));
                                            paymentsInOrders.setPrintText(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("print_text"), ""));
                                            paymentsInOrders.save();
                                        }
                                    } catch (Exception e) {
                                        // payments are optional - ignore
                                    }

                                    // Storing the cloud id lets the next send include "id", so the
                                    // backoffice updates this order instead of creating a second
                                    // one.
                                    order.setCloudId(data.get("id").getAsLong());

                                    // A null or missing invoice_id clears the local invoice id to
                                    // "".
                                    try {
                                        order.setInvoiceId(data.get("invoice_id").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        order.setInvoiceId("");
                                    }

                                    try {
                                        order.setFiskalyQRCode(obj.get("fiskaly").getAsJsonObject().get("qr_code").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        order.setFiskalyQRCode("");
                                    }

                                    // A missing fiscal status defaults to "UNREGISTERED", and a
                                    // missing QR code to "".
                                    try {
                                        order.setFiskalyStatus(obj.get("fiskaly").getAsJsonObject().get("status").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        order.setFiskalyStatus("UNREGISTERED");
                                    }

                                    try {
                                        order.setUuid(data.get("uuid").getAsString());
                                    } catch (NullPointerException e) {
                                        order.setUuid("");
                                    }

                                    order.setNeed_send_to_bo(false);
                                    order.save();
                                    break;
                                case 1:
                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    onExecuteListner.SendMessage(obj.get("msg").getAsString());
                                    break;
                                case 2:
                                    // 99 equals STATUS_REMOVE.
                                    order.setStatus(99);
                                    order.save();
                                    break;
                                case 3:
                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    break;
                            }
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Sentry.captureException(e);
                            order.setNeed_send_to_bo(true);
                            order.save();
                        }
                    } else {
                        order.setNeed_send_to_bo(true);
                        order.save();
                    }
                }

                // Only the transaction screen gets CancalInvoice(true); other screen names fall
                // through.
                switch (activity) {
                    case "TransactionActivity":
                        onExecuteListner.CancalInvoice(true);
                        break;
                }

                // The lock set by sendOrderToBo is released after every response, so the order can
                // be sent again, and FinishTransaction follows in all response paths.
                order.setLocked(false);
                order.save();
                onExecuteListner.FinishTransaction(order);
            }

            // A network failure marks the backoffice offline and leaves the order unlocked and
            // flagged, so the next sendToBo retries it.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                SentryLogcatAdapter.e("RESTAPI FAILURE", e.getMessage());
                Sentry.captureException(e);
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                order.setNeed_send_to_bo(true);
                order.setLocked(false);
                order.save();
                onExecuteListner.FinishTransaction(order);
                call.cancel();
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    /**
     * Creates the item on the backoffice when it has no cloud id (0) and updates it otherwise. The
     * item is unlocked after every response or failure.
     */
    private void sendItemToBO(Items item, JsonObject jsonOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        Call<JsonObject> call;
        if (item.getCloud_id() == 0) {
            call = api.createItem(auth_token, device_id, jsonOrder);
        } else {
            call = api.updateItem(auth_token, device_id, jsonOrder, item.getCloud_id());
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                // a missing body is treated like an error response
                switch (obj == null ? -1 : obj.get("err").getAsInt()) {
                    // On err 0 the returned cloud id is stored first, so saveItemByJson then finds
                    // this row by cloud id and updates it from "data" instead of inserting a
                    // duplicate.
                    case 0:
                        item.setCloud_id(obj.get("id").getAsLong());
                        item.synced();
                        item.setLocked(false);
                        item.save();
                        saveItemByJson(obj.get("data").getAsJsonObject());
                        break;
                }

                // Also reached after err 0, saving the unlocked state again; a missing body,
                // treated as -1, only gets this step.
                item.setLocked(false);
                item.save();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                item.setLocked(false);
                item.save();
                call.cancel();
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    /**
     * Registers the printer with the backoffice and stores the cloud id it returns, which
     * deletePrinterFromBo needs later.
     */
    private void syncPrinterWithBo(Printers printer, JsonObject jsonPrinter) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");

        Call<JsonObject> call = api.addPrinter(auth_token, device_id, jsonPrinter);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();
                android.util.Log.d("PrinterSync", "Response: " + obj);

                try {
                    // A null body makes obj.get throw NullPointerException, which is handled below
                    // like a parse error.
                    switch (obj.get("err").getAsInt()) {
                        case 0:
                            printer.setCloud_id(obj.get("id").getAsLong());
                            printer.save();
                            android.util.Log.d("PrinterSync",
                                "Saved cloud_id=" + printer.getCloud_id());
                            break;
                        default:
                            SentryLogcatAdapter.w("PrinterSync", "API error: " + obj);
                            onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    // A non-numeric err throws NumberFormatException, caught here as
                    // IllegalArgumentException; both catches return without calling FinishOrder.
                    SentryLogcatAdapter.e("PrinterSync", "Parse error", e);
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                } catch (NullPointerException e) {
                    SentryLogcatAdapter.e("PrinterSync", "Null response", e);
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                }

                // Reached after err 0 and after an API error.
                onExecuteListner.FinishOrder(null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                SentryLogcatAdapter.e("PrinterSync", "Failed", e);
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                onExecuteListner.FinishOrder(null);
                call.cancel();
            }
        });
    }

    /**
     * Builds the EET payload for a paid order from its total, invoice id and paid time plus the
     * stored EET settings. It is sent only when the backoffice is reachable; otherwise the order
     * is just passed to UpdateOrder unchanged.
     */
    public void prepareEETData(Orders order) throws JSONException {
        // The pattern gives local date and time followed by the device's zone offset.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        String dat_trzby = df.format(order.getDate_of_paid());

        // Reads "pref_eet_data". getString throws JSONException when "id_pokl" is missing, and
        // that exception leaves this method before anything is sent.
        JSONObject eet_data = getEETdata();

        JsonObject eet = new JsonObject();
        eet.addProperty("celk_trzba", order.getCostTotal());
        eet.addProperty("id_pokl", eet_data.getString("id_pokl"));
        eet.addProperty("porad_cis", order.getInvoiceId());
        eet.addProperty("dat_trzby", dat_trzby);
        // A new message UUID is made on every attempt, so a retry never reuses an earlier one.
        eet.addProperty("uuid_zpravy", java.util.UUID.randomUUID().toString());
        // The first-submission flag is the inverse of eet_sent_once, which sendToEET sets after
        // any answer other than err 2.
        eet.addProperty("prvni_zaslani", !order.getEet_sent_once());

        // Lines whose item has liability_tender 2 are summed by final price, so lines of 100 and
        // 50 send 150 under "urceno_cerp_zuct". A zero sum leaves the field out.
        List<Items> itemsWithEET = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
        Double EETTaxD = 0.0;
        for (Items item : itemsWithEET) {
            // Two where calls on an ActiveAndroid query are joined with AND, so this selects the
            // lines of this item in this order.
            List<ItemsInOrder> x = new Select().from(ItemsInOrder.class).where("item = ?", item.getId()).where("orders = ?", order.getId()).execute();
            for (ItemsInOrder a : x) {
                EETTaxD += a.getFinalPrice();
            }
        }
        if (EETTaxD > 0) {
            eet.addProperty("urceno_cerp_zuct", EETTaxD);
        }

        Double EETaxS = 0.0;
        // Payments whose payment column holds 7 are summed the same way and sent under "cerp_zuct"
        // only when the sum is positive.
        List<PaymentsInOrders> paymentsInOrdersList = new Select().from(PaymentsInOrders.class).where("payment = ?", 7).where("orders = ?", order.getId()).execute();
        for (PaymentsInOrders paymentsInOrders : paymentsInOrdersList) {
            EETaxS += paymentsInOrders.getAmount();
        }
        if (EETaxS > 0) {
            eet.addProperty("cerp_zuct", EETaxS);
        }

        JsonObject resultEET = new JsonObject();
        resultEET.add("eet", eet);

        // When the backoffice is unreachable nothing is sent and need_send_to_eet keeps its value,
        // so a later attempt can still send.
        if (((((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")))) {
            sendToEET(order, resultEET);
        } else {
            onExecuteListner.UpdateOrder(order);
        }
    }

    /**
     * Null-safe check whether sendToEET has already enqueued a request for this order id.
     */
    public static boolean wasEetDispatched(Long orderId) {
        return orderId != null && eetDispatched.contains(orderId);
    }

    public void sendToEET(Orders order, JsonObject jsonOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        Call<JsonObject> call = api.sendToEET(auth_token, device_id, jsonOrder);
        // The order id is recorded before the request is enqueued, so wasEetDispatched reports it
        // even while the answer is pending or after the call failed.
        eetDispatched.add(order.getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();
                if (obj == null) {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                    onExecuteListner.UpdateOrder(order);
                    return;
                }
                // A missing, null or non-numeric err counts as 1, a generic failure.
                int err = optInt(obj, "err", 1);
                // Every answer except err 2 marks the order as sent once, which turns the
                // first-submission flag off for later attempts.
                if (err != 2) {
                    order.setEet_sent_once(true);
                }
                if (err == 0) {
                    order.setNeed_send_to_bo(true);
                    order.setNeed_send_to_eet(false);
                    // "dat_prij" is in seconds and is multiplied into milliseconds. When it is
                    // missing or malformed, optLong substitutes the current time in seconds, so
                    // the product is still the current time.
                    order.setEet_date(optLong(obj, "dat_prij") * 1000L);
                    order.setId_pokl(optString(obj, "id_pokl"));
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                } else if (err == 2) {
                    // err 2 stops further EET sending for this order and shows the server's
                    // message, without marking the order as sent once.
                    order.setNeed_send_to_bo(true);
                    order.setNeed_send_to_eet(false);
                    order.save();
                    onExecuteListner.SendMessage(optString(obj, "msg"));
                    onExecuteListner.UpdateOrder(order);
                } else {
                    // Other errors keep need_send_to_eet set so a later attempt can retry; only
                    // the sent-once mark is saved.
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                }
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                // A failed call marks the backoffice offline and still calls UpdateOrder so the
                // screen can move on.
                onExecuteListner.UpdateOrder(order);
                call.cancel();
            }
        });
    }

    // Interfacy
    public void setOnExecuteListner(BaseInterface listner) {
        // Replaces any earlier listener; every callback reports to whichever listener is current
        // when it runs.
        this.onExecuteListner = listner;
    }

    public void setOnShiftListner(ShiftInterface listner) {
        this.onShiftListner = listner;
    }

    public void setOnExecuteListnerCheckOrders(BaseInterfaceCheckOrders listner) {
        this.onExecuteListnerCheckOrders = listner;
    }

    /**
     * A missing key or a JSON null gives "".
     */
    private static String optString(JsonObject json, String fieldName) {
        JsonElement value = json.get(fieldName);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";

    }

    /**
     * Falls back to defaultValue on a missing, null or non-numeric value, so {"err": "abc"} gives
     * the default.
     */
    private static int optInt(JsonObject json, String fieldName, int defaultValue) {
        JsonElement value = json.get(fieldName);
        if (value != null && !value.isJsonNull()) {
            try {
                return value.getAsInt();
            } catch (NumberFormatException | UnsupportedOperationException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The fallback is the current time in seconds, the same unit as "dat_prij", so the caller's
     * multiplication by 1000 stays correct.
     */
    private static long optLong(JsonObject json, String fieldName) {
        JsonElement value = json.get(fieldName);
        if (value != null && !value.isJsonNull()) {
            try {
                return value.getAsLong();
            } catch (NumberFormatException e) {
                return System.currentTimeMillis() / 1000L;
            }
        }
        return System.currentTimeMillis() / 1000L;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful barcode-scanner results are forwarded, to the fragment in
        // frame_container, which must exist. Every result still reaches the superclass.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            //Získám zadaný barcode
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                getSupportFragmentManager()
                        .findFragmentById(R.id.frame_container)
                        .onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Save Item to database
     *
     * @param obj jsonObject from backend
     * @return the existing Item after update, null when a new Item was created
     */
    public Items saveItemByJson(JsonElement obj) {
        // The id is read with getAsInt, so cloud ids must fit in an int for this lookup, although
        // a new item stores the id with getAsLong.
        Items item = new Select()
                .from(Items.class)
                .where("cloud_id = ?", obj.getAsJsonObject().get("id").getAsInt())
                .executeSingle();
        // New-item branch. "id", "activated", "name" and "weigh" must be present, because those
        // reads have no catch.
        if (item == null) {
            Items newItem = new Items();
            newItem.setCloud_id(obj.getAsJsonObject().get("id").getAsLong());
            newItem.setActive(obj.getAsJsonObject().get("activated").getAsInt() == 1);

            // A JSON null throws UnsupportedOperationException and a non-numeric string throws
            // NumberFormatException; both give 0. An absent key throws NullPointerException
            // instead, which most fields here do not catch.
            try {
                newItem.setDiscount(obj.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                newItem.setDiscount(0.0);
            }

            try {
                newItem.setDiscount_in_amount(obj.getAsJsonObject().get("discount_in_amount").getAsDouble());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                newItem.setDiscount_in_amount(0.0);
            }

            String barcode = Utils.getStringFromJson(obj.getAsJsonObject().get("ean_code"), "");
            String name = Utils.getStringFromJson(obj.getAsJsonObject().get("name"), "");
            String itemId = Utils.getStringFromJson(obj.getAsJsonObject().get("item_id"), "");
            String category = Utils.getStringFromJson(obj.getAsJsonObject().get("category_name"), "");
            String supplier = Utils.getStringFromJson(obj.getAsJsonObject().get("supplier_name"), "");

            // Builds lowercase search text. NFD splits accented letters into a base letter plus a
            // combining mark, and the regex drops every non-ASCII character, so "Káva Č" becomes
            // "kava c".
            String unaccented = Normalizer
                    .normalize(barcode + " " + name + " " + itemId + " " + category + " " + supplier, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
            newItem.setAscii(unaccented);

            try {
                // Barcodes are stored lowercased, so a lookup compares against lowercase text.
                String eanCode = obj.getAsJsonObject().get("ean_code").getAsString();
                newItem.setBarcode(eanCode.toLowerCase());
            } catch (UnsupportedOperationException e) {
                newItem.setBarcode(null);
            }

            try {
                newItem.setSku(obj.getAsJsonObject().get("sku").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setSku(null);
            }

            try {
                newItem.setItemId(obj.getAsJsonObject().get("item_id").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setItemId(null);
            }

            try {
                newItem.setPlu(obj.getAsJsonObject().get("plu").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setPlu(null);
            }

            try {
                newItem.setDescription(obj.getAsJsonObject().get("description").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setDescription(null);
            }

            // A JSON null leaves the item discountable.
            try {
                newItem.setDiscountable(obj.getAsJsonObject().get("discountable").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setDiscountable(true);
            }

            // The inventory flag is on only for an element_id above 1: 5 turns it on, 0 or 1 leave
            // it off, and a JSON null also leaves it off.
            try {
                newItem.setInventory(obj.getAsJsonObject().get("element_id").getAsInt() > 1);
            } catch (UnsupportedOperationException e) {
                newItem.setInventory(false);
            }


            newItem.setName(obj.getAsJsonObject().get("name").getAsString());

            // Any failure, a missing key included, gives "".
            try {
                newItem.setNameForPrinter(obj.getAsJsonObject().get("name_for_printer").getAsString());
            } catch (Exception e) {
                newItem.setNameForPrinter("");
            }

            // A JSON null price is stored as null, not as 0.
            try {
                newItem.setPrice(obj.getAsJsonObject().get("price").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setPrice(null);
            }

            try {
                newItem.setQuantity(obj.getAsJsonObject().get("quantity").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setQuantity(null);
            }

            // A JSON null allows selling without stock.
            try {
                newItem.setSell_over_stock(obj.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setSell_over_stock(true);
            }

            try {
                newItem.setShippingToPrinter(obj.getAsJsonObject().get("printer_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                newItem.setShippingToPrinter(0);
            }

            // A null or missing liability_tender_id becomes 0.
            try {
                newItem.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                newItem.setLiability_tender(0);
            } catch (NullPointerException e) {
                newItem.setLiability_tender(0);
            }

            try {
                newItem.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                newItem.setLiability_tender(0);
            }

            // Taxes are matched by cloud id; an unknown id stores null.
            try {
                newItem.setTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setTax(null);
            }

            // A JSON null takeaway tax reuses the regular tax set just above, so that assignment
            // has to come first.
            try {
                newItem.setTakeawayTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setTakeawayTax(newItem.getTax());
            }


            try {
                newItem.setUnit(obj.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setUnit("");
            }

            try {
                newItem.setSize(obj.getAsJsonObject().get("size").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setSize(null);
            }

            try {
                newItem.setMeasureText(obj.getAsJsonObject().get("measure_text").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setMeasureText("");
            }

            // Defaults to "Product".
            try {
                newItem.setProductType(obj.getAsJsonObject().get("product_type").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setProductType("Product");
            }

            try {
                newItem.setModifier(obj.getAsJsonObject().get("modifier").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setModifier(false);
            }

            // The flag is only touched when the key exists, so otherwise a new item keeps the
            // model's default.
            try {
                if (obj.getAsJsonObject().has("is_custom_compose")) {
                    newItem.setCustomCompose(obj.getAsJsonObject().get("is_custom_compose").getAsInt() == 1);
                }
            } catch (Exception ignore) {

            }

            // The parent item must already be saved locally to be linked; otherwise null is
            // stored.
            try {
                newItem.setMasterItem(new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("parent_id").getAsString())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setMasterItem(null);
            }

            try {
                newItem.setCategoryName(obj.getAsJsonObject().get("category_name").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setCategoryName("");
            }

            try {
                newItem.setSupplierName(obj.getAsJsonObject().get("supplier_name").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setSupplierName("");
            }

            // Any failure, including an element that is not saved yet, leaves the element null.
            try {
                newItem.setElement(new Select()
                        .from(Element.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("element_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                newItem.setElement(null);
            }

            // "weigh" has no fallback, so an item without it makes the whole call throw before
            // save.
            newItem.setWeigh(obj.getAsJsonObject().get("weigh").getAsInt() == 1);

            newItem.save();
        } else {
            // Update branch. It maps the same fields as creation except item_id, which is only set
            // for new items; the search text and relations are rebuilt from the JSON each time.
            item.setActive(obj.getAsJsonObject().get("activated").getAsInt() == 1);

            try {
                item.setDiscount(obj.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setDiscount(0.0);
            }

            try {
                item.setDiscount_in_amount(obj.getAsJsonObject().get("discount_in_amount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setDiscount_in_amount(0.0);
            }

            String barcode = Utils.getStringFromJson(obj.getAsJsonObject().get("ean_code"), "");
            String name = Utils.getStringFromJson(obj.getAsJsonObject().get("name"), "");
            String itemId = Utils.getStringFromJson(obj.getAsJsonObject().get("item_id"), "");
            String category = Utils.getStringFromJson(obj.getAsJsonObject().get("category_name"), "");
            String supplier = Utils.getStringFromJson(obj.getAsJsonObject().get("supplier_name"), "");

            String unaccented = Normalizer
                    .normalize(barcode + " " + name + " " + itemId + " " + category + " " + supplier, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
            item.setAscii(unaccented);

            try {
                item.setBarcode(obj.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            } catch (UnsupportedOperationException e) {
                item.setBarcode(null);
            }

            try {
                item.setSku(obj.getAsJsonObject().get("sku").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setSku(null);
            }

            try {
                item.setPlu(obj.getAsJsonObject().get("plu").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setPlu(null);
            }

            try {
                item.setDescription(obj.getAsJsonObject().get("description").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setDescription(null);
            }

            try {
                item.setDiscountable(obj.getAsJsonObject().get("discountable").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setDiscountable(true);
            }

            try {
                item.setInventory(obj.getAsJsonObject().get("element_id").getAsInt() > 1);
            } catch (UnsupportedOperationException e) {
                item.setInventory(false);
            }

            try {
                item.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                item.setLiability_tender(0);
            }

            item.setName(obj.getAsJsonObject().get("name").getAsString());

            try {
                item.setNameForPrinter(obj.getAsJsonObject().get("name_for_printer").getAsString());
            } catch (Exception e) {
                item.setNameForPrinter("");
            }

            try {
                item.setPrice(obj.getAsJsonObject().get("price").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setPrice(null);
            }

            try {
                item.setQuantity(obj.getAsJsonObject().get("quantity").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setQuantity(null);
            }

            try {
                item.setSell_over_stock(obj.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setSell_over_stock(true);
            }

            try {
                item.setShippingToPrinter(obj.getAsJsonObject().get("printer_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                item.setShippingToPrinter(0);
            }

            try {
                item.setTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setTax(null);
            }


            try {
                item.setTakeawayTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setTakeawayTax(item.getTax());
            }

            try {
                item.setUnit(obj.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setUnit("");
            }

            try {
                item.setSize(obj.getAsJsonObject().get("size").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setSize(null);
            }

            try {
                item.setMeasureText(obj.getAsJsonObject().get("measure_text").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setMeasureText("");
            }

            try {
                item.setProductType(obj.getAsJsonObject().get("product_type").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setProductType("Product");
            }

            try {
                item.setModifier(obj.getAsJsonObject().get("modifier").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setModifier(false);
            }

            try {
                if (obj.getAsJsonObject().has("is_custom_compose")) {
                    item.setCustomCompose(obj.getAsJsonObject().get("is_custom_compose").getAsInt() == 1);
                }
            } catch (Exception ignore) {

            }

            try {
                item.setMasterItem(new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("parent_id").getAsString())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setMasterItem(null);
            }

            try {
                item.setCategoryName(obj.getAsJsonObject().get("category_name").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setCategoryName("");
            }

            try {
                item.setSupplierName(obj.getAsJsonObject().get("supplier_name").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setSupplierName("");
            }

            try {
                item.setElement(new Select()
                        .from(Element.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("element_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                item.setElement(null);
            }

            item.setWeigh(obj.getAsJsonObject().get("weigh").getAsInt() == 1);

            item.save();
        }

        return item;

    }


    /**
     * Creates or updates a stock element from JSON matched by cloud id. "id", "name" and
     * "sell_in_empty_warehouse" must be present, while most other fields fall back to defaults on
     * any exception.
     */
    public Element saveElementByItem(JsonElement element) {

        Element firstElement = (Element) new Select()
                .from(Element.class)
                .where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt())
                .executeSingle();

        if (firstElement == null) {

            Element o = new Element();
            o.setCloudId(element.getAsJsonObject().get("id").getAsInt());

            // relations
            try {
                // The category must already be saved locally; a missing or null id stores no
                // category.
                o.setElementCategory((ElementCategory) new Select()
                        .from(ElementCategory.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                o.setElementCategory(null);
            }
            o.setName(element.getAsJsonObject().get("name").getAsString());
            // Elements get search text from the name alone, so "Mléko" becomes "mleko".
            String s = element.getAsJsonObject().get("name").getAsString();
            String n = Normalizer.normalize(s, Normalizer.Form.NFD);
            String h = n.replaceAll("[^\\p{ASCII}]", "");
            String asciiOfName = h.toLowerCase();
            o.setAscii(asciiOfName);

            try {
                o.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            } catch (Exception e) {
                o.setBarcode("");
            }
            try {
                o.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            } catch (Exception e) {
                o.setQuantity(0D);
            }
            try {
                o.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            } catch (Exception e) {
                o.setCost(0D);
            }
            try {
                // A missing size defaults to 1, while quantity and cost default to 0.
                o.setSize(element.getAsJsonObject().get("size").getAsDouble());
            } catch (Exception e) {
                o.setSize(1D);
            }
            o.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            // The three unit fields share one try, so a failure on unit_id keeps the unit name
            // already set and leaves the shortcut as it was.
            try {
                o.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                o.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                o.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (Exception e) {}
            // Warehouse, supplier and item code keep their previous value, null on a new element,
            // when missing.
            try {
                o.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            } catch (Exception e) {}
            try {
                o.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            } catch (Exception e) {}
            try {
                o.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            } catch (Exception e) {
                o.setAlertUnder(0D);
            }
            try {
                o.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            } catch (Exception e) {}
            o.save();

            return o;
        } else {

            // relations
            try {
                // Update branch with the same mapping: fields that have a default reset to it when
                // missing, and the others keep their stored value.
                firstElement.setElementCategory((ElementCategory) new Select()
                        .from(ElementCategory.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                firstElement.setElementCategory(null);
            }
            firstElement.setName(element.getAsJsonObject().get("name").getAsString());
            String s = element.getAsJsonObject().get("name").getAsString();
            String n = Normalizer.normalize(s, Normalizer.Form.NFD);
            String h = n.replaceAll("[^\\p{ASCII}]", "");
            String asciiOfName = h.toLowerCase();
            firstElement.setAscii(asciiOfName);

            try {
                firstElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            } catch (Exception e) {
                firstElement.setBarcode("");
            }
            try {
                firstElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            } catch (Exception e) {
                firstElement.setQuantity(0D);
            }
            try {
                firstElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            } catch (Exception e) {
                firstElement.setCost(0D);
            }
            try {
                firstElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            } catch (Exception e) {
                firstElement.setSize(1D);
            }
            firstElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            try {
                firstElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                firstElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                firstElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            } catch (Exception e) {
                firstElement.setAlertUnder(0D);
            }
            try {
                firstElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            } catch (Exception e) {}
            firstElement.save();

            return firstElement;
        }
    }

    /**
     * Replaces buttons from a JSON array inside one ActiveAndroid transaction. The first pass
     * deletes existing buttons for each tab and item pair in the input, and the second creates or
     * updates tabs and buttons.
     */
    public void saveButtonsByJson(JsonArray buttons)
    {

        // Inside the transaction, any exception rolls back every change of this batch, because
        // setTransactionSuccessful is then skipped.
        ActiveAndroid.beginTransaction();
        try {

            for(int i = 0; i < buttons.size(); i++){
                JsonElement btn = buttons.get(i);

                // Each button's item must already exist locally; a missing item makes item.getId()
                // throw and the whole batch is rolled back.
                Items item = (Items) new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                        .executeSingle();

                // A JSON null tab_id means a top-level button, matched by tab IS NULL.
                if (btn.getAsJsonObject().get("tab_id").isJsonNull()) {
                    new Delete()
                            .from(Buttons.class).where("tab IS NULL")
                            .where("item = ?", item.getId())
                            .execute();
                } else {
                    // The tab must already be saved locally for this delete. Both conditions apply
                    // together, so only buttons for this exact tab and item are removed.
                    Tabs tab = (Tabs) new Select()
                            .from(Tabs.class)
                            .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                            .executeSingle();
                    new Delete()
                            .from(Buttons.class)
                            .where("tab = ?", tab.getId())
                            .where("item = ?", item.getId())
                            .execute();
                }
            }

            // Second pass, run after all deletes, so a button created here cannot be removed again
            // by another entry's delete.
            for(int i = 0; i < buttons.size(); i++){

                JsonElement btn = buttons.get(i);

                // push tabs to db
                try
                {
                    // For top-level buttons, getAsInt on the JSON null tab_id throws
                    // UnsupportedOperationException, caught below, so no tab is created or
                    // changed.
                    Tabs tabObj = (Tabs) new Select()
                            .from(Tabs.class)
                            .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsInt())
                            .executeSingle();

                    if(tabObj == null)
                    {
                        Tabs tabCreate = new Tabs();
                        tabCreate.setCloud_id(btn.getAsJsonObject().get("tab_id").getAsLong());
                        try
                        {
                            // A JSON null parent_id makes the tab a root tab with parent 0, which
                            // is what getAllCategories queries.
                            tabCreate.setParentId(btn.getAsJsonObject().get("parent_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            tabCreate.setParentId(0L);
                        }
                        tabCreate.setName(btn.getAsJsonObject().get("tab_name").getAsString());
                        tabCreate.setOrdinal_number(btn.getAsJsonObject().get("tab_ordinal_number").getAsInt());

                        // "tab_image" only tells whether an image exists; the stored path is the
                        // CDN base plus "tab_image_src".
                        if(!btn.getAsJsonObject().get("tab_image").isJsonNull())
                        {
                            try
                            {
                                tabCreate.setImage(pref_url_cdn + btn.getAsJsonObject().get("tab_image_src").getAsString());
                                tabCreate.setIsimage(true);
                            } catch (UnsupportedOperationException e) {
                                tabCreate.setIsimage(false);
                            }
                        } else {
                            tabCreate.setIsimage(false);
                        }

                        try
                        {
                            tabCreate.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                        } catch (UnsupportedOperationException e) {
                            // Fallback colour when "button_color" is JSON null.
                            tabCreate.setColor("#009688");
                        }

                        tabCreate.save();

                    } else {
                        // is not null, thus we alter the object
                        tabObj.setName(btn.getAsJsonObject().get("tab_name").getAsString());
                        tabObj.setOrdinal_number(btn.getAsJsonObject().get("tab_ordinal_number").getAsInt());

                        if(!btn.getAsJsonObject().get("tab_image").isJsonNull())
                        {
                            try
                            {
                                tabObj.setImage(pref_url_cdn + btn.getAsJsonObject().get("tab_image_src").getAsString());
                                tabObj.setIsimage(true);
                            } catch (UnsupportedOperationException e) {
                                tabObj.setIsimage(false);
                            }
                        } else {
                            tabObj.setIsimage(false);
                        }

                        try
                        {
                            tabObj.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                        } catch (UnsupportedOperationException e) {
                            tabObj.setColor("#009688");
                        }
                        tabObj.save();
                    }
                } catch(UnsupportedOperationException e)
                {
                }

                // VYUZIJEME KVULI VZTAHU mezi BUTTON - ITEM
                // nemame to pak pozdvojene kvuli zarekam
                // staci totiz zapsat button, ale nechceme ho tam pozdvojene
                Buttons btnsObj = (Buttons) new Select()
                        .from(Buttons.class)
                        .where("cloud_id = ?", btn.getAsJsonObject().get("id").getAsInt())
                        .executeSingle();

                // The first pass has already run, so a button found here by cloud id is one whose
                // tab or item changed. Its row is updated in place rather than recreated.
                if(btnsObj == null)
                {
                    Buttons b = new Buttons();

                    b.setCloud_id(btn.getAsJsonObject().get("id").getAsLong());

                    b.setItem((Items)
                            new Select()
                                    .from(Items.class)
                                    .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                                    .executeSingle());

                    try
                    {
                        // A JSON null tab_id throws UnsupportedOperationException here and leaves
                        // the button without a tab.
                        b.setTab((Tabs)
                                new Select()
                                        .from(Tabs.class)
                                        .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                                        .executeSingle());
                    } catch (UnsupportedOperationException e)
                    {
                        b.setTab(null);
                    }

                    b.setName(btn.getAsJsonObject().get("final_name").getAsString());
                    // The search text joins the button name with the item's SKU and name. The item
                    // lookup above must have found a row, or this throws and the batch is rolled
                    // back.
                    String s = btn.getAsJsonObject().get("final_name").getAsString() + " " + b.getItem().getSku() + " " + b.getItem().getName();
                    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
                    String h = n.replaceAll("[^\\p{ASCII}]", "");
                    String asciiOfName = h.toLowerCase();
                    b.setAscii(asciiOfName);

                    b.setOrdinal_number(btn.getAsJsonObject().get("ordinal_number").getAsInt());

                    // "image_id" only tells whether an image exists; the path comes from
                    // "image_src".
                    if(!btn.getAsJsonObject().get("image_id").isJsonNull())
                    {
                        try
                        {
                            b.setImage(pref_url_cdn + btn.getAsJsonObject().get("image_src").getAsString());
                            b.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            b.setIsimage(false);
                        }
                    } else {
                        b.setIsimage(false);
                    }

                    try
                    {
                        b.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        b.setColor("#009688");
                    }

                    b.save();

                } else {

                    // save the editable properties
                    // do not recreate records(!!!!)
                    btnsObj.setItem((Items)
                            new Select()
                                    .from(Items.class)
                                    .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                                    .executeSingle());

                    try
                    {
                        btnsObj.setTab((Tabs)
                                new Select()
                                        .from(Tabs.class)
                                        .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                                        .executeSingle());
                    } catch (UnsupportedOperationException e)
                    {
                        btnsObj.setTab(null);
                    }

                    btnsObj.setName(btn.getAsJsonObject().get("final_name").getAsString());
                    String s = btn.getAsJsonObject().get("final_name").getAsString() + " " + btnsObj.getItem().getSku() + " " + btnsObj.getItem().getName();
                    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
                    String h = n.replaceAll("[^\\p{ASCII}]", "");
                    String asciiOfName = h.toLowerCase();
                    btnsObj.setAscii(asciiOfName);

                    btnsObj.setOrdinal_number(btn.getAsJsonObject().get("ordinal_number").getAsInt());

                    if(!btn.getAsJsonObject().get("image_id").isJsonNull())
                    {
                        try
                        {
                            btnsObj.setImage(pref_url_cdn + btn.getAsJsonObject().get("image_src").getAsString());
                            btnsObj.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            btnsObj.setIsimage(false);
                        }
                    } else {
                        btnsObj.setIsimage(false);
                    }

                    try
                    {
                        btnsObj.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        btnsObj.setColor("#009688");
                    }

                    btnsObj.save();
                }
            }

            // Reached only when every entry was processed. endTransaction below then commits;
            // without this call it rolls back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        ActiveAndroid.endTransaction();
    }

    // Reads an order from its json form and stores it locally, with its items, payments and coupons.
    public static Orders saveOrderByJson(JsonElement element, Context context, boolean plaiseWait, boolean justTry){
        // The order's cloud id. The local row is found by it, and a missing id throws out of the
        // method.
        long id = element.getAsJsonObject().get("id").getAsLong();
        //look the order up in local storage by its cloud id
        Orders order = (Orders) new Select()
                .from(Orders.class)
                .where("cloudId = ?", id)
                .executeSingle();
        //if order not in local storage yet
        if(order == null){
            // New-order branch. Status, creation time and last-change time are required; most
            // other fields fall back to "", 0 or null.
            order = new Orders();
            //set status of order from json object parameter status_id
            order.setStatus(element.getAsJsonObject().get("status_id").getAsInt());
            // The source is read before the alert check because that check depends on it.
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            //new orders with status 7 or new woocomerce orders with status 2 are shown with an alert
            if(order.getStatus() == 7 || order.getStatus() == 2 && order.getSource().equals("woocomerce")){
                // By operator precedence the test is status 7, or status 2 together with one
                // particular source string. Either case sets the alert flag, and only the second
                // also plays the sound here.
                order.setShow_alert(true);
                if(order.getStatus() == 2 && order.getSource().equals("woocomerce")){
                    // The player releases itself when playback ends, so no reference has to be
                    // kept.
                    final MediaPlayer mp = MediaPlayer.create(context, R.raw.positive);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }
            // The JSON "note" becomes the order's name, while "delivery_note" below becomes its
            // note.
            try {
                //set name of order from json object parameter note or empty string if it is missing
                order.setName(element.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }
            try {
                order.setFullname(element.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            try {
                order.setStreet(element.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(element.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(element.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(element.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(element.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                //set note of order from json object parameter delivery_note
                order.setNote(element.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try{
                //set discount of order from json object parameter discount or 0
                order.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e){
                order.setDiscount(0.0);
            }
            try {
                //set discount reason of order from json object parameter discount_reason or empty string
                order.setDiscount_reason(element.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDiscount_reason("");
            }
            //json time is in seconds, need to be transformed to milliseconds
            order.setDate_of_created(element.getAsJsonObject().get("date_of_created").getAsLong() * 1000L);
            // Server times are in seconds; both fields are required and are converted to
            // milliseconds.
            order.setDate_of_last_changed(element.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000L);
            // An absent date_of_paid stores 0, which sendOrderToBo reads as unpaid and leaves out.
            try {
                order.setDate_of_paid(element.getAsJsonObject().get("date_of_paid").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_paid(0L);
            }
            try{
                order.setDate_of_pickup(element.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_pickup(0L);
            }
            //set order cloudId
            order.setCloudId(element.getAsJsonObject().get("id").getAsLong());
            // Payment and transport options are matched by cloud id; a JSON null id stores no
            // option.
            try{
                //set order payment option object from databse
                order.setPayment_option((PaymentOptions) new Select().from(PaymentOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("payment_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                //if order have no payment option set null value
                order.setPayment_option(null);
            }
            try {
                order.setTransport_option((TransportOptions) new Select().from(TransportOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("transport_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                order.setTransport_option(null);
            }

            try{
                //set invoice id of order from json object parameter invoice_id
                order.setInvoiceId(element.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setInvoiceId("");
            }catch (NullPointerException e){
                order.setInvoiceId("");
            }

            // The EET fields each fall back to "" or 0 when absent or JSON null.
            try {
                //set bkp of order from json object parameter eet_bkp
                order.setBkp(element.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setBkp("");
            }catch (NullPointerException e){
                order.setBkp("");
            }

            try {
                //set fik of order from json object parameter eet_fik
                order.setFik(element.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException e){
                order.setFik("");
            }catch (NullPointerException e){
                order.setFik("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }
            try {
                //set rezim of order from json object parameter rezim
                order.setRezim(element.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setRezim(0);
            }catch (NullPointerException e){
                order.setRezim(0);
            }

            try {
                //set id pokl of order from json object parameter eet_id_pokl
                order.setId_pokl(element.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setId_pokl("");
            }catch (NullPointerException e){
                order.setId_pokl("");
            }

            try {
                //set id provoz of order from json object parameter eet_id_provoz
                order.setId_provoz(element.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setId_provoz(0);
            }catch (NullPointerException e){
                order.setId_provoz(0);
            }

            try {
                //set dic popl of order from json object parameter eet_dic_popl
                order.setDic_popl(element.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDic_popl("");
            }catch (NullPointerException e){
                order.setDic_popl("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }

            try {
                //set uuid of order from json object parameter uuid
                order.setUuid(element.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException e){
                order.setUuid("");
            }catch (NullPointerException e){
                order.setUuid("");
            }

            // Customers are matched on customerId, the backoffice id that saveCustomerByJson
            // stores.
            try {
                //set customer to order from local database or null if order has no customer setted
                order.setCustomer((Customers) new Select().from(Customers.class).where("customerId = ?",
                        element.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            }
            // Employees and tables are matched by cloud id; a JSON null id stores none, and an
            // unknown id stores null.
            try {
                //set waiter to order from local database or null if order has no waiter setted
                order.setEmployee((Employees) new Select()
                        .from(Employees.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("employee_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setEmployee(null);
            }
            try {
                //set table which is in hall plan, to order, or null if order has no table
                order.setTable((Tables) new Select()
                        .from(Tables.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("table_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTable(null);
            }
            //and order in bo has need send to bo flag seted false;
            order.setNeed_send_to_bo(false);
            // Orders coming from the backoffice are marked as already sent there; the EET flag is
            // taken from the JSON.
            try{
                order.setNeed_send_to_eet(element.getAsJsonObject().get("eet").getAsBoolean());
            }catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            // The shift is cleared first and linked again only when the JSON has one; unknown
            // shifts are created locally from the embedded object.
            order.setShift(null);
            try{
                // A missing start_time or end_time throws NullPointerException, caught below,
                // which leaves the order without a shift and the new shift unsaved.
                if(element.getAsJsonObject().get("shift") != null && !element.getAsJsonObject().get("shift").isJsonNull()){
                    JsonObject o = element.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shifts = (Shifts) new Select().from(Shifts.class).where("cloudId = ?", o.get("id").getAsInt()).executeSingle();
                    // A shift the device does not know yet is created from the embedded data, with
                    // times converted from seconds to milliseconds.
                    if(shifts == null){
                        shifts = new Shifts();
                        shifts.setCloudId(o.get("id").getAsLong());
                        shifts.setAmountOnOpen(o.get("start").getAsDouble());
                        try{
                            shifts.setRegister_id(o.get("register_id").getAsLong());
                        }catch (UnsupportedOperationException e){
                            shifts.setRegister_id(null);
                        }
                        try{
                            shifts.setAmountOnClose(o.get("end").getAsDouble());
                        }catch (UnsupportedOperationException e){
                            shifts.setAmountOnClose(0.0);
                        }
                        try {
                            shifts.setEmployee_open((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("start_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_open(null);
                        }
                        try{
                            shifts.setEmployee_close((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("end_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_close(null);
                        }

                        shifts.setStartTime(o.get("start_time").getAsLong() * 1000L);
                        shifts.setEndTime(o.get("end_time").getAsLong() * 1000L);

                        shifts.save();
                    }
                    // A shift that already exists locally is linked as it is, without refreshing
                    // its amounts or times.
                    order.setShift(shifts);
                }
            }catch (NullPointerException e){

            }

            //and store him in local database
            order.save();
        }else{
            //if order has flag need send to bo, return the local order unchanged.
            if(order.getNeed_send_to_bo()) {
                // Local changes still waiting for upload win: the stored order is returned
                // unchanged, and its items, payments and coupons are not touched either.
                return order;
            } else {
                //else the order is already known, so no alert is shown for it
                order.setShow_alert(false);
            }
            //set status of order from json object parameter status_id
            order.setStatus(element.getAsJsonObject().get("status_id").getAsInt());
            // Update branch. The same fields are refreshed, and an order already known here never
            // gets the alert flag.
            try {
                //set name of order from json object parameter note or empty string if it is missing
                order.setName(element.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException e) {
                order.setName("");
            } catch (UnsupportedOperationException e){
                order.setName("");
            }
            // In this branch a non-numeric discount also falls back to 0.
            try{
                //set discount of order from json object parameter discount or 0
                order.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (NumberFormatException e){
                order.setDiscount(0.0);
            } catch (UnsupportedOperationException e){
                order.setDiscount(0.0);
            }
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            try {
                //set discount reason of order from json object parameter discount_reason or empty string
                order.setDiscount_reason(element.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDiscount_reason("");
            }
            //json time is in seconds, need to be transformed to milliseconds
            order.setDate_of_created(element.getAsJsonObject().get("date_of_created").getAsLong() * 1000L);
            // Same seconds-to-milliseconds conversion as for new orders; a missing field throws
            // out of the method.
            order.setDate_of_last_changed(element.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000L);
            try {
                order.setDate_of_paid(element.getAsJsonObject().get("date_of_paid").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_paid(0L);
            }
            try{
                order.setDate_of_pickup(element.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_pickup(0L);
            }
            try{
                //set order payment option object from databse
                order.setPayment_option((PaymentOptions) new Select().from(PaymentOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("payment_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                //if order have no payment option set null value
                order.setPayment_option(null);
            }catch (NumberFormatException e){
                order.setPayment_option(null);
            }
            try {
                order.setTransport_option((TransportOptions) new Select().from(TransportOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("transport_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException | NumberFormatException e){
                order.setTransport_option(null);
            }

            try{
                //set invoice id of order from json object parameter invoice_id
                order.setInvoiceId(element.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setInvoiceId("");
            }catch (NullPointerException e){
                order.setInvoiceId("");
            }

            try {
                //set uuid of order from json object parameter uuid
                order.setUuid(element.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException e){
                order.setUuid("");
            }catch (NullPointerException e){
                order.setUuid("");
            }

            try {
                order.setFullname(element.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setStreet(element.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(element.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(element.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(element.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(element.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                //set note of order from json object parameter delivery_note
                order.setNote(element.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }

            try {
                //set bkp of order from json object parameter eet_bkp
                order.setBkp(element.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setBkp("");
            }catch (NullPointerException e){
                order.setBkp("");
            }

            try {
                //set fik of order from json object parameter eet_fik
                order.setFik(element.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException e){
                order.setFik("");
            }catch (NullPointerException e){
                order.setFik("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }
            try {
                //set rezim of order from json object parameter rezim
                order.setRezim(element.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setRezim(0);
            }catch (NullPointerException e){
                order.setRezim(0);
            }

            try {
                //set id pokl of order from json object parameter eet_id_pokl
                order.setId_pokl(element.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setId_pokl("");
            }catch (NullPointerException e){
                order.setId_pokl("");
            }

            try {
                //set id provoz of order from json object parameter eet_id_provoz
                order.setId_provoz(element.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setId_provoz(0);
            }catch (NullPointerException e){
                order.setId_provoz(0);
            }

            try {
                //set dic popl of order from json object parameter eet_dic_popl
                order.setDic_popl(element.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDic_popl("");
            }catch (NullPointerException e){
                order.setDic_popl("");
            }

            try {
                //set customer to order from local database or null if order has no customer setted
                order.setCustomer((Customers) new Select().from(Customers.class).where("customerId = ?",
                        element.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setCustomer(null);
            }
            try {
                //set waiter to order from local database or null if order has no waiter setted
                order.setEmployee((Employees) new Select()
                        .from(Employees.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("employee_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setEmployee(null);
            }
            try {
                //set table which is in hall plan, to order, or null if order has no table
                order.setTable((Tables) new Select()
                        .from(Tables.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("table_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTable(null);
            }
            //and order in bo has need send to bo flag seted false;
            order.setNeed_send_to_bo(false);
            try{
                order.setNeed_send_to_eet(element.getAsJsonObject().get("eet").getAsBoolean());
            }catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            order.setShift(null);
            try{
                // A missing "shift" key throws NullPointerException here, caught below, which
                // leaves the shift cleared.
                if(!element.getAsJsonObject().get("shift").isJsonNull()){
                    JsonObject o = element.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shifts = (Shifts) new Select().from(Shifts.class).where("cloudId = ?", o.get("id").getAsInt()).executeSingle();
                    if(shifts == null){
                        shifts = new Shifts();
                        shifts.setCloudId(o.get("id").getAsLong());
                        shifts.setAmountOnOpen(o.get("start").getAsDouble());
                        try{
                            shifts.setRegister_id(o.get("register_id").getAsLong());
                        }catch (UnsupportedOperationException e){
                            shifts.setRegister_id(null);
                        }
                        try{
                            shifts.setAmountOnClose(o.get("end").getAsDouble());
                        }catch (UnsupportedOperationException e){
                            shifts.setAmountOnClose(0.0);
                        }
                        try {
                            shifts.setEmployee_open((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("start_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_open(null);
                        }
                        try{
                            shifts.setEmployee_close((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("end_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_close(null);
                        }

                        shifts.setStartTime(o.get("start_time").getAsLong() * 1000L);
                        shifts.setEndTime(o.get("end_time").getAsLong() * 1000L);

                        shifts.save();
                    }
                    order.setShift(shifts);
                }
            }catch (NullPointerException e){

            }

            //and store him in local database
            order.save();
        }
        // The sound plays for every status 7 order saved, new or already known, each time it is
        // synced.
        if(order.getStatus() == 7){
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.positive);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

        // Lines are always rebuilt: the old rows are deleted and recreated from the JSON, so local
        // line ids change on every sync.
        new Delete().from(ItemsInOrder.class).where("orders = ?", order.getId()).execute();
        try{
            //and if order have item in order, get row from databse and set him to new order object
            if(!element.getAsJsonObject().get("items_in_order").isJsonNull() || element.getAsJsonObject().get("items_in_order").isJsonArray()){
                // A missing items_in_order throws NullPointerException, caught below, which leaves
                // the order without lines because the delete has already run.
                JsonArray items_in_order = element.getAsJsonObject().get("items_in_order").getAsJsonArray();
                for(int i = 0; i < items_in_order.size(); i++){
                    //get the next item in order from items in order array
                    JsonElement itemJson = items_in_order.get(i);
                    // Each line is saved before its modifiers, because the modifier rows refer to
                    // the line's new local id.
                    ItemsInOrder itemsInOrder = new ItemsInOrder();
                    //set item order cloudId
                    itemsInOrder.setCloudId(itemJson.getAsJsonObject().get("id").getAsLong());
                    try {
                        //Get item object from local database and set to item item order
                        itemsInOrder.setItem((Items) new Select().from(Items.class)
                                .where("cloud_id = ?", itemJson.getAsJsonObject().get("item_id").getAsLong())
                                .executeSingle());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setItem(null);
                    } catch (NumberFormatException e) {
                        itemsInOrder.setItem(null);
                    }
                    //set item order amount
                    itemsInOrder.setAmount(itemJson.getAsJsonObject().get("amount").getAsDouble());

                    // An absent or JSON null shipping count or printer becomes 0.
                    try{
                        itemsInOrder.setShippingToPrinter(itemJson.getAsJsonObject().get("shipping_to_printer").getAsDouble());
                    }catch (NullPointerException | UnsupportedOperationException e){
                        itemsInOrder.setShippingToPrinter(0.0);
                    }

                    try{
                        itemsInOrder.setPrinter(itemJson.getAsJsonObject().get("printer_id").getAsInt());
                    }catch (NullPointerException | UnsupportedOperationException e){
                        itemsInOrder.setPrinter(0);
                    }

                    try{
                        itemsInOrder.setNote(itemJson.getAsJsonObject().get("note").getAsString());
                    }catch (UnsupportedOperationException e){
                        itemsInOrder.setNote("");
                    }
                    // A dependent line is linked only if its parent line was recreated earlier in
                    // the same array; otherwise the lookup finds nothing and the link stays null.
                    try {
                        itemsInOrder.setDependent_item((ItemsInOrder) new Select().from(ItemsInOrder.class)
                                .where("cloud_id = ?", itemJson.getAsJsonObject().get("dependent_item_id").getAsInt())
                                .executeSingle());
                    }catch (RuntimeException e){

                    }
                    try {
                        //set item order discount reason in new order
                        itemsInOrder.setNameOfDiscount(itemJson.getAsJsonObject().get("discount_reason").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setNameOfDiscount("");
                    }
                    try{
                        //set item order discount percentage in new order
                        itemsInOrder.setDiscount(itemJson.getAsJsonObject().get("discount").getAsDouble());
                    }catch (NumberFormatException | UnsupportedOperationException e){
                        itemsInOrder.setDiscount(0.0);
                    }
                    try{
                        //set item order discount amount in new order
                        itemsInOrder.setDiscount_in_amount(itemJson.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    }catch (NumberFormatException | UnsupportedOperationException e){
                        itemsInOrder.setDiscount_in_amount(0.0);
                    }
                    try {
                        //set item order name
                        itemsInOrder.setName(itemJson.getAsJsonObject().get("name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setName("");
                    }

                    // The price comes from "price_before_discount"; the String round trip leaves
                    // the value unchanged, and a null or missing price becomes 0.
                    try {
                        //set item order price

                        itemsInOrder.setPrice(Double.parseDouble(String.valueOf(itemJson.getAsJsonObject().get("price_before_discount").getAsDouble())));
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        itemsInOrder.setPrice(0.0);
                    }
                    try{
                        //set tax object, make queary to local databse and select tax object where input parametr == tax cloudid
                        itemsInOrder.setTax((Taxes) new Select().from(Taxes.class)
                                .where("cloudId = ?", itemJson.getAsJsonObject().get("tax_id").getAsLong())
                                .executeSingle());
                    }catch (UnsupportedOperationException e){
                        itemsInOrder.setTax(null);
                    }

                    //set the order the item order belongs to
                    itemsInOrder.setOrders(order);
                    itemsInOrder.save();

                    // A missing modifiers key throws NullPointerException, caught below, and the
                    // line keeps no modifiers.
                    try{
                        //pull off modifiers from item object pulled of item order
                        JsonArray modifiers = itemJson.getAsJsonObject().get("modifiers").getAsJsonArray();
                        new Delete().from(ModifierItemOrder.class).where("item_order=" + itemsInOrder.getId()).execute();
                        for(int j = 0; j < modifiers.size(); j++){
                            //get the next modifier json object
                            JsonElement modifierJson = modifiers.get(j);
                            //make modifyer object
                            ModifierItemOrder modifierItemOrder = new ModifierItemOrder();
                            //and set to thid object cloudId from modifier json object
                            modifierItemOrder.setCloudId(modifierJson.getAsJsonObject().get("id").getAsLong());
                            //set to modifier object and itemorder from which modifier comes from
                            modifierItemOrder.setItemOrder(itemsInOrder);
                            //set the modifier from local database by its cloud id
                            modifierItemOrder.setModifier((Modifier) new Select().from(Modifier.class)
                                    .where("cloud_id = ?", modifierJson.getAsJsonObject().get("modifier_id").getAsInt())
                                    .executeSingle());
                            //make modifier save
                            modifierItemOrder.save();
                        }
                    }catch (NullPointerException e){

                    }
                    // Recomputes the stored price from the line's own getters once its modifiers
                    // exist, so this has to run after the modifier rows are saved.
                    itemsInOrder.setPrice(itemsInOrder.getPriceWithoutModifier(false) - itemsInOrder.getModifiersExtraPrice());
                    itemsInOrder.save();


                }
            }
        }catch (NullPointerException e){

        }
        try {
            // Payments are replaced only when the field is present and not null; a missing field
            // throws NullPointerException and the current payments stay.
            if(!element.getAsJsonObject().get("payments").isJsonNull()) {
                JsonArray payments = element.getAsJsonObject().get("payments").getAsJsonArray();
                new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
                for (int i = 0; i < payments.size(); i++) {
                    JsonElement paymentJson = payments.get(i);
                    String date = paymentJson.getAsJsonObject().get("date").getAsString();
                    // A date that does not parse throws ParseException, which stops the loop with
                    // the earlier payments already saved.
                    Date acceptedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

                    PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                    paymentsInOrders.setCloud_id(paymentJson.getAsJsonObject().get("id").getAsLong());
                    paymentsInOrders.setDate(acceptedTime.getTime());
                    paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class)
                            .where("cloudId = ?", paymentJson.getAsJsonObject().get("payment_id").getAsLong())
                            .executeSingle());

                    paymentsInOrders.setOrder(order);

                    paymentJson = paymentJson.getAsJsonObject();

                    paymentsInOrders.setAmount(paymentJson.getAsJsonObject().get("amount").getAsDouble());
                    paymentsInOrders.setReceivedAmount(paymentJson.getAsJsonObject().get("amount_received").getAsDouble());
                    paymentsInOrders.setTipAmount(paymentJson.getAsJsonObject().get("amount_tip").getAsDouble());

                    paymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class)
                            .where("cloudId = ?", paymentJson.getAsJsonObject().get("currency_id").getAsLong())
                            .executeSingle());

                    paymentsInOrders.setBatch_number(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("batch_number"), ""));
                    paymentsInOrders.setTransaction_id(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("transaction_id"), ""));
                    paymentsInOrders.setTerminal_id(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("terminal_id"), ""));
                    paymentsInOrders.setCard_type(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("card_type"), ""));
                    paymentsInOrders.setCard_number(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("card_number"), ""));
                    paymentsInOrders.setAid_identifier(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("aid_identifier"), ""));
                    paymentsInOrders.setAuthorization_code(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("authorization_code"), ""));
                    paymentsInOrders.setPresentationMode(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("presentation_mode"), ""));
                    paymentsInOrders.setSequenceNumber(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("sequence_number"), ""));
                    paymentsInOrders.setMerchantId(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("merchant_id"), ""));
                    paymentsInOrders.setTransactionType(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("transaction_type"), ""));
                    paymentsInOrders.setRequest(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("request"), ""));
                    paymentsInOrders.setResponse(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("response"), ""));
                    paymentsInOrders.setReversal(paymentJson.getAsJsonObject().get("reversal").getAsInt() == 1);
                    paymentsInOrders.setStatusCode(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("status_code"), ""));
                    paymentsInOrders.setPrintText(JsonUtils.ifNullString(paymentJson.getAsJsonObject().get("print_text"), ""));

                    paymentsInOrders.save();

                }
            }
        }catch (NullPointerException e){

        } catch (ParseException e) {

        }

        try {
            if(!element.getAsJsonObject().get("coupons").isJsonNull()) {
                JsonArray coupons = element.getAsJsonObject().get("coupons").getAsJsonArray();
                // Coupons follow the same replace-all rule as payments.
                new Delete().from(Coupons.class).where("orders=" + order.getId()).execute();
                for (int i = 0; i < coupons.size(); i++) {
                    JsonElement couponJson = coupons.get(i);
                    String date = couponJson.getAsJsonObject().get("add_time").getAsString();
                    Date acceptedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

                    Coupons coupon = new Coupons();
                    // A JSON null coupon_id leaves the coupon without a cloud id, and
                    // sendOrderToBo leaves out coupon ids that are not positive.
                    if(!couponJson.getAsJsonObject().get("coupon_id").isJsonNull())
                        coupon.setCloudId(couponJson.getAsJsonObject().get("coupon_id").getAsLong());

                    coupon.setAddTime(acceptedTime.getTime());
                    coupon.setOrder(order);
                    coupon.setAmount(couponJson.getAsJsonObject().get("amount").getAsDouble());
                    coupon.setSource(couponJson.getAsJsonObject().get("source").getAsString());
                    coupon.setName(couponJson.getAsJsonObject().get("name").getAsString());


                    coupon.save();

                }
            }
        }catch (NullPointerException e){

        } catch (ParseException e) {

        }


        return order;
    }

    /**
     * Uploads EET settings behind the loading dialog. addEETRetrofit only enqueues, so the dialog
     * closes before the server answers, and the result arrives through SendMessage.
     */
    class editEETASync extends AsyncTask<Orders, String, Integer> {
        private final JsonObject data;

        public editEETASync(JsonObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.UploadEETsettingsToCloud));
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            addEETRetrofit(data);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            pDialog.dismiss();
        }
    }

    /**
     * Creates or updates a customer matched by customerId. invoice_name, image_src, contact, and
     * the delivery and billing addresses must be present strings, while note, barcode and e-mail
     * fall back to "".
     */
    public Customers saveCustomerByJson(JsonElement jsonCustomer) {
        Customers customers = new Select()
                .from(Customers.class)
                .where("customerId = ?", jsonCustomer.getAsJsonObject().get("id").getAsLong())
                .executeSingle();

        if (customers == null) {
            customers = new Customers();
            customers.setCustomerId(jsonCustomer.getAsJsonObject().get("id").getAsInt());
            customers.setFullName(jsonCustomer.getAsJsonObject().get("invoice_name").getAsString());
            customers.setNote(ifNullString(jsonCustomer.getAsJsonObject().get("note"),""));
            // The avatar is a fixed CDN base followed by the server's image path.
            customers.setAvatar("https://cdn.shop.example/images/content-size/" + jsonCustomer.getAsJsonObject().get("image_src").getAsString());
            // A JSON null discount or credit becomes 0.
            if (jsonCustomer.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customers.setDefault_discout(0);
            } else {
                customers.setDefault_discout(jsonCustomer.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (jsonCustomer.getAsJsonObject().get("credit").isJsonNull()) {
                customers.setCredit(0);
            } else {
                customers.setCredit(jsonCustomer.getAsJsonObject().get("credit").getAsDouble());
            }
            customers.setContact(jsonCustomer.getAsJsonObject().get("contact").getAsString());
            customers.setDelivery_address(jsonCustomer.getAsJsonObject().get("delivery_address").getAsString());
            customers.setBilling_address(jsonCustomer.getAsJsonObject().get("billing_address").getAsString());
            customers.setBarcode(ifNullString(jsonCustomer.getAsJsonObject().get("barcode"),""));
            customers.setEmail(ifNullString(jsonCustomer.getAsJsonObject().get("invoice_email"),""));
            customers.save();
        } else {
            customers.setFullName(jsonCustomer.getAsJsonObject().get("invoice_name").getAsString());
            customers.setNote(ifNullString(jsonCustomer.getAsJsonObject().get("note"),""));
            customers.setAvatar("https://cdn.shop.example/images/content-size/" + jsonCustomer.getAsJsonObject().get("image_src").getAsString());
            if (jsonCustomer.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customers.setDefault_discout(0);
            } else {
                customers.setDefault_discout(jsonCustomer.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (jsonCustomer.getAsJsonObject().get("credit").isJsonNull()) {
                customers.setCredit(0);
            } else {
                customers.setCredit(jsonCustomer.getAsJsonObject().get("credit").getAsDouble());
            }
            customers.setContact(jsonCustomer.getAsJsonObject().get("contact").getAsString());
            customers.setDelivery_address(jsonCustomer.getAsJsonObject().get("delivery_address").getAsString());
            customers.setBilling_address(jsonCustomer.getAsJsonObject().get("billing_address").getAsString());
            customers.setBarcode(ifNullString(jsonCustomer.getAsJsonObject().get("barcode"),""));
            customers.setEmail(ifNullString(jsonCustomer.getAsJsonObject().get("invoice_email"),""));
            customers.save();
        }

        return customers;
    }

    /**
     * Fetches one order and merges it with saveOrderByJson. UpdateOrder fires only on err 0, and
     * only SQLite errors from the merge are caught.
     */
    public void pullOrder(Long id) {
        Call<JsonObject> call = getInterfaceService().getOrder(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                try {
                    if (jsonResponse.get("err").getAsInt() == 0) {
                        onExecuteListner
                                .UpdateOrder(
                                        saveOrderByJson(
                                                jsonResponse.get("data").getAsJsonObject(),
                                                context, true, true)
                                );
                    }
                } catch (SQLiteException e) {
                    Sentry.captureException(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    /**
     * Merges the fetched item without notifying the listener.
     */
    public void pullItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveItemByJson(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullElement(Long id) {
        Call<JsonObject> call = getInterfaceService().getElement(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveElementByItem(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullElementByItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getElementByItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveElementByItem(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    /**
     * The answer's "data" is an array passed to saveButtonsByJson, which replaces those buttons in
     * one transaction.
     */
    public void pullButtonByItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getButtonByItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject returnedData = response.body();
                if (returnedData.get("err").getAsInt() == 0) {
                    saveButtonsByJson(returnedData.get("data").getAsJsonArray());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    /**
     * Uses the credit-reload endpoint, merges the customer, and passes the row to UpdateCustomer.
     */
    public void pullCustomer(Long id) {
        Call<JsonObject> call = getInterfaceService().reloadCredit(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (data.get("err").getAsInt() == 0) {
                    Customers customer = saveCustomerByJson(data.get("data").getAsJsonObject());
                    onExecuteListner.UpdateCustomer(customer);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    /**
     * Copies an order into a new one with the given status. Customer, discount, name and lines are
     * copied, the employee comes from the host activity, and setDependentOrder links the copy back
     * to the source.
     */
    public Orders createCloneOrder(Orders order, int type, boolean setDependentOrder, boolean return_reason) {
        Orders newOrder = new Orders(context, this);
        newOrder.setStatus(type);
        newOrder.setCustomer(order.getCustomer());
        newOrder.setEmployee(((MainBackofficeActivity) context).getLoggedEmployee());
        newOrder.setDate_of_created(System.currentTimeMillis());
        newOrder.setDiscount(order.getDiscount());
        newOrder.setDiscount_reason(order.getDiscount_reason());
        newOrder.setName(order.getRealName());
        if (setDependentOrder) {
            newOrder.setDependentOrder(order);
        }
        newOrder.save();

        // Each line is copied at its pre-discount price with its discount values. With
        // return_reason a line of amount 3 gets amount -3, otherwise amount 0, and amountReturn is
        // -3 either way.
        for (ItemsInOrder item : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute()) {
            ItemsInOrder returnItem = new ItemsInOrder();
            returnItem.setDiscount(item.getDiscount());
            returnItem.setDiscount_in_amount(item.getDiscount_in_amount());
            returnItem.setItem(item.getItem());
            returnItem.setName(item.getName());
            if (return_reason == true) {
                returnItem.setAmount(-item.getAmount());
            } else {
                returnItem.setAmount(0);
            }
            returnItem.setAmountReturn(-item.getAmount());
            returnItem.setNote(item.getNote());
            returnItem.setNameOfDiscount(item.getNameOfDiscount());
            returnItem.setOrders(newOrder);
            returnItem.setPrice(item.getPrice_before_discount());
            returnItem.setTax(item.getTax());
            returnItem.save();
        }

        List<PaymentsInOrders> allpayments = new Select()
                .from(PaymentsInOrders.class)
                .where("orders = ?", order.getId())
                .orderBy("date ASC")
                .execute();

        // Positive tips across all payments are added up, so tips of 20 and 30 become one
        // "Gratuity" line with price 50 and amount -1.
        Double sumtips = 0.00;
        for (PaymentsInOrders pay : allpayments) {
            if (pay.getTipAmount() > 0) {
                sumtips = sumtips + pay.getTipAmount();
            }
        }
        try {
            if (sumtips > 0) {
                ItemsInOrder returnItem = new ItemsInOrder();
                returnItem.setItem(null);
                returnItem.setName(context.getResources().getString(R.string.Gratuity));
                returnItem.setAmount(-1);
                returnItem.setAmountReturn(-1);
                returnItem.setOrders(newOrder);
                returnItem.setPrice(sumtips);
                // The tip line uses the first tax marked used with rate 0; if there is none, its
                // tax is null. Errors here are reported and the copy is still returned.
                Taxes taxes = new Select().from(Taxes.class)
                        .where("used =?", true)
                        .where("tax =?", 0)
                        .executeSingle();
                returnItem.setTax(taxes);
                returnItem.save();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return newOrder;
    }

    public boolean isVatPayer() {
        return preferences.getBoolean("pref_vat_payer", true);
    }

    public String getSalesChannelName() {
        return preferences.getString("pref_ticket_name", "Pokladna");
    }

    public String getPreferenceByName(String name) {
        return preferences.getString(name, "");
    }

    /**
     * Fixed currency text, independent of the exchange-rate rows.
     */
    public String getCurrency() {
        return "Kč";
    }

    public boolean isEETReady() {
        return preferences.getBoolean("pref_eet", false);
    }

    public boolean isFiskalyReady() {
        return preferences.getBoolean("pref_fiskaly", false);
    }

    /**
     * True only when EET is on and "pref_eet_default" is true or unset.
     */
    public boolean isEETDefault() {
        return isEETReady() && preferences.getBoolean("pref_eet_default", true);
    }

    /**
     * Looks up the employee whose local id is stored under "system_logged_employee"; 0 or a
     * deleted id gives null. This is separate from the loggedEmployee field filled by the
     * constructor.
     */
    public Employees getLoggedEmployee() {
        Employees x = new Select()
                .from(Employees.class)
                .where("id=?", preferences.getLong("system_logged_employee", 0))
                .executeSingle();
        return x;
    }

    /**
     * Top 30 buttons by total amount sold in paid orders (status 1), grouped per item, with a
     * stock rule like getAllSubProducts but reading the quantity from the item.
     */
    public List<Buttons> getBestSellers() {
        List<Buttons> list = new ArrayList<>();

        for (Buttons button : new Select("b.*").from(Buttons.class).as("b")
                .join(Items.class).as("i").on("b.item = i.id")
                .join(ItemsInOrder.class).as("iio").on("iio.item = i.id")
                .join(Orders.class).as("o").on("iio.orders = o.id")
                .where("o.status=1 AND date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))>date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))-(60*60*24*30) AND (i.inventory = 0 OR (i.sell_over_stock = 1 OR i.quantity>0))")
                .orderBy("sum(amount) DESC")
                .groupBy("iio.item")
                .limit(30)
                .execute())
        {
            list.add(button);
        }

        return list;
    }

    /**
     * Merges duplicate lines of an order. Lines with amount 0 are deleted, lines without an item
     * are skipped, and a line is folded into another line with the same item, name, tax, discount
     * values and printer.
     */
    public void flattenOrder(Orders order, boolean dependent_item) {
        List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();

        for (ItemsInOrder currentItem : itemsInOrder) {
            // A line with amount 0 is removed before any matching.
            if (currentItem.getAmount() == 0) {
                currentItem.delete();
                continue;
            }

            if (currentItem.getItem() == null) {
                continue;
            }

            ItemsInOrder singleItem = null;
            if (dependent_item) {
                // The conditions require discount 0, no discount reason and no note on the target,
                // plus discount values equal to the current line, so only undiscounted lines
                // without notes ever merge; the target must also not be weighed.
                singleItem = new Select()
                        .from(ItemsInOrder.class)
                        .where("item =?", currentItem.getItem().getId())
                        .where("note =?", "")
                        .where("discount =?", 0)
                        .where("discount_reason =?", "")
                        .where("weigh =?", false)
                        .where("name =?", currentItem.getName())
                        .where("tax =?", currentItem.getTax().getId())
                        .where("discount =?", currentItem.getDiscount())
                        .where("discount_in_amount =?", currentItem.getDiscount_in_amount())
                        .where("discount_reason =?", currentItem.getNameOfDiscount())
                        .where("printer =?", currentItem.getPrinter())
                        .where("orders =?", order.getId())
                        .where("id !=?", currentItem.getId())
                        .executeSingle();
            } else {
                // Without dependent_item, only lines that are not attached to a parent line can
                // receive a merge.
                singleItem = new Select()
                        .from(ItemsInOrder.class)
                        .where("item =?", currentItem.getItem().getId())
                        .where("note =?", "")
                        .where("discount =?", 0)
                        .where("discount_reason =?", "")
                        .where("weigh =?", false)
                        .where("name =?", currentItem.getName())
                        .where("tax =?", currentItem.getTax().getId())
                        .where("discount =?", currentItem.getDiscount())
                        .where("discount_in_amount =?", currentItem.getDiscount_in_amount())
                        .where("discount_reason =?", currentItem.getNameOfDiscount())
                        .where("printer =?", currentItem.getPrinter())
                        .where("orders =?", order.getId())
                        .where("id !=?", currentItem.getId())
                        .where("dependent_item IS NULL")
                        .executeSingle();
            }

            // Two lines of 1 and 2 become one line of 3. Shipping and return counts add up too,
            // and the merged line's creation time moves to now.
            if (singleItem != null) {
                singleItem.setAmount(singleItem.getAmount() + currentItem.getAmount());
                singleItem.setShippingToPrinter(singleItem.getShippingToPrinter() + currentItem.getShippingToPrinter());
                singleItem.setAmountReturn(singleItem.getAmountReturn() + currentItem.getAmountReturn());
                singleItem.setDate_of_created(System.currentTimeMillis());
                singleItem.save();
                currentItem.delete();
            }
        }

        // Merging a -1 line into a +1 line leaves amount 0; this final pass deletes such lines.
        new Delete().from(ItemsInOrder.class)
                .where("orders=" + order.getId())
                .where("amount=0")
                .execute();
    }

    public String getPref_eet_sign() {
        return preferences.getString("pref_default_eet_sign", "Zaslat do EET");
    }

    /**
     * Language code used to build the Localization for printed receipts and checks, "cs" when
     * unset.
     */
    public String getLanguageCode() {
        return preferences.getString("pref_language_code", "cs");
    }

    public boolean getPref_ask_on_item_name() {
        return preferences.getBoolean("pref_ask_on_name_of_item_in_calc", true);
    }

    public boolean isPrintButtonChecked() {
        return preferences.getBoolean("pref_print_button", true);
    }

    public boolean isEmailButtonChecked() {
        return preferences.getBoolean("pref_email_button_checked", true);
    }

    public boolean isAllowChangeSalesChannel() {
        return preferences.getBoolean("pref_allow_change_sales_channel", true);
    }

    public boolean isAllowShowChangeLog() {
        return preferences.getBoolean("pref_allow_show_changelog", false);
    }

    public boolean isAllowPrintNoteToReceipt() {
        return preferences.getBoolean("pref_allow_print_note_on_receipt", false);
    }

    public boolean isAllowChangeEETSet() {
        return preferences.getBoolean("pref_allow_change_eet_cert", true);
    }

    /**
     * "{}" when nothing is stored; a corrupt stored value throws JSONException.
     */
    public JSONObject getEETdata() throws JSONException {
        return new JSONObject(preferences.getString("pref_eet_data", "{}"));
    }

    public boolean getEETShortReceipt() {
        return preferences.getBoolean("pref_print_eet_button", false);
    }

    public boolean isEETToggle() {
        return preferences.getBoolean("pref_eet_toggle", true);
    }

    public int getDefaultScreen() {
        return preferences.getInt("pref_default_screen", 0);
    }

    /**
     * Returns each activated entry of "pref_custom_buttons" as its JSON text. An array that cannot
     * be parsed gives an empty list rather than an exception.
     */
    public ArrayList<String> getCustomButtons() throws JSONException {
        ArrayList<String> buttons = new ArrayList<>();
        try {
            JSONArray customButtonsArray = new JSONArray(preferences.getString("pref_custom_buttons", "[]"));

            for (int i = 0, count = customButtonsArray.length(); i < count; i++) {
                try {
                    int activated = customButtonsArray.getJSONObject(i).getInt("activated");
                    if (activated == 1) {
                        buttons.add(customButtonsArray.get(i).toString());
                    }
                } catch (JSONException e) {
                    // Položka bez platného klíče "activated" se přeskočí
                }
            }

            return buttons;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public int getUserId() {
        int user_id = 0;
        try {
            user_id = preferences.getInt("pref_user_id", 0);
        } catch (NullPointerException e) {
        }

        return user_id;
    }

    /**
     * Read-modify-write of the stored EET JSON where only "dic_popl" changes. When the stored JSON
     * cannot be parsed, nothing is written.
     */
    public void setEETDIC(String dic) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("dic_popl", dic);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for "id_provoz"; the value is stored as a string.
     */
    public void setEETIdProvozovny(String id_provoz) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("id_provoz", id_provoz);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for "id_pokl", the key prepareEETData requires.
     */
    public void setEETNameOfCashdesk(String id_pokl) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("id_pokl", id_pokl);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, storing "rezim" as a JSON boolean.
     */
    public void setEETRezim(boolean online) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("rezim", online);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void editEET(JsonObject object) {
        new editEETASync(object).execute();
    }

    /**
     * An answer with err 0 sends "" to SendMessage; otherwise the server's msg is shown.
     */
    private void addEETRetrofit(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().editEET(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject returnedData = response.body();
                try {
                    if (returnedData.get("err").getAsInt() == 0) {
                        onExecuteListner.SendMessage("");
                    } else {
                        onExecuteListner.SendMessage(returnedData.get("msg").getAsString());
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage(returnedData.get("msg").getAsString());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public boolean isAllowReturnToHomepageOfLibraryByAddItem() {
        return preferences.getBoolean("pref_return_to_hp_of_library_by_add_item", false);
    }

    /**
     * Fixed ratio of 3.
     */
    public double getColorRatio(){
        return 3;
    }



    //TODO: check for all places where it is used
    public void EmailInvoice(Orders orders, String email) {

        // The backoffice finds the receipt by the order's cloud id, so the order must have been
        // sent before it can be e-mailed.
        JsonObject p = new JsonObject();
        p.addProperty("id", orders.getCloudId());
        p.addProperty("email", email);

        getInterfaceService().emailReceipt(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Any HTTP answer, an error status included, counts as sent: the flag is cleared
                // and saved, and the success toast is shown.
                orders.setNeed_send_email(false);
                orders.save();
                onExecuteListner.UpdateOrder(orders);

                // The cast to Activity means context must be an Activity whenever a toast is
                // shown.
                if (context != null){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Účtenka odeslána na e-mail: " + email, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                orders.setNeed_send_email(false);
                onExecuteListner.UpdateOrder(orders);
                call.cancel();

                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Nepodařilo se odeslat e-mail", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Falls back to the operator line of the receipt header when no merchant text was stored.
     */
    public String getPaymentCardMerchantInfo() {
        return preferences.getString("pref_paymentcard_merchant_info", cPref_ticket_operator);


    }

    /**
     * Maps the numeric code 203 to "CZK"; any other code gives "N/A".
     */
    private String getCurrencyText(int currency_id) {
        String x;
        switch (currency_id) {
            case 203:
                x = "CZK";

                break;

            default:
                x = "N/A";

        }

        return x;
    }

    //TODO: check for all places where it is used
    public boolean isActiveShiftModule() {
        // Live read of the same key the constructor copies into cPref_use_shifts; sendToBo and
        // sendOrderToBo decide with this value.
        return preferences.getBoolean("pref_use_shifts", false);

    }

    //TODO: check for all places where it is used
    public boolean isActivePartialSync() {
        return preferences.getBoolean("pref_partial_sync", false);

    }

    public boolean isActiveLoyaltyModule() {
        return preferences.getBoolean("pref_use_loyalty_program", false);
    }

    public boolean isOlderOrderFirst() {
        return preferences.getBoolean("pref_use_older_order_first", true);
    }

    public int getOrderNumCols() {
        return preferences.getInt("pref_use_order_num_cols", 5);
    }


    /**
     * get list of orders from the backoffice
     */
    public void getOrdersFromBo() {
        ((MyApplication) context.getApplicationContext()).showStatus(0,1,"");
        // The status shown with id 0 is removed by getOrders when the answer or the failure
        // arrives.
        new OrdersFromBoAsync().execute();
    }



    /**
     * Shows notification icon 3 while enqueuing; onPostExecute cancels it as soon as the request
     * is queued.
     */
    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(3, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.DownloadOrders), "");

            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(String... param) {
            JsonObject postData = new JsonObject();
            // Asks only for orders in status STATUS_ORDER (2).
            postData.addProperty("status", STATUS_ORDER);

            getOrders(postData);
            return 0;
        }


        @Override
        protected void onPostExecute(Integer aBoolean) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(3);
        }
    }




    /**
     * Backoffice: get list of orders
     *
     * @param p post data
     */
    private void getOrders(final JsonObject p) {

        // Saves each returned order and then reports through onExecuteListnerCheckOrders. An error
        // answer is thrown as NullPointerException so it shares the offline path below.
        getInterfaceService().getOrders(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject ret = response.body();

                try {
                    //Returns an error if not 0
                    if (ret.get("err").getAsInt() == 0) {
                        JsonArray data = ret.get("data").getAsJsonArray();


                        for (int i = 0; i < data.size(); i++) {
                            // A NullPointerException while saving one order ends the loop and
                            // reports failure, with the earlier orders already saved.
                            saveOrderByJson(data.get(i), context, true, false);

                        }
                        onExecuteListnerCheckOrders.SyncWithBackoffice(true);
                        ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                    } else {

                        throw new NullPointerException(ret.get("msg").toString());
                    }

                } catch (NullPointerException e) {
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListnerCheckOrders.SyncWithBackoffice(false);

                ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                call.cancel();
            }
        });
    }


    //TODO: check for all places where it is used
    public ExchangeRates getCurrencyMode(){
        // With no stored mode (nothing sets it before the first switch) this is the base currency.
        ExchangeRates b = new Select().from(ExchangeRates.class).where("id=?", preferences.getLong("pref_currency_mode", 0)).executeSingle();

        // getBasedCurrency can itself return null when no active rate-1 row exists, so callers
        // such as the print tasks need that row.
        return b != null ? b : getBasedCurrency();
    }


    //TODO: check for all places where it is used
    public void setCurrencyMode(ExchangeRates currencyRate){

        // Stores the rate's local id, which getCurrencyMode looks up by id.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_currency_mode", currencyRate.getId());

        editor.commit();


    }

    /**
     * The base currency is the first active exchange rate with rate 1.
     */
    public ExchangeRates getBasedCurrency(){
        return new Select().from(ExchangeRates.class).where("rate=?", 1).where("active=?", true).executeSingle();
    }



    //TODO: check for all places where it is used
    public boolean getReportByItems(){
        return preferences.getBoolean("pref_report_by_items", false);
    }

    //TODO: check for all places where it is used
    public boolean isReportShiftIsHidden(){
        return preferences.getBoolean("pref_report_shift_hidden", false);
    }

    //TODO: check for all places where it is used
    public boolean getReportByDeprecated(){
        return preferences.getBoolean("pref_report_by_deprecated", false);
    }


    //TODO: check for all places where it is used
    public boolean getReportByCategories(){
        return preferences.getBoolean("pref_report_by_categories", false);
    }


    //TODO: check for all places where it is used
    public boolean getReportBySuppliers(){
        return preferences.getBoolean("pref_report_by_suppliers", false);
    }


    //TODO: check for all places where it is used
    public boolean getRestrictBackofficeOnSim(){
        // Read by isOnline, which then turns auto-send off on mobile data, and by
        // getNextInvoiceId, which then leaves out the "x" prefix.
        return preferences.getBoolean("pref_restrict_backoffice_on_sim", false);
    }

    /**
     * @return boolean is audio reader enabled
     */


    public boolean isAudioReader() {
        return preferences.getBoolean("pref_audio_reader", false);
    }


    /**
     *
     * @return boolean allow modul warehouse
     *
     */


    public boolean isAllowModulWarehouse() {
        return preferences.getBoolean("pref_allow_modul_warehouse", true);
    }


    /*
    *
    * @return boolean allow copy bon
    *
    **/

    public boolean isAllowCopyBon(){
        return preferences.getBoolean("pref_copy_bon", false);
    }

    /*
     * @return boolean allow automatic receipt copy
     **/

    public boolean isAllowCopyReceipt(){
        return preferences.getBoolean("pref_receipt_auto_copy", false);
    }



    /**
     *
     * @return boolean pref_use_customers
     *
     */


    public boolean isPref_use_customers() {
        return preferences.getBoolean("pref_use_customers", true);

    }

    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_tables
     *
     */


    public boolean isPref_use_tables() {
        return preferences.getBoolean("pref_use_tables", true);

    }


    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_online_order
     *
     */


    public boolean isPref_use_online_order() {
        return preferences.getBoolean("pref_use_online_order", true);

    }



   //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_activate_coupon
     *
     */


    public boolean isPref_activate_coupon() {
        return preferences.getBoolean("pref_activate_coupon", false);

    }


    /**
     *
     * @return boolean pref_use_checks
     *
     */


    public boolean isPref_use_checks() {
        return preferences.getBoolean("pref_use_checks", false);

    }

    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_receipt_full_name
     *
     */


    public boolean isReceiptFullName() {
        return preferences.getBoolean("pref_receipt_full_name", true);

    }


    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_items
     *
     */


    public boolean isPref_use_items() {
        return preferences.getBoolean("pref_use_items", false);

    }

    //TODO: check for all places where it is used
    /**
     * Returns bool if beeps should sound
     *
     * @return boolean Should beeps sound
     */

    public boolean isBeepAllow(){
        return preferences.getBoolean("pref_beep_on", false);
    }



    public boolean isKeepScreenOn(){
        return preferences.getBoolean("pref_keep_screen_on", true);
    }



    //TODO: check for all places where it is used
    /**
     * Function that reads the screen orientation setting in the shared preferences, and then sets the
     * screen orientation based on the setting
     *
     */

    public void setOrientation() {
        // The stored values 0, 1, 8 and 9 equal the ActivityInfo constants they select. Any other
        // value picks portrait on phones and landscape otherwise, based on the is_phone resource.
        int pref_ticket_orientation = preferences.getInt("pref_screen_orientation", 0);

        switch (pref_ticket_orientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 8:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            case 9:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                if (getResources().getBoolean(R.bool.is_phone)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }

    }

    public boolean isAllowFullscreen(){
            return preferences.getBoolean("pref_allow_fullscreen", true);
    }

    /**
     * Live read of the token, unlike the auth_token field, which keeps the value from construction
     * time.
     */
    public String getAuthToken() {
        return preferences.getString("pref_auth_token", null);
    }

    //TODO: check for all places where it is used
    /**
     * Function which checks if the instance has access to a specific module based on the enabled modules
     * sent by the backoffice.
     *
     * @return true if module is enabled, else false
     */
    public boolean isModuleEnabled(String module) {
        String enabled_modules = preferences.getString("pref_enabled_modules", null);
        // With no stored module list, every module counts as enabled.
        if (enabled_modules == null) return true;

        try {
            JsonObject m = (new JsonParser()).parse(enabled_modules).getAsJsonObject();
            // With {"a": true} stored, "a" is enabled and any other module is not. A stored value
            // that cannot be parsed also gives false.
            if (m.has(module)) return m.get(module).getAsBoolean();
        }
        catch(Exception e) {}

        return false;
    }

    public String getEnabledModulesJson() {
        return preferences.getString("pref_enabled_modules", null);
    }



    public String getNameOfDevice(){
        return preferences.getString("pref_name_of_device", "PosDevice");
    }



    public String getDefaultProductName(){
        return preferences.getString("pref_default_calc_name", "Prodej");
    }


    //TODO: check for all places where it is used
    public boolean isNeedWeight(){
        // The default is true; setNeedWeigh writes the same key.
        return preferences.getBoolean("pref_is_need_a_weigh_by_usb", true);
    }


    public boolean isAllowCustomerDiscount(){
        return preferences.getBoolean("pref_customer_discount", true);
    }

    public boolean isAllowflattenReceipt(){
        return preferences.getBoolean("pref_flatten_receipt", false);
    }

    public void setNeedWeigh(boolean val){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_is_need_a_weigh_by_usb", val);

        editor.commit();
    }


    /**
     * Function to check if email is valid
     *
     * @param target string
     * @return boolean
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty text is invalid; anything else must match Android's Patterns.EMAIL_ADDRESS
        // in full.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public String getFragment_Orders() {
        return "OrdersFragment";
    }


    //TODO: check this functions
    class syncPrinterWithBoPrepare extends AsyncTask<Long, String, String> {

        /**
         * The printer whose fields are sent; its cloud id is 0 for a printer that was never
         * registered.
         */
        private final Printers printer;



        public syncPrinterWithBoPrepare(Printers printer) {
            this.printer = printer;

        }

        @Override
        protected void onPreExecute() {

            // The dialog is shown only when "pref_use_not_fast_charge" is set, while the
            // notification icon is always shown.
            if (isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.SendToCloudPrinter));
            }

            ((MyApplication) context.getApplicationContext()).showNotificationIcon(9, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SendToCloudPrinter), "");

            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... params) {


            // Booleans are sent as 1 or 0, and the cloud id lets the backoffice match a printer it
            // already knows.
            JsonObject p = new JsonObject();
            p.addProperty("cloud_id", printer.getCloud_id());
            p.addProperty("device_name", printer.getDeviceName());
            p.addProperty("devtype", printer.getDevtype());
            p.addProperty("product_id", printer.getProductId());
            p.addProperty("printer_name", printer.getPrinter_name());
            p.addProperty("cloud", printer.isCloud() ? 1 : 0);
            p.addProperty("without_accent", printer.isWithout_accent() ? 1 : 0);
            p.addProperty("mac_adress", printer.getMacAddress());
            p.addProperty("printer_model", printer.getPrinter_model());
            p.addProperty("codepage", printer.getCodepage());
            p.addProperty("clip_to", printer.getClip_to());

            p.addProperty("width_of_paper", printer.getWidth_of_paper());
            p.addProperty("amount_chars_on_line", printer.getAmount_chars_on_line());

            p.addProperty("printer_type", printer.getPrinter_type());

            p.addProperty("activated", printer.isActive() ? 1 : 0);
            p.addProperty("end_lines", printer.getEnd_lines());

            p.addProperty("beeper", printer.isBeeper() ? 1 : 0);
            p.addProperty("cash_drawer", printer.hasCashDrawer() ? 1 : 0);



            // Enqueues the request. The result arrives later through FinishOrder, after
            // onPostExecute has already closed the dialog and icon 9.
            syncPrinterWithBo(printer, p);
            return null;
        }

        @Override
        protected void onPostExecute(String f_url) {


            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(9);
            pDialog.dismiss();
        }
    }


    //TODO: check this functions
    class sendShiftToBo extends AsyncTask<Long, String, Boolean> {

        private final Shifts shift;

        public sendShiftToBo(Shifts shift) {
            this.shift = shift;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(Long... params) {
            // A locked shift is already being sent; returning false keeps InitShift from running.
            if(shift.isLocked()){
                return false;
            }
            // Locked before the request so a second task for the same stored shift returns early;
            // sendShiftToBO unlocks it on every outcome.
            shift.setLocked(true);
            shift.save();

            JsonObject p = new JsonObject();

            p.addProperty("id", shift.getCloudId());
            // getMysqlDateTime returns null for a time of 0, and Gson's addProperty stores a null
            // string as JSON null, so an open shift sends end_time as null.
            p.addProperty("start_time", getMysqlDateTime(shift.getStartTime()));
            p.addProperty("start", shift.getAmountOnOpen());

            p.addProperty("end_time", getMysqlDateTime(shift.getEndTime()));
            p.addProperty("end", shift.getAmountOnClose());

            // Employee ids are sent only when the shift has them.
            if(shift.getEmployee_open() != null){

                p.addProperty("start_employee_id", shift.getEmployee_open().getCloudId());
            }

            if(shift.getEmployee_close() != null){

                p.addProperty("end_employee_id", shift.getEmployee_close().getCloudId());
            }

            sendShiftToBO(shift, p);

            // true makes onPostExecute call InitShift, which therefore happens before the
            // backoffice answers.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean f_url) {
            // Nothing happens for a locked shift or when no shift listener is set.
            if (onShiftListner != null && f_url) {
                onShiftListner.InitShift();
            }
        }
    }

    public void syncShiftWithBo(Shifts shift){

    }

    //TODO: check this functions
    protected void sendShiftToBO(final Shifts shift, JsonObject p) {

        // Shifts go to a fixed base URL. A null body only unlocks, err 0 stores the cloud id and
        // clears need_sync, and any other err shows the server message.
        getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.vendor.example/").pushShift(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject ret = response.body();


                //Returns an error if not 0
                if (ret == null) {
                    shift.setLocked(false);
                    shift.save();
                    return;
                }
                if (ret.get("err").getAsInt() == 0) {
                    // Once the shift has a cloud id, sendToBo stops holding back orders for it.
                    shift.setCloudId(ret.get("id").getAsLong());
                    shift.setNeedSync(false);
                    shift.setLocked(false);
                    shift.save();
                } else {
                    // in case error..
                    onExecuteListner.SendMessage(ret.get("msg").getAsString());
                    shift.setLocked(false);
                    shift.save();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));

                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);

                // Unlocked on failure too, so checkSyncShifts can try again later.
                shift.setLocked(false);
                shift.save();
                call.cancel();
            }
        });
    }

    /***
     * Formats timestamp to mysql 'strict format'.
     *
     * @param time the timestamp in milis
     * @return string in format yyyy-MM-dd'T'HH:mm:ss, or null for 0
     */
    public String getMysqlDateTime(long time){
        // 0 means not set and gives null rather than the epoch.
        if(time == 0){
            return null;
        }
        // Local time in the device's zone, with no offset appended.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date(time);

        return String.valueOf(sdf.format(date));
    }

    public boolean isActivePayinsPayoutModule(){
        return preferences.getBoolean("pref_use_payinpayout", false);
    }

    /**
     * The preference only counts when checks are in use at all.
     */
    public boolean isShowFirstATickets(){
        if(isPref_use_checks()) {
            return preferences.getBoolean("pref_use_checks_default", false);
        }else{
            return false;
        }
    }

    /**
     * Decides whether the check and printer-sync tasks show the loading dialog.
     */
    public boolean isNotFastCharge() {
        return preferences.getBoolean("pref_use_not_fast_charge", false);
    }
    //TODO: check for all places where it is used
    public boolean needSetNameOfOrderOnSave(){
        return preferences.getBoolean("pref_need_set_name_of_order_by_save", true);
    }

    // quantity text, with the unit symbol for types 2 to 5
    public String getQuantity(Double quantity, int unitId, String symbol) {
            // Unit 1 and unknown units show the bare number, and units 2 to 4 append the symbol,
            // so 2.5 with unit 2 and symbol "x" gives "2.5 (x)". Unit 5 truncates to an integer
            // first: 2.9 gives "2 (x)".
            String combinations = String.valueOf(quantity);

            switch (unitId) {

                case 1:
                    combinations = String.valueOf(quantity);
                    break;
                case 2:
                    combinations = quantity + " (" + symbol + ")";
                    break;
                case 3:
                    combinations = quantity + " (" + symbol + ")";
                    break;
                case 4:
                    combinations = quantity + " (" + symbol + ")";
                    break;

                case 5:
                    combinations = quantity.intValue() + " (" + symbol + ")";
                    break;

            }
    return combinations;
    }




    public double getLimitCostOrder(){
            // Stored as a long and widened to double; the default is 10000000.
            return preferences.getLong("pref_limit_on_receipt", 10000000L);
    }

    //TODO: check for all places where it is used
    public int getImageScreenTypePosLayout(){
            return preferences.getInt("pref_image_screen_type_pos_layout", 0);
    }


    public boolean isActivePriceOfOrderOnTicket(){
            return preferences.getBoolean("pref_is_active_price_of_order_on_ticket", false);
    }

    public boolean isDependentItemsLocked(){
            return preferences.getBoolean("pref_dependent_items_locked", false);
    }



    /**
     * @return the set store latitude
     */

    public float getStoreLatitude() {
        // Fallback coordinates are used while no store location has been saved.
        return preferences.getFloat("pref_store_latitude", 50.1205f);
    }

    /**
     * @return the set store longitude
     */
    public float getStoreLongitude() {
        return preferences.getFloat("pref_store_longitude", 14.450998f);
    }


    //TODO: check for all places where it is used
    public boolean isAllowAutoPartialSync(){
            return preferences.getBoolean("pref_auto_partial_sync", false);
    }


    //TODO: check for all places where it is used
    public boolean isMockAddress(){
        return preferences.getBoolean("pref_store_mock_address", false);
    }

    /**
     * Formats the amount with two decimals followed by the base currency symbol.
     *
     * @param finalAmount amount of money
     * @return formatted amount
     */
    public String showMoneyNice(double finalAmount) {
            // Locale.GERMAN uses a comma as decimal separator and %.2f adds no grouping, so 1234.5
            // becomes "1234,50" followed by a space and the base currency symbol. A missing base
            // currency row makes this throw.
            return String.format(Locale.GERMAN, "%.2f", finalAmount) + " " + getBasedCurrency().getCurrency_symbol();

    }



    public boolean isNeedSyncAfterStart(){
        return preferences.getBoolean("pref_need_sync_after_start", true);

    }

    public boolean isAllowSaleCancel(){
        return preferences.getBoolean("pref_allow_sale_cancel", true);

    }

    public boolean isAllowQuickDraftCancel(){
        return preferences.getBoolean("pref_allow_quick_draft_cancel", true);

    }

    public boolean printLastOrderNumberOnReceipt(){
        return preferences.getBoolean("pref_print_last_order_on_receipt", false);

    }



    public boolean isDefaultCustomerBon(){
        return preferences.getBoolean("pref_default_customer_bon", true);
    }


    /**
     * Seconds; the print tasks multiply it by 1000 for Thread.sleep.
     */
    protected long getPrintSleepTime() {
        return preferences.getLong("pref_print_sleep_time", 1);
    }

    /**
     * Lets the inner task classes reach the enclosing instance through a method call.
     */
    public Base getBase(){
        return this;
    }


    public String getUniqueDeviceId() {
        return device_id;
    }




    /**
     * True only for one exact Build.MODEL string.
     */
    public boolean hasSunmiScanner(){
        if(Build.MODEL.equals("V2_PRO")){
            return true;
        }else{
            return false;
        }
    }

    private String ifNullString(JsonElement e, String def){
        try {
            // A JSON null and an absent element, caught as NullPointerException, both give def.
            if(e.isJsonNull()){
                return def;
            }
            return e.getAsString();
        } catch (NullPointerException t) {
            return def;
        }
    }


    /*
     * Gathers an order with its items, coupons, loyalty cards, payments and EET data into JSON
     * and hands it to sendOrderToBO.
     */
    class sendOrderToBo extends AsyncTask<Long, String, Boolean>
    {

        /**
         * Set by the constructor. force lets the order go out while its shift is still unsynced.
         */
        protected Orders order;
        protected Boolean force;

        public sendOrderToBo(Orders order, Boolean force)
        {
            this.order = order;
            this.force = force;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        /**
         * The result decides onPostExecute: true calls FinishTransaction at once, for orders that
         * are not sent now; false means sendOrderToBO's callback calls it when the answer arrives.
         */
        @Override
        protected Boolean doInBackground(Long... protocol)
        {
            if(order.getStatus() == STATUS_CREATE) // pokud je order ve stavu 0 nemam co dal provadet ... neni co do BO posilat
            {
                return true;
            }

            // Blok kodu ktery dosadi shiftId pokud je nullovy
            if (getBase().isActiveShiftModule()) {
                // With shifts in use, an order with no shift or an unsynced one takes
                // MyApplication's current shift before any check.
                if (order.getShift() == null || order.getShift().getCloudId() == 0) {
                    order.setShift(MyApplication.getCurrentShift());
                    order.save();
                }
            }

            // Without force, an order still tied to an unsynced shift is not sent and finishes at
            // once, with its flags left as they were.
            if (!force) {
                if(getBase().isActiveShiftModule() && (order.getShift() == null || order.getShift().getCloudId() == 0)) // pokud neni vyplnena Shift a nema dostupny ID, do BO ji neposilame
                    return true;
            }

            if(order.isLocked()) // Pokud je objednavka zamknuta, vratime na ui neco a nechame ji proigrovat znovu
            {
                // A lock means a send is under way. This call only clears the lock and flags the
                // order, so a later attempt sends it.
                order.setLocked(false);
                order.setNeed_send_to_bo(true);
                order.save();
                return true;
            }

            // Locked and saved before the JSON is built, so another call for the same order in the
            // meantime takes the branch above.
            order.setLocked(true);
            order.save();

            dataItemsInInvoice.clear();

            // Only top-level lines go into "items"; dependent lines are nested under their
            // parent's "dependent_item" array.
            List<ItemsInOrder> items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + order.getId())
                    .where("dependent_item IS NULL")
                    .execute();
            Iterator it = items.iterator();

            // The containers filled below; they are assembled into the request only after all
            // lines, coupons and payments are done.
            JsonObject jsonparam = new JsonObject();
            JsonObject jsonparamItem = new JsonObject();
            JsonObject jsonparamEet = new JsonObject();
            JsonArray jsonparamItems = new JsonArray();
            JsonArray jsonparamItemDependent = new JsonArray();
            JsonArray jsonparamCoupons = new JsonArray();
            JsonArray jsonparamLoyaltyCards = new JsonArray();
            JsonArray jsonparamPayments = new JsonArray();
            JsonArray jsonparamModifiers = new JsonArray();

            ItemsInOrder itemInOrder;
            while (it.hasNext())
            {
                itemInOrder = (ItemsInOrder) it.next();

                JsonObject tempJsonObjectItem = new JsonObject();

                // the modifiers query may fail, the item is sent without them
                try
                {
                    tempJsonObjectItem.addProperty("modifiers", itemInOrder.getModifiersIds());
                }
                catch(SQLiteException e)
                {

                }

                // Every line must have a tax, since its cloud id and rate are read without a null
                // check.
                tempJsonObjectItem.addProperty("tax_id",  itemInOrder.getTax().getCloudId());
                tempJsonObjectItem.addProperty("id",  itemInOrder.getCloudId());
                tempJsonObjectItem.addProperty("tax_rate",  itemInOrder.getTax().getTax());
                if (itemInOrder.getItem() != null)
                {
                    // item_id is the item's cloud id as a string, or the number 0 for a free line
                    // without an item.
                    tempJsonObjectItem.addProperty("item_id", String.valueOf(itemInOrder.getItem().getCloud_id()));
                    if(itemInOrder.getItem().getElement() != null)
                    {
                        tempJsonObjectItem.addProperty("cost", itemInOrder.getItem().getElement().getCost());
                    }
                }
                else
                {
                    tempJsonObjectItem.addProperty("item_id", 0);
                }
                tempJsonObjectItem.addProperty("note", itemInOrder.getNote());
                // Price and amount are sent as numbers, while discount and pre-discount price go
                // as strings.
                tempJsonObjectItem.addProperty("price", itemInOrder.getPrice());
                tempJsonObjectItem.addProperty("amount", itemInOrder.getAmount());
                tempJsonObjectItem.addProperty("discountable", itemInOrder.isDiscountable());
                tempJsonObjectItem.addProperty("discount_reason", itemInOrder.getDiscountReason());
                tempJsonObjectItem.addProperty("discount", String.valueOf(itemInOrder.getDiscount()));
                tempJsonObjectItem.addProperty("price_before_discount",  String.valueOf(itemInOrder.getPrice_before_discount()));
                tempJsonObjectItem.addProperty("discount_in_amount", itemInOrder.getDiscount_in_amount());
                tempJsonObjectItem.addProperty("shipping_to_printer", itemInOrder.getShippingToPrinter());
                tempJsonObjectItem.addProperty("printer_id", itemInOrder.getPrinter());

                tempJsonObjectItem.addProperty("name",  String.valueOf(itemInOrder.getName()));

                if (itemInOrder.getItem() != null && itemInOrder.getItem().getLiability_tender() > 0)
                {
                    tempJsonObjectItem.addProperty("liability_tender_id", itemInOrder.getItem().getLiability_tender());
                }


                // Paid orders with a loyalty card repeat the card's uuid on every line.
                if (order.getStatus() == 1 && !order.getLoyaltyCardUuid().isEmpty())
                {
                    tempJsonObjectItem.addProperty("loyalty_program", order.getLoyaltyCardUuid());
                }


                JsonArray jsonArrayItemDependent = new JsonArray();

                // Dependent lines of this parent, found by the parent's local id. Each is
                // serialized with the same fields except discountable, cost and loyalty.
                List<ItemsInOrder> itemsDependent = new Select()
                        .from(ItemsInOrder.class)
                        .where("orders=" + order.getId())
                        .where("dependent_item="+itemInOrder.getId())
                        .execute();

                ItemsInOrder tempDependentItem;
                JsonObject jsonObjectDependentItem;
                for (ItemsInOrder itemsDependentData : itemsDependent)
                {
                    tempDependentItem = itemsDependentData;

                    jsonObjectDependentItem = new JsonObject();
                    jsonObjectDependentItem.addProperty("id",  tempDependentItem.getCloudId());
                    jsonObjectDependentItem.addProperty("tax_id",  tempDependentItem.getTax().getCloudId());
                    jsonObjectDependentItem.addProperty("tax_rate",  tempDependentItem.getTax().getTax());
                    if (tempDependentItem.getItem() != null)
                    {
                        jsonObjectDependentItem.addProperty("item_id", String.valueOf(tempDependentItem.getItem().getCloud_id()));
                    }
                    else
                    {
                        jsonObjectDependentItem.addProperty("item_id", 0);
                    }
                    jsonObjectDependentItem.addProperty("note", tempDependentItem.getNote());
                    jsonObjectDependentItem.addProperty("price", tempDependentItem.getPrice());
                    jsonObjectDependentItem.addProperty("amount", tempDependentItem.getAmount());
                    jsonObjectDependentItem.addProperty("discount_reason", tempDependentItem.getDiscountReason());
                    jsonObjectDependentItem.addProperty("discount",  String.valueOf(tempDependentItem.getDiscount()));
                    jsonObjectDependentItem.addProperty("price_before_discount",  String.valueOf(tempDependentItem.getPrice_before_discount()));
                    jsonObjectDependentItem.addProperty("discount_in_amount",  tempDependentItem.getDiscount_in_amount());
                    jsonObjectDependentItem.addProperty("shipping_to_printer",  tempDependentItem.getShippingToPrinter());
                    jsonObjectDependentItem.addProperty("printer_id", tempDependentItem.getPrinter());
                    jsonObjectDependentItem.addProperty("name",  String.valueOf(tempDependentItem.getName()));

                    if (tempDependentItem.getItem() != null && tempDependentItem.getItem().getLiability_tender() > 0)
                    {
                        jsonObjectDependentItem.addProperty("liability_tender_id", tempDependentItem.getItem().getLiability_tender());
                    }

                    jsonArrayItemDependent.add(jsonObjectDependentItem);
                }
                // The array is always present, empty when the line has no dependents.
                tempJsonObjectItem.add("dependent_item",  jsonArrayItemDependent);

                jsonparamItems.add(tempJsonObjectItem);
            }
            // For paid orders, the card matching the order's uuid first updates its stamps for
            // this order, and then its temporary stamp and reward counts are sent.
            if(order.getStatus() == 1)
            {
                LoyaltyProgramCard loyaltyCard = new Select()
                        .from(LoyaltyProgramCard.class)
                        .where("uniq=?", order.getLoyaltyCardUuid())
                        .executeSingle();

                if(loyaltyCard != null)
                {
                    loyaltyCard.checkStamps(order);

                    JsonObject jsonObjectCard = new JsonObject();

                    jsonObjectCard.addProperty("card_uniq", loyaltyCard.getUniq());
                    jsonObjectCard.addProperty("card_stamps", loyaltyCard.getTempStamps());
                    jsonObjectCard.addProperty("card_rewards", loyaltyCard.getTempRewards());
                    jsonObjectCard.addProperty("added_stamps", loyaltyCard.getAddedStamps());
                    jsonObjectCard.addProperty("used_rewards", loyaltyCard.getUsedRewards());

                    jsonparamLoyaltyCards.add(jsonObjectCard);
                }
            }

            // coupons

            if (order.getStatus() != 4)
            {
                // Orders in status 4 send no coupons.
                List<Coupons> coupons = new Select()
                        .from(Coupons.class)
                        .where("orders = ?", order.getId())
                        .execute();

                if (coupons != null)
                {
                    for (Coupons c : coupons)
                    {

                        // Set Date
                        long timestamp = c.getAddTime();

                        // Create a DateFormatter object for displaying date in specified format.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        Date date = new java.util.Date(timestamp);

                        JsonObject jsonObjC = new JsonObject();
                        // coupon_id is sent only for positive cloud ids; other coupons go without
                        // it.
                        if (c.getCloudId() != 0)
                        {
                            if (c.getCloudId() > 0)
                            {
                                jsonObjC.addProperty("coupon_id", String.valueOf(c.getCloudId()));
                            }
                        }
                        jsonObjC.addProperty("amount", String.valueOf(c.getAmount()));
                        jsonObjC.addProperty("name", String.valueOf(c.getName()));
                        jsonObjC.addProperty("source", c.getSource());
                        jsonObjC.addProperty("add_time", sdf.format(date));

                        jsonparamCoupons.add(jsonObjC);
                    }
                }
            }

            List<PaymentsInOrders> paymentsInOrders = new Select()
                    .from(PaymentsInOrders.class)
                    .where("orders = ?", order.getId())
                    .execute();

            // A payment whose option or currency is missing throws NullPointerException and is
            // left out of the request with a Sentry message, while the other payments are still
            // sent.
            for (PaymentsInOrders pIo : paymentsInOrders)
            {
                JsonObject jsonObjPs = new JsonObject();

                try
                {
                    long timestamp = pIo.getDate();

                    // Create a DateFormatter object for displaying date in specified format.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date date = new java.util.Date(timestamp);

                    jsonObjPs.addProperty("id", Utils.isStringNullSet(String.valueOf(pIo.getCloud_id()), "0"));
                    jsonObjPs.addProperty("payment_id", String.valueOf(pIo.getPayment().getCloudId()));
                    jsonObjPs.addProperty("amount", String.valueOf(pIo.getAmount()));
                    jsonObjPs.addProperty("amount_received", String.valueOf(pIo.getReceivedAmount()));
                    jsonObjPs.addProperty("amount_tip", String.valueOf(pIo.getTipAmount()));
                    jsonObjPs.addProperty("currency_id", String.valueOf(pIo.getCurrency().getCloudId()));
                    jsonObjPs.addProperty("exchange_rate", String.valueOf(pIo.getExchangeRate()));
                    jsonObjPs.addProperty("aid_identifier", Utils.isStringNullSet(pIo.getAid_identifier(), ""));
                    jsonObjPs.addProperty("receipt_number", Utils.isStringNullSet(pIo.getReceiptNumber(), ""));
                    jsonObjPs.addProperty("authorization_code", Utils.isStringNullSet(pIo.getAuthorization_code(), ""));
                    jsonObjPs.addProperty("batch_number", Utils.isStringNullSet(pIo.getBatch_number(), ""));
                    jsonObjPs.addProperty("card_number", Utils.isStringNullSet(pIo.getCard_number(), ""));
                    jsonObjPs.addProperty("card_type", Utils.isStringNullSet(pIo.getCard_type(), ""));
                    jsonObjPs.addProperty("date", Utils.isStringNullSet(sdf.format(date), ""));
                    jsonObjPs.addProperty("terminal_id", Utils.isStringNullSet(pIo.getTerminal_id(), ""));
                    jsonObjPs.addProperty("transaction_id", Utils.isStringNullSet(pIo.getTransaction_id(), ""));
                    jsonObjPs.addProperty("presentation_mode", Utils.isStringNullSet(pIo.getPresentationMode(), ""));
                    jsonObjPs.addProperty("sequence_number", Utils.isStringNullSet(pIo.getSequenceNumber(), ""));
                    jsonObjPs.addProperty("merchant_id", Utils.isStringNullSet(pIo.getMerchantId(), ""));
                    jsonObjPs.addProperty("transaction_type", Utils.isStringNullSet(pIo.getTransactionType(), ""));
                    jsonObjPs.addProperty("print_text", Utils.isStringNullSet(pIo.getPrintText(), ""));
                    jsonObjPs.addProperty("request", Utils.isStringNullSet(pIo.getRequest(), ""));
                    jsonObjPs.addProperty("response", Utils.isStringNullSet(pIo.getResponse(), ""));
                    jsonObjPs.addProperty("status_code", Utils.isStringNullSet(pIo.getStatusCode(), ""));
                    jsonObjPs.addProperty("reversal", pIo.getReversal() ? 1 : 0);
                    jsonObjPs.addProperty("pin_ok", pIo.isPinOk() ? 1 : 0);

                    // The employee falls back from the payment's own employee to the order's, and
                    // then to the logged employee stored in preferences.
                    if (pIo.getEmployee() != null)
                    {
                        jsonObjPs.addProperty("employee_id", pIo.getEmployee().getCloudId());
                    }
                    else
                    {
                        if (order.getEmployee() != null)
                        {
                            jsonObjPs.addProperty("employee_id", order.getEmployee().getCloudId());
                        }
                        else
                        {
                            if (getLoggedEmployee() != null)
                            {
                                jsonObjPs.addProperty("employee_id", getLoggedEmployee().getCloudId());
                            }
                        }
                    }

                    jsonparamPayments.add(jsonObjPs);
                }
                catch( NullPointerException e )
                {
                    Sentry.captureMessage("PaymentsInOrders send error "+e.getMessage());
                }
            }

            // Any exception while filling the order object is reported, and the request still goes
            // out with the fields set so far.
            try
            {

                long timestamp = order.getDate_of_created();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date date = new java.util.Date(timestamp);

                long stamp = order.getDate_of_last_changed();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date timestampDate = new java.util.Date(stamp);

                long dateOfPaid = order.getDate_of_paid();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat sdfPaid = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date dateOfPaidDate = new java.util.Date(dateOfPaid);

                if (order.getShift() != null)
                {
                    jsonparam.addProperty("shift_id", order.getShift().getCloudId());
                }

                if(order.getEmployee() != null)
                {
                    jsonparam.addProperty("employee_id", order.getEmployee().getCloudId());
                }

                // The invoice id is sent as text, so a null id arrives as the text "null".
                jsonparam.addProperty("invoice_id", String.valueOf(order.getInvoiceId()));

                // An order with a cloud id sends it, so the backoffice updates that order instead
                // of creating another.
                if (order.getCloudId() > 0)
                {
                    jsonparam.addProperty("id", String.valueOf(order.getCloudId()));
                }

                jsonparam.addProperty("uuid", String.valueOf(order.getUuid()));
                jsonparam.addProperty("note", String.valueOf(order.getRealName()));
                jsonparam.addProperty("total_accepted", order.getCostTotal());

                if (order.getPayment_option() != null)
                {
                    jsonparam.addProperty("payment_id", order.getPayment_option().getCloudId());

                    // Cash tenders also send the rounding difference: a total of 99.6 rounded to
                    // 100 sends 0.4.
                    if (order.getPayment_option().getCash_tender())
                    {
                        jsonparam.addProperty("rounded", order.getRoundedCost() - order.getCostTotal());
                    }
                }

                jsonparam.addProperty("date_of_created", String.valueOf(sdf.format(date)));

                // Unpaid orders (date 0) send no paid time; the pickup time is handled the same
                // way.
                if (dateOfPaid > 0)
                {
                    jsonparam.addProperty("date_of_paid", String.valueOf(sdfPaid.format(dateOfPaidDate)));
                }

                if (order.getDate_of_pickup() > 0)
                {
                    jsonparam.addProperty("date_of_pickup", String.valueOf(sdf.format(new Date(order.getDate_of_pickup()))));
                }

                jsonparam.addProperty("date_of_last_changed", String.valueOf(timestampFormat.format(timestampDate)));
                jsonparam.addProperty("discount", String.valueOf(order.getDiscount()));
                jsonparam.addProperty("discount_reason", String.valueOf(order.getDiscount_reason()));
                if(order.getDiscount_id() != null)
                {
                    jsonparam.addProperty("discount_id", order.getDiscount_id());
                }

                jsonparam.addProperty("status_id", order.getStatus());

                // An order that depends on another one can only go after that one has a cloud id.
                // Until then it is flagged and finished without sending.
                if (order.getDependentOrder() != null)
                {
                    if (order.getDependentOrder().getCloudId() == 0)
                    {
                        order.setLocked(false);
                        order.setNeed_send_to_bo(true);
                        order.save();
                        return true;
                    }
                    jsonparam.addProperty("dependent_order_id", order.getDependentOrder().getCloudId());
                }

                // blok kodu pro objednavkove EET
                jsonparam.addProperty("eet", order.getNeed_send_to_eet() ? 1 : 0);

                // Fixed value 1, sent with every order.
                jsonparam.addProperty("modifiers_unified", 1);

                jsonparam.addProperty("street", order.getStreet());
                jsonparam.addProperty("city", order.getCity());
                jsonparam.addProperty("postcode", order.getPostcode());
                jsonparam.addProperty("email", order.getEmail());
                jsonparam.addProperty("phone", order.getPhone());
                jsonparam.addProperty("delivery_note", order.getNote());
                jsonparam.addProperty("city", order.getCity());
                jsonparam.addProperty("city", order.getCity());

                // The EET receipt fields are sent only when a FIK or PKP exists.
                if(!order.getFik().isEmpty() || !order.getPkp().isEmpty())
                {
                    jsonparamEet.addProperty("fik", order.getFik());
                    jsonparamEet.addProperty("bkp", order.getBkp());
                    jsonparamEet.addProperty("pkp", order.getPkp());
                    jsonparamEet.addProperty("rezim", order.getRezim());
                    jsonparamEet.addProperty("dic_popl", order.getDic_popl());
                    jsonparamEet.addProperty("id_provoz", order.getId_provoz());
                    jsonparamEet.addProperty("id_pokl", order.getId_pokl());
                }

                // When an EET date exists, id_pokl is also present in the EET object.
                if(order.getEet_date() > 0)
                {
                    jsonparamEet.addProperty("id_pokl", order.getId_pokl());
                }

                // blok kodu pro objednavkove EET
                if(order.getNeed_send_to_eet())
                    jsonparam.addProperty("eet", 1);

                // The customer is identified by customerId, the id saveCustomerByJson stores from
                // the backoffice.
                if(order.getCustomer() != null)
                {
                    jsonparam.addProperty("customer_id", order.getCustomer().getCustomerId());
                }

                if(order.getTable() != null)
                {
                    jsonparam.addProperty("table_id", order.getTable().getCloud_id());
                }
            }
            catch (Exception ex)
            {
                Sentry.captureException(ex);
            }

            // root request object
            JsonObject requestParams = new JsonObject();
            // Request layout: order fields under "order", lines under "items", plus coupons,
            // payments, loyalty cards, a "modifiers" array that this task leaves empty, and the
            // EET object.
            requestParams.add("order", jsonparam);
            requestParams.add("items", jsonparamItems);
            requestParams.add("coupons", jsonparamCoupons);
            requestParams.add("payments", jsonparamPayments);
            requestParams.add("loyalty_cards", jsonparamLoyaltyCards);
            requestParams.add("modifiers", jsonparamModifiers);
            requestParams.add("eet", jsonparamEet);
            // The static last local invoice number is sent with every order.
            requestParams.addProperty("last_invoice_id", pref_last_invoice_id);

            // Flagged before the request, so a crash or failure leaves the order queued; only an
            // err 0 answer clears the flag.
            order.setNeed_send_to_bo(true);
            order.save();

            SentryLogcatAdapter.e("RESTAPI REQUEST", requestParams.toString());

            sendOrderToBO(order, requestParams);

            // false leaves FinishTransaction to the response callback.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs right after enqueuing: it cancels notification icon 8 and closes the dialog
            // without waiting for the answer.
            if(result)
                onExecuteListner.FinishTransaction(order);

            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(8);
            pDialog.dismiss();

        }

    }

    /**
     * Prints the kitchen ticket for lines routed to printer 1 with a pending count, optionally a
     * copy on the invoice printer, then clears those counts and stores the ticket number on the
     * order.
     */
    class PrintToKitchenAsync extends AsyncTask<Orders, String,  Integer> {
        private final Orders order;
        private final int number;

        public PrintToKitchenAsync(Orders order, int i) {
            this.order = order;
            this.number = i;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.showStatus((int)(long)order.getId(), STATUS_NOTIFICATION_GET_KITCHEN, "Účtenka " + order.getUuid());

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... url) {
            // A local list, separate from the static one, so other tasks cannot change it while
            // printing.
            ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
            dataItemsInInvoice.clear();

            List<ItemsInOrder> items =
                    new Select().from(ItemsInOrder.class).where("orders = ?",order.getId()).where("dependent_item IS NULL").execute();


            for (ItemsInOrder item : items) {
                // Only lines still waiting for the kitchen (a nonzero count) and routed to printer
                // value 1 are printed.
                if (item.getShippingToPrinter() != 0 && item.getPrinter() == 1) {
                    dataItemsInInvoice.add(item);
                }
            }

            // Without such a line the task returns NOINIT, with nothing printed and nothing
            // stored.
            if (dataItemsInInvoice.size() > 0) {
                PrintersHelper printer = ((MainBackofficeActivity) context).getPrinterForKitchen();

                if (printer == null) {
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }

                // Cloud kitchen printers are not printed here; the task just returns the CLOUD
                // code.
                if (printer.isCloud()) {
                    return STATUS_PRINTED_TO_KITCHEN_CLOUD;
                }


                try {
                    printData(printer, dataItemsInInvoice, 1);

                    try {
                        // Pause between print jobs, from getPrintSleepTime in seconds.
                        Thread.sleep(getBase().getPrintSleepTime() * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // The copy goes to the invoice printer. If it is missing or is a cloud
                    // printer, the task stops with an invoice code before the counts are cleared.
                    if(isAllowCopyBon()) {
                        PrintersHelper printerForInvoice = ((MainBackofficeActivity)context).getPrinterForInvoice();

                        if (printerForInvoice == null) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }

                        if (printerForInvoice.isCloud()) {
                            return STATUS_PRINTED_INVOICE_CLOUD;
                        }

                        printData(printerForInvoice, dataItemsInInvoice, 1);

                        try {
                            Thread.sleep(getBase().getPrintSleepTime() * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Counts are cleared only after every print succeeded, so a failed run prints
                    // the same lines again next time.
                    for (ItemsInOrder item : dataItemsInInvoice) {
                        item.setShippingToPrinter(0);
                        item.save();
                    }

                    // The ticket number is stored as the order's shopid, which receipts can show
                    // when "pref_print_last_order_on_receipt" is set.
                    order.setShopid(number);
                    order.save();

                    return STATUS_PRINTED_TO_KITCHEN_DONE;

                } catch (PrinterHelperException e) {
                      return STATUS_PRINTED_TO_KITCHEN_ERROR;
                } catch (EposException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }
            } else {
                return STATUS_PRINTED_TO_KITCHEN_NOINIT;
            }
        }

        /**
         * Lays out one ticket: four blank lines, a large reversed header with the table name or
         * ticket number, order details, then each line with its notes and its matching dependent
         * lines.
         */
        protected void printData(PrintersHelper printer, ArrayList<ItemsInOrder> data, int localPrinter) throws EposException, PrinterHelperException, IOException {
            printer.startPrintPrinter();

            printer.addText("\n\n\n\n");

            printer.setExtraLargeFont();
            printer.setCenterAlign();
            // The table name replaces the ticket number only when that receipt preference is on
            // and the order has a table.
            if(getBase().printLastOrderNumberOnReceipt() && order.getTable() != null) {
                printer.setReverseBg();
                printer.addText(" #" + order.getTable().getName() + " ");
                printer.addText("\n\n");
                printer.setResetBg();
            } else {
                printer.setReverseBg();
                printer.addText(" #" + String.valueOf(number) + " ");
                printer.addText("\n\n");
                printer.setResetBg();
            }



            printer.setLargeFont();
            printer.setLeftAlign();

            SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM yyyy");

            // Title
            printer.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            // Date of order
            printer.addText(context.getResources().getString(R.string.OrderTime) + ": " + format.format(new Date()) + "\n");

            // Employee
            if(order.getEmployee() != null) {
                printer.addText(context.getResources().getString(R.string.servedBy) + ": " + order.getEmployee().getFirstname() + "\n");
            }

            // Customer
            if(order.getCustomer() != null) {
                printer.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }

            // Desk
            if(order.getTable() != null) {
                printer.addText(context.getResources().getString(R.string.Table) + ": " + order.getTable().getName() + "\n");
            }

            printer.addLineDash();


            // Items
            printer.setLeftAlign();

            // Running sum of count times unit price, so 2 × 40 plus 1 × 15 gives 95; it is shown
            // only when the order-price preference is on.
            double totalPrice = 0;

            for (ItemsInOrder item : data) {
                // "#.##" drops trailing zeros: 2.0 prints as "2" and 1.5 as "1.5".
                printer.addText(new DecimalFormat("#.##").format(item.getShippingToPrinter()) + " x \t" + item.getPrintName() + "\n");
                totalPrice += (item.getShippingToPrinter() * item.getPrice());

                if(item.getPosNote(true) != null && !item.getPosNote(true).isEmpty()) {
                    printer.addText(" \t" + item.getPosNote(true) + "\n");
                }

                List<ItemsInOrder> dependentItems =
                        new Select().from(ItemsInOrder.class).where("dependent_item = ?", item.getId()).execute();


                for (ItemsInOrder dependentItem : dependentItems) {
                    // Dependent lines are printed only when they also have a pending count and the
                    // same printer value as this ticket.
                    if (dependentItem.getShippingToPrinter() != 0 && dependentItem.getPrinter() == localPrinter) {
                        printer.addText(" \t" + dependentItem.getShippingToPrinter() + " x " + dependentItem.getPrintName() + "\n");
                        totalPrice += (dependentItem.getShippingToPrinter() * dependentItem.getPrice());

                        if(dependentItem.getPosNote(true) != null && !dependentItem.getPosNote(true).isEmpty()) {
                            printer.addText(" \t" + dependentItem.getPosNote(true) + "\n");
                        }
                    }
                }

                printer.setLeftAlign();
            }

            printer.setNormalFont();

            if(isActivePriceOfOrderOnTicket()) {
                printer.addText(
                        "Cena objednávky: " +
                                totalPrice + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            printer.endPaper();
            printer.cutPaper();
            printer.print(null);

            printer.finishPrintPrinter();

            // The helper reports a connection lost during printing only after finishing; turning
            // that into IOException makes the task return the error code and keep the counts.
            if (printer.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Reports the status code to the listener on the main thread.
            onExecuteListner.OrderPrinted(order, result, null);

        }
    }

    class sendItemToBoExecute extends AsyncTask<Long, String,  String> {
        private final Items item;

        public sendItemToBoExecute(Items item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            try {
                // Locked items are skipped, so only one upload per item runs; sendItemToBO unlocks
                // the item on every outcome.
                if (!item.isLocked()) {
                    item.setLocked(true);
                    item.save();

                    final JsonObject body = new JsonObject();
                    body.addProperty("name", item.getName());
                    body.addProperty("ean_code", item.getBarcode());
                    // A null price is sent as "", any other price as text.
                    body.addProperty("price", (item.getPrice() == null) ? "" : item.getPrice().toString());
                    body.addProperty("size", item.getSize());
                    body.addProperty("item_id", item.getSku());
                    // The item must have a tax; a missing one throws out of doInBackground.
                    body.addProperty("tax_id", item.getTax().getCloudId());
                    body.addProperty("unit_name", item.getUnit());
                    body.addProperty("weigh", item.isWeigh());

                    sendItemToBO(item, body);
                }
            } catch (SQLiteException ignore) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
        }
    }

    class sendDepositToBo extends AsyncTask<Long, String,  String> {
        private final Deposit deposit;

        public sendDepositToBo(Deposit deposit) {
            this.deposit = deposit;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.showNotificationIcon(7, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SavingInBackoffice), "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            dataItemsInInvoice.clear();

            // Deposit rows are loaded by the deposit's local id.
            List<DepositElement> allDeposits =
                    new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute();

            JSONObject orderItems    = new JSONObject();
            JSONObject orderInfo     = new JSONObject();
            JSONArray itemsArray = new JSONArray();

            try {
                orderInfo.put("type", deposit.getDepositType());
                // org.json's put removes the key when the value is null, so "employee_id" is left
                // out when no employee is logged in.
                orderInfo.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                orderInfo.put("name", deposit.getNote());
            } catch (JSONException ignore) { }

            // Elements that fail to serialize are skipped
            for (DepositElement engine : allDeposits) {
                try {
                    JSONObject details = new JSONObject();

                    details.put("id", engine.getElement().getCloudId());
                    details.put("note", engine.getNote());
                    details.put("quantity", engine.getAmount());
                    details.put("employee_id", ((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null);
                    itemsArray.put(details);
                } catch (JSONException ignore) { }
            }

            // Flagged before sending; sendDepositToBoRetrofit clears the flag only on err 0.
            deposit.setNeedSendToBo(true);
            deposit.save();

            final JsonObject body = new JsonObject();
            // Both parts travel as JSON text inside string fields, not as nested objects, so the
            // backoffice has to parse them again.
            body.addProperty("deposits", itemsArray.toString());
            body.addProperty("info", orderInfo.toString());


            sendDepositToBoRetrofit(deposit, body);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.cancelNotificationIcon(7);
        }
    }

    class sendDeprecationToBo extends AsyncTask<Long, String,  String> {
        private final Orders order;

        public sendDeprecationToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.showNotificationIcon(7, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SavingInBackoffice), "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            // The write-off is dated now, not at the time the order was created.
            order.setDate_of_created(System.currentTimeMillis());
            dataItemsInInvoice.clear();
            // All lines, dependent ones included, go into the document.
            List<ItemsInOrder> items =
                    new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();

            JSONObject orderItems    = new JSONObject();
            JSONObject orderInfo     = new JSONObject();
            JSONArray itemsArray = new JSONArray();

            try {
                orderInfo.put("type", order.getStatus());
                try {
                    orderInfo.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                } catch (ClassCastException ignore) {

                }
                orderInfo.put("name", order.getRealName());
            } catch (JSONException ignore) { }

            for (ItemsInOrder engine : items) {
                try {
                    JSONObject details = new JSONObject();

                    // A free line's id is null and, through org.json's put, is left out.
                    details.put("id", (engine.getItem() != null) ? engine.getItem().getCloud_id() : null);
                    details.put("note", engine.getNote());
                    details.put("quantity", engine.getAmount());
                    try {
                        details.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                    } catch (ClassCastException ignore) {

                    }

                    itemsArray.put(details);
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // A write-off never goes to EET, and it is queued for the backoffice before the
            // request is made.
            order.setNeed_send_to_eet(false);
            order.setNeed_send_to_bo(true);
            order.save();

            final JsonObject body = new JsonObject();
            body.addProperty("deposits", itemsArray.toString());
            body.addProperty("info", orderInfo.toString());

            sendDeprecationToBoRetrofit(order, body);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.cancelNotificationIcon(7);
        }
    }

    class PrintText extends AsyncTask<Long, String, Integer> {
        String text;
        public PrintText(String text) {
            this.text = text;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... objects) {
            try {
                // Uses the application's invoice printer rather than the host activity's, connects
                // it if needed, and prints the text as it is; onPostExecute ignores the status.
                PrintersHelper p = MyApplication.getInvoicePrinter();
                if (p == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }

                if (!p.isConnect()) {
                    try {
                        p.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }
                try {
                    p.startPrintPrinter();
                    p.addText(text);
                    p.endPaper();
                    p.cutPaper();
                    p.print(null);
                    p.finishPrintPrinter();
                } catch (EposException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            } catch (Exception e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            return STATUS_PRINTED_INVOICE_DONE;
        }

        @Override
        protected void onPostExecute(Integer status) {
        }
    }

    /**
     * Prints one of three documents depending on the order's flags: a simplified EET receipt, a
     * customer order ticket, or the full receipt with an optional copy. onlyPrint suppresses the
     * copy and the UpdateOrder call.
     */
    class PrintInvoiceAsync extends AsyncTask<Long, String, Integer> {
        Orders order;
        Boolean onlyPrint;
        public PrintInvoiceAsync(Orders in_order, boolean in_onlyPrint) {
            order = in_order;
            onlyPrint = in_onlyPrint;
        }

        protected void onPreExecute() {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.showStatus(order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_PRINT, "Účtenka " + order.getUuid());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... objects) {
            try {
                // date_of_paid holds milliseconds, as Date expects, despite the variable name.
                long unixSeconds = order.getDate_of_paid();
                Date date = new Date(unixSeconds);
                String formattedDate = new SimpleDateFormat("dd.MM yyyy HH:mm:ss").format(date);

                // Fills the shared static list with all of the order's lines, dependent ones
                // included.
                dataItemsInInvoice.clear();
                for (ItemsInOrder item : Base.this.getAllPINO(order)) {
                    dataItemsInInvoice.add(item);
                }

                PrintersHelper p = ((MainBackofficeActivity) context).getPrinterForInvoice();
                if (p == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }

                // A printer that is not connected is connected first; a failed connect ends the
                // task with the error code.
                if (!p.isConnect()) {
                    try {
                        p.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }

                try {
                    // Either a FIK or a PKP counts as an EET confirmation.
                    boolean hasFik = !order.getFik().isEmpty() || !order.getPkp().isEmpty();

                    // The simplified receipt is chosen only when no normal print is pending, EET
                    // is required, the order is marked simplified and a confirmation exists.
                    if (!order.isNeed_print() && order.getNeed_send_to_eet() && order.isEet_simplified() && hasFik) {
                        p.startPrintPrinter();
                        try {
                            // If the stored EET settings cannot be parsed, the simplified receipt
                            // is printed without them.
                            p.setSimplifyData(order, Base.this.getEETdata(), formattedDate);
                        } catch (JSONException e) {
                            p.setSimplifyData(order, null, formattedDate);
                        }
                        p.endPaper();
                        p.cutPaper();
                        p.print(null);
                        p.finishPrintPrinter();

                        if (p.isPrintFailed()) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }

                        // print the customer order ticket after the simplified receipt
                        if (order.isNeed_print_order_ticket()) {
                            try {
                                Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            printCustomerOrderTicket(p, dataItemsInInvoice, formattedDate);
                        }

                    } else if (!order.isNeed_print() && order.isNeed_print_order_ticket() ) {
                        printCustomerOrderTicket(p, dataItemsInInvoice, formattedDate);
                    } else if (order.isNeed_print()) {
                        // print main invoice
                        printData(p, dataItemsInInvoice, formattedDate);

                        // print invoice copy unless only printing
                        if (Base.this.isAllowCopyReceipt() && (!onlyPrint)) {
                            printData(p, dataItemsInInvoice, formattedDate);
                        }
                    }
                } catch (EposException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (JSONException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    io.sentry.Sentry.captureMessage(e.getMessage(), SentryLevel.INFO);
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            } catch (Exception e) {
                io.sentry.Sentry.captureException(e);
                return STATUS_PRINTED_INVOICE_ERROR;
            }

            return STATUS_PRINTED_INVOICE_DONE;
        }

        protected void printData(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, String formattedDate) throws EposException, PrinterHelperException, IOException, JSONException {
            // initial localization from app
            Localization localization = new Localization(context.getApplicationContext(), Base.this.getLanguageCode());

            Iterator<ItemsInOrder> data = dataItemsInInvoice.iterator();

            p.startPrintPrinter();

            if (Base.this.getBase().printLastOrderNumberOnReceipt() && order.getTable() != null) {
                p.setExtraLargeFont();
                p.setCenterAlign();
                p.setReverseBg();
                p.addText(" #" + order.getTable().getName() + " ");
                p.addText("\n\n");
                p.setResetBg();
            } else if (Base.this.getBase().printLastOrderNumberOnReceipt() && order.getShopid() > 0) {
                p.setExtraLargeFont();
                p.setCenterAlign();
                p.setReverseBg();
                p.addText(" #" + String.valueOf(order.getShopid()) + " ");
                p.addText("\n\n");
                p.setResetBg();
            }

            p.printStoreLogo();

            p.setNormalFont();
            p.addStoreHeader(localization);
            p.printStoreHeaderText();

            p.setLeftAlign();
            p.addText(formattedDate + "\n");

            p.setCenterAlign();
            p.addLineDash();

            p.setLeftAlign();
            if (data != null) {
                while (data.hasNext()) {
                    p.addItem(data.next(), Base.this.getCurrencyMode(), Base.this.isAllowPrintNoteToReceipt(), localization, Base.this.getBase().isReceiptFullName());
                }
            }

            p.addOrderDiscount(order);

            p.addOrderTotal(localization, Base.this.getCurrencyMode(), order);

            p.addReceivedInfo(order, Base.this.getBase(), localization);

            // Tax section
            if (Base.this.getBase().isVatPayer() || order.hasTax()) {
                p.addTaxRecapitulation(order, localization);
            }

            // print bill number id
            p.addText(localization.getModel().getBill() + ": " + order.getName() + "\n");

            // print served by
            p.addEmployeeInfo(localization.getModel().getServedBy(), order);

            // print invoice id
            p.addInvoiceId(localization.getModel().getReceiptNumber(), order, Base.this.getBase());

            if (order.getCustomer() != null && order.getCustomer().getCredit() > 0) {
                p.addCustomerCredit(order, localization);
            }

            // print payment details for each received payment
            List<PaymentsInOrders> paymentOrder = new Select().
                from(PaymentsInOrders.class).
                where("received_amount != 0 AND orders=?", order.getId()).
                execute();

            for (PaymentsInOrders item : paymentOrder) {
                switch ((int) item.getPayment().getCloudId()) {
                    case 3:
                        // print QR invoice if payment should have IBAN
                        if (item.getPayment().printQrCode() && !item.getPayment().getIban().isEmpty() && !item.getReversal()) {
                            p.addInvoiceQrCode(item, localization, Base.this.getBase());
                        }
                        break;
                    case 5:
                    case 6:
                    case 10:
                        p.addPaymentCardInfo(item, localization);
                        break;
                    case 12:
                    case 13:
                        p.addGPEPaymentInfo(item);
                        break;
                    case 15: // ComGate
                    case 31:
                        if (!item.getReversal()) {
                            p.addPaymentCardComgateInfo(item);
                        }
                        break;
                    case 16:
                        p.addGPTomPaymentCardInfo(item);
                        break;
                    case 30: // Teya
                        if (item.getAuthorization_code() != null)
                            p.addTeyaPaymentCardInfo(item, localization);
                        break;
                }
            }

            // Fiskaly QR code
            if (Base.this.getBase().isFiskalyReady() && !order.getFiskalyQRCode().isEmpty()) {
                QRCodeWriter barcodeWriter = new QRCodeWriter();
                try {
                    BitMatrix bitMatrix = barcodeWriter.encode(order.getFiskalyQRCode(), BarcodeFormat.QR_CODE, 256,256);
                    int height = bitMatrix.getHeight();
                    int width = bitMatrix.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int i = 0; i < width; i++) {
                        for (int j = 0; j < height; j++) {
                            bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    p.addImage(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            p.addFooterText();

            // add our powered by
            p.addPoweredBy(localization);

            p.addFooterImage();


            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();

            if (p.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        protected void printCustomerOrderTicket(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, String formattedDate) throws EposException, PrinterHelperException, IOException {
            String id;
            Iterator<ItemsInOrder> data = dataItemsInInvoice.iterator();
            p.startPrintPrinter();

            if (order.getTable() != null) {
                id = order.getTable().getName();
            }
            else {
                id = String.valueOf(order.getShopid());
            }

            // last table number/shopId
            p.setExtraLargeFont();
            p.setCenterAlign();
            p.setReverseBg();
            p.addText(" #" + id + " ");
            p.addText("\n\n");
            p.setResetBg();

            p.setNormalFont();

            // order items list
            p.setLeftAlign();
            if (data != null) {
                while (data.hasNext()) {

                    ItemsInOrder item = data.next();
                    String name = item.getName();
                    if (name.length() > 24) { name = name.substring(0, 24); }

                    String amount = item.getAmount() == (int) item.getAmount() ? String.valueOf((int) item.getAmount()) : String.valueOf(item.getAmount());
                    p.addText(name + "  " + amount + "x" + "\n");
                }
            }
            p.setCenterAlign();
            p.addLineDash();

            // time of print bon
            p.setLeftAlign();
            p.addText(formattedDate + "\n");
            if (order.getInvoiceId() != null && !order.getInvoiceId().isEmpty()) {
                p.addText(order.getInvoiceId() + "\n");
            }

            // print footer text
            p.addFooterText();
            p.addFooterImage();

            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();
            if (p.isPrintFailed()) {
                throw new IOException("Tisk bonu selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status != STATUS_PRINTED_INVOICE_ERROR) {
                order.setNeed_print(false);
                order.setNeed_print_order_ticket(false);
                order.setEet_simplified(false);
                order.save();
            }

            if (!onlyPrint) {
                onExecuteListner.UpdateOrder(order);
            }

            MyApplication app = (MyApplication) context.getApplicationContext();
            app.cancelStatus(order.getId().intValue());
        }
    }

    class PrintToBarAsync extends AsyncTask<Orders, String, Integer> {
        private final Orders order;
        private final int number;

        public PrintToBarAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        protected void onPreExecute() {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.showStatus(order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_BAR, "Účtenka " + order.getUuid());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... objects) {
            PrintersHelper p;

            ArrayList<ItemsInOrder> dataItemsInBar = new ArrayList<ItemsInOrder>();
            dataItemsInBar.clear();
            List<ItemsInOrder> barArray = new Select().from(ItemsInOrder.class).where("orders = ?",
                order.getId()).where("dependent_item IS NULL").execute(); // dependent is loaded later on printData
            for (ItemsInOrder item : barArray){
                if(item.getShippingToPrinter() != 0 && item.getPrinter() == 2){
                    dataItemsInBar.add(item);
                }
            }

            if (dataItemsInBar.size() > 0) {
                p = ((MainBackofficeActivity) context).getPrinterForBar();
                if (p == null) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }
                if (p.isCloud()) {
                    return STATUS_PRINTED_TO_BAR_CLOUD;
                }

                try {
                    // BAR BON
                    printData(p, dataItemsInBar, 2);

                    // wait between prints
                    try {
                        Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // print a copy on the invoice printer
                    if (Base.this.isAllowCopyBon()) {

                        p = ((MainBackofficeActivity) context).getPrinterForInvoice();
                        if (p == null) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }
                        if (p.isCloud()) {
                            return STATUS_PRINTED_INVOICE_CLOUD;
                        }

                        printData(p, dataItemsInBar, 2);

                        // wait between prints
                        try {
                            Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // reset shipping count to zero
                    for (ItemsInOrder item : dataItemsInBar) {
                        item.setShippingToPrinter(0);
                        item.save();
                    }

                    // store order number
                    order.setShopid(number);
                    order.save();

                    return STATUS_PRINTED_TO_BAR_DONE;
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                } catch (EposException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_BAR_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }
            } else {
                return STATUS_PRINTED_TO_BAR_NOINIT;
            }
        }

        protected void printData(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, int printerNum) throws EposException, PrinterHelperException, IOException {
            p.startPrintPrinter();

            p.addText("\n\n\n\n");

            // order number
            p.setExtraLargeFont();
            p.setCenterAlign();
            p.setReverseBg();
            p.addText(" #" + String.valueOf(number) + " ");
            p.addText("\n\n");
            p.setResetBg();

            p.setLeftAlign();
            p.setLargeFont();

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            p.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            p.addText(context.getResources().getString(R.string.OrderTime) + ": " + dateFormat.format(new Date()) + "\n");
            if (order.getEmployee() != null) {
                p.addText(context.getResources().getString(R.string.servedBy) + ": " + order.getEmployee().getFirstname() + "\n");
            }
            if (order.getCustomer() != null) {
                p.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }

            if (order.getTable() != null) {
                p.addText(context.getResources().getString(R.string.Table) + ": " + order.getTable().getName() + "\n");
            }

            p.addLineDash();

            p.setLeftAlign();

            double orderPrice = 0f;

            for (ItemsInOrder item: dataItemsInInvoice) {
                p.addText(item.getShippingToPrinter() + " x \t" + item.getPrintName() + "\n");
                orderPrice += (item.getShippingToPrinter() * item.getPrice());


                if (item.getPosNote(true) != null && !item.getPosNote(true).isEmpty())
                    p.addText(" \t" + item.getPosNote(true) + "\n");

                // add to order all depending items
                List<ItemsInOrder> dItems = new Select().from(ItemsInOrder.class).where("dependent_item = ?",
                    item.getId()).execute();
                for (ItemsInOrder depItem : dItems){
                    if (depItem.getShippingToPrinter() != 0 && depItem.getPrinter() == printerNum) {
                        p.addText(" \t" + depItem.getShippingToPrinter() + " x " + depItem.getPrintName() + "\n");
                        orderPrice += (depItem.getShippingToPrinter() * depItem.getPrice());

                        if (depItem.getPosNote(true) != null && !depItem.getPosNote(true).isEmpty())
                            p.addText(" \t" + depItem.getPosNote(true) + "\n");
                    }
                }

                p.setLeftAlign();
            }

            p.setNormalFont();

            if (Base.this.isActivePriceOfOrderOnTicket()) {
                p.addText("Cena objednávky: " + orderPrice + " " + Base.this.getCurrencyMode().getCurrency_symbol() + "\n");
            }

            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();

            if (p.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            onExecuteListner.OrderPrinted(order, status, null);
        }
    }

    /**
     * Tiskneme účtenku --> kontrolní účtenka
     */
    class PrintCheck extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintCheck(Orders o) {
            this.order = o;
        }

        protected void onPreExecute() {
            if(isNotFastCharge()) {
                //this means that it is not the "rychla platba"
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {

            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());

            long timeStamp = this.order.getDate_of_last_changed();
            Date date = new Date(timeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateCreate = dateFormat.format(date);

            dataItemsInInvoice.clear();
            //select products from each order, add them to list, and print that list
            for(ItemsInOrder pino:getAllPINO(this.order)){
                dataItemsInInvoice.add(pino);
            }

            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    /* Header Logo */
                    printerHelper.printStoreLogo();

                    /* Store Info */
                    printerHelper.setLargeFont();
                    printerHelper.addText(localization.getModel().getCheckBill() + "\n");

                    printerHelper.setNormalFont();
                    printerHelper.addLineDash();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();

                    printerHelper.setLeftAlign();
                    printerHelper.addText(dateCreate + "\n");

                    printerHelper.setCenterAlign();
                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addItem(element, getBasedCurrency(), isAllowPrintNoteToReceipt(), localization, getBase().isReceiptFullName());
                        }
                    }

                    //discount can be given for the whole ticket
                    printerHelper.addOrderDiscount(this.order);
                    printerHelper.addOrderTotal(localization, getCurrencyMode(), this.order);

                    //Show tax recapitulation only if user is vat payer or the order has tax
                    if(getBase().isVatPayer() || order.hasTax()){
                        printerHelper.addTaxRecapitulation(this.order, localization);
                    }

                    //bill label with the order name
                    printerHelper.addText(localization.getModel().getBill()+": " + this.order.getName() + "\n");

                    //Server name, cashier name...
                    printerHelper.addEmployeeInfo(localization.getModel().getServedBy(),this.order);

                    printerHelper.addFooterText();

                    //add powered-by info
                    printerHelper.addPoweredBy(localization);

                    printerHelper.addFooterImage();

                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException | IOException | PrinterHelperException exception) {
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onPostExecute(Integer i) {
            if(i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();
        }
    }

    class PrintCheckShort extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintCheckShort(Orders o) {
            super();
            order = o;
        }

        protected void onPreExecute() {
            if(isNotFastCharge()) {
                //this means that it is not the "rychla platba"
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {
            double price = 0.0;

            dataItemsInInvoice.clear();
            //select products from each order, add them to list, and print that list
            for(ItemsInOrder pino:getAllPINO(order)){
                dataItemsInInvoice.add(pino);
            }

            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    printerHelper.addText("\n\n");
                    printerHelper.setLargeFont();
                    printerHelper.setLeftAlign();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    String time = dateFormat.format(new Date());
                    printerHelper.addText(context.getResources().getString(R.string.OrderTicket) + ": " + order.getName() + "\n");
                    printerHelper.addText(context.getResources().getString(R.string.OrderTime) + ": " + time + "\n");

                    if (order.getCustomer() != null) {
                        printerHelper.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
                    }

                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addText(element.getAmount() + "x " + element.getName() + "\n");
                            price = (price+element.getAmount()*element.getPrice());

                            if(element.getNote() != null){
                                printerHelper.addText(" \t \t "+ element.getNote()+"\n");
                            }
                        }
                    }

                    printerHelper.setNormalFont();

                    if(isActivePriceOfOrderOnTicket()) {
                        printerHelper.addText("Cena objednávky: " +price+" "+ getCurrencyMode().getCurrency_symbol() + "\n");
                    }

                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException exception) {
                    return 0;
                }catch (IOException exception){
                    return 0;
                }catch (PrinterHelperException exception){
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onPostExecute(Integer i) {
            if(i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();
        }
    }

    /**
     * Tiskne skladový doklad (odpis, naskladnění, inventura)
     */
    class PrintDeprecated extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintDeprecated(Orders o) {
            this.order = o;
        }

        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.PrintStock));
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(12, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintStock), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {

            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());

            long timeStamp = this.order.getDate_of_last_changed();
            Date date = new Date(timeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateCreate = dateFormat.format(date);

            dataItemsInInvoice.clear();

            for(ItemsInOrder pino:getAllPINO(this.order)){
                dataItemsInInvoice.add(pino);
            }

            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    printerHelper.setLargeFont();

                    switch(order.getStatus()) {
                        case 11 : printerHelper.addText("Naskladnění\n"); break;
                        case 10 : printerHelper.addText("Odpis\n"); break;
                        case 12 : printerHelper.addText("Inventura\n"); break;
                    }

                    printerHelper.setNormalFont();
                    printerHelper.addLineDash();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();

                    printerHelper.setLeftAlign();

                    printerHelper.addText(dateCreate+"\n");

                    printerHelper.setCenterAlign();
                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addItemWithNote(element, localization);
                        }
                    }

                    printerHelper.addOrderDiscount(this.order);
                    printerHelper.addOrderTotal(localization, getBasedCurrency(), this.order);

                    printerHelper.addEmployeeInfo(localization.getModel().getServedBy(),this.order);

                    if(order.getStatus() == 12){
                        printerHelper.addText("Dokončete inventuru v Backoffice\n");
                    }

                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException exception) {
                    exception.printStackTrace();
                    return 0;
                }catch (IOException exception){
                    exception.printStackTrace();
                    return 0;
                }catch (PrinterHelperException exception){
                    exception.printStackTrace();
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onPostExecute(Integer i) {
            if (i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(12);
            pDialog.dismiss();
        }
    }

    class PrintFeedPaper extends AsyncTask<Long, String, Integer> {
        boolean header;
        int lines;
        public PrintFeedPaper(boolean header, int radky) {
            this.header = header;
            this.lines = radky;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {
            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();

            if(printerHelper == null)
                return STATUS_PRINTED_INVOICE_ERROR;

            if (!printerHelper.isConnect()) {
                try {
                    printerHelper.connect();
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            }

            Iterator itr = dataItemsInInvoice.iterator();

            try {
                printerHelper.startPrintPrinter();

                if(header){
                    Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());
                    printerHelper.printStoreLogo();
                    printerHelper.setNormalFont();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();
                }

                for(int i=0; i<lines; i++){
                    printerHelper.newline();
                }

                printerHelper.endPaper();
                printerHelper.cutPaper();
                printerHelper.print(null);
                printerHelper.finishPrintPrinter();

            } catch (EposException exception) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }catch (IOException exception){
                return STATUS_PRINTED_INVOICE_ERROR;
            }catch (PrinterHelperException exception){
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            return STATUS_PRINTED_INVOICE_DONE;
        }

        protected void onPostExecute(Integer check) {
        }
    }
}
