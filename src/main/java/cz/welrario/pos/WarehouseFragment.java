/*
 * Runs a stock-movement screen on top of a product library, a category list with a button grid on
 * tablets or a tabbed recycler grid on phones, feeding rows into one unpaid Orders record whose
 * status comes from the "type" argument read in onCreateView. Products arrive by tapping buttons,
 * searching, or scanning or typing a barcode, which barcodeCheck resolves to an ItemAmountDialog
 * that ends in addVariantToOrder. After each change, initViewIII reloads the order's ItemsInOrder
 * rows into the static list shared with invoiceListAdapter, and recountTotalPrice relabels the
 * confirm button. Confirming stamps the order as paid, adjusts Items quantities for statuses 11
 * and 15, and closeOrder syncs it with the backoffice, after which the Base callbacks reset the
 * screen. Most state is static and shared between instances, and onCreateView must run before
 * onResume because openOrder and initView use the views it binds.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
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
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PrintLabelDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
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
 * Acts as the listener for the amount dialog, the phone item grid, the invoice list adapter, Base
 * callbacks and the label print dialog, so each of those components calls back into the methods of
 * this class.
 */
public class WarehouseFragment extends BaseItemFragment implements ItemAmountDialog.ItemAmountDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface,
        PrintLabelDialog.PrintLabelDialogListener {
    /**
     * Built with no looper argument, so it is bound to the looper of the thread that first loads
     * this class; the weight task posts its TextView updates through it.
     */
    static final Handler handler = new Handler();
    public static long ORDER_ID = 0;
    static ListView categoryItems;
    static Menu menu;
    static SearchView searchView;
    /**
     * True while the grid shows a category's contents or search results instead of the top level;
     * setDataAdapter picks the back button icon from it, and the tablet grid click in initView
     * branches on it.
     */
    static boolean subcategory = false;
    /**
     * Cloud id of the tablet category currently opened, with 0 meaning none; tapping the open
     * category again sets it back to 0 and returns to the top level.
     */
    static long activeCat = 0;
    /**
     * Tablet category entries, rebuilt from base.getAllCategories in onResume and shown through
     * gridviewAdapterCategories.
     */
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    static ArrayList<Items> items = new ArrayList<>();
    /**
     * Shared with invoiceListAdapter; initViewIII and resetData clear and refill this same list
     * before telling the adapter to redraw.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();

    static InvoiceListRecyclerView invoiceListAdapter;
    static RecyclerView invoiceListview;

    static JSONParser jParser = new JSONParser();
    /**
     * Counts calls of initProductToOrder that received a non-null item.
     */
    static int idItem = 0;
    /**
     * Order discount values copied from the order on each initViewIII run; a failing discount read
     * falls back to 0.
     */
    static double orderDiscountAmount = 0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    static View rootView = null;
    static String barcode = "";
    /**
     * Set in onCreateView to the local shift row found by its endTime query, or null when none
     * matches.
     */
    static Shifts shift = null;
    /**
     * One static Timer shared by every weight task; mTimerTask keeps only the most recently
     * scheduled task.
     */
    static Timer t = new java.util.Timer();
    private static ItemsInOrder cashdesk_calc_vio = null, cashdesk_optional_vio = null;

    /**
     * Tag values put on the phone tabs; onTabSelected parses the tag back to one of these to
     * decide which panel to show.
     */
    private final int TAB_CASHDESK_LIBRARY = 0;
    private final int TAB_CASHDESK_ORDER = 1;


    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerView mRecyclerView;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView.LayoutManager mLayoutManager;
    static GridViewAdapterItems gridviewAdapterItems;
    static GridView gridviewItems;
    static RecyclerView gridviewItemsMobile;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    static ButtonsTabletAdapter tableGridviewAdapterItems;
    static TextView customer_tablet;
    static Button btn_ean_tablet;
    static Button gotopayTablet;
    static TimerTask mTimerTask;
    /**
     * Layout widths in dp; onCreateView overwrites them from preferences and initView uses them to
     * size the tablet grid.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 290;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;
    TextView activeTab = null;

    ImageButton btn_add_quick_product_tablet;
    Button btn_clear_tablet;
    LinearLayout btn_order_discount_tablet;
    Button btn_reason;
    long timeInMillisecondsWNR = 0L;
    long timeSwapBuffWNR = 0L;
    long updatedTimeWNR = 0L;
    private Base base;
    private WarehouseFragment mContext;
    private Toolbar toolbar;
    private Orders order = null;
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    private boolean salesLayout = true;
    /**
     * The order row opened in the edit dialog; the dialog's minus button, the note label and
     * initItemCurrentlyEdited all work on this object.
     */
    private ItemsInOrder itemCurrentlyEditable = null;
    private long startTimeWNR = 0L;
    private Handler customHandlerWNR = new Handler();
    protected LoadingDialog pDialog;
    private ArrayList<Customers> paymentDialogCustomers = new ArrayList<>();
    /**
     * Row index of the last deleted invoice entry, stored by deleteInvoiceItem and read again by
     * removeListener.
     */
    private int position;
    private SharedPreferences prefs;
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;
    private View dialogpaymentview;
    /**
     * The "type" argument; onCreateView maps it to the screen title and to STATUS_WAREHOUSE.
     */
    private int typeOfLayout;
    /**
     * ShiftsFragment created when the shift prompt is confirmed; openFragment shows it once a
     * manager PIN is accepted.
     */
    private ShiftsFragment finalFragment;
    private HardwareFragment hardwareFragment;
    LockScrener lockScrener;
    private MaterialDialog paymentDialogAddCustomer;
    PaymentOptionsAdapter paymentOptionsAdapter;
    private boolean emailTransactions;
    private boolean printTransactions;
    private int[] positions;
    private int TAB_ITEMS = 1;
    private int TAB_ORDER = 2;
    /**
     * Manager PIN check for opening the shifts screen: an employee must both hold authorization 12
     * and have the PIN entered on the lock screen, and only then is the container replaced with
     * finalFragment and the lock dialog closed.
     */
    View.OnClickListener openFragment = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Joins employees with their authorization rows and keeps those that hold
            // authorization 12; the next line narrows this builder further to the entered PIN.
            From fromz = new Select().from(Employees.class).as("e").leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee").where("ea.authorization_id=?", 12);
            if (fromz != null && fromz.where("e.pin=?", String.valueOf(lockScrener.getPin())).executeSingle() != null) {
                if (finalFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, finalFragment).commit();
                } else {
                    Sentry.captureMessage("Error in creating fragment");
                }
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), R.string.ThePinIsIncorrect, Toast.LENGTH_SHORT).show();
            }
            // The PIN is cleared after both outcomes so the next attempt starts from an empty
            // entry.
            lockScrener.clearPin();
        }
    };
    TabLayout tabLayout;
    private String reason = "";
    protected TextView invoiceListEmptyview;
    protected Items selectedItemForPrint;
    /**
     * Button being dragged; ReorderItem clears it after the grid is rebuilt.
     */
    private Buttons dropButton = null;
    private boolean newCalcValue = true;
    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;
    private FloatingActionButton fabBack = null;
    private boolean eetSimplifyReceipt = false;
    protected RecyclerTouchListener touchListener;
    private TextView itemInCartAddDiscount;
    private EditText itemInCartAmount;
    private TextView itemInCartAddNote;
    /**
     * Status written to the open order; stays null for type 30, which makes openOrder return false
     * so no order exists and nothing can be added.
     */
    private Integer STATUS_WAREHOUSE = null;
    private TextView cashdesk_calc_amount, cashdesk_optional_amount;
    private int cashdesk_calc_type;
    /**
     * Confirms the stock movement: the order is stamped as paid and marked for the backoffice,
     * every row's amount is applied to the stored item quantity, and closeOrder sends the order.
     * Example with status 11: quantity 10 and row amount 3 gives 13; with status 15 it gives 7.
     * Under other statuses the quantity is saved unchanged.
     */
    View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (order != null) {
                // The current status is written again here so the order closed is the one tagged
                // with this screen's movement type.
                order.setStatus(STATUS_WAREHOUSE);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                String formattedDate = df.format(c.getTime());
                order.setNeed_send_to_bo(true);
                // A non-zero date_of_paid keeps openOrder, which only picks orders with
                // date_of_paid 0, from reopening this order later.
                order.setDate_of_paid(c.getTimeInMillis());
                order.setDate_of_last_changed(c.getTimeInMillis());
                order.save();
                // Clears the shared list before closing; the loop below reads the rows from the
                // database instead.
                WarehouseFragment.dataItemsInInvoice.clear();
                for (ItemsInOrder i : base.getAllPINO(order)) {
                    // Reads the Items row from the database by id so the quantity changed and
                    // saved is the stored one.
                    Items tmpItem = new Select().from(Items.class).where("id=?", i.getItem().getId()).executeSingle();
                    // Items whose quantity is null are skipped, so their stock is not tracked by
                    // this screen.
                    if (tmpItem.getQuantity() != null) {
                        // status 11 adds the amount to stock, status 15 removes it
                        switch (STATUS_WAREHOUSE) {
                            case 11:
                                tmpItem.setQuantity(tmpItem.getQuantity() + i.getAmount());
                                break;
                            case 15:
                                tmpItem.setQuantity(tmpItem.getQuantity() - i.getAmount());
                                break;
                        }
                        tmpItem.save();
                    }
                }
                // closeOrder performs the backoffice sync and the screen reset; the confirm button
                // is enabled again afterwards for the next order.
                closeOrder();
                gotopayTablet.setEnabled(true);
            }
        }
    };
    View.OnClickListener handlerEANCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handWriteBarcode();
        }
    };
    /**
     * PIN-gated decrement for the row being edited: the entered PIN must belong to an employee
     * holding authorization 19, then the amount drops by one, for example 3 becomes 2, and the
     * list and the dialog field are refreshed.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            From froma = new Select().from(Employees.class).as("e").leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee").where("ea.authorization_id=?", 19);
            if (froma != null && froma.where("e.pin=?", String.valueOf(lockScrener.getPin())).executeSingle() != null) {
                itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                itemCurrentlyEditable.save();
                initViewIII();
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // Clearing the PIN on both outcomes means a wrong entry must be typed again from the
            // beginning.
            lockScrener.clearPin();
        }
    };
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelOrder();
        }
    };
    /**
     * Prompts for a reason prefilled with the current one; the text is stored in reason, which
     * addVariantToOrder uses as the note of later rows, and written as the note of every row
     * already in the open order.
     */
    View.OnClickListener HandlerReason = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.Reason)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(reason, "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            reason = input.toString();
                            if (order != null) {
                                // Without an open order only the field is updated, so the reason
                                // applies to rows added later.
                                new Update(ItemsInOrder.class).set("note =?", reason).where("orders = ?", order.getId()).execute();
                                initViewIII();
                            }
                        }
                    }).show();
        }
    };
    /**
     * PIN-gated delete for the row at position: the PIN must belong to an employee holding
     * authorization 11, and the delete is also restricted to the current order's id.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainBackofficeActivity) getActivity()).beep();
            From fromn = new Select().from(Employees.class).as("e").leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee").where("ea.authorization_id=?", 11);
            if (fromn != null && fromn.where("e.pin=?", String.valueOf(lockScrener.getPin())).executeSingle() != null) {
                // Uses the position stored by deleteInvoiceItem, so that method must have run
                // before this listener fires.
                new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
                initViewIII();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // The PIN is reset whether the delete happened or not.
            lockScrener.clearPin();
        }
    };

    /**
     * True only when the whole string parses as an int: "12" and "-4" give true, while "1.5", ""
     * and "3000000000" give false because parseInt throws NumberFormatException.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Cancels only the task kept in mTimerTask; the shared Timer itself keeps running for later
     * tasks.
     */
    public static void stopWeightTaskViaFTDI() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * Polls the scale through the activity every 200 ms and shows the value in textview; the
     * update is posted to handler because the Timer runs its tasks on its own thread, not the UI
     * thread. Call stopWeightTaskViaFTDI before starting again, since only the newest task is kept
     * in mTimerTask.
     */
    public void startWeightTaskViaFTDI(final MaterialDialog dialog, final TextView textview) {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Casts the activity to MainBackofficeActivity on each tick, so this
                        // fragment must be hosted by that activity while the task runs.
                        textview.setText(String.valueOf(((MainBackofficeActivity) WarehouseFragment.this.getActivity()).getDataFromWeightViaFTDI()));
                    }
                });
            }
        };
        // Delay 0 and period 200 ms: the first reading appears at once, then five readings per
        // second.
        t.schedule(mTimerTask, 0, 200);
    }

    /**
     * Builds the search menu and binds the query listener that drives the product grid; it also
     * sets the static searchView that closeOrder later collapses.
     */
    @Override
    public void onCreateOptionsMenu(Menu m_menu, MenuInflater inflater) {
        // Clears the menu first so repeated calls do not stack a second search item.
        m_menu.clear();
        inflater.inflate(R.menu.menu_search, m_menu);

        SearchView.OnQueryTextListener queryTextListener;

        MenuItem searchItem = m_menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.clearFocus();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // Phones collapse search into an icon; tablets keep the field expanded.
        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }

        queryTextListener = new SearchView.OnQueryTextListener() {
            // A non-empty query replaces the grid with up to 100 buttons whose ascii column
            // contains the query, then applies the adapter's own filter to the same text; an empty
            // query restores the top-level library.
            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        // On phones the first tab, the library, is selected so the results are
                        // visible.
                        tabLayout.getTabAt(0).select();
                    }
                    // NFD splits accented letters into a base letter and a combining mark, and the
                    // regex drops every non-ASCII character, so "čaj" becomes "caj" and matches
                    // the accent-free ascii column.
                    String ascii = Normalizer.normalize(newText, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                    List<Buttons> allItems;
                    if (ascii != null) {
                        // The "%" on both sides make this a substring match, and the limit caps
                        // the grid at 100 buttons.
                        allItems = new Select().from(Buttons.class).where("ascii LIKE ?", "%" + ascii + "%").limit(100).execute();

                    } else {
                        allItems = new Select().from(Buttons.class).limit(100).execute();
                    }
                    btnkeeper.clear();
                    for (Buttons s : allItems) {
                        btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), s.getAscii(), s.getTab(), s.getItem(), s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                    }
                    // Marks the grid as a sub-level so setDataAdapter shows the back icon and a
                    // tablet tap on a non-item returns to the top.
                    subcategory = true;
                    setDataAdapter();
                    if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                        gridviewAdapterItems.getFilter().filter(ascii);
                    } else {
                        tableGridviewAdapterItems.getFilter().filter(ascii);
                    }
                } else {
                    // Clearing the query leaves the sub-level and refills the top-level buttons
                    // before the adapters are rebuilt.
                    subcategory = false;
                    fillItemsBox(null);
                    setDataAdapter();
                }
                return true;
            }

            // Submitting only hides the keyboard, since filtering already happened in
            // onQueryTextChange.
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(m_menu, inflater);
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rebuilds tablet categories, opens or resumes the order, reloads its rows and resets the
     * library to the top level. initView has to come before setDataAdapter because it assigns
     * fabBack, categoryItems and gridviewItems, which setDataAdapter uses.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Category rows are only rebuilt on tablets; phones list categories inside btnkeeper
        // through fillItemsBox.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            List<Tabs> tabsFromB = base.getAllCategories(null);
            for (Tabs s : tabsFromB) {
                tabs.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), null, s, null, s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
            }
        }

        // In view-only mode openOrder returns false and order stays null, so initViewIII is
        // skipped.
        openOrder();
        if (order != null) {
            initViewIII();
        }
        // Each resume starts from the top level, whatever category was open before.
        WarehouseFragment.subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();
    }

    /**
     * Only a failed lookup leads to the "add item to backoffice" message; the "se" and "sl"
     * prefixes and unparsable codes count as handled.
     */
    public void getProductByScanner(String barcode) {
        if (!barcodeCheck(barcode)) {
            askNewVariant(barcode.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Inflates the layout, creates Base with this fragment as listener, maps the "type" argument
     * to title and status, sets up phone tabs, reads width preferences, and wires the invoice list
     * with swipe to delete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.warehouse_fragment, container, false);
        pDialog = new LoadingDialog(getContext());
        setHasOptionsMenu(true);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // Base reports sync and printing results back through the BaseInterface methods at the end
        // of this class.
        base = new Base(getActivity(), "WarehouseFragment");
        base.setOnExecuteListner(this);
        mContext = this;

        // The info dialog appears every time the view is created.
        InfoDialog dialogView = new InfoDialog(getActivity());
        dialogView.setType(110);
        dialogView.setTitle("Upozornění");
        dialogView.setMessage("Tato funkce nebude již dlouho podporována. Pro používání odpisů, vytvořte klasicky účet, který lze i uložit a následně proveďte dokončení za pomocí platební metody ODPIS. Pokud odpis nevidíte, aktivujte si platební metodu v backoffice.");
        dialogView.show();

        // Arguments must be present; a missing "type" reads as 0, which matches no case below, so
        // STATUS_WAREHOUSE stays null.
        typeOfLayout = getArguments().getInt("type");

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().show();
        // 30 gives a view-only screen with no status, 32 uses STATUS_WAREHOUSE_STOCKING, 15 uses
        // 15, and 33 uses STATUS_WAREHOUSE_INVENTORY; each case also sets the matching title.
        switch (typeOfLayout) {
            case 30:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.SkladoveZasoby));
                this.STATUS_WAREHOUSE = null;
                break;
            case 32:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Naskladneni));
                this.STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_STOCKING;
                break;
            case 15:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Odpis));
                this.STATUS_WAREHOUSE = 15;
                break;
            case 33:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Inventura));
                this.STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_INVENTORY;
                break;
        }


        this.gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        this.btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
        this.btn_reason = (Button) rootView.findViewById(R.id.cashdesk_name);

        // Both buttons start disabled and are enabled by openOrder once an order exists.
        this.gotopayTablet.setEnabled(false);
        this.btn_clear_tablet.setEnabled(false);
        this.gotopayTablet.setOnClickListener(handlerGoToPay);
        this.btn_reason.setOnClickListener(HandlerReason);

        // Phones show the order list and the library as two tabs; the order panel starts hidden
        // behind the empty view.
        if (getResources().getBoolean(R.bool.is_phone)) {

            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);

            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            tabLayout.addTab(tabLayout.newTab().setTag(TAB_CASHDESK_LIBRARY).setText(getResources().getString(R.string.Library)));
            // The order tab is added only when a status exists, because type 30 never opens an
            // order.
            if (this.STATUS_WAREHOUSE != null) {
                tabLayout.addTab(tabLayout.newTab().setTag(TAB_CASHDESK_ORDER).setText(getResources().getString(R.string.DetailOfOrder)));
            }
            this.tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            this.tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            this.btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);
            this.btn_ean_tablet.setOnClickListener(handlerEANCode);

            this.tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            // Selecting a tab hides the order panel first, then shows the panel that matches the
            // tab's tag.
            this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    // Tags are stored as objects, so the value is turned into a string and parsed
                    // back to the int constant.
                    int tabTag = Integer.parseInt(String.valueOf(tab.getTag()));
                    switch (tabTag) {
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
                    final int position = tab.getPosition();
                }
            });
        }

        this.invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        this.btn_clear_tablet.setOnClickListener(HandlerClear);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Preferences override the field defaults; when absent, the category width falls back to
        // 210 and the order width keeps 290.
        this.INT_CATEGORY_LAYOUT_WIDTH = preferences.getInt("pref_width_category", 210);
        this.INT_MIN_ORDER_LAYOUT_WIDTH = preferences.getInt("pref_min_width_order", this.INT_MIN_ORDER_LAYOUT_WIDTH);


        // SharedPreferences.getInt throws ClassCastException when the key holds a non-int value;
        // in that case the product width keeps its previous value of 210.
        try {
            this.INT_PRODUCT_LAYOUT_WIDTH = preferences.getInt("pref_width_product", 126);
        } catch (ClassCastException ex) {
        }

        // Looks up a local shift row whose endTime matches the argument; the result is kept in the
        // static shift field.
        shift = new Select().from(Shifts.class).where("local=1 AND endTime =?", "null").executeSingle();

        // Phones open on the library tab.
        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
            tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();
        }

        // View-only mode hides the tab bar on phones and the confirm button everywhere, since
        // there is no order to show or confirm.
        if (STATUS_WAREHOUSE == null) {
            if (getResources().getBoolean(R.bool.is_phone)) {
                tabLayout.setVisibility(View.GONE);
            }
            gotopayTablet.setVisibility(View.GONE);
        }

        this.invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);  // Set Layout Manager to RecyclerView


        // The adapter is given the static list that initViewIII later refills, and this fragment
        // receives its row callbacks.
        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base);
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);
        // Rows can be swiped to reveal R.id.delete, and tapping it deletes the row through
        // deleteInvoiceItem; plain row taps do nothing.
        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);
        touchListener
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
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
                        if (viewID == R.id.delete) {
                            deleteInvoiceItem(position);
                        }
                    }
                });
        invoiceListview.addOnItemTouchListener(touchListener);


        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);
        // Starts with the empty view; initViewIII switches to the list once the order has rows.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * After a confirmation, deletes every row of the open order but keeps the order itself open
     * for new rows; nothing happens when no order is open.
     */
    private void cancelOrder() {
        if (order != null) {
            final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.modal_storno_without_reason, false).build();

            Button storno = modal_storno.getCustomView().findViewById(R.id.button);
            storno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is by order id, so only rows of the current order are removed.
                    new Delete().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
                    initViewIII();
                    modal_storno.dismiss();
                }
            });
            modal_storno.show();
        }
    }

    /**
     * Switches the activity to its logout-employee menu entry; called after an order finishes when
     * the logout-after-close preference is on.
     */
    private void changeEmployye() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE(), false);
    }

    /**
     * Lets the user type a barcode or start the camera scanner from the neutral button. A typed
     * code goes straight to barcodeCheck, and a false result is not followed by askNewVariant,
     * unlike the scanner path.
     */
    private void handWriteBarcode() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.Barcode))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .neutralText(R.string.LoadBarcode)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        WarehouseFragment.this.loadBarcodeFromCamera();
                    }
                })
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        barcodeCheck(input.toString());
                    }
                }).show();
    }

    /**
     * Starts the ZXing scanner activity; its result is parsed in onActivityResult.
     */
    private void loadBarcodeFromCamera() {
        IntentIntegrator igrtr = new IntentIntegrator(getActivity());
        igrtr.initiateScan();
    }

    /**
     * Returns false in view-only mode. Otherwise reuses the unpaid order of this status, the one
     * with date_of_paid 0, or creates one, then resets its fields and enables the confirm and
     * clear buttons. Because handlerGoToPay stores a non-zero date_of_paid, a confirmed order is
     * not picked up again.
     */
    public boolean openOrder() {
        if (STATUS_WAREHOUSE == null) {
            return false;
        }
        // Two chained conditions select an order with this status and date_of_paid 0;
        // executeSingle returns one row or null.
        order = new Select().from(Orders.class).where("status=?", STATUS_WAREHOUSE).where("date_of_paid=?", 0).executeSingle();
        // A new order is saved at once so it has an id before rows reference it.
        if (order == null) {
            order = new Orders(getActivity(), base);
            order.save();
        }
        // Base and context are set again on every open because the order may have been loaded from
        // the database rather than created here.
        order.setBase(base);
        order.setNeed_send_to_eet(false);
        order.setStatus(STATUS_WAREHOUSE);
        order.setDate_of_paid(0);
        order.setName("");
        order.setContext(getActivity());
        order.save();

        // Phones swap the empty view for the order list once an order exists.
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.VISIBLE);
        }

        gotopayTablet.setEnabled(true);
        btn_clear_tablet.setEnabled(true);
        return true;
    }

    /**
     * Edits the note of one row: the row is loaded again by id and saved with the new text, then
     * the list and the edit dialog's note label are refreshed.
     */
    public void setNoteOfItem(final ItemsInOrder i) {
        new MaterialDialog.Builder(getActivity())
                .title(i.getName())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getResources().getString(R.string.Note), i.getNote(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Loading by id writes the note to the stored row rather than to the
                        // object passed in.
                        ItemsInOrder ioI = ItemsInOrder.load(ItemsInOrder.class, i.getId());
                        ioI.setNote(input.toString());
                        ioI.save();
                        initViewIII();
                        initItemCurrentlyEdited();
                    }
                }).show();
    }

    /**
     * Opens the row editor with an amount field, plus and minus buttons and a note label; every
     * change is saved at once and followed by initViewIII. The minus button uses
     * itemCurrentlyEditable and the plus button uses i, which refer to the same row because of the
     * assignment just below.
     */
    @Override
    public void editAVariantInCart(final ItemsInOrder i) {
        itemCurrentlyEditable = i;
        final MaterialDialog editItemInCartDialog = new MaterialDialog.Builder(getActivity())
                .title(i.getProductName())
                .neutralText(getResources().getString(R.string.EditItem))
                .customView(R.layout.dialog_item_in_deprecated, false).build();
        View view = editItemInCartDialog.getCustomView();
        itemInCartAmount = (EditText) view.findViewById(R.id.itemInCartAmount);
        Button itemInCartMinus = (Button) view.findViewById(R.id.itemInCartMinus);
        Button itemInCartPlus = (Button) view.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) view.findViewById(R.id.itemInCartAddNote);

        // Must follow the findViewById calls above, because it writes to itemInCartAddNote.
        initItemCurrentlyEdited();
        itemInCartAmount.setText(String.valueOf(i.getAmount()));
        // Tapping the field empties it and shows the old amount as a hint; empty text fails to
        // parse, so nothing is saved until a number is typed.
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(i.getAmount()));
            }
        });
        itemInCartAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Saves after each keystroke that parses: typing "2.5" saves 2.0 after "2", again
            // after "2." and then 2.5. Text that does not parse is ignored.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    i.setAmount((Double.valueOf(s.toString())));
                    i.save();
                    initViewIII();
                } catch (NumberFormatException ex) {
                }
            }
        });
        itemInCartAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });
        itemInCartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts one from the row and saves it, for example 2 becomes 1.
                itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                itemCurrentlyEditable.save();
                initViewIII();
                // setText triggers the TextWatcher above, which parses the same value and saves
                // the row once more.
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
            }
        });
        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i.setAmount(i.getAmount() + 1);
                i.save();
                initViewIII();
                itemInCartAmount.setText(String.valueOf(i.getAmount()));
            }
        });
        // Keeps the soft keyboard hidden when the dialog opens, so the plus and minus buttons are
        // used first.
        editItemInCartDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editItemInCartDialog.show();
    }

    /**
     * Called through the CashdeskFragment interface registered on invoiceListAdapter; changes the
     * amount by one, persists it, and redraws the list and total.
     */
    @Override
    public void itemAdd(ItemsInOrder i) {
        i.setAmount(i.getAmount() + 1);
        i.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Counterpart of itemAdd, lowering the amount by one, for example 1 becomes 0.
     */
    @Override
    public void itemRemove(ItemsInOrder i) {
        i.setAmount(i.getAmount() - 1);
        i.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Deletes the row at the adapter position, restricted to the current order, and keeps the
     * position for removeListener.
     */
    @Override
    public void deleteInvoiceItem(int position) {
        this.position = position;
        new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
        initViewIII();
    }

    /**
     * Shows the row's note in the dark color, or the "add note" prompt in the divider color when
     * the note is null or empty; itemCurrentlyEditable and itemInCartAddNote must already be set
     * by editAVariantInCart.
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
     * Reloads the open order's rows into the shared list, copies its discount, switches between
     * the list and the empty view, and recomputes the total. It returns early when no shift is
     * open or no order can be opened.
     */
    public void initViewIII() {
        // This check may show the open-shift prompt or open a new order as a side effect.
        if (!CheckBeforeAddDataToCart())
            return;
        dataItemsInInvoice.clear();
        // Newest update first, so the row just added or changed sits at the top.
        for (ItemsInOrder s : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).orderBy("last_update DESC").execute()) {
            dataItemsInInvoice.add(s);
        }
        // A RuntimeException from reading the discount, such as unboxing a null, leaves the amount
        // at 0.
        orderDiscountAmount = 0;
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException ex) {
            orderDiscountAmount = 0;
        }
        orderDiscountReason = order.getDiscount_reason();
        orderDiscountInPercentage = true;

        // Switches between the list and the empty view according to the row count.
        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }
        // Closes any swiped-open row before the data changes, then passes the row count to the
        // touch listener.
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());
        // The total is computed from the order and its coupons, not from the list just loaded.
        recountTotalPrice();
    }

    /**
     * Fills btnkeeper for the grid. With a category selected it holds a Back entry followed by
     * that category's products; otherwise it holds the top level, which on phones lists all
     * categories before the top-level buttons and on tablets lists only the buttons.
     */
    public void fillItemsBox(ButtonsKeeper selected) {
        btnkeeper.clear();
        // Reads the phone flag from the application context, so this works even when the
        // fragment's own resources are not used.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            // A selected entry without an item is a category or the Back entry; the Back entry has
            // neither tab nor item.
            if (selected != null && selected.getItem() == null) {
                // The Back entry uses id 0; setNewData checks for id 0 in the first slot to show
                // the left arrow, and reloadProductList treats an entry with no tab and no item as
                // a way back to the top level.
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                for (Buttons s : base.getAllSubProductsWarehouse(selected)) {
                    btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), s.getAscii(), s.getTab(), s.getItem(), s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                }
            } else {
                // Phones have no separate category list, so categories are placed ahead of the
                // top-level product buttons in the same grid.
                List<Tabs> tabsFromB = base.getAllCategories(null);
                for (Tabs s : tabsFromB) {
                    btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), null, s, null, s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                }
                for (Buttons s : base.getAllSubProductsWarehouse(null)) {
                    btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), s.getAscii(), s.getTab(), s.getItem(), s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                }
            }
        } else {
            // Tablets open a sub-level for any selection carrying an item or a tab.
            if (selected != null && (selected.getItem() != null || selected.getTab() != null)) {
                // get from keeper
                List<Buttons> dataUnits = base.getAllSubProductsWarehouse(selected);
                if (selected != null) {
                    btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                }

                for (Buttons s : dataUnits) {
                    btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), s.getAscii(), s.getTab(), s.getItem(), s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                }
            } else {
                //get from buttons
                for (Buttons s : base.getAllSubProductsWarehouse(null)) {
                    // Top-level tablet buttons; the highlighted category label is set back to
                    // plain bold because no category is open anymore.
                    btnkeeper.add(new ButtonsKeeper(s.getCloud_id(), s.getName(), s.getAscii(), s.getTab(), s.getItem(), s.getColor(), s.isimage(), s.getImage(), s.getOrdinal_number()));
                }
                if (activeTab != null) {
                    activeTab.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Ignores null; weighed items open the amount dialog so a weight can be entered, and other
     * items are added straight away with the given amount.
     */
    public void initProductToOrder(Items i, final double amount) {
        if (i != null) {
            // Counts only non-null items, since the null check comes first.
            idItem++;
            items.clear();
            try {
                // IndexOutOfBoundsException from either path is reported to Sentry and the item is
                // not added.
                if (i.isWeigh()) {
                    scaleDialog(i);
                } else {
                    addVariantToOrder(i, amount);
                }
            } catch (IndexOutOfBoundsException e) {
                Sentry.captureException(e);
            }
        }
    }

    /**
     * Returns true only when an order is open. When checks and the shift module are both on and
     * the activity has no current shift, it shows the open-shift prompt and returns false. In
     * view-only mode openOrder fails, so it also returns false and blocks every add.
     */
    private boolean CheckBeforeAddDataToCart() {
        //Check for open shift
        if (base.isPref_use_checks() && base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null) {
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.OpenShift))
                    .content(getResources().getString(R.string.BeforeSellIsOpenShiftNecessery))
                    .positiveText(getResources().getString(R.string.OpenShift))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                finalFragment = new ShiftsFragment();
                                // A logged employee outside group 1 and without the shifts
                                // permission must pass the manager PIN screen, handled by
                                // openFragment; everyone else goes straight to the shifts screen.
                                if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1 && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isShiftsPermission()) {
                                    final MaterialDialog managerDialog = new MaterialDialog.Builder(getActivity())
                                            .customView(R.layout.manager_pin_layout, false).build();

                                    // LockScrener runs openFragment when the PIN is confirmed, and
                                    // that listener checks the PIN and opens finalFragment.
                                    lockScrener = new LockScrener(managerDialog, openFragment, getActivity());
                                    lockScrener.getLockDialog().show();
                                } else {
                                    if (finalFragment != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, finalFragment).commit();
                                    } else {
                                        Sentry.captureMessage("error in create fragment");
                                    }
                                }
                            } catch (NullPointerException ex) {
                            }
                        }
                    })
                    .neutralText(getResources().getString(R.string.Back))
                    .show();
            // The add is refused even if the user then opens a shift from the prompt; the item has
            // to be added again.
            return false;
        }

        // Opens an order lazily, so the first add after closing creates a new one.
        if (this.order == null) {
            openOrder();
        }

        if (this.order == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates a new order row for every add, even when the same item is already in the order,
     * copying name, discount, tax and, when present, price from the item. The current reason
     * becomes the row's note.
     */
    public void addVariantToOrder(Items i, double amount) {
        // salesLayout is set to true when declared and is not changed in this class, so the gate
        // depends on CheckBeforeAddDataToCart.
        if (CheckBeforeAddDataToCart() && salesLayout) {
            ((MainBackofficeActivity) getActivity()).beep();
            ItemsInOrder addedItem;
            String name = i.getName();
            addedItem = new ItemsInOrder();
            addedItem.setAmount(amount);
            addedItem.setItem(i);
            addedItem.setWeigh(i.isWeigh());
            addedItem.setInProcess(false);
            addedItem.setDiscount(i.getDiscount());
            addedItem.setDiscount_in_amount(i.getDiscount_in_amount());
            addedItem.setOrders(order);
            // A null item price leaves the row's price at its default.
            if (i.getPrice() != null) {
                addedItem.setPrice(i.getPrice());
            }
            addedItem.setName(name);
            addedItem.setNote(reason);
            addedItem.setNameOfDiscount("");
            addedItem.setTax(i.getTax());
            addedItem.setDate_of_created(System.currentTimeMillis());
            addedItem.save();
            // Redraws the list and total, then bounces the confirm button as visual feedback.
            initViewIII();
            YoYo.with(Techniques.Bounce).duration(700).playOn(gotopayTablet);
        }
    }

    /**
     * Grid callback: b is true for a long press. Entries carrying an item are added with amount 1,
     * or open the options dialog on a long press; other entries navigate through
     * reloadProductList.
     */
    @Override
    public void OnItemClicked(boolean b, int i) {
        // Position i indexes btnkeeper, the list the grid adapter was built from, so the adapter
        // and btnkeeper must stay in step.
        if (btnkeeper.get(i).getItem() != null) {
            Items item = (Items) btnkeeper.get(i).getItem();
            if (b) {
                showItemOptionsDialog(item);
            } else {
                initProductToOrder(item, 1);
            }
        } else {
            reloadProductList(btnkeeper.get(i));
        }
    }

    /**
     * Offers "add to order" and, when a label or invoice printer is configured, "print label";
     * choosing print stores the item for onPrintLabelConfirmed.
     */
    private void showItemOptionsDialog(final Items item) {
        String[] options;
        // Without a printer only one option exists, so which can only be 0.
        if (MyApplication.getPrinterForLabel() == null && MyApplication.getInvoicePrinter() == null) {
            options = new String[]{getResources().getString(R.string.AddToOrder)};
        } else {
            options = new String[]{
                getResources().getString(R.string.AddToOrder),
                getResources().getString(R.string.PrintLabel)
            };
        }
        
        new MaterialDialog.Builder(getActivity())
                .title(item.getName())
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which follows the order of the options array: 0 adds, 1 prints.
                        if (which == 0) {
                            initProductToOrder(item, 1);
                        } else if (which == 1) {
                            selectedItemForPrint = item;
                            new PrintLabelDialog(getActivity(), WarehouseFragment.this).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Rebuilds the grid adapters from btnkeeper. Phones get a RecyclerView with an auto-fitting
     * grid and a back button that hides while scrolling. Tablets get category and product adapters
     * whose click listeners replace the ones initView registered, since an AdapterView keeps only
     * one listener of each kind.
     */
    public void setDataAdapter() {
        // The back button is configured only when adding an item does not already return the
        // library to its top level.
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
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {

            // Column width comes from the product width preference; a width of 0 switches to a
            // single-column list with the category layout.
            GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());

            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);


            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(layoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.setAdapter(gridviewAdapterItems);

            gridviewAdapterItems.setOnItemClickListner(this);

            // Earlier scroll listeners are removed first so repeated calls do not stack them.
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                    if (dy > 0 || dy < 0 && fabBack.isShown()) {
                        fabBack.hide(true);
                    }
                }

                // The back button returns whenever scrolling stops.
                @Override public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabBack.show(true);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        } else {
            // The calculator panel is hidden and the product grid shown on tablets.
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
            int resid = -1;
            int resi = -1;
            // Only the exact widths 126 and 157 select the extra-small and small layouts; any
            // other value uses the large one.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    resid = R.layout.grid_product_extra_small_universal;
                    resi = R.layout.grid_product_extra_small_universal;
                    break;
                case 157:
                    resid = R.layout.grid_product_small_universal;
                    resi = R.layout.grid_product_small_universal;
                    break;
                default:
                    resid = R.layout.grid_product_large_universal;
                    resi = R.layout.grid_product_large_universal;
                    break;
            }
            // Category adapter over the static tabs list, refilled in onResume.
            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);
            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);
            // Highlights the tapped category in bold italic, toggles activeCat (tapping the open
            // category sets it to 0), and opens the category through reloadProductList.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View view, int i, long id) {
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    if (activeTab != null) {
                        activeTab.setTypeface(null, Typeface.BOLD);
                    }
                    activeTab = (TextView) view.findViewById(R.id.category_name);
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);
                    // Compares cloud ids, so tapping the open category again resets activeCat to
                    // 0.
                    if (activeCat == tabs.get(i).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = tabs.get(i).getTab().getCloud_id();
                    }
                    reloadProductList(tabs.get(i));
                }
            });

            // Product grid adapter over btnkeeper; both taps go to OnItemClicked with the
            // long-press flag set accordingly.
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), resid, resi, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(false, position);
                }
            });

            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    /**
     * Refreshes the grid after btnkeeper changed without reconfiguring the layout: picks the back
     * icon, then builds a new adapter over btnkeeper for the phone RecyclerView or the tablet
     * GridView.
     */
    public void setNewData() {
        // A first entry with id 0 is the Back entry added by fillItemsBox, so the left arrow is
        // shown.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }
        // On phones any wrapped adapter is released and a fresh GridViewAdapterItems is attached,
        // using the same width rule as setDataAdapter.
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
        } else {
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            int resid, resi;
            // Same width-to-layout choice as setDataAdapter: 126 and 157 pick the smaller layouts,
            // anything else the large one.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    resid = R.layout.grid_product_extra_small_universal;
                    resi = R.layout.grid_product_extra_small_universal;
                    break;
                case 157:
                    resid = R.layout.grid_product_small_universal;
                    resi = R.layout.grid_product_small_universal;
                    break;
                default:
                    resid = R.layout.grid_product_large_universal;
                    resi = R.layout.grid_product_large_universal;
                    break;
            }
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), resid, resi, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);

            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    /**
     * Acts on a tapped library entry. On phones an entry without a tab is either an item, which is
     * added, or the Back entry, which returns to the top level; the top level is also restored
     * after an add when that preference is on. An entry with a tab and an item adds the item, and
     * a category opens its contents. On tablets any entry with an item is added and anything else
     * opens its contents.
     */
    public void reloadProductList(ButtonsKeeper selected) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // The Back entry has no tab and no item, so initProductToOrder receives null and does
            // nothing, and the check below then restores the top level.
            if (selected.getTab() == null) {
                initProductToOrder((Items) selected.getItem(), 1);
                // Restores the top level either for the Back entry or after adding a product when
                // the return-to-home preference is set.
                if (selected.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            } else if (selected.getItem() == null && selected.getTab() == null) {
                fillItemsBox(null);
                setNewData();
            } else if (selected.getItem() != null) {
                initProductToOrder((Items) selected.getItem(), 1);
            } else {
                fillItemsBox(selected);
                setNewData();
            }
        } else {
            // Tablets do not use Back entries at this point; a non-item entry is passed to
            // fillItemsBox as the new selection.
            if (selected.getItem() != null) {
                initProductToOrder((Items) selected.getItem(), 1);
            } else {
                fillItemsBox(selected);
                setNewData();
            }
        }
    }

    /**
     * Converts pixels to dp by dividing by the display density; 1600 px at density 2.0 gives 800
     * dp.
     */
    public float dpFromPx(float px) {
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Measures the display, works out how many product buttons fit in a tablet row, sizes the
     * product and category wrappers to match, and registers the first category and product click
     * listeners, which setDataAdapter later replaces.
     */
    private void initView() {
        this.fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        this.fabBack.setVisibility(View.GONE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;

        float density = this.getContext().getResources().getDisplayMetrics().density;
        // Room for product buttons in dp: display width in dp minus the order and category
        // columns. Example: 1280 px at density 1.0 with widths 290 and 210 leaves 780 dp.
        this.button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;

        // A product width of 0 on tablets makes one button span the whole area, giving a single
        // column.
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0) {
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }

        // Rounds down so buttons never overflow the area: 780 / 126 gives 6 columns.
        num_of_buttons_in_row = (int) Math.floor(button_keeper_size / (INT_PRODUCT_LAYOUT_WIDTH));

        if (getResources().getBoolean(R.bool.is_phone)) {
            this.gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            // Only tablets have the category list and the fixed-width product grid.
            this.categoryItems = (ListView) rootView.findViewById(R.id.categories);

            final FrameLayout productsWrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            final FrameLayout productsCategoriesWrapper = (FrameLayout) rootView.findViewById(R.id.left);
            this.gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);

            // Wrapper widths convert dp back to px with rounding: 6 × 126 × 1.0 + 0.5 gives 756 px
            // for the products, and (210 + 756) × 1.0 + 0.5 gives 966 px for the left column.
            productsWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH * density + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            productsCategoriesWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH) * density + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));

            // Tapping the open category resets activeCat to 0 and shows the top level; any other
            // category fills the grid with its contents. subcategory is set to true in both cases.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    subcategory = true;
                    if (activeCat == tabs.get(i).getTab().getCloud_id()) {
                        activeCat = 0;
                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = tabs.get(i).getTab().getCloud_id();
                        fillItemsBox(tabs.get(i));
                        setDataAdapter();
                    }
                }
            });

            //Items of product
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // At a sub-level a non-item entry returns to the top level; at the top level it
                // opens that entry as a category. Item entries are loaded by the entry id and
                // added with amount 1.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (subcategory) {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder(Items.load(Items.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder(Items.load(Items.class, btnkeeper.get(position).getId()), 1);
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
     * Shows the amount dialog for a scanned item; confirming it reaches itemAmountDialogAddItem,
     * which adds the item with the entered amount.
     */
    public void openDialogOfNumberOfItem(Object att) {
        Items i = (Items) att;
        ItemAmountDialog itemsAdditionalDialog = new ItemAmountDialog(getActivity(), i,null);
        itemsAdditionalDialog.setOnEventListner(this);
        itemsAdditionalDialog.setButtonText(getResources().getString(R.string.ToDeprecated));
        itemsAdditionalDialog.show();
    }

    /**
     * The dialog passes back the model it was opened with, which here is always an Items instance.
     */
    @Override
    public void itemAmountDialogAddItem(Model i, double amount) {
        addVariantToOrder((Items) i, amount);
    }

    /**
     * Same dialog as openDialogOfNumberOfItem, used so weighed items get their weight entered
     * before they are added.
     */
    private void scaleDialog(Items tmpItems) {
        ItemAmountDialog itemsAdditionalDialog = new ItemAmountDialog(getActivity(), tmpItems,null);
        itemsAdditionalDialog.setOnEventListner(this);
        itemsAdditionalDialog.setButtonText(getResources().getString(R.string.ToDeprecated));
        itemsAdditionalDialog.show();
    }

    /**
     * Writes the total to the confirm button with two decimals, formatted by the default locale,
     * so 12.5 may show as "12.50" or "12,50"; tablets add a label and the base currency symbol.
     */
    public void recountTotalPrice() {
        if (getResources().getBoolean(R.bool.is_phone)) {
            gotopayTablet.setText(String.format("%.2f", getTotal()));
        } else {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.Total) + " " + String.format("%.2f", getTotal()) + " " + base.getBasedCurrency().getCurrency_symbol());
        }
    }

    /**
     * Takes the order total, or its rounded cost when rounding is on, subtracts the sum of the
     * order's coupons, and rounds the result when rounding is on. Example: cost 105.40 with
     * coupons 20 and 5 gives 80.40. Returns 0 without an order.
     */
    public double getTotal() {
        if (order == null) {
            return 0;
        }
        // With rounding on, the rounded cost is used as the starting value as well as being
        // rounded again at the end.
        double total = !base.iscPref_rounded_price() ? order.getCostTotal() : order.getRoundedCost().doubleValue();
        Double tmp;
        Double td = 0d;
        for (Coupons c : new Select().from(Coupons.class).where("orders = ?", order.getId()).execute()) {
            tmp = c.getAmount();
            td += tmp;
        }
        tmp = td;
        total -= tmp;
        // Math.round returns a long, widened back to double by the return type.
        if (base.iscPref_rounded_price()) {
            return Math.round(total);
        } else {
            return total;
        }
    }

    /**
     * Menu entries for typing a barcode or scanning one with the camera; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setBarcode:
                handWriteBarcode();
                return true;
            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Forwards a scanned code to getProductByScanner; a cancelled scan is only logged to Sentry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that are not scanner results, so
        // other activity results pass through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the scan was cancelled.
            if (result.getContents() == null) {
                Sentry.captureMessage("Cancelled from fragment");
            } else {
                try {
                    getProductByScanner(result.getContents());
                } catch (NullPointerException ex) {
                    Sentry.captureException(ex);
                }
            }
        }
    }

    // Informs the user that the product does not exist
    public void askNewVariant(String att) {
        View coordinatorLayoutView = rootView.findViewById(R.id.snackbarPosition);
        String text = getActivity().getResources().getString(R.string.AddItemToBackoffice);
        Toast.makeText(getActivity(), text ,Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false only when no active inventory item matches or SQLite throws. Every other path
     * returns true, including a string shorter than two characters, whose substring throws and
     * skips the lookup.
     */
    public boolean barcodeCheck(String barcode) {
        // The outer catch turns a code shorter than two characters, or a non-numeric PIN in the
        // employee branch, into a true result with nothing done.
        try {
            barcode = Utils.fixBarcode(barcode.trim());
            // The first two characters, lower-cased, choose the branch. Anything not listed
            // falls through to the item lookup.
            switch (barcode.substring(0, 2).toLowerCase()) {
                case "se":
                    // Employee codes carry the PIN from the fourth character on, so for a
                    // seven-character code the last four characters are parsed as the PIN.
                    Employees employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(barcode.substring(3))).executeSingle();
                    if (employee != null) {
                        // Any open order is closed before the logged employee changes.
                        if (order != null) {
                            closeOrder();
                        }
                        ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                        Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // These codes are accepted and ignored.
                case "sl":
                    break;
                // Unknown prefixes and the empty label share the item lookup; the empty case is
                // never reached because a shorter string already fails in substring.
                default:
                case "":
                    try {
                        // Matches an exact barcode, or one that starts with, contains, or ends
                        // with the scanned text; the contains pattern also covers the other two.
                        // Only active inventory items are searched, and executeSingle returns just
                        // one of the matches.
                        String query = "barcode = ?" +
                                " OR barcode REGEXP ?" +
                                " OR barcode REGEXP ?" +
                                " OR barcode REGEXP ?";
                        List<Object> args = new ArrayList<>();
                        args.add(barcode);
                        // The scanned text is quoted inside the REGEXP patterns, so regex
                        // characters in it match literally.
                        args.add("^" + Pattern.quote(barcode) + ".*$");
                        args.add("^.*" + Pattern.quote(barcode) + ".*$");
                        args.add("^.*" + Pattern.quote(barcode) + "$");
                        // With the SKU option on, the scanned text is also compared with the
                        // item's SKU.
                        if (base.isEnableCheckSkuBarcode()) {
                            query += " OR sku = ?";
                            args.add(barcode);
                        }
                        // The conditions are wrapped in parentheses so the OR clauses do not mix
                        // with the active and inventory conditions added after them.
                        Items tmpItems = new Select().from(Items.class).where("(" + query + ")", args.toArray()).where("active = ?", 1).where("inventory = ?", 1).executeSingle();
                        // A match opens the amount dialog; when nothing matches the method returns
                        // false and the scanner path shows askNewVariant.
                        if (!barcode.toString().isEmpty() && tmpItems != null) {
                            openDialogOfNumberOfItem(tmpItems);
                        } else if (tmpItems == null) {
                            return false;
                        }
                    } catch (SQLiteException ex) {
                        Sentry.captureException(ex);
                        return false;
                    }
                    break;
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException ex) {
        }
        return true;
    }

    /**
     * Sends a finished order to the backoffice: the order is flattened and synced when it has left
     * the create status and is marked for sending. A missing order only resets the screen. An
     * order without rows shows a warning, and when the backoffice is unreachable the order is
     * finished locally.
     */
    public void closeOrder() {
        // Without an order only the buttons and list are reset.
        if (order == null) {
            resetData();
            return;
        }
        // Orders still in the create status are left untouched.
        if (order.getStatus() != Base.STATUS_CREATE) {
            if (order.getNeed_send_to_bo()) {
                pDialog.show(getResources().getString(R.string.PleaseWait));
                // Flattening happens before the sync, so the rows are in their final form when
                // sent.
                base.flattenOrder(order, false);
                try {
                    order.syncWithBackoffice(getActivity().getApplication(), base, false);
                } catch (OrderException e) {
                    pDialog.dismiss();
                    showNotItemsInOrder();
                } catch (BackofficeException e) {
                    // The order was not delivered, so the user is told it is sent later, and
                    // FinishOrder clears it locally.
                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                            .content(getActivity().getResources().getString(R.string.DepositSentBeLaterAuto))
                            .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                            .show();
                    FinishOrder(order);
                    e.printStackTrace();
                }
                // searchView is set in onCreateOptionsMenu, so the menu must be created before an
                // order is closed.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
            }
        }
    }

    /**
     * Tells the user that an order needs at least one row; used when the sync fails with an
     * OrderException.
     */
    private void showNotItemsInOrder() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.OrderNeedItems))
                .content(getActivity().getResources().getString(R.string.IfYouNeedOrderPressCancel))
                .canceledOnTouchOutside(false)
                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns the screen to the no-order state: a disabled confirm and clear button showing
     * "0,00", the empty view on phones, and a cleared invoice list on tablets.
     */
    private void resetData() {
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);
        // A fixed "0,00" label stands in until recountTotalPrice runs again.
        gotopayTablet.setText("0,00");
        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
        } else {
            // On tablets the shared list is emptied and the adapter and touch listener are told
            // there are now zero rows; a NullPointerException here, for example before the list
            // views exist, is reported to Sentry.
            dataItemsInInvoice.clear();
            recountTotalPrice();
            try {
                invoiceListview.setVisibility(View.GONE);
                invoiceListEmptyview.setVisibility(View.VISIBLE);

                touchListener.closeVisibleBG(null);
                // Setting the adapter
                invoiceListAdapter.setData(dataItemsInInvoice);
                invoiceListAdapter.notifyDataSetChanged();
                touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
                touchListener.setUnClickableRows(dataItemsInInvoice.size());
            } catch (NullPointerException ex) {
                Sentry.captureException(ex);
            }
        }
    }

    /**
     * Base callback after an order is finished: dropping the reference makes the next add open a
     * new order, and the employee is logged out when that preference is on.
     */
    @Override
    public void FinishOrder(Object o_order) {
        // Cleared before resetData so no later callback works on the finished order.
        order = null;
        pDialog.dismiss();

        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
        resetData();
        if (base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }
    }

    /**
     * Same cleanup as FinishOrder, without the pending-EET update.
     */
    @Override
    public void FinishTransaction(Object o_order) {
        order = null;
        resetData();
        pDialog.dismiss();
        if (base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }
    }

    /**
     * Shows messages from Base as toasts; a NullPointerException while showing one is swallowed.
     */
    @Override
    public void SendMessage(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException ignored) {

        }
    }
    
    /**
     * Printing results only close the loading dialog.
     */
    @Override
    public void OrderPrinted(Orders order, int status, String message) {
        pDialog.dismiss();
    }

    /**
     * All Callback from Base class
     */
    @Override
    public void ReorderItem() {
        // Rebuilds the top-level grid after Base reports a reorder, then drops the dragged-button
        // reference.
        fillItemsBox(null);
        setNewData();
        dropButton = null;
    }

    @Override
    public void CancalInvoice(boolean target) {

    }

    @Override
    public void FinishEET(Orders o) {

    }

    /**
     * A failed send only closes the loading dialog; the message is not shown.
     */
    @Override
    public void TransactionNotSend(Object order, String message) {
        pDialog.dismiss();
    }

    @Override
    public void UpdateOrder(Orders orders) {
    }

    @Override
    public void UpdateCustomer(Customers newCustomer) {
    }

    /**
     * Returning false leaves every key event to other handlers.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void toggleTakeaway(ItemsInOrder i) {

    }

    /**
     * Prints labels for the item chosen in showItemOptionsDialog: the "receipt" method prints
     * through the invoice printer, and any other method downloads the label image for the given
     * file name and the item's cloud id, then prints it numberOfLabels times on the label printer.
     */
    @Override
    public void onPrintLabelConfirmed(int numberOfLabels, String fileName, String method) {
        // No stored item means nothing to print.
        if (selectedItemForPrint == null) {
            return;
        }

        // The method string comes from PrintLabelDialog; only the exact value "receipt" selects
        // the invoice printer.
        if (method.equals("receipt")) {
            PrintersHelper receiptPrinter = MyApplication.getInvoicePrinter();
            if (receiptPrinter != null) {
                receiptPrinter.printItemLabel(selectedItemForPrint, numberOfLabels, base);
                Toast.makeText(getActivity(), getResources().getString(R.string.PrintingLabel) + " x" + numberOfLabels, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MyApplication.getPrinterForLabel() != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.PrintingLabel) + " " + fileName + " x" + numberOfLabels, Toast.LENGTH_SHORT).show();
                
                // The label count is copied into a final local for use inside the asynchronous
                // callback.
                final int n = numberOfLabels;
                // The request runs asynchronously; the item's cloud id is read now, so clearing
                // selectedItemForPrint at the end of this method does not affect it.
                base.getInterfaceService().loadLabel(base.getAuthToken(), base.getUniqueDeviceId(), fileName, selectedItemForPrint.getCloud_id()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // An unsuccessful response or an empty body is reported as offline; a body
                        // that does not decode to a bitmap gets its own message.
                        if (response.isSuccessful() && response.body() != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                            // The same bitmap is sent once per label: 3 labels means 3 print
                            // calls.
                            if (bitmap != null) {
                                for (int i = 0; i < n; i++) {
                                    MyApplication.getPrinterForLabel().printZebraLabel(bitmap);
                                }
                            } else {
                                Toast.makeText(getActivity(), "Failed to decode label image", Toast.LENGTH_LONG).show();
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
        }
        // Cleared at once so a later confirmation without a new selection prints nothing.
        selectedItemForPrint = null;
    }
}
