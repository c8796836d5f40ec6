package cz.welrario.pos;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.CustomerCardHelper;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface,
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

    protected CashdeskGridViewAdapterItems gridviewAdapterCategories;
    protected GridViewAdapterItems gridviewAdapterItems;
    protected ButtonsTabletAdapter tableGridviewAdapterItems;
    protected FloatingActionButton fabBack;
    protected boolean subcategory = false;
    protected LinearLayout activeTab;
    protected long activeCat = 0;
    protected ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    protected ArrayList<Items> items = new ArrayList<>();
    protected View rootView = null;
    protected Base base;
    protected int INT_PRODUCT_LAYOUT_WIDTH;
    protected Orders order;
    protected ArrayList<ButtonsKeeper> btnkeeper;
    protected GridView gridviewItems;
    protected ListView categoryItems;
    protected TextView customer_tablet;
    protected TextView text_container_customer_loyalty;
    protected LinearLayout container_customer;
    protected LinearLayout orderlist_table_tablet_wrapper;
    protected TextView tableadd_tablet;
    protected ImageView tableicon_tablet;

    protected SearchView searchView;

    protected static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    protected static RecyclerView.LayoutManager mLayoutManager;
    protected static RecyclerView mRecyclerView;

    private void checkLoyaltyRewards() {
        // With no loyalty card on the order, every reward link that points at any line of this
        // order is removed, so no line keeps a loyalty reward.
        if (order.getLoyaltyCardUuid().isEmpty()) {
            new Delete().from(LoyaltyCardItemOrder.class).where("itemsInOrder IN (" +
                    "SELECT id " +
                    "FROM Items_In_Order " +
                    "WHERE orders = " + order.getId() +
                    ")").execute();
            return;
        }

        // The card is not loaded yet, so it is fetched by its lowercased barcode and this method
        // returns without computing rewards. The controller reports back through this fragment as
        // listener.
        if (order.getLoyaltyCard() == null) {
            LoyaltyProgramController loyaltyProgramController = new LoyaltyProgramController(getActivity());
            loyaltyProgramController.setOnEventListner(this);
            loyaltyProgramController.loadBarcode(order.getLoyaltyCardUuid().toLowerCase());
            return;
        }

        LoyaltyProgramCard loyaltyProgramCard = new Select().from(LoyaltyProgramCard.class).where("uniq=?", order.getLoyaltyCardUuid()).executeSingle();

        // Without a stored card or its program nothing is recomputed, and existing reward links
        // for the card stay as they are.
        if (loyaltyProgramCard == null || loyaltyProgramCard.getLoyaltyProgram() == null)
            return;

        // All reward links of this card are cleared first, so the loop below rebuilds them from
        // scratch on every call.
        new Delete().from(LoyaltyCardItemOrder.class).where("loyaltyCard =?", loyaltyProgramCard.getId()).execute();

        // Only undiscounted lines (no percent and no amount discount) whose item is in the program
        // are eligible. The id list is placed verbatim inside the IN clause. Cheapest lines come
        // first, so rewards go to the cheapest items.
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

        double stamps = 0;
        // Stamps earned by this order are amount times the item's stamps, e.g. 2 coffees at 1
        // stamp plus 1 cake at 2 stamps gives 4.
        for (ItemsInOrder item: items) {
            stamps += (item.getAmount() * loyaltyProgramCard.getLoyaltyProgram().getProgramItemByItem(item.getItem()).getStamps());
        }

        int stampsOnCard = loyaltyProgramCard.getStamps();
        double stampsSum = stamps + stampsOnCard;
        int count = loyaltyProgramCard.getLoyaltyProgram().getNumberOfStamps();

        // The cast truncates to whole filled cards, e.g. 4 order stamps plus 7 on the card with 5
        // per card gives 11 / 5 = 2.2, so 2. A count of 0 makes the double division Infinity,
        // which casts to Integer.MAX_VALUE.
        int rewards = (int) (stampsSum / count);
        rewards = (int) Math.ceil(rewards);
        // Rewards already stored on the card are added on top of those earned now.
        rewards += loyaltyProgramCard.getRewards();
        rewards = rewards - lastStampsOnCard;

        if (rewards > 0) {
            for (ItemsInOrder item : items) {
                // A line whose whole amount fits into the remaining rewards is covered entirely.
                // Fractional amounts are floored, e.g. amount 2.5 with 3 rewards uses 2 and leaves
                // 1.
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
                    // A line larger than the remaining rewards is split, and the part returned by
                    // Utils.splitItem takes all remaining rewards.
                    ItemsInOrder splittedItem = Utils.splitItem(item, rewards);
                    LoyaltyCardItemOrder loyaltyCardItemOrder = new LoyaltyCardItemOrder();
                    loyaltyCardItemOrder.setLoyaltyProgramCard(loyaltyProgramCard);
                    loyaltyCardItemOrder.setStamps(rewards);
                    loyaltyCardItemOrder.setItemsInOrder(splittedItem);
                    loyaltyCardItemOrder.save();
                    rewards = 0;
                }

                // Stop as soon as the rewards are used up, leaving the costlier lines unrewarded.
                if (rewards <= 0)
                    return;
            }
        } else if (rewards < 0) {
            new Delete().from(LoyaltyCardItemOrder.class).where("loyaltyCard =?", loyaltyProgramCard.getId()).execute();
            checkLoyaltyRewards();
        }
    }

    private void editModifier(ItemsInOrder order) {
        ModifierDialog modifierDialog = new ModifierDialog(getActivity(), order);
        modifierDialog.setTitle(order.getName());
        modifierDialog.setOnEventListner(this);
        modifierDialog.show();
    }

    /**
     * Position indexes btnkeeper. A long press asks for an amount, while a plain click loads the
     * list for that button.
     */
    @Override
    public void OnItemClicked(boolean longClick, int position) {
        if (longClick) {
            openDialogOfNumberOfItem(btnkeeper.get(position));
        } else {
            reloadProductList(btnkeeper.get(position));
        }
    }

    public void setDataAdapter() {
        // Does nothing until the view exists.
        if (rootView == null) {
            return;
        }

        // The back button is only wired when adding an item does not already return to the library
        // home. It shows a left arrow inside a subcategory and an up arrow at top level, and it
        // starts hidden.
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
                    // Going back always returns to the top level, not one level up.
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            });
        }

        // Phones use a RecyclerView; tablets use a category ListView beside a product GridView.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            GridAutofitLayoutManager gridAutofitLayoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            // A layout without the recycler leaves the phone list without an adapter.
            if(mRecyclerView == null){
                return;
            }

            mLayoutManager = new LinearLayoutManager(getActivity());

            // drag & drop manager
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));
            // Dragging starts only on long press, never on plain movement.
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            // A width of 0 means a single-column list of category rows. Any other width is an
            // autofit grid with that column width.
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
                    // The button hides while scrolling in either direction and reappears only when
                    // scrolling stops.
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

            // On tablets 157 selects the small layout, 126 extra small, and any other width large.
            // Tabs and items always share one layout.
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

            // This method can run repeatedly, and the footer count check keeps quick sale from
            // being added twice.
            if (categoryItems.getFooterViewsCount() == 0 && base.isEnableQuickSale()) {
                View footerView = getActivity().getLayoutInflater().inflate(R.layout.grid_categories_footer, null);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The footer toggles between the optional quick sale panel and the product
                        // grid.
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
                    // The highlight moves to the tapped row even when that tap deselects the
                    // category.
                    activeTab = (LinearLayout) v.findViewById(R.id.tabCategoryWrapper);
                    activeTab.findViewById(R.id.category_selected).setVisibility(View.VISIBLE);
                    // Tapping the active category again resets activeCat to 0, but the product
                    // list is still reloaded for that tab.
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
                    // Returning true consumes the long press so the plain click handler does not
                    // also fire.
                    return true;
                }
            });
        }
    }


    private void closeSearch() {
        // Collapse only when expanded, so an already closed search is left alone.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
    }

    public void initCustomer() {

        final ImageButton detachIcon = (ImageButton) rootView.findViewById(R.id.container_customer_detach);

        // With a customer, the name, card row and whole container all open the customer card, and
        // the arrow is dropped.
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

        // The default layout is restored only when there is neither a customer nor a loyalty card.
        if (order.getCustomer() == null && order.getLoyaltyCardUuid().isEmpty()) {
            resetCustomerLayout();
        }
    }

    protected void showCustomerCustomer() {
        if (order.getCustomer() != null) {
            CustomerCardHelper.show(getActivity(), base, order.getCustomer(), order, () -> {

                // The credit item is the single item with liability_tender 2. If missing, it is
                // created once with cloud id 1, no price and the active 0% tax, which may be null
                // when none is used.
                Items items = new Select().from(Items.class)
                        .where("liability_tender = ?", 2)
                        .executeSingle();

                if (items == null) {
                    items = new Items();
                    items.setCloud_id(1L);
                    items.setActive(true);
                    items.setName("Kredit");
                    items.setLiability_tender(2);
                    items.setPrice(null);
                    items.setSell_over_stock(true);

                    Taxes taxes = new Select().from(Taxes.class).where("tax = ?", 0).where("used = ?", 1).executeSingle();
                    items.setTax(taxes);
                    items.setWeigh(false);
                    items.save();
                }

                // Each confirmation adds one unit of credit to the order.
                addVariantToOrder(items, 1.0, null, null, true);
            });
        } else {
            CustomerCardHelper.showAddCustomer(getActivity(), () -> {
                Intent intent = new Intent(getActivity() , SearchCustomers.class);
                getActivity().startActivity(intent);
            });
        }
    }

    public void detachCustomer() {
        // Restores the arrow that initCustomer removed.
        customer_tablet.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_right_24, 0); // add arrow drawable after remove

        text_container_customer_loyalty.setVisibility(View.GONE);
        order.setLoyaltyCardUuid("");
        order.setDiscount(0.0);
        order.setCustomer(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = prefs.edit();
        // The stored customer id is reset to 0 so the detached customer is not picked up again
        // from preferences.
        e.putLong("customer_id", 0L);
        e.apply();
        initViewIII();
    }

    public void initTable() {
        if (order.getTable() != null) {
            orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
            tableadd_tablet.setText(order.getTable().getName());

            // Takeaway tables get a walking icon, others a seat icon.
            if (order.getTable().isTakeaway()) {
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_directions_walk_black_24dp));
            } else {
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_airline_seat_recline_normal_black_24dp));
            }

        } else if (order.getTransport_option() != null) {
            orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
            tableadd_tablet.setText(order.getTransport_option().getName());
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(order.getTransport_option().getIcon(false)));
            // The final text is the order name plus the detail hint, replacing the transport
            // option name set above.
            tableadd_tablet.setText(order.getName() + " " + getActivity().getResources().getString(R.string.ClickForDetail));
        } else {
            // With an activated floor plan the row is hidden. Otherwise it offers to add a table.
            if (new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
                orderlist_table_tablet_wrapper.setVisibility(View.GONE);
            } else {
                orderlist_table_tablet_wrapper.setVisibility(View.VISIBLE);
                tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
            }
        }
    }
}
