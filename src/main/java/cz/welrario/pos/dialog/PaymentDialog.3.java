package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.imin.library.IminSDKManager;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.CSOBPay;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.MPosPay;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.payment.QRPlatbaPay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.PosEventLogger;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import java.util.Calendar;

public class PaymentDialog extends AppCompatActivity implements
        OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface,
        CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface,
        CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface,
        MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface,
        Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface,
        CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface,
        TeyaPay.TeyaPayInterface, PaymentEventListener {

    protected Context context;
    protected Activity activity;

    protected Base base;

    protected Orders order;
    protected Orders tempOrder;

    protected Button buttonBack;
    protected ImageView buttonBackTop;
    protected Button buttonNextPayment;
    protected Button buttonContinue;
    protected Button buttonPaymentFinish;
    protected Button buttonSkip;

    protected TextView textviewHeader;
    protected TextView textviewPaymentState;
    protected TextView textviewReturnText;
    protected TextView textviewReturnAdditionalText;

    protected double amountToPay = 0;
    protected Boolean gpeInProcess;

    protected ImageView animationDone;
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    protected CustomerDisplayBus customerDisplayBus;

    protected LinearLayout wrapperPaymentFinish;
    protected CheckBox checkboxPrintReceipt;
    protected CheckBox checkboxPrintCustomerBon;
    protected CheckBox checkBoxAsEETTransation;
    protected CheckBox checkboxMailReceipt;
    protected FrameLayout wrapperCustomerBon;

    protected int splitAmount = 1;
    protected double amountToSplit;

    protected CustomerDialog customerDialog;
    protected CSOBPay csobPay;
    protected ComgatePay comgatePay;
    protected boolean transactionClosed = false;
    protected boolean stopAutoClick = false;
    protected SwitchioPayGateway switchioPay;

    /**
     * Shows the result of a recorded payment. orders may be null, in which case only Paid or
     * Returned is shown. returnAmount is used only by the back buttons.
     */
    protected void receiptAction(PaymentsInOrders orders, double received, double returnAmount) {
        initScreen(5);
        // Reset on every result screen, so a touch on an earlier screen does not suppress
        // auto-confirm here.
        stopAutoClick = false;
        if (orders != null) {
            order.setPayment_option(orders.getPayment());
            order.save();
        }

        // The drawer opens only for cash-tender payments. The invoice printer call runs on a
        // worker thread, and any failure is reported to Sentry and shown as a toast.
        if (orders != null && orders.getPayment() != null && orders.getPayment().getCash_tender()) {
            IminSDKManager.opencashBox(getApplicationContext());
            if (MyApplication.getInvoicePrinter() != null){
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MyApplication.getInvoicePrinter().openCashDrawer();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            // Toasts must be shown from the UI thread, not the printer thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Chyba v připojení tiskárny " + MyApplication.getInvoicePrinter().getPrinter().getPrinter_name(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        }
        textviewReturnText.setText("");
        textviewReturnAdditionalText.setText("");
        textviewHeader.setText(formatReceivedInPaymentCurrency(orders, received));

        Drawable drawable = animationDone.getDrawable();

        // Both the compat and the framework animated vector are started; any other drawable stays
        // static.
        if(drawable instanceof AnimatedVectorDrawableCompat){
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        }else if(drawable instanceof AnimatedVectorDrawable){
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        if (orders != null && orders.getPayment().getCash_tender() && orders.getReturnAmount() > 0) {
            textviewReturnText.setText(base.showMoneyNice(orders.getReturnAmount()) + " vrátit");
            textviewReturnAdditionalText.setText("z " + formatReceivedInPaymentCurrency(orders, received) );
        } else {
            if (orders != null && orders.getPayment().getCash_tender()) {
                // A dependent order is shown as returned rather than paid.
                textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
                textviewReturnAdditionalText.setText(formatReceivedInPaymentCurrency(orders, received));
            } else if (orders != null) {
                textviewReturnText.setText(activity.getResources().getString(R.string.APPROVED));
                // A negative received amount marks money going back to the customer.
                if (received < 0) {
                    textviewReturnAdditionalText.setText("Vráceno " + formatReceivedInPaymentCurrency(orders, received));
                } else {
                    textviewReturnAdditionalText.setText("Zaplaceno " + formatReceivedInPaymentCurrency(orders, received));
                }
                // A required card signature replaces both texts and relabels the back button. It
                // also blocks the auto-confirm below.
                if(orders.isNeedSign()){
                    textviewReturnAdditionalText.setText(context.getResources().getString(R.string.ACTION_RECEIPT_NEED_SIGN));
                    textviewReturnAdditionalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textviewReturnText.setText(activity.getResources().getString(R.string.NEED_CARD_SIGN));
                    buttonBack.setText(context.getResources().getString(R.string.SignatureNotAgree));
                }

            } else {
                textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
            }
        }

        // This runs after all texts are final so the customer display mirrors exactly what the
        // cashier sees.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.paymentReceive(order, textviewReturnText.getText().toString(), textviewReturnAdditionalText.getText().toString());
        }

        // A fully paid order gets the receipt options and the finish path. A partly paid order
        // only offers another payment or leaving.
        if (order.isPayed()) {
            wrapperPaymentFinish.setVisibility(View.VISIBLE);

            checkboxPrintReceipt.setChecked(order.isNeed_print());
            checkboxMailReceipt.setChecked(order.isNeed_send_email());

            checkBoxAsEETTransation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    order.setNeed_send_to_eet(b);
                }
            });

            // The customer order ticket is offered only when receipts carry the order number and
            // no receipt is printed. Its default comes from base.isDefaultCustomerBon().
            final boolean hasOrderNumber = base.printLastOrderNumberOnReceipt();
            if (hasOrderNumber && !order.isNeed_print()) {
                wrapperCustomerBon.setVisibility(View.VISIBLE);
                boolean needPrint = base.isDefaultCustomerBon();
                checkboxPrintCustomerBon.setChecked(needPrint);
                order.setNeed_print_order_ticket(needPrint);
            }

            checkboxPrintReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    order.setNeed_print(b);
                    if (hasOrderNumber) {
                        // A printed receipt and a customer ticket are exclusive. Checking print
                        // hides the ticket option and clears its flag.
                        wrapperCustomerBon.setVisibility(!b? View.VISIBLE: View.GONE);
                        if (b) {
                            checkboxPrintCustomerBon.setChecked(false);
                            order.setNeed_print_order_ticket(false);
                        }
                    }
                }
            });

            checkboxPrintCustomerBon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    order.setNeed_print_order_ticket(b);
                }
            });

            checkboxMailReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    if (b) {
                        // Without a customer e-mail, the flag is not set here; the customer dialog
                        // is opened instead. The dialog is only shown while the activity can still
                        // commit fragment transactions.
                        if (order.getCustomer() == null || order.getCustomer().getEmail().isEmpty()) {
                            if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                                customerDialog.show();
                            } else {
                                SentryLogcatAdapter.w("PaymentDialog", "Cannot show customerDialog, state saved or activity finishing");
                            }
                        } else {
                            order.setNeed_send_email(true);
                            order.save();
                            order.getCustomer().setEmailReceiptPreference(true);
                            order.getCustomer().save();
                        }
                    } else {
                        order.setNeed_send_email(false);
                        order.save();
                        if (order.getCustomer() != null) {
                            order.getCustomer().setEmailReceiptPreference(false);
                            order.getCustomer().save();
                        }
                    }
                }
            });

            // A non-null tempOrder holds the rest of a split order still to be paid. In that case
            // the order is closed through mainActivity instead of returning a result.
            if (tempOrder == null) {
                buttonPaymentFinish.setVisibility(View.VISIBLE);

                // Auto-confirm is armed only when no signature is required. It fires after
                // base.getDoneTransactionAutoClick() milliseconds unless a checkbox or back button
                // has set stopAutoClick first.
                if (orders != null && !orders.isNeedSign()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!stopAutoClick) {
                                buttonPaymentFinish.performClick();
                            }
                        }
                    }, base.getDoneTransactionAutoClick());
                }

                buttonPaymentFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Detect double close / auto-click conflicts
                        if (transactionClosed) {
                            SentryLogcatAdapter.w("PaymentDialog", "Transaction already closed, ignoring duplicate click");
                            return;
                        }
                        // The flag is set before any work, so a manual click racing the delayed
                        // auto-click closes the order only once.
                        transactionClosed = true;

                        JsonObject data = new JsonObject();
                        data.addProperty("gateway", orders != null && orders.getPayment() != null ? orders.getPayment().getName() : "unknown");
                        data.addProperty("transaction_id", orders != null ? orders.getTransaction_id() : "");
                        data.addProperty("auto_click", !stopAutoClick);
                        PosEventLogger.log("payment_confirmed",
                            order != null ? order.getCloudId() : null, null,
                            orders != null ? orders.getAmount() : null,
                            stopAutoClick ? "Manual confirm" : "Auto-click confirm",
                            data);

                        if (orders != null) {
                            order.setPayment_option(orders.getPayment());
                        }
                        // Status 1 closes a normal order and status 3 a dependent one. The same
                        // rule is repeated in both split handlers.
                        if (order.getDependentOrder() == null) {
                            order.setStatus(1);
                        } else {
                            order.setStatus(3);
                        }
                        // One timestamp is used for both paid and last-changed times so they match
                        // exactly.
                        Calendar c = Calendar.getInstance();
                        order.setDate_of_paid(c.getTimeInMillis());
                        order.setNeed_send_to_bo(true);

                        order.setDate_of_last_changed(c.getTimeInMillis());
                        // The simplified EET form is applied only when no printed receipt is
                        // requested and the order still goes to EET.
                        if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                            order.setEet_simplified(base.getEETShortReceipt());
                        }

                        if (base.getLoggedEmployee() != null) {
                            order.setEmployee(base.getLoggedEmployee());
                        }
                        order.save();

                        // RESULT_OK tells the caller that the order was paid and saved.
                        setResult(RESULT_OK, null);

                        finish();
                    }
                });
            } else {
                buttonNextPayment.setVisibility(View.VISIBLE);
                buttonContinue.setVisibility(View.VISIBLE);
                // The current part is saved and closed with the current shift. Then tempOrder
                // becomes the active order and the split flow restarts for it.
                buttonNextPayment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (orders != null) {
                            order.setPayment_option(orders.getPayment());
                        }
                        order.setShift(MyApplication.mainActivity.getCurrentShift());
                        if (order.getDependentOrder() == null) {
                            order.setStatus(1);
                        } else {
                            order.setStatus(3);
                        }
                        Calendar c = Calendar.getInstance();
                        order.setDate_of_paid(c.getTimeInMillis());
                        order.setNeed_send_to_bo(true);

                        order.setDate_of_last_changed(c.getTimeInMillis());
                        if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                            order.setEet_simplified(base.getEETShortReceipt());
                        }

                        if (base.getLoggedEmployee() != null) {
                            order.setEmployee(base.getLoggedEmployee());
                        }
                        order.save();
                        MyApplication.mainActivity.closeTransaction(order);
                        order = tempOrder;
                        tempOrder = null;
                        splitOrderAction();
                    }
                });

                // Closes the current part and leaves. The remaining tempOrder is not processed
                // here.
                buttonContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (orders != null) {
                            order.setPayment_option(orders.getPayment());
                        }
                        order.setShift(MyApplication.mainActivity.getCurrentShift());
                        if (order.getDependentOrder() == null) {
                            order.setStatus(1);
                        } else {
                            order.setStatus(3);
                        }
                        Calendar c = Calendar.getInstance();
                        order.setDate_of_paid(c.getTimeInMillis());
                        order.setNeed_send_to_bo(true);

                        order.setDate_of_last_changed(c.getTimeInMillis());
                        if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                            order.setEet_simplified(base.getEETShortReceipt());
                        }

                        if (base.getLoggedEmployee() != null) {
                            order.setEmployee(base.getLoggedEmployee());
                        }
                        order.save();
                        MyApplication.mainActivity.closeTransaction(order);
                        order = tempOrder;
                        tempOrder = null;
                        finish();
                    }
                });
            }
        } else {
            wrapperPaymentFinish.setVisibility(View.GONE);
            buttonNextPayment.setVisibility(View.VISIBLE);
            buttonContinue.setVisibility(View.VISIBLE);
            buttonNextPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With one or two parts the whole remaining amount is offered. Otherwise each
                    // payment is an equal share, e.g. amountToSplit 900 with splitAmount 3 offers
                    // 300.
                    if (splitAmount == 1 || splitAmount == 2) {
                        selectPaymentAction(order.getNeedAmountToPaid());
                    } else {
                        selectPaymentAction(amountToSplit / splitAmount);
                    }
                }
            });

            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        buttonBack.setText(context.getResources().getString(R.string.CancelPayment));

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAutoClick = true;
                confirmReceiptActionBack(returnAmount, orders);
            }
        });
        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAutoClick = true;
                confirmReceiptActionBack(returnAmount, orders);
            }
        });
    }

    /**
     * The id list here must match the immediate-delete list in receiptActionBack. Ids on that
     * list, cash, null orders and the -2 marker go straight through without a confirmation dialog.
     */
    protected void confirmReceiptActionBack(double returnAmount, PaymentsInOrders orders) {
        // Non-cash payments outside the listed gateways ask for confirmation before cancelling
        boolean needsConfirmation = orders != null
            && !orders.getPayment().getCash_tender()
            && orders.getPayment().getCloudId() != 3
            && orders.getPayment().getCloudId() != 4
            && orders.getPayment().getCloudId() != 27
            && orders.getPayment().getCloudId() != 2
            && orders.getPayment().getCloudId() != 22
            && orders.getPayment().getCloudId() != 29
            && returnAmount != -2;

        if (needsConfirmation) {
            // Logging happens only on Yes; choosing No leaves the payment row untouched.
            new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.CancelCardPaymentConfirmTitle))
                .content(getResources().getString(R.string.CancelCardPaymentConfirmMessage))
                .positiveText(getResources().getString(R.string.Yes))
                .negativeText(getResources().getString(R.string.No))
                .onPositive((dialog, which) -> {
                    JsonObject data = new JsonObject();
                    data.addProperty("gateway", orders != null && orders.getPayment() != null ? orders.getPayment().getName() : "unknown");
                    data.addProperty("transaction_id", orders != null ? orders.getTransaction_id() : "");
                    data.addProperty("auth_code", orders != null ? orders.getAuthorization_code() : "");
                    PosEventLogger.log("payment_cancel_confirmed",
                        order != null ? order.getCloudId() : null, null,
                        orders != null ? orders.getAmount() : null,
                        "User confirmed card payment cancellation", data);
                    receiptActionBack(returnAmount, orders);
                })
                .show();
        } else {
            receiptActionBack(returnAmount, orders);
        }
    }

    protected void receiptActionBack(double returnAmount, PaymentsInOrders orders) {
        if (orders != null) {
            // A returnAmount of -2 is a marker from the caller. The payment row is dropped and
            // payment selection reopens for amountToPay, whatever the gateway.
            if (returnAmount == -2) {
                orders.delete();
                selectPaymentAction(amountToPay);
            } else {
                // For cash and these gateway ids, cancelling only deletes the local payment row;
                // no reversal request is sent. This list mirrors the one in
                // confirmReceiptActionBack.
                if ((orders.getPayment().getCash_tender() || orders.getPayment().getCloudId() == 3 ||
                        orders.getPayment().getCloudId() == 4 || orders.getPayment().getCloudId() == 27 ||
                        orders.getPayment().getCloudId() == 2 || orders.getPayment().getCloudId() == 22 || orders.getPayment().getCloudId() == 29)) {
                    orders.delete();
                    selectPaymentAction(amountToPay);
                } else if (orders.isNeedSign() || orders.getPayment().getCloudId() == 31 || orders.getPayment().getCloudId() == 15) {
                    reversalAction(orders);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.NonCashPaymentNotReturn), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * The parameter is a payment row and shadows the order field. Ids other than 13, 15 and 31
     * only show a toast. From receiptActionBack, id 13 reaches this switch only when the row needs
     * a signature.
     */
    protected void reversalAction(PaymentsInOrders order) {
        initScreen(4);
        switch ((int) order.getPayment().getCloudId()) {
            case 13:
                // The row is zeroed, flagged as a reversal and saved before the request goes out.
                // Tip and signature are cleared as well, and the date is reset to now.
                order.setReversal(true);
                order.setReceivedAmount(0.0);
                order.needSign(false);
                order.setTipAmount(0.0);
                order.setAmount(0.0);
                order.setDate(System.currentTimeMillis());
                order.save();
                gpeInProcess = true;
                csobPay.reversalPayment(order);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            case 15:
                // Comgate and Switchio reuse the CSOB reversal status text.
                comgatePay.createLastReversal(order);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            case 31:
                switchioPay.createLastReversal(order);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            default:
                Toast.makeText(activity, getResources().getString(R.string.NonCashPaymentNotReturn), Toast.LENGTH_LONG).show();
                break;
        }

    }

}
