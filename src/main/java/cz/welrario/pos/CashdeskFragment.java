/*
 * Runs the point-of-sale cart screen. Keypad input, product taps, barcode scans and dialog
 * callbacks end in addVariantToOrder or a direct save of an ItemsInOrder row; initViewIII then
 * reloads that order's rows and recountTotalPrice relabels the pay button. The open order is held
 * in the order field and mirrored in MainBackofficeActivity, and CheckBeforeAddDataToCart and
 * openOrder create or reuse it before most edits. Saving, paying, voiding and firing go through
 * closeOrder, which hands the order to the activity and, unless fireOnly is set, clears the screen
 * with resetData. Actions beyond an employee's rights open a LockScrener that checks a manager
 * PIN.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.Blocker;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;
import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;
import java.util.List;
import java.util.Locale;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import cz.welrario.pos.models.BarcodeScanResult;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Tabs;
import java.text.Normalizer;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import cz.welrario.pos.models.Coupons;
import io.sentry.android.core.SentryLogcatAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import com.epson.eposprint.EposException;
import com.imin.library.IminSDKManager;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;
import io.sentry.Sentry;
import java.io.IOException;
import java.util.Calendar;
import android.database.sqlite.SQLiteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import cz.welrario.pos.utils.CaptureActivityPortrait;
import android.widget.TableRow;
import cz.welrario.pos.models.TableCategories;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import com.activeandroid.query.From;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.AdapterView;
import androidx.core.content.ContextCompat;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.dialog.CustomerCardHelper;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import android.view.MenuItem;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.dialog.InfoDialog;
import java.util.HashMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import com.activeandroid.Model;
import com.activeandroid.query.Update;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.models.Printers;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the callback interfaces of the dialogs, adapters and Base it creates, so each of them
 * reports back through a method of this fragment. The wiring happens where each one is built,
 * through setOnEventListner(this), setOnItemClickListner(this) or setListener, so a dialog built
 * without that call reports nowhere here.
 */
public class CashdeskFragment extends BaseItemFragment
        implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface,
        MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface,
        TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    /**
     * Static, so the calculator line being typed is shared by every instance of this fragment.
     * initCashdeskCalc replaces it with a new object after each line is saved, so keystrokes after
     * a save never change the stored row.
     */
    protected static ItemsInOrder cashdesk_calc_vio;
    /**
     * Static like the calculator line. Holds the optional item being typed on its keypad;
     * initCashdeskOptionalItem replaces it after each add, so the next keystrokes start a fresh
     * row instead of editing the saved one.
     */
    protected static ItemsInOrder cashdesk_optional_vio;
    protected static RecyclerView.Adapter mAdapter;
    protected static RecyclerView.LayoutManager mLayoutManager;
    protected static RecyclerView mRecyclerView;
    /**
     * Created in setDataAdapter on phones with a nine-patch shadow, start on long press on and
     * start on move off, so dragging a product button begins only after a long press.
     */
    protected static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    protected static RecyclerView.Adapter mWrappedAdapter;

    /**
     * Clickable customer area. Its listener changes with the state: resetCustomerLayout points it
     * at HandlerSearchCustomer, and initCustomer points it at showCustomerCustomer once a customer
     * is attached.
     */
    protected LinearLayout container_customer;
    protected TextView customer_tablet;

    /**
     * Phone-only cancel button; on tablets it stays null, which is why setStateCancelBtn checks it
     * before use.
     */
    protected FloatingActionButton btn_cancel_order_fab;

    /**
     * Pay button on both layouts. paymentDialog disables it when it starts the payment activity,
     * and onActivityResult enables it again for request 20; recountTotalPrice and resetData
     * rewrite its label.
     */
    protected Button gotopayTablet;

    // calculator input types, fixed by their initializers
    protected final int CASHDESK_CALC_TYP_PRICE = 1;
    protected final int CASHDESK_CALC_TYP_MULTIPLE = 2;
    protected final int CASHDESK_CALC_TYP_DISCOUNT = 3;

    /**
     * Calculator display. Its text is the whole expression, built from digits, a point and the
     * operators + - × ÷, and is evaluated by calcStringToDouble only when a line is added or the
     * display is tapped.
     */
    protected TextView cashdesk_calc_amount;
    /**
     * Optional-item display, redrawn by reloadCashdeskOptional from the three text buffers.
     */
    protected TextView cashdesk_optional_amount;

    /**
     * Tablet category list, found in initView; on phones it stays null.
     */
    protected ListView categoryItems;
    protected RecyclerView gridviewItemsMobile;
    /**
     * Tablet product grid; initView sets its column count to num_of_buttons_in_row.
     */
    protected GridView gridviewItems;
    /**
     * Table label; taps go to HandlerAttachTable, and initTable and refreshOrder set its text.
     */
    protected TextView tableadd_tablet;
    protected ImageView tableicon_tablet;
    protected Button btn_save_tablet;
    protected Button btn_clear_tablet;

    /**
     * Typed text of the optional item's price, multiplier and percent discount.
     * initCashdeskOptionalItem empties all three; the price buffer keeps a typed comma and becomes
     * a dot only when parsed, so '2,5' is read as 2.5.
     */
    protected String bufferPrice;
    protected String bufferMultiple;
    protected String bufferDiscount;

    /**
     * Options menu kept from onCreateOptionsMenu; reloadLayout reads the setCurrency entry from
     * it, so it is null until the menu has been built.
     */
    protected Menu menu;

    /**
     * Widths in dp. onCreateView overwrites the category and product widths from
     * pref_width_category and pref_width_product, with defaults 210 and 126, and the minimum order
     * width from pref_min_width_order, keeping 350 as its default.
     */
    protected int INT_CATEGORY_LAYOUT_WIDTH = 105;
    protected int INT_PRODUCT_LAYOUT_WIDTH = 210;
    protected int INT_MIN_ORDER_LAYOUT_WIDTH = 350;

    /**
     * Tablet adapter over tabs, rebuilt on each setDataAdapter call.
     */
    protected CashdeskGridViewAdapterItems gridviewAdapterCategories;

    /**
     * Right-hand column that holds the cart; onCreateView sets its layout weight on tablets.
     */
    protected RelativeLayout linearLayoutcashdeskRightColumnContent;

    /**
     * Phone floating button for the order discount; setTextSaleButton writes its label.
     */
    protected FloatingActionButton openOrderSaleFab;
    /**
     * Tablet text label of the order discount; setTextSaleButton writes it.
     */
    protected TextView openOrderSale;
    /**
     * Header shown only for orders with a dependent order; tapping it runs
     * handlerToggleItemsToReturn.
     */
    protected LinearLayout returnHeaderList;

    protected LinearLayout btn_order_discount_tablet;

    /**
     * Base built per fragment in onCreateView with this fragment as its listener. It supplies
     * preferences, currency mode, printing and categories, and calls FinishOrder, FinishEET and
     * the other BaseInterface methods back here.
     */
    protected Base base;

    /**
     * Wrappers of the customer and table areas; onCreateView gives the remaining one weight 5 when
     * the other is not in use.
     */
    protected ConstraintLayout orderlist_customer_tablet_wrapper;

    protected LinearLayout orderlist_table_tablet_wrapper;

    /**
     * Text currently editable item in cart
     */
    protected EditText itemInCartAmount;

    /**
     * Takeaway tax toggle of the edit-item dialog; editAVariantInCart shows its container only
     * when the item's takeaway tax differs from its normal tax.
     */
    protected CheckBox itemInCartTaxTakeaway;

    /**
     * Labels of the edit-item dialog that initItemCurrentlyEdited refreshes after a discount or
     * note change.
     */
    protected TextView itemInCartAddDiscount;

    protected TextView itemInCartAddNote;

    /**
     * Row open in the edit-item dialog or waiting for a manager PIN. itemMinusListener,
     * itemMinusQuickListener and initItemCurrentlyEdited all read it, so it must be set before
     * their dialogs open.
     */
    protected ItemsInOrder itemCurrentlyEditable = null;

    /**
     * Back button over the phone product list; initView finds it, and setDataAdapter and
     * setNewData choose its arrow icon.
     */
    protected FloatingActionButton fabBack = null;

    /**
     * ItemDialog opened with a scan listener. onActivityResult hands barcodes from requests 155
     * and 49474 to it, and its save listener sets it back to null.
     */
    protected ItemDialog activeItemDialog;
    /**
     * Created once in onCreateView and reused for every unknown barcode; init fills it before each
     * show.
     */
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    /**
     * Reason field of the void dialog. cancelOrder assigns it before opening the PIN prompt, so
     * stornoListener can read the typed reason afterwards.
     */
    protected TextView cancelReason;
    /**
     * Selects which optional-keypad buffer receives digits: 1 price, 2 multiplier, 3 discount,
     * matching the CASHDESK_CALC_TYP constants.
     */
    protected int cashdesk_calc_type;
    protected GridViewAdapterItems gridviewAdapterItems;
    /**
     * Cart adapter; it calls editAVariantInCart, itemAdd, itemRemove and the other
     * InvoiceListRecyclerView.CashdeskFragment methods back here.
     */
    protected InvoiceListRecyclerView invoiceListAdapter;
    protected TextView invoiceListEmptyview;
    protected RecyclerView invoiceListview;
    /**
     * Snapshot made by openOrder: one row per cart line with the row id in column 0 and its amount
     * in column 1, so an order with two rows gives a 2 by 2 array.
     */
    protected double[][] itemsInOrderSaved;
    /**
     * Last PIN prompt opened. Each PIN listener reads its pin, dismisses its dialog on success and
     * clears the pin either way.
     */
    protected LockScrener lockScrener;
    protected Activity mActivity;
    /**
     * Points to this fragment; set in onCreateView.
     */
    protected CashdeskFragment mContext;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    protected FloatingActionMenu orderFab;
    protected LoadingDialog pDialog;
    protected PaymentDialog paymentDialog;
    /**
     * Row index passed from deleteItem or deleteInvoiceItem to removeListener, which removes that
     * row once the PIN is accepted.
     */
    protected int position;
    protected SharedPreferences prefs;
    protected SearchView searchView;
    /**
     * Working copy of the calculator expression. calcStringToDouble writes it, and operasi
     * replaces it after each operation, so the while loops there see a shorter text each round.
     */
    protected String soal;
    protected TabLayout tabLayout;
    /**
     * Tablet product grid adapter, rebuilt by setDataAdapter and setNewData.
     */
    protected ButtonsTabletAdapter tableGridviewAdapterItems;
    /**
     * Item waiting for a manager PIN; itemDialog stores it and itemDialogListener opens the editor
     * on it.
     */
    protected Items tempItem;
    protected TextView text_container_customer_loyalty;
    /**
     * Set to the current time at the start of each initViewIII.
     */
    Long timer;
    protected Toolbar toolbar;
    protected RecyclerTouchListener touchListener;
    protected final Handler handler = new Handler();
    /**
     * True when the grid shows a category's contents or search results rather than the top level.
     * It picks the back-button icon in setDataAdapter and decides what a tablet grid tap does in
     * initView.
     */
    protected boolean subcategory = false;
    /**
     * Cloud id of the selected tablet category, 0 when none; tapping the same category again sets
     * it back to 0.
     */
    protected long activeCat = 0L;
    /**
     * Tablet category buttons, rebuilt from the top-level categories in onResume; list positions
     * match the rows of categoryItems.
     */
    protected ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    protected ArrayList<Tables> tables = new ArrayList<>();
    protected ArrayList<Items> items = new ArrayList<>();
    /**
     * Rows shown in the cart, refilled newest first by initViewIII and emptied by resetData; the
     * adapter is handed this same list.
     */
    protected ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    protected JSONParser jParser = new JSONParser();
    /**
     * Counts calls of initProductToOrder that pass the compose checks.
     */
    protected int idItem = 0;
    /**
     * Copies of the order discount taken in initOrderDiscountUI; the percentage flag is set back
     * to true there every time.
     */
    protected double orderDiscountAmount = 0.0;
    protected String orderDiscountReason = "";
    protected boolean orderDiscountInPercentage = true;
    /**
     * Inflated layout; setDataAdapter returns at once while it is null.
     */
    protected View rootView = null;
    /**
     * Prefill of the edit-item barcode dialog.
     */
    protected String barcode = "";
    /**
     * Loaded in onCreateView from the row with local = 1 whose endTime equals the text 'null'.
     */
    protected Shifts shift = null;
    /**
     * Like the CASHDESK_CALC_TYP values, these final tab ids are fixed by their initializers.
     * They are instance fields, so each fragment holds its own copy.
     */
    protected final int TAB_CASHDESK_CALC = 0;
    protected final int TAB_CASHDESK_OPTIONAL = 1;
    protected final int TAB_CASHDESK_LIBRARY = 2;
    protected final int TAB_CASHDESK_ORDER = 3;
    /**
     * Tablet category row currently highlighted; its category_selected marker is hidden before
     * another row takes over.
     */
    protected LinearLayout activeTab = null;
    /**
     * Open order, or null between sales. openOrder reads it from MainBackofficeActivity or creates
     * one; resetData and FinishOrder set both copies back to null.
     */
    protected Orders order = null;
    /**
     * Set by fireOrder so closeOrder keeps the screen as it is; OrderPrinted then clears it
     * instead of closing the order.
     */
    private boolean fireOnly = false;
    /**
     * Buttons the product grid shows. fillItemsBox and the search listener rebuild it in place,
     * and grid click positions index into it.
     */
    protected ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    /**
     * Phone tab numbering; onCreateView sets TAB_ORDER to 2 with the library tab and to 1 without
     * it.
     */
    protected int TAB_ITEMS = 1;
    protected int TAB_ORDER = 2;
    protected boolean toogleItemsToReturn = true; // dle tohoto se zobrazuje množství
    // uvedené pro vratku, to změníme na 0 pro vratný doklad = storno celého dokumentu
    protected String kiri = "";
    protected String kanan = "";
    /**
     * Guards the custom buttons: a tap is dropped while blocker.block() returns true.
     */
    protected Blocker blocker = new Blocker();
    /**
     * Handlers without a modifier are package-private. Classes in cz.welrario.pos can reach them,
     * but subclasses in other packages cannot.
     */
    View.OnClickListener HandlerSearchCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Detaches the customer when one is attached, otherwise opens the customer search.
            addCustomer();
        }
    };


    View.OnClickListener handlerSaveOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSaveOrder();
        }
    };

    /**
     * Attached to the pay button on phones that show custom buttons, where the save button is
     * hidden. Returning true consumes the long press, so no click follows it.
     */
    View.OnLongClickListener handlerLongSaveOrder =new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openSaveOrder();
            return true;
        }
    };
    /**
     * PIN step for an amount lowered in editAVariantInCart. The employee must hold authorization
     * 19 and own the entered PIN; the join gives one row per authorization, and the where on
     * authorization_id keeps the needed one.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;

            employee = new Select().from(Employees.class).as("e")
                    .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                    .where("ea.authorization_id=?", 19)
                    .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                    .executeSingle();
            if (employee != null) {

                // Difference between the typed amount and the stored one, e.g. 2 typed on a row of
                // 5 gives -3. Catalog rows take the change through addVariantToOrder, so their
                // dependent rows change with them.
                double supply = Double.valueOf(itemInCartAmount.getText().toString()) - itemCurrentlyEditable.getAmount();
                if ((itemCurrentlyEditable.getItem()) != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(),supply, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    // Rows without a catalog item, such as calculator or optional lines, just take
                    // the typed amount.
                    itemCurrentlyEditable.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                    itemCurrentlyEditable.saveWithoutUpdate();
                }


                // Shows the stored amount, which stays unchanged when addVariantToOrder refuses
                // the change.
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // Cleared on both outcomes, so the next attempt starts with an empty PIN.
            lockScrener.clearPin();


        }
    };
    /**
     * PIN step for itemRemove when the employee may not lower amounts: the same authorization 19
     * check, then one unit less, with the approving employee logged as manager_pin_used together
     * with the item name.
     */
    View.OnClickListener itemMinusQuickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;


                employee = new Select().from(Employees.class).as("e")
                        .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                        .where("ea.authorization_id=?", 19)
                        .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                        .executeSingle();

                if (employee != null) {
                    JsonObject dataset = new JsonObject();
                    dataset.addProperty("context", "item_minus");
                    dataset.addProperty("item_name", itemCurrentlyEditable.getName());
                    PosEventLogger.log(
                            "manager_pin_used",
                            (order != null ? order.getCloudId() : null),
                            employee.getCloudId(),
                            null, null,
                            dataset
                    );

                    // Used only for rows without a catalog item; catalog rows go through
                    // addVariantToOrder with -1.
                    double supply = itemCurrentlyEditable.getAmount() - 1;
                    if ((itemCurrentlyEditable.getItem()) != null) {
                        addVariantToOrder(itemCurrentlyEditable.getItem(),-1, null, itemCurrentlyEditable, false);
                        initViewIII();
                    } else {
                        itemCurrentlyEditable.setAmount(supply);
                        itemCurrentlyEditable.saveWithoutUpdate();
                    }
                    lockScrener.getLockDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                }
                lockScrener.clearPin();


        }
    };
    View.OnClickListener HandlerAttachTable = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTable();
        }
    };
    /**
     * Order discount entry point. An employee without discount permission is refused unless in
     * group 1; with no logged employee the dialog opens.
     */
    View.OnClickListener handlerAddSaleToOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if ((((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isDiscountPermission()) &&
                     ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1){
                Toast.makeText(getActivity(), getResources().getString(R.string.NeedDiscountAuthorization), Toast.LENGTH_SHORT).show();
            } else {
                addDiscountOnOrder();
            }
        }
    };
    /**
     * Return orders only: switches every row of the order between its full return amount and 0 in
     * one step. With the flag true the rows take getAmountReturn(); the flag then flips, so a
     * second tap sets them all to 0.
     */
    View.OnClickListener handlerToggleItemsToReturn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            List<ItemsInOrder> iio = new Select().from(ItemsInOrder.class)
                    .where("orders=?", order.getId()).execute();
            for (ItemsInOrder itemsInOrder : iio) {
                itemsInOrder.setAmount(toogleItemsToReturn ? itemsInOrder.getAmountReturn() : 0);
                itemsInOrder.save();
            }

            toogleItemsToReturn = !toogleItemsToReturn;
            initViewIII();


        }
    };
    /**
     * PIN step for deleting a row; the employee needs authorization 11. Two events are logged, the
     * PIN use with the manager's cloud id and the removal with name, quantity and price, before
     * the row is deleted and the cart redrawn.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ((MainBackofficeActivity) getActivity()).beep();

            Employees employee = null;

                employee = new Select().from(Employees.class).as("e")
                        .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                        .where("ea.authorization_id=?", 11)
                        .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                        .executeSingle();

                if (employee != null) {
                    // position is the row deleteItem asked for; the row is read from the list.
                    ItemsInOrder itemInOrder = invoiceListAdapter.getItemInOrder(position);
                    JsonObject dataset = new JsonObject();
                    dataset.addProperty("context", "item_remove");
                    dataset.addProperty("item_name", itemInOrder.getName());

                    PosEventLogger.log(
                            "manager_pin_used",
                            (order != null ? order.getCloudId() : null),
                            employee.getCloudId(),
                            null, null,
                            dataset
                    );

                    JsonObject item_removed = new JsonObject();
                    item_removed.addProperty("item_name", itemInOrder.getName());
                    item_removed.addProperty("quantity", itemInOrder.getAmount());
                    item_removed.addProperty("price", itemInOrder.getPrice());

                    PosEventLogger.log(
                            "item_removed",
                            order != null ? order.getCloudId() : null,
                            null,
                            itemInOrder.getPrice(),
                            null,
                            item_removed
                    );


                    // The delete is limited to the current order as well as the row id.
                    new Delete().from(ItemsInOrder.class).where("id=" + itemInOrder.getId() + " AND orders = ?", order.getId()).execute();
                    initViewIII();
                    lockScrener.getLockDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                }
                lockScrener.clearPin();


        }
    };
    protected Buttons dropButton = null;

    protected boolean newCalcValue = true;


    // storno celé objednávky po ověření PIN
    View.OnClickListener stornoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;

                employee = new Select().from(Employees.class).as("e")
                        .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                        .where("ea.authorization_id=?", 11)
                        .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                        .executeSingle();

                // Voids only after an employee with authorization 11 enters their own PIN; the
                // reason comes from cancelReason, which cancelOrder filled before opening the
                // prompt.
                if (employee != null) {
                    JsonObject dataset = new JsonObject();
                    dataset.addProperty("context", "void");

                    PosEventLogger.log(
                            "manager_pin_used",
                            order.getCloudId(),
                            employee.getCloudId(),
                            null, null,
                            dataset
                    );

                    // An empty reason is logged as the CancelBeforePaid text, while the order name
                    // takes the raw text, which may be empty.
                    String reason = cancelReason.getText().toString();
                    JsonObject void_reason = new JsonObject();
                    void_reason.addProperty("cancel_reason",
                            reason.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : reason);

                    PosEventLogger.log(
                            "order_void_reason",
                            order.getCloudId(),
                            null,
                            null,
                            reason.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : reason,
                            void_reason
                    );

                    // Status 4 with a fixed cancel reason; closeOrder then hands the order on and
                    // clears the screen.
                    order.setDate_of_last_changed(System.currentTimeMillis());
                    order.setStatus(4);
                    order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                    order.setName(reason);
                    order.save();
                    closeOrder(order);
                    lockScrener.getLockDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                }
                lockScrener.clearPin();


        }
    };
    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelOrder();
        }
    };
    /**
     * Keypad of the optional item. Digits and the comma go to the buffer chosen by
     * cashdesk_calc_type; the multiply and discount keys switch buffers; the display and its image
     * act as backspace; add and PLU turn the input into a cart row.
     */
    View.OnClickListener optionalHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            ((Vibrator)MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ((MainBackofficeActivity)getActivity()).beep();

            // Every key vibrates for 50 ms and beeps before the view id selects the action.
            switch (v.getId()) {
                case R.id.cashdesk_optional_amount:
                case R.id.cashdesk_optional_amount_image:
                    // Smazání jednoho čísla po zmáčknutí
                    switch (cashdesk_calc_type) {
                        case CASHDESK_CALC_TYP_PRICE:
                            // Removes the last typed character and re-parses the rest; '12,5'
                            // becomes '12.' with the comma replaced, giving price 12.0. A buffer
                            // that no longer parses gives price 0.
                            if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                                bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                                bufferPrice = bufferPrice.replace(',', '.');
                                if (bufferPrice.length() > 0) {
                                    try {
                                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                                    } catch (NumberFormatException e){
                                        cashdesk_optional_vio.setPrice(0.0);
                                    }
                                } else {
                                    cashdesk_optional_vio.setPrice(0.00);
                                }
                            } else {
                                bufferPrice = "";
                            }
                            break;
                        case CASHDESK_CALC_TYP_MULTIPLE:
                            // Emptying the multiplier sets the amount back to 1. Backspace on an
                            // already empty multiplier leaves this mode for the discount buffer if
                            // it holds text, otherwise for the price.
                            if (bufferMultiple != null && bufferMultiple.length() > 0) {
                                bufferMultiple = bufferMultiple.substring(0, bufferMultiple.length() - 1);
                                bufferMultiple = bufferMultiple.replace(',', '.');
                                if (bufferMultiple.length() > 0 && !bufferMultiple.equals(".")) {
                                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                                } else {
                                    cashdesk_optional_vio.setAmount(1.0);
                                }
                            } else {
                                if (bufferDiscount.length() > 0) {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                                } else {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;
                                }
                                cashdesk_optional_vio.setAmount(1);
                            }
                            break;
                        case CASHDESK_CALC_TYP_DISCOUNT:
                            // Discount backspace. Once the buffer is empty, the next backspace
                            // returns to the multiplier and sets the discount to 0; the discount
                            // is parsed as a whole number.
                            if (bufferDiscount != null && bufferDiscount.length() > 0) {
                                bufferDiscount = bufferDiscount.substring(0, bufferDiscount.length() - 1);
                                bufferDiscount = bufferDiscount.replace(',', '.');
                                if (bufferDiscount.length() > 0) {
                                    cashdesk_optional_vio.setDiscount(Integer.parseInt(bufferDiscount));
                                } else {
                                    cashdesk_optional_vio.setDiscount(0.0);
                                }
                            } else {
                                cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                                cashdesk_optional_vio.setDiscount(Integer.parseInt("0"));
                            }
                            break;
                    }
                    // Redraws the display once for any backspace case.
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_0:
                    addCashdeskOptionalNumber("0");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_1:
                    addCashdeskOptionalNumber("1");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_2:
                    addCashdeskOptionalNumber("2");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_3:
                    addCashdeskOptionalNumber("3");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_4:
                    addCashdeskOptionalNumber("4");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_5:
                    addCashdeskOptionalNumber("5");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_6:
                    addCashdeskOptionalNumber("6");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_7:
                    addCashdeskOptionalNumber("7");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_8:
                    addCashdeskOptionalNumber("8");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_9:
                    addCashdeskOptionalNumber("9");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_point:
                    // The decimal key types a comma; parsing turns it into a dot.
                    addCashdeskOptionalNumber(",");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_negative:
                    // Toggles a leading minus on the price text and sets the price to the negated
                    // value of getPrice_before_discount().
                    bufferPrice = (bufferPrice.startsWith("-"))? bufferPrice.substring(1) : "-" + bufferPrice;
                    cashdesk_optional_vio.setPrice(-(cashdesk_optional_vio.getPrice_before_discount()));
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_multiple:
                    // Later digits go to the multiplier until backspace empties it.
                    cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_discount:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_add:

                    // kontroola píšu zboží nebo FastPlu
                    if (!CheckBeforeAddDataToCart(true)){
                        return;
                    }

                    // A row without a catalog item is a quick sale; it gets the default product
                    // name, or a name typed in a dialog when getPref_ask_on_item_name() is on,
                    // with the default as fallback for an empty field.
                    if (cashdesk_optional_vio.getItem() == null) {
                        if (base.getPref_ask_on_item_name()) {
                            MaterialDialog barcodeDialog = new MaterialDialog.Builder(getActivity())
                                    .neutralText(getResources().getString(R.string.Back))
                                    .title(R.string.NameOfItemOnReceipt)
                                    .customView(R.layout.name_of_order, false)
                                    .build();

                            final View positive = barcodeDialog.getCustomView();
                            Button racunOK = (Button) positive.findViewById(R.id.button);
                            final TextView name_of_item = (TextView) positive.findViewById(R.id.name);
                            racunOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (name_of_item.getText().toString().trim().isEmpty()) {
                                        cashdesk_optional_vio.setName(base.getDefaultProductName());
                                    } else {
                                        cashdesk_optional_vio.setName(name_of_item.getText().toString());
                                    }
                                    ((MainBackofficeActivity) getActivity()).beep();
                                    // In this dialog path the price is multiplied by the rate of
                                    // the current currency mode before saving, so a price before
                                    // discount of 4 at rate 25 is stored as 100.
                                    cashdesk_optional_vio.setPrice(cashdesk_optional_vio.getPrice_before_discount() * base.getCurrencyMode().getRate());
                                    cashdesk_optional_vio.setOrders(order);
                                    cashdesk_optional_vio.save();

                                    // The customer display receives the new row when it is
                                    // connected.
                                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                                    }

                                    initViewIII();

                                    // Starts a fresh optional row, so the saved one is not changed
                                    // by later keystrokes.
                                    initCashdeskOptionalItem(null);
                                    barcodeDialog.dismiss();
                                }
                            });

                            name_of_item.setHint(base.getDefaultProductName());

                            barcodeDialog.show();
                        } else {
                            cashdesk_optional_vio.setName(base.getDefaultProductName());
                            ((MainBackofficeActivity) getActivity()).beep();
                            cashdesk_optional_vio.setOrders(order);
                            cashdesk_optional_vio.save();

                            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                            }

                            initViewIII();

                            initCashdeskOptionalItem(null);
                        }
                    } else {

                        // Rows whose catalog item is sent to a printer mark their whole amount for
                        // printing.
                        if (cashdesk_optional_vio.getItem().isShippingToPrinter()) {
                            cashdesk_optional_vio.setShippingToPrinter(cashdesk_optional_vio.getAmount());
                            cashdesk_optional_vio.setPrinter(cashdesk_optional_vio.getPrinter());
                        }
                        cashdesk_optional_vio.setOrders(order);
                        cashdesk_optional_vio.save();

                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                        }

                        initViewIII();

                        initCashdeskOptionalItem(null);

                        // After adding, phones return to the library tab and tablets to the
                        // product grid.
                        if (getResources().getBoolean(R.bool.is_phone)) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();
                        } else {
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);

                        }



                    }

                    break;
                case R.id.cashdesk_optional_plu:
                    // Dohledání podle PLU, které zboží si mám připsat

                    // kontroola píšu zboží nebo FastPlu
                    if (!CheckBeforeAddDataToCart(true)){
                        return;
                    }

                    // The typed price digits are read as the PLU: 123 on the keypad looks up the
                    // active item with PLU 123 after Utils.fixBarcode; the int cast drops any
                    // decimals.
                    Items item = new Select().from(Items.class)
                            .where("active = ?", 1)
                            .where("plu = ?", Utils.fixBarcode(String.valueOf((int)cashdesk_optional_vio.getPrice())))
                            .executeSingle();
                    // An unknown PLU only shows a toast. A stocked item that may not be sold over
                    // stock is also refused when its element holds less than the typed amount.
                    if (item == null) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources()
                                        .getString(R.string.PluNotFound), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else if (item.isInventory() && !item.isSell_over_stock() &&
                            (item.getElement() != null && item.getElement().getQuantity() < cashdesk_optional_vio.getAmount())) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources()
                                        .getString(R.string.ItemIsNotStock), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // An item with no price is loaded into the keypad so a price can be typed;
                    // otherwise it is added at once with its own price, name and tax and the typed
                    // amount.
                    if (item.getPrice() == null) {
                        initCashdeskOptionalItem(item);
                    } else {
                        cashdesk_optional_vio.setItem(item);
                        cashdesk_optional_vio.setPrice(item.getPrice());
                        cashdesk_optional_vio.setName(item.getName());
                        cashdesk_optional_vio.setTax(item.getTax());
                        if (cashdesk_optional_vio.getItem().isShippingToPrinter()){
                            cashdesk_optional_vio.setShippingToPrinter(cashdesk_optional_vio.getAmount());
                            cashdesk_optional_vio.setPrinter(cashdesk_optional_vio.getPrinter());
                        }
                        cashdesk_optional_vio.setOrders(order);
                        cashdesk_optional_vio.save();

                        if(((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()){
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                        }

                        initViewIII();

                        initCashdeskOptionalItem(null);
                    }
                    break;
            }
        }
    };



    // kliknutí na jakékoliv tlačítko v počítadle
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Vibrator)MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();

            switch (v.getId()) {
                case R.id.cashdesk_calc_amount:
                    // Tapping the display evaluates the expression and shows it with two decimals;
                    // Locale.CANADA makes the separator a dot, so '7÷2' shows 3.50. newCalcValue
                    // is left as is, so further keys append to the result.
                    cashdesk_calc_amount.setText(String.format(Locale.CANADA, "%.2f", calcStringToDouble(cashdesk_calc_amount.getText().toString())));
                    break;
                case R.id.cashdesk_calc_amount_image:
                    // Backspace. An emptied display, or one with nothing to remove, shows 0, and
                    // the next digit replaces it.
                    try {
                        cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString().substring(0,cashdesk_calc_amount.getText().toString().length() - 1));
                        if (cashdesk_calc_amount.getText().toString().isEmpty()){
                            cashdesk_calc_amount.setText(String.valueOf("0"));
                            newCalcValue = true;
                        }
                    } catch (StringIndexOutOfBoundsException e){
                        cashdesk_calc_amount.setText(String.valueOf("0"));
                        newCalcValue = true;
                    }
                    break;
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    break;
                case R.id.cashdesk_calc_point:
                    // On a fresh display the point and operator keys start from 0, so pressing +
                    // first gives '0+'.
                    if (newCalcValue) { cashdesk_calc_amount.setText("0."); } else { addCashdeskCalcNumber("."); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_plus:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0+"); } else { addCashdeskCalcNumber("+"); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_multiple:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0×"); } else { addCashdeskCalcNumber("×"); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_divider:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0÷"); } else { addCashdeskCalcNumber("÷"); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_minus:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0-"); } else { addCashdeskCalcNumber("-"); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_turn:
                    // The sign key toggles a leading minus on the whole text; on '3+4' it gives
                    // '-3+4', which negates only the first number.
                    if (newCalcValue) { cashdesk_calc_amount.setText("-0"); } else { cashdesk_calc_amount.setText((cashdesk_calc_amount.getText().toString().startsWith("-"))? cashdesk_calc_amount.getText().toString().substring(1) : "-" + cashdesk_calc_amount.getText().toString()); }
                    newCalcValue = false;
                    break;
                // Měna
                case R.id.currency_text:
                    // Currency picker, offered only when more than one exchange rate exists; the
                    // choice is stored in base and its symbol shown on currency_text.
                    final ArrayList<ExchangeRates> currencies = new ArrayList<ExchangeRates>();
                    final ArrayList<String> currencieSelect = new ArrayList<String>();
                    List<ExchangeRates> rates = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
                    currencies.clear();
                    if (rates.size() > 1) {
                        for (ExchangeRates rate_from_list : rates) {
                            currencies.add(rate_from_list);
                            currencieSelect.add(rate_from_list.getName() + " | " + rate_from_list.getRate() + " " + base.getBasedCurrency().getCurrency_symbol());
                        }

                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.CurrencyText)
                                .items(currencieSelect)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int selection, CharSequence charSequence) {
                                        base.setCurrencyMode(currencies.get(selection));
                                        ((TextView)rootView.findViewById(R.id.currency_text)).setText(base.getCurrencyMode().getCurrency_symbol());
                                    }
                                })
                                .show();


                    }
                    break;
            }
        }
    };
    /**
     * Screen size and grid metrics computed in initView: button_keeper_size is the dp width left
     * for products and num_of_buttons_in_row how many buttons fit into it.
     */
    protected int width_of_display = 0;
    protected int height_of_display = 0;
    protected float button_keeper_size = 0;
    protected int num_of_buttons_in_row = 0;
    /**
     * Public pay handler; collapses the search view before paymentDialog runs.
     */
    public View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeSearch();
            paymentDialog();
        }
    };


    // úprava zboží po ověření PIN
    View.OnClickListener itemDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;

                // Authorization 13 with a matching PIN opens the item editor on tempItem; this
                // editor gets a save listener but no scan listener and is not stored in
                // activeItemDialog.
                employee = new Select().from(Employees.class).as("e")
                        .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                        .where("ea.authorization_id=?", 13)
                        .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                        .executeSingle();

                if (employee != null) {
                    final Base activityBase = ((MainBackofficeActivity) getActivity()).getBase();
                    ItemDialog dialog = new ItemDialog(getActivity(), tempItem, activityBase);
                    dialog.setListener(savedItem -> showItemSavedSnackbar(savedItem, activityBase));
                    dialog.show();
                    lockScrener.getLockDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                }
                lockScrener.clearPin();


        }
    };
    /**
     * Tablet label under the order discount, written by initOrderDiscountUI.
     */
    TextView discountReasonText = null;



    // Specifické optional tlačítka v počítadle
    protected ArrayList<String> containersString = new ArrayList<>();
    /**
     * Warning shown by onItemSelected for a scanned item with no price.
     */
    MaterialDialog barcodeWarningDialog = null;
    /**
     * Runs the delayed restart notice of showSomeMessage; CheckBeforeAddDataToCart and
     * onDestroyView remove its pending messages.
     */
    Handler someInfohandler = new Handler();

    /**
     * Entry to payment. Employees without pay permission are stopped. Approved orders and
     * transport orders not yet in status 6 are not paid here: each of those branches only changes
     * the status, closes the order and clears the screen.
     */
    public void paymentDialog() {

        if (this.base.getLoggedEmployee() != null && !this.base.getLoggedEmployee().isPayPermission()) {
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.NeedPaymentPermission), Toast.LENGTH_SHORT).show();
            return;
        }


        if (order != null) {

            checkLoyaltyRewards();

            // Status 7 becomes 2, and the order is closed instead of paid.
            if (order.getStatus() == 7) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsApproved), Toast.LENGTH_LONG).show();
                order.setStatus(2);
                closeOrder(order);
                resetData();
                return;
            }
            // Transport orders not yet in status 6 move to 6 and are closed; transport type 1 only
            // changes the toast text. An order already in status 6 goes on to payment.
            if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != 1 && order.getStatus() != 6) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OnDelivery), Toast.LENGTH_LONG).show();
                order.setStatus(6);
                closeOrder(order);
                resetData();
                return;
            }
            if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == 1 && order.getStatus() != 6) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsReady), Toast.LENGTH_LONG).show();
                order.setStatus(6);
                closeOrder(order);
                resetData();
                return;
            }
            // A return order with no rows left has nothing to refund.
            if (!order.hasItemInOrder() && order.getDependentOrder() != null ) {
                Toast.makeText(getActivity(), getResources().getString(R.string.ClickOnItemForReturnItOrClickOnTextOverThat), Toast.LENGTH_LONG).show();
                return;
            }
            // Every item with liability_tender 2 that is on this order needs a customer on the
            // order, checked one item at a time.
            List<Items> liabilityTender = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
            for (Items i : liabilityTender){
                ItemsInOrder itio = new Select().from(ItemsInOrder.class).where("item = ?", i.getId()).where("orders = ?", order.getId()).executeSingle();
                if (itio != null && order.getCustomer() == null) {
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.AddCreditToCustomerNeedCustomer), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            order.save();
            // Start action 1 opens the payment screen; the pay button stays disabled until
            // onActivityResult receives request 20.
            initPayment(1, null);
            gotopayTablet.setEnabled(false);
        } else {
            // With no open order, the pay button only opens a new empty order and redraws the
            // cart.
            openOrder();
            initViewIII();
        }
    }

    /**
     * Starts PaymentDialog for a result with request code 20. A null payment is sent as payment_id
     * 0 and a start_action of 0 as 1, so splitPaymentOrder's 8 and paymentDialog's 1 arrive
     * unchanged.
     */
    protected void initPayment(int start_action, PaymentOptions payment) {
        // Saved first, because the payment screen receives only the order id.
        order.save();
        Intent intent = new Intent(getActivity(), PaymentDialog.class);
        intent.putExtra("order_id", order.getId());
        if (payment != null) {
            intent.putExtra("payment_id", payment.getId());
        } else {
            intent.putExtra("payment_id", (long) 0);
        }
        if (start_action != 0) {
            intent.putExtra("start_action", (long) start_action);
        } else {
            intent.putExtra("start_action", (long) 1);
        }
        intent.setFlags(0);
        startActivityForResult(intent, 20);
    }

    /**
     * Draws the optional display from the buffers: price '25', multiplier '3' and discount '10'
     * show as '25 x 3 - 10%'. An empty price shows the hint at half opacity, and the multiplier
     * and discount parts appear once their mode is entered or their buffer holds text.
     */
    private void reloadCashdeskOptional() {
        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        if (bufferPrice.isEmpty()) {
            cashdesk_optional_amount.setText(getActivity().getResources().getString(R.string.AmountMultiplePrice));
            cashdesk_optional_amount.setAlpha(0.5f);
        } else {
            cashdesk_optional_amount.setAlpha(1f);
            cashdesk_optional_amount.setText(bufferPrice);
        }
        if (cashdesk_calc_type == 2 || !bufferMultiple.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " x " + bufferMultiple);
        }
        if (cashdesk_calc_type == 3 || !bufferDiscount.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " - " + bufferDiscount + "%");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Cleared first, then filled with the phone or tablet action menu only while the fragment
        // is added.
        menu.clear();
        if (isAdded()) {
            if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                inflater.inflate(R.menu.menu_action_activity, menu);
            } else {
                inflater.inflate(R.menu.menu_action_tablet, menu);
            }
        }
        if (base.getCurrencyMode() != null) {
            menu.findItem(R.id.setCurrency).setTitle(base.getCurrencyMode().getName());
        }
        List<ExchangeRates> c = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
        // With more than one rate the menu entry is hidden; the currency is then chosen through
        // currency_text in calcHandler.
        if (c.size() > 1) {
            menu.findItem(R.id.setCurrency).setVisible(false);
        }

        // Associate searchable configuration with the SearchView
        searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();

        searchView.clearFocus();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final ComponentName searchComponentName = getActivity().getComponentName();
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(searchComponentName);
            searchView.setSearchableInfo(searchableInfo);
        }
        // Phones start with the search collapsed to an icon; tablets show the field expanded.
        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }
        if (!base.isPref_use_items()) {
            menu.findItem(R.id.search).setVisible(false);
        }

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Searching starts at two characters. The text is NFD-normalized, stripped of
                // non-ASCII marks and lowercased, so 'Káva Mléko' becomes the words kava and
                // mleko; up to 100 buttons match, one per item cloud id, ordered by button
                // position.
                if (newText.length() >= 2) {
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        tabLayout.getTabAt(2).select();
                    } else {
                        rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    }
                    String w = Normalizer.normalize(newText, Normalizer.Form.NFD);
                    w = w.replaceAll("[^\\p{ASCII}]", "");
                    w = w.toLowerCase();
                    String[] words = w.split(" ");
                    List<Buttons> b = new Select("b.*")
                            .from(Buttons.class).as("b")
                            .join(Items.class).as("i")
                            .on("b.item = i.id")
                            .searchItem(words)
                            .groupBy("i.cloud_id")
                            .orderBy("b.ordinal_number ASC")
                            .limit(100)
                            .execute();
                    btnkeeper.clear();
                    if (b != null) for (Buttons buttons : b) {
                        btnkeeper.add(new ButtonsKeeper(buttons.getCloud_id(), buttons.getName(), buttons.getAscii(), buttons.getTab(), buttons.getItem(), buttons.getColor(), buttons.isimage(), buttons.getImage(), buttons.getOrdinal_number()));
                    }
                    // Marks the grid as showing a subset, so the back button shows the left arrow.
                    subcategory = true;
                    // Filter grid Items
                    setDataAdapter();
                } else if (newText.length() == 0) {
                    // Clearing the field returns to the top level; a single character leaves the
                    // grid unchanged.
                    subcategory = false;
                    fillItemsBox(null);
                    try {
                        setDataAdapter();
                    } catch (NullPointerException e) {

                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        };


        searchView.setOnQueryTextListener(textChangeListener);

        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
        // The search starts collapsed each time the menu is built.
        closeSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tablets rebuild the category list from the top-level categories on every resume; default
        // screen 1 opens the optional keypad instead of the grid.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            List<Tabs> tablist = base.getAllCategories(null);
            for (Tabs tab : tablist) {
                tabs.add(new ButtonsKeeper(tab.getCloud_id(), tab.getName(), null, tab, null, tab.getColor(), tab.isimage(), tab.getImage(), tab.getOrdinal_number()));
            }
            if (base.getDefaultScreen() == 1) {
                initCashdeskOptionalItem(null);
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // A customer chosen in the search screen arrives through pref_customer_id. It is attached
        // to the open order, or to a new one, and gives its default discount when that is positive
        // and not below the current one; the key is then set to 0 so it is used once.
        Long id = prefs.getLong("pref_customer_id", 0);
        if (id != 0) {
            Customers customer = Customers.load(Customers.class, id);
            if (customer != null) {
                if (openOrder()) {
                    order.setCustomer(customer);
                    if (customer.getDefault_discout() > 0 && customer.getDefault_discout() >= order.getDiscount()) {
                        order.setDiscount(customer.getDefault_discout());
                        order.setDiscount_id(null);
                        order.setDiscount_reason(getActivity().getResources().getString(R.string.Discount));
                    }
                    order.save();
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("pref_customer_id", (long) 0);
            editor.commit();
        }
        // When the activity still holds an order, openOrder takes it over and the cart and table
        // are redrawn; otherwise the save button names the table map or open bills, depending on
        // active floor plans.
        if (((MainBackofficeActivity) getActivity()).getOrder() != null) {
            openOrder();
            if (order != null) {
                initViewIII();
                initTable();
            }
        } else {
            boolean floor = new Select().from(FloorPlans.class).where("activated=?", true).exists();
            if (floor) {
                btn_save_tablet.setText(getActivity().getResources().getString(R.string.TableMap));
            } else {
                btn_save_tablet.setText(getActivity().getResources().getString(R.string.OpenBills));
            }
        }

        // The library always restarts at the top level; initView runs before setDataAdapter
        // because it finds fabBack and the grids that setDataAdapter uses.
        subcategory = false;
        fillItemsBox(null);

        initView();

        setDataAdapter();

    }

    /**
     * Runs the coupon check in the background; setLoyaltyOffNextPurchase.onPostExecute reports the
     * result.
     */
    public void getCoupon(String coupon){
        new setLoyaltyOffNextPurchase().execute(coupon);
    }

    public void getProductByScanner(String barcode){
        // Scanner input, with the not-found dialog enabled.
        barcodeCheck(barcode, true);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onItemSelected(BarcodeScanResult result) {
        // Called for a single scan match or a choice in SelectItemDialog. An item without a price
        // shows a warning and still goes through initProductToOrder, which routes it to the price
        // keypad.
        if (result.getType() == BarcodeScanResult.ResultType.ITEM) {
            Items i = Items.load(Items.class, result.getId());
            if (i != null) {
                if (i.getPrice() == null) {
                    barcodeWarningDialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_image_text, false)
                            .positiveText(getResources().getString(R.string.Agree))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();
                    View view2 = barcodeWarningDialog.getCustomView();
                    TextView txt = (TextView) view2.findViewById(R.id.image_text_txt);
                    LinearLayout lin = (LinearLayout) view2.findViewById(R.id.background);
                    lin.setBackgroundColor(getResources().getColor(R.color.md_amber_400));
                    txt.setText(R.string.setaprice);
                    ImageView img = (ImageView) view2.findViewById(R.id.image_text_img);
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_problem_white_128dp));
                    barcodeWarningDialog.show();
                }
                initProductToOrder(i, 1);
            }
        } else if (result.getType() == BarcodeScanResult.ResultType.CUSTOMER) {
            // A customer is attached and its default discount applied when it is positive and not
            // lower than the order's. order is set here because handleDefaultBarcodeScan opens an
            // order before searching.
            Customers customer = Customers.load(Customers.class, result.getId());
            if (customer != null) {
                order.setCustomer(customer);
                if (customer.getDefault_discout() > 0 && customer.getDefault_discout() >= order.getDiscount()) {
                    order.setDiscount(customer.getDefault_discout());
                    order.setDiscount_id(null);
                    order.setDiscount_reason(getActivity().getResources().getString(R.string.Discount));
                }
                order.save();
                initViewIII();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.cashdesk_fragment, container, false);

        // Loading dialog reused by the Base and coupon callbacks, which dismiss it.
        pDialog = new LoadingDialog(getActivity());


        setHasOptionsMenu(true);
        toolbar = getActivity().findViewById(R.id.toolbar);

        // One Base per fragment, tagged with this class name; its results come back through the
        // BaseInterface methods below.
        base = new Base(getActivity(), "CashdeskFragment");

        base.setOnExecuteListner(this);
        mContext = this;

        ((MainBackofficeActivity)getActivity()).getSupportActionBar().show();
        ((MainBackofficeActivity)getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk());

        gotopayTablet = rootView.findViewById(R.id.gotopay);
        gotopayTablet.setOnClickListener(handlerGoToPay);

        // One not-found dialog shared by all scans.
        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(this);
        discountReasonText = rootView.findViewById(R.id.textView50);

        final View controlsView = rootView.findViewById(R.id.cashdeskLayout);
        // Any touch outside an input field hides the soft keyboard.
        setHideKeyboard(getContext(), controlsView);

        cashdesk_calc_amount = rootView.findViewById(R.id.cashdesk_calc_amount);

        if(base.isPref_use_items()){

            // With items in use and an SDK below R, a missing external-storage write permission is
            // logged and requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                SentryLogcatAdapter.e("permission test", "WRITE_EXTERNAL_STORAGE not PERMISSION_GRANTED");
                ((MainBackofficeActivity)getActivity()).requestStoragePermission();
            }
        }

        // Phone layout: a cancel FAB, a discount FAB and tabs for calculator, optional item,
        // library when items are used, and order. Each tab carries its panel number as tag, so
        // without the library the order tab keeps tag 3 while sitting at position 2.
        if(getResources().getBoolean(R.bool.is_phone)){
            btn_cancel_order_fab = rootView.findViewById(R.id.cashdesk_cancel);
            btn_cancel_order_fab.setEnabled(false);
            btn_cancel_order_fab.setOnClickListener(HandlerClear);

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);

            orderFab = rootView.findViewById(R.id.orderFab);
            openOrderSaleFab = rootView.findViewById(R.id.open_order_sale);
            openOrderSaleFab.setOnClickListener(handlerAddSaleToOrder);
            if(!base.isAllowCustomerDiscount()){
                openOrderSaleFab.setVisibility(View.GONE);
            }

            tabLayout  = rootView.findViewById(R.id.sliding_tabs);

            tabLayout.addTab(tabLayout.newTab().setTag(0).setText(getResources().getString(R.string.Calc)));

            tabLayout.addTab(tabLayout.newTab().setTag(1).setText(getResources().getString(R.string.OptionalItem)));

            if(base.isPref_use_items()){
                tabLayout.addTab(tabLayout.newTab().setTag(2).setText(getResources().getString(R.string.Library)));
                TAB_ORDER = 2;
            }else{
                TAB_ORDER = 1;
                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            }

            tabLayout.addTab(tabLayout.newTab().setTag(3).setText(getResources().getString(R.string.DetailOfOrder)));

            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // The tag, not the position, selects the panel, because the library tab may be
                    // missing.
                    int position = Integer.parseInt(String.valueOf(tab.getTag()));

                    switch (position){
                        case 0:

                            initCashdeskCalc();
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);

                            break;

                        case 1:
                            // optional item
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);

                            break;

                        case 2:

                            if(!base.isPref_use_items()){
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            }else{
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            }

                            break;

                        case 3:
                            // order
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;


                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // Every panel is already hidden above, so the switch that follows adds nothing
                    // to that.
                    int position = tab.getPosition();

                    switch (position){
                        case 0:
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                            break;

                        case 1:
                            // optional item
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            break;

                        case 2:

                            if(!base.isPref_use_items()){
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            }else{
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            }

                            break;

                        case 3:
                            // order
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;


                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    tab.getPosition();
                }
            });


        }else{
            // Tablet layout: a text label for the discount and plain cancel and discount buttons.
            openOrderSale = rootView.findViewById(R.id.textView36);
            btn_clear_tablet = rootView.findViewById(R.id.cashdesk_cancel);
            btn_clear_tablet.setOnClickListener(HandlerClear);

            btn_order_discount_tablet = rootView.findViewById(R.id.cashdesk_discount);
            btn_order_discount_tablet.setOnClickListener(handlerAddSaleToOrder);
            if(!base.isAllowCustomerDiscount()){
                btn_order_discount_tablet.setVisibility(View.GONE);
            }

        }
        // No order is open yet, so cancel starts disabled; openOrder enables it.
        setStateCancelBtn(false);

        btn_save_tablet = rootView.findViewById(R.id.cashdesk_order);
        btn_save_tablet.setOnClickListener(handlerSaveOrder);
        // Without saved checks the save button is hidden and, on phones, the pay button takes
        // weight 2.
        if(base.isPref_use_checks() == false){
            btn_save_tablet.setVisibility(View.GONE);
            if(getResources().getBoolean(R.bool.is_phone)){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                lp.weight = 2;
                gotopayTablet.setLayoutParams(lp);
            }
        }

        // Total weight shared by the custom buttons: 2 on tablets, 1 on phones. Four tablet
        // buttons get 0.5 each.
        float weightVariable = 2;

        if(getResources().getBoolean(R.bool.is_phone))
            weightVariable = 1;

        try {
            ArrayList<String> customButtons = base.getCustomButtons();
            LinearLayout llCustomButtons = rootView.findViewById(R.id.cashdesk_main_buttons);

            // Tablets hide the custom-button row when there are none.
            if(getResources().getBoolean(R.bool.is_phone) == false && customButtons.size() == 0){
                llCustomButtons.setVisibility(View.GONE);
            }

            if (customButtons.size() > 0) {
                float weightCusBtn = weightVariable/customButtons.size();
                // On phones custom buttons replace the save button: a long press on pay saves
                // instead, and pay is moved to the end of the row.
                if(getResources().getBoolean(R.bool.is_phone)) {
                    gotopayTablet.setOnLongClickListener(handlerLongSaveOrder);
                    btn_save_tablet.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                    lp.weight = 1;
                    gotopayTablet.setLayoutParams(lp);
                }

                List<Button> listCustomButtons = new ArrayList<Button>();

                llCustomButtons.removeAllViews();

                Resources resources = getActivity().getResources();

                for (int buttonIndex = 0; buttonIndex < customButtons.size(); buttonIndex++) {

                    Button dynamicbutton = new Button(getActivity());
                    // Each entry is a JSON object with name_of_button, color_of_button and action;
                    // a malformed entry throws JSONException, which ends the loop, so later
                    // buttons are not built.
                    final JSONObject customButton = new JSONObject(customButtons.get(buttonIndex));

                    dynamicbutton.setText(customButton.getString("name_of_button"));

                    LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    button.weight = weightCusBtn;

                    if(getResources().getBoolean(R.bool.is_phone)){
                        button.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
                        dynamicbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    }else{
                        dynamicbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    }
                    dynamicbutton.setLayoutParams(button);

                    try{
                        dynamicbutton.setBackgroundColor(Color.parseColor(customButton.getString("color_of_button")));
                        // Text is black when white text would reach a contrast ratio at or below
                        // base.getColorRatio(), otherwise white.
                        double contrastRatio = ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(customButton.getString("color_of_button")));
                        if (contrastRatio <= base.getColorRatio()) {
                            dynamicbutton.setTextColor(Color.parseColor("#000000"));
                        }else{
                            dynamicbutton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }catch (StringIndexOutOfBoundsException ex){
                        // An empty colour string makes parseColor throw
                        // StringIndexOutOfBoundsException; the button then gets #009688 with the
                        // same contrast rule.
                        dynamicbutton.setBackgroundColor(Color.parseColor("#009688"));
                        double contrastRatio = ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor("#009688"));
                        if (contrastRatio <= base.getColorRatio()) {
                            dynamicbutton.setTextColor(Color.parseColor("#000000"));
                        }else{
                            dynamicbutton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }

                    listCustomButtons.add(dynamicbutton);
                    dynamicbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps while the blocker is engaged are dropped.
                            if(blocker.block()){
                                return;
                            }
                            try {
                                // action is a number stored as a string; values 0 to 25 map to the
                                // methods below and any other value does nothing.
                                switch (Integer.parseInt(customButton.getString("action"))) {
                                    case 0:
                                        // print check receipt
                                        printCheckReceipt();
                                        break;

                                    case 1:
                                        // order print
                                        printReceipt(customButton);
                                        break;

                                    case 2:
                                        // no print
                                        noPrintReceipt(customButton);
                                        break;

                                    case 3:
                                        // cancel order
                                        cancelOrder();
                                        break;

                                    case 4:
                                        // open save order
                                        openSaveOrder();
                                        break;

                                    case 5:
                                        // change sales channel
                                        changeSalesChannel();
                                        break;

                                    case 6:
                                        // report
                                        showReport();
                                        break;

                                    case 7:
                                        // change employee
                                        changeEmployye();
                                        break;

                                    case 8:
                                        // pay in / pay out
                                        addPayInPayOut();
                                        break;

                                    case 9:
                                        // print last transaction
                                        printLastTransaction();
                                        break;

                                    case 10:
                                        // split payment
                                        splitPaymentOrder();
                                        break;

                                    case 11:
                                        // set name of order
                                        changeNameOfOrder();
                                        break;

                                    case 12:
                                        // hand-written barcode
                                        handWriteBarcode("");
                                        break;

                                    case 13:
                                        // barcode from camera
                                        loadBarcodeFromCamera();
                                        break;

                                    case 14:
                                        // show transactions
                                        showTransactions();
                                        break;

                                    case 15:
                                        // Same discount permission rule as handlerAddSaleToOrder.
                                        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null && !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isDiscountPermission() && ((MainBackofficeActivity)getActivity()).getLoggedEmployee().getGroup() != 1){
                                            Toast.makeText(getActivity(), getResources().getString(R.string.NeedDiscountAuthorization), Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        addDiscountOnOrder();
                                        break;

                                    case 16:
                                        // add customer
                                        addCustomer();
                                        break;

                                    case 17:
                                        turnOff();
                                        break;

                                    case 18:
                                        quickCalcPayPrint(customButton);
                                        break;

                                    case 19:
                                        quickCalcPayNoPrint(customButton);
                                        break;

                                    case 20:
                                        printMiniEETReceipt(customButton);
                                        break;

                                    case 21:
                                        setATakeAwayAndGoToPay(customButton);
                                        break;

                                    case 22:
                                        quickPayment(customButton);
                                        break;

                                    case 23:
                                        setAllToTakeAway(customButton);
                                        break;

                                    case 24:
                                        splitOrder();
                                        break;

                                    case 25:
                                        fireOrder();
                                        break;
                                }
                            }catch (JSONException e){
                                Toast.makeText(getActivity(), getResources().getString(R.string.ErrorOnServer), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    llCustomButtons.addView(dynamicbutton);
                }
                // On phones pay is appended after the custom buttons.
                if(getResources().getBoolean(R.bool.is_phone))
                    llCustomButtons.addView(gotopayTablet);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        linearLayoutcashdeskRightColumnContent = (RelativeLayout) rootView.findViewById(R.id.cashdesk_right_column_content);
        if(!getActivity().getResources().getBoolean(R.bool.is_phone)){
            // Right column weight on tablets starts at 12, or 14.5 with neither customers nor
            // tables, then gains 1.5 without customer discount, loses 1.5 with custom buttons and
            // 1 with coupons: 14.5 + 1.5 - 1.5 - 1 gives 13.5.
            float weight = 12.00f;
            if((base.isPref_use_customers() || base.isPref_use_tables()) == false){
                weight = 14.5f;
            }

            if(base.isAllowCustomerDiscount() == false){
                weight = weight + 1.5f;
            }

            try {
                if(base.getCustomButtons().size() > 0){
                    weight = weight - 1.5f;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LinearLayout layoutCoupons = rootView.findViewById(R.id.couponLayout);
            if(base.isPref_activate_coupon()) {
                weight = weight - 1.00f;

                // Coupon total of the activity's current order, shown as a negative amount in the
                // base currency.
                Double totalCoupons = 0.00;
                Orders current = ((MainBackofficeActivity) getActivity()).getOrder();
                if (current != null) for(Coupons cp : new Select().from(Coupons.class).where("orderId = ?", current.getId()).<Coupons>execute()){
                    totalCoupons += cp.getAmount();
                }

                TextView tvCouponsTotal = rootView.findViewById(R.id.cashdesk_coupons_total);
                tvCouponsTotal.setText("-" + totalCoupons.toString() + " " + base.getBasedCurrency().getCurrency_symbol());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearLayoutcashdeskRightColumnContent.setLayoutParams(lp);

                layoutCoupons.setVisibility(View.VISIBLE);
            }else{
                layoutCoupons.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lp.weight = weight;
            lp.setMargins(0,1,0,32);
            linearLayoutcashdeskRightColumnContent.setLayoutParams(lp);
        }

        customer_tablet = rootView.findViewById(R.id.container_customer_name);
        text_container_customer_loyalty = rootView.findViewById(R.id.container_customer_loyalty);

        tableadd_tablet = (TextView) rootView.findViewById(R.id.tablename);
        tableicon_tablet = (ImageView) rootView.findViewById(R.id.cashdesk_table_icon);

        LinearLayout orderlist_header = (LinearLayout) rootView.findViewById((R.id.cashdesk_orderlist_header));

        orderlist_table_tablet_wrapper = (LinearLayout) rootView.findViewById(R.id.cashdesk_add_table);
        container_customer = rootView.findViewById(R.id.container_customer);
        orderlist_customer_tablet_wrapper = (ConstraintLayout) rootView.findViewById((R.id.cashdesk_add_customer));

        tableadd_tablet.setOnClickListener(HandlerAttachTable);
        tableicon_tablet.setOnClickListener(HandlerAttachTable);

        // With neither customers nor tables the header is hidden. Without customers the table
        // wrapper takes weight 5; without tables and online orders the table wrapper is hidden and
        // the customer wrapper takes weight 5.
        if ((base.isPref_use_customers() || base.isPref_use_tables()) == false) {
            orderlist_header.setVisibility(View.GONE);
        } else {
            if (base.isPref_use_customers() == false) {
                orderlist_customer_tablet_wrapper.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                params.weight = 5.0f;
                orderlist_table_tablet_wrapper.setLayoutParams(params);

            } else if (!base.isPref_use_tables() && !base.isPref_use_online_order()) {
                orderlist_table_tablet_wrapper.setVisibility(View.GONE);
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                newParams.weight = 5.0f;
                orderlist_customer_tablet_wrapper.setLayoutParams(newParams);
            }
        }

        // Takes the activity's order; onResume later runs openOrder for the full setup.
        order = ((MainBackofficeActivity) getActivity()).getOrder();
        
        //init optional item

        Button cashdesk_optional_0 = (Button) rootView.findViewById(R.id.cashdesk_optional_0);
        cashdesk_optional_0.setOnClickListener(optionalHandler);

        Button cashdesk_optional_1 = (Button) rootView.findViewById(R.id.cashdesk_optional_1);
        cashdesk_optional_1.setOnClickListener(optionalHandler);

        Button cashdesk_optional_2 = (Button) rootView.findViewById(R.id.cashdesk_optional_2);
        cashdesk_optional_2.setOnClickListener(optionalHandler);

        Button cashdesk_optional_3 = (Button) rootView.findViewById(R.id.cashdesk_optional_3);
        cashdesk_optional_3.setOnClickListener(optionalHandler);

        Button cashdesk_optional_4 = (Button) rootView.findViewById(R.id.cashdesk_optional_4);
        cashdesk_optional_4.setOnClickListener(optionalHandler);

        Button cashdesk_optional_5 = (Button) rootView.findViewById(R.id.cashdesk_optional_5);
        cashdesk_optional_5.setOnClickListener(optionalHandler);

        Button cashdesk_optional_6 = (Button) rootView.findViewById(R.id.cashdesk_optional_6);
        cashdesk_optional_6.setOnClickListener(optionalHandler);

        Button cashdesk_optional_7 = (Button) rootView.findViewById(R.id.cashdesk_optional_7);
        cashdesk_optional_7.setOnClickListener(optionalHandler);

        Button cashdesk_optional_8 = (Button) rootView.findViewById(R.id.cashdesk_optional_8);
        cashdesk_optional_8.setOnClickListener(optionalHandler);

        Button cashdesk_optional_9 = (Button) rootView.findViewById(R.id.cashdesk_optional_9);
        cashdesk_optional_9.setOnClickListener(optionalHandler);

        Button cashdesk_optional_dot = (Button) rootView.findViewById(R.id.cashdesk_optional_point);
        cashdesk_optional_dot.setOnClickListener(optionalHandler);

        Button cashdesk_optional_minus = (Button) rootView.findViewById(R.id.cashdesk_optional_negative);
        cashdesk_optional_minus.setOnClickListener(optionalHandler);

        Button cashdesk_optional_multiple = (Button) rootView.findViewById(R.id.cashdesk_optional_multiple);
        cashdesk_optional_multiple.setOnClickListener(optionalHandler);

        Button cashdesk_optional_discount = (Button) rootView.findViewById(R.id.cashdesk_optional_discount);
        cashdesk_optional_discount.setOnClickListener(optionalHandler);

        Button cashdesk_optional_add = (Button) rootView.findViewById(R.id.cashdesk_optional_add);
        cashdesk_optional_add.setOnClickListener(optionalHandler);
        // The add key shows the base currency symbol.
        if(base.getBasedCurrency() != null)
        cashdesk_optional_add.setText(base.getBasedCurrency().getCurrency_symbol());

        Button cashdesk_optional_plu = (Button) rootView.findViewById(R.id.cashdesk_optional_plu);
        cashdesk_optional_plu.setOnClickListener(optionalHandler);

        TextView currency_text = (TextView) rootView.findViewById(R.id.currency_text);

        if(base.getCurrencyMode() != null)
            currency_text.setText(base.getCurrencyMode().getCurrency_symbol());
        else if(base.getBasedCurrency() != null)
            currency_text.setText(base.getBasedCurrency().getCurrency_symbol());
        currency_text.setOnClickListener(optionalHandler);
        // Only the last listener set stays attached; calcHandler holds the currency_text case.
        currency_text.setOnClickListener(calcHandler);

        TextView cashdesk_optional_amount_text = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        cashdesk_optional_amount_text.setOnClickListener(optionalHandler);

        ImageView cashdesk_optional_amount_image = (ImageView) rootView.findViewById(R.id.cashdesk_optional_amount_image);
        cashdesk_optional_amount_image.setOnClickListener(optionalHandler);

        //init calculation

        Button cashdesk_calc_0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        cashdesk_calc_0.setOnClickListener(calcHandler);

        Button cashdesk_calc_1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        cashdesk_calc_1.setOnClickListener(calcHandler);

        Button cashdesk_calc_2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        cashdesk_calc_2.setOnClickListener(calcHandler);

        Button cashdesk_calc_3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        cashdesk_calc_3.setOnClickListener(calcHandler);

        Button cashdesk_calc_4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        cashdesk_calc_4.setOnClickListener(calcHandler);

        Button cashdesk_calc_5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        cashdesk_calc_5.setOnClickListener(calcHandler);

        Button cashdesk_calc_6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        cashdesk_calc_6.setOnClickListener(calcHandler);

        Button cashdesk_calc_7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        cashdesk_calc_7.setOnClickListener(calcHandler);

        Button cashdesk_calc_8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        cashdesk_calc_8.setOnClickListener(calcHandler);

        Button cashdesk_calc_9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        cashdesk_calc_9.setOnClickListener(calcHandler);

        Button cashdesk_calc_point = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        cashdesk_calc_point.setOnClickListener(calcHandler);

        Button cashdesk_calc_turn = (Button) rootView.findViewById(R.id.cashdesk_calc_turn);
        cashdesk_calc_turn.setOnClickListener(calcHandler);

        Button cashdesk_calc_multiple = (Button) rootView.findViewById(R.id.cashdesk_calc_multiple);
        cashdesk_calc_multiple.setOnClickListener(calcHandler);

        Button cashdesk_calc_divider = (Button) rootView.findViewById(R.id.cashdesk_calc_divider);
        cashdesk_calc_divider.setOnClickListener(calcHandler);

        Button cashdesk_calc_plus = (Button) rootView.findViewById(R.id.cashdesk_calc_plus);
        cashdesk_calc_plus.setOnClickListener(calcHandler);

        Button cashdesk_calc_minus = (Button) rootView.findViewById(R.id.cashdesk_calc_minus);
        cashdesk_calc_minus.setOnClickListener(calcHandler);

        cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        cashdesk_calc_amount.setOnClickListener(calcHandler);

        ImageView cashdesk_calc_amount_image = (ImageView) rootView.findViewById(R.id.cashdesk_calc_amount_image);
        cashdesk_calc_amount_image.setOnClickListener(calcHandler);

        container_customer.setOnClickListener(HandlerSearchCustomer);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Preference widths replace the field defaults; a pref_width_product stored with another
        // type leaves the current value.
        INT_CATEGORY_LAYOUT_WIDTH = sharedPrefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = sharedPrefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);

        try {
            INT_PRODUCT_LAYOUT_WIDTH = sharedPrefs.getInt("pref_width_product", 126);
        } catch (ClassCastException ex) {
            // preference stored with another type; the current width is kept
        }

        shift = new Select().from(Shifts.class).where("local = 1 AND endTime =?", "null").executeSingle();

        returnHeaderList = rootView.findViewById(R.id.returnHeaderList);
        returnHeaderList.setVisibility(View.GONE);
        returnHeaderList.setOnClickListener(handlerToggleItemsToReturn);

        // An order with a dependent order is a return: the pay button turns red and the return
        // header is shown.
        if (order != null && order.getDependentOrder() != null) {
            gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.red_btn));
            returnHeaderList.setVisibility(View.VISIBLE);
        }

        // Phones open on the default screen chosen in the settings.
        if (getResources().getBoolean(R.bool.is_phone)) {
            resetPhoneUI();
        }

        invoiceListview = rootView.findViewById(R.id.listView1);
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base);
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);

        // A swipe on a cart row reveals delete, which goes through deleteInvoiceItem and so
        // through the permission and PIN rules.
        touchListener =
                new RecyclerTouchListener(getActivity(), invoiceListview);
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

        invoiceListEmptyview = rootView.findViewById(R.id.empty_view);

        // The list starts empty; initViewIII shows it once rows exist.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView ;
    }

    /**
     * Walks the view tree recursively and gives each view that is not an EditText or ScrollView a
     * touch listener hiding the keyboard. The listener returns false, so the touch still reaches
     * the view's normal handling.
     */
    private void setHideKeyboard(final Context context, View view) {
        try {
            if (!(view instanceof EditText) && !(view instanceof ScrollView)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        return false;
                    }

                });
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    setHideKeyboard(context, ((ViewGroup) view).getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Custom action 21: moves the order to takeaway and goes to payment. An active takeaway table
     * is attached when one exists; otherwise the order switches its rows to takeaway.
     */
    protected void setATakeAwayAndGoToPay(JSONObject json) {
        // Set TakeAway
        if (order == null) { return; }
        Tables tables = new Select().from(Tables.class).where("takeaway=?", true).where("activated=?", true).executeSingle();
        if (tables == null) {
            order.setItemsToTakeaway();
        } else {
            order.setTable(tables);
        }
        initViewIII();
        paymentDialog();
    }

    /**
     * Custom action 23: the same takeaway switch without paying.
     */
    protected void setAllToTakeAway(JSONObject json) {
        if (order == null) { return; }
        Tables tables = new Select().from(Tables.class).where("takeaway=?", true).where("activated=?", true).executeSingle();
        if (tables == null) {
            order.setItemsToTakeaway();
        } else {
            order.setTable(tables);
        }
        initViewIII();
    }

    /**
     * Restores the phone panels. A normal sale opens the default screen, 1 optional item, 2
     * library, anything else calculator; a return order shows only the order panel on the last
     * tab.
     */
    protected void resetPhoneUI() {
        orderFab.close(true);
        if (getResources().getBoolean(R.bool.is_phone) &&
                (order == null || order.getDependentOrder() == null)) {
            switch (base.getDefaultScreen()) {
                case 1: // optional items screen
                    initCashdeskOptionalItem(null);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    tabLayout.getTabAt(1).select();
                    break;
                case 2: // items screen
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                    tabLayout.getTabAt(2).select();
                    break;
                default: // calculator screen
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    tabLayout.getTabAt(0).select();
                    initCashdeskCalc();
                    break;
            }

        } else if (getResources().getBoolean(R.bool.is_phone) &&
                (order != null && order.getDependentOrder() != null)) {
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
        }
    }

    /**
     * Prints the check invoice of the open order; without one nothing happens.
     */
    private void printCheckReceipt(){
        if (order == null) return;
        base.PrintCheckInvoice(order);
    }

    /**
     * Custom action 18: saves the calculator value as a line with the first used tax, then pays
     * the whole order at once with the payment whose cloudId is payment_id in the button JSON, and
     * prints.
     */
    private void quickCalcPayPrint(JSONObject object){
        // newCalcValue false means a value has been typed; otherwise only a FillAmount toast
        // appears.
        if (!newCalcValue) {
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", 1).executeSingle());
            if (!CheckBeforeAddDataToCart(true)) return;
            ((MainBackofficeActivity) getActivity()).beep();
            cashdesk_calc_vio.setName(base.getDefaultProductName());
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            initViewIII();
            initCashdeskCalc();
            if (order != null) {
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    // The payment covers exactly what is still due, with the received amount equal
                    // to it, so no change is given.
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.setEmployee(base.getLoggedEmployee());
                    payment.save();
                    // For a cash tender the drawer is opened through the device SDK and, when an
                    // invoice printer exists, through that printer on a separate thread; its
                    // errors go to Sentry.
                    if (payment.getPayment().getCash_tender()) {
                        IminSDKManager.opencashBox(getContext());
                        if (MyApplication.getInvoicePrinter() != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MyApplication.getInvoicePrinter().openCashDrawer();
                                    } catch (EposException e) {
                                        Sentry.captureException(e);
                                    } catch (IOException e) {
                                        Sentry.captureException(e);
                                    } catch (PrinterHelperException e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Missing eet or receipt_number keys default to false here.
                try {
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }
                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }
                order.setNeed_print(true);
                order.save();
                // closeOrder saves, hands on and clears the screen.
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), this.getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Custom action 19: as action 18 but without printing; when eet is requested the order takes
     * the simplified receipt setting from base.
     */
    private void quickCalcPayNoPrint(JSONObject object){
        if (!newCalcValue) {
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", 1).executeSingle());
            if (!CheckBeforeAddDataToCart(true)) return;
            ((MainBackofficeActivity) getActivity()).beep();
            cashdesk_calc_vio.setName(base.getDefaultProductName());
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            initViewIII();
            initCashdeskCalc();
            if (order != null) {
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.setEmployee(base.getLoggedEmployee());
                    payment.save();
                    if (payment.getPayment().getCash_tender()) {
                        IminSDKManager.opencashBox(getContext());
                        if (MyApplication.getInvoicePrinter() != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MyApplication.getInvoicePrinter().openCashDrawer();
                                    } catch (EposException e) {
                                        Sentry.captureException(e);
                                    } catch (IOException e) {
                                        Sentry.captureException(e);
                                    } catch (PrinterHelperException e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }
                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }
                order.setNeed_print(false);
                // need_print was just set to false, so this applies whenever eet is on.
                if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                    order.setEet_simplified(base.getEETShortReceipt());
                }
                order.save();
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), this.getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Custom action 20: pays the order with the button's payment and sends it without printing.
     * Unlike the other quick payments, missing eet and receipt_number keys default to true, and no
     * employee is set on the payment.
     */
    private void printMiniEETReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setDate(System.currentTimeMillis());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(true);
            }
            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(true);
            }
            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }
            order.save();
            closeOrder(order);
        }
    }

    /**
     * Custom action 1: pays the whole due amount with the button's payment and prints.
     */
    private void printReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.setEmployee(base.getLoggedEmployee());
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }
            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }
            order.setNeed_print(true);
            order.save();
            closeOrder(order);
        }
    }

    /**
     * Custom action 22: opens the payment screen with the button's payment preselected; the option
     * must be marked used, otherwise null is passed and the screen opens without a preset.
     */
    protected void quickPayment(JSONObject json) {
        if (order != null) {
            try {
                PaymentOptions paymentOptions = new Select().from(PaymentOptions.class).where("cloudId = ?", json.getInt("payment_id")).where("used=?", true).executeSingle();
                initPayment(1, paymentOptions);
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.ActivePaymentInBackoffice), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Custom action 2: pays without printing and sets date_of_paid to the current time.
     */
    private void noPrintReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            Calendar calendar = Calendar.getInstance();
            order.setDate_of_paid(calendar.getTimeInMillis());
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.setEmployee(base.getLoggedEmployee());
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }

            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();

            closeOrder(order);
        }
    }

    /**
     * Quick draft cancel deletes a status 0 order outright. Otherwise a dialog asks for a reason:
     * an employee without cancel permission needs a manager PIN through stornoListener, and anyone
     * else voids at once with status 4.
     */
    private void cancelOrder() {
        if (order != null) {
            if (base.isAllowQuickDraftCancel() && (order.getStatus() == 0)){
                order.delete();
                this.resetData();
                if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                    ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().welcome();
                }
            } else {
                MaterialDialog modal = new MaterialDialog.Builder(getActivity())
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.modal_storno, false)
                        .build();
                View dialogLayout = modal.getCustomView();

                Button storno = (Button) dialogLayout.findViewById(R.id.button);
                // Kept in a field so stornoListener can read the reason after the PIN.
                cancelReason = (TextView) dialogLayout.findViewById(R.id.note);

                storno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null
                                    && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isCancelPermission()) {
                                // Employee without cancel permission needs a manager PIN
                                MaterialDialog customDialog = new MaterialDialog.Builder(getActivity())
                                        .customView(R.layout.manager_pin_layout, false)
                                        .build();
                                lockScrener = new LockScrener(customDialog, stornoListener, getActivity());
                                lockScrener.getLockDialog().show();
                            } else {
                                String temp = cancelReason.getText().toString();
                                JsonObject payload = new JsonObject();
                                payload.addProperty("cancel_reason", temp.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : temp);
                                PosEventLogger.log("order_void_reason", order.getCloudId(), null, null , temp.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : temp, payload);
                                order.setDate_of_last_changed(System.currentTimeMillis());
                                order.setStatus(4);
                                order.setName(temp);
                                order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                                order.save();
                                closeOrder(order);
                                resetData();
                            }
                        } catch (NullPointerException ignore) {
                        }
                        modal.dismiss();
                    }
                });
                modal.show();
            }
        }
    }

    /**
     * Saves the open order without dialogs before an employee logs in by scan. Returns false only
     * for a return order, after showing the order list, which makes barcodeCheck stop the login.
     */
    protected boolean quickSaveOrder() {
        if (order == null) {
            // NIC NEDELAT
            return true;
        } else {
            if (order.getDependentOrder() != null) {
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
                return false;
            }

            if (order.getTransport_option() != null) {
                order.save();

                closeOrder(order);
                resetData();
                return true;
            } else {
                // stav 6 zustava, jinak se objednavka ulozi se stavem 2
                if (order.getStatus() == 6) {
                    order.setStatus(6);
                } else {
                    order.setStatus(2);
                }

                closeOrder(order);
                resetData();
            }
            return true;
        }
    }

    /**
     * Save button. Without an order it opens the order list; return orders cannot be saved;
     * transport orders are just closed. An unsaved order with active tables and no table asks for
     * one, through floor plans when any are active; if names are required a name dialog comes
     * next; otherwise status 6 stays and anything else becomes 2.
     */
    private void openSaveOrder() {
        if (order == null) {
            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
        } else {
            if (order.getDependentOrder() != null) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ReturnTransactionCanNotBeSave), Toast.LENGTH_SHORT).show();
                return;
            }

            if (order.getTransport_option() != null) {
                order.save();

                closeOrder(order);
                resetData();
                return;
            }

            boolean hasActiveTables = new Select().from(Tables.class).where("activated=?", true).exists();
            boolean hasActiveFloorPlans = new Select().from(FloorPlans.class).where("activated=?", true).exists();

            // Orders already in status 2 or 6 are not asked for a table again.
            if (hasActiveTables && order.getStatus() != 2 && order.getStatus() != 6 && order.getTable() == null) {
                if (hasActiveFloorPlans) {
                    // zobrazit nastaveni floor planu
                    initFloorPlanDialog(null, true);
                } else {
                    // zobrazit nastaveni stolu
                    initTableDialog(null, true);
                }
            } else {
                if (base.needSetNameOfOrderOnSave() && order.getStatus() != 2 && order.getStatus() != 6 && order.getTable() == null) {
                    // zadat jmeno objednavky
                    final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                            .neutralText(getResources().getString(R.string.Back))
                            .customView(R.layout.name_of_order, false)
                            .build();

                    final View positive = modal_name.getCustomView();

                    Button save = (Button) positive.findViewById(R.id.button);
                    final TextView name_of_order = (TextView) positive.findViewById(R.id.name);

                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (name_of_order.getText().toString().isEmpty()) {
                                    // An empty field keeps the current name.
                                    order.setName(order.getName());
                                } else {
                                    order.setName(name_of_order.getText().toString());
                                }

                                order.setStatus(2);
                                order.save();

                                closeOrder(order);
                                resetData();

                            } catch (NullPointerException e) {

                            }

                            modal_name.dismiss();
                        }
                    });
                    name_of_order.setHint(order.getName());

                    modal_name.show();
                } else {
                    // stav 6 zustava, jinak se objednavka ulozi se stavem 2
                    if (order.getStatus() == 6) {
                        order.setStatus(6);
                    } else {
                        order.setStatus(2);
                    }

                    closeOrder(order);
                    resetData();
                }
            }
        }
    }

    /* zmena prodejního kanálu*/
    private void changeSalesChannel() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_CHANGE_SALES_CHANNEL(), false);
    }

    /* zpráva */
    private void showReport() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_REPORT(), false);
    }

    /* zmena uzivatele */
    private void changeEmployye() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE(), false);
    }

    private void addPayInPayOut() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_PAYINPAYOUT(), false);
    }

    /**
     * Reprints the paid order of status 1 or 3 with the latest date_of_paid.
     */
    private void printLastTransaction() {
        // tisk posledni transakce
        Orders order = new Select().from(Orders.class).where("status IN (1,3)").orderBy("date_of_paid DESC").executeSingle();
        if (order != null) {
            order.setNeed_print(true);
            base.PrintInvoice(order, true);
        }
    }

    /* rozdělit objednávku */
    private void splitOrder() {
        // The intent is built before closing, since resetData sets order to null; the order is
        // saved as status 2 and the split screen gets its id.
        if (order != null) {
            Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
            intent.putExtra("order", order.getId());

            order.setStatus(2);
            order.save();

            closeOrder(order);
            resetData();

            startActivity(intent);
        }
    }

    /* rozdělit platbu */
    private void splitPaymentOrder() {
        // Opens payment with start action 8.
        if (order != null) {
            initPayment(8, null);
        }
    }

    /* Zmeni jmeno objednavky */
    private void changeNameOfOrder() {
        // Renames the open order and the action bar title; with no order the NullPointerException
        // is caught and the user is told to create one.
        try {
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.name_of_order, false)
                    .build();

            final View positive = modal_name.getCustomView();

            Button save = (Button) positive.findViewById(R.id.button);
            final TextView name_of_order = (TextView) positive.findViewById(R.id.name);

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (name_of_order.getText().toString().isEmpty()) {
                            order.setName(order.getName());
                        } else {
                            order.setName(name_of_order.getText().toString());
                        }

                        if (getResources().getBoolean(R.bool.is_phone)) {
                            ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
                        } else {
                            ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName() + " - " + ((MainBackofficeActivity) getActivity()).getTitleCashdesk());
                        }

                    } catch (NullPointerException e) {

                    }

                    modal_name.dismiss();
                }
            });
            name_of_order.setHint(order.getName());

            modal_name.show();
        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CreateAOrder), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not-found dialog button: searches the barcode again among active items as an exact, prefix,
     * substring or suffix match, with Pattern.quote keeping the code literal. A hit is added;
     * otherwise a new item carrying that barcode opens in the editor.
     */
    @Override
    public void BarcodeNotFoundCreateItem(String text) {
        try {
            Items found = new Select().from(Items.class)
                    .where("(barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?)",
                            Utils.fixBarcode(text.trim()),
                            "^" + Pattern.quote(Utils.fixBarcode(text.trim())) + ".*$",
                            "^.*" + Pattern.quote(Utils.fixBarcode(text.trim())) + ".*$",
                            "^.*" + Pattern.quote(Utils.fixBarcode(text.trim())) + "$")
                    .where("active = ?", 1)
                    .executeSingle();

            if (found == null) {
                Items newItem = new Items();
                newItem.setBarcode(text);
                itemDialog(newItem);
            } else {
                addVariantToOrder(found, 1.0, null, null, true);
            }
        } catch (SQLiteException e) {
            Sentry.captureException(e);
        }
    }

    @Override
    public void BarcodeNotFoundCreateCustomer(String text) {
        Intent intent = new Intent(getActivity(), SearchCustomers.class);
        intent.putExtra("barcode", text);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the item editor. Employees outside group 1 with none of the edit, admin, warehouse or
     * manager rights need a manager PIN, and the item waits in tempItem. The direct path stores
     * the dialog in activeItemDialog so scans reach it.
     */
    public void itemDialog(Items tempItem) {
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null
                && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1
                && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isEditItemPermission()
                && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isAdmin()
                && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_warehouse()
                && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_manager()) {
            // bez opravneni upravovat polozky je nutny PIN manazera
            this.tempItem = tempItem;
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false)
                    .build();
            lockScrener = new LockScrener(dialog, itemDialogListener, getActivity());
            lockScrener.getLockDialog().show();
        } else {
            final Base base = ((MainBackofficeActivity) getActivity()).getBase();
            ItemDialog dialog = new ItemDialog(getActivity(), tempItem, base);
            dialog.setListener(savedItem -> {
                activeItemDialog = null;
                showItemSavedSnackbar(savedItem, base);
            });
            dialog.setScanListener(() -> startRecipeScan());
            activeItemDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Scan for the item editor. On devices reporting that manufacturer the built-in scanner app
     * answers with request 155; elsewhere IntentIntegrator runs with request code 49474, which
     * onActivityResult tells apart from ordinary scans.
     */
    private void startRecipeScan() {
        if (Build.MANUFACTURER.equals("SUNMI")) {
            Intent scanner = new Intent("com.summi.scan");
            scanner.setPackage("com.sunmi.sunmiqrcodescanner");
            scanner.putExtra("IS_SHOW_SETTING", false);
            scanner.putExtra("IDENTIFY_MORE_CODE", false);
            startActivityForResult(scanner, 155);
        } else {
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
            scanIntegrator.setOrientationLocked(true);
            scanIntegrator.setRequestCode(49474);
            scanIntegrator.initiateScan();
        }
    }

    /**
     * Confirms a saved item; with a barcode and an invoice printer the snackbar offers to print
     * one label. The printer is looked up again when Print is tapped and skipped if it is gone by
     * then.
     */
    private void showItemSavedSnackbar(final Items savedItem, final Base base) {
        View view = getActivity().findViewById(R.id.snackbarPosition);
        if (view == null) {
            return;
        }

        String itemBarcode = savedItem.getBarcode();
        boolean hasBarcode = itemBarcode != null && !itemBarcode.isEmpty();
        boolean hasPrinter = MyApplication.getInvoicePrinter() != null;

        if (hasBarcode && hasPrinter) {
            // nabidnout tisk stitku ulozene polozky
            Snackbar.make(view, R.string.ItemSaved, Snackbar.LENGTH_LONG).setAction(R.string.Print, clicked -> {
                PrintersHelper invoicePrinter = MyApplication.getInvoicePrinter();
                if (invoicePrinter != null) {
                    invoicePrinter.printItemLabel(savedItem, 1, base);
                }
            }).show();
        } else {
            Snackbar.make(view, R.string.ItemSaved, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for a barcode and opens the matching active item in the editor; when nothing matches
     * the dialog stays open with an error on the field.
     */
    private void editItemBarcode() {
        String title = getActivity().getResources().getString(R.string.Barcode);

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .positiveText(getResources().getString(R.string.Back))
                .title(title)
                .customView(R.layout.barcode_dialog, false)
                .build();

        final View positive = modal_name.getCustomView();

        Button save = (Button) positive.findViewById(R.id.button);
        final TextView name_of_order = (TextView) positive.findViewById(R.id.name);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = name_of_order.getText().toString().trim();
                Items found = new Select().from(Items.class)
                        .where("(barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?)",
                                Utils.fixBarcode(code),
                                "^" + Pattern.quote(Utils.fixBarcode(code)) + ".*$",
                                "^.*" + Pattern.quote(Utils.fixBarcode(code)) + ".*$",
                                "^.*" + Pattern.quote(Utils.fixBarcode(code)) + "$")
                        .where("active = ?", 1)
                        .executeSingle();

                if (found != null) {
                    itemDialog(found);
                    modal_name.dismiss();
                } else {
                    name_of_order.setError(getResources().getString(R.string.barcodeNotFound));
                }
            }
        });

        name_of_order.setText(barcode);
        name_of_order.setHint("");

        modal_name.show();
    }

    /* Zadat barcode rucne klavesnici */
    private void handWriteBarcode(String text) {
        // The title says the barcode was not found when text is passed in, and just Barcode when
        // empty. Save runs barcodeCheck without the not-found dialog; the neutral button opens the
        // editor on a new item.
        String displegMesage = getActivity().getResources().getString(R.string.BarcodeNotFound);

        if (text.isEmpty()) {
            displegMesage = getActivity().getResources().getString(R.string.Barcode);
        }

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .positiveText(getResources().getString(R.string.Back))
                .neutralText(getResources().getString(R.string.CreateNewItem))
                .title(displegMesage)
                .customView(R.layout.barcode_dialog, false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                        itemDialog(new Items());
                    }
                })
                .build();

        final View positive = modal_name.getCustomView();

        Button save = (Button) positive.findViewById(R.id.button);
        final TextView name_of_order = (TextView) positive.findViewById(R.id.name);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    barcodeCheck(name_of_order.getText().toString(), false);
                } catch (NullPointerException e) {

                }

                modal_name.dismiss();
            }
        });

        name_of_order.setText(text);
        name_of_order.setHint("");

        modal_name.show();
    }

    /**
     * Camera scan: the built-in scanner app when base reports one, otherwise IntentIntegrator with
     * a portrait capture activity on phones; results arrive in onActivityResult.
     */
    private void loadBarcodeFromCamera() {
        if (base.hasSunmiScanner()) {
            // Sunmi device with have builtin QR scanner and its own application
            Intent scanner = new Intent("com.summi.scan");
            scanner.setPackage("com.sunmi.sunmiqrcodescanner");
            scanner.putExtra("CURRENT_PPI", 3);
            scanner.putExtra("PLAY_SOUND", true);
            scanner.putExtra("PLAY_VIBRATE", false);
            scanner.putExtra("IDENTIFY_INVERSE_QR_CODE", true);
            scanner.putExtra("IDENTIFY_MORE_CODE", false);
            scanner.putExtra("IS_SHOW_SETTING", true);
            scanner.putExtra("IS_SHOW_ALBUM", true);
            startActivityForResult(scanner, Constant.REQUEST_CODE_SUNMI_SCAN);
        } else {
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());

            if (getResources().getBoolean(R.bool.is_phone)) {
                scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);

            } else {
                scanIntegrator.setCaptureActivity(CaptureActivity.class);

            }
            scanIntegrator.setOrientationLocked(true);
            scanIntegrator.initiateScan();
        }
    }

    /* Transakce * */
    private void showTransactions() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_TRANSACTION(), false);
    }

    /**
     * Order discount dialog in whole percent. Add is enabled only for numeric text. A value above
     * the employee's getMaxDiscountInPercent() is logged as discount_override and refused;
     * otherwise reason, percentage and a cleared discount_id are set on the order. Neutral removes
     * the automatic discount.
     */
    private void addDiscountOnOrder() {
        if (order != null && CheckBeforeAddDataToCart(false)) {
            final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                    .title(R.string.AddDiscountOnOrder)
                    .customView(R.layout.add_discount_order, true)
                    .positiveText(R.string.AddDiscountOnOrder)
                    .neutralText(R.string.DeleteDiscountOnOrder)
                    .positiveColorRes(R.color.primary)
                    .build();

            final View neutral = dialog_discout.getActionButton(DialogAction.NEUTRAL);
            final View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);

            final View view = dialog_discout.getCustomView();

            final EditText percentage = (EditText) view.findViewById(R.id.percentage);
            final EditText name = (EditText) view.findViewById(R.id.name);

            percentage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    positive.setEnabled(Utils.isNumeric(charSequence.toString().trim()));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Integer.valueOf reads whole numbers only, e.g. 15 for 15%.
                    Integer discount = Integer.valueOf(percentage.getText().toString().trim());

                    if ((((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null) &&
                            ((((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent() < discount))) {
                        JsonObject metadata = new JsonObject();
                        metadata.addProperty(
                                "employee_limit",
                                ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent()
                        );
                        metadata.addProperty("requested_discount", discount);

                        PosEventLogger.log(
                                "discount_override",
                                order != null ? Long.valueOf(order.getCloudId()) : null,
                                null,
                                discount.doubleValue(),
                                null,
                                metadata
                        );

                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.MaximalLimitOfDiscountIs)
                                        + " "
                                        + ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent()
                                        + "%",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    if (TextUtils.isEmpty(name.getText().toString().trim())) {
                        order.setDiscount_reason(getResources().getString(R.string.Discount));
                    } else {
                        order.setDiscount_reason(String.valueOf(name.getText().toString().trim()));
                    }

                    order.setDiscount(discount.intValue());
                    order.setDiscount_id(null);

                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().discount(order);
                    }

                    initViewIII();
                    dialog_discout.dismiss();
                }
            });

            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    order.clearAutomaticDiscount();

                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().discount(order);
                    }

                    initViewIII();
                    dialog_discout.dismiss();
                }

            });

            dialog_discout.show();

            // Disabled until text is entered; a saved discount above 0 prefills the field and
            // enables the button.
            positive.setEnabled(false);

            if (Utils.isNumeric(String.valueOf(order.getDiscount())) && order.getDiscount() > 0.0) {
                percentage.setText(String.valueOf(order.getDiscount()));
                positive.setEnabled(true);
            }

            if (!TextUtils.isEmpty(order.getDiscount_reason())) {
                name.setText(String.valueOf(order.getDiscount_reason()));
            }
        }
    }

    /**
     * Toggles the customer: detaches the attached one or opens the customer search. The check
     * before it opens an order when none is open and stops for return orders.
     */
    private void addCustomer() {
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        }
        if (order.getCustomer() != null) {
            detachCustomer();
        } else {
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }


    /**
     * Removes the table and saves at once.
     */
    public void detachTable() {
        order.setTable(null);
        order.save();
        initViewIII();
    }

    /**
     * Table area: transport orders show delivery details; otherwise a set table is detached, and
     * an empty one is picked through floor plans when active, or the table list.
     */
    private void addTable() {
        openOrder();

        if (order.getTransport_option() == null) {
            if (order.getTable() != null) {
                detachTable();
            } else {
                if (new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
                    initFloorPlanDialog(null, false);
                } else {
                    initTableDialog(null, false);
                }
            }
        } else {
            DeliveryDialog dialog = new DeliveryDialog(getActivity(), order);
            dialog.setTitle(getActivity().getResources().getString(R.string.DeliveryDetail));
            dialog.setOnEventListner(this);
            dialog.show();
        }
    }

    /**
     * Both dialogs are TablesDialog; the constructor overload chosen by argument type decides
     * whether it starts from a table category or a floor plan.
     */
    public void initTableDialog(TableCategories tableCategories, boolean hasFloorPlans) {
        TablesDialog dialog = new TablesDialog(getActivity(), base, tableCategories, hasFloorPlans);
        dialog.setOnEventListner(CashdeskFragment.this);
        dialog.show();
    }

    public void initFloorPlanDialog(FloorPlans orig_floorPlan, boolean hasCategories) {
        TablesDialog dialog = new TablesDialog(getActivity(), base, orig_floorPlan, hasCategories);
        dialog.setOnEventListner(CashdeskFragment.this);
        dialog.show();
    }

    /**
     * With removeTable true the table goes to setNameOfOrder, which saves and closes the order;
     * otherwise the table is attached and shown.
     */
    @Override
    public void onTableDialogClicked(Tables table, boolean removeTable) {
        if (removeTable) {
            setNameOfOrder(table);
        } else {
            if (order == null) {
                openOrder();
            }
            order.setTable(table);
            order.save();
            initViewIII();
            initTable();
        }
    }

    @Override
    public void onTableCategoryDialogClicked(TableCategories tableCategories, boolean hasFloorPlans) {
        initTableDialog(tableCategories, hasFloorPlans);
    }

    @Override
    public void onFloorPlanDialogClicked(FloorPlans orig_floorPlan, boolean hasTableCategories) {
        initFloorPlanDialog(orig_floorPlan, hasTableCategories);
    }

    private void turnOff() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_TURN_OFF(), false);
    }


    /**
     * Appends a key to the calculator display. An operator or point right after another operator
     * or point is ignored, so '5+' then '×' stays '5+'. On a fresh display the key replaces the 0.
     */
    private void addCashdeskCalcNumber(String number) {
        if (number.equals("+") || number.equals(".") || number.equals("-") || number.equals("÷") || number.equals("×")) {
            char last_char = cashdesk_calc_amount.getText().toString().charAt(cashdesk_calc_amount.getText().toString().length() - 1);
            if (last_char == '+' || last_char == '.' || last_char == '-' || last_char == '÷' || last_char == '×') {
                return;
            }
        }
        if (newCalcValue) {
            cashdesk_calc_amount.setText(number);
        } else {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString() + number);
        }
        newCalcValue = false;
    }

    /**
     * Appends a key to the buffer of the current mode. In price mode a text that does not parse
     * gets a leading 0, so a lone ',' becomes '0,' and price 0.0. Multiplier mode sets price and
     * amount; discount mode ignores the comma and parses whole percent.
     */
    protected void addCashdeskOptionalNumber(String number) {
        switch (cashdesk_calc_type) {
            case 1:
                bufferPrice = bufferPrice + number;
                try {
                    cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice.replace(',', '.')));
                } catch (NumberFormatException e) {
                    bufferPrice = "0" + bufferPrice;
                    try {
                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice.replace(',', '.')));
                    } catch (NumberFormatException f) {
                    }
                }
                break;
            case 2:
                bufferMultiple = bufferMultiple + number;
                try {
                    cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice.replace(',', '.')));
                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple.toString().replace(',', '.')));
                } catch (NumberFormatException e) {
                }
                break;
            case 3:
                if (!",".equals(number)) {
                    bufferDiscount = bufferDiscount + number;
                    try {
                        cashdesk_optional_vio.setDiscount(Integer.parseInt(bufferDiscount));
                    } catch (NumberFormatException e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Single character at index ke; the index must lie inside the string.
     */
    String stringDi(String str, int ke) {
        return str.substring(ke, ke + 1);
    }

    /**
     * Evaluates a calculator expression. Minus becomes '_' so it is not taken for a sign, a
     * leading '_' turns back into a sign, and one trailing operator is dropped. × and ÷ are
     * applied first, then + and _, each left to right: '12+3×2' becomes '12+6.0', then '18.0',
     * giving 18.0. Text that still does not parse returns 0.
     */
    double calcStringToDouble(String calc_string) {
        soal = calc_string.replace('-', '_');

        if (stringDi(soal, 0).equals("_")) {   //sbb berarti, urutan pertama adlh -
            soal = "-" + soal.substring(1);
        }
        if (stringDi(soal, soal.length() - 1).equals("+")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("_")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("×")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("÷")) {
            soal = soal.substring(0, soal.length() - 1);
        }
        while (operasi(soal, "×", "÷")) ;    //perkalian dan pembagian
        while (operasi(soal, "+", "_")) ;    //penjumlahan dan pengurangan

        try {
            return Double.parseDouble(soal);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Finds the number ending just before the operator at posisi by walking left to the previous
     * operator or the start, stores everything before it in kiri and returns it. In '12+3×2' at
     * the × it returns 3 and kiri is '12+'. A leading minus is not an operator, so '-5' is read
     * whole.
     */
    Double ambilAngkaKiri(String soal, int posisi) {
        String angka;
        int posAwal, posAkhir;
        kiri = "";
        posAkhir = posisi - 1;
        //cari posisi operator sebelumnya
        while ((posAkhir >= 0) && !stringDi(soal, posAkhir).equals("+")
                && !stringDi(soal, posAkhir).equals("_")
                && !stringDi(soal, posAkhir).equals("×")
                && !stringDi(soal, posAkhir).equals("÷")) {
            posAkhir = posAkhir - 1;
        }
        //dapatkan angka sebelum posisi operator
        posAwal = posAkhir + 1;
        angka = soal.substring(posAwal, posisi);
        kiri = soal.substring(0, posAwal);
        return Double.parseDouble(angka);
    }

    /**
     * Reads the number after the operator at posisi up to the next operator or the end, and stores
     * the rest, from that operator on, in kanan. In '12+3×2' at the × it returns 2 with kanan
     * empty. An empty or unreadable number gives 0.0.
     */
    Double ambilAngkaKanan(String soal, int posisi) {
        String angka;
        int posAwal, posAkhir;
        posAwal = posisi + 1;
        posAkhir = posAwal;
        //cari posisi operator yang lain
        kanan = "";
        while ((posAkhir < soal.length()) && !stringDi(soal, posAkhir).equals("+")
                && !stringDi(soal, posAkhir).equals("_")
                && !stringDi(soal, posAkhir).equals("×")
                && !stringDi(soal, posAkhir).equals("÷")) {
            posAkhir = posAkhir + 1;
        }
        //angka setelah operator
        angka = soal.substring(posAwal, posAkhir);
        kanan = soal.substring(posAkhir, soal.length());
        try {
            return Double.parseDouble(angka);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Applies the first o1 or o2 operator found from the left, replaces that operation in
     * this.soal with kiri + result + kanan and returns true; returns false when neither occurs.
     * The parameter shadows the field, so the loops in calcStringToDouble pass the updated field
     * each round.
     */
    boolean operasi(String soal, String o1, String o2) {
        int idx = 0;
        Double hasil;
        boolean ketemu = false;
        while (idx < soal.length()) {
            if (stringDi(soal, idx).equals(o1)) {
                hasil = 0.0;
                switch (o1) {
                    case "+":
                        hasil = ambilAngkaKiri(soal, idx) + ambilAngkaKanan(soal, idx);
                        break;
                    case "_":
                        hasil = ambilAngkaKiri(soal, idx) - ambilAngkaKanan(soal, idx);
                        break;
                    case "×":
                        hasil = ambilAngkaKiri(soal, idx) * ambilAngkaKanan(soal, idx);
                        break;
                    // Division by zero yields Double.MAX_VALUE instead of infinity or an
                    // exception.
                    case "÷":
                        if (ambilAngkaKanan(soal, idx) != 0.0) {
                            hasil = ambilAngkaKiri(soal, idx) / ambilAngkaKanan(soal, idx);
                        } else {
                            hasil = Double.MAX_VALUE;
                        }
                        break;
                    default:
                        break;
                }
                ketemu = true;
                this.soal = kiri + hasil + kanan;
                break;
            } else if (stringDi(soal, idx).equals(o2)) {
                hasil = 0.0;
                switch (o2) {
                    case "+":
                        hasil = ambilAngkaKiri(soal, idx) + ambilAngkaKanan(soal, idx);
                        break;
                    case "_":
                        hasil = ambilAngkaKiri(soal, idx) - ambilAngkaKanan(soal, idx);
                        break;
                    case "×":
                        hasil = ambilAngkaKiri(soal, idx) * ambilAngkaKanan(soal, idx);
                        break;
                    case "÷":
                        if (ambilAngkaKanan(soal, idx) != 0.0) {
                            hasil = ambilAngkaKiri(soal, idx) / ambilAngkaKanan(soal, idx);
                        } else {
                            hasil = Double.MAX_VALUE;
                        }
                        break;
                    default:
                        break;
                }
                ketemu = true;
                this.soal = kiri + hasil + kanan;
                break;
            } else {
                idx += 1;
            }
        }

        return ketemu;
    }

    /**
     * Resets the calculator: display 0, a fresh line with amount 1, price 0, the lowest used tax
     * and the default name, and one button per used tax ordered by rate.
     */
    private void initCashdeskCalc() {

        cashdesk_calc_amount.setText("0");
        newCalcValue = true;

        cashdesk_calc_vio = new ItemsInOrder();
        cashdesk_calc_vio.setItem(null);
        cashdesk_calc_vio.setAmount(1.0);
        cashdesk_calc_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_calc_vio.setPrice(0.0);
        cashdesk_calc_vio.setNameOfDiscount(getResources().getString(R.string.Discount));
        cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").executeSingle());
        cashdesk_calc_vio.setName(base.getDefaultProductName());
        List<Taxes> taxes = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        TableRow trow = (TableRow) rootView.findViewById(R.id.cashdesk_calc_taxes);
        final List<Button> tax_buttons = new ArrayList<>();


        trow.removeAllViews();
        for (final Taxes taxx : taxes) {
            final Button finalTaxButton = new Button(getActivity());
            // With one tax the button reads '='.
            if (taxes.size() == 1) {
                finalTaxButton.setText("=");
            } else {
                finalTaxButton.setText(taxx.getName());
            }
            TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            // Equal widths: three taxes give each button weight 1/3.
            tlp.weight = 1f / (float) taxes.size();
            finalTaxButton.setLayoutParams(tlp);
            finalTaxButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);

            // The hint carries the tax cloud id, read back when the button is tapped.
            finalTaxButton.setHint(String.valueOf(taxx.getCloudId()));
            tax_buttons.add(finalTaxButton);
            finalTaxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tax button adds the evaluated expression as a line with that tax, then
                    // resets the calculator for the next line.
                    if (newCalcValue) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
                    } else {
                        cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("cloudId = ?", finalTaxButton.getHint()).executeSingle());
                        if (!CheckBeforeAddDataToCart(true)) {
                            return;
                        }
                        ((MainBackofficeActivity) getActivity()).beep();
                        cashdesk_calc_vio.setName(base.getDefaultProductName());
                        cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
                        cashdesk_calc_vio.setOrders(order);
                        cashdesk_calc_vio.save();

                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_calc_vio);
                        }

                        initViewIII();
                        initCashdeskCalc();
                    }
                }
            });

            trow.addView(finalTaxButton);
        }
    }

    /**
     * Resets the optional keypad for a new row, optionally bound to a catalog item whose tax, name
     * and liability tender it takes. Without an item the caught NullPointerExceptions give
     * liability tender 0, the default used tax and the default product name.
     */
    private void initCashdeskOptionalItem(Items item) {
        cashdesk_optional_vio = null;
        bufferPrice = "";
        bufferMultiple = "";
        bufferDiscount = "";
        cashdesk_calc_type = 1;
        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        cashdesk_optional_amount.setText("0");
        cashdesk_optional_vio = new ItemsInOrder();
        cashdesk_optional_vio.setItem(item);
        cashdesk_optional_vio.setAmount(1.0);
        try {
            cashdesk_optional_vio.setLiability_tender(item.getLiability_tender());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setLiability_tender(0);
        }
        cashdesk_optional_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_optional_vio.setPrice(0.0);
        cashdesk_optional_vio.setNameOfDiscount(getResources().getString(R.string.Discount));
        try {
            cashdesk_optional_vio.setTax(item.getTax());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setTax(new Select().from(Taxes.class).where("used =?", true).orderBy("default_tax DESC, used ASC").executeSingle());
        }
        try {
            cashdesk_optional_vio.setName(item.getName());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setName(base.getDefaultProductName());
        }
        List<Taxes> taxes = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        TableRow trow = (TableRow) rootView.findViewById(R.id.cashdesk_optional_taxes);
        final List<Button> tax_buttons = new ArrayList<>();
        trow.removeAllViews();
        for (final Taxes taxx : taxes) {
            final Button finalTaxButton = new Button(getActivity());
            finalTaxButton.setText(taxx.getName());

            // An item with its own tax locks the tax buttons.
            if (item == null || item.getTax() == null) {
                finalTaxButton.setEnabled(true);
            } else {
                finalTaxButton.setEnabled(false);
            }

            TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            tlp.weight = 1f / (float) taxes.size();
            finalTaxButton.setLayoutParams(tlp);
            finalTaxButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);

            // Here the hint is the tax rate, not the cloud id, and a tap looks up a used tax with
            // that rate.
            finalTaxButton.setHint(String.valueOf(taxx.getTax()));
            tax_buttons.add(finalTaxButton);
            finalTaxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Button btn : tax_buttons) {
                        btn.setSelected(false);
                    }
                    ((MainBackofficeActivity) getActivity()).beep();
                    cashdesk_optional_vio.setTax(new Select().from(Taxes.class).where("used AND tax = ?", finalTaxButton.getHint()).executeSingle());
                    v.setSelected(true);
                }
            });

            trow.addView(finalTaxButton);
        }

        // Preselects the button whose rate matches the row's tax, or the first button when the row
        // has none.
        if (cashdesk_optional_vio.getTax() != null) {
            for (Button btn : tax_buttons) {
                if (btn.getHint().equals(String.valueOf(cashdesk_optional_vio.getTax().getTax()))) {
                    btn.setSelected(true);
                }
            }
        } else {
            tax_buttons.get(0).setSelected(true);
        }
        // With a single tax the row of buttons is removed.
        if (tax_buttons.size() < 2) {
            trow.removeAllViews();
        }
        reloadCashdeskOptional();
    }

    /**
     * Makes the activity's order the open one, creating and saving a new one when it has none;
     * then snapshots the rows, sets the title, enables cancel and attaches the order's customer.
     * order is assigned before setCustomer, so that call's check does not open another order.
     * Always returns true.
     */
    public boolean openOrder() {
        order = ((MainBackofficeActivity) getActivity()).getOrder();
        if (order == null) {
            order = new Orders(getActivity(), base);
            order.save();
            ((MainBackofficeActivity) getActivity()).setOrder(order);
        }
        order.setBase(base);
        order.setContext(getActivity());
        List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
        //remember id and amount of every item already in the order
        itemsInOrderSaved = new double[itemsInOrder.size()][2];
        int i = 0;
        for (ItemsInOrder item : itemsInOrder) {
            itemsInOrderSaved[i][0] = item.getId();
            itemsInOrderSaved[i][1] = item.getAmount();
            i++;
        }
        if (getResources().getBoolean(R.bool.is_phone)) {
            ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
        } else {
            ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName() + " - " + ((MainBackofficeActivity) getActivity()).getTitleCashdesk());
        }
        setStateCancelBtn(true);
        btn_save_tablet.setText(getActivity().getResources().getString(R.string.Save));
        setCustomer(order.getCustomer());

        return true;
    }

    /**
     * Only the button of the current layout is set; the null checks skip a missing one.
     */
    protected void setStateCancelBtn(boolean state) {
        if (getResources().getBoolean(R.bool.is_phone)) {
            if (btn_cancel_order_fab != null) {
                btn_cancel_order_fab.setEnabled(state);
            }
        } else {
            if (btn_clear_tablet != null) {
                btn_clear_tablet.setEnabled(state);
            }
        }
    }

    /**
     * Puts the customer, table and discount labels back to their empty texts.
     */
    private void refreshOrder() {
        TextView customer_tv = (TextView) rootView.findViewById(R.id.container_customer_name);
        customer_tv.setText(R.string.AddCustomer);
        setUiCustomerIcon(null);
        tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));

        tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        setTextSaleButton("0%");

    }

    /**
     * Set UI button based on customer.
     * If a customer is selected, show a button with their name.
     * Otherwise, show plain add (+) icon.
     */
    private void setUiCustomerIcon(Customers customer) {
        ImageButton addCustomer = (ImageButton) rootView.findViewById(R.id.cashdesk_customer_add);
        Button customerName = (Button) rootView.findViewById(R.id.cashdesk_customer_name);

        if (customer != null) {
            addCustomer.setVisibility(View.GONE);
            customerName.setVisibility(View.VISIBLE);
            // The name is read from the order's customer, not the argument, so the argument
            // decides only which view is visible.
            customerName.setText(Utils.getShortName(order.getCustomer().getFrontName()));
        } else {
            addCustomer.setVisibility(View.VISIBLE);
            customerName.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the text of the sale button, adjusting for mobile or tablet layout.
     *
     * @param text The text to set on the button.
     */
    protected void setTextSaleButton(String text) {
        if (isMobileLayout()) {
            if (openOrderSaleFab != null) {
                openOrderSaleFab.setLabelText(text);
            } else {
                // A missing view is reported to Sentry and the label stays unchanged.
                Sentry.captureMessage("setTextSaleButton: openOrderSaleFab is null (mobile layout)");
            }
        } else {
            if (openOrderSale != null) {
                openOrderSale.setText(text);
            } else {
                Sentry.captureMessage("setTextSaleButton: openOrderSale is null (tablet layout)");
            }
        }
    }

    /**
     * Determines if the current layout is mobile based on resources configuration.
     *
     * @return true if the layout is mobile, false otherwise.
     */
    protected boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_phone);
    }

    /**
     * Set or update sale of item
     *
     * @param item item in cart
     */
    public void setSaleOnItem(final ItemsInOrder item) {
        final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                .title(R.string.DiscountOnItem)
                .customView(R.layout.add_discoun_only_percentage, true)
                .positiveText(R.string.Ok)
                .neutralText(R.string.Back)
                .negativeText(R.string.DeleteDiscountOnItem).build();
        // The negative button, labelled as delete, is the one that clears the discount; the
        // neutral Back button only closes.
        View neutral = dialog_discout.getActionButton(DialogAction.NEGATIVE);
        final View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
        View dialog_discount_view = dialog_discout.getCustomView();
        final Button btn_percentage = (Button) dialog_discount_view.findViewById(R.id.btn_percentage);
        final Button btn_amount = (Button) dialog_discount_view.findViewById(R.id.btn_amount);
        final EditText percentage = (EditText) dialog_discount_view.findViewById(R.id.percentage);
        final EditText name = (EditText) dialog_discout.getCustomView().findViewById(R.id.name);
        positive.setEnabled(false);
        // An amount discount is stored in base currency and shown divided by the current rate: 50
        // stored at rate 25 shows 2.0.
        if (item.getDiscount_in_amount() != 0) {
            btn_amount.setSelected(true);
            btn_percentage.setSelected(false);
            if (item.getDiscount_in_amount() != 0)
            {
                percentage.setText(String.valueOf(item.getDiscount_in_amount() / base.getCurrencyMode().getRate()));
                positive.setEnabled(true);
            }
        }
        else
        {
            btn_percentage.setSelected(true);
            btn_amount.setSelected(false);
            if (item.getDiscount() != 0)
            {
                percentage.setText(String.valueOf(item.getDiscount()));
                positive.setEnabled(true);
            }
        }

        btn_percentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInPercentage);
                btn_percentage.setSelected(true);
                btn_amount.setSelected(false);
            }
        });

        btn_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInAmount);
                btn_percentage.setSelected(false);
                btn_amount.setSelected(true);
            }
        });

        percentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(percentage.getText()) == false) {
                    try {
                        Double.parseDouble(s.toString().trim());
                        positive.setEnabled(true);
                    } catch (NumberFormatException nfe) {
                        positive.setEnabled(false);
                    }
                } else {
                    positive.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    item.setNameOfDiscount(String.valueOf(MyApplication.getAppContext().getResources().getString(R.string.Discount)));
                } else {
                    item.setNameOfDiscount(String.valueOf(name.getText().toString().trim()));
                }

                if (btn_amount.isSelected()) {
                    // Amount discounts are multiplied by the rate, so 2 typed at rate 25 stores
                    // 50, and clear the percent; percent discounts are whole numbers capped by the
                    // employee limit and clear the amount.
                    item.setDiscount_in_amount(Double.valueOf(percentage.getText().toString().trim()) * base.getCurrencyMode().getRate());
                    item.setDiscount(0);
                } else {
                    int discount = Integer.valueOf(percentage.getText().toString().trim());
                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent() < discount) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.MaximalLimitOfDiscountIs) + " " + ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent() + "%", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        item.setDiscount(discount);
                        item.setDiscount_in_amount(0);
                    }
                }

                Toast.makeText(getActivity(), "" + name.getText().toString().trim(), Toast.LENGTH_LONG);
                item.save();
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        // Clears name, percent and amount of the discount.
        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setNameOfDiscount("");
                item.setDiscount(0);
                item.setDiscount_in_amount(0);
                item.save();
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });
        dialog_discout.show();


        // The name field is filled after the dialog is shown.
        if (TextUtils.isEmpty(item.getDiscountReason()) == false) {
            name.setText(String.valueOf(item.getDiscountReason()));
        }


    }

    /**
     * Set or update note on item
     *
     * @param getItem item in cart
     */
    public void setNoteOfItem(final ItemsInOrder getItem) {
        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .title(R.string.Note).cancelable(false)
                .customView(R.layout.name_of_order, false).build();
        View dialog_name_of_order = modal_name.getCustomView();
        Button button = (Button) dialog_name_of_order.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialog_name_of_order.findViewById(R.id.name);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The note replaces the old one, and an empty field saves an empty note; the
                    // old note only shows as hint.
                    getItem.setNote(name_of_order.getText().toString());
                    getItem.save();
                    initViewIII();
                    initItemCurrentlyEdited();
                } catch (NullPointerException e) {

                }
                modal_name.dismiss();
            }
        });

        name_of_order.setHint(getItem.getNote());
        modal_name.show();


    }

    /**
     * Edit attributes of variant in cart
     *
     * @param item variant in cart
     */
    @Override
    public void editAVariantInCart(final ItemsInOrder item) {
        // Opens the edit dialog for a cart row; loyalty reward rows cannot be edited. The typed
        // amount is applied as a difference from the amount at the time the dialog opened.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        if (item.hasLoyaltyDiscount()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.LoyaltyItemCannotBeEdited), Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured once, so the saved change is new minus this value, e.g. 5 to 3 gives -2.
        final double oldAmount = item.getAmount();

        itemCurrentlyEditable = item;

        // delete layout or add/change amount layout
        final MaterialDialog dialog_item = new MaterialDialog.Builder(getActivity())
                .title(item.getProductName())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.dialog_item_in_cart, false).build();
        View viewInflaterItemInCart = dialog_item.getCustomView();

        Button itemInCartSave = (Button) viewInflaterItemInCart.findViewById(R.id.saveItem);
        Button deleteItem = (Button) viewInflaterItemInCart.findViewById(R.id.deleteItem);

        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(item);
                dialog_item.dismiss();
            }
        });

        itemInCartSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double newAmount = Double.valueOf(itemInCartAmount.getText().toString());
                    double diffAmount = newAmount - oldAmount;

                    // Raising the amount is always allowed. Lowering needs quick draft cancel on a
                    // status 0 order, no logged employee, item-minus permission or group 1;
                    // otherwise a manager PIN runs through itemMinusListener.
                    if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || diffAmount >= 0 || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                        if (item.getItem() != null) {
                            addVariantToOrder(item.getItem(), newAmount - oldAmount, null, item, false);
                        } else {
                            item.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                            item.saveWithoutUpdate();
                        }
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                        }
                        initViewIII();
                        dialog_item.dismiss();
                    } else {

                        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .customView(R.layout.manager_pin_layout, false).build();

                        lockScrener = new LockScrener(dialog, itemMinusListener, getActivity());
                        lockScrener.getLockDialog().show();

                    }


                } catch (NumberFormatException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                }
            }
        });

        itemInCartAmount = (EditText) viewInflaterItemInCart.findViewById(R.id.itemInCartAmount);

        Button itemInCartMinus = (Button) viewInflaterItemInCart.findViewById(R.id.itemInCartMinus);
        Button itemInCartPlus = (Button) viewInflaterItemInCart.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) viewInflaterItemInCart.findViewById(R.id.itemInCartAddNote);
        itemInCartAddDiscount = (TextView) viewInflaterItemInCart.findViewById(R.id.itemInCartAddDiscount);
        itemInCartTaxTakeaway = (CheckBox) viewInflaterItemInCart.findViewById(R.id.TaxTakeawayToggle);
        LinearLayout taxTakeawayContainer = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.taxTakeawayContainer);
        taxTakeawayContainer.setVisibility(View.GONE);
        // Check if the tax and takeaway_tax are different
        // If they are, show the takeaway tax toggle
        if (item.getItem() != null && item.getItem().getTakeawayTax() != null
                && !item.getItem().getTakeawayTax().getId().equals(item.getItem().getTax().getId())) {
            taxTakeawayContainer.setVisibility(View.VISIBLE);
        }
        LinearLayout addNote = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.addnote);
        LinearLayout addDiscount = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.adddiscount);

        // Set before the listener is attached, so opening the dialog does not switch the tax.
        itemInCartTaxTakeaway.setChecked(item.isTaxTakeaway());

        initItemCurrentlyEdited();

        // On a return order a row at 0 starts from its return amount.
        if (order.getDependentOrder() != null && item.getAmount() == 0) {
            itemInCartAmount.setText(String.valueOf(item.getAmountReturn()));
        } else {
            itemInCartAmount.setText(String.valueOf(item.getAmount()));
        }

        // Tapping the field clears it and shows the current amount as hint.
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        itemInCartTaxTakeaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleTakeaway(item);
            }
        });

        addNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        addDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row discount needs no logged employee, discount permission or group 1.
                if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isDiscountPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                    setSaleOnItem(itemCurrentlyEditable);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.NeedDiscountAuthorization), Toast.LENGTH_SHORT).show();

                }

            }
        });

        itemInCartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Minus and plus change only the field; nothing is saved before the save
                    // button. Unreadable text becomes -1 or 1.
                    itemInCartAmount.setText(String.valueOf(Double.valueOf(itemInCartAmount.getText().toString()) - 1));
                } catch (NumberFormatException ex) {
                    itemInCartAmount.setText(String.valueOf(-1));
                }
            }
        });

        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInCartAmount.setText(String.valueOf(Double.valueOf(itemInCartAmount.getText().toString()) + 1));
                } catch (NumberFormatException ex) {
                    itemInCartAmount.setText(String.valueOf(1));
                }
            }
        });


        // The keyboard stays hidden when the dialog opens.
        dialog_item.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog_item.show();

    }

    /**
     * Add amount of Item
     *
     * @param item item in cart
     */
    @Override
    public void itemAdd(final ItemsInOrder item) {
        // Catalog rows grow through addVariantToOrder so their dependents follow; other rows just
        // add 1 and redraw.
        if (item.getItem() != null) {
            addVariantToOrder(item.getItem(), 1, null, item, false);
        } else {
            item.setAmount(item.getAmount() + 1);
            item.saveWithoutUpdate();
            initViewIII();
        }
    }

    /**
     * Attach customer to order
     * @param customer who will be attached to order
     */
    @Override
    public void attachCustomer(Customers customer) {
        setCustomer(customer);
    }

    @Override
    public void toggleTakeaway(ItemsInOrder item)
    {

        // Switches between the item's normal and takeaway tax; without a takeaway tax both
        // branches keep the normal tax. The row must have a catalog item.
        if (item.isTaxTakeaway()) {

            item.setTax(item.getItem().getTax());
        } else {
            if (item.getItem().getTakeawayTax() != null) {
                item.setTax(item.getItem().getTakeawayTax());
            } else {
                item.setTax(item.getItem().getTax());
            }
        }
        item.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Remove amount of item
     *
     * @param item item in cart
     */
    @Override
    public void itemRemove(final ItemsInOrder item) {
        // Same permission rule as lowering in the edit dialog; without it the row waits in
        // itemCurrentlyEditable for itemMinusQuickListener.
        if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
            if (item.getItem() != null) {
                addVariantToOrder(item.getItem(), -1, null, item, false);
            } else {
                item.setAmount(item.getAmount() - 1);
                item.saveWithoutUpdate();
                initViewIII();
            }
        } else {
            final MaterialDialog modal_request_pin = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();

            itemCurrentlyEditable = item;
            lockScrener = new LockScrener(modal_request_pin, itemMinusQuickListener, getActivity());
            lockScrener.getLockDialog().show();
        }


    }

    /**
     * Delete item form order
     *
     * @param item item in cart
     */
    public void deleteItem(ItemsInOrder item) {
        // Return orders keep the row and set its amount to 0, so it leaves the return but can be
        // restored by the return header toggle.
        if (order.getDependentOrder() != null) {
            item.setAmount(0);
            item.save();
            initViewIII();
        } else if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1 || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission()) {

            JsonObject eventData = new JsonObject();
            eventData.addProperty("item_name", item.getName());
            eventData.addProperty("quantity", item.getAmount());
            eventData.addProperty("price", item.getPrice());

            PosEventLogger.log(
                    "item_removed",
                    order != null ? order.getCloudId() : null, // sent null explicitly when order is missing
                    null,
                    item.getPrice(),
                    null,
                    eventData
            );

            item.delete();
            initViewIII();
        } else {
            // Without permission nothing is removed here. removeListener runs only after the PIN
            // screen, on the row of this item.
            position = invoiceListAdapter.getData().indexOf(item);
            MaterialDialog modal_request_pin = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();

            lockScrener = new LockScrener(modal_request_pin, removeListener, getActivity());
            lockScrener.getLockDialog().show();
        }
    }

    /**
     * Delete item from cart and remember its position
     *
     * @param position position of item in invoice list
     */
    @Override
    public void deleteInvoiceItem(int position) {
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        this.position = position;
        // The row is reloaded by its id and the order, then handled by deleteItem; position stays
        // for removeListener.
        ItemsInOrder item = new Select().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).executeSingle();
        deleteItem(item);
    }

    /**
     * Refreshes the currency labels and rebuilds product grid and cart; it reads menu, so the
     * options menu must already exist.
     */
    private void reloadLayout() {

        if (base.getCurrencyMode() != null) {
            menu.findItem(R.id.setCurrency).setTitle(base.getCurrencyMode().getName());
        }
        TextView textView = (TextView) rootView.findViewById(R.id.currency_text);
        if (base.getCurrencyMode() != null) {
            textView.setText(base.getCurrencyMode().getCurrency_symbol());
        } else {
            textView.setText(base.getBasedCurrency().getCurrency_symbol());
        }

        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }

    /**
     * Reloads the cart from the database and redraws customer, table, discount, list and total,
     * then sends a summary to a connected customer display.
     */
    @Override
    public void initViewIII() {
        // This check opens an order when none is open; when it fails the cart is left as it is.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        timer = System.currentTimeMillis();
        setCustomer(order.getCustomer());
        setTable(order.getTable());

        checkLoyaltyRewards();
        dataItemsInInvoice.clear();
        From from = new Select().from(ItemsInOrder.class).where("orders=?", order.getId());
        // With dependent items locked, rows added as dependents are not listed.
        if (base.isDependentItemsLocked()) {
            from.where("dependent_item IS NULL");
        }
        // Latest changes first.
        List<ItemsInOrder> iioOrders = from.orderBy("last_update DESC").execute();

        for (ItemsInOrder iio : iioOrders) {
            dataItemsInInvoice.add(iio);
        }

        initOrderDiscountUI();
        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {

            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());
        recountTotalPrice();
        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().summary(order, base.getCurrencyMode().getCurrency_symbol());
        }
    }

    /**
     * Mirrors the order discount into the fields and labels. With discount 0 phones show the word
     * Discount while tablets append '0%' to the value, so 0.0 reads '0.00%'.
     */
    protected void initOrderDiscountUI() {
        orderDiscountAmount = 0;
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException e){
            orderDiscountAmount = 0;
        }
        orderDiscountReason = order.getDiscount_reason();
        orderDiscountInPercentage = true;
        if (order.getDiscount() > 0) {
            setTextSaleButton(order.getDiscount() + "%");
        } else {
            if(MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)){
                setTextSaleButton(getActivity().getResources().getString(R.string.Discount));
            }else{
                setTextSaleButton(order.getDiscount() + "0%");
            }
        }
        if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            // nastavit nazev slevy
            if (orderDiscountReason.isEmpty()) {
                // An empty reason shows the generic customer discount text.
                discountReasonText.setText(getActivity().getResources().getString(R.string.CustomerDiscount));
            } else {
                discountReasonText.setText(order.getDiscount_reason());
            }
        }

        recountTotalPrice();
    }

    /**
     * Refreshes the discount and note labels of the edit dialog from itemCurrentlyEditable; a
     * percent wins over an amount, which is shown divided by the rate with the currency symbol.
     */
    private void initItemCurrentlyEdited() {
        if (itemCurrentlyEditable.getDiscount() != 0) {
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount() + "%");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else if (itemCurrentlyEditable.getDiscount_in_amount() != 0) {
            itemInCartAddDiscount.setText((itemCurrentlyEditable.getDiscount_in_amount() / base.getCurrencyMode().getRate())+""+ base.getCurrencyMode().getCurrency_symbol());
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddDiscount.setText(getResources().getString(R.string.AddDiscountOnItem) + " >");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.divider));
        }
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }

    /**
     * Fills btnkeeper for the grid. Inside a category a Back entry with id 0 points to the parent
     * and is followed by subcategories, then products. At the top level phones list categories and
     * products together; tablets list products only and fall back to best sellers when there are
     * none.
     */
    public void fillItemsBox(ButtonsKeeper selected) {
        btnkeeper.clear();

        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            if (selected != null && selected.getItem() == null) {
                btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), (String) null, (selected.getTab() != null && selected.getTab().getParentTab() != null) ? selected.getTab().getParentTab() : null, null, "#009688", false, "", 0));
                List<Tabs> subTabs = base.getAllCategories((selected.getTab() != null) ? selected.getTab() : null);
                for (Tabs d : subTabs) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), (String) null, d, null, d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
                List<Buttons> subItems = base.getAllSubProducts((selected.getTab() != null) ? selected.getTab() : null);
                for (Buttons d : subItems) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            } else {
                List<Tabs> tabs = base.getAllCategories(null);
                for (Tabs d : tabs) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), (String) null, d, null, d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
                List<Buttons> subCategories = base.getAllSubProducts(null);
                for (Buttons d : subCategories) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            }
        } else {
            List<Buttons> subProducts = base.getAllSubProducts((selected != null && selected.getTab() != null) ? selected.getTab() : null);
            if (selected != null && selected.getTab() != null) {
                btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), (String) null, (selected.getTab() != null && selected.getTab().getParentTab() != null) ? selected.getTab().getParentTab() : null, null, "#009688", false, "", 0));
                List<Tabs> tabs = base.getAllCategories((selected.getTab() != null) ? selected.getTab() : null);
                for (Tabs d : tabs) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), (String) null, d, null, d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            } else {
                // At the top level the highlighted tablet category is cleared.
                LinearLayout activeTab = this.activeTab;
                if (activeTab != null) {
                    activeTab.findViewById(R.id.category_selected).setVisibility(View.GONE);
                }
            }
            for (Buttons d : subProducts) {
                btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
            }
            // on the top level with nothing to show, offer the best sellers
            if (selected == null && btnkeeper.size() == 0) {
                for (Buttons d : base.getBestSellers()) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            }
        }
    }

    /**
     * Adds a tapped or scanned item. Custom compose items must be active and may be in the cart
     * only once. Master variants open a variant picker, weighed items and containers open the
     * amount dialog, and everything else is added with the given amount.
     */
    @Override
    public void initProductToOrder(Items child, double amount) {
        if (child != null) {
            if (child.isCustomCompose()) {
                if (child.getActive() != null && !child.getActive()) {
                    Toast.makeText(getActivity(), getString(R.string.compose_locked), Toast.LENGTH_LONG).show();
                    return;
                }
                if (order != null) {
                    ItemsInOrder compositeItemAlreadyInCart = new Select().from(ItemsInOrder.class)
                            .where("item = ? AND orders = ?", child.getId(), order.getId())
                            .executeSingle();
                    if (compositeItemAlreadyInCart != null) {
                        Toast.makeText(getActivity(), getString(R.string.compose_already_in_cart), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            idItem++;
            items.clear();
            if (child.isMasterVariant()) {
                MasterVariantDialog cdd = new MasterVariantDialog(getActivity(), child);
                cdd.setOnEventListner(this);
                cdd.setTitle(child.getName());
                cdd.show();
            } else {
                try {
                    MainBackofficeActivity mainActivity = (MainBackofficeActivity) getActivity();
                    mainActivity.beep();
                    if (child.isWeigh() || child.getLiability_tender() == Constant.LIABILITY_TENDER_CONTAINER) {
                        scaleDialog(child);
                    } else {
                        addVariantToOrder(child, amount, null, null, true);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Sentry.captureException(e);
                }
            }
        }
    }


    /**
     * Gate for every cart change. Returns false for return orders when withMSG is true, when the
     * shift module is on without an open shift, offering ShiftsFragment to permitted employees,
     * and for orders in status 6. Otherwise it drops the pending restart notice, opens an order if
     * none is open, and returns true.
     */
    private boolean CheckBeforeAddDataToCart(boolean withMSG) {
        if (withMSG && (order != null && order.getDependentOrder() != null)) {
            return false;
        }
        if (base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null) {
            new MaterialDialog.Builder(getActivity()).title(getResources().getString(R.string.OpenShift)).content(getResources().getString(R.string.BeforeSellIsOpenShiftNecessery)).positiveText(getResources().getString(R.string.OpenShift)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    try {
                        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1 || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isShiftsPermission()) {

                            ShiftsFragment fragment = new ShiftsFragment();

                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frame_container, fragment).commit();
                        }
                    } catch (NullPointerException e) {
                        Sentry.captureException(e);
                    }
                }
            }).neutralText(getResources().getString(R.string.Back)).show();

            return false;
        } else {
            someInfohandler.removeCallbacksAndMessages(null);
            if (order == null) {
                openOrder();
            }
            if (order == null) {
                return false;
            } else if (order.getStatus() == 6) {
                Toast.makeText(getActivity(), R.string.OrderIsShipped, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Adds amount of child, merging into a matching row or creating one, then repeats for
     * dependent items. itemsInOrder names a cart row to change directly, dependency ties new rows
     * to a parent row, and createEditableOrderIfNeeded is passed on to save.
     */
    @Override
    public void addVariantToOrder(Items child, double amount, ItemsInOrder dependency, ItemsInOrder itemsInOrder, boolean createEditableOrderIfNeeded) {
        ItemsInOrder itemsInOrderToAddAmount = null;
        Boolean weigh = false;
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        // Stock check for stocked items that may not go over stock.
        if (child.isInventory() && !child.isSell_over_stock() && child.getElement() != null && child.getElement().getQuantity() < amount) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ItemIsNotStock), Toast.LENGTH_SHORT).show();
            return;
        }
        // Return orders accept only changes to existing rows that stay between the return amount
        // and 0. With amountReturn -3 and amount -1, a change of -1 gives -2 and passes, while -3
        // gives -4 and is refused.
        if (order.getDependentOrder() != null && (itemsInOrder == null || itemsInOrder.getAmountReturn() > itemsInOrder.getAmount() + amount || 0 < itemsInOrder.getAmount() + amount)) {
            if (itemsInOrder == null) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForAddItemCreateNewTransaction), Toast.LENGTH_SHORT).show();
                return;
            } else if (itemsInOrder.getAmountReturn() > itemsInOrder.getAmount() + amount) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.MaxReturnIsPossible) + ": " + itemsInOrder.getAmountReturn(), Toast.LENGTH_SHORT).show();
                return;
            } else if (0 < itemsInOrder.getAmount() + amount) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForReturnItemsSetNegativeAmount), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String child_name = child.getName();

        // A new item without price goes to the optional keypad so a price can be typed.
        if (child.getPrice() == null && itemsInOrder == null) {
            if (getResources().getBoolean(R.bool.is_phone)) {
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                tabLayout.getTabAt(1).select();
                initCashdeskOptionalItem(child);
            } else {
                rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                initCashdeskOptionalItem(child);
            }
            return;
        }
        // Top-level rows merge only with top-level rows, dependent rows only with rows under the
        // same parent.
        String selectCondition = "iio.dependent_item IS NULL";
        if (dependency != null) {
            selectCondition = "iio.dependent_item = " + dependency.getId();
        }
        // Merges into a row of the same item, tax, discounts, name and parent that has no note, no
        // discount reason, is not weighed and carries no loyalty reward. Modifier items always get
        // a new row.
        if (itemsInOrder == null && !child.isModifier()) {
            if (child.getTax() != null) {
                itemsInOrderToAddAmount = new Select().from(ItemsInOrder.class)
                        .as("iio")
                        .leftJoin(LoyaltyCardItemOrder.class)
                        .as("lcio")
                        .on("lcio.itemsInOrder=iio.id")
                        .where("iio.item =?", child.getId())
                        .where("iio.note =?", "")
                        .where("iio.tax =?", child.getTax().getId())
                        .where("iio.discount =?", child.getDiscount())
                        .where("iio.discount_in_amount =?", child.getDiscount_in_amount())
                        .where("iio.discount_reason =?", "")
                        .where("iio.weigh =?", weigh)
                        .where("iio.name =?", child_name)
                        .where("iio.orders =?", order.getId())
                        .where(selectCondition)
                        .where("lcio.id IS NULL")
                        .executeSingle();
            } else {
                itemsInOrderToAddAmount = new Select().from(ItemsInOrder.class)
                        .as("iio")
                        .leftJoin(LoyaltyCardItemOrder.class)
                        .as("lcio")
                        .on("lcio.itemsInOrder=iio.id")
                        .where("iio.item =?", child.getId())
                        .where("iio.note =?", "")
                        .where("iio.tax is null")
                        .where("iio.discount =?", child.getDiscount())
                        .where("iio.discount_in_amount =?", child.getDiscount_in_amount())
                        .where("iio.discount_reason =?", "")
                        .where("iio.weigh =?", weigh)
                        .where("iio.name =?", child_name)
                        .where("iio.orders =?", order.getId())
                        .where(selectCondition)
                        .where("lcio.id IS NULL")
                        .executeSingle();
            }
        } else {
            itemsInOrderToAddAmount = itemsInOrder;
        }

        // A match that is not editable stays untouched, and a new row is made instead.
        if (itemsInOrderToAddAmount != null && itemsInOrderToAddAmount.isEditable()) {
            itemsInOrderToAddAmount.setAmount(itemsInOrderToAddAmount.getAmount() + amount);
            if (child.isShippingToPrinter()) {
                itemsInOrderToAddAmount.setShippingToPrinter(itemsInOrderToAddAmount.getShippingToPrinter() + amount);
                itemsInOrderToAddAmount.setPrinter(child.getShippingToPrinter());
            }
            itemsInOrderToAddAmount.save(createEditableOrderIfNeeded);
        } else {
            ItemsInOrder itemsInOrderToAdd = new ItemsInOrder();
            itemsInOrderToAdd.setAmount(amount);
            itemsInOrderToAdd.setItem(child);
            itemsInOrderToAdd.setWeigh(child.isWeigh());
            itemsInOrderToAdd.setLiability_tender(child.getLiability_tender());
            itemsInOrderToAdd.setInProcess(false);
            itemsInOrderToAdd.setDiscount(child.getDiscount());
            itemsInOrderToAdd.setDiscount_in_amount(child.getDiscount_in_amount());
            itemsInOrderToAdd.setOrders(order);
            itemsInOrderToAdd.setPrice(child.getPrice());
            if (child.isShippingToPrinter()) {
                itemsInOrderToAdd.setShippingToPrinter(itemsInOrderToAdd.getShippingToPrinter() + amount);
                itemsInOrderToAdd.setPrinter(child.getShippingToPrinter());
            }
            itemsInOrderToAdd.setName(child_name);
            itemsInOrderToAdd.setNote("");
            itemsInOrderToAdd.setNameOfDiscount("");
            itemsInOrderToAdd.setTax(child.getTax());
            itemsInOrderToAdd.setDate_of_created(System.currentTimeMillis());
            if (dependency != null) {
                itemsInOrderToAdd.setDependent_item(dependency);

            }
            itemsInOrderToAdd.save(createEditableOrderIfNeeded);

            //pridani modifierku, pokud se pouziva
            if (dependency == null && child.isModifier()) {
                // A new top-level modifier item gets its active base modifiers attached and opens
                // the modifier dialog.
                List<Modifier> modifiers = new Select().from(Modifier.class)
                        .as("m")
                        .join(ModifierGroup.class).as("mg").on("m.modifier_group=mg.id")
                        .where("m.active = ?", 1)
                        .where("mg.active = ?", 1)
                        .where("mg.item = ?", child.getId())
                        .where("m.base = ?", 1)
                        .execute();
                for (Modifier modifier : modifiers) {
                    ModifierItemOrder mio = new ModifierItemOrder();
                    mio.setItemOrder(itemsInOrderToAdd);
                    mio.setModifier(modifier);
                    mio.save();
                }
                editModifier(itemsInOrderToAdd);
            }
            itemsInOrderToAddAmount = itemsInOrderToAdd;
        }
        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(itemsInOrderToAddAmount);
        }

        //pokud je predavana ItemsInOrder tak nemuzu prochazet podle item,
        //musim predavat i dal ten ItemInOrder objekt
        if (itemsInOrder != null) {
            // The same change is applied to the dependent rows of the given row, merged under it
            // through dependency.
            List<ItemsInOrder> itemInOrderDepend = new Select().from(ItemsInOrder.class).where("dependent_item=?", itemsInOrder.getId()).orderBy("last_update DESC").execute();
            for (ItemsInOrder itm : itemInOrderDepend) {
                if (itm.getItem() != child) {
                    addVariantToOrder(itm.getItem(), amount, itemsInOrderToAddAmount, null, createEditableOrderIfNeeded);
                }
            }
        } else {
            // From the catalog, each dependent item is added at its quantity times amount:
            // quantity 2 with amount 3 adds 6.
            List<ItemDependent> itemDepend = new Select().from(ItemDependent.class).where("dependent_item = ?", child.getId()).execute();
            for (ItemDependent dep : itemDepend) {
                if (dep.getItem() != child)
                    addVariantToOrder(dep.getItem(), dep.getQuantity() * amount, itemsInOrderToAddAmount, null, createEditableOrderIfNeeded);
            }
        }
        // Each recursive call ends here too, so the cart is redrawn once per added row.
        initViewIII();
    }

    /**
     * Matches loyalty rewards to cart rows. Without a card all reward links of this order are
     * removed; with a card not yet loaded the controller loads it and
     * LoyaltyProgramControllerCardUpdate calls this again; otherwise the card's links are rebuilt.
     */
    private void checkLoyaltyRewards() {
        if (order.getLoyaltyCardUuid().isEmpty()) {
            new Delete().from(LoyaltyCardItemOrder.class).where("itemsInOrder IN (" +
                    "SELECT id " +
                    "FROM Items_In_Order " +
                    "WHERE orders = " + order.getId() +
                    ")").execute();
            return;
        }

        if (order.getLoyaltyCard() == null) {
            LoyaltyProgramController loyaltyProgramController = new LoyaltyProgramController(getActivity());
            loyaltyProgramController.setOnEventListner(this);
            loyaltyProgramController.loadBarcode(order.getLoyaltyCardUuid().toLowerCase());
            return;
        }

        LoyaltyProgramCard loyaltyProgramCard = new Select().from(LoyaltyProgramCard.class).where("uniq=?", order.getLoyaltyCardUuid()).executeSingle();

        if (loyaltyProgramCard == null || loyaltyProgramCard.getLoyaltyProgram() == null)
            return;

        new Delete().from(LoyaltyCardItemOrder.class).where("loyaltyCard =?", loyaltyProgramCard.getId()).execute();

        // Candidates are undiscounted rows of program items, cheapest first, so rewards go to the
        // lowest prices.
        List<ItemsInOrder> items = new Select().from(ItemsInOrder.class).as("iio")
                .leftJoin(Items.class).as("i").on("i.id=iio.item")
                .where("iio.orders = ?", order.getId())
                .where("iio.discount = ?", 0)
                .where("iio.discount_in_amount = ?", 0)
                .where("i.cloud_id IN (" + loyaltyProgramCard.getLoyaltyProgram().getProgramItemIds() + ")")
                .orderBy("iio.price ASC, iio.amount ASC")
                .execute();

        int lastStampsOnCard = 0;
        List<LoyaltyCardItemOrder> loyaltyCardItemOrders = new Select().from(LoyaltyCardItemOrder.class)
                .where("loyaltyCard = ?", loyaltyProgramCard.getId())
                .execute();
        for (LoyaltyCardItemOrder loyaltyCardItemOrder: loyaltyCardItemOrders) {
            lastStampsOnCard += loyaltyCardItemOrder.getStamps();
        }

        // Stamps earned in this order: amount times the program stamps of each item.
        double stamps = 0;
        for (ItemsInOrder item: items) {
            stamps += (item.getAmount() * loyaltyProgramCard.getLoyaltyProgram().getProgramItemByItem(item.getItem()).getStamps());
        }

        int stampsOnCard = loyaltyProgramCard.getStamps();
        double stampsSum = stamps + stampsOnCard;
        int count = loyaltyProgramCard.getLoyaltyProgram().getNumberOfStamps();

        // Rewards are whole multiples of the stamp count: 7 stamps on the card plus 4 in the
        // order, with 10 needed, give 1; the card's stored rewards are added and lastStampsOnCard
        // subtracted.
        int rewards = (int) (stampsSum / count);
        rewards = (int) Math.ceil(rewards);
        rewards += loyaltyProgramCard.getRewards();
        rewards = rewards - lastStampsOnCard;

        if (rewards > 0) {
            // Whole rows are linked while they fit into the remaining rewards; a larger row is
            // split with Utils.splitItem and only the split part is linked. With 1 reward and a
            // cheapest row of 2, that row is split.
            for (ItemsInOrder item : items) {
                if (item.getAmount() <= rewards) {
                    double fix = rewards;
                    if (!(item.getAmount() > fix))
                        fix = item.getAmount();

                    int usedStamps = (int) Math.floor(fix);
                    rewards = rewards - usedStamps;
                    LoyaltyCardItemOrder loyaltyCardItemOrder = new LoyaltyCardItemOrder();
                    loyaltyCardItemOrder.setLoyaltyProgramCard(loyaltyProgramCard);
                    loyaltyCardItemOrder.setStamps(usedStamps);
                    loyaltyCardItemOrder.setItemsInOrder(item);
                    loyaltyCardItemOrder.save();
                } else {
                    ItemsInOrder splittedItem = Utils.splitItem(item, rewards);
                    LoyaltyCardItemOrder loyaltyCardItemOrder = new LoyaltyCardItemOrder();
                    loyaltyCardItemOrder.setLoyaltyProgramCard(loyaltyProgramCard);
                    loyaltyCardItemOrder.setStamps(rewards);
                    loyaltyCardItemOrder.setItemsInOrder(splittedItem);
                    loyaltyCardItemOrder.save();
                    rewards = 0;
                }

                if (rewards <= 0)
                    return;
            }
        } else if (rewards < 0) {
            // A negative result drops the card's links and counts again.
            new Delete().from(LoyaltyCardItemOrder.class).where("loyaltyCard =?", loyaltyProgramCard.getId()).execute();
            checkLoyaltyRewards();
        }
    }

    /**
     * Opens the modifier editor for a new row; its callbacks arrive through
     * ModifierDialogInterface.
     */
    private void editModifier(ItemsInOrder order) {
        ModifierDialog modifierDialog = new ModifierDialog(getActivity(), order);
        modifierDialog.setTitle(order.getName());
        modifierDialog.setOnEventListner(this);
        modifierDialog.show();
    }

    /**
     * Grid callback: a long press asks for an amount, a tap opens the entry.
     */
    @Override
    public void OnItemClicked(boolean longClick, int position) {
        if (longClick) {
            openDialogOfNumberOfItem(btnkeeper.get(position));
        } else {
            reloadProductList(btnkeeper.get(position));
        }
    }

    /**
     * Builds the grid adapters. Phones use a RecyclerView, a list when the product width is 0 and
     * an autofit grid otherwise; tablets use the category ListView and product GridView with a
     * layout chosen by width 157, 126 or other. Returns at once before the view exists.
     */
    public void setDataAdapter() {
        if (rootView == null) {
            return;
        }

        // Without return-to-home after adding, the back FAB shows left inside a category and up at
        // the top, and returns to the top level.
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
            GridAutofitLayoutManager gridAutofitLayoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            if(mRecyclerView == null){
                return;
            }

            mLayoutManager = new LinearLayoutManager(getActivity());

            // drag & drop manager
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(gridAutofitLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The FAB hides while scrolling and returns when scrolling stops.
                    if (dy > 0) {
                        fabBack.hide(true);
                    } else if (dy < 0 && fabBack.isShown()) {
                        fabBack.hide(true);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabBack.show(true);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        } else {

            int tabs_layout = 0;
            int items_layout = 0;

            if (INT_PRODUCT_LAYOUT_WIDTH == 157) {
                tabs_layout = R.layout.grid_product_small_universal;
                items_layout = R.layout.grid_product_small_universal;

            } else if (INT_PRODUCT_LAYOUT_WIDTH == 126) {
                tabs_layout = R.layout.grid_product_extra_small_universal;
                items_layout = R.layout.grid_product_extra_small_universal;

            } else {
                tabs_layout = R.layout.grid_product_large_universal;
                items_layout = R.layout.grid_product_large_universal;
            }

            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);

            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);

            // The quick sale footer is added once; later calls see a footer count above 0.
            if (categoryItems.getFooterViewsCount() == 0 && base.isEnableQuickSale()) {
                View footerView = getActivity().getLayoutInflater().inflate(R.layout.grid_categories_footer, null);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activeTab != null) {
                            activeTab.findViewById(R.id.category_selected).setVisibility(View.GONE);
                        }
                        if (rootView.findViewById(R.id.cashdesk_optional).getVisibility() == View.VISIBLE) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        } else {
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                        }
                    }
                });
                categoryItems.addFooterView(footerView);
            }

            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    closeSearch();
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    if (activeTab != null) {
                        activeTab.findViewById(R.id.category_selected).setVisibility(View.GONE);
                    }
                    activeTab = (LinearLayout) v.findViewById(R.id.tabCategoryWrapper);
                    activeTab.findViewById(R.id.category_selected).setVisibility(View.VISIBLE);
                    // Tapping the selected category again clears activeCat; the product list
                    // reloads either way.
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                    }
                    reloadProductList(tabs.get(position));
                }
            });

            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), tabs_layout, items_layout, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);

            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(false, position); // click item
                }
            });

            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    OnItemClicked(true, position); // long click item
                    return true;
                }
            });
        }
    }


    /**
     * Collapses an expanded search view.
     */
    private void closeSearch() {
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Shows the attached customer and loyalty card. Taps on the customer open the customer card,
     * and the detach icon calls addCustomer, which detaches; with neither, the layout resets.
     */
    public void initCustomer() {

        final ImageButton detachIcon = (ImageButton) rootView.findViewById(R.id.container_customer_detach);

        if (order.getCustomer() != null) {
            customer_tablet.setText(order.getCustomer().getFrontName());
            customer_tablet.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0); // remove arrow drawable after set customer

            setUiCustomerIcon(order.getCustomer());

            // customer on tablet
            RelativeLayout contactName = (RelativeLayout) rootView.findViewById(R.id.cashdesk_show_customer_card);
            Button contactClick = (Button) rootView.findViewById(R.id.cashdesk_customer_name);

            contactName.setOnClickListener(view -> showCustomerCustomer());
            contactClick.setOnClickListener(view -> showCustomerCustomer());
            container_customer.setOnClickListener(view -> showCustomerCustomer());

            detachIcon.setVisibility(View.VISIBLE);
            detachIcon.setOnClickListener(view -> addCustomer());
        }

        if (!order.getLoyaltyCardUuid().isEmpty()) {
            text_container_customer_loyalty.setVisibility(View.VISIBLE);
            text_container_customer_loyalty.setText(order.getLoyaltyCardUuid());
            detachIcon.setVisibility(View.VISIBLE);
            detachIcon.setOnClickListener(view -> addCustomer());
        }

        if (order.getCustomer() == null && order.getLoyaltyCardUuid().isEmpty()) {
            resetCustomerLayout();
        }
    }

    /**
     * With a customer the card helper runs; its callback adds a credit row using the item with
     * liability_tender 2, creating a local 'Kredit' item with cloud id 1 and 0% tax when none
     * exists. Without a customer it offers to add one.
     */
    protected void showCustomerCustomer() {
        if (order.getCustomer() != null) {
            CustomerCardHelper.show(getActivity(), base, order.getCustomer(), order, () -> {

                Items items = new Select().from(Items.class)
                        .where("liability_tender = ?", 2)
                        .executeSingle();

                if (items == null) {
                    items = new Items();
                    items.setCloud_id(1L);
                    items.setActive(true);
                    items.setName("Kredit");
                    items.setLiability_tender(2);
                    // No price, so addVariantToOrder sends it to the optional keypad to type the
                    // credit amount.
                    items.setPrice(null);
                    items.setSell_over_stock(true);

                    Taxes taxes = new Select().from(Taxes.class).where("tax = ?", 0).where("used = ?", 1).executeSingle();
                    items.setTax(taxes);
                    items.setWeigh(false);
                    items.save();
                }

                addVariantToOrder(items, 1.0, null, null, true);
            });
        } else {
            CustomerCardHelper.showAddCustomer(getActivity(), () -> {
                Intent intent = new Intent(getActivity() , SearchCustomers.class);
                getActivity().startActivity(intent);
            });
        }
    }

    /**
     * Clears customer, loyalty card and order discount; initViewIII then calls setCustomer(null),
     * which saves the order.
     */
    public void detachCustomer() {
        customer_tablet.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_right_24, 0); // add arrow drawable after remove

        text_container_customer_loyalty.setVisibility(View.GONE);
        order.setLoyaltyCardUuid("");
        order.setDiscount(0.0);
        order.setCustomer(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("customer_id", 0L);
        e.apply();
        initViewIII();
    }

    /**
     * Table label: the table name with a walking or seat icon for takeaway or not, transport
     * details for delivery, or with no table an add prompt, hidden when floor plans are active.
     */
    public void initTable() {
        if (order.getTable() != null) {
            orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
            tableadd_tablet.setText(order.getTable().getName());

            if (order.getTable().isTakeaway()) {
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_directions_walk_black_24dp));
            } else {
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_airline_seat_recline_normal_black_24dp));
            }

        } else if (order.getTransport_option() != null) {
            orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
            tableadd_tablet.setText(order.getTransport_option().getName());
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(order.getTransport_option().getIcon(false)));
            // This second setText replaces the transport name with the order name.
            tableadd_tablet.setText(order.getName() + " " + getActivity().getResources().getString(R.string.ClickForDetail));
        } else {
            if (new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
                orderlist_table_tablet_wrapper.setVisibility(View.GONE);
            } else {
                orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
                tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
            }
        }
    }

//------------------------------------------------------------------------------
//
//
// < Fragment > main
//
//
//------------------------------------------------------------------------------

    /**
     * Renew data on fragment, on back and upper button
     * <p>
     * Set icon of fab button
     * Prepare right adapter for gridView/recyclerview
     */
    public void setNewData() {
        // An id 0 first entry is the Back entry from fillItemsBox, so the left arrow is shown.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // On phones the old wrapped adapter is released before the new one is set.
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

            int firstLayout;
            int secondLayout;
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    firstLayout = R.layout.grid_product_extra_small_universal;
                    secondLayout = R.layout.grid_product_extra_small_universal;
                    break;

                case 157:
                    firstLayout = R.layout.grid_product_small_universal;
                    secondLayout = R.layout.grid_product_small_universal;
                    break;

                default:
                    firstLayout = R.layout.grid_product_large_universal;
                    secondLayout = R.layout.grid_product_large_universal;
                    break;
            }
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), firstLayout, secondLayout, btnkeeper, base);

            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(false, position);
                }
            });

            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    /**
     * Load the right list of product in dependence of ButtonKeeper
     */
    public void reloadProductList(ButtonsKeeper selected) {
        /*
         * In case of phone, categories and subcategories are in one place
         */
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // On phones an entry with no category is a product or, with no item, the root Back
            // entry; initProductToOrder ignores a null item, and the list then returns to the
            // root.
            if (selected.getTab() == null) {
                initProductToOrder((Items) selected.getItem(), 1.0);
                if (selected.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }

            } else if (selected.getItem() == null && selected.getTab() == null) {
                fillItemsBox(null);
                setNewData();

            } else if (selected.getItem() != null) {
                initProductToOrder((Items) selected.getItem(), 1.0);
            } else {
                fillItemsBox(selected);
                setNewData();
            }

        } else {
            // On tablets an item is added and anything else opens as a category.
            if (selected.getItem() != null) {
                initProductToOrder((Items) selected.getItem(), 1.0);
            } else {
                fillItemsBox(selected);
                setNewData();
            }
        }
    }

    /**
     * Convert pixels to Density independent pixels.
     *
     * @param pixel size in pixels
     * @return size in dp
     */
    public float dpFromPx(float pixel) {
        // For example 1080 px at density 2.0 is 540 dp.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        return pixel / metrics.density;
    }

    /**
     * Finds fabBack and the grids and sizes the tablet columns from the screen width. Its list
     * listeners hold only until setDataAdapter sets its own, which onResume calls right after.
     */
    private void initView() {
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);

        //get data of screen
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;

        float density = getContext().getResources().getDisplayMetrics().density;

        // Width left for products in dp: a 1280 px screen at density 1 with widths 350 and 210
        // leaves 720, and 126 dp buttons give floor(720/126) = 5 columns. A tablet width of 0
        // takes all 720, one column.
        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0) {
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }
        num_of_buttons_in_row = (int) Math.floor((button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH));

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);

            FrameLayout product_wrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout left_wrapper = (FrameLayout) rootView.findViewById(R.id.left);

            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);

            // Wrapper widths in px: 5 columns of 126 dp at density 1.5 give 945.5, cast to 945.
            LinearLayout.LayoutParams layout_products_wrapper = new LinearLayout.LayoutParams((int) (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams layout_category_wrapper = new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
            product_wrapper.setLayoutParams(layout_products_wrapper);
            left_wrapper.setLayoutParams(layout_category_wrapper);

            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (subcategory) {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(position).getId()), 1.0);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else if (btnkeeper.get(position).getItem() != null) {
                        initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(position).getId()), 1.0);
                    } else {
                        subcategory = true;
                        fillItemsBox(btnkeeper.get(position));
                        setDataAdapter();
                    }
                }
            });
        }
    }

//------------------------------------------------------------------------------
//
//
// < Fragment > support methods, which are called from other methods
//
//
//------------------------------------------------------------------------------

    public void openDialogOfNumberOfItem(final ButtonsKeeper buttonsKeeper) {

        //Check for containers
        List<ItemsInOrder> containerItems = null;
        // When the order has container rows, the user picks one to fill or skips; the amount
        // dialog then adds the item with that container or without.
        if (this.order != null) {
            containerItems = new Select().from(ItemsInOrder.class).where("orders = ?", this.order.getId()).where("liability_tender = ?", Constant.LIABILITY_TENDER_CONTAINER).execute();
        }
        final List<ItemsInOrder> containerItems1 = containerItems;
        //If order has any containers, then pick from them
        if (containerItems != null && containerItems.size() > 0) {

            containersString.clear();
            for (ItemsInOrder item : containerItems1) {
                containersString.add(item.getName() + " " + item.getNote());

            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ItemsInOrder container = containerItems1.get(position);
                            Items clickedItem = (Items) buttonsKeeper.getItem();
                            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), clickedItem, container);
                            jtaItemAmount.setOnEventListner(CashdeskFragment.this);
                            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            jtaItemAmount.show();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Items clickedItem = (Items) buttonsKeeper.getItem();
                            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), clickedItem, null);
                            jtaItemAmount.setOnEventListner(CashdeskFragment.this);
                            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            jtaItemAmount.show();
                        }
                    })
                    .show();
        } else {
            //no containers
            Items clickedItem = (Items) buttonsKeeper.getItem();
            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), clickedItem, null);
            jtaItemAmount.setOnEventListner(this);
            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            jtaItemAmount.show();
        }
    }

    /**
     * Amount dialog for weighed and container items; a container item is never offered a
     * container.
     */
    protected void scaleDialog(final Items item) {
        //Check for containers
        List<ItemsInOrder> containerItems = null;
        if (this.order != null) {
            containerItems = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders = ?", this.order.getId())
                    .where("liability_tender = ?", Constant.LIABILITY_TENDER_CONTAINER)
                    .execute();
        }
        final List<ItemsInOrder> containerItems1 = containerItems;
        //If order has any containers, then pick from them
        if (containerItems != null && containerItems.size() > 0 && item.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {

            containersString.clear();
            for (ItemsInOrder ioi : containerItems1) {
                containersString.add(ioi.getName() + " " + ioi.getNote());
            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ItemsInOrder container = containerItems1.get(position);
                            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), item, container);
                            jtaItemAmount.setOnEventListner(CashdeskFragment.this);
                            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            jtaItemAmount.show();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), item, null);
                            jtaItemAmount.setOnEventListner(CashdeskFragment.this);
                            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            jtaItemAmount.show();
                        }
                    })
                    .show();
        } else {
            ItemAmountDialog jtaItemAmount = new ItemAmountDialog(getActivity(), item, null);
            jtaItemAmount.setOnEventListner(this);
            jtaItemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            jtaItemAmount.show();
        }
    }

//------------------------------------------------------------------------------
//
//
// < Layout initialization > tablet
//
//
//------------------------------------------------------------------------------

    /**
     * Assign customer to the current order
     * <p>
     * Applies the customer's default discount and loyalty card
     *
     * @param customer customer of the order, may be null
     */
    public void setCustomer(Customers customer) {
        // A return order leaves the order unchanged. A positive default discount at least equal to
        // the order's replaces it, e.g. 10 over 5. An order without loyalty card takes the
        // customer's card and its discount when larger. NullPointerExceptions are swallowed, and
        // the discount labels refresh either way.
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        }
        try {
            /*
             * If there is no customer and order hasnt loyalty card -> set null to customer of order
             */
            if (customer == null && order.getLoyaltyCardUuid().isEmpty()) {
                // Null clears the customer here only when the order has no loyalty card; with a
                // card the else branch also sets the customer to null.
                order.setCustomer(null);
            } else {
                //assing new customer of order
                order.setCustomer(customer);

                //Check discounts
                if (customer != null && customer.getDefault_discout() > 0) {
                    if (customer.getDefault_discout() >= order.getDiscount()) {
                        order.setDiscount(customer.getDefault_discout());
                        order.setDiscount_id(null);
                        order.setDiscount_reason(getActivity().getResources().getString(R.string.Discount));
                    }
                }

                // Check loyalty card of customer
                if (customer != null && order.getLoyaltyCardUuid().isEmpty()) {
                    LoyaltyProgramCard loyaltyProgramCard = new Select()
                            .from(LoyaltyProgramCard.class)
                            .where("customer_id = ?", customer.getId())
                            .executeSingle();
                    if (loyaltyProgramCard != null) {
                        order.setLoyaltyCardUuid(loyaltyProgramCard.getUniq());
                        if (loyaltyProgramCard.getDiscount() > order.getDiscount()) {
                            order.setDiscount(loyaltyProgramCard.getDiscount());
                        }
                    }
                }
            }
            order.save();
            initCustomer();
        } catch (NullPointerException e) {
            //TODO: pick some message
        }

        initOrderDiscountUI();  //TODO: check if this method can be setup in initCustomer method
    }

    public void setTable(Tables table) {
        try {
            // Grey background without a table, white with one; the order is not saved here.
            if (table == null) { //TODO: put backgroundColor to some variable
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#f5f5f5"));
                order.setTable(null);
            } else {
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                order.setTable(table);
            }

            initTable();

        } catch (NullPointerException e) {
            //TODO: Put some message in case of exception
        }
    }


    /**
     * return double with the exact total amount
     *
     * @return total amount of order
     */
    public double getTotal() {
        // No order means a total of 0.
        if (order == null) {
            return 0;
        }

        // The cost already has the order's coupons subtracted. With rounding enabled for currency
        // 203, the rounded cost is used as is and not divided by the rate.
        if (base.iscPref_rounded_price() && base.getCurrencyMode().getCurrency_code() == 203) {  // 203 CZK
            return order.getRoundedCost();
        } else {
            // Cost converted by the currency rate. For example, (250 - 50) / 25 = 8.00.
            return order.getCostTotal() / base.getCurrencyMode().getRate();
        }
    }

    /**
     * Renew total cost of actual order
     * Set text on right button
     */
    public void recountTotalPrice() {
        // Pay button label by priority: approved, on delivery, ready to pickup, or just the total.
        // String.format uses the default locale, so the decimal separator follows the device;
        // phones omit the currency symbol.
        if (order != null && order.getStatus() == 7) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.APPROVED) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());

        } else if (order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != 1 && order.getStatus() != 6) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.OnDelivery) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());

        } else if (order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == 1 && order.getStatus() != 6) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.ReadyToPickup) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else {
            // TODO REMOVE THIS HACK FOR UI
            if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                gotopayTablet.setText(String.format("%.2f", getTotal()));
            } else {
                gotopayTablet.setText(String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
            }
        }
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action menu dispatch; splitorder returns true itself, and unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.setBarcodeFromCamera:         loadBarcodeFromCamera();                break;
            case R.id.setBarcode:                   handWriteBarcode("");                   break;
            case R.id.createItem:                   itemDialog(new Items());                break;
            case R.id.editItem:                     editItemBarcode();                      break;
            case R.id.feedPaper:    // Vysunutí účtenky

                try {
                    final MaterialDialog dialogFeedPaper = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_feed_paper, false)
                            .negativeText(getResources().getString(R.string.Back))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();

                    View sour = dialogFeedPaper.getCustomView();

                    final EditText lines        = (EditText) sour.findViewById(R.id.lines);
                    final CheckBox header       = (CheckBox) sour.findViewById(R.id.header);
                    Button done                 = (Button) sour.findViewById(R.id.done);

                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Feeds paper with optional header; a non-numeric line count feeds
                                // 0 lines.
                                base.PrintFeedPaper(header.isChecked(), Integer.parseInt(lines.getText().toString()));
                            } catch (java.lang.NumberFormatException e) {
                                base.PrintFeedPaper(header.isChecked(), 0);
                            }
                            dialogFeedPaper.dismiss();
                        }
                    });

                    dialogFeedPaper.show();

                } catch (java.lang.RuntimeException e) {
                }

                break;
            case R.id.splitorder:                   splitOrder();                           return true;
            case R.id.order:                        changeNameOfOrder();                    break;
            case R.id.setCurrency:                  setCurrency(null);                      break;
            case R.id.saveOrder:                    openSaveOrder();                        break;
            case R.id.checkinvoice:                 if(order != null) { base.PrintCheckInvoice(order); } break;
            // Without an order the table entry opens the order list.
            case R.id.changetable:
                // Přidání stolu

                if(order == null) {
                    ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
                    break;
                }

                if(new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
                    initFloorPlanDialog(null, false);
                } else {
                    initTableDialog(null, false);
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request 20 the pay button is enabled again. When payment returns without RESULT_OK,
        // the order is reloaded; if it has a payment, isPayed() is true and its status is not 4,
        // it is closed, reported to Sentry, and the method returns. Errors in this check are
        // reported and handling continues.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 20) {
            gotopayTablet.setEnabled(true);
            
            // BUG ZACHRÁNĚN - Pokud je order předán a resultCode není -1 (uživatel nezavřel platbu korektně),
            // zkontroluj, zda order byl uzavřen
            if (order != null && resultCode != Activity.RESULT_OK) {
                try {
                    SentryLogcatAdapter.w("CashdeskFragment", "🐛 KONTROLA NA BUG");
                    
                    // Refresh orderu z databáze pro aktuální stav
                    Orders refreshedOrder = new Select()
                            .from(Orders.class)
                            .where("id = ?", order.getId())
                            .executeSingle();
                    
                    if (refreshedOrder != null) {
                        // Ověř, zda order má platby
                        List<PaymentsInOrders> payments = new Select()
                                .from(PaymentsInOrders.class)
                                .where("orders = ?", refreshedOrder.getId())
                                .execute();
                        
                        // Pokud má order platby, ale není uzavřen, je to BUG → opravuj
                        if (payments.size() > 0 && refreshedOrder.isPayed() && refreshedOrder.getStatus() != 4) {
                            SentryLogcatAdapter.w("CashdeskFragment", "🐛 BUG ZACHRÁNĚN! Order " + refreshedOrder.getId() + 
                                    " má " + payments.size() + " platbu/plateb ale nebyl uzavřen (resultCode=" + resultCode + "). Zavírám automaticky.");
                            
                            // Zachránění - zaloguj jako Bug do Sentry
                            Sentry.captureMessage("Payment Dialog Bug zachráněn - Order s platbou nebyl uzavřen");
                            
                            // Zavři order
                            closeOrder(refreshedOrder);
                            
                            // Přerušíme zpracování, už víme, že order je zpracován
                            return;
                        }
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                    SentryLogcatAdapter.e("CashdeskFragment", "Chyba při kontrole stavu orderu po návratu z platby", e);
                }
            }


        }

        // Card payment results go to paymentDialog when data came back; request 1002 is passed on
        // as well.
        if (requestCode == Constant.SUMUP_REQUEST_CODE_PAYMENT || requestCode == Constant.SUMUP_REQUEST_CODE_LOGIN) {
            // Retrieve the checkout result
            if (intent != null) {
                paymentDialog.sumupResult(requestCode, resultCode, intent);
            }
        }

        // Výsledek ze zprávy NEXO
        else  if (requestCode == 1002) {
            paymentDialog.nexoResult(requestCode, resultCode, intent);
        }

        if (requestCode == 20) {        // CloseOrder - při úspěšném zaplacení

            // A successful payment reloads the order from the database, closes it and clears the
            // screen.
            if (resultCode == Activity.RESULT_OK) {

                // Vyfetchnem Order
                Orders orderFromMainDB = new Select().from(Orders.class).where("id = ?", order.getId()).executeSingle();
                closeOrder(orderFromMainDB);
                resetData();
            }
        }

        // Sken barcode pro dialog itemu
        if (resultCode == Activity.RESULT_OK && requestCode == 155) {
            // Request 155 delivers the scanner app's list of maps; its first VALUE goes to the
            // active item editor.
            ArrayList<HashMap<String, String>> dataReaded = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");

            if (activeItemDialog != null && dataReaded != null && !dataReaded.isEmpty()) {
                activeItemDialog.handleScannedBarcode(dataReaded.get(0).get("VALUE"));
            }

            return;
        }

        // Vyčtení dat ze skeneru
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_SUNMI_SCAN) {
            ArrayList<HashMap<String, String>> dataReaded = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");
            getProductByScanner(dataReaded.get(0).get("VALUE"));
        }


        // Barcode z dialogu itemu
        if (requestCode == 49474) {
            // setRequestCode in startRecipeScan raised the code by 100; subtracting it gives back
            // the code parseActivityResult accepts.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode - 100, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                if (activeItemDialog != null) {
                    activeItemDialog.handleScannedBarcode(scanResult.getContents());
                }
            }

        } else {

            // Barcode
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            // parseActivityResult returns null unless the request was its own scan. A text
            // starting with 'cou' in any case is a coupon, anything else a product.
            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    if (scanResult.getContents().regionMatches(true, 0, "cou", 0, 3)) { // Scan kupónu

                        try {
                            getCoupon(scanResult.getContents());
                        } catch (NullPointerException e) {

                        }

                    } else { // Scan produktu
                        try {
                            getProductByScanner(scanResult.getContents());
                        } catch (NullPointerException e) {

                        }
                    }
                }
            }
        }
    }



    @Override
    public boolean barcodeCheck(String barcode, boolean notFoundDialog) {
        // Routes a code by its first two letters, ignoring case: sl coupon, lc loyalty card, sc
        // customer, se employee PIN, anything else items. Codes shorter than two characters are
        // caught and reported. Returns false only when the cart check or a save stops it.
        try {
            String fixedBarcode = Utils.fixBarcode(barcode);
            // listování formy štítku
            switch (fixedBarcode.substring(0,2).toLowerCase()) {
                case "sl":                                             // SLEVA COB

                    // The whole code, lowercased, goes to the coupon task.
                    new setLoyaltyOffNextPurchase().execute(fixedBarcode.toLowerCase());

                    break;

                case "lc":                                            // LOYALTY KARTA COB
                    LoyaltyProgramController c = new LoyaltyProgramController(getActivity());
                    c.setOnEventListner(this);
                    // The prefix is removed before loading the card.
                    c.loadBarcode(fixedBarcode.substring(2).toLowerCase());
                    break;

                case "sc": // Zákazník
                    // Pokus load zákazníka
                    if(!CheckBeforeAddDataToCart(true)) { return false; }
                    Customers barcodeCustomer = findCustomerByBarcode(fixedBarcode);
                    if(barcodeCustomer != null) {
                        setCustomer(barcodeCustomer);
                        Toast.makeText(getActivity(), barcodeCustomer.getFrontName()+" načten/a.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (notFoundDialog) {
                            barcodeNotFoundDialog.init(fixedBarcode, true);
                            barcodeNotFoundDialog.show();
                        }
                    }
                    break;

                case "se":  // Zaměstnanec
                    // 'SE1234' looks up the employee with PIN 1234; an open order is quick-saved
                    // first and a return order stops the login.
                    Employees barcodeEmployee = findEmployeeByPin(fixedBarcode.substring(2));
                    if(barcodeEmployee != null) {

                        // Pokud je rozpracovaná objednávka, je třeba ji rychle uložit
                        if(order != null && !quickSaveOrder()) {
                            return false;
                        }

                        // Přihlášení zaměstnance ze skenu
                        ((MainBackofficeActivity) getActivity()).updateEmployee(barcodeEmployee);
                        Toast.makeText(getActivity(), barcodeEmployee.getFirstname()+" "+barcodeEmployee.getSurname()+" přihlášen/a.", Toast.LENGTH_SHORT).show();
                        
                    } else {
                        if (notFoundDialog) {
                            barcodeNotFoundDialog.init(fixedBarcode, true);
                            barcodeNotFoundDialog.show();
                        }
                    }
                    break;


                default:

                    handleDefaultBarcodeScan(fixedBarcode, notFoundDialog);

                    break;
            }
        } catch (StringIndexOutOfBoundsException | SQLiteException e) {
            Sentry.captureException(e);
        }
        return true;
    }

    /**
     * Searches items by exact barcode and by patterns matching it as prefix, substring or suffix,
     * plus SKU when enabled; if no item matches, customers with that exact barcode. Several hits
     * open a picker, one is used at once, none shows the not-found dialog when allowed.
     */
    private void handleDefaultBarcodeScan(String barcode, boolean notFoundDialog) {

        if (order == null) { openOrder(); }
        
        List<BarcodeScanResult> results = new ArrayList<>();
        
        // Hledej itemy podle barcode (včetně REGEXP pro částečné shody)
        String itemWhereQuery = "barcode = ? OR barcode REGEXP ? OR  barcode REGEXP ? OR barcode REGEXP ?";
        List<Object> itemWhereArgs = new ArrayList<>();
        itemWhereArgs.add(Utils.fixBarcode(barcode.trim()));
        itemWhereArgs.add("^"+Pattern.quote(Utils.fixBarcode(barcode.trim()))+".*$");
        itemWhereArgs.add("^.*"+Pattern.quote(Utils.fixBarcode(barcode.trim()))+".*$");
        itemWhereArgs.add("^.*"+Pattern.quote(Utils.fixBarcode(barcode.trim()))+"$");

        // Pokud je zapnutá kontrola SKU, přidej hledání podle SKU
        if (base.isEnableCheckSkuBarcode()) {
            itemWhereQuery = itemWhereQuery + " OR sku = ?";
            itemWhereArgs.add(Utils.fixBarcode(barcode.trim()));
        }

        List<Items> foundItems = new Select().from(Items.class).where(itemWhereQuery, itemWhereArgs.toArray()).execute();
        for (Items item : foundItems) {
            results.add(new BarcodeScanResult(
                BarcodeScanResult.ResultType.ITEM,
                item.getId(),
                item.getName(),                            item.getBarcode()
            ));
        }

        // Hledej zákazníky podle barcode, pokud nebyl nalezen žádný item
        if (results.isEmpty()) {
            List<Customers> foundCustomers = new Select().from(Customers.class)
                .where("barcode = ?", barcode)
                .execute();
            for (Customers customer : foundCustomers) {
                results.add(new BarcodeScanResult(
                    BarcodeScanResult.ResultType.CUSTOMER,
                    customer.getId(),
                    customer.getName(),                            customer.getBarcode()
                ));
            }
        }
        
        if (results.size() > 1) {
            // Více než jeden výsledek, zobraz dialog s výběrem
            SelectItemDialog selectItemDialog = new SelectItemDialog(getActivity(), results);
            selectItemDialog.setOnEventListner(this);
            selectItemDialog.show();
        } else if (results.size() == 1) {
            // Jen jeden výsledek, automaticky vyber
            onItemSelected(results.get(0));
        } else {
            // Nic nenalezeno
            if (notFoundDialog) {
                barcodeNotFoundDialog.init(barcode, true);
                barcodeNotFoundDialog.show();
            }
        }
    }

    // Pomocné metody pro rychlá selecty
    private Items findItemByBarcode(String barcode) {
        // Exact lookup of an active item.
        return new Select().from(Items.class).where("barcode = ?", barcode).where("active = ?", 1).executeSingle();
    }

    private Customers findCustomerByBarcode(String barcode) {
        return new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
    }

    /**
     * A PIN that is not a number yields null.
     */
    private Employees findEmployeeByPin(String pin) {
        Employees empl = null;
        try {
            empl = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).executeSingle();
        } catch (java.lang.NumberFormatException e) {

        }
        return empl;
    }

    /**
     * Final step for saved, paid, voided and approved orders: stamps the change time, flags it for
     * the back office, sets the logged employee on statuses 1 and 3, saves and hands it to the
     * activity. With the shift module on, statuses 1, 3 and 4 get the current shift. The display
     * thanks for statuses 1 and 3, welcoming 8 seconds later if no order is open.
     */
    public void closeOrder(Orders orderFromMainDB) {

        orderFromMainDB.setDate_of_last_changed(System.currentTimeMillis());
        orderFromMainDB.setNeed_send_to_bo(true);

        if(orderFromMainDB.getStatus() == 1 || orderFromMainDB.getStatus() == 3) {
            if(base.getLoggedEmployee() != null) {
                orderFromMainDB.setEmployee(base.getLoggedEmployee());
            }
        }

        orderFromMainDB.save();


        ((MainBackofficeActivity) getActivity()).closeTransaction(orderFromMainDB);


        // Shift
        if(base.isActiveShiftModule()) {
            if(orderFromMainDB.getStatus() == 1 || orderFromMainDB.getStatus() == 3 || orderFromMainDB.getStatus() == 4) {
                orderFromMainDB.setShift(((MainBackofficeActivity) getActivity()).getCurrentShift());
            }
        }


        // Pokud je k dispozici customerDisplay, udělá to své
        if((orderFromMainDB.getStatus() == 1 || orderFromMainDB.getStatus() == 3) && ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {

            // Nadšené díky
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().thanksYou(orderFromMainDB);

            // Po 8s přejde na uvítání
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (order == null) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();
                        }

                    } catch (NullPointerException e) {
                    }
                }
            }, 8000);

        } else if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();
        }

        // After a fire the order stays on screen.
        if(!fireOnly) {
            resetData();
        }
    }

    /**
     * Dialog for an order without items; its button only dismisses.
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
                })
                .show();
    }

    /**
     * Custom action 25: sends a non-empty order through closeTransaction in status 2 without
     * clearing the screen; fireOnly makes the next closeOrder skip resetData and is cleared in
     * OrderPrinted.
     */
    protected void fireOrder() {
        if(order != null && order.hasItemInOrder()) {
            order.setStatus(2);

            order.setDate_of_last_changed(System.currentTimeMillis());
            order.setNeed_send_to_bo(true);

            // Speciální flag pro to, že je to jen FIRE a closeOrder pak neresetuje data
            fireOnly = true;

            // Save
            order.save();
            ((MainBackofficeActivity) getActivity()).closeTransaction(order);

        }
    }



    /**
     * Returns the screen to no order: clears both order references, the open-order and customer
     * preferences, labels, cart list and customer area. Depending on settings it then shows the
     * orders screen or logs the employee out.
     */
    private void resetData() {
        closeSearch();

        if(order != null) {
            // The restart notice is queued only when an order was open.
            showSomeMessage();
            order = null;
            ((MainBackofficeActivity) getActivity()).setOrder(null);
        }

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk()); // NASTAVENÍ TITULKU NA ÚPLNÝ START
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));

        // pref_open_order_id is cleared with commit; customer_id is set later on the same editor
        // and applied.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putLong("pref_open_order_id", 0);
        editor.commit();

        setStateCancelBtn(false);

        if(new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
            btn_save_tablet.setText(getActivity().getResources().getString(R.string.TableMap));
        } else {
            btn_save_tablet.setText(getActivity().getResources().getString(R.string.OpenBills));
        }

        if(getActivity().getResources().getBoolean(R.bool.is_phone) == true) {
            gotopayTablet.setText("0,00");
        } else {
            gotopayTablet.setText("0,00"+" "+base.getCurrencyMode().getCurrency_symbol());
        }

        returnHeaderList.setVisibility(View.GONE); //REMOVE RETURN OF ORDER LAYOUT
        tableadd_tablet.setSelected(false);

        refreshOrder();
        if(getResources().getBoolean(R.bool.is_phone)) {
            resetPhoneUI();
        }

        dataItemsInInvoice.clear();

        // Přepočít total
        recountTotalPrice();

        // Refresh seznamu položek
        try {
            // A NullPointerException here is reported and the reset goes on.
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


        resetCustomerLayout();
        editor.putLong("customer_id", 0);
        editor.apply();


        // Pokud je nastaveno, přejde se po uzavření na přehled objednávek
        if(base.isPref_use_checks() && base.isShowFirstATickets()) {
            if(((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();
            }

            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
        }


        // Pokud je zapnuto z nastavení nutno odhlásit aktivního uživatele, je nutno tak nyní učiniti
        if(base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }

    }

    /**
     * Fifteen seconds later, if pref_need_sync is above 0, shows the restart dialog;
     * CheckBeforeAddDataToCart cancels it when a sale starts.
     */
    protected void showSomeMessage() {
        someInfohandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pokud je restart nutný, je třeba to uživateli sdělit, než pujde znovu prodávat
                if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_need_sync", 0) > 0) {
                    InfoDialog infoDialog = new InfoDialog(getContext());
                    infoDialog.setType(110);
                    infoDialog.setTitle(getResources().getString(R.string.Restart));
                    infoDialog.setMessage(getResources().getString(R.string.UpdatePosPartialInfo));
                    infoDialog.setReadBtnText(getResources().getString(R.string.Back));
                    infoDialog.show();
                }
            }
        }, 15000);
    }



    /**
     * Customer area back to the add prompt; taps open the customer search again.
     */
    public void resetCustomerLayout() {
        customer_tablet.setText(getActivity().getResources().getString(R.string.AddCustomer));
        setUiCustomerIcon(null);
        customer_tablet.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0,  R.drawable.baseline_keyboard_arrow_right_24, 0);
        text_container_customer_loyalty.setVisibility(View.GONE);

        ((ImageButton) rootView.findViewById(R.id.container_customer_detach)).setVisibility(View.GONE);
        container_customer.setOnClickListener(HandlerSearchCustomer);
    }

    @Override
    public void onDestroyView() {
        // Pending notices are dropped together with the view.
        someInfohandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Save-as flow for a table. Status 2 orders at that table follow a new-order entry; picking
     * one moves all rows of the current order to it, deletes the current order and closes the
     * chosen one. Without such orders the current order is closed at the table. A null table asks
     * for a name.
     */
    @Override
    public void setNameOfOrder(final Tables table) {
        if (table != null) {
            List<Orders> order_tables = new Select().from(Orders.class).where("status=2 AND tables=?", table.getId()).execute();
            final ArrayList<Orders> saveTables = new ArrayList<>();
            final ArrayList<String> tables = new ArrayList<>();
            tables.add(getActivity().getResources().getString(R.string.SaveAsNewOrder));
            if (order_tables.size() > 0) {
                for (Orders orders : order_tables) {
                    // Only the first format argument is printed, so the age shows whole minutes:
                    // 125000 ms prints 2.
                    long millis = (new Date().getTime() - orders.getDate_of_created());
                    String time = getActivity().getResources().getString(R.string.Before) + " " + String.format("%d ",
                            TimeUnit.MILLISECONDS.toMinutes(millis),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))) + " " + getActivity().getResources().getString(R.string.min);
                    saveTables.add(orders);
                    tables.add(base.getTotalPriceOfOrder(orders) + " | *" + time);
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(tables)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which == 0) {
                                    order.setTable(table);
                                    order.setStatus(Base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    closeOrder(order);
                                } else {
                                    // merge the current order's items into the selected existing order
                                    Orders new_order = saveTables.get(which - 1);
                                    // Rows change owner in one UPDATE; the emptied current order
                                    // is then deleted.
                                    new Update(ItemsInOrder.class).set("orders = " + new_order.getId()).where("orders = ?", order.getId()).execute();
                                    order.delete();
                                    order = new_order;
                                    order.setStatus(Base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    closeOrder(order);
                                    resetData();
                                }
                            }
                        }).show();
            } else {
                order.setTable(table);
                order.setStatus(2);
                closeOrder(order);
                resetData();
            }
        } else {
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Back returns to the save flow.
                            openSaveOrder();
                            dialog.dismiss();
                        }
                    })
                    .customView(R.layout.name_of_order, false)
                    .build();
            View v = modal_name.getCustomView();
            Button next = (Button) v.findViewById(R.id.button);
            final TextView name_of_order = (TextView) v.findViewById(R.id.name);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!name_of_order.getText().toString().isEmpty()) {
                            order.setName(name_of_order.getText().toString());
                        }
                        order.setStatus(2);
                        order.save();
                        closeOrder(order);
                        resetData();
                    } catch (NullPointerException e) {
                    }
                    modal_name.dismiss();

                }
            });
            name_of_order.setHint(order.getName());
            modal_name.show();
        }
    }

    /**
     * Base callback after an order is finished: its status notification is cancelled, and if it is
     * the open order object the screen is reset.
     */
    @Override
    public void FinishOrder(Object o) {
        if (Orders.class.equals(o.getClass())) {
            try {
                ((MyApplication) getActivity().getApplication()).cancelStatus(((Orders) o).getId().intValue());
            } catch (ClassCastException e) {
            } catch (NullPointerException e) {
            }
            // Identity comparison: only the same object clears the open order.
            if (o == order) {
                order = null;
                ((MainBackofficeActivity) getActivity()).setOrder(null);
                resetData();
            }
            pDialog.dismiss();
        }
        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
    }

    /**
     * Transaction done: the notification is cancelled, and an order with status 99 is deleted.
     */
    @Override
    public void FinishTransaction(Object o) {
        if (Orders.class.equals(o.getClass())) {
            Orders order = (Orders) o;
            ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
            if (order.getStatus() == 99) {
                order.delete();
            }
        } else if (Deposit.class.equals(o.getClass())) {

        }
    }

    /**
     * Closes the open order object when it is the same one, otherwise the passed one.
     */
    @Override
    public void FinishEET(Orders orders) {
        pDialog.dismiss();
        closeOrder(orders == order ? order : orders);
    }

    @Override
    public void CancalInvoice(boolean status) {

    }

    @Override
    public void TransactionNotSend(Object o, String message) {

    }

    /**
     * Shows a server message; when the dialog cannot be built the message goes to a snackbar.
     */
    @Override
    public void SendMessage(String message) {
        try {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_image_text, false)
                    .positiveText(getResources().getString(R.string.Agree))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .build();
            View view = dialog.getCustomView();
            TextView textView = (TextView) view.findViewById(R.id.image_text_txt);
            textView.setText(message);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_text_img);
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_cloud_off_white_128dp));
            dialog.show();
        } catch (RuntimeException e) {
            ((MainBackofficeActivity) getActivity()).showSnackBar(message);
        }
    }

    @Override
    public void UpdateOrder(Orders order) {
        closeOrder(order);
    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    /**
     * Printer result: statuses 1 and 4 confirm printing; 2 and 6 warn when no active kitchen or
     * bar printer exists. Statuses 1 to 3 then clear shippingToPrinter on rows of printer 1, 4 to
     * 6 on printer 2. After a fire the flag is reset, otherwise the order is closed.
     */
    @Override
    public void OrderPrinted(final Orders orders, int status, String message) {
        switch (status) {
            case 1: // uspěšně vytisknuto
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 2: // kitchen
                if (new Select().from(Printers.class).where("active AND clip_to=?", Constant.PRINTER_KITCHEN).executeSingle() == null) {
                    MaterialDialog getConnection = new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInKitchenNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    HardwareFragment fragment = new HardwareFragment();
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            case 4:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 6: // bar
                if (new Select().from(Printers.class).where("active AND clip_to=?", Constant.PRINTER_BAR).executeSingle() == null) {
                    MaterialDialog getConnection = new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInBarNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    HardwareFragment fragment = new HardwareFragment();
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
        }
        switch (status) {
            case 1:
            case 2:
            case 3:
                final Update update = new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0).where("printer = 1 AND orders = ?", orders.getId());
                update.execute();
                break;
            case 4:
            case 5:
            case 6:
                new Update(ItemsInOrder.class).set("shippingToPrinter =?", 0)
                        .where("printer = 2 AND orders = ?", orders.getId())
                        .execute();
                break;
        }
        if (fireOnly) {
            fireOnly = false;
        } else {
            closeOrder(orders);
        }
    }

    /**
     * After a drag reorder the grid is rebuilt and the dragged button forgotten.
     */
    @Override
    public void ReorderItem() {
        fillItemsBox(null);
        setNewData();
        dropButton = null;
    }


    public void responseFromCardReader(Uri path) {
        path.getScheme();
    }

    /**
     * ItemAmountDialogInterface
     **/

    @Override
    public void itemAmountDialogAddItem(Model cartItem, double amount) {
        // The amount dialog's result is added with no dependency and no target row.
        addVariantToOrder((Items) cartItem, amount, null, null, true);
    }

    /**
     * Loaded card: stored on the order with the larger of the two discounts and the card's
     * customer, then rewards are recounted and the cart redrawn.
     */
    @Override
    public void LoyaltyProgramControllerCardUpdate(LoyaltyProgramCard card) {
        if (!CheckBeforeAddDataToCart(true))
            return;
        order.setLoyaltyCardUuid(card.getUniq());
        order.setDiscount((order.getDiscount() > card.getDiscount()) ? order.getDiscount() : card.getDiscount());
        order.setCustomer(card.getCustomer());
        initCustomer();
        checkLoyaltyRewards();
        initViewIII();
    }

    /**
     * Shows the controller's error.
     */
    @Override
    public void LoyaltyProgramControllerCardFailed(String error) {
        InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setType(110);
        dialog.setTitle("Karta nenačtena");
        dialog.setMessage(error);
        dialog.show();
    }

    /**
     * Same toggle as addCustomer.
     */
    @Override
    public void attachCustomer() {
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        } else if (order.getCustomer() != null)
            detachCustomer();
        else {
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are not consumed here.
        return false;
    }

    private void setCurrency(TextView tv) {

    }

    /**
     * Checks a coupon with the back office in the background. Results: -2 no order, -1 no response
     * or unreadable JSON, 0 refused, 1 coupon saved on the order, after which the cart is redrawn.
     */
    class setLoyaltyOffNextPurchase extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            ((MyApplication) getActivity().getApplicationContext()).showNotificationIcon(13, R.drawable.ic_cloud_queue_white_24dp, "Kontrola věrnostního programu", "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (order == null)
                return -2;
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("barcode", String.valueOf(params[0])));
            JSONObject json = jParser.makeHttpRequest("https://backoffice.example/android/json/33/getCouponLoyaltyOffNextPurchase/", "POST", nameValuePairs);
            if (json != null) {
                try {
                    if (json.getInt("success") == 1) {
                        Double amount = 0d;
                        // A non-numeric amount leaves 0.
                        try {
                            amount = json.getDouble("amount");
                        } catch (NumberFormatException e) {
                            Sentry.captureException(e);
                        }
                        Coupons coupon = new Coupons();
                        coupon.setOrder(order);
                        coupon.setAmount(amount);
                        coupon.setName(json.getString("name"));
                        coupon.setCloudId(json.getLong("id"));
                        // The coupon row is saved on the background thread.
                        coupon.save();
                        return 1;
                    }
                    return 0;
                } catch (JSONException e) {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            pDialog.dismiss();
            switch (result) {
                case 0:
                    Toast.makeText(getActivity(), "Kupon již byl použit", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Kupon přijat", Toast.LENGTH_SHORT).show();
                    initViewIII();
                    break;
                case -1:
                    Toast.makeText(getActivity(), "Chyba spojení se serverem, zkontrolujte internetové připojení", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(getActivity(), "Vložte položky do objednávky a zkuste znovu.", Toast.LENGTH_SHORT).show();
            }
            ((MyApplication) getActivity().getApplicationContext()).cancelNotificationIcon(13);
        }
    }

}
