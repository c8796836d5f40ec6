/*
 * Central table of app-wide values: base URLs for the back office and payment services, fragment
 * tags, request and dialog codes, and numeric codes for printers, statuses, notifications, payment
 * methods, transport modes and units. Most entries are compile-time constants. A few plain static
 * fields can be changed at runtime and are shared by the whole process, including an auth token
 * held behind a static getter and setter. Several groups reuse the same small integers, so a code
 * has meaning only together with the group it is read from.
 */
package cz.welrario.pos;

/**
 * Class Constant
 * Definice konstantnich hodnot
 */

public class Constant {

    /**
     * Unlike the final constants, these two are mutable and process-wide; a write is seen by every
     * other reader of the field.
     */
    public static int ITEM_GRID_LAYOUT_MOVE = 0;
    public static int INT_PRODUCT_LAYOUT_WIDTH = 190;

    // Aktivity
    public static final int MENU_ITEM_CASHDESK = 1;
    public static final int MENU_ITEM_AUTOUPDATE = 23;

    // API
    public static final String BACKOFFICE_API = "https://backoffice1.pos-vendor.example/";

    // API Calls
    public static final String BACKOFFICE_API_V2 = "https://api.pos-vendor.example/";
    /**
     * Holds the same URL as the production value below, so switching between the two changes
     * nothing.
     */
    public static final String BACKOFFICE_DEBUG = "https://api.pos-vendor.example/";
    /**
     * BaseController passes this as the Retrofit base URL, which must end with a slash for
     * relative endpoint paths to resolve.
     */
    public static final String BACKOFFICE_URL = "https://api.pos-vendor.example/";
    public static final String ADMIN_API_DEBUG = "https://admin-api.pos-vendor.example/";
    public static final String ADMIN_API_URL = "https://admin-api.pos-vendor.example/";
    /**
     * Live and sandbox base URLs for an external payment API; both share the same versioned path.
     */
    public static final String QERKO_URL = "https://qerko.com/api/v2/pos/";
    public static final String QERKO_SANDBOX_URL = "https://sandbox.qerko.com/api/v2/pos/";
    public static final String COMGATE_PASSWORD = "<COMGATE_PASSWORD>";

    // #DEBUG ONLY#
    public static final String COMGATE_PASSWORD_DEBUG = "<COMGATE_PASSWORD>";

    // Fragmenty
    public static final String FRAGMENT_SHIFTS = "ShiftsFragment";
    /**
     * Fragment tags are compared as exact strings, so renaming one breaks lookups of a fragment
     * already added under the old tag.
     */
    public static final String FRAGMENT_CASHDESK = "CashdeskFragment";
    public static final String FRAGMENT_REPORT = "SalesFragment";
    public static final String FRAGMENT_TRANSACTIONS = "TransactionFragment";
    public static final String FRAGMENT_TRANSACTIONS_DETAIL = "TransactionDetailFragment";
    public static final String FRAGMENT_HARDWARE = "HardwareFragment";
    public static final String FRAGMENT_BACKOFFICE = "BackofficeFragment";
    public static final String FRAGMENT_BROWSER = "WebBrowser";
    public static final String FRAGMENT_HELP = "HelpFragment";
    public static final String FRAGMENT_LOGINEMP = "LoginEmployeeFragment";
    public static final String FRAGMENT_ITEMS = "ItemsFragment";
    public static final String FRAGMENT_ORDERS = "OrdersFragment";
    public static final String FRAGMENT_WAREHOUSE = "WarehouseFragment";
    public static final String FRAGMENT_WAREHOUSE_OVERVIEW = "WarehouseOverviewFragment";

    // Tridy pro kalkulacku
    public static final int ID_POS_LAYOUT_CALC = 9999997;
    /**
     * Fixed view ids for calculator and special layout buttons, all within 9999990 to 9999999.
     */
    public static final int ID_POS_LAYOUT_OPTIONAL_ITEM = 9999996;
    public static final int ID_POS_LAYOUT_BUTTON_NEW = 9999999; // Page Add Button
    public static final int ID_POS_LAYOUT_BUTTON_TAB_NEW = 9999990; // Add Pos Layout Tab
    public static final int ID_POS_LAYOUT_BUTTON_BACK = 9999998;    // Button pro listovani zpet

    // Konstanta pro zjisteni, z ktereho dialogu byl dany vysledek
    public static final int DIALOG_ERROR_SAVE = 1;
    public static final int DIALOG_ERROR_API = 2;
    public static final int DIALOG_INFO = 4;
    public static final int DIALOG_ERROR_PRINTER = 4;

    // Konstanty pro printer
    public static final int PRINTER_RECEIPT = 1;
    /**
     * Printer role codes are separate from the connection types below, and the two groups overlap
     * in value: 1 is both PRINTER_RECEIPT and USB_PRINTER.
     */
    public static final int PRINTER_KITCHEN = 2;
    public static final int PRINTER_BAR = 3;
    public static final int PRINTER_LABEL = 4;

    // Konstanty pro typ tisku
    public static final int CLOUD_PRINTER = 0;
    public static final int USB_PRINTER = 1;
    public static final int WIFI_PRINTER = 2;
    public static final int BLUETOOTH_PRINTER = 3;
    /**
     * LAN takes 5; the value 4 is not used in this connection-type group.
     */
    public static final int LAN_PRINTER = 5;

    public static final int CD_PDTFT = 1;

    // Konstanty pro datum
    public static final String DATE_WELRARIO = "yyyy-MM-dd HH:mm:ss";

    // Konstanty pro ovladani komunikace s backofficem
    public static final int UPDATE_STATUS = 1;
    public static final int DELETE_STATUS = 2;

    // Konstanty pro ovladani notifikace
    public static final String INTENT_RDM_RESET = "android.intent.action.RDM_RESET";
    /**
     * Intent action strings in the android.intent.action namespace; senders and receivers must use
     * exactly these strings to match.
     */
    public static final String INTENT_RDM_COMMAND = "android.intent.action.RDM_COMMAND";
    public static final String INTENT_FCM_ITEM = "android.intent.action.PULL_ITEM";
    public static final String INTENT_FCM_CUSTOMER = "android.intent.action.PULL_CUSTOMER";
    public static final String INTENT_FCM_ORDER = "android.intent.action.PULL_ORDER";
    public static final String INTENT_FCM_ELEMENT = "android.intent.action.PULL_ELEMENT";
    public static final String INTENT_FCM_PARTIAL_UPDATE = "android.intent.action.PARTIAL_UPDATE";
    public static final String INTENT_FCM_PARTIAL_FORCE_UPDATE = "android.intent.action.PARTIAL_FORCE_UPDATE";
    public static final String INTENT_FCM_SYNC = "android.intent.action.SYNCPOS";
    public static final String INTENT_FCM_ORDER_RECEIPT = "android.intent.action.PRINT_ORDER_RECEIPT";

    public static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    /**
     * Status codes run from 0 to 8, skipping 5, and STATUS_REMOVE stands apart at 99.
     */
    public static final int STATUS_DRAFT = 0;
    public static final int STATUS_PAID = 1;
    public static final int STATUS_ORDER = 2;
    public static final int STATUS_RETURN = 3;
    public static final int STATUS_CANCEL = 4;
    public static final int STATUS_ON_DELIVERY = 6;
    public static final int STATUS_NEED_APPROVED = 7;
    public static final int STATUS_PENDING = 8;
    public static final int STATUS_REMOVE = 99;
    public static final int STATUS_CREATE = 0;

    /**
     * Warehouse statuses use 13 to 15, clear of the status values above.
     */
    public static final int STATUS_WAREHOUSE_STOCKING = 13;
    public static final int STATUS_WAREHOUSE_INVENTORY = 14;
    public static final int STATUS_WAREHOUSE_DEPRECATION = 15;

    //Konstanty pro priznak zobrazeni na ktere tiskarne bude zobrazen dany produkt kategorie atp.
    public static final int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    /**
     * Kitchen print flags use 1 to 4, one value per outcome.
     */
    public static final int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static final int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;
    public static final int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;

    // Notifikace
    public static final int STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE = 1;
    /**
     * Notification codes skip 9 and 11 to 19, with STATUS_NOTIFICATION_UPDATE at 20.
     */
    public static final int STATUS_NOTIFICATION_GET_INVOICE_ID = 2;
    public static final int STATUS_NOTIFICATION_GET_EET = 3;
    public static final int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static final int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    public static final int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    public static final int STATUS_NOTIFICATION_SEND_INVOICE_BY_EMAIL = 7;
    public static final int STATUS_NOTIFICATION_WORK_WITH_TRANSACTION = 8;
    public static final int STATUS_NOTIFICATION_UPDATE_POS_LAYOUT = 10;
    public static final int STATUS_NOTIFICATION_UPDATE = 20;

    //Konstanty pro rezervacni kredity
    public static final int LIABILITY_TENDER_DEPOSIT = 1;
    public static final int LIABILITY_TENDER_CREDIT = 2;
    public static final int LIABILITY_TENDER_EET_POUZIT_ZBOZI = 3;
    public static final int LIABILITY_TENDER_CONTAINER = 6;

    // Platebni metody
    public static final int PAYMENT_CASH = 1; // default payment method - Cash
    /**
     * Payment codes are not in declaration order: PAYMENT_CASH_ON_DELIVERY is 4, PAYMENT_QR_PLATBA
     * is 25 and PAYMENT_GIFT_CARD is 29, while 24 and 26 to 28 are unused.
     */
    public static final int PAYMENT_EXTERNAL_CARD = 2; // external card not linked to backoffice
    public static final int PAYMENT_INVOICE = 3;
    public static final int PAYMENT_POS = 5; //internal card reader linked to backoffice
    public static final int PAYMENT_SUMUP = 6; // external card reeader
    public static final int PAYMENT_CREDIT = 7; //credit
    public static final int PAYMENT_DAMEJIDLO = 8;
    public static final int PAYMENT_PAIDBYESHOP = 9; // Paid by e-shop
    public static final int PAYMENT_WELRARIO_PAY = 10; // Welrario pay
    public static final int PAYMENT_CASH_ON_DELIVERY = 4; // Dobirka
    public static final int PAYMENT_WOLT = 11;
    public static final int PAYMENT_GPE = 12;
    public static final int PAYMENT_CSOB = 13;
    /**
     * Derived as -1 × PAYMENT_CSOB = -13, the only negative payment code, so a reversal is told
     * apart by its sign.
     */
    public static final int PAYMENT_CSOB_REVERSAL = (-1) * PAYMENT_CSOB;
    public static final int PAYMENT_DAMEJIDLO_CASH = 14;
    public static final int PAYMENT_COMGATE = 15;
    public static final int PAYMENT_QR_PLATBA = 25;
    public static final int PAYMENT_GPTOM = 16;
    public static final int PAYMENT_QERKO = 17;
    public static final int PAYMENT_DEPRECATED = 18;
    public static final int PAYMENT_MYPOS = 19;
    public static final int PAYMENT_BOLT = 20;
    public static final int PAYMENT_CVAK = 21;
    public static final int PAYMENT_STRAVENKY = 22;
    public static final int PAYMENT_QRPLATBA = 23;
    public static final int PAYMENT_GIFT_CARD = 29;

    // Prepravy objednavky
    public static final int TRANSPORT_TAKEAWAY = 1;
    /**
     * Order transport modes use 1 to 3.
     */
    public static final int TRANSPORT_LOCAL_DELIVERY = 2;
    public static final int TRANSPORT_SHIPPING = 3;

    // Velikosti
    public static final int UNIT_KILOGRAM = 1;
    /**
     * Unit codes 1 to 5; mass and volume each have two codes at different scales.
     */
    public static final int UNIT_LITR = 2;
    public static final int UNIT_MILILITR = 3;
    public static final int UNIT_GRAM = 4;
    public static final int UNIT_PCS = 5;

    public static final int PRINT_KITCHEN = 1;
    public static final int PRINT_BAR = 2;
    /**
     * ISO 4217 numeric code for the Czech koruna.
     */
    public static final int ISO_CZK = 203;
    public static final int DEMO_ACCOUNT_USER_ID = 87; // DEMO ACCOUNT

    // Cisla pro jednotlive poustene aktivity
    public static final int RC_SIGN_IN = 555;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they need to be
     * distinct only among requests from the same caller.
     */
    public static final int SUMUP_REQUEST_CODE_LOGIN = 1;
    public static final int SUMUP_REQUEST_CODE_PAYMENT = 2;
    public static final int SUMUP_REQUEST_CODE_PAYMENT_SETTINGS = 3;
    public static final String SUMUP_AFFILATE_KEY = "<SUMUP_AFFILIATE_KEY>";
    public final static int REQUEST_CODE_SUNMI_SCAN = 55;

    //konstantu pro obrazky v taby
    public static final int CAMERA_REQUEST_FOR_TABS = 1196;
    /**
     * Image request codes 1196 to 1199 separate camera from gallery picks, for tab images or for
     * button images.
     */
    public static final int PICK_IMAGE_FOR_TABS = 1197;

    //konstantu pro obrazky ve tlacitkach do pokladny
    public static final int CAMERA_REQUEST_FOR_BUTTON = 1198;
    public static final int PICK_IMAGE_FOR_BUTTON = 1199;

    /**
     * Mutable field starting at the same value as the final constant below; a write changes only
     * this field.
     */
    public static String pref_url_cdn = "https://cdn.pos-vendor.example/images/content-size/";
    public static final String PREF_URL_CDN_CONTENT_SIZE = "https://cdn.pos-vendor.example/images/content-size/";

    /**
     * Process-wide token held only in memory; getAuthToken returns null until setAuthToken runs.
     * BaseController reads its token from preferences, not from here.
     */
    protected static String auth_token;
    public static String getAuthToken() { return auth_token; }
    public static void setAuthToken(String auth_token) {
        Constant.auth_token = auth_token;
    }
}
