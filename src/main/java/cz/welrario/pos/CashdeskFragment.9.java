package cz.welrario.pos;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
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
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;

import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the cashdesk screen: a product grid plus the cart of the current order. It receives
 * callbacks from the item, modifier, loyalty, table and delivery dialogs.
 */
public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    protected TabLayout tabLayout;
    protected RecyclerView invoiceListview;
    protected TextView invoiceListEmptyview;
    TextView textView50;
    protected TextView itemInCartAddDiscount;
    protected TextView itemInCartAddNote;
    protected ArrayList<ButtonsKeeper> btnkeeper;
    protected ArrayList<Items> items = new ArrayList<>();
    protected ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    protected InvoiceListRecyclerView invoiceListAdapter;
    protected RecyclerTouchListener touchListener;
    protected LinearLayout activeTab;
    protected Base base;
    protected Orders order;
    protected ItemsInOrder itemCurrentlyEditable;
    Handler someInfohandler;
    protected int idItem = 0;
    Long timer;
    protected double orderDiscountAmount = 0;
    protected String orderDiscountReason = "";
    protected boolean orderDiscountInPercentage = true;
    protected View rootView = null;
    protected Menu menu;

    private void reloadLayout() {

        if (base.getCurrencyMode() != null) {
            menu.findItem(R.id.setCurrency).setTitle(base.getCurrencyMode().getName());
        }
        TextView textView = (TextView) rootView.findViewById(R.id.currency_text);
        // Without a currency mode, the base currency symbol is shown.
        if (base.getCurrencyMode() != null) {
            textView.setText(base.getCurrencyMode().getCurrency_symbol());
        } else {
            textView.setText(base.getBasedCurrency().getCurrency_symbol());
        }

        // initViewIII runs last because it uses order, invoiceListAdapter and touchListener.
        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }

    @Override
    public void initViewIII() {
        // This check may open an order or show the shift dialog. If it fails, the cart view is
        // left untouched.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        timer = System.currentTimeMillis();
        setCustomer(order.getCustomer());
        setTable(order.getTable());

        checkLoyaltyRewards();
        dataItemsInInvoice.clear();
        // When dependent items are locked, child lines stay out of the cart list. Rows are shown
        // newest first.
        From from = new Select().from(ItemsInOrder.class).where("orders=?", order.getId());
        if (base.isDependentItemsLocked()) {
            from.where("dependent_item IS NULL");
        }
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
        // Any swiped-open row is closed before the list data is replaced.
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

    protected void initOrderDiscountUI() {
        orderDiscountAmount = 0;
        // A failing discount read falls back to 0, so the button and the total still render.
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException e){
            orderDiscountAmount = 0;
        }
        orderDiscountReason = order.getDiscount_reason();
        // The order discount is always treated as a percentage when loaded.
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
                textView50.setText(getActivity().getResources().getString(R.string.CustomerDiscount));
            } else {
                textView50.setText(order.getDiscount_reason());
            }
        }

        recountTotalPrice();
    }

    private void initItemCurrentlyEdited() {
        // A percentage discount takes precedence over an amount discount. The amount is shown in
        // the active currency, so 50 at rate 25 displays as 2.0.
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
        // A null or empty note shows the placeholder in the divider colour.
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }

    public void fillItemsBox(ButtonsKeeper child) {
        btnkeeper.clear();

        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            // On phones, only a category button (one with no item) opens a sublevel. Any other
            // child shows the top level.
            if (child != null && child.getItem() == null) {
                // The Back button has id 0 and points to the parent tab. A null tab returns to the
                // top level.
                btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), (String) null, (child.getTab() != null && child.getTab().getParentTab() != null) ? child.getTab().getParentTab() : null, null, "#009688", false, "", 0));
                List<Tabs> subTabs = base.getAllCategories((child.getTab() != null) ? child.getTab() : null);
                for (Tabs d : subTabs) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), (String) null, d, null, d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
                List<Buttons> subItems = base.getAllSubProducts((child.getTab() != null) ? child.getTab() : null);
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
            List<Buttons> subProducts = base.getAllSubProducts((child != null && child.getTab() != null) ? child.getTab() : null);
            // On tablets, Back and subcategories appear only inside a tab. The top level adds
            // products only and hides the selected-category marker.
            if (child != null && child.getTab() != null) {
                btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), (String) null, (child.getTab() != null && child.getTab().getParentTab() != null) ? child.getTab().getParentTab() : null, null, "#009688", false, "", 0));
                List<Tabs> tabs = base.getAllCategories((child.getTab() != null) ? child.getTab() : null);
                for (Tabs d : tabs) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), (String) null, d, null, d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            } else {
                LinearLayout activeTab = this.activeTab;
                if (activeTab != null) {
                    activeTab.findViewById(R.id.category_selected).setVisibility(View.GONE);
                }
            }
            for (Buttons d : subProducts) {
                btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
            }
            // on the top level with nothing to show, offer the best sellers
            if (child == null && btnkeeper.size() == 0) {
                for (Buttons d : base.getBestSellers()) {
                    btnkeeper.add(new ButtonsKeeper(d.getCloud_id(), d.getName(), d.getAscii(), d.getTab(), d.getItem(), d.getColor(), d.isimage(), d.getImage(), d.getOrdinal_number()));
                }
            }
        }
    }

    @Override
    public void initProductToOrder(Items child, double amount) {
        if (child != null) {
            // A custom-composed item is refused when inactive, and only one line of it may exist
            // per order.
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
                    // Weighed items and liability tender 6 go through the scale dialog instead of
                    // being added directly.
                    if (child.isWeigh() || child.getLiability_tender() == 6) {
                        scaleDialog(child);
                    } else {
                        addVariantToOrder(child, amount, null, null, true);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // An index error while adding is reported to Sentry and the tap is ignored.
                    Sentry.captureException(e);
                }
            }
        }
    }


    private boolean CheckBeforeAddDataToCart(boolean withMSG) {
        // withMSG only enables this check, which fails silently. The shift dialog and the toasts
        // below appear whatever its value.
        if (withMSG && (order != null && order.getDependentOrder() != null)) {
            return false;
        }
        // When the shift module is active, selling needs an open shift. The dialog's button opens
        // the shifts screen only with no logged employee, group 1, or the shift permission.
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
            // An order is opened on demand. If it is still null afterwards, adding is refused.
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

    @Override
    public void addVariantToOrder(Items child, double amount, ItemsInOrder dependency, ItemsInOrder itemsInOrder, boolean createEditableOrderIfNeeded) {
        ItemsInOrder itemsInOrderToAddAmount = null;
        Boolean weigh = false;
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        // The stock check compares only this call's amount with the element quantity, not the
        // amount already in the cart. It applies only to inventory items that may not be sold over
        // stock.
        if (child.isInventory() && !child.isSell_over_stock() && child.getElement() != null && child.getElement().getQuantity() < amount) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ItemIsNotStock), Toast.LENGTH_SHORT).show();
            return;
        }
        // An order with a dependent order only accepts changes to an existing line. The line's new
        // total must not be positive and must not fall below getAmountReturn(). For example, with
        // getAmountReturn() -3 and a current amount of -2, adding -2 gives -4 and is refused.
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

        // An item without a price and without an existing line is not added here. The
        // optional-item panel opens instead, and on phones tab 1 is also selected.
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
        // This limits the merge to lines under the same parent line, so an added item never merges
        // with the same item hanging under another parent.
        String selectCondition = "iio.dependent_item IS NULL";
        if (dependency != null) {
            selectCondition = "iio.dependent_item = " + dependency.getId();
        }
        // A new unit merges into an existing line only if that line matches on item, tax, both
        // discounts, name and parent line, has an empty note and discount reason, is not weighed,
        // and has no loyalty card link. Modifier items and explicitly passed lines skip this
        // lookup, so a modifier item always gets a fresh line.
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
                // SQL "= null" never matches, so items without tax need this separate "is null"
                // query to find their line.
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

        // Only an editable line is increased. Otherwise a new line is created, even when a
        // matching one exists.
        if (itemsInOrderToAddAmount != null && itemsInOrderToAddAmount.isEditable()) {
            itemsInOrderToAddAmount.setAmount(itemsInOrderToAddAmount.getAmount() + amount);
            if (child.isShippingToPrinter()) {
                // The printer counter grows by the same amount as the line, so only the added
                // units are counted as still to be sent.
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
            // When an existing line is passed in, its own child lines are replayed with the same
            // amount, because looking them up by item could match children of other lines.
            List<ItemsInOrder> itemInOrderDepend = new Select().from(ItemsInOrder.class).where("dependent_item=?", itemsInOrder.getId()).orderBy("last_update DESC").execute();
            for (ItemsInOrder itm : itemInOrderDepend) {
                // A child whose item is the same object as child is skipped, so the call does not
                // add the item to itself again.
                if (itm.getItem() != child) {
                    addVariantToOrder(itm.getItem(), amount, itemsInOrderToAddAmount, null, createEditableOrderIfNeeded);
                }
            }
        } else {
            // Dependent items are added scaled by their quantity. For example, quantity 2 with
            // amount 3 adds 6 under the new or merged parent line.
            List<ItemDependent> itemDepend = new Select().from(ItemDependent.class).where("dependent_item = ?", child.getId()).execute();
            for (ItemDependent dep : itemDepend) {
                if (dep.getItem() != child)
                    addVariantToOrder(dep.getItem(), dep.getQuantity() * amount, itemsInOrderToAddAmount, null, createEditableOrderIfNeeded);
            }
        }
        // This runs after every call, including each recursive call for dependent items, so the
        // cart is reloaded once per added line.
        initViewIII();
    }

}
