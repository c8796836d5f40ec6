package cz.welrario.pos;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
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
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.utils.Blocker;
import io.sentry.android.core.SentryLogcatAdapter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cashdesk screen fragment. It serves as the callback target for the loyalty, dialog, adapter and
 * Base interfaces it implements. R.bool.is_phone selects between the phone layout, with tabs and
 * floating buttons, and the tablet layout, with a fixed column and plain buttons.
 */
public class CashdeskFragment extends BaseItemFragment implements
        LoyaltyProgramController.LoyaltyProgramControllerInterface,
ModifierDialog.ModifierDialogInterface,
MasterVariantDialog.MasterVariantDialogInterface,
BarcodeNotFoundDialog.BarcodeNotFoundInterface,
ItemAmountDialog.ItemAmountDialogInterface,
ItemDialog.ItemDialogInterface,
GridViewAdapterItems.PhoneItemsListInterface,
InvoiceListRecyclerView.CashdeskFragment,
Base.BaseInterface,
DeliveryDialog.DeliveryDialogInterface,
LoyaltyCardDialog.LoyaltyCardDialogInterface,
TablesDialog.TablesDialogInterface,
SelectItemDialog.SelectItemDialogInterface {

    protected ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();

    BarcodeNotFoundDialog barcodeNotFoundDialog;

    protected Orders order;
    protected int TAB_ORDER;

    protected View rootView = null;
    protected int INT_MIN_ORDER_LAYOUT_WIDTH;
    protected int INT_CATEGORY_LAYOUT_WIDTH;
    protected int INT_PRODUCT_LAYOUT_WIDTH;

    protected Shifts shift = null;

    protected Base base;

    protected Toolbar toolbar;
    protected Blocker blocker;

    protected CashdeskFragment mContext;

    protected TabLayout tabLayout;
    TextView textView50;

    protected LoadingDialog pDialog;

    protected FloatingActionButton btn_cancel_order_fab;
    protected Button btn_clear_tablet;
    protected LinearLayout btn_order_discount_tablet;
    protected Button btn_save_tablet;
    protected TextView cashdesk_calc_amount;
    protected TextView cashdesk_optional_amount;
    protected LinearLayout container_customer;
    protected TextView customer_tablet;
    protected Button gotopayTablet;
    protected InvoiceListRecyclerView invoiceListAdapter;
    protected TextView invoiceListEmptyview;
    protected RecyclerView invoiceListview;
    protected RelativeLayout linearLayoutcashdeskRightColumnContent;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    protected TextView openOrderSale;
    protected FloatingActionButton openOrderSaleFab;
    protected FloatingActionMenu orderFab;
    protected ConstraintLayout orderlist_customer_tablet_wrapper;
    protected LinearLayout orderlist_table_tablet_wrapper;
    protected int position;
    protected LinearLayout returnHeaderList;
    protected TextView tableadd_tablet;
    protected ImageView tableicon_tablet;
    protected TextView text_container_customer_loyalty;
    protected RecyclerTouchListener touchListener;

    View.OnClickListener HandlerSearchCustomer;
    View.OnClickListener handlerSaveOrder;
    View.OnLongClickListener handlerLongSaveOrder;
    View.OnClickListener HandlerAttachTable;
    View.OnClickListener handlerAddSaleToOrder;
    View.OnClickListener handlerToggleItemsToReturn;
    View.OnClickListener HandlerClear;
    View.OnClickListener optionalHandler;
    View.OnClickListener calcHandler;
    public View.OnClickListener handlerGoToPay;

    /**
     * Builds the cashdesk view. It binds the phone or tablet controls, builds custom buttons from
     * base.getCustomButtons(), sizes the right column, wires the optional-item and calculator
     * keypads, reads the stored layout widths and sets up the invoice list with swipe-to-delete.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.cashdesk_fragment, container, false);

        pDialog = new LoadingDialog(getActivity());


        setHasOptionsMenu(true);
        toolbar = getActivity().findViewById(R.id.toolbar);

        // The fragment registers itself on Base so Base can call back through BaseInterface.
        base = new Base(getActivity(), "CashdeskFragment");

        base.setOnExecuteListner(this);
        // mContext holds this fragment itself, not an Android Context.
        mContext = this;

        ((MainBackofficeActivity)getActivity()).getSupportActionBar().show();
        ((MainBackofficeActivity)getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk());

        gotopayTablet = rootView.findViewById(R.id.gotopay);
        gotopayTablet.setOnClickListener(handlerGoToPay);

        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(this);
        textView50 = rootView.findViewById(R.id.textView50);

        final View controlsView = rootView.findViewById(R.id.cashdeskLayout);
        setHideKeyboard(getContext(), controlsView);

        cashdesk_calc_amount = rootView.findViewById(R.id.cashdesk_calc_amount);

        if(base.isPref_use_items()){

            // The storage permission is requested only below Android 11 (API 30), and only when
            // items are in use. From API 30 on, WRITE_EXTERNAL_STORAGE grants no extra access, so
            // nothing is asked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                SentryLogcatAdapter.e("permission test", "WRITE_EXTERNAL_STORAGE not PERMISSION_GRANTED");
                ((MainBackofficeActivity)getActivity()).requestStoragePermission();
            }
        }

        // The same ids (for example cashdesk_cancel) resolve to different widget types in the
        // phone and tablet layouts. Each branch casts only to the type its own layout provides.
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
            // The discount floating button is shown only when customer discounts are allowed. The
            // tablet branch applies the same rule to its discount view.
            if(!base.isAllowCustomerDiscount()){
                openOrderSaleFab.setVisibility(View.GONE);
            }

            tabLayout  = rootView.findViewById(R.id.sliding_tabs);

            // Tags 0 to 3 are fixed per tab kind, whether or not the Library tab is added.
            tabLayout.addTab(tabLayout.newTab().setTag(0).setText(getResources().getString(R.string.Calc)));

            tabLayout.addTab(tabLayout.newTab().setTag(1).setText(getResources().getString(R.string.OptionalItem)));

            // TAB_ORDER is 2 when the Library tab exists and 1 otherwise. Without items, the order
            // wrapper is also hidden at start.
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
                    // Every panel is hidden first so that only the one picked by the switch below
                    // is visible afterwards.
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // Tabs are matched by the tag set when they were added, not by position. When
                    // items are off the Library tab is never added, so the order-detail tab sits
                    // at position 2 but still carries tag 3.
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

                    // Unlike onTabSelected, this switch uses the tab's position rather than its
                    // tag.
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
                    // This result is discarded, so reselecting a tab changes nothing.
                    tab.getPosition();
                }
            });


        }else{
            openOrderSale = rootView.findViewById(R.id.textView36);
            btn_clear_tablet = rootView.findViewById(R.id.cashdesk_cancel);
            btn_clear_tablet.setOnClickListener(HandlerClear);

            btn_order_discount_tablet = rootView.findViewById(R.id.cashdesk_discount);
            btn_order_discount_tablet.setOnClickListener(handlerAddSaleToOrder);
            if(!base.isAllowCustomerDiscount()){
                btn_order_discount_tablet.setVisibility(View.GONE);
            }

        }
        // Runs after both phone and tablet branches, so whichever cancel view the layout provides
        // has already been bound.
        setStateCancelBtn(false);

        btn_save_tablet = rootView.findViewById(R.id.cashdesk_order);
        btn_save_tablet.setOnClickListener(handlerSaveOrder);
        // With checks turned off the save button is hidden. On phone the pay button is widened to
        // weight 2 to take its place.
        if(base.isPref_use_checks() == false){
            btn_save_tablet.setVisibility(View.GONE);
            if(getResources().getBoolean(R.bool.is_phone)){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                lp.weight = 2;
                gotopayTablet.setLayoutParams(lp);
            }
        }

        // Total weight shared by custom buttons: 2 on tablet, 1 on phone.
        float weightVariable = 2;

        if(getResources().getBoolean(R.bool.is_phone))
            weightVariable = 1;

        try {
            ArrayList<String> customButtons = base.getCustomButtons();
            LinearLayout llCustomButtons = rootView.findViewById(R.id.cashdesk_main_buttons);

            // On tablet an empty custom-button row is hidden. On phone the row stays, because it
            // also holds the pay button.
            if(getResources().getBoolean(R.bool.is_phone) == false && customButtons.size() == 0){
                llCustomButtons.setVisibility(View.GONE);
            }

            if (customButtons.size() > 0) {
                // The row's total weight is shared equally among the custom buttons. For example,
                // on tablet 2 / 4 buttons gives 0.5 each. On phone 1 / 2 buttons gives 0.5 each,
                // and the pay button added after them takes weight 1.
                float weightCusBtn = (float) (weightVariable/customButtons.size());
                // On phone, custom buttons replace the save button. Saving moves to a long press
                // on pay, and pay drops to weight 1 so it can share the row with the custom
                // buttons.
                if(getResources().getBoolean(R.bool.is_phone)) {
                    gotopayTablet.setOnLongClickListener(handlerLongSaveOrder);
                    btn_save_tablet.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                    lp.weight = 1;
                    gotopayTablet.setLayoutParams(lp);
                }

                List<Button> listCustomButtons = new ArrayList<Button>();

                // Clears the row before the buttons are rebuilt, so views left in the layout are
                // not kept alongside them.
                llCustomButtons.removeAllViews();

                Resources resources = getActivity().getResources();

                for (int buttonIndex = 0; buttonIndex < customButtons.size(); buttonIndex++) {

                    Button dynamicbutton = new Button(getActivity());
                    // Each custom button is a JSON string. A missing "name_of_button" or
                    // "color_of_button" key, or bad JSON, throws JSONException to the outer catch.
                    // That stops the loop, so later buttons are not built, and on phone the pay
                    // button is not appended either.
                    final JSONObject customButton = new JSONObject(customButtons.get(buttonIndex));

                    dynamicbutton.setText(customButton.getString("name_of_button"));

                    LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    button.weight = weightCusBtn;

                    if(getResources().getBoolean(R.bool.is_phone)){
                        // On phone, buttons get 5dp margins left, top and bottom, with none on the
                        // right, and 24dp text. On tablet they get 16dp text and no extra margins.
                        button.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
                        dynamicbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    }else{
                        dynamicbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    }
                    dynamicbutton.setLayoutParams(button);

                    try{
                        dynamicbutton.setBackgroundColor(Color.parseColor(customButton.getString("color_of_button")));
                        // White text is kept only while its contrast against the background is
                        // above base.getColorRatio(). At or below that ratio the text switches to
                        // black. ColorUtils gives ratios from 1 (no contrast) to 21 (black on
                        // white).
                        double contrastRatio = ColorUtils.calculateContrast(Color.parseColor("#FFFFFF"), Color.parseColor(customButton.getString("color_of_button")));
                        if (contrastRatio <= base.getColorRatio()) {
                            dynamicbutton.setTextColor(Color.parseColor("#000000"));
                        }else{
                            dynamicbutton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }catch (StringIndexOutOfBoundsException ex){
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
                            // Returns early when blocker.block() reports true, so no action runs
                            // for that click.
                            if(blocker.block()){
                                return;
                            }
                            try {
                                // The "action" code is read and parsed again on every click, from
                                // the JSON captured for this button. Codes 0 to 25 each map to one
                                // action, and any other number does nothing.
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
                                        // The discount action is refused only when an employee is
                                        // logged in, lacks discount permission and is not in group
                                        // 1. With no logged employee it goes ahead.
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
                // The pay button is added last, so on phone it sits to the right of all custom
                // buttons in the same row.
                if(getResources().getBoolean(R.bool.is_phone))
                    llCustomButtons.addView(gotopayTablet);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        linearLayoutcashdeskRightColumnContent = (RelativeLayout) rootView.findViewById(R.id.cashdesk_right_column_content);
        if(!getActivity().getResources().getBoolean(R.bool.is_phone)){
            // The tablet right column's weight starts at 12, or 14.5 when neither customers nor
            // tables are used. It gains 1.5 without customer discount, loses 1.5 with custom
            // buttons and loses 1 with coupons. For example, customers on, discount allowed, 3
            // buttons and coupons on give 12 - 1.5 - 1 = 9.5.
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

                Double totalCoupons = 0.00;
                // Adds up the amounts of every Coupons row whose orderId equals the current
                // order's id. No rows leave the total at 0.0.
                for(Coupons cp : new Select().from(Coupons.class).where("orderId = ?", order.getId()).<Coupons>execute()){
                    totalCoupons += cp.getAmount();
                }

                TextView tvCouponsTotal = rootView.findViewById(R.id.cashdesk_coupons_total);
                // The total is printed with Double.toString and a leading minus, with no fixed
                // decimals. For example, 12.5 becomes "-12.5" followed by the currency symbol.
                tvCouponsTotal.setText("-" + totalCoupons.toString() + " " + base.getBasedCurrency().getCurrency_symbol());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearLayoutcashdeskRightColumnContent.setLayoutParams(lp);

                layoutCoupons.setVisibility(View.VISIBLE);
            }else{
                layoutCoupons.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lp.weight = weight;
            // These margins are in pixels, not dp: 1 on top and 32 at the bottom.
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

        // The order header is hidden when neither customers nor tables are used. When only one of
        // them is enabled, the remaining wrapper gets width 0 and weight 5 so it fills the header.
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

        // The order is taken from the hosting MainBackofficeActivity. From here on, the order
        // checks below use this value.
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
        if(base.getBasedCurrency() != null)
        cashdesk_optional_add.setText(base.getBasedCurrency().getCurrency_symbol());

        Button cashdesk_optional_plu = (Button) rootView.findViewById(R.id.cashdesk_optional_plu);
        cashdesk_optional_plu.setOnClickListener(optionalHandler);

        TextView currency_text = (TextView) rootView.findViewById(R.id.currency_text);

        // The currency-mode symbol takes precedence. The base currency symbol is used only when no
        // currency mode is set, and the label keeps its layout text when both are null.
        if(base.getCurrencyMode() != null)
            currency_text.setText(base.getCurrencyMode().getCurrency_symbol());
        else if(base.getBasedCurrency() != null)
            currency_text.setText(base.getBasedCurrency().getCurrency_symbol());
        currency_text.setOnClickListener(optionalHandler);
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

        // Falls back to 210 and 126 when no width is stored. The minimum order width falls back to
        // the field's current value, which is 0 on a fresh instance.
        INT_CATEGORY_LAYOUT_WIDTH = sharedPrefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = sharedPrefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);

        try {
            INT_PRODUCT_LAYOUT_WIDTH = sharedPrefs.getInt("pref_width_product", 126);
        } catch (ClassCastException ex) {
            // preference stored with another type; the current width is kept
        }

        // Loads at most one local shift whose endTime is bound to the text "null". executeSingle
        // returns null when no row matches.
        shift = new Select().from(Shifts.class).where("local = 1 AND endTime =?", "null").executeSingle();

        returnHeaderList = rootView.findViewById(R.id.returnHeaderList);
        returnHeaderList.setVisibility(View.GONE);
        returnHeaderList.setOnClickListener(handlerToggleItemsToReturn);

        // An order that has a dependent order gets a red pay button and shows the return header.
        // All other orders keep that header hidden.
        if (order != null && order.getDependentOrder() != null) {
            gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.red_btn));
            returnHeaderList.setVisibility(View.VISIBLE);
        }

        if (getResources().getBoolean(R.bool.is_phone)) {
            resetPhoneUI();
        }

        invoiceListview = rootView.findViewById(R.id.listView1);
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        // The adapter is built from dataItemsInInvoice and Base, and reports item clicks back to
        // this fragment.
        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base);
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);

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
                        // Only the delete option view removes an item. Other swipe option clicks
                        // are ignored.
                        if (viewID == R.id.delete) {
                            deleteInvoiceItem(position);
                        }
                    }
                });
        invoiceListview.addOnItemTouchListener(touchListener);

        invoiceListEmptyview = rootView.findViewById(R.id.empty_view);

        // The list starts hidden and the empty view visible, whatever dataItemsInInvoice holds at
        // this point.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView ;
    }
}
