package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.PrintersHelper;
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
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.MPosPay;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.payment.QRPlatbaPay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import java.util.Locale;
import java.util.Set;

/**
 * Payment screen that receives result callbacks from each payment provider. It records the outcome
 * as PaymentsInOrders and mirrors the state to the status texts and the customer display.
 */
public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface,CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {

    protected Base base;
    protected Activity activity;
    protected Button buttonSkip;
    protected Button buttonPrintQrCode;
    protected TextView textviewPaymentState;
    protected TextView textviewPaymentResponseAdditionalInfo;
    protected ImageView paymentQrCode;
    /**
     * Amount requested for the current payment. It stays 0 until it is set.
     */
    protected double amountToPay = 0;
    /**
     * Value 3 makes formatAmountInTender use the selected tender's currency.
     */
    protected int selectScreen = 1;
    protected Orders order;
    protected ExchangeRates selectedTender;
    protected CustomerDisplayBus customerDisplayBus;
    protected QRPlatbaPay qrPlatbaPay;
    protected Bitmap currentQrPaymentBitmap; // Aktuální QR kód pro tisk
    protected SwitchioPayGateway switchioPay;

    @Override
    public void GPEResponse(PaymentsInOrders paymentsInOrders) {
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");
        // status codes 000-010 mean an approved payment
        boolean approved = false;
        String message = activity.getResources().getString(R.string.gpe_error_message_general);
        switch (paymentsInOrders.getStatusCode()) {
            case "000":
            case "001":
            case "002":
            case "003":
            case "004":
            case "005":
            case "006":
            case "007":
            case "008":
            case "009":
            case "010":
                approved = true;
                break;
            case "050":
                message = activity.getResources().getString(R.string.gpe_error_message_050);
                break;
            case "051":
                message = activity.getResources().getString(R.string.gpe_error_message_051);
                break;
            case "053":
                message = activity.getResources().getString(R.string.gpe_error_message_053);
                break;
            case "055":
                message = activity.getResources().getString(R.string.gpe_error_message_055);
                break;
            case "056":
                message = activity.getResources().getString(R.string.gpe_error_message_056);
                break;
            case "060":
                message = activity.getResources().getString(R.string.gpe_error_message_060);
                break;
            case "061":
                message = activity.getResources().getString(R.string.gpe_error_message_061);
                break;
            case "062":
                message = activity.getResources().getString(R.string.gpe_error_message_062);
                break;
            case "063":
                message = activity.getResources().getString(R.string.gpe_error_message_063);
                break;
            case "070":
                message = activity.getResources().getString(R.string.gpe_error_message_070);
                break;
            case "071":
                message = activity.getResources().getString(R.string.gpe_error_message_071);
                break;
            case "080":
                message = activity.getResources().getString(R.string.gpe_error_message_080);
                break;
            case "100":
                message = activity.getResources().getString(R.string.gpe_error_message_100);
                break;
            case "101":
                message = activity.getResources().getString(R.string.gpe_error_message_101);
                break;
            case "103":
                message = activity.getResources().getString(R.string.gpe_error_message_103);
                break;
            case "106":
                message = activity.getResources().getString(R.string.gpe_error_message_106);
                break;
            case "107":
                message = activity.getResources().getString(R.string.gpe_error_message_107);
                break;
            case "108":
                message = activity.getResources().getString(R.string.gpe_error_message_108);
                break;
            case "110":
                message = activity.getResources().getString(R.string.gpe_error_message_110);
                break;
            case "160":
                message = activity.getResources().getString(R.string.gpe_error_message_160);
                break;
            case "161":
                message = activity.getResources().getString(R.string.gpe_error_message_161);
                break;
            case "200":
                message = activity.getResources().getString(R.string.gpe_error_message_200);
                break;
            case "360":
                message = activity.getResources().getString(R.string.gpe_error_message_360);
                break;
            case "500":
                message = activity.getResources().getString(R.string.gpe_error_message_500);
                break;
            // Only codes not listed above are reported to Sentry. Listed failure codes just get
            // their own message.
            default:
                message = activity.getResources().getString(R.string.gpe_error_message_general);
                // The code is appended without a separator, e.g. "GPE failure999".
                Sentry.captureMessage("GPE failure"+paymentsInOrders.getStatusCode());
                break;
        }

        // Approved with a positive received amount is kept as a real payment and goes to the
        // receipt. Approved with zero or less is flagged as a reversal, and payment selection
        // reopens for the order's remaining amount.
        if (approved && paymentsInOrders.getReceivedAmount() > 0){
            paymentsInOrders.setReversal(false);
            paymentsInOrders.save();
            receiptAction(paymentsInOrders, paymentsInOrders.getReceivedAmount(), -1);
        }else if (approved){
            paymentsInOrders.setReversal(true);
            paymentsInOrders.save();
            selectPaymentAction(order.getNeedAmountToPaid());
        }else {
            paymentsInOrders.setReversal(true);
            paymentsInOrders.setReceivedAmount(0);
            paymentsInOrders.save();
            textviewPaymentState.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setText("");
            textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_FAILURE));
            PaymentFailure(message, paymentsInOrders);
        }

    }

    @Override
    public void AdditionalMessage(String s) {
        // When the extra message is similar to the main state text, the second line is hidden so
        // the same text is not shown twice.
        if (Utils.checkSimilarText(textviewPaymentState.getText().toString(), s)){
            textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
        }else {
            textviewPaymentResponseAdditionalInfo.setText(s);
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void MessageForCustomer(String s) {
        // Messages are dropped when the customer display is not connected; nothing is queued for
        // later.
        if (customerDisplayBus.isConnected()){
            customerDisplayBus.updatePaymentCustomerMessage(s);
        }
    }

    @Override
    public void ShowQrCode(Bitmap bitmap) {
        paymentQrCode.setVisibility(View.VISIBLE);
        paymentQrCode.setImageBitmap(bitmap);
        // Each new code replaces the stored one, so printing always uses the latest code shown.
        currentQrPaymentBitmap = bitmap;

        // Zobrazit tlačítko pro tisk QR kódu
        if (buttonPrintQrCode != null) {
            buttonPrintQrCode.setVisibility(View.VISIBLE);
        }

        // Zobrazit platbu vázaný qr kód na zákaznickém displeji
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.showPaymentQrCode(bitmap);
        }
    }

    /**
     * Vytiskne aktuální QR kód pro platbu
     */
    private void printPaymentQrCode() {
        // Nothing can be printed until ShowQrCode has supplied a bitmap.
        if (currentQrPaymentBitmap == null) {
            return;
        }

        PrintersHelper printer = MyApplication.getInvoicePrinter();
        if (printer == null) {
            android.widget.Toast.makeText(activity, "Tiskárna není dostupná", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // These values are captured on the UI thread before the worker starts, so a newer QR code
        // or amount cannot change a print already in progress. qrPayment is null when there is no
        // QR payment object.
        final android.graphics.Bitmap qrBitmap = currentQrPaymentBitmap;
        final double amount = amountToPay;
        final cz.welrario.pos.models.PaymentsInOrders qrPayment = (qrPlatbaPay != null) ? qrPlatbaPay.getPayment() : null;

        // Printing runs off the UI thread. A failure is sent to Sentry, and its toast is posted
        // back to the UI thread because a Toast must be shown there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printer.printQrPaymentReceipt(qrPayment, qrBitmap, amount, base);
                } catch (Exception e) {
                    io.sentry.Sentry.captureException(e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            android.widget.Toast.makeText(activity, "Chyba tisku QR kódu", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void setManualAuthorization(boolean manualAuthorization) {
        // The skip button is visible only while manual authorization is allowed.
        if (manualAuthorization) {
            buttonSkip.setVisibility(View.VISIBLE);
        } else {
            buttonSkip.setVisibility(View.GONE);
        }
    }

    @Override
    public void mposResult(String response) {
        // The response is a URI whose query parameters carry the result fields.
        Uri returnUri = Uri.parse(response.toString());
        String encodedQuery = returnUri.getEncodedQuery();
        Set<String> names = returnUri.getQueryParameterNames();
        // A missing ST is mapped to "UNKNOWN" because a switch on a null String throws
        // NullPointerException. Any other ST value not listed here leaves the state text unchanged
        // and records nothing.
        String state = returnUri.getQueryParameter("ST");
        if (state == null) {
            state = "UNKNOWN";
        }
        switch (state) {
            case "CONNECTION_ERROR":
                textviewPaymentState.setText(activity.getResources().getString(R.string.CONNECTION_ERROR));
                showFailedPaymentStatus();
                break;
            case "ERROR":
                textviewPaymentState.setText(activity.getResources().getString(R.string.ERROR));
                showFailedPaymentStatus();
                break;
            case "UNKNOWN":
                textviewPaymentState.setText(activity.getResources().getString(R.string.UNKNOWN));
                showFailedPaymentStatus();
                break;
            case "CANCELED":
                textviewPaymentState.setText(activity.getResources().getString(R.string.CANCELED));
                showFailedPaymentStatus();
                break;
            case "DECLINED":
                textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                showFailedPaymentStatus();
                break;
            case "APPROVED":
                PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                paymentsInOrders.setPayment(new Select().
                        from(PaymentOptions.class).
                        where("cloudId=?", 5).
                        executeSingle());
                paymentsInOrders.setAmount(amountToPay);
                // AM arrives in hundredths, so AM=12345 becomes 123.45. The stored amount is
                // amountToPay, while the received amount comes from the terminal.
                paymentsInOrders.setReceivedAmount(Double.parseDouble(returnUri.getQueryParameter("AM"))/100);
                // recountTip runs only after both amounts are set; moving it earlier would run it
                // against their default values.
                paymentsInOrders.recountTip();
                paymentsInOrders.setOrder(order);
                // DT is in seconds and is scaled to milliseconds, e.g. 1500000000 becomes
                // 1500000000000.
                paymentsInOrders.setDate(Long.parseLong(returnUri.getQueryParameter("DT")) * 1000);
                // CC is parsed as an int and matched against currency_code. The currency stays
                // unset if no row matches.
                paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", Integer.parseInt(returnUri.getQueryParameter("CC"))).executeSingle());
                paymentsInOrders.setAid_identifier(returnUri.getQueryParameter("AI"));
                paymentsInOrders.setCard_number(returnUri.getQueryParameter("PN"));
                paymentsInOrders.setTransaction_id(returnUri.getQueryParameter("ID"));
                paymentsInOrders.setCard_type(returnUri.getQueryParameter("CT"));
                paymentsInOrders.setAuthorization_code(returnUri.getQueryParameter("AC"));
                paymentsInOrders.setBatch_number(returnUri.getQueryParameter("BN"));
                paymentsInOrders.setTerminal_id(returnUri.getQueryParameter("TI"));
                paymentsInOrders.save();
                // AM is parsed again here, so the receipt amount equals the stored received
                // amount.
                receiptAction(paymentsInOrders, Double.parseDouble(returnUri.getQueryParameter("AM"))/100,-1);
                break;
        }

        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");
        // The detail line is cleared first and then filled from RC for every state, including
        // APPROVED. A code not listed below leaves it empty.
        try {
            switch (Integer.parseInt(returnUri.getQueryParameter("RC"))){
                case 10000:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_NOINIT));
                    break;
                case 10001:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_DECLINEOFFLINE));
                    break;
                case 10002:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANCELEDBYMERCHANT));
                    break;
                case 10003:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANCELEDBYUSER));
                    break;
                case 10004:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_TECHNICALREVERSAL));
                    break;
                case 10005:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_SIGNATUREREVERSAL));
                    break;
                case 10006:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_SIGREVERSALERROR));
                    break;
                case 10007:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_REVERSAL_ERROR));
                    break;
                case 10008:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_OFFBATCHERROR));
                    break;
                case 10101:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_ERRCOMMUNICATION));
                    break;
                case 10201:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_INCORRECTTRANID));
                    break;
                case 20001:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANNOTRETURNCARD));
                    break;
                case 20002:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CARDWASPRESENT));
                    break;
                case 20003:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CARDNOTINSERTED));
                    break;
                case 20004:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_READCARDCANCELED));
                    break;
                case 20005:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_ENTERCARDERROR));
                    break;
                case 20006:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_READCARDERROR));
                    break;
                case 20007:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_UNSUPORTEDCARD));
                    break;
                case 20008:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EXPIREDCARD));
                    break;
                case 20010:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_LOWBATTERY));
                    break;
                case 20011:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_UNSUPPORTEDCURRENCY));
                    break;
                case 100011:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ1));
                    break;
                case 100012:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ2));
                    break;
                case 100013:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ3));
                    break;
            }
        } catch (NumberFormatException e) {
            // missing or non-numeric result code: no additional info
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 1 and 2 are handled only when data is present. Request code
        // 1002 is passed on even with null data. Codes 1234 and 4321 both go to the same Switchio
        // handler.
        if ((requestCode == 2 || requestCode == 1) && data != null) {
            sumupResult(requestCode, resultCode, data);
        } else if (requestCode == 1002) {
            nexoResult(requestCode, resultCode, data);
        } else if (requestCode == 1234) {
            // Switchio result
            switchioPay.handleActivityResult(data);
        } else if (requestCode == 4321) {
            // Switchio result
            switchioPay.handleActivityResult(data);
        }
    }

    protected String formatAmountInTender(double amount) {
        // Only screen 3 with a selected tender whose currency code is not 203 uses the tender's
        // own format. Two decimals with the German decimal comma turn 12.5 into "12,50" followed
        // by the tender's symbol. Every other case uses the base money format.
        if (selectScreen == 3 && selectedTender != null && selectedTender.getCurrency_code() != 203) {
            return String.format(Locale.GERMAN, "%.2f", amount) + " " + selectedTender.getCurrency_symbol();
        }
        return base.showMoneyNice(amount);
    }

    protected String formatReceivedInPaymentCurrency(PaymentsInOrders paymentsInOrders, double receivedAmount) {
        // A positive exchange rate other than 1, together with a known currency, selects the
        // payment's own currency, e.g. 40 becomes "40,00" plus its symbol. A rate of 0 or 1, or a
        // missing currency, falls back to the base money format.
        if (paymentsInOrders != null && paymentsInOrders.getCurrency() != null && paymentsInOrders.getExchangeRate() > 0 && paymentsInOrders.getExchangeRate() != 1) {
            return String.format(Locale.GERMAN, "%.2f", receivedAmount) + " " + paymentsInOrders.getCurrency().getCurrency_symbol();
        }
        return base.showMoneyNice(receivedAmount);
    }

}
