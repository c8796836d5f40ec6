package cz.welrario.pos;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;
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
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import java.util.ArrayList;
import java.util.List;

public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    protected Base base;

    protected Orders order;

    protected TextView tableadd_tablet;

    protected boolean newCalcValue;

    protected String bufferPrice;
    protected String bufferMultiple;
    protected String bufferDiscount;
    protected TextView cashdesk_optional_amount;

    protected String soal;
    protected String kanan;
    protected String kiri;
    protected TextView cashdesk_calc_amount;

    protected ImageView tableicon_tablet;
    /**
     * Static, so the pending entry is shared by every instance of this fragment.
     */
    protected static ItemsInOrder cashdesk_calc_vio;

    protected int cashdesk_calc_type;

    protected Button btn_clear_tablet, btn_save_tablet;
    protected FloatingActionButton btn_cancel_order_fab;
    protected static ItemsInOrder cashdesk_optional_vio;
    protected double[][] itemsInOrderSaved;
    protected View rootView = null;

    private void addCustomer() {
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        }
        // The button toggles: an attached customer is removed rather than searched for again.
        if (order.getCustomer() != null) {
            detachCustomer();
        } else {
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }


    public void detachTable() {
        order.setTable(null);
        order.save();
        initViewIII();
    }

    private void addTable() {
        openOrder();

        // An order with a transport option is a delivery, so its details dialog replaces table
        // selection.
        if (order.getTransport_option() == null) {
            // The button toggles: an order that already has a table is detached from it.
            if (order.getTable() != null) {
                detachTable();
            } else {
                // Floor plans take precedence over the plain table list when any is activated.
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

    @Override
    public void onTableDialogClicked(Tables table, boolean removeTable) {
        if (removeTable) {
            setNameOfOrder(table);
        } else {
            // Choosing a table with no open order opens one first.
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


    private void addCashdeskCalcNumber(String number) {
        // An operator or decimal point is refused right after another one. charAt(length - 1)
        // relies on the display never being empty; initCashdeskCalc sets it to "0".
        if (number.equals("+") || number.equals(".") || number.equals("-") || number.equals("÷") || number.equals("×")) {
            char last_char = cashdesk_calc_amount.getText().toString().charAt(cashdesk_calc_amount.getText().toString().length() - 1);
            if (last_char == '+' || last_char == '.' || last_char == '-' || last_char == '÷' || last_char == '×') {
                return;
            }
        }
        // The first key after a reset replaces the placeholder "0" instead of being appended to
        // it.
        if (newCalcValue) {
            cashdesk_calc_amount.setText(number);
        } else {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString() + number);
        }
        newCalcValue = false;
    }

    protected void addCashdeskOptionalNumber(String number) {
        switch (cashdesk_calc_type) {
            case 1:
                bufferPrice = bufferPrice + number;
                try {
                    // A comma is accepted as the decimal separator. A buffer that starts with a
                    // separator fails to parse, so a "0" is prepended: ",5" becomes "0,5", which
                    // is 0.5.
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
                // Both values are parsed in one try block. A parse failure leaves the values
                // already set on cashdesk_optional_vio unchanged.
                try {
                    cashdesk_optional_vio.setPrice(Double.parseDouble(bufferMultiple.toString().replace(',', '.')));
                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferPrice.replace(',', '.')));
                } catch (NumberFormatException e) {
                }
                break;
            case 3:
                // Discounts are whole numbers, so the separator key is ignored here.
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
     * Returns the single character at index ke. It throws if ke is out of range.
     */
    String stringDi(String str, int ke) {
        return str.substring(ke, ke + 1);
    }

    double calcStringToDouble(String calc_string) {
        // Minus signs become '_' so that only typed minus counts as subtraction; a '-' inside an
        // intermediate result such as "-3.0" or "1.0E-5" then stays part of that number. The input
        // must be non-empty, because stringDi reads index 0.
        soal = calc_string.replace('-', '_');

        // A leading '_' is a sign, not an operator, so it is turned back into '-' and parsed with
        // the first number.
        if (stringDi(soal, 0).equals("_")) {   //sbb berarti, urutan pertama adlh -
            soal = "-" + soal.substring(1);
        }
        // Only one trailing operator is dropped, which is all addCashdeskCalcNumber can leave,
        // since it refuses two operators in a row.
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

        // Anything still unparseable evaluates to 0 instead of throwing.
        try {
            return Double.parseDouble(soal);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the number that ends just before the operator at posisi. kiri is set to everything
     * before that number. A number with no operator in front of it reaches back to index 0.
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
     * Returns the number that starts just after the operator at posisi, or 0.0 if it is empty or
     * unparseable. kanan is set to the rest, starting at the next operator.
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
     * Resolves the leftmost occurrence of either o1 or o2, so operators of equal precedence are
     * applied left to right. It returns whether one was found. The result is written to the field
     * this.soal, not to the parameter, and the caller's loop passes the field back in.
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
                        // ambilAngkaKiri must run before ambilAngkaKanan is used, because the two
                        // calls fill kiri and kanan, which rebuild the string below.
                        hasil = ambilAngkaKiri(soal, idx) + ambilAngkaKanan(soal, idx);
                        break;
                    case "_":
                        hasil = ambilAngkaKiri(soal, idx) - ambilAngkaKanan(soal, idx);
                        break;
                    case "×":
                        hasil = ambilAngkaKiri(soal, idx) * ambilAngkaKanan(soal, idx);
                        break;
                    case "÷":
                        // Division by zero yields Double.MAX_VALUE rather than Infinity, so the
                        // rebuilt string still parses as a number.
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

    private void initCashdeskCalc() {

        cashdesk_calc_amount.setText("0");
        newCalcValue = true;

        cashdesk_calc_vio = new ItemsInOrder();
        cashdesk_calc_vio.setItem(null);
        cashdesk_calc_vio.setAmount(1.0);
        cashdesk_calc_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_calc_vio.setPrice(0.0);
        cashdesk_calc_vio.setNameOfDiscount(getResources().getString(R.string.Discount));
        // The default is the lowest used tax rate, which is the first row in ascending order.
        cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").executeSingle());
        cashdesk_calc_vio.setName(base.getDefaultProductName());
        List<Taxes> taxes = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        TableRow trow = (TableRow) rootView.findViewById(R.id.cashdesk_calc_taxes);
        final List<Button> tax_buttons = new ArrayList<>();


        trow.removeAllViews();
        for (final Taxes taxx : taxes) {
            final Button finalTaxButton = new Button(getActivity());
            // With only one tax there is nothing to choose, so its button simply reads "=" and
            // confirms the amount.
            if (taxes.size() == 1) {
                finalTaxButton.setText("=");
            } else {
                finalTaxButton.setText(taxx.getName());
            }
            TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            // Equal weights split the row evenly among the tax buttons.
            tlp.weight = 1f / (float) taxes.size();
            finalTaxButton.setLayoutParams(tlp);
            finalTaxButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);

            // The hint carries the tax's cloudId, which the click handler uses to look the tax up
            // again.
            finalTaxButton.setHint(String.valueOf(taxx.getCloudId()));
            tax_buttons.add(finalTaxButton);
            finalTaxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // newCalcValue still true means nothing has been typed since the reset.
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
                        // A fresh ItemsInOrder is needed after save. Otherwise the next entry
                        // would update the row that was just saved instead of adding a new one.
                        initCashdeskCalc();
                    }
                }
            });

            trow.addView(finalTaxButton);
        }
    }

    /**
     * item may be null for a free-form entry. The NullPointerException handlers then fall back to
     * liability 0, the default used tax and the default product name.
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

            // The tax can only be picked when the item does not fix its own tax.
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

            // Unlike the calculator row, this hint carries the tax rate, and the click handler
            // looks the tax up by that rate among used taxes.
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

        // The button matching the current tax is preselected; if no tax is set, the first button
        // is.
        if (cashdesk_optional_vio.getTax() != null) {
            for (Button btn : tax_buttons) {
                if (btn.getHint().equals(String.valueOf(cashdesk_optional_vio.getTax().getTax()))) {
                    btn.setSelected(true);
                }
            }
        } else {
            tax_buttons.get(0).setSelected(true);
        }
        // A single tax offers no choice, so the row is cleared after the selection is made.
        if (tax_buttons.size() < 2) {
            trow.removeAllViews();
        }
        reloadCashdeskOptional();
    }

    /**
     * Reuses the activity's current order, or creates and saves a new one and hands it to the
     * activity. It always returns true.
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

    protected void setStateCancelBtn(boolean state) {
        // Phones cancel through the floating button and tablets through the clear button. Either
        // view may be null, in which case nothing changes.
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
     * Puts the customer, table and sale button back in their empty "add" state.
     */
    private void refreshOrder() {
        TextView customer_tv = (TextView) rootView.findViewById(R.id.container_customer_name);
        customer_tv.setText(R.string.AddCustomer);
        setUiCustomerIcon(null);
        tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));

        tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        setTextSaleButton("0%");

    }
}
