package cz.welrario.pos;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.ButtonsKeeper;
import java.util.ArrayList;
import java.util.List;

public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    //------------------------------------------------------------------------------
    // Objects
    //------------------------------------------------------------------------------
    protected Base base;
    protected GridViewAdapterItems gridviewAdapterItems;
    protected ButtonsTabletAdapter tableGridviewAdapterItems;
    protected ListView categoryItems;
    protected GridView gridviewItems;
    protected RecyclerView gridviewItemsMobile;
    /**
     * True while the grid shows the content of a category rather than the top level.
     */
    protected boolean subcategory = false;
    protected long activeCat = 0;
    protected ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    protected ArrayList<Items> items = new ArrayList<>();
    protected View rootView = null;
    protected Orders order;
    protected ArrayList<ButtonsKeeper> btnkeeper;
    protected int width_of_display;
    protected int height_of_display;
    protected float button_keeper_size;
    protected int num_of_buttons_in_row;
    /**
     * Static fields, so every instance of this fragment shares one recycler view and its adapters.
     */
    protected static RecyclerView mRecyclerView;
    protected static RecyclerView.Adapter mAdapter;
    protected static RecyclerView.Adapter mWrappedAdapter;
    //------------------------------------------------------------------------------
    // UI items
    //------------------------------------------------------------------------------
    protected int INT_MIN_ORDER_LAYOUT_WIDTH;
    protected int INT_CATEGORY_LAYOUT_WIDTH;
    protected int INT_PRODUCT_LAYOUT_WIDTH;
    protected FloatingActionButton fabBack;
    protected Button gotopayTablet;
    protected LinearLayout orderlist_table_tablet_wrapper;

    //TODO: this looks bad
    protected ArrayList<String> containersString;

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
        // An empty list also falls through to the up arrow.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Releases the wrapper chain held in the static field before a new adapter is
            // attached.
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);

            // On a phone, a product width of 0 switches the buttons to the category layout.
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
            // Only the exact widths 126 and 157 pick the smaller layouts. Any other value,
            // including a width computed from the screen, uses the large layout.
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
                    // Returning true consumes the long press, so the short click handler does not
                    // also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Load the right list of product in dependence of ButtonKeeper
     */
    public void reloadProductList(ButtonsKeeper bk) {
        /*
         * In case of phone, categories and subcategories are in one place
         */
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (bk.getTab() == null) {
                initProductToOrder((Items) bk.getItem(), 1.0);
                // A button without an item still reaches initProductToOrder above with a null
                // item. The view returns to the top level when there was no item, or when the
                // settings ask to go back home after each add.
                if (bk.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }

            } else if (bk.getItem() == null && bk.getTab() == null) {
                fillItemsBox(null);
                setNewData();

            } else if (bk.getItem() != null) {
                initProductToOrder((Items) bk.getItem(), 1.0);
            } else {
                // A button with a tab but no item opens that category.
                fillItemsBox(bk);
                setNewData();
            }

        } else {
            if (bk.getItem() != null) {
                initProductToOrder((Items) bk.getItem(), 1.0);
            } else {
                fillItemsBox(bk);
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
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        return pixel / metrics.density;
    }

    /**
     * Reads the screen size to fix the product grid columns and the panel widths. The back button
     * starts hidden.
     */
    private void initView() {
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        // Hidden until something makes it visible.
        fabBack.setVisibility(View.GONE);

        //get data of screen
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;

        float density = getContext().getResources().getDisplayMetrics().density;

        // Width in dp left for product buttons after the order panel and the category list. Both
        // constants are subtracted as dp values, not pixels.
        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;
        // On a tablet with no fixed product width, a single button takes all the remaining width.
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0) {
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }
        // Columns are the space left for products divided by one product button width, rounded
        // down. For example, 1280 px at density 1.0 gives 1280 dp; minus 400 for the order and 200
        // for categories leaves 680; 680 / 157 = 4.33, so 4 columns. On a tablet a width of 0 was
        // already replaced above, which makes exactly one column.
        num_of_buttons_in_row = (int) Math.floor((button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH));

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);

            FrameLayout product_wrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout left_wrapper = (FrameLayout) rootView.findViewById(R.id.left);

            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);

            // Converts the dp width back to pixels, and the +0.5 rounds to the nearest pixel. For
            // example, 4 columns * 157 dp * density 1.5 = 942 px.
            LinearLayout.LayoutParams layout_products_wrapper = new LinearLayout.LayoutParams((int) (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
            // The left wrapper holds the category list and the product grid side by side, so its
            // width is the sum of both in dp, scaled to pixels the same way.
            LinearLayout.LayoutParams layout_category_wrapper = new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
            product_wrapper.setLayoutParams(layout_products_wrapper);
            left_wrapper.setLayoutParams(layout_category_wrapper);

            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    subcategory = true;
                    // activeCat holds the cloud id of the opened category, with 0 meaning none.
                    // Tapping the open category again closes it and shows the top level.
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
                    // Inside a category, a button without an item acts as a way back to the top
                    // level rather than opening a further category.
                    if (subcategory) {
                        if (btnkeeper.get(position).getItem() != null) {
                            // The item is reloaded from the database by the button's id instead of
                            // taken from the button itself.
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
        if (this.order != null) {
            // Containers are the lines of this order whose liability_tender is 6. Without an order
            // no container prompt is shown.
            containerItems = new Select().from(ItemsInOrder.class).where("orders = ?", this.order.getId()).where("liability_tender = ?", 6).execute();
        }
        // A final copy lets the dialog callbacks below read the list.
        final List<ItemsInOrder> containerItems1 = containerItems;
        //If order has any containers, then pick from them
        if (containerItems != null && containerItems.size() > 0) {

            // Cleared so that names from an earlier prompt do not stay in the list. The strings
            // are added in list order, so a picked position indexes containerItems1 directly.
            containersString.clear();
            for (ItemsInOrder item : containerItems1) {
                containersString.add(item.getName() + " " + item.getNote());

            }

            // The neutral "Back" button has no callback and only closes the dialog. The positive
            // button continues without a container.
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

    protected void scaleDialog(final Items item) {
        //Check for containers
        List<ItemsInOrder> containerItems = null;
        if (this.order != null) {
            containerItems = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders = ?", this.order.getId())
                    .where("liability_tender = ?", 6)
                    .execute();
        }
        final List<ItemsInOrder> containerItems1 = containerItems;
        //If order has any containers, then pick from them
        if (containerItems != null && containerItems.size() > 0 && item.getLiability_tender() != 6) {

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
        // If the cart check fails, the order and customer stay unchanged.
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        }
        try {
            /*
             * If there is no customer and order hasnt loyalty card -> set null to customer of order
             */
            if (customer == null && order.getLoyaltyCardUuid().isEmpty()) {
                order.setCustomer(null);
            } else {
                //assing new customer of order
                order.setCustomer(customer);

                //Check discounts
                if (customer != null && customer.getDefault_discout() > 0) {
                    // The customer's default discount only replaces the order discount when it is
                    // at least as high. For example, an order at 5 and a customer at 10 ends at
                    // 10, with the discount id cleared.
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
            // Saved only after the discount and card have been settled, so one save stores all
            // changes.
            order.save();
            initCustomer();
        } catch (NullPointerException e) {
            //TODO: pick some message
        }

        // Runs even when the block above ended in a NullPointerException, for example with no
        // order, in which case nothing was saved.
        initOrderDiscountUI();  //TODO: check if this method can be setup in initCustomer method
    }

    public void setTable(Tables table) {
        try {
            // A grey background marks an order without a table and a white one an order with a
            // table. A null order or wrapper ends in the catch below, and initTable is skipped.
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
        // With no order the total is 0.
        if (order == null) {
            return 0;
        }

        Double allGiftCardDouble = 0.;
        // Coupon amounts on this order are summed and subtracted from the cost.
        for (Coupons coupon : new Select()
                .from(Coupons.class)
                .where("orders = ?", order.getId())
                .<Coupons>execute()) {
            allGiftCardDouble = allGiftCardDouble + coupon.getAmount();
        }

        // With rounding enabled for currency 203, the rounded cost is used as is and not divided
        // by the rate.
        if (base.iscPref_rounded_price() && base.getCurrencyMode().getCurrency_code() == 203) {  // 203 CZK
            return order.getRoundedCost() - allGiftCardDouble;
        } else {
            // Cost minus coupons, converted by the currency rate. For example, (250 - 50) / 25 =
            // 8.00.
            return (order.getCostTotal() - allGiftCardDouble) / base.getCurrencyMode().getRate();
        }
    }

    /**
     * Renew total cost of actual order
     * Set text on right button
     */
    public void recountTotalPrice() {
        // Status 7 is checked first, so its label wins over any transport label. Status 6 never
        // shows the delivery or pickup labels.
        if (order != null && order.getStatus() == 7) {
            // %.2f formats with the default locale, so the decimal separator follows the device
            // language.
            gotopayTablet.setText(getActivity().getResources().getString(R.string.APPROVED) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());

        } else if (order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != 1 && order.getStatus() != 6) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.OnDelivery) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());

        } else if (order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == 1 && order.getStatus() != 6) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.ReadyToPickup) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else {
            // TODO REMOVE THIS HACK FOR UI
            if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                // The phone button shows only the amount, without the currency symbol.
                gotopayTablet.setText(String.format("%.2f", getTotal()));
            } else {
                gotopayTablet.setText(String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
            }
        }
    }
}
