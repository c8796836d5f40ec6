package cz.welrario.pos;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.InfoDialog;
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
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {
    protected Base base;
    protected Button gotopayTablet;
    protected Button btn_save_tablet;
    protected TextView customer_tablet;
    protected TextView text_container_customer_loyalty;
    private boolean fireOnly;
    protected View rootView = null;
    protected InvoiceListRecyclerView invoiceListAdapter;
    protected RecyclerTouchListener touchListener;

    protected Orders order;
    protected ArrayList<Items> items = new ArrayList<>();
    protected ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    protected RecyclerView invoiceListview;
    protected TextView invoiceListEmptyview;
    protected LinearLayout returnHeaderList;
    protected TextView tableadd_tablet;
    Handler someInfohandler;
    protected LinearLayout container_customer;

    BarcodeNotFoundDialog barcodeNotFoundDialog;
    protected ItemDialog activeItemDialog;
    protected PaymentDialog paymentDialog;
    View.OnClickListener HandlerSearchCustomer;





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
                                // Empty or non-numeric input feeds 0 lines, while the header
                                // choice is still honoured.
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
            case R.id.changetable:
                // Přidání stolu

                if(order == null) {
                    ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
                    break;
                }

                // The floor-plan dialog is used when any floor plan is activated. Otherwise the
                // plain table list is shown.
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
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 20 is handled twice. This first block runs only when the result is not
        // RESULT_OK, and re-reads the order to see whether it was paid anyway. The second block
        // below closes the order on RESULT_OK.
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

        if (requestCode == 2 || requestCode == 1) {
            // Retrieve the checkout result
            if (intent != null) {
                // The payment dialog gets results for requests 1 and 2 only when an intent came
                // back. Request 1002 is forwarded even when the intent is null.
                paymentDialog.sumupResult(requestCode, resultCode, intent);
            }
        }

        // Výsledek ze zprávy NEXO
        else  if (requestCode == 1002) {
            paymentDialog.nexoResult(requestCode, resultCode, intent);
        }

        if (requestCode == 20) {        // CloseOrder - při úspěšném zaplacení

            if (resultCode == Activity.RESULT_OK) {

                // Vyfetchnem Order
                Orders orderFromMainDB = new Select().from(Orders.class).where("id = ?", order.getId()).executeSingle();
                closeOrder(orderFromMainDB);
                resetData();
            }
        }

        // Sken barcode pro dialog itemu
        if (resultCode == Activity.RESULT_OK && requestCode == 155) {
            ArrayList<HashMap<String, String>> dataReaded = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");

            if (activeItemDialog != null && dataReaded != null && !dataReaded.isEmpty()) {
                activeItemDialog.handleScannedBarcode(dataReaded.get(0).get("VALUE"));
            }

            // Returning here keeps this scanner result from also being parsed as a ZXing result
            // below.
            return;
        }

        // Vyčtení dat ze skeneru
        if (resultCode == Activity.RESULT_OK && requestCode == 55) {
            // This assumes at least one entry in the list. An empty or missing "data" extra throws
            // here.
            ArrayList<HashMap<String, String>> dataReaded = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");
            getProductByScanner(dataReaded.get(0).get("VALUE"));
        }


        // Barcode z dialogu itemu
        if (requestCode == 49474) {
            // The library only recognises its own request code, 49374. This dialog scan is
            // launched with that code plus 100 (49474), so 100 is subtracted again before parsing.
            // Passing 49474 unchanged would make parseActivityResult return null.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode - 100, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                if (activeItemDialog != null) {
                    activeItemDialog.handleScannedBarcode(scanResult.getContents());
                }
            }

        } else {

            // Barcode
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    // This is a case-insensitive check that the first three characters are "cou".
                    // Shorter strings simply fail the check rather than throw.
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
        try {
            String fixedBarcode = Utils.fixBarcode(barcode);
            // listování formy štítku
            switch (fixedBarcode.substring(0,2).toLowerCase()) {
                case "sl":                                             // SLEVA COB

                    new setLoyaltyOffNextPurchase().execute(fixedBarcode.toLowerCase());

                    break;

                case "lc":                                            // LOYALTY KARTA COB
                    LoyaltyProgramController c = new LoyaltyProgramController(getActivity());
                    c.setOnEventListner(this);
                    // The "lc" prefix is stripped before the loyalty lookup. By contrast, the "sl"
                    // code is passed on with its prefix intact.
                    c.loadBarcode(fixedBarcode.substring(2).toLowerCase());
                    break;

                case "sc": // Zákazník
                    // Pokus load zákazníka
                    if(!CheckBeforeAddDataToCart(true)) { return false; }
                    // The customer is looked up by the full code, including its "sc" prefix.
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
                    // The "se" prefix is stripped, and the rest must parse as an integer PIN.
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
        // The method returns false only when the cart check or the quick save refuses. Not-found
        // codes and caught exceptions still return true.
        return true;
    }

    private void handleDefaultBarcodeScan(String barcode, boolean notFoundDialog) {

        // An order is opened before searching, so a scan that finds nothing still leaves an open
        // order.
        if (order == null) { openOrder(); }
        
        List<BarcodeScanResult> results = new ArrayList<>();
        
        // Hledej itemy podle barcode (včetně REGEXP pro částečné shody)
        String itemWhereQuery = "barcode = ? OR barcode REGEXP ? OR  barcode REGEXP ? OR barcode REGEXP ?";
        List<Object> itemWhereArgs = new ArrayList<>();
        itemWhereArgs.add(Utils.fixBarcode(barcode.trim()));
        itemWhereArgs.add("^"+Utils.fixBarcode(barcode.trim())+".*$");
        itemWhereArgs.add("^.*"+Utils.fixBarcode(barcode.trim())+".*$");
        itemWhereArgs.add("^.*"+Utils.fixBarcode(barcode.trim())+"$");

        // Pokud je zapnutá kontrola SKU, přidej hledání podle SKU
        if (base.isEnableCheckSkuBarcode()) {
            itemWhereQuery = itemWhereQuery + " OR sku = ?";
            itemWhereArgs.add(Utils.fixBarcode(barcode.trim()));
        }

        // Unlike findItemByBarcode, this query does not filter on active, so inactive items are
        // offered too.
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
        
        // More than one hit opens a chooser and exactly one is applied at once. With none, the
        // not-found dialog appears only when the caller asked for it.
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
        // Only active items are returned. If several rows share the barcode, only one is returned.
        return new Select().from(Items.class).where("barcode = ?", barcode).where("active = ?", 1).executeSingle();
    }

    private Customers findCustomerByBarcode(String barcode) {
        return new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
    }

    private Employees findEmployeeByPin(String pin) {
        Employees empl = null;
        try {
            // A PIN that is not a number makes this return null rather than throw. Leading zeros
            // are lost in the conversion, so "0123" matches PIN 123.
            empl = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).executeSingle();
        } catch (java.lang.NumberFormatException e) {

        }
        return empl;
    }

    public void closeOrder(Orders orderFromMainDB) {

        orderFromMainDB.setDate_of_last_changed(System.currentTimeMillis());
        orderFromMainDB.setNeed_send_to_bo(true);

        // The logged-in employee is written only for status 1 or 3, and only when someone is
        // logged in. Otherwise the stored employee is kept.
        if(orderFromMainDB.getStatus() == 1 || orderFromMainDB.getStatus() == 3) {
            if(base.getLoggedEmployee() != null) {
                orderFromMainDB.setEmployee(base.getLoggedEmployee());
            }
        }

        // The order is saved before closeTransaction, so the activity receives the updated
        // timestamp and the need_send_to_bo flag.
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

        // fireOnly is set by fireOrder. While it is true, closing does not clear the cashdesk.
        if(!fireOnly) {
            resetData();
        }
    }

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

    protected void fireOrder() {
        if(order != null && order.hasItemInOrder()) {
            // Firing saves only orders that contain items. An empty or missing order is left as it
            // is.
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



    private void resetData() {
        closeSearch();

        if(order != null) {
            // The delayed restart notice is scheduled only when an order was actually cleared, and
            // it is scheduled before the reference is dropped.
            showSomeMessage();
            order = null;
            ((MainBackofficeActivity) getActivity()).setOrder(null);
        }

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk()); // NASTAVENÍ TITULKU NA ÚPLNÝ START
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The value 0 replaces the stored open order id. commit() writes it synchronously before
        // the rest of the reset runs.
        editor.putLong("pref_open_order_id", 0);
        editor.commit();

        setStateCancelBtn(false);

        if(new Select().from(FloorPlans.class).where("activated=?", true).exists()) {
            btn_save_tablet.setText(getActivity().getResources().getString(R.string.TableMap));
        } else {
            btn_save_tablet.setText(getActivity().getResources().getString(R.string.OpenBills));
        }

        if(getActivity().getResources().getBoolean(R.bool.is_phone) == true) {
            // Phones show only the amount, while tablets append the currency symbol.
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
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
            touchListener.closeVisibleBG(null);
            invoiceListAdapter.setData(dataItemsInInvoice);
            invoiceListAdapter.notifyDataSetChanged();
            // The list was just cleared, so the size passed here is 0.
            touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
            touchListener.setUnClickableRows(dataItemsInInvoice.size());
        } catch (NullPointerException e) {
            Sentry.captureException(e);
        }


        resetCustomerLayout();
        // The same editor is reused after commit(). This second change is written asynchronously
        // by apply().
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

    protected void showSomeMessage() {
        // The check runs 15000 ms after the order is cleared. The dialog appears only when
        // pref_need_sync is above 0.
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



    public void resetCustomerLayout() {
        customer_tablet.setText(getActivity().getResources().getString(R.string.AddCustomer));
        setUiCustomerIcon(null);
        customer_tablet.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0,  R.drawable.baseline_keyboard_arrow_right_24, 0);
        text_container_customer_loyalty.setVisibility(View.GONE);

        ((ImageButton) rootView.findViewById(R.id.container_customer_detach)).setVisibility(View.GONE);
        // The detach button is hidden, and tapping the customer area opens the customer search
        // again.
        container_customer.setOnClickListener(HandlerSearchCustomer);
    }

}
