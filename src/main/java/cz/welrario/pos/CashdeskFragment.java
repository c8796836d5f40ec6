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

/**
 * Implementing these callback interfaces lets this fragment be passed directly as the listener for
 * each of the listed dialogs, adapters and controllers.
 */
public class CashdeskFragment extends BaseItemFragment
        implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface,
        MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface,
        TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    /**
     * These static fields belong to the class, not to one fragment. Every instance and subclass
     * shares them, and a newly created fragment sees whatever an earlier instance left here until
     * it assigns its own values.
     */
    protected static ItemsInOrder cashdesk_calc_vio;
    protected static ItemsInOrder cashdesk_optional_vio;
    protected static RecyclerView.Adapter mAdapter;
    protected static RecyclerView.LayoutManager mLayoutManager;
    protected static RecyclerView mRecyclerView;
    protected static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    protected static RecyclerView.Adapter mWrappedAdapter;

    protected LinearLayout container_customer;
    protected TextView customer_tablet;

    protected FloatingActionButton btn_cancel_order_fab;

    protected Button gotopayTablet;

    // assigned in the constructor
    protected final int CASHDESK_CALC_TYP_PRICE;
    protected final int CASHDESK_CALC_TYP_MULTIPLE;
    protected final int CASHDESK_CALC_TYP_DISCOUNT;

    protected TextView cashdesk_calc_amount;
    protected TextView cashdesk_optional_amount;

    protected ListView categoryItems;
    protected RecyclerView gridviewItemsMobile;
    protected GridView gridviewItems;
    protected TextView tableadd_tablet;
    protected ImageView tableicon_tablet;
    protected Button btn_save_tablet;
    protected Button btn_clear_tablet;

    protected String bufferPrice;
    protected String bufferMultiple;
    protected String bufferDiscount;

    protected Menu menu;

    protected int INT_CATEGORY_LAYOUT_WIDTH;
    protected int INT_PRODUCT_LAYOUT_WIDTH;
    protected int INT_MIN_ORDER_LAYOUT_WIDTH;

    protected CashdeskGridViewAdapterItems gridviewAdapterCategories;

    protected RelativeLayout linearLayoutcashdeskRightColumnContent;

    protected FloatingActionButton openOrderSaleFab;
    protected TextView openOrderSale;
    protected LinearLayout returnHeaderList;

    protected LinearLayout btn_order_discount_tablet;

    protected Base base;

    protected ConstraintLayout orderlist_customer_tablet_wrapper;

    protected LinearLayout orderlist_table_tablet_wrapper;

    protected EditText itemInCartAmount;

    protected CheckBox itemInCartTaxTakeaway;

    protected TextView itemInCartAddDiscount;

    protected TextView itemInCartAddNote;

    protected ItemsInOrder itemCurrentlyEditable;

    protected FloatingActionButton fabBack;

    protected ItemDialog activeItemDialog;
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    protected TextView cancelReason;
    protected int cashdesk_calc_type;
    protected GridViewAdapterItems gridviewAdapterItems;
    protected InvoiceListRecyclerView invoiceListAdapter;
    protected TextView invoiceListEmptyview;
    protected RecyclerView invoiceListview;
    protected double[][] itemsInOrderSaved;
    protected LockScrener lockScrener;
    protected Activity mActivity;
    protected CashdeskFragment mContext;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    protected FloatingActionMenu orderFab;
    protected LoadingDialog pDialog;
    protected PaymentDialog paymentDialog;
    protected int position;
    protected SharedPreferences prefs;
    protected SearchView searchView;
    protected String soal;
    protected TabLayout tabLayout;
    protected ButtonsTabletAdapter tableGridviewAdapterItems;
    protected Items tempItem;
    protected TextView text_container_customer_loyalty;
    /**
     * timer is a boxed Long, so it starts null. Unboxing it before assignment, by arithmetic or by
     * comparing with a long, throws NullPointerException.
     */
    Long timer;
    protected Toolbar toolbar;
    protected RecyclerTouchListener touchListener;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment. Construction therefore has to happen on a thread that has a Looper.
     */
    protected final Handler handler = new Handler();
    protected boolean subcategory = false;
    protected long activeCat = 0L;
    /**
     * These lists start empty rather than null, so they can be iterated or cleared before any data
     * is loaded.
     */
    protected ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    protected ArrayList<Tables> tables = new ArrayList<>();
    protected ArrayList<Items> items = new ArrayList<>();
    protected ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    protected JSONParser jParser = new JSONParser();
    protected int idItem = 0;
    /**
     * The initial order discount is zero with an empty reason, and the percentage flag starts
     * true.
     */
    protected double orderDiscountAmount = 0.0;
    protected String orderDiscountReason = "";
    protected boolean orderDiscountInPercentage = true;
    /**
     * rootView and shift start null. Any read before assignment has to allow for null.
     */
    protected View rootView = null;
    protected String barcode = "";
    protected Shifts shift = null;
    /**
     * Like the CASHDESK_CALC_TYP values, these final tab ids must be assigned exactly once in
     * every constructor. They are instance fields, so each fragment holds its own copy.
     */
    protected final int TAB_CASHDESK_CALC;
    protected final int TAB_CASHDESK_OPTIONAL;
    protected final int TAB_CASHDESK_LIBRARY;
    protected final int TAB_CASHDESK_ORDER;
    protected LinearLayout activeTab;
    protected Orders order;
    /**
     * fireOnly is private, so subclasses of this fragment cannot read or set it directly.
     */
    private boolean fireOnly;
    protected ArrayList<ButtonsKeeper> btnkeeper;
    /**
     * Unlike the TAB_CASHDESK ids above, TAB_ITEMS and TAB_ORDER are not final and can be
     * reassigned after construction.
     */
    protected int TAB_ITEMS;
    protected int TAB_ORDER;
    protected boolean toogleItemsToReturn;
    protected String kiri;
    protected String kanan;
    protected Blocker blocker;
    /**
     * Handlers without a modifier are package-private. Classes in cz.welrario.pos can reach them,
     * but subclasses in other packages cannot.
     */
    View.OnClickListener HandlerSearchCustomer;
    View.OnClickListener handlerSaveOrder;
    View.OnLongClickListener handlerLongSaveOrder;
    View.OnClickListener itemMinusListener;
    View.OnClickListener itemMinusQuickListener;
    View.OnClickListener HandlerAttachTable;
    View.OnClickListener handlerAddSaleToOrder;
    View.OnClickListener handlerToggleItemsToReturn;
    View.OnClickListener removeListener;
    protected Buttons dropButton;
    protected boolean newCalcValue;
    View.OnClickListener stornoListener;
    View.OnClickListener HandlerClear;
    View.OnClickListener optionalHandler;
    View.OnClickListener calcHandler;
    protected int width_of_display;
    protected int height_of_display;
    protected float button_keeper_size;
    protected int num_of_buttons_in_row;
    public View.OnClickListener handlerGoToPay;
    View.OnClickListener itemDialogListener;
    TextView textView50;
    protected ArrayList<String> containersString;
    MaterialDialog barcodeWarningDialog;
    Handler someInfohandler;

}
