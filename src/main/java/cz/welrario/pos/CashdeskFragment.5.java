package cz.welrario.pos;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.EposException;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.imin.library.IminSDKManager;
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
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.PosEventLogger;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface,
        BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {
    protected LockScrener lockScrener;

    /**
     * Static, so every instance of this fragment shares the same calculator item.
     */
    protected static ItemsInOrder cashdesk_calc_vio; // Item being entered on the cashdesk calculator
    protected Orders order;

    View.OnClickListener stornoListener;

    protected View rootView = null;
    protected TextView cashdesk_calc_amount;

    /**
     * Walks the whole view tree so that touching any non-text view hides the soft keyboard.
     * Failures are only printed, so a bad view stops the walk silently.
     */
    private void setHideKeyboard(final Context context, View view) {
        try {
            // EditText is skipped so that touching a field does not close its own keyboard. A
            // ScrollView gets no listener, but its children still do through the recursion below.
            if (!(view instanceof EditText) && !(view instanceof ScrollView)) {
                // setOnTouchListener replaces any touch listener a view already had.
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // Returning false leaves the touch unconsumed, so clicks and scrolling
                        // still reach the view.
                        return false;
                    }

                });
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    setHideKeyboard(context, ((ViewGroup) view).getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected PaymentDialog paymentDialog;
    protected FloatingActionMenu orderFab;
    protected TextView cancelReason;
    protected boolean newCalcValue;
    protected Base base;
    protected TabLayout tabLayout;

    protected void setATakeAwayAndGoToPay(JSONObject json) {
        // Set TakeAway
        if (order == null) { return; }
        // executeSingle returns the first activated takeaway table, or null when none exists.
        Tables tables = new Select().from(Tables.class).where("takeaway=?", true).where("activated=?", true).executeSingle();
        // Without a takeaway table, each item is marked takeaway. Otherwise the whole order moves
        // to that table.
        if (tables == null) {
            order.setItemsToTakeaway();
        } else {
            order.setTable(tables);
        }
        // The order view is refreshed before the payment dialog opens, so the dialog sees the
        // takeaway change.
        initViewIII();
        paymentDialog();
    }

    protected void setAllToTakeAway(JSONObject json) {
        if (order == null) { return; }
        Tables tables = new Select().from(Tables.class).where("takeaway=?", true).where("activated=?", true).executeSingle();
        if (tables == null) {
            order.setItemsToTakeaway();
        } else {
            order.setTable(tables);
        }
        initViewIII();
    }

    protected void resetPhoneUI() {
        orderFab.close(true);
        // Phone layout only. A tablet keeps all panels and nothing is switched here.
        if (getResources().getBoolean(R.bool.is_phone) &&
                (order == null || order.getDependentOrder() == null)) {
            // Tab indexes follow the screen codes: 1 selects tab 1, 2 selects tab 2, and any other
            // value selects tab 0 with the calculator.
            switch (base.getDefaultScreen()) {
                case 1: // optional items screen
                    initCashdeskOptionalItem(null);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    tabLayout.getTabAt(1).select();
                    break;
                case 2: // items screen
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                    tabLayout.getTabAt(2).select();
                    break;
                default: // calculator screen
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    tabLayout.getTabAt(0).select();
                    initCashdeskCalc();
                    break;
            }

        } else if (getResources().getBoolean(R.bool.is_phone) &&
                (order != null && order.getDependentOrder() != null)) {
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
        }
    }

    private void printCheckReceipt(){
        if (order == null) return;
        base.PrintCheckInvoice(order);
    }

    /**
     * Runs only when the calculator holds a typed amount; while newCalcValue is still true,
     * nothing is saved and only the FillAmount toast appears. The typed amount becomes one line
     * item under the default product name, which is then paid in full with the payment option
     * whose cloudId matches "payment_id".
     */
    private void quickCalcPayPrint(JSONObject object){
        if (!newCalcValue) {
            // The tax comes from the first tax row with used = 1, so a null is set when no tax is
            // marked used. It is set before CheckBeforeAddDataToCart runs.
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", 1).executeSingle());
            if (!CheckBeforeAddDataToCart(true)) return;
            ((MainBackofficeActivity) getActivity()).beep();
            cashdesk_calc_vio.setName(base.getDefaultProductName());
            // The price is parsed from the calculator display text, not from a stored number.
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            initViewIII();
            // The calculator is reset after the item is saved, since the same static
            // cashdesk_calc_vio would otherwise carry the old values.
            initCashdeskCalc();
            if (order != null) {
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    // Amount and received amount are both the full sum still due, so this path
                    // never records change. For example, 250 due stores 250 as amount and 250 as
                    // received.
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.setEmployee(base.getLoggedEmployee());
                    payment.save();
                    if (payment.getPayment().getCash_tender()) {
                        // The drawer is opened through the iMin SDK and, when an invoice printer
                        // is set, also through the printer. Both fire for cash tenders only.
                        IminSDKManager.opencashBox(getContext());
                        if (MyApplication.getInvoicePrinter() != null) {
                            // Printer I/O runs off the UI thread. A drawer failure is only
                            // reported to Sentry, and the sale is already saved by then.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MyApplication.getInvoicePrinter().openCashDrawer();
                                    } catch (EposException e) {
                                        Sentry.captureException(e);
                                    } catch (IOException e) {
                                        Sentry.captureException(e);
                                    } catch (PrinterHelperException e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // A missing "eet" or "receipt_number" key counts as false here.
                    // printMiniEETReceipt treats the same missing keys as true.
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }
                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }
                // Printing is requested through the order flag; closeOrder receives the saved
                // order with need_print already true.
                order.setNeed_print(true);
                order.save();
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), this.getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    private void quickCalcPayNoPrint(JSONObject object){
        if (!newCalcValue) {
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", 1).executeSingle());
            if (!CheckBeforeAddDataToCart(true)) return;
            ((MainBackofficeActivity) getActivity()).beep();
            cashdesk_calc_vio.setName(base.getDefaultProductName());
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            initViewIII();
            initCashdeskCalc();
            if (order != null) {
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.setEmployee(base.getLoggedEmployee());
                    payment.save();
                    if (payment.getPayment().getCash_tender()) {
                        IminSDKManager.opencashBox(getContext());
                        if (MyApplication.getInvoicePrinter() != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MyApplication.getInvoicePrinter().openCashDrawer();
                                    } catch (EposException e) {
                                        Sentry.captureException(e);
                                    } catch (IOException e) {
                                        Sentry.captureException(e);
                                    } catch (PrinterHelperException e) {
                                        Sentry.captureException(e);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }
                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }
                // Same flow as quickCalcPayPrint, except that need_print is false.
                order.setNeed_print(false);
                // The simplified-EET flag is taken from the Base setting only when nothing is
                // printed and the order still goes to EET. A printed receipt keeps whatever flag
                // the order already had.
                if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                    order.setEet_simplified(base.getEETShortReceipt());
                }
                order.save();
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), this.getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pays the existing order in full, with no calculator step and no employee set on the payment.
     */
    private void printMiniEETReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setDate(System.currentTimeMillis());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                // This path defaults to sending to EET when the key is absent, so a mini receipt
                // is produced unless the caller sends "eet": 0.
                order.setNeed_send_to_eet(true);
            }
            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                // A missing "receipt_number" means an invoice id is requested on this path.
                order.setNeed_Invoice_Id(true);
            }
            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }
            order.save();
            closeOrder(order);
        }
    }

    /**
     * Pays the existing order in full and requests a printed receipt. Missing flag keys count as
     * false.
     */
    private void printReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.setEmployee(base.getLoggedEmployee());
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }
            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }
            order.setNeed_print(true);
            order.save();
            closeOrder(order);
        }
    }

    protected void quickPayment(JSONObject json) {
        if (order != null) {
            try {
                // Unlike the direct-pay paths, only payment options marked used are matched. A
                // matching row that is not used gives a null option, which is still passed to
                // initPayment. Only a missing key shows the ActivePaymentInBackoffice toast.
                PaymentOptions paymentOptions = new Select().from(PaymentOptions.class).where("cloudId = ?", json.getInt("payment_id")).where("used=?", true).executeSingle();
                initPayment(1, paymentOptions);
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.ActivePaymentInBackoffice), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pays the existing order in full without printing. Missing flag keys count as false.
     */
    private void noPrintReceipt(JSONObject object){
        if (order != null) {
            order.setStatus(1);
            Calendar calendar = Calendar.getInstance();
            // This path stamps the paid date itself before the order is closed; the other payment
            // paths in this class leave it to later code.
            order.setDate_of_paid(calendar.getTimeInMillis());
            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.setEmployee(base.getLoggedEmployee());
                payment.save();
                if (payment.getPayment().getCash_tender()) {
                    IminSDKManager.opencashBox(getContext());
                    if (MyApplication.getInvoicePrinter() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MyApplication.getInvoicePrinter().openCashDrawer();
                                } catch (EposException e) {
                                    Sentry.captureException(e);
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                } catch (PrinterHelperException e) {
                                    Sentry.captureException(e);
                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), this.getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }

            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();

            closeOrder(order);
        }
    }

    /**
     * Does nothing when no order is open.
     */
    private void cancelOrder() {
        if (order != null) {
            // A status 0 order is deleted outright, with no reason and no log event, when quick
            // draft cancel is allowed. Every other status goes through the reason dialog.
            if (base.isAllowQuickDraftCancel() && (order.getStatus() == 0)){
                order.delete();
                this.resetData();
                // Returns the customer display to its welcome screen only while its bus is
                // connected.
                if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                    ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().welcome();
                }
            } else {
                MaterialDialog modal = new MaterialDialog.Builder(getActivity())
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.modal_storno, false)
                        .build();
                View dialogLayout = modal.getCustomView();

                Button storno = (Button) dialogLayout.findViewById(R.id.button);
                // Kept in a field so that the reason text can still be read from the dialog's
                // click listener.
                cancelReason = (TextView) dialogLayout.findViewById(R.id.note);

                storno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // With no logged employee, the permission check is skipped and the
                            // cancel goes through directly. An employee without cancel permission
                            // gets the manager PIN dialog instead, and the order is left untouched
                            // here.
                            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null
                                    && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isCancelPermission()) {
                                // Employee without cancel permission needs a manager PIN
                                MaterialDialog customDialog = new MaterialDialog.Builder(getActivity())
                                        .customView(R.layout.manager_pin_layout, false)
                                        .build();
                                lockScrener = new LockScrener(customDialog, stornoListener, getActivity());
                                lockScrener.getLockDialog().show();
                            } else {
                                String temp = cancelReason.getText().toString();
                                JsonObject payload = new JsonObject();
                                // An empty reason is replaced by the CancelBeforePaid text, both
                                // in the payload and in the logged event.
                                payload.addProperty("cancel_reason", temp.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : temp);
                                PosEventLogger.log("order_void_reason", order.getCloudId(), null, null , temp.isEmpty() ? getResources().getString(R.string.CancelBeforePaid) : temp, payload);
                                order.setDate_of_last_changed(System.currentTimeMillis());
                                order.setStatus(4);
                                // The order name takes the typed reason even when it is empty,
                                // while cancel_reason always gets the CancelBeforePaid text.
                                order.setName(temp);
                                order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                                order.save();
                                // Closing must follow the save so that status 4 and the reason are
                                // stored before the order leaves the screen. resetData then clears
                                // the fragment state.
                                closeOrder(order);
                                resetData();
                            }
                        } catch (NullPointerException ignore) {
                        }
                        // Runs in both branches, so the reason dialog is gone even when the PIN
                        // dialog was opened instead.
                        modal.dismiss();
                    }
                });
                modal.show();
            }
        }
    }


}
