package cz.welrario.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpPayment;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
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
import io.sentry.android.core.SentryLogcatAdapter;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Payment screen for one order. It starts the chosen gateway and receives the callbacks of the
 * payment, display and customer components it implements.
 */
public class PaymentDialog extends AppCompatActivity implements
        OrderSplitAdapter.OrderSplitInterface,
        GpTomPay.PayInterface,
        CustomerDisplayBus.CustomerDisplayBusInterface,
        CalcDialog.CalcDialogInterface,
        CustomerController.CustomerControllerInterface,
        NexoPay.NexoPayInterface,
        MPosPay.NexoPayInterface,
        GPEPay.GPEPayInterface,
        CSOBPay.CSOBPayInterface,
        Base.BaseInterface,
        PaymentOptionsAdapter.PaymentOptionsInterface,
        CustomerDialog.CustomerDialogInterface,
        QRPlatbaPay.QRPlatbaInterface,
        TeyaPay.TeyaPayInterface,
        PaymentEventListener {

    protected Base base;

    protected GpTomPay gpTomPay;
    protected Orders order;
    protected GPEPay gpePay;
    protected CSOBPay csobPay;
    protected TeyaPay teyaPay;
    protected CustomerDisplayBus customerDisplayBus;
    protected ComgatePay comgatePay;
    protected CustomerController customerController;
    protected CustomerDialog customerDialog;
    protected MPosPay mPosPay;
    protected SwitchioPayGateway switchioPay;
    protected NexoPay nexoPay;
    protected Activity activity;
    protected ExchangeRates selectedTender;
    protected QRPlatbaPay qrPlatbaPay;

    protected TextView textviewPaymentState;
    protected Button buttonBack;
    protected ImageView buttonBackTop;
    protected Button buttonPrintQrCode;
    protected Button buttonSkip;

    /**
     * This is the amount owed for this payment. The received amount passed to processAction may be
     * higher, and the difference is treated as tip.
     */
    protected double amountToPay = 0;

    /**
     * Set once a terminal transaction for ids 12, 13 or 16 has started. The back buttons check it
     * only for 12 and 13.
     */
    protected Boolean gpeInProcess = false;
    /**
     * Set for cloud ids 15 and 30. It blocks back for 15 and switches back to a cancel
     * confirmation for 30.
     */
    protected Boolean comgateInProcess = false;

    /**
     * Zpracuje platbu zvolenou platební metodou podle jejího cloudId a nastaví
     * posluchače tlačítek obrazovky platby.
     * @param paymentOption Zvolená platební metoda.
     * @param amountToProcess Přijatá částka.
     * @param tipAmount Částka spropitného.
     */
    protected void processAction(final PaymentOptions paymentOption, Double amountToProcess, Double tipAmount) {
        initScreen(4);

        // The customer display is updated only while it is connected. Payment continues without
        // it.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.payment(order, paymentOption, amountToProcess);
        }

        // The cloud id is cast to int and selects the gateway. Cases that return, and early
        // rejections, leave the previous button listeners in place.
        switch ((int) paymentOption.getCloudId()) {
            case 2: {
                PaymentsInOrders paymentsInOrdersCash = new PaymentsInOrders();
                paymentsInOrdersCash.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", paymentOption.getCloudId())
                        .executeSingle());
                // The owed amount and the received amount are stored separately. The tip comes
                // from recountTip, not from the tipAmount parameter.
                paymentsInOrdersCash.setAmount(this.amountToPay);
                paymentsInOrdersCash.setReceivedAmount(amountToProcess);
                paymentsInOrdersCash.setOrder(order);
                paymentsInOrdersCash.setDate(System.currentTimeMillis());
                paymentsInOrdersCash.setCurrency(base.getCurrencyMode());
                paymentsInOrdersCash.setEmployee(base.getLoggedEmployee());
                paymentsInOrdersCash.recountTip();
                paymentsInOrdersCash.save();

                receiptAction(paymentsInOrdersCash, amountToProcess, -1);
                // Returning here skips the button listeners below. They are installed only for
                // cases that break out of the switch.
                return;
            }

            case 5:
                mPosPay.call(amountToProcess);

                if (base.isPaymentCanBeSkip()) {
                    buttonSkip.setVisibility(View.VISIBLE);
                }
                break;

            case 10: // NEXO
                // A sale starts only for a positive total without a dependent order. A refund
                // starts only for a negative total with one. Any other combination, including
                // zero, starts nothing, but the skip button may still appear.
                if((order.getCostTotal() > 0 && order.getDependentOrder() == null)) {
                    nexoPay.standartPayment(order, amountToProcess);
                } else if((order.getCostTotal() < 0 && order.getDependentOrder() != null)) {
                    nexoPay.refundPayment(order, amountToProcess);
                }

                if (base.isPaymentCanBeSkip()) {
                    buttonSkip.setVisibility(View.VISIBLE);
                }
                break;

            case 3:
            case 25: { // QR PLATBA
                PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                paymentsInOrders.setOrder(order);
                paymentsInOrders.setAmount(this.amountToPay);
                paymentsInOrders.setReceivedAmount(amountToProcess);
                paymentsInOrders.setTipAmount(tipAmount);
                // The record is saved before the gateway is called. It gets a fresh random
                // transaction id, status "0" and reversal true. Only the manual skip path below
                // saves reversal false, and refund lookups search for exactly that.
                paymentsInOrders.setTransaction_id(UUID.randomUUID().toString());
                paymentsInOrders.setStatusCode(String.valueOf(0));
                paymentsInOrders.setReversal(true);
                paymentsInOrders.setDate(System.currentTimeMillis());
                paymentsInOrders.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", (int) paymentOption.getCloudId())
                        .executeSingle());
                // The currency is always the CZK rate row, whatever the current currency mode is.
                paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                paymentsInOrders.setEmployee(base.getLoggedEmployee());
                paymentsInOrders.save();

                qrPlatbaPay.standartPayment(paymentsInOrders);

                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.CSOB_PROCESS));
                break;
            }

            case 6: // SUMUP
                // SumUp is used only when the currency mode is numeric code 203 (CZK). Any other
                // currency returns to payment selection with the full owed amount.
                if (base.getCurrencyMode().getCurrency_code() == 203) {
                    // SumUp gets the owed amount as total and the excess as tip. With 250 owed and
                    // 300 received, total is 250 and tip is 50.
                    SumUpPayment payment = SumUpPayment.builder()
                            .total(new BigDecimal(this.amountToPay))
                            .tip(new BigDecimal(amountToProcess - this.amountToPay))
                            .currency(SumUpPayment.Currency.CZK)
                            .title(order.getRealName())
                            .foreignTransactionId(order.getNewUuid())
                            .receiptEmail(order.getCustomer() != null ? order.getCustomer().getEmail() : null)
                            .receiptSMS(order.getCustomer() != null ? order.getCustomer().getContact() : null)
                            .skipSuccessScreen()
                            .build();

                    // The checkout result comes back to this activity with request code 2.
                    SumUpAPI.checkout(this.activity, payment, 2);

                    if (base.isPaymentCanBeSkip()) {
                        buttonSkip.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.OnlyWithCZKYouPayViaSumUp), Toast.LENGTH_LONG).show();
                    // The user goes back to choosing a method for the same owed amount.
                    selectPaymentAction(this.amountToPay);
                }

                break;

            case 7: // Kredit zákazníka
                if (order.getCustomer() == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.PickACustomer), Toast.LENGTH_LONG).show();

                    // The customer dialog is shown only while the activity is alive and its state
                    // is not saved. Otherwise just a warning is logged and the screen stays as is.
                    if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                        customerDialog.show();
                    } else {
                        SentryLogcatAdapter.w("PaymentDialog", "Cannot show customerDialog, state saved or activity finishing");
                    }
                } else {
                    // With a customer set, no payment record is written here. Only the customer's
                    // credit is reloaded.
                    customerController.setModel(order.getCustomer());
                    customerController.reloadCredit();
                }
                break;

            case 12: // ČEKUJ GPE ----------------------------------------------------------------

                final PaymentsInOrders pi = new PaymentsInOrders();
                pi.setOrder(order);
                pi.setAmount(this.amountToPay);
                pi.setReceivedAmount(amountToProcess);
                pi.setTipAmount(tipAmount);
                pi.setStatusCode("0");
                pi.setReversal(true);
                pi.setDate(System.currentTimeMillis());
                pi.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", 12)
                        .executeSingle()
                );
                pi.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                pi.setEmployee(base.getLoggedEmployee());
                pi.save();

                // The flag is set before the gateway starts. From here on, back is refused for ids
                // 12, 13 and 15 and the user must cancel on the terminal.
                gpeInProcess = true;
                gpePay.standartPayment(pi);

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));
                break;

            case 13: // GPB ---------------------------------------------------------------------

                final PaymentsInOrders paymentsInOrdersGPB = new PaymentsInOrders();
                paymentsInOrdersGPB.setOrder(order);
                paymentsInOrdersGPB.setAmount(this.amountToPay);
                paymentsInOrdersGPB.setReceivedAmount(amountToProcess);
                paymentsInOrdersGPB.setTipAmount(tipAmount);
                paymentsInOrdersGPB.setTransaction_id(UUID.randomUUID().toString());
                paymentsInOrdersGPB.setStatusCode("0");
                paymentsInOrdersGPB.setReversal(true);
                paymentsInOrdersGPB.setDate(System.currentTimeMillis());
                paymentsInOrdersGPB.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", 13)
                        .executeSingle()
                );
                paymentsInOrdersGPB.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                paymentsInOrdersGPB.setEmployee(base.getLoggedEmployee());
                paymentsInOrdersGPB.save();

                // Cloud id 13 runs through csobPay but shares the gpeInProcess flag. The back
                // buttons check that flag for ids 12 and 13.
                gpeInProcess = true;
                csobPay.standartPayment(paymentsInOrdersGPB);

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.CSOB_PROCESS));
                break;

            case 15: // Comgate Gateway

                // A zero total is rejected before any record is saved.
                if (order.getCostTotal() == 0) {
                    Toast.makeText(this.activity, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                PaymentsInOrders paymentsInOrdersC = new PaymentsInOrders();
                paymentsInOrdersC.setOrder(order);
                paymentsInOrdersC.setAmount(this.amountToPay);
                paymentsInOrdersC.setReceivedAmount(amountToProcess);
                paymentsInOrdersC.setTipAmount(tipAmount);
                paymentsInOrdersC.setStatusCode("0");
                paymentsInOrdersC.setReversal(true);
                paymentsInOrdersC.setDate(System.currentTimeMillis());
                paymentsInOrdersC.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", 15)
                        .executeSingle());
                paymentsInOrdersC.setCurrency(base.getCurrencyMode());
                paymentsInOrdersC.setEmployee(base.getLoggedEmployee());

                // The currency is checked before save(), so no record is stored without one. A
                // missing currency mode means the data must be synced first.
                if (paymentsInOrdersC.getCurrency() == null) {
                    Toast.makeText(this.activity, R.string.SyncRequiredBeforePayment, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                paymentsInOrdersC.save();
                comgateInProcess = true;

                // The sign of the total picks sale or refund. Zero was rejected above, so exactly
                // one branch runs.
                if ((order.getCostTotal() > 0)) {
                    comgatePay.standartPayment(paymentsInOrdersC);
                } else if ((order.getCostTotal() < 0)) {
                    comgatePay.refundPayment(paymentsInOrdersC);
                }

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));
                break;

            case 16: // GPTOM -------------------------------------------------------------------

                // A GPTom refund needs a dependent order. A total of zero or less without one
                // sends the user back to payment selection.
                if (order.getCostTotal() <= 0 && order.getDependentOrder() == null) {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.ForReturnMoneyStartFullRefundTransaction), Toast.LENGTH_LONG).show();
                    selectPaymentAction(this.amountToPay);
                    return;
                } else if (order.getDependentOrder() != null) {
                    PaymentOptions paymentOptionToFind = new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 16)
                            .executeSingle();

                    // This looks up the earlier GPTom payment of the dependent order whose
                    // reversal flag is 0. Only records saved with reversal false count as
                    // completed payments here. executeSingle takes the first match, so only one
                    // earlier payment is ever refunded.
                    PaymentsInOrders previousPayment = new Select()
                            .from(PaymentsInOrders.class)
                            .where("orders = " + order.getDependentOrder().getId() + " AND reversal = 0")
                            .where("payment = ?", paymentOptionToFind.getId())
                            .executeSingle();

                    // Without an earlier GPTom payment, the flow returns to selection, then breaks
                    // and still installs the button listeners.
                    if (previousPayment == null) {
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.OnlyGPTOMPaymentCanBeProcessed), Toast.LENGTH_LONG).show();
                        selectPaymentAction(this.amountToPay);
                        break;
                    }

                    // Only a full refund may go through. The earlier amount must not exceed the
                    // absolute order total: an earlier 500 against a total of -300 is rejected,
                    // while -500 or -600 passes.
                    if (previousPayment.getAmount() > order.getCostTotal() * -1) {
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.OnlyFullRefundCanBe), Toast.LENGTH_LONG).show();
                        selectPaymentAction(this.amountToPay);
                        return;
                    }

                    final PaymentsInOrders paymentsInOrdersRefund = new PaymentsInOrders();
                    paymentsInOrdersRefund.setOrder(order);
                    // The refund mirrors the earlier payment with negated signs, and received
                    // stays 0. An earlier payment with 520 received and a 20 tip gives amount -520
                    // and tip -20.
                    paymentsInOrdersRefund.setAmount(-previousPayment.getReceivedAmount());
                    paymentsInOrdersRefund.setTipAmount(-previousPayment.getTipAmount());
                    paymentsInOrdersRefund.setReceivedAmount(0);
                    paymentsInOrdersRefund.setStatusCode("0");
                    paymentsInOrdersRefund.setReversal(true);
                    paymentsInOrdersRefund.setDate(System.currentTimeMillis());
                    paymentsInOrdersRefund.setPayment(new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 16)
                            .executeSingle()
                    );
                    paymentsInOrdersRefund.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    paymentsInOrdersRefund.setEmployee(base.getLoggedEmployee());
                    paymentsInOrdersRefund.save();

                    gpeInProcess = true;

                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    // The refund is tied to the original terminal transaction by its id.
                    gpTomPay.standartRefund(paymentsInOrdersRefund, previousPayment.getTransaction_id());
                } else {
                    final PaymentsInOrders pi16 = new PaymentsInOrders();
                    pi16.setOrder(order);
                    pi16.setAmount(this.amountToPay);
                    // For GPTom the tip is what was received beyond the amount owed. With 200 owed
                    // and 230 entered, the tip is 30 and received stays 0.
                    pi16.setTipAmount(amountToProcess - this.amountToPay);
                    pi16.setReceivedAmount(0);
                    pi16.setStatusCode("0");
                    pi16.setReversal(true);
                    pi16.setDate(System.currentTimeMillis());
                    pi16.setPayment(new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 16)
                            .executeSingle()
                    );
                    pi16.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    pi16.setEmployee(base.getLoggedEmployee());
                    pi16.save();

                    gpeInProcess = true;

                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    gpTomPay.standartPayment(pi16);
                }
                break;

            case 30: {
                if (order.getCostTotal() == 0) {
                    Toast.makeText(this.activity, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                if (order.getCostTotal() > 0) {
                    final PaymentsInOrders pi30 = new PaymentsInOrders();
                    pi30.setOrder(order);
                    // Teya sales store amountToProcess as the amount, with no separate tip. The
                    // other gateways store amountToPay and put the difference into the tip.
                    pi30.setAmount(amountToProcess);
                    pi30.setReceivedAmount(0);
                    pi30.setStatusCode("0");
                    pi30.setReversal(true);
                    pi30.setDate(System.currentTimeMillis());
                    pi30.setTransaction_id(UUID.randomUUID().toString());
                    pi30.setPayment(new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 30)
                            .executeSingle());
                    pi30.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    pi30.setEmployee(base.getLoggedEmployee());
                    pi30.save();

                    comgateInProcess = true;
                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    teyaPay.createPayment(pi30);
                } else if (order.getCostTotal() < 0) {
                    PaymentOptions paymentOptionToFind = new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 30)
                            .executeSingle();

                    // A Teya refund needs the cloud id 30 option, a dependent order and an earlier
                    // payment with a transaction id. Missing any of these shows a generic error
                    // and goes back before anything is saved.
                    if (paymentOptionToFind == null || order.getDependentOrder() == null) {
                        Toast.makeText(this.activity, "Chybný příkaz", Toast.LENGTH_LONG).show();
                        backAction();
                        return;
                    }

                    PaymentsInOrders previousPayment = new Select()
                            .from(PaymentsInOrders.class)
                            .where("orders = " + order.getDependentOrder().getId() + " AND reversal = 0")
                            .where("payment = ?", paymentOptionToFind.getId())
                            .executeSingle();

                    if (previousPayment == null || previousPayment.getTransaction_id() == null) {
                        Toast.makeText(this.activity, "Chybný příkaz", Toast.LENGTH_LONG).show();
                        backAction();
                        return;
                    }

                    final PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                    paymentsInOrders.setOrder(order);
                    paymentsInOrders.setAmount(this.amountToPay);
                    paymentsInOrders.setReceivedAmount(0);
                    paymentsInOrders.setStatusCode("0");
                    paymentsInOrders.setReversal(true);
                    paymentsInOrders.setDate(System.currentTimeMillis());
                    paymentsInOrders.setPayment(new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 30)
                            .executeSingle()
                    );
                    paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    paymentsInOrders.setEmployee(base.getLoggedEmployee());
                    paymentsInOrders.save();

                    // Teya reuses comgateInProcess. With it set, back does not block but asks to
                    // cancel on the terminal.
                    comgateInProcess = true;
                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    // The refund references the earlier Teya transaction id. The new record
                    // carries amountToPay, which is negative here.
                    teyaPay.createRefund(paymentsInOrders, previousPayment.getTransaction_id());
                }

                break;
            }

            case 31:
                if (order.getCostTotal() == 0) {
                    Toast.makeText(this.activity, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                PaymentsInOrders paymentsInOrdersSD = new PaymentsInOrders();
                paymentsInOrdersSD.setOrder(order);
                paymentsInOrdersSD.setAmount(this.amountToPay);
                paymentsInOrdersSD.setReceivedAmount(amountToProcess);
                paymentsInOrdersSD.setTipAmount(tipAmount);
                paymentsInOrdersSD.setStatusCode("0");
                paymentsInOrdersSD.setReversal(true);
                paymentsInOrdersSD.setDate(System.currentTimeMillis());
                paymentsInOrdersSD.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", 31)
                        .executeSingle());
                paymentsInOrdersSD.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                paymentsInOrdersSD.setEmployee(base.getLoggedEmployee());
                paymentsInOrdersSD.save();

                // Zero totals were rejected above, so the else branch only handles negative totals
                // as refunds.
                if((order.getCostTotal() > 0)) {
                    switchioPay.createPayment(paymentsInOrdersSD);

                } else {
                    switchioPay.createRefund(paymentsInOrdersSD);
                }
                break;

            default: {
                PaymentsInOrders paymentsInOrdersCash = new PaymentsInOrders();
                paymentsInOrdersCash.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", paymentOption.getCloudId())
                        .executeSingle());
                paymentsInOrdersCash.setAmount(this.amountToPay);
                paymentsInOrdersCash.setReceivedAmount(amountToProcess);
                paymentsInOrdersCash.setTipAmount(tipAmount);
                paymentsInOrdersCash.setOrder(order);
                paymentsInOrdersCash.setDate(System.currentTimeMillis());
                // A chosen tender currency takes precedence over the currency mode. The stored
                // rate falls back to 1.0 when no currency exists or its rate is not positive.
                ExchangeRates selectedCurrency = this.selectedTender != null ? this.selectedTender : base.getCurrencyMode();
                paymentsInOrdersCash.setCurrency(selectedCurrency);
                paymentsInOrdersCash.setExchangeRate(selectedCurrency != null && selectedCurrency.getRate() > 0 ? selectedCurrency.getRate() : 1.0);
                paymentsInOrdersCash.setEmployee(base.getLoggedEmployee());
                paymentsInOrdersCash.save();

                receiptAction(paymentsInOrdersCash, amountToProcess, -1);
                return;
            }
        }

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a terminal transaction for ids 12, 13 or 15 is running, cancelling from
                // the app is refused and the attempt is logged.
                if (((int) paymentOption.getCloudId() == 12 && gpeInProcess)
                        || ((int) paymentOption.getCloudId() == 15 && comgateInProcess)
                        || ((int) paymentOption.getCloudId() == 13 && gpeInProcess)
                ) {
                    PosEventLogger.log("payment_cancel_blocked",
                        order != null ? order.getCloudId() : null, null, null,
                        "Terminal in process, cancel blocked", null);
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                    return;
                }

                // Teya: potvrzovací dialog a zrušení transakce na terminálu
                if ((int) paymentOption.getCloudId() == 30 && comgateInProcess) {
                    new AlertDialog.Builder(activity)
                        .setTitle("Zrušit transakci?")
                        .setMessage("Opravdu chcete zrušit tuto transakci? Platba bude označena jako CANCELLING.")
                        .setPositiveButton("Ano, zrušit", (d, w) -> {
                            // The cancellation is logged with the gateway name before the terminal
                            // is asked to cancel.
                            JsonObject rawJson = new JsonObject();
                            rawJson.addProperty("gateway", "Teya");
                            PosEventLogger.log("payment_cancel_terminal",
                                order != null ? order.getCloudId() : null, null, null,
                                "Teya transaction cancelled by user", rawJson);
                            teyaPay.cancelPayment();
                        })
                        .setNegativeButton("Ne", null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    return;
                }

                backAction();
            }
        });

        buttonPrintQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printPaymentQrCode();
            }
        });

        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For QR payment, skipping is handed to the QR gateway instead of writing a record
                // here.
                if((int) paymentOption.getCloudId() == 3 || (int) paymentOption.getCloudId() == 25){
                    qrPlatbaPay.skip();
                } else {
                    PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                    paymentsInOrders.setPayment(new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", paymentOption.getCloudId())
                            .executeSingle());
                    paymentsInOrders.setAmount(amountToPay);
                    paymentsInOrders.setReceivedAmount(amountToProcess);
                    paymentsInOrders.setOrder(order);
                    // The manual override is the only branch here that saves reversal false. That
                    // makes this record a candidate for later refund lookups, which filter on
                    // reversal = 0.
                    paymentsInOrders.setReversal(false);
                    paymentsInOrders.setDate(System.currentTimeMillis());
                    paymentsInOrders.setCurrency(base.getCurrencyMode());
                    paymentsInOrders.setEmployee(base.getLoggedEmployee());
                    paymentsInOrders.setResponse("Platba byla autorizována ručně");
                    paymentsInOrders.recountTip();
                    paymentsInOrders.save();

                    // Zaznamenání ručního ověření platby
                    JsonObject rawJson = new JsonObject();
                    rawJson.addProperty("gateway", paymentOption != null ? paymentOption.getName() : "unknown");
                    // Each manual authorisation is logged with the order and the received amount.
                    PosEventLogger.log("payment_manual_override",
                        order != null ? order.getCloudId() : null, null, amountToProcess,
                        "Platba byla autorizována ručně", rawJson);

                    receiptAction(paymentsInOrders, amountToProcess, -1);
                }
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the same blocking rules as the lower back button, but nothing is
                // logged from here.
                if (((int) paymentOption.getCloudId() == 12 && gpeInProcess)
                        || ((int) paymentOption.getCloudId() == 15 && comgateInProcess)
                        || ((int) paymentOption.getCloudId() == 13 && gpeInProcess)) {
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                    return;
                }

                // Teya: potvrzovací dialog a zrušení transakce na terminálu
                if ((int) paymentOption.getCloudId() == 30 && comgateInProcess) {
                    new AlertDialog.Builder(activity)
                        .setTitle("Zrušit transakci?")
                        .setMessage("Opravdu chcete zrušit tuto transakci? Platba bude označena jako CANCELLING.")
                        .setPositiveButton("Ano, zrušit", (d, w) -> teyaPay.cancelPayment())
                        .setNegativeButton("Ne", null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    return;
                }

                backAction();
            }
        });
    }
}
