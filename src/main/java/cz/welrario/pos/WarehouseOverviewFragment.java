/*
 * Runs a warehouse screen of the back office. Elements are picked from a library of product
 * buttons, which is a category column plus grid on tablets and one recycler with tabs on phones.
 * Picked elements are either shown with their stock details or added as lines of an open Deposit.
 * The "type" argument selects the mode: a null STATUS_WAREHOUSE means overview only, and the other
 * modes open or resume a Deposit of that type through openOrder and keep its DepositElement rows
 * in the database. The library views display btnkeeper, which fillItemsBox, the search listener
 * and barcodeCheck rebuild before setDataAdapter or setNewData rebinds the adapters. Each line
 * edit is saved first and then initViewIII reloads the list from the database; the confirm button
 * adjusts element quantities and hands the deposit to closeOrder for syncing. Many view and
 * adapter fields are static, so they are shared by every instance of the fragment.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.DepositListRecyclerView;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PrintLabelDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementButton;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives callbacks from the amount dialog, the phone item adapter, the barcode-not-found dialog,
 * the deposit list adapter, Base and the label dialog. That is why most of the empty interface
 * methods below exist.
 */
public class WarehouseOverviewFragment extends BaseItemFragment implements ItemAmountDialog.ItemAmountDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, DepositListRecyclerView.CashdeskFragment, Base.BaseInterface, PrintLabelDialog.PrintLabelDialogListener {

    /**
     * Used both as tab tags and as tab positions on phones. The library tab is always added first
     * and the order tab second, so tag and position agree.
     */
    private final int TAB_CASHDESK_LIBRARY = 0;
    private final int TAB_CASHDESK_ORDER = 1;
    TextView activeTab = null;
    protected TextView invoiceListEmptyview;
    private TextView itemInCartAddNote;
    private TextView itemInCartAddDiscount;
    PaymentOptionsAdapter paymentOptionsAdapter;
    private EditText itemInCartAmount;
    /**
     * Widths in dp. Defaults are replaced from shared preferences in onCreateView, and initView
     * subtracts them from the display width in dp to size the product grid.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 290;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;

    private SharedPreferences prefs;
    static final Handler handler = new Handler();
    static TimerTask mTimerTask;
    static Timer t = new Timer();
    long timeInMillisecondsWNR = 0L;
    long timeSwapBuffWNR = 0L;
    long updatedTimeWNR = 0L;
    protected Button gotopayTablet;
    static Button btn_ean_tablet;
    protected Button btn_clear_tablet;
    protected Button btn_reason;
    static TextView customer_tablet;

    /**
     * True while the library shows the contents of one category or a list of search or barcode
     * matches rather than the top level. setDataAdapter picks the back-button icon from it.
     */
    static boolean subcategory = false;
    /**
     * Cloud id of the category currently selected in the tablet category column. A value of 0
     * means none is selected, and tapping the selected category again resets it to 0.
     */
    static long activeCat = 0;

    private boolean emailTransactions;
    private boolean printTransactions;
    public LoadingDialog pDialog;
    TabLayout tabLayout;
    private int cashdesk_calc_type;
    private int[] positions;
    private String bufferDiscount;
    private String bufferMultiple;
    private String bufferPrice;
    private static ItemsInOrder cashdesk_calc_vio = null;
    private static ItemsInOrder cashdesk_optional_vio = null;
    private Base base;
    /**
     * The open deposit whose lines are being edited, or null when none is open.
     * CheckBeforeAddDataToCart opens one on demand, and FinishOrder and FinishTransaction set it
     * back to null.
     */
    private Deposit deposit = null;
    /**
     * Entries currently shown in the product grid or recycler. Click positions from the adapters
     * index straight into this list, so it must be rebuilt before the adapter is rebound.
     */
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    /**
     * Category entries for the tablet category column, rebuilt from base.getElementCategories() on
     * each onResume.
     */
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    private boolean salesLayout = true;
    static ArrayList<String> tableCategoriesString = new ArrayList<>();
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    static JSONParser jParser = new JSONParser();
    static int idItem = 0;
    static double orderDiscountAmount = 0.0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    /**
     * Static, so a newer instance replaces it. onDestroyView only clears it when it still belongs
     * to the view being destroyed.
     */
    static View rootView = null;
    static String barcode = "";
    private DepositElement itemCurrentlyEditable = null;
    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;
    static GridView gridviewItems;
    static RecyclerView gridviewItemsMobile;
    static ListView categoryItems;
    private FloatingActionButton fabBack = null;
    static RecyclerView invoiceListview;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;

    private static RecyclerView mRecyclerView;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    BarcodeNotFoundDialog barcodeNotFoundDialog;

    static DepositListRecyclerView invoiceListAdapter;
    static GridViewAdapterItems gridviewAdapterItems;
    static ButtonsTabletAdapter tableGridviewAdapterItems;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    static SearchView searchView;
    static Menu menu;
    /**
     * Null in overview mode, in which openOrder refuses to open a deposit. Otherwise it is the
     * deposit type used to find or create the open deposit and to choose how handlerGoToPay
     * changes element quantities.
     */
    private Integer STATUS_WAREHOUSE = null;
    private int typeOfLayout;

    /**
     * The same list object is passed to invoiceListAdapter, so initViewIII can clear and refill it
     * in place and then notify the adapter.
     */
    protected ArrayList<DepositElement> dataItemsInInvoice = new ArrayList<DepositElement>();
    protected ArrayList<Element> elements = new ArrayList<>();
    /**
     * Holds the element between the PrintLabel button in the info dialog and
     * onPrintLabelConfirmed. It is set back to null after each print request.
     */
    protected Element selectedElementForPrint;
    /**
     * Copied into the note of every new deposit line by addVariantToOrder. The reason dialog also
     * writes it into every existing line of the open deposit. It is not cleared by resetData, so
     * it carries over to the next deposit.
     */
    protected String reason = "";

    protected RecyclerTouchListener touchListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the menu first so that repeated calls do not stack a second search item on top of
        // the first.
        menu.clear();
        MenuInflater mInflater = inflater;
        mInflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);

        searchView = (SearchView) searchItem.getActionView();
        searchView.clearFocus();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // Phones start with the search collapsed to an icon to save toolbar space, while tablets
        // show the field expanded.
        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Any non-empty text replaces the library with up to 100 matching elements. Empty
                // text restores the top-level library.
                if (newText.length() > 0) {
                    // Strips diacritics so the text can match the ascii columns. NFD splits a
                    // letter such as "é" into "e" plus a combining accent, and the regex then
                    // removes every non-ASCII character, so "café" becomes "cafe".
                    newText = Normalizer.normalize(newText, Normalizer.Form.NFD);
                    Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
                    newText = pattern.matcher(newText).replaceAll("");

                    List<ElementButton> elementList = new ArrayList<>();
                    List<Element> elementsDB;

                    if (newText != null) {
                        // The left join lets an element match through its own ascii column even if
                        // it has no Items row. groupBy("e.id") keeps an element from appearing
                        // once per matching item.
                        elementsDB = new Select("e.*")
                                .from(Element.class).as("e")
                                .leftJoin(Items.class).as("i").on("e.id = i.element")
                                .where("(i.ascii LIKE ? OR e.ascii LIKE ?)", "%" + newText + "%", "%" + newText + "%")
                                .groupBy("e.id")
                                .limit(100)
                                .execute();

                    } else {
                        elementsDB = new Select().from(Element.class)
                                .limit(100)
                                .execute();
                    }


                    if (elementsDB.size() > 0) {
                        elementList = new ArrayList<>();

                        for (Element e : elementsDB) {
                            ElementButton element_dialog = new ElementButton();
                            element_dialog.setCloud_id(e.getCloudId());
                            element_dialog.setColor(e.getColor());
                            element_dialog.setName(e.getName());
                            element_dialog.setElement(e);
                            elementList.add(element_dialog);
                        }
                    }
                    // Search results replace the library contents. Setting subcategory makes the
                    // back button show the left-arrow icon, so the user can return to the top
                    // level.
                    btnkeeper.clear();
                    for (ElementButton e : elementList) {
                        btnkeeper.add(new ButtonsKeeper(e.getCloud_id(), e.getName(), e.getAscii(), e.getTab(), e.getElement(), e.getColor(), e.isimage(), e.getImage(), e.getOrdinal_number()));
                    }
                    subcategory = true;
                    setDataAdapter();
                } else {
                    // Returns to the top-level library. Any NullPointerException thrown while
                    // rebinding the adapter is swallowed here.
                    subcategory = false;
                    fillItemsBox(null);
                    try {
                        setDataAdapter();
                    } catch (NullPointerException e) {
                        /* intentionally blank */
                    }
                }

                return true;
            }

            // Only hides the soft keyboard. Filtering already happens on each text change, and
            // returning true tells SearchView the submit was handled, so it does not launch a
            // search intent.
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(
                        searchView.getWindowToken(), 0);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        super.onCreateOptionsMenu(menu, mInflater);
    }

    View.OnClickListener handlerEANCode = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            handWriteBarcode();
        }
    };

    /**
     * Works on itemCurrentlyEditable, which editAVariantInCart sets before the dialog with this
     * button is shown. Setting the amount text afterwards also fires the amount field's
     * TextWatcher, which parses and saves the same value again.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
            // Saved before initViewIII because initViewIII reloads the lines from the database;
            // without the save the list would show the old amount.
            itemCurrentlyEditable.save();
            initViewIII();
            itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
        }
    };

    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            cancelOrder();
        }
    };

    View.OnClickListener HandlerReason = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Prefills the input with the current reason. The confirmed text becomes the reason
            // for new lines and overwrites the note on every existing line of the open deposit.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.Reason)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(reason, "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            reason = input.toString();

                            // One bulk update on all DepositElement rows of the deposit, rather
                            // than one save per line. initViewIII then reloads them with the new
                            // note.
                            if (deposit != null) {
                                new Update(DepositElement.class)
                                        .set("note =?", reason)
                                        .where("deposit = ?", deposit.getId())
                                        .execute();
                            }

                            initViewIII();
                        }
                    }).show();
        }
    };

    View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Confirms the open deposit: it takes the screen's type, is marked for sending with
            // status 1 and gets a change timestamp. Each line then changes its element's stored
            // quantity. Nothing happens while no deposit is open.
            if (deposit != null) {
                deposit.setDepositType(STATUS_WAREHOUSE);
                Calendar calendar = Calendar.getInstance();
                deposit.setNeedSendToBo(true);
                deposit.setStatus(1);

                deposit.setDateOfLastChanged(calendar.getTimeInMillis());
                deposit.save();


                dataItemsInInvoice.clear();
                // Reads the lines back from the database rather than from dataItemsInInvoice, so
                // the quantity change uses the saved amounts.
                List<DepositElement> depositElementList = new Select()
                        .from(DepositElement.class)
                        .where("deposit = ?", deposit.getId())
                        .execute();
                for (DepositElement depositElement : depositElementList) {
                    Element element = new Select()
                            .from(Element.class)
                            .where("id = ?", depositElement.getElement().getId())
                            .executeSingle();

                    // A non-null deposit means openOrder succeeded, so STATUS_WAREHOUSE is not
                    // null here. Example: an element with quantity 10 and a line amount of 3
                    // becomes 7 under type 13 and 13 under type 14. Other types only re-save the
                    // element unchanged.
                    switch (STATUS_WAREHOUSE) {
                        case 13:
                            element.setQuantity(element.getQuantity() - depositElement.getAmount());
                            break;

                        case 14:
                            element.setQuantity(element.getQuantity() + depositElement.getAmount());
                            break;
                    }
                    element.save();
                }

                // Because the deposit now needs sending, closeOrder will try the back-office sync
                // unless its status equals Base.STATUS_CREATE.
                closeOrder();
                gotopayTablet.setEnabled(true);
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are static; a newer instance's onCreateView may already have set them.
        if (rootView == getView()) {
            rootView = null;
            btn_ean_tablet = null;
            gridviewItems = null;
            gridviewItemsMobile = null;
            categoryItems = null;
            invoiceListview = null;
            mRecyclerView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only tablets use the category column, so only they rebuild tabs. Each category becomes
        // an entry with a tab and no element.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            for (Tabs t : base.getElementCategories()) {
                tabs.add(new ButtonsKeeper(t.getCloud_id(), t.getName(), null, t, null, t.getColor(), false, null, 0));
            }

        }

        // Order matters: initView binds fabBack, the grid and the category list, which
        // setDataAdapter uses. initViewIII then opens or resumes a deposit in the warehouse modes
        // and shows its lines.
        subcategory = false;
        fillItemsBox(null);

        initView();
        setDataAdapter();
        initViewIII();
    }

    /**
     * Reached from a camera scan. barcodeCheck returns false only when no item matched and the
     * not-found dialog was shown; a toast is then added on top.
     */
    public void getProductByScanner(String barcode) {

        if (!barcodeCheck(barcode)) {
            askNewVariant(barcode.toString());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.warehouse_fragment, container, false);

        setHasOptionsMenu(true);
        pDialog = new LoadingDialog(getContext());

        base = new Base(getActivity(), "WarehouseOverviewFragment");
        base.setOnExecuteListner(this);

        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(this);

        // The fragment needs arguments with an int "type". Values 30, 13, 14 and 31 set the
        // toolbar title and STATUS_WAREHOUSE; any other value leaves STATUS_WAREHOUSE null, as in
        // overview mode. The host must be a MainBackofficeActivity for the casts below.
        typeOfLayout = getArguments().getInt("type");
        ((MainBackofficeActivity) getActivity()).getSupportActionBar().show();

        switch (typeOfLayout) {
            case 30:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.SkladoveZasoby));
                STATUS_WAREHOUSE = null;
                break;

            case 13:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Naskladneni));
                STATUS_WAREHOUSE = 13;
                break;

            case 14:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Inventura));
                STATUS_WAREHOUSE = 14;
                break;

            case 31:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Odpis));
                STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_DEPRECATION;
                break;
        }

        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
        btn_reason = (Button) rootView.findViewById(R.id.cashdesk_name);

        // Both buttons stay disabled until openOrder enables them for an open deposit.
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);

        gotopayTablet.setOnClickListener(handlerGoToPay);
        btn_reason.setOnClickListener(HandlerReason);

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
            btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);
            btn_ean_tablet.setOnClickListener(handlerEANCode);


            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // These values feed the layout sizes in initView and the layout choice in setDataAdapter
        // and setNewData.
        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        // SharedPreferences.getInt throws ClassCastException when the key holds another type. The
        // field then keeps its earlier value.
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        /* intentionally blank */
        }

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

            tabLayout.addTab(tabLayout.newTab().setTag(TAB_CASHDESK_LIBRARY).setText(getResources().getString(R.string.Library)));

            // The order tab exists only in the modes that keep a deposit. In overview mode the
            // phone shows only the library tab, and the tab bar is hidden further down.
            if (STATUS_WAREHOUSE != null)
                tabLayout.addTab(tabLayout.newTab().setTag(TAB_CASHDESK_ORDER).setText(getResources().getString(R.string.DetailOfOrder)));


            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);
            btn_ean_tablet.setOnClickListener(handlerEANCode);
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    // Tags were set to the TAB constants when the tabs were created, so parsing
                    // the tag gives back 0 or 1. The order wrapper is hidden first and then the
                    // selected tab's part is made visible.
                    final int tab_id = Integer.parseInt(String.valueOf(tab.getTag()));

                    switch (tab_id) {
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);

                            break;
                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            break;

                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                    }

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    final int tab_id = tab.getPosition();
                }
            });

        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);
        btn_clear_tablet.setOnClickListener(HandlerClear);

        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        /* intentionally blank */
        }

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);

            tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();

            // With no deposit, the confirm button is hidden and the barcode button gets weight 2
            // so it fills the freed space.
            if (STATUS_WAREHOUSE == null) {
                if (getResources().getBoolean(R.bool.is_phone))
                    tabLayout.setVisibility(View.GONE);

                gotopayTablet.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_ean_tablet.getLayoutParams();
                params.weight = 2.0f;
                btn_ean_tablet.setLayoutParams(params);
            }
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());

        invoiceListview.setLayoutManager((LinearLayoutManager) mInvoiceLayoutManager);

        // Lines are edited through this fragment, which the adapter calls back through
        // setOnItemClickListner.
        invoiceListAdapter = new DepositListRecyclerView(getActivity(), dataItemsInInvoice, base.getCurrencyMode());
        invoiceListAdapter.notifyDataSetChanged();

        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);

        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);

        // Row and view clicks do nothing here. Swiping a row reveals the delete option, which
        // removes that line through deleteInvoiceItem.
        touchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {
            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {
            }
        })
                .setSwipeOptionViews(R.id.delete)
                .setUnSwipeableRows(dataItemsInInvoice.size())
                .setSwipeable(R.id.iiiWrapper, R.id.swipe, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        switch (viewID) {
                            case R.id.delete:
                                deleteInvoiceItem(position);
                                break;
                        }
                    }
                });

        invoiceListview.addOnItemTouchListener(touchListener);
        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);
        // The list starts hidden behind the empty view. initViewIII switches between them from the
        // line count.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView;
    }

    private void changeEmployye() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE(), false);
    }

    /**
     * Manual barcode entry. The neutral button switches to a camera scan, and the typed text goes
     * to barcodeCheck.
     */
    private void handWriteBarcode() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.Barcode))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .neutralText(R.string.LoadBarcode)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        loadBarcodeFromCamera();
                    }
                })
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        String barcode = input.toString();
                        // The boolean result is ignored here, so a typed miss shows only the
                        // not-found dialog, without the toast that the scanner path adds.
                        barcodeCheck(barcode);

                    }
                }).show();

    }


    //ADDING THE BARCODE FROM A CAMERA

    private void loadBarcodeFromCamera() {
        // Starts the scan from the host activity. The result is read back in onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.initiateScan();
    }


    public void setNoteOfItem(final DepositElement getItem) {
        new MaterialDialog.Builder(getActivity())
                .title(getItem.getElement().getName())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getResources().getString(R.string.Note), getItem.getNote(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Reloads the line by id and saves the note on that copy. initViewIII and
                        // initItemCurrentlyEdited then refresh the list and the dialog's note
                        // label.
                        DepositElement item = DepositElement.load(DepositElement.class, getItem.getId());
                        item.setNote(input.toString());
                        item.save();
                        initViewIII();
                        initItemCurrentlyEdited();
                    }
                }).show();
    }

    @Override
    public void editAVariantInCart(final DepositElement item) {
        // Remembered so the minus button and the note label, which are shared listeners, work on
        // the line this dialog was opened for.
        itemCurrentlyEditable = item;

        final MaterialDialog editItemDialog = new MaterialDialog.Builder(getActivity())
                .title(item.getElement().getName())
                .neutralText(getResources().getString(R.string.EditItem))
                .customView(R.layout.dialog_item_in_deprecated, false)
                .build();

        final View positiveAction = editItemDialog.getCustomView();

        itemInCartAmount = (EditText) positiveAction.findViewById(R.id.itemInCartAmount);
        Button minusButton = (Button) positiveAction.findViewById(R.id.itemInCartMinus);
        Button plusButton = (Button) positiveAction.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) positiveAction.findViewById(R.id.itemInCartAddNote);
        initItemCurrentlyEdited();

        itemInCartAmount.setText(String.valueOf(item.getAmount()));

        // Tapping the field empties it and shows the current amount as a hint. The resulting empty
        // text fails to parse in the TextWatcher, so the saved amount stays unchanged until a
        // number is typed.
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        itemInCartAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke that yields a number is saved immediately and the list refreshed.
                // Partial input such as "-" or "." throws NumberFormatException and is skipped.
                try {
                    item.setAmount(Double.valueOf(s.toString()));
                    item.save();
                    initViewIII();
                } catch (NumberFormatException e) {
                    // Not a number yet, keep the current amount
                }
            }
        });

        itemInCartAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        minusButton.setOnClickListener(itemMinusListener);

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Adds one and saves before initViewIII reloads the list. Example: amount 2
                // becomes 3, and setText("3.0") then fires the TextWatcher, which saves 3.0 again.
                item.setAmount(item.getAmount() + 1);
                item.save();
                initViewIII();
                itemInCartAmount.setText(String.valueOf(item.getAmount()));

            }
        });

        // Keeps the keyboard closed when the dialog opens, so the plus and minus buttons stay
        // visible until the amount field is tapped.
        editItemDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editItemDialog.show();
    }


    @Override
    public void itemAdd(DepositElement item) {
        // Adapter callback: adds one to the line and saves it, and initViewIII then redraws from
        // the database.
        item.setAmount(item.getAmount() + 1);
        item.save();
        initViewIII();
    }

    @Override
    public void itemRemove(DepositElement item) {
        // Adapter callback: subtracts one from the line. It is saved before the reload for the
        // same reason as in itemAdd.
        item.setAmount(item.getAmount() - 1);
        item.save();

        initViewIII();
    }

    @Override
    public void deleteInvoiceItem(final int position) {
        // Deletes the row shown at that adapter position, matched by its id and by the open
        // deposit. The list is then reloaded.
        new Delete()
                .from(DepositElement.class)
                .where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND deposit = ?", deposit.getId())
                .execute();
        initViewIII();
    }

    /**
     * Shows the line's note in dark text, or a placeholder in the divider colour when the note is
     * null or empty.
     */
    private void initItemCurrentlyEdited() {
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }

    }

    /**
     * Rebuilds btnkeeper for one library level. An entry with a tab and no element is a category,
     * an entry with an element is a product, and the Back entry has id 0 and neither.
     */
    public void fillItemsBox(ButtonsKeeper selected) {

        btnkeeper.clear();
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            // Phone, category tapped: a Back entry comes first, then the elements of that
            // category.
            if (selected != null && selected.getItem() == null) {


                // Id 0 marks the Back entry. setNewData checks the first entry for id 0 to pick
                // the left-arrow icon.
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (ElementButton o : base.getElementsByCategory(selected.getTab())) {
                    btnkeeper.add(new ButtonsKeeper(o.getCloud_id(), o.getName(), o.getAscii(), o.getTab(), o.getElement(), o.getColor(), o.isimage(), o.getImage(), o.getOrdinal_number()));
                }
            } else {

                // Phone top level: categories come first, followed by the elements that
                // getElementsByCategory(null) returns.
                for (Tabs o : base.getElementCategories()) {
                    btnkeeper.add(new ButtonsKeeper(o.getCloud_id(), o.getName(), null, o, null, o.getColor(), o.isimage(), o.getImage(), o.getOrdinal_number()));
                }

                for (ElementButton o : base.getElementsByCategory(null)) {
                    btnkeeper.add(new ButtonsKeeper(o.getCloud_id(), o.getName(), o.getAscii(), o.getTab(), o.getElement(), o.getColor(), o.isimage(), o.getImage(), o.getOrdinal_number()));
                }
            }

        } else {
            // Tablet: a null selection or the Back entry, which has no element and no tab, gives
            // the top-level elements. Any other entry gives Back plus that entry's category
            // contents.
            if (selected == null || (selected.getItem() == null && selected.getTab() == null)) {

                for (ElementButton o : base.getElementsByCategory(null)) {
                    btnkeeper.add(new ButtonsKeeper(o.getCloud_id(), o.getName(), o.getAscii(), o.getTab(), o.getElement(), o.getColor(), o.isimage(), o.getImage(), o.getOrdinal_number()));
                }
                // Resets the highlighted category label from bold italic back to plain bold when
                // leaving a category.
                if (activeTab != null)
                    activeTab.setTypeface(null, Typeface.BOLD);


            } else {

                List<ElementButton> categoryList = base.getElementsByCategory(selected.getTab());

                if (selected != null)
                    btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (ElementButton o : categoryList) {
                    btnkeeper.add(new ButtonsKeeper(o.getCloud_id(), o.getName(), o.getAscii(), o.getTab(), o.getElement(), o.getColor(), o.isimage(), o.getImage(), o.getOrdinal_number()));
                }
            }
        }
    }

    @Override
    public void OnItemClicked(boolean longClick, int position) {
        // A click and a long click act the same. Products open the amount or info dialog, and
        // categories and the Back entry are passed to reloadProductList.
        if (btnkeeper.get(position).getItem() != null) {
            openDialogOfNumberOfItem(btnkeeper.get(position).getItem());
        } else {
            reloadProductList(btnkeeper.get(position));
        }
    }

    // Set data to show the product list
    public void setDataAdapter() {
        // The floating back button is only wired when the library does not jump back to the top
        // after each add. Its click returns to the top level. Scrolling shows and hides it on
        // phones.
        if (!base.isAllowReturnToHomepageOfLibraryByAddItem()) {
            if (subcategory) {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
            } else {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
            }
            fabBack.hide(true);
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            });
        }

        // Phone: the library lives in a RecyclerView whose adapter reads btnkeeper.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {

            GridAutofitLayoutManager lLayout = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());

            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            final NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3);
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            // A product width of 0 selects a one-column list of category-style rows. Any other
            // width uses GridAutofitLayoutManager with that width.
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(lLayout);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }

            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                    // && binds tighter than ||, so this reads dy > 0 || (dy < 0 && shown). Any
                    // downward scroll hides the button, and an upward scroll hides it only while
                    // it is shown.
                    if (dy > 0 || dy < 0 && fabBack.isShown()) {
                        fabBack.hide(true);
                    }
                }

                @Override
                public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                    // The button comes back once scrolling stops.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabBack.show(true);
                    }

                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

        } else {
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);

            int layoutProduct = 0;
            int layoutProductSale = 0;

            // Picks the tile layout by the preferred product width. 157 and 126 select the small
            // and extra small tiles, and any other width, including one calculated in initView,
            // selects the large tile.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 157:
                    layoutProduct = R.layout.grid_product_small_universal;
                    layoutProductSale = R.layout.grid_product_small_universal;
                    break;

                case 126:
                    layoutProduct = R.layout.grid_product_extra_small_universal;
                    layoutProductSale = R.layout.grid_product_extra_small_universal;
                    break;

                default:
                    layoutProduct = R.layout.grid_product_large_universal;
                    layoutProductSale = R.layout.grid_product_large_universal;
                    break;
            }

            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);
            gridviewAdapterCategories.notifyDataSetChanged();

            categoryItems.setAdapter(gridviewAdapterCategories);
            // This listener replaces the one initView set on the same list, because initView is
            // always followed by setDataAdapter. After that, category taps go through
            // reloadProductList.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    if (activeTab != null)
                        activeTab.setTypeface(null, Typeface.BOLD);

                    activeTab = (TextView) view.findViewById(R.id.category_name);
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);

                    // Tapping the highlighted category again resets activeCat to 0. The previous
                    // label goes back to bold and the tapped one becomes bold italic.
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                    }

                    reloadProductList(tabs.get(position));
                }
            });

            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), layoutProduct, layoutProductSale, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);


            // Also replaces the grid listener from initView, so product taps end in OnItemClicked
            // and open the amount or info dialog.
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });

        }

    }

    /**
     * Rebinds the adapters after btnkeeper changed, without rewiring the floating back button or
     * the category list as setDataAdapter does.
     */
    public void setNewData() {
        // A Back entry at position 0 means a category is open, so the left arrow is shown;
        // otherwise the up arrow is shown.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Releases the drag-and-drop wrapper before the recycler gets the new item adapter.
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            if (INT_PRODUCT_LAYOUT_WIDTH == 0)
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            else
                new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);

            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
        }else {

            int layoutProduct = 0;
            int layoutProductSale = 0;

            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 157:
                    layoutProduct = R.layout.grid_product_small_universal;
                    layoutProductSale = R.layout.grid_product_small_universal;
                    break;

                case 126:
                    layoutProduct = R.layout.grid_product_extra_small_universal;
                    layoutProductSale = R.layout.grid_product_extra_small_universal;
                    break;

                default:
                    layoutProduct = R.layout.grid_product_large_universal;
                    layoutProductSale = R.layout.grid_product_large_universal;
                    break;
            }

            // Tablet: a fresh adapter over btnkeeper with the layout chosen by the preferred
            // width, plus the same click routing as setDataAdapter.
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), layoutProduct, layoutProductSale, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);


            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    /**
     * Turns a tapped library entry into an action: add a product to the deposit, open a category,
     * or go back to the top level.
     */
    public void reloadProductList(ButtonsKeeper selected) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {

            // Phone: an entry with no tab, including the Back entry, lands here. With a null
            // element initProductToOrder does nothing, so Back always rebuilds the top level.
            if (selected.getTab() == null) {
                initProductToOrder((Element) selected.getItem(), 1);
                // After adding a product the library stays at its current level unless base allows
                // returning to the top after an add.
                if (selected.getItem() != null && !base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    return;
                } else {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }

            } else if (selected.getItem() == null && selected.getTab() == null) { // command to return from subcategories
                fillItemsBox(null);
                setNewData();
            } else {
                if (selected.getItem() != null) {
                    initProductToOrder((Element) selected.getItem(), 1);
                } else {
                    fillItemsBox(selected);
                    setNewData();
                }
            }
        } else {
            // Tablet: a product goes straight to the deposit. A category or the Back entry becomes
            // the new btnkeeper contents through fillItemsBox.
            if (selected.getItem() != null) {
                initProductToOrder((Element) selected.getItem(), 1);
            } else {
                fillItemsBox(selected);
                setNewData();
            }
        }
    }

    /**
     * Converts pixels to dp by dividing by the screen density; 1920 px at density 2.0 gives 960
     * dp.
     */
    public float dpFromPx(final float px) {
        return px / this.getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Binds the library views and sizes the tablet grid from the display width. Every caller runs
     * setDataAdapter right after, which replaces the click listeners set here.
     */
    private void initView() {
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point sizeOfDisplay = new Point();
        display.getSize(sizeOfDisplay);
        width_of_display = sizeOfDisplay.x;
        height_of_display = sizeOfDisplay.y;
        final float scale = getContext().getResources().getDisplayMetrics().density;

        // Space left for products in dp. Example: a 1920 px display at density 2.0 is 960 dp, and
        // 960 − 290 − 105 = 565.
        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;

        if (!getResources().getBoolean(R.bool.is_phone)) {
            // A product width of 0 on a tablet means one button fills the whole space. In the
            // example above the width becomes 565 and the row holds one column.
            if (INT_PRODUCT_LAYOUT_WIDTH == 0)
                INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }

        // Columns that fit whole: 565 dp of space with 126 dp buttons gives floor(4.48) = 4.
        num_of_buttons_in_row = (int) Math.floor((button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH));

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);
            FrameLayout right = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout items_vertical = (FrameLayout) rootView.findViewById(R.id.left);

            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);
            // Converts back to pixels with +0.5 for rounding. Four 126 dp columns at density 2.0
            // give 4·126·2 + 0.5, which is 1008 px.
            right.setLayoutParams(new LinearLayout.LayoutParams((int) ((num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH) * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            items_vertical.setLayoutParams(new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));

            // These listeners are superseded by the ones in setDataAdapter, which is always called
            // right after initView.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    subcategory = true;
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0;
                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                        fillItemsBox(tabs.get(position));
                        setDataAdapter();
                    }
                }
            });

            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (subcategory) {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Element) Element.load(Element.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Element) Element.load(Element.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = true;
                            fillItemsBox(btnkeeper.get(position));
                            setDataAdapter();
                        }
                    }

                }
            });
        }
    }

    /**
     * Overview mode shows a read-only info dialog for the element. The deposit modes show
     * ItemAmountDialog, whose confirm calls itemAmountDialogAddItem.
     */
    public void openDialogOfNumberOfItem(Object o) {
        final Element element = (Element) o;

        int PRINTER_COUNTER = 0;

        // The label button is offered only when a label printer or an invoice printer is
        // configured.
        if (STATUS_WAREHOUSE == null) {
            if (MyApplication.getPrinterForLabel() != null || MyApplication.getInvoicePrinter() != null) {
                PRINTER_COUNTER = 1;
            }

            MaterialDialog.Builder modalItemInfo = new MaterialDialog.Builder(getActivity());
            modalItemInfo.title(element.getName())
                    .customView(R.layout.item_info_dialog, true)
                    .negativeText(getResources().getString(R.string.Back));


            // The element is stored before PrintLabelDialog opens, because the dialog reports back
            // through onPrintLabelConfirmed without passing the element.
            if (PRINTER_COUNTER != 0)
                modalItemInfo.positiveText(getResources().getString(R.string.PrintLabel))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                selectedElementForPrint = element;
                                PrintLabelDialog printLabelDialog = new PrintLabelDialog(getActivity(), WarehouseOverviewFragment.this);
                                printLabelDialog.show();
                            }
                        });


            MaterialDialog md = modalItemInfo.show();
            final View positiveAction = md.getCustomView();

            TextView text_price = (TextView) positiveAction.findViewById(R.id.price);
            TextView text_alert_under = (TextView) positiveAction.findViewById(R.id.alert_under);
            TextView supplier = (TextView) positiveAction.findViewById(R.id.supplier);

            // Shows the cost followed by the base currency symbol, for example "12.5 $".
            text_price.setText(String.valueOf(element.getCost()) + " " + base.getBasedCurrency().getCurrency_symbol());
            text_alert_under.setText(String.valueOf(element.getAlertUnder()));
            if (element.getSupplier() == null) {
                positiveAction.findViewById(R.id.supplier_wrapper).setVisibility(View.GONE);
            } else {
                supplier.setText(String.valueOf(element.getSupplier()));
            }

            TextView warehouse = (TextView) positiveAction.findViewById(R.id.warehouse);
            if (element.getWarehouse() == null) {
                positiveAction.findViewById(R.id.warehouse_wrapper).setVisibility(View.GONE);
            } else {
                warehouse.setText(String.valueOf(element.getWarehouse()));
            }

            TextView item_code = (TextView) positiveAction.findViewById(R.id.item_code);
            if (element.getItemCode() == null) {
                positiveAction.findViewById(R.id.item_code_wrapper).setVisibility(View.GONE);
            } else {
                item_code.setText(String.valueOf(element.getItemCode()));
            }

            // Get products by element
            TextView sku = (TextView) positiveAction.findViewById(R.id.sku);
            LinearLayout skuWrapper = (LinearLayout) positiveAction.findViewById(R.id.sku_wrapper);
            // Takes the first Items row linked to the element for the SKU. The SKU row is hidden
            // when there is no item or the SKU is null or blank.
            Items item = new Select()
                    .from(Items.class)
                    .where("element = ?", element.getId()).executeSingle();
            if (item != null && item.getSku() != null && !item.getSku().trim().isEmpty()) {
                sku.setText(item.getSku());
            } else {
                skuWrapper.setVisibility(View.GONE);
            }

            TextView sell_in_empty_warehouse = (TextView) positiveAction.findViewById(R.id.sell_in_empty_warehouse);
            if (element.isSellInEmptyWarehouse()) {
                sell_in_empty_warehouse.setText(getResources().getString(R.string.Yes));
            } else {
                sell_in_empty_warehouse.setText(getResources().getString(R.string.No));
            }

            TextView size = (TextView) positiveAction.findViewById(R.id.size);
            TextView sizeName = (TextView) positiveAction.findViewById(R.id.sizeName);
            TextView totalStock = (TextView) positiveAction.findViewById(R.id.totalStock);
            TextView stock = (TextView) positiveAction.findViewById(R.id.stock);


            // Sizes 0 and 1 are treated as plain stock: the size and total rows are hidden. The
            // quantity is shown raw, or converted by base.getQuantity when the element has a unit.
            if (element.getSize() == 1 || element.getSize() == 0) {
                LinearLayout sizeWrapper = (LinearLayout) positiveAction.findViewById(R.id.sizeWrapper);
                LinearLayout totalStockWrapper = (LinearLayout) positiveAction.findViewById(R.id.totalStockWrapper);
                sizeWrapper.setVisibility(View.GONE);
                totalStockWrapper.setVisibility(View.GONE);

                if (element.getUnit() == null) {
                    stock.setText(String.valueOf(element.getQuantity()));
                } else {
                    stock.setText(String.valueOf(base.getQuantity(element.getQuantity(), element.getUnitId(), element.getUnit())));
                }

            } else {
                size.setText(String.valueOf(element.getSize()));

                String sizeNameText = "";

                // Unit ids 1 to 5 choose a Weight, Volume or Pieces label with the unit per piece.
                // Any other id falls back to the plain Size label.
                switch (element.getUnitId()) {
                    case 1:
                        sizeNameText = getResources().getString(R.string.Weight) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        totalStock.setText(String.valueOf(element.getTotalQuantity()));
                        break;

                    case 2:
                        sizeNameText = getResources().getString(R.string.Volume) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;

                    case 3:
                        sizeNameText = getResources().getString(R.string.Volume) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;

                    case 4:
                        sizeNameText = getResources().getString(R.string.Weight) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;

                    case 5:
                        sizeNameText = getResources().getString(R.string.Pieces) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;

                    default:
                        sizeNameText = getResources().getString(R.string.Size);
                }

                sizeName.setText(sizeNameText);
                // Stock is shown in pieces, and the total is converted through base.getQuantity
                // with the element's unit.
                stock.setText(element.getQuantity() + " (" + getResources().getString(R.string.unit) + ")");
                totalStock.setText(String.valueOf(base.getQuantity(Double.valueOf(element.getTotalQuantity()), element.getUnitId(), element.getUnit())));
            }

            LinearLayout numberWrapper = (LinearLayout) positiveAction.findViewById(R.id.numberWrapper);

            numberWrapper.setVisibility(View.GONE);
        } else {
            // The null third argument and the fragment as listener lead to itemAmountDialogAddItem
            // with the entered amount.
            ItemAmountDialog itemAmountDialog = new ItemAmountDialog(getActivity(), element, null);

            itemAmountDialog.setOnEventListner(this);
            itemAmountDialog.setButtonText(getResources().getString(R.string.Add));
            itemAmountDialog.show();
        }
    }


    @Override
    public void itemAmountDialogAddItem(Model model, double amount) {
        Element element = (Element) model;
        addVariantToOrder(element, amount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.setBarcode:
                handWriteBarcode();
                return true;

            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //scan the bar code
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from the scanner. The
        // contents are null when the scan was cancelled, so only a read code is looked up.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null && scanningResult.getContents() != null) {
            try {
                String scanContent = scanningResult.getContents().toString();
                getProductByScanner(scanContent);
            } catch (NullPointerException e) {
                Sentry.captureException(e);
            }
        }
    }

    /**
     * Shows only a toast saying the item must be added in the back office; nothing is created
     * here.
     */
    public void askNewVariant(String barcode) {
        View view = rootView.findViewById(R.id.snackbarPosition);
        String message = getActivity().getResources().getString(R.string.AddItemToBackoffice);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks the code up and acts on the match. It returns false only when an item search found
     * nothing and the not-found dialog was shown; every other path, including swallowed parse
     * errors, returns true.
     */
    public boolean barcodeCheck(String barcode) {
        try {
            List<Items> element;
            barcode = Utils.fixBarcode(barcode.trim());

            // The first two characters, ignoring case, select a command. A code shorter than two
            // characters throws StringIndexOutOfBoundsException here, which is caught below, and
            // nothing is shown.
            switch (barcode.substring(0, 2).toLowerCase()) {
                case "sl":
                    break;

                case "se":
                    // Employee codes carry the PIN from index 3 on; for example "SE-1234" looks up
                    // PIN 1234. A non-numeric PIN throws NumberFormatException, which is caught
                    // below.
                    Employees employees = new Select()
                            .from(Employees.class)
                            .where("pin=?", Integer.valueOf(barcode.substring(3)))
                            .executeSingle();

                    if (employees != null) {
                        // Any open deposit is closed before the active employee changes. A toast
                        // then shows the employee's names.
                        if (deposit != null)
                            closeOrder();

                        ((MainBackofficeActivity) getActivity()).updateEmployee(employees);
                        Toast.makeText(getActivity(), employees.getFirstname() + " " + employees.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    // Matches the exact code or, via REGEXP, the code as a prefix, anywhere
                    // inside, or as a suffix. Pattern.quote escapes regex characters in the
                    // scanned text.
                    String query = "barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?";
                    List<Object> queryArgs = new ArrayList<>();
                    queryArgs.add(barcode);
                    queryArgs.add("^" + Pattern.quote(barcode) + ".*$");
                    queryArgs.add("^.*" + Pattern.quote(barcode) + ".*$");
                    queryArgs.add("^.*" + Pattern.quote(barcode) + "$");

                    // When base enables SKU checking, the same text also matches the sku column.
                    if (base.isEnableCheckSkuBarcode()) {
                        query += " OR sku = ?";
                        queryArgs.add(barcode);
                    }

                    // The further where calls restrict the matches to items flagged active and
                    // inventory.
                    element = new Select().from(Items.class)
                            .where("(" + query + ")", queryArgs.toArray())
                            .where("active = ?", 1)
                            .where("inventory = ?", 1)
                            .execute();

                    if (barcode.toString().isEmpty() || element.size() == 0) {
                        barcodeNotFoundDialog.init(barcode, false);
                        barcodeNotFoundDialog.show(true);
                        return false;
                    } else if (element.size() == 1) {
                        // A single match opens the amount or info dialog for its element directly.
                        openDialogOfNumberOfItem(element.get(0).getElement());
                    } else if (element.size() > 1) {
                        // Several matches replace the library with one button per matched element,
                        // so the user can pick the right one. subcategory is set so the back
                        // button leads to the top level.
                        List<ElementButton> elementList = new ArrayList<>();
                        for (Items e : element) {
                            ElementButton element_dialog = new ElementButton();
                            element_dialog.setCloud_id(e.getElement().getCloudId());
                            element_dialog.setColor(e.getElement().getColor());
                            element_dialog.setName(e.getElement().getName());
                            element_dialog.setElement(e.getElement());
                            elementList.add(element_dialog);
                        }

                        btnkeeper.clear();
                        for (ElementButton e : elementList) {
                            btnkeeper.add(new ButtonsKeeper(e.getCloud_id(), e.getName(), e.getAscii(), e.getTab(), e.getElement(), e.getColor(), e.isimage(), e.getImage(), e.getOrdinal_number()));
                        }
                        subcategory = true;
                        setDataAdapter();
                    }
                    break;
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            /* intentionally blank */
        }


        return true;
    }

    @Override
    public void FinishEET(Orders order) {

    }

    /**
     * Sends the deposit to the back office when it needs sending and its status is not
     * Base.STATUS_CREATE. With no deposit it only resets the screen.
     */
    public void closeOrder() {
        if (deposit == null) {
            resetData();
            return;
        }

        if (deposit.getStatus() != Base.STATUS_CREATE) {
            if (deposit.getNeedSendToBo()) {
                pDialog.show(getResources().getString(R.string.PleaseWait));
                // Every line of the deposit is re-saved before the sync.
                List<DepositElement> itemsInOrder = new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute();

                for (DepositElement itemInOrder : itemsInOrder) {
                    itemInOrder.save();
                }

                // An OrderException leads to the dialog asking for items. A BackofficeException
                // means the back office could not be reached: a dialog says the deposit will be
                // sent later, and FinishOrder then clears and resets the screen.
                try {
                    deposit.syncWithBackoffice(getActivity().getApplication(), base);
                } catch (OrderException e) {
                    pDialog.dismiss();
                    showNotItemsInOrder();
                } catch (BackofficeException e) {
                    MaterialDialog material = new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                            .content(getActivity().getResources().getString(R.string.DepositSentBeLaterAuto))
                            .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                            .show();

                    FinishOrder(deposit);
                    e.printStackTrace();
                }

                // Collapses an expanded search field so the library is not left filtered after the
                // deposit is closed.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
            }
        }
    }

    private void showNotItemsInOrder() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.OrderNeedItems))
                .content(getActivity().getResources().getString(R.string.IfYouNeedOrderPressCancel))
                .canceledOnTouchOutside(false)
                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns the screen to its empty state. Clearing dataItemsInInvoice in place also empties the
     * adapter, which holds the same list.
     */
    private void resetData() {

        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);

        // The button shows "0,00" until initViewIII at the end recounts the total. In the deposit
        // modes that call opens a new deposit, because the confirmed one no longer has status 0.
        gotopayTablet.setText("0,00");

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
        } else {
            dataItemsInInvoice.clear();
            recountTotalPrice();
            try {
                invoiceListview.setVisibility(View.GONE);
                invoiceListEmptyview.setVisibility(View.VISIBLE);
                touchListener.closeVisibleBG(null);
                invoiceListAdapter.setData(dataItemsInInvoice);
                invoiceListAdapter.notifyDataSetChanged();
                touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
                touchListener.setUnClickableRows(dataItemsInInvoice.size());
            } catch (NullPointerException e) {
                Sentry.captureException(e);
            }
        }

        // Recreate library of products
        subcategory = false;
        // The library is rebuilt in the same order as in onResume: top-level entries, views,
        // adapters, then the deposit lines.
        fillItemsBox(null);
        initView();
        setDataAdapter();

        initViewIII();
    }

    /**
     * Ensures a deposit is open, since nothing is added in overview mode. It then beeps through
     * the host activity, saves a new line and refreshes.
     */
    public void addVariantToOrder(Element element, double amount) {
        if (!CheckBeforeAddDataToCart()) {
            return;
        }

        ((MainBackofficeActivity) getActivity()).beep();

        // Each call creates a new line, even when the element is already in the deposit; existing
        // lines are not merged. The line takes the current reason as its note.
        DepositElement depositElement = new DepositElement();
        depositElement.setAmount(amount);
        depositElement.setElement(element);
        depositElement.setDeposit(deposit);
        depositElement.setNote(reason);
        depositElement.save();

        initViewIII();

        // Bounces the confirm button, whose text is the count shown by recountTotalPrice, as a
        // sign that the line was added.
        YoYo.with(Techniques.Bounce)
                .duration(700)
                .playOn(gotopayTablet);
    }

    /**
     * A null element, as for the Back entry, does nothing. An IndexOutOfBoundsException from
     * adding is reported to Sentry instead of crashing.
     */
    public void initProductToOrder(Element element, double quantity) {
        if (element != null) {
            idItem++;
            elements.clear();
            try {
                addVariantToOrder(element, quantity);
            } catch (IndexOutOfBoundsException e) {
                Sentry.captureException(e);
            }
        }
    }

    @Override
    public void BarcodeNotFoundCreateItem(String barcode) {

    }

    @Override
    public void BarcodeNotFoundCreateCustomer(String barcode) {

    }

    @Override
    public void attachCustomer(Customers customer) {

    }


    /**
     * Base listener and the offline path of closeOrder. It forgets the deposit, updates the
     * activity's unsent count, resets the screen and logs out the employee when base asks for that
     * after closing.
     */
    @Override
    public void FinishOrder(Object object) {
        deposit = null;
        pDialog.dismiss();
        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
        resetData();

        // Logout employee
        if (base.iscPref_logout_after_close_order())
            changeEmployye();
    }

    @Override
    public void CancalInvoice(boolean finish) {

    }

    /**
     * Same reset as FinishOrder, without the activity update and without the logout.
     */
    @Override
    public void FinishTransaction(Object object) {
        deposit = null;
        resetData();
        pDialog.dismiss();
    }

    @Override
    public void TransactionNotSend(Object object, String message) {
        pDialog.dismiss();
    }

    @Override
    public void UpdateOrder(Orders order) {


    }

    @Override
    public void SendMessage(String message) {
        // A message arriving when the fragment has no activity would throw from Toast.makeText.
        // That NullPointerException is swallowed so the callback cannot crash the app.
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            /* intentionally blank */
        }

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }

    /**
     * Rebuilds the top-level library and rebinds the adapters, without rewiring listeners.
     */
    @Override
    public void ReorderItem() {
        fillItemsBox(null);
        setNewData();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false means no key event is consumed here.
        return false;
    }

    /**
     * Opens a deposit lazily and reports whether one is open. In overview mode openOrder refuses,
     * so callers return early and nothing is written.
     */
    private boolean CheckBeforeAddDataToCart() {
        if (deposit == null) {
            openOrder();
        }

        return deposit != null;
    }

    /**
     * Finds or creates the open deposit for this screen's type and enables the confirm and clear
     * buttons. Returns false only in overview mode.
     */
    public boolean openOrder() {
        //is not this kind of fragment
        if (STATUS_WAREHOUSE == null)
            return false;

        // A deposit of this type with status 0 is resumed, so lines left from an earlier visit
        // reappear. A new Deposit is created only when none is found.
        deposit = new Select().from(Deposit.class)
                .where("deposit_type=?", STATUS_WAREHOUSE)
                .where("status=?", 0)
                .executeSingle();


        if (deposit == null) {
            deposit = new Deposit();
            deposit.save();
        }

        // The deposit is marked as not needing sending until handlerGoToPay confirms it.
        deposit.setNeedSendToBo(false);
        deposit.setDepositType(STATUS_WAREHOUSE);
        deposit.save();

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.VISIBLE);
        }


        gotopayTablet.setEnabled(true);
        btn_clear_tablet.setEnabled(true);

        return true;
    }

    /**
     * Reloads the open deposit's lines from the database, newest first by last_update, and redraws
     * the list and the total. Calling it also opens a deposit when none is open yet.
     */
    public void initViewIII() {
        if (!CheckBeforeAddDataToCart()) {
            return;
        }

        dataItemsInInvoice.clear();
        List<DepositElement> depositElements = new Select()
                .from(DepositElement.class)
                .where("deposit=?", deposit.getId())
                .orderBy("last_update DESC")
                .execute();

        for (DepositElement itemInOrder : depositElements) {
            dataItemsInInvoice.add(itemInOrder);
        }


        // With no lines the empty view replaces the list.
        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }

        // Any row left swiped open is closed before the data changes, so it does not point at the
        // wrong row.
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());

        recountTotalPrice();
    }

    public void recountTotalPrice() {
        gotopayTablet.setText(String.valueOf(getTotal()));
    }

    /**
     * The confirm button shows the deposit's element count, or 0 when no deposit is open.
     */
    public int getTotal() {
        if (deposit == null) {
            return 0;
        }

        return deposit.getCountOfElement();
    }

    /**
     * Asks for confirmation and then deletes all lines of the open deposit. The deposit itself
     * stays open for new lines.
     */
    protected void cancelOrder() {
        if (deposit == null) {
            return;
        }

        final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.modal_storno_without_reason, false)
                .build();


        Button b = (Button) modal_storno.getCustomView().findViewById(R.id.button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All lines are removed in one delete filtered by deposit id, and initViewIII then
                // shows the empty view.
                new Delete()
                        .from(DepositElement.class)
                        .where("deposit=?", deposit.getId())
                        .execute();
                initViewIII();
                modal_storno.dismiss();
            }
        });
        modal_storno.show();
    }


    @Override
    public void onPrintLabelConfirmed(int numberOfLabels, String template, String method) {
        // Without an element chosen from the info dialog there is nothing to print.
        if (selectedElementForPrint == null) {
            return;
        }

        // "receipt" prints directly on the invoice printer. Any other method fetches a rendered
        // label image from the back office for the label printer.
        if (method.equals("receipt")) {
            PrintersHelper invoicePrinter = MyApplication.getInvoicePrinter();
            if (invoicePrinter != null) {
                invoicePrinter.printElementLabel(selectedElementForPrint, numberOfLabels, base);
                Toast.makeText(getActivity(), getResources().getString(R.string.PrintingLabel) + " x" + numberOfLabels, Toast.LENGTH_SHORT).show();
            }
        } else if (MyApplication.getPrinterForLabel() != null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.PrintingLabel) + " " + template + " x" + numberOfLabels, Toast.LENGTH_SHORT).show();
            // The template and the element's cloud id are read when the call is built, which is
            // before selectedElementForPrint is cleared below. The response handler needs neither.
            base.getInterfaceService().loadLabel(base.getAuthToken(), base.getUniqueDeviceId(), template, selectedElementForPrint.getCloudId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Bitmap bm = BitmapFactory.decodeStream(response.body().byteStream());

                        // A body that BitmapFactory cannot decode gives null, so nothing is sent
                        // to the printer. Otherwise the same bitmap is printed numberOfLabels
                        // times.
                        if (bm == null) {
                            Toast.makeText(getActivity(), "Failed to decode label image", Toast.LENGTH_LONG).show();
                            return;
                        }

                        for (int i = 0; i < numberOfLabels; i++) {
                            MyApplication.getPrinterForLabel().printZebraLabel(bm);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Cleared right after the request is sent or the receipt label printed, so a later
        // confirmation without a new choice prints nothing.
        selectedElementForPrint = null;
    }
}
