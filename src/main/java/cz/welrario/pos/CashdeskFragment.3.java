package cz.welrario.pos;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.models.BarcodeScanResult;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cash desk screen: builds the current order from item buttons, search, barcode scans and customer
 * picks, and receives results from the dialogs it implements.
 */
public class CashdeskFragment extends BaseItemFragment
        implements LoyaltyProgramController.LoyaltyProgramControllerInterface,
        ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface,
        BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface,
        LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {
    protected Button gotopayTablet;
    protected Menu menu;
    protected Button btn_save_tablet;
    protected Base base;
    protected ArrayList<ButtonsKeeper> tabs = new ArrayList<>(); // tablety
    protected ArrayList<Items> items = new ArrayList<>();
    protected ArrayList<ButtonsKeeper> btnkeeper;
    protected Activity mActivity;
    protected View rootView = null;
    protected Orders order;
    protected SearchView searchView;
    protected PaymentDialog paymentDialog;
    protected boolean subcategory = false;
    protected TabLayout tabLayout;
    /**
     * Typed input of the optional amount panel; all three must be non-null before
     * reloadCashdeskOptional runs, because it calls isEmpty on each.
     */
    protected String bufferPrice, bufferDiscount, bufferMultiple;
    protected int cashdesk_calc_type;
    protected TextView cashdesk_optional_amount;
    MaterialDialog barcodeWarningDialog;

    /**
     * Checks run in a fixed order and each one that matches returns, so only the last path opens
     * the payment screen.
     */
    public void paymentDialog() {

        // Payment is refused only when an employee is logged in and lacks the permission; with no
        // logged employee it goes ahead.
        if (this.base.getLoggedEmployee() != null && !this.base.getLoggedEmployee().isPayPermission()) {
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.NeedPaymentPermission), Toast.LENGTH_SHORT).show();
            return;
        }


        if (order != null) {

            checkLoyaltyRewards();

            // Status 7 is not paid here: it is switched to 2 and the order is closed.
            if (order.getStatus() == 7) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsApproved), Toast.LENGTH_LONG).show();
                order.setStatus(2);
                closeOrder(order);
                resetData();
                return;
            }
            // An order with a transport option only reaches payment once its status is 6. The
            // first press moves it to 6 and closes it, for type 1 and for every other type alike.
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
            // An empty order that depends on another order is a return, so items must be picked
            // first.
            if (!order.hasItemInOrder() && order.getDependentOrder() != null ) {
                Toast.makeText(getActivity(), getResources().getString(R.string.ClickOnItemForReturnItOrClickOnTextOverThat), Toast.LENGTH_LONG).show();
                return;
            }
            // Any item flagged liability_tender = 2 in this order needs a customer to hold the
            // credit; one such item without a customer blocks payment.
            List<Items> liabilityTender = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
            for (Items i : liabilityTender){
                ItemsInOrder itio = new Select().from(ItemsInOrder.class).where("item = ?", i.getId()).where("orders = ?", order.getId()).executeSingle();
                if (itio != null && order.getCustomer() == null) {
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.AddCreditToCustomerNeedCustomer), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            order.save();
            initPayment(1, null);
            // Disabled so a second tap cannot open another payment screen while this one runs.
            gotopayTablet.setEnabled(false);
        } else {
            // With no order yet, the first press only opens one and refreshes the view.
            openOrder();
            initViewIII();
        }
    }

    /**
     * A start_action of 0 becomes 1, and a null payment is sent as payment_id 0. Both extras are
     * longs. The result comes back with request code 20.
     */
    protected void initPayment(int start_action, PaymentOptions payment) {
        // Saved first so the stored row matches the id passed to PaymentDialog.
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

    private void reloadCashdeskOptional() {
        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        // An empty price shows the placeholder at half opacity.
        if (bufferPrice.isEmpty()) {
            cashdesk_optional_amount.setText(getActivity().getResources().getString(R.string.AmountMultiplePrice));
            cashdesk_optional_amount.setAlpha(0.5f);
        } else {
            cashdesk_optional_amount.setAlpha(1f);
            cashdesk_optional_amount.setText(bufferPrice);
        }
        // Calc type 2 adds the multiplier even while it is still empty. For example price "120",
        // multiple "3" and discount "10" show "120 x 3 - 10%", while type 2 with no multiple shows
        // "120 x ".
        if (cashdesk_calc_type == 2 || !bufferMultiple.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " x " + bufferMultiple);
        }
        if (cashdesk_calc_type == 3 || !bufferDiscount.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " - " + bufferDiscount + "%");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        // The findItem lookups below expect one of these menus to be inflated.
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
        // The currency switch is hidden when more than one exchange rate exists.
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
                // Search starts at two characters; a single character changes nothing, and an
                // empty field restores the normal grid.
                if (newText.length() >= 2) {
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        tabLayout.getTabAt(2).select();
                    } else {
                        rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    }
                    // NFD splits accents from letters and the regex drops them, so "Káva" becomes
                    // "kava" to match the ASCII search column.
                    String w = Normalizer.normalize(newText, Normalizer.Form.NFD);
                    w = w.replaceAll("[^\\p{ASCII}]", "");
                    w = w.toLowerCase();
                    String[] words = w.split(" ");
                    // Grouping by i.cloud_id keeps one button per item; results are capped at 100.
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
                    // Marks the grid as showing search results instead of the category view.
                    subcategory = true;
                    // Filter grid Items
                    setDataAdapter();
                } else if (newText.length() == 0) {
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
        closeSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets the category buttons are rebuilt on every resume; clearing first keeps them
        // from doubling.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            List<Tabs> tablist = base.getAllCategories(null);
            for (Tabs tab : tablist) {
                tabs.add(new ButtonsKeeper(tab.getCloud_id(), tab.getName(), null, tab, null, tab.getColor(), tab.isimage(), tab.getImage(), tab.getOrdinal_number()));
            }
            // Default screen 1 opens the optional amount panel instead of the item grid.
            if (base.getDefaultScreen() == 1) {
                initCashdeskOptionalItem(null);
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // pref_customer_id is a one-shot handoff: 0 means none. It is reset to 0 after reading
        // even if the customer is gone or no order opened, so it is applied at most once.
        Long id = prefs.getLong("pref_customer_id", 0);
        if (id != 0) {
            Customers customer = Customers.load(Customers.class, id);
            if (customer != null) {
                if (openOrder()) {
                    order.setCustomer(customer);
                    // The customer's default discount replaces the order discount only when it is
                    // positive and not lower than the current one. The discount id is cleared so
                    // the discount is no longer tied to a preset. For example 10 replaces 5 but
                    // not 15.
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
        // The hosting activity must be MainBackofficeActivity.
        if (((MainBackofficeActivity) getActivity()).getOrder() != null) {
            openOrder();
            if (order != null) {
                initViewIII();
                initTable();
            }
        } else {
            boolean floor = new Select().from(FloorPlans.class).where("activated=?", true).exists();
            // With any activated floor plan the save button opens the table map, otherwise the
            // list of open bills.
            if (floor) {
                btn_save_tablet.setText(getActivity().getResources().getString(R.string.TableMap));
            } else {
                btn_save_tablet.setText(getActivity().getResources().getString(R.string.OpenBills));
            }
        }

        subcategory = false;
        fillItemsBox(null);

        initView();

        setDataAdapter();

    }

    public void getCoupon(String coupon){
        new setLoyaltyOffNextPurchase().execute(coupon);
    }

    public void getProductByScanner(String text){
        barcodeCheck(text, true);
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
        if (result.getType() == BarcodeScanResult.ResultType.ITEM) {
            Items i = Items.load(Items.class, result.getId());
            if (i != null) {
                // An item with no price still goes into the order with quantity 1; the dialog is
                // only a warning.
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
            // Expects an open order, since the customer is set on it directly.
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

}
