package cz.welrario.pos;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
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
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.utils.CaptureActivityPortrait;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import java.util.ArrayList;

/**
 * This fragment is the cashdesk screen. It receives the callbacks of the item, modifier, variant,
 * loyalty, delivery, table and barcode dialogs.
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

    protected ItemDialog activeItemDialog;
    protected Base base;
    protected LockScrener lockScrener;
    protected Items tempItem;
    protected ArrayList<Items> items = new ArrayList<Items>();
    /**
     * This value prefills the field in editItemBarcode.
     */
    protected String barcode = "";
    /**
     * This is the order being built, or null when none is open.
     */
    protected Orders order;
    View.OnClickListener itemDialogListener;

    protected boolean quickSaveOrder() {
        if (order == null) {
            // NIC NEDELAT
            return true;
        } else {
            // An order with a dependent order is never saved here. The view switches to the orders
            // screen and false is returned, which is the only false result.
            if (order.getDependentOrder() != null) {
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
                return false;
            }

            // An order with a transport option is saved as is, and its status is not touched.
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

            boolean exists = new Select().from(Tables.class).where("activated=?", true).exists();
            boolean exists2 = new Select().from(FloorPlans.class).where("activated=?", true).exists();

            // A table is asked for only when activated tables exist, the order has no table, and
            // its status is neither 2 nor 6. When activated floor plans also exist, the floor plan
            // dialog is used instead of the plain table list.
            if (exists && order.getStatus() != 2 && order.getStatus() != 6 && order.getTable() == null) {
                if (exists2) {
                    // zobrazit nastaveni floor planu
                    initFloorPlanDialog(null, true);
                } else {
                    // zobrazit nastaveni stolu
                    initTableDialog(null, true);
                }
            } else {
                // The name prompt uses the same status and table conditions. Otherwise the order
                // is closed straight away.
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
                                // An empty field keeps the current name, which is also shown as
                                // the hint.
                                if (name_of_order.getText().toString().isEmpty()) {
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

    private void printLastTransaction() {
        // tisk posledni transakce
        Orders order = new Select().from(Orders.class).where("status IN (1,3)").orderBy("date_of_paid DESC").executeSingle();
        if (order != null) {
            // The print flag is set before PrintInvoice is called with the order.
            order.setNeed_print(true);
            base.PrintInvoice(order, true);
        }
    }

    /* rozdělit objednávku */
    private void splitOrder() {
        if (order != null) {
            // The order id is put into the intent before the order is closed and the screen data
            // is reset. The split activity starts last.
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
        if (order != null) {
            // Payment mode 8 is started only when an order is open.
            initPayment(8, null);
        }
    }

    /* Zmeni jmeno objednavky */
    private void changeNameOfOrder() {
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

                        // On phones the title is only the order name. On tablets the cashdesk
                        // title is appended, for example "Table 4 - " followed by that title.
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
            // A null order throws here, before the dialog is shown. The outer catch then turns
            // that into the CreateAOrder toast.
            name_of_order.setHint(order.getName());

            modal_name.show();
        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CreateAOrder), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void BarcodeNotFoundCreateItem(String text) {
        try {
            // The middle pattern already matches any barcode containing the code, so prefix and
            // suffix matches are covered by it too. For code "123", the barcode "9912300"
            // qualifies through "^.*123.*$". executeSingle returns only one of possibly several
            // active matches.
            Items found = new Select().from(Items.class)
                    .where("barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?",
                            Utils.fixBarcode(text.trim()),
                            "^" + Utils.fixBarcode(text.trim()) + ".*$",
                            "^.*" + Utils.fixBarcode(text.trim()) + ".*$",
                            "^.*" + Utils.fixBarcode(text.trim()) + "$")
                    .where("active = ?", 1)
                    .executeSingle();

            // The lookup uses the trimmed text, but a new item gets the barcode exactly as passed
            // in.
            if (found == null) {
                Items newItem = new Items();
                newItem.setBarcode(text);
                itemDialog(newItem);
            } else {
                addVariantToOrder(found, 1.0, null, null, true);
            }
        } catch (SQLiteException e) {
            // A database error is reported to Sentry only, and no dialog opens.
            Sentry.captureException(e);
        }
    }

    @Override
    public void BarcodeNotFoundCreateCustomer(String text) {
        Intent intent = new Intent(getActivity(), SearchCustomers.class);
        intent.putExtra("barcode", text);
        getActivity().startActivity(intent);
    }

    public void itemDialog(Items tempItem) {
        // The manager PIN is needed only when a logged employee exists, is not in group 1, and has
        // none of the edit-item, admin, warehouse or manager rights. With no logged employee, the
        // item dialog opens directly.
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
                // The reference is held only while the dialog is open and is dropped once an item
                // is saved.
                activeItemDialog = null;
                showItemSavedSnackbar(savedItem, base);
            });
            dialog.setScanListener(() -> startRecipeScan());
            activeItemDialog = dialog;
            dialog.show();
        }
    }

    private void startRecipeScan() {
        // This branch checks the manufacturer string, while loadBarcodeFromCamera asks
        // base.hasSunmiScanner().
        if (Build.MANUFACTURER.equals("SUNMI")) {
            Intent scanner = new Intent("com.summi.scan");
            scanner.setPackage("com.sunmi.sunmiqrcodescanner");
            scanner.putExtra("IS_SHOW_SETTING", false);
            scanner.putExtra("IDENTIFY_MORE_CODE", false);
            // Request code 155 keeps this recipe scan apart from the barcode scan started with 55.
            startActivityForResult(scanner, 155);
        } else {
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
            scanIntegrator.setOrientationLocked(true);
            // The request code is set explicitly so the result of this scan can be told apart from
            // other scanner results.
            scanIntegrator.setRequestCode(49474);
            scanIntegrator.initiateScan();
        }
    }

    private void showItemSavedSnackbar(final Items savedItem, final Base base) {
        View view = getActivity().findViewById(R.id.snackbarPosition);
        // Without the snackbar anchor view, nothing is shown.
        if (view == null) {
            return;
        }

        String itemBarcode = savedItem.getBarcode();
        boolean hasBarcode = itemBarcode != null && !itemBarcode.isEmpty();
        boolean hasPrinter = MyApplication.getInvoicePrinter() != null;

        // Label printing is offered only when the saved item has a non-empty barcode and an
        // invoice printer is set. Otherwise a short snackbar is shown.
        if (hasBarcode && hasPrinter) {
            // nabidnout tisk stitku ulozene polozky
            Snackbar.make(view, R.string.ItemSaved, Snackbar.LENGTH_LONG).setAction(R.string.Print, clicked -> {
                // The printer is read again at click time, because it may be gone by the time the
                // snackbar action is pressed.
                PrintersHelper invoicePrinter = MyApplication.getInvoicePrinter();
                if (invoicePrinter != null) {
                    invoicePrinter.printItemLabel(savedItem, 1, base);
                }
            }).show();
        } else {
            Snackbar.make(view, R.string.ItemSaved, Snackbar.LENGTH_SHORT).show();
        }
    }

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
                // This uses the same four-way match as BarcodeNotFoundCreateItem, so the item
                // opened may only contain the typed code rather than equal it.
                Items found = new Select().from(Items.class)
                        .where("barcode = ? OR barcode REGEXP ? OR barcode REGEXP ? OR barcode REGEXP ?",
                                Utils.fixBarcode(code),
                                "^" + Utils.fixBarcode(code) + ".*$",
                                "^.*" + Utils.fixBarcode(code) + ".*$",
                                "^.*" + Utils.fixBarcode(code) + "$")
                        .where("active = ?", 1)
                        .executeSingle();

                // Unlike handWriteBarcode, the dialog stays open on a miss and shows an error on
                // the field.
                if (found != null) {
                    itemDialog(found);
                    modal_name.dismiss();
                } else {
                    name_of_order.setError(getResources().getString(R.string.barcodeNotFound));
                }
            }
        });

        // The field is prefilled from the barcode field.
        name_of_order.setText(barcode);
        name_of_order.setHint("");

        modal_name.show();
    }

    /* Zadat barcode rucne klavesnici */
    private void handWriteBarcode(String text) {
        String displegMesage = getActivity().getResources().getString(R.string.BarcodeNotFound);

        // An empty text means manual entry, not a failed scan, so the title asks for a barcode.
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

                        // The new item starts empty. The typed text is not carried into it.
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
                    // The text goes to barcodeCheck untrimmed. The dialog closes whether or not a
                    // match was found.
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

    private void loadBarcodeFromCamera() {
        // Request code 55 marks this scan's result as coming from the Sunmi scanner app.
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
            startActivityForResult(scanner, 55);
        } else {
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());

            // Phones use the portrait capture activity and larger screens use the default one,
            // with the orientation locked in both cases.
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

    private void addDiscountOnOrder() {
        // The dialog opens only for an existing order that CheckBeforeAddDataToCart(false)
        // accepts.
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
                    // The discount can be applied only while the trimmed text is numeric.
                    positive.setEnabled(Utils.isNumeric(charSequence.toString().trim()));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer discount = Integer.valueOf(percentage.getText().toString().trim());

                    // With no logged employee there is no limit check. Over the limit, the attempt
                    // is logged and refused, and the dialog stays open. For example, with a limit
                    // of 20 and a request of 25, the event carries employee_limit 20 and
                    // requested_discount 25, the toast ends in "20%", and the order discount is
                    // left as it was.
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

                    // A blank reason falls back to the generic Discount label.
                    if (TextUtils.isEmpty(name.getText().toString().trim())) {
                        order.setDiscount_reason(getResources().getString(R.string.Discount));
                    } else {
                        order.setDiscount_reason(String.valueOf(name.getText().toString().trim()));
                    }

                    order.setDiscount(discount.intValue());
                    // A discount typed by hand replaces any predefined one, so the discount id is
                    // cleared.
                    order.setDiscount_id(null);

                    // The customer display is updated only while it is connected.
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
                    // Removing the discount goes through clearAutomaticDiscount and then refreshes
                    // the same views as adding one.
                    order.clearAutomaticDiscount();

                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().discount(order);
                    }

                    initViewIII();
                    dialog_discout.dismiss();
                }

            });

            dialog_discout.show();

            // The positive button starts disabled after show. It is enabled again only when a
            // discount above zero is prefilled, or when the percentage field holds numeric text.
            positive.setEnabled(false);

            // An existing discount above zero is shown for editing, together with its reason.
            if (Utils.isNumeric(String.valueOf(order.getDiscount())) && order.getDiscount() > 0.0) {
                percentage.setText(String.valueOf(order.getDiscount()));
                positive.setEnabled(true);
            }

            if (!TextUtils.isEmpty(order.getDiscount_reason())) {
                name.setText(String.valueOf(order.getDiscount_reason()));
            }
        }
    }
}
