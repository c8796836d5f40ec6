package cz.welrario.pos;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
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
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.Blocker;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pokladní obrazovka, napojená na objednávky
 */

public class CashdeskFragment extends BaseItemFragment
        implements LoyaltyProgramController.LoyaltyProgramControllerInterface,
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


    /**
     * This list holds the items shown in the grid.
     */
    protected ArrayList<Items> items = new ArrayList<>();
    protected View rootView = null;
    protected TabLayout tabLayout;
    protected int position;
    protected Items tempItem;


    /**
     * These are TabLayout positions and are passed to getTabAt, so they must follow the order of
     * the tabs.
     */
    protected final int TAB_CASHDESK_CALC = 0;
    protected final int TAB_CASHDESK_OPTIONAL = 1;
    protected final int TAB_CASHDESK_LIBRARY = 2;
    protected final int TAB_CASHDESK_ORDER = 3;

    /**
     * These are final fields with constant values, so they can be used as switch case labels.
     */
    protected final int CASHDESK_CALC_TYP_PRICE = 1;
    protected final int CASHDESK_CALC_TYP_MULTIPLE = 2;
    protected final int CASHDESK_CALC_TYP_DISCOUNT = 3;

    protected int INT_MIN_ORDER_LAYOUT_WIDTH = 350;
    protected int INT_CATEGORY_LAYOUT_WIDTH = 105;
    protected int INT_PRODUCT_LAYOUT_WIDTH = 210;

    protected LinearLayout activeTab = null;
    protected InvoiceListRecyclerView invoiceListAdapter; // seznam zboží v košíku
    protected EditText itemInCartAmount;
    protected TextView cashdesk_calc_amount; // pole s výsledkem počítadla
    protected int cashdesk_calc_type; // druh úkonu z počítadla
    protected String bufferMultiple; // uložená hodnota pro násobek v optional
    protected String bufferPrice; // uložená hodnota pro cenu v optional
    protected String bufferDiscount; // uložená hodnota pro sleva v optional
    protected Orders order = null;
    protected PaymentDialog paymentDialog;
    private boolean fireOnly = false;
    protected ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    protected ItemsInOrder itemCurrentlyEditable = null;
    protected int TAB_ITEMS = 1;
    protected int TAB_ORDER = 2;
    protected TextView cancelReason;

    protected boolean toogleItemsToReturn = true; // dle tohoto se zobrazuje množství
    // uvedené pro vratku, to změníme na 0 pro vratný doklad = storno celého dokumentu

    protected String kiri = "";
    protected String kanan = "";

    protected Blocker blocker = new Blocker();

    protected Base base;


    protected LockScrener lockScrener;
    protected Buttons dropButton = null;

    /**
     * True means the display holds a finished or reset value, so the next digit or operator starts
     * a new entry.
     */
    protected boolean newCalcValue = true;
    protected TextView cashdesk_optional_amount;

    protected int width_of_display = 0;
    protected int height_of_display = 0;

    protected float button_keeper_size = 0;

    protected int num_of_buttons_in_row = 0;

    /**
     * This field is static, so all instances of this fragment share the same entry line.
     */
    protected static ItemsInOrder cashdesk_optional_vio;

    protected FloatingActionButton fabBack = null;

    TextView textView50 = null;


    View.OnClickListener HandlerSearchCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addCustomer();
        }
    };


    /**
     * Both the click and the long press open the same save dialog.
     */
    View.OnClickListener handlerSaveOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSaveOrder();
        }
    };

    /**
     * A long press does the same as a click. Returning true consumes it, so no click follows.
     */
    View.OnLongClickListener handlerLongSaveOrder =new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openSaveOrder();
            return true;
        }
    };

    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;

            // This returns an employee only when the PIN on the lock screen matches someone who
            // holds authorization 19. Otherwise it returns null and the incorrect-PIN toast is
            // shown.
            employee = new Select().from(Employees.class).as("e")
                    .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                    .where("ea.authorization_id=?", 19)
                    .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                    .executeSingle();
            if (employee != null) {

                // The entered value is turned into a change relative to the current amount,
                // because addVariantToOrder takes a change, not a total. For example, a current
                // amount of 3 with 1 typed gives a supply of -2. A line with no catalog item skips
                // this and takes the typed amount as its new total.
                double supply = Double.valueOf(itemInCartAmount.getText().toString()) - itemCurrentlyEditable.getAmount();
                if ((itemCurrentlyEditable.getItem()) != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(),supply, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    itemCurrentlyEditable.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                    itemCurrentlyEditable.saveWithoutUpdate();
                }


                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // The PIN is cleared on both success and failure, so the next attempt starts from an
            // empty entry.
            lockScrener.clearPin();


        }
    };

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
                    // The manager PIN use is logged before the amount changes. The order may be
                    // null here, so its cloud id is passed as null in that case.
                    PosEventLogger.log(
                            "manager_pin_used",
                            (order != null ? order.getCloudId() : null),
                            employee.getCloudId(),
                            null, null,
                            dataset
                    );

                    // The quick minus always removes exactly one unit. Catalog items go through
                    // addVariantToOrder with a change of -1. Free-entry lines get amount minus one
                    // written directly, for example 3 becomes 2.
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


    View.OnClickListener handlerAddSaleToOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A discount is refused only when a logged employee exists, lacks discount permission
            // and is not in group 1. With no logged employee the discount dialog opens.
            if ((((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isDiscountPermission()) &&
                     ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1){
                Toast.makeText(getActivity(), getResources().getString(R.string.NeedDiscountAuthorization), Toast.LENGTH_SHORT).show();
            } else {
                addDiscountOnOrder();
            }
        }
    };


    View.OnClickListener handlerToggleItemsToReturn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // This needs a non-null order. Every line of the order is rewritten in one pass.
            List<ItemsInOrder> iio = new Select().from(ItemsInOrder.class)
                    .where("orders=?", order.getId()).execute();
            for (ItemsInOrder itemsInOrder : iio) {
                // When the flag is true, each line gets its returnable amount. When it is false,
                // each line gets 0, which voids the whole document. The flag is flipped
                // afterwards, so every tap alternates between the two.
                itemsInOrder.setAmount(toogleItemsToReturn ? itemsInOrder.getAmountReturn() : 0);
                itemsInOrder.save();
            }

            toogleItemsToReturn = !toogleItemsToReturn;
            initViewIII();


        }
    };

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
                    // position is the row chosen earlier in the invoice list. The row is read
                    // again here because the list may have changed while the PIN was entered.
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

                    // Name, quantity and price are read here, before the Delete below, because the
                    // row is gone afterwards.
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


                    // The delete is limited to this order's id as well as the row id, so a row
                    // from another order is never removed.
                    new Delete().from(ItemsInOrder.class).where("id=" + itemInOrder.getId() + " AND orders = ?", order.getId()).execute();
                    initViewIII();
                    lockScrener.getLockDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                }
                lockScrener.clearPin();


        }
    };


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

                if (employee != null) {
                    JsonObject dataset = new JsonObject();
                    dataset.addProperty("context", "void");

                    // This uses order without a null check, so a void is only possible while an
                    // order is open.
                    PosEventLogger.log(
                            "manager_pin_used",
                            order.getCloudId(),
                            employee.getCloudId(),
                            null, null,
                            dataset
                    );

                    // An empty reason is replaced by the CancelBeforePaid text in both log
                    // entries.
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

                    // The order is saved with status 4 and a fresh change time before closeOrder
                    // runs. cancel_reason always gets the fixed CancelBeforePaid text, while the
                    // typed reason, possibly empty, goes into the name.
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



    // kliknutí na jakékoliv tlačítko v počítadle
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Vibrator)MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();

            switch (v.getId()) {
                case R.id.cashdesk_calc_amount:
                    // Tapping the result evaluates the expression through calcStringToDouble and
                    // shows it with two decimals. Locale.CANADA keeps a point as the separator on
                    // any device locale, for example 12.5 shows as 12.50.
                    cashdesk_calc_amount.setText(String.format(Locale.CANADA, "%.2f", calcStringToDouble(cashdesk_calc_amount.getText().toString())));
                    break;
                case R.id.cashdesk_calc_amount_image:
                    try {
                        // Backspace drops the last character. An empty result becomes "0" again
                        // and marks the next key as the start of a new value.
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
                    // While newCalcValue is true, the point or an operator starts a new expression
                    // with a leading 0, so the operator always has a left operand. Any of these
                    // keys then continues the current expression.
                    if (newCalcValue) { cashdesk_calc_amount.setText("0."); } else { addCashdeskCalcNumber("."); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_plus:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0+"); } else { addCashdeskCalcNumber("+"); }
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_multiple:
                    if (newCalcValue) { cashdesk_calc_amount.setText("0*"); } else { addCashdeskCalcNumber("×"); }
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
                    // This toggles a leading minus, for example "12" becomes "-12" and back. A
                    // fresh value becomes "-0".
                    if (newCalcValue) { cashdesk_calc_amount.setText("-0"); } else { cashdesk_calc_amount.setText((cashdesk_calc_amount.getText().toString().startsWith("-"))? cashdesk_calc_amount.getText().toString().substring(1) : "-" + cashdesk_calc_amount.getText().toString()); }
                    newCalcValue = false;
                    break;
                // Měna
                case R.id.currency_text:
                    final ArrayList<ExchangeRates> currencies = new ArrayList<ExchangeRates>();
                    final ArrayList<String> currencieSelect = new ArrayList<String>();
                    List<ExchangeRates> rates = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
                    currencies.clear();
                    // The picker appears only when more than one rate exists. Each label reads
                    // "name | rate symbol". currencies and currencieSelect are filled in the same
                    // order, so the selected index maps straight to the rate.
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



    // Specifické optional tlačítka v počítadle
    protected ArrayList<String> containersString = new ArrayList<>();
    MaterialDialog barcodeWarningDialog = null;
    View.OnClickListener optionalHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            ((Vibrator)MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ((MainBackofficeActivity)getActivity()).beep();

            switch (v.getId()) {
                case R.id.cashdesk_optional_amount:
                case R.id.cashdesk_optional_amount_image:
                    // Smazání jednoho čísla po zmáčknutí
                    switch (cashdesk_calc_type) {
                        case CASHDESK_CALC_TYP_PRICE:
                            // Price backspace removes one character and converts commas to points,
                            // because the point key types ",". Text that cannot be parsed, or an
                            // empty buffer, gives a price of 0.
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
                            if (bufferMultiple != null && bufferMultiple.length() > 0) {
                                bufferMultiple = bufferMultiple.substring(0, bufferMultiple.length() - 1);
                                bufferMultiple = bufferMultiple.replace(',', '.');
                                // A buffer left as just "." counts as empty and resets the amount
                                // to 1.
                                if (bufferMultiple.length() > 0 && !bufferMultiple.equals(".")) {
                                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                                } else {
                                    cashdesk_optional_vio.setAmount(1.0);
                                }
                            } else {
                                // Backspace on an empty multiple buffer steps back one mode: to
                                // discount if the discount buffer has text, otherwise to price.
                                // The amount goes back to 1.
                                if (bufferDiscount.length() > 0) {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                                } else {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;
                                }
                                cashdesk_optional_vio.setAmount(1);
                            }
                            break;
                        case CASHDESK_CALC_TYP_DISCOUNT:
                            if (bufferDiscount != null && bufferDiscount.length() > 0) {
                                bufferDiscount = bufferDiscount.substring(0, bufferDiscount.length() - 1);
                                bufferDiscount = bufferDiscount.replace(',', '.');
                                if (bufferDiscount.length() > 0) {
                                    // The discount is parsed as a whole number.
                                    cashdesk_optional_vio.setDiscount(Integer.parseInt(bufferDiscount));
                                } else {
                                    cashdesk_optional_vio.setDiscount(0.0);
                                }
                            } else {
                                // Backspace on an empty discount steps back to multiple mode and
                                // resets the discount to 0. Repeated backspace therefore walks
                                // from discount to multiple to price.
                                cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                                cashdesk_optional_vio.setDiscount(Integer.parseInt("0"));
                            }
                            break;
                    }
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
                    // The point key appends a comma. The backspace path converts it to "." before
                    // parsing.
                    addCashdeskOptionalNumber(",");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_negative:
                    // The minus key flips the sign of the price text and sets the price to the
                    // negated price before discount. Both therefore change together, for example
                    // 50 becomes -50.
                    bufferPrice = (bufferPrice.startsWith("-"))? bufferPrice.substring(1) : "-" + bufferPrice;
                    cashdesk_optional_vio.setPrice(-(cashdesk_optional_vio.getPrice_before_discount()));
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_multiple:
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

                    // With no catalog item this is a free-entry line. Its name comes from the
                    // dialog when asking for names is turned on, and otherwise from the default
                    // product name.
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
                                    // A blank or whitespace-only name falls back to the default
                                    // product name.
                                    if (name_of_item.getText().toString().trim().isEmpty()) {
                                        cashdesk_optional_vio.setName(base.getDefaultProductName());
                                    } else {
                                        cashdesk_optional_vio.setName(name_of_item.getText().toString());
                                    }
                                    ((MainBackofficeActivity) getActivity()).beep();
                                    // On this path the price is converted by the rate of the
                                    // current currency mode before saving, for example 10 at rate
                                    // 25 is stored as 250.
                                    cashdesk_optional_vio.setPrice(cashdesk_optional_vio.getPrice_before_discount() * base.getCurrencyMode().getRate());
                                    cashdesk_optional_vio.setOrders(order);
                                    cashdesk_optional_vio.save();

                                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                                    }

                                    initViewIII();

                                    // The entry line is reset after saving so the next entry does
                                    // not reuse the saved row.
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

                        // For items routed to a printer, the amount to send equals the line
                        // amount.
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

                        // After adding, phones switch back to the library tab. Tablets show the
                        // item grid again and hide the optional pad.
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

                    // The typed price is used as the PLU, truncated to a whole number, for example
                    // 123.7 looks up "123" after fixBarcode. Only active items match.
                    Items item = new Select().from(Items.class)
                            .where("active = ?", 1)
                            .where("plu = ?", Utils.fixBarcode(String.valueOf((int)cashdesk_optional_vio.getPrice())))
                            .executeSingle();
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

                    // An item without a fixed price is loaded into the entry line so a price can
                    // be typed, instead of being added straight to the order.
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


    public View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The search is closed before the payment dialog opens.
            closeSearch();
            paymentDialog();
        }
    };


    // úprava zboží po ověření PIN
    View.OnClickListener itemDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees employee = null;

                employee = new Select().from(Employees.class).as("e")
                        .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee") //a to ve vztahu
                        .where("ea.authorization_id=?", 13)
                        .where("e.pin=?", String.valueOf(lockScrener.getPin()))
                        .executeSingle();

                if (employee != null) {
                    // Editing an item needs authorization 13. The item dialog opens for tempItem,
                    // and the lock dialog is dismissed only after that.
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


    Handler someInfohandler = new Handler();

}
