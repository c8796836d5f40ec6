package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.api.teya.dto.PaymentMethodDetails;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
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
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.dto.BasePaymentResponseDto;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Payment screen that starts a payment through one of several gateways and shows its outcome. Each
 * gateway reports back through its own callback interface, and every success ends in
 * receiptAction.
 */
public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface,
        CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface,
        Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface,
        PaymentEventListener {

    protected Activity activity;

    protected TextView textviewPaymentState, textviewPaymentResponseAdditionalInfo;

    protected Button buttonContinue;
    protected Base base;
    protected Orders order;
    protected PaymentOptions selectedPaymentType;

    protected ErrorDialog errorDialog;

    protected ImageView animationFailed;
    protected FrameLayout wrapperAnimationFailed;
    protected ProgressBar paymentProgress;
    protected Context context;
    protected TeyaPay teyaPay;

    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    /**
     * current amount to pay
     */
    protected double amountToPay = 0;

    protected Boolean gpeInProcess = false;
    protected Boolean comgateInProcess = false;

    /**
     * Counts failures for the life of this screen and is never reset here, so retries add to the
     * earlier count.
     */
    protected int failedAttempts = 0;


    /**
     * failed
     */
    @Override
    public void PaymentFailure(String message, PaymentsInOrders payment) {
        Log.i("PaymentFailure", "RESPONSE 1983:" + message);
        failedAttempts++;

        // Log payment failure to the event log
        JsonObject errorDetails = new JsonObject();
        // Falls back to "unknown" when no payment is known, as with the failures that nexoResult
        // reports.
        errorDetails.addProperty("gateway", payment != null && payment.getPayment() != null ? payment.getPayment().getName() : "unknown");
        errorDetails.addProperty("error_message", message != null ? message : "");
        errorDetails.addProperty("attempt", failedAttempts);
        PosEventLogger.log(
                "payment_failed",
                order != null ? order.getCloudId() : null,
                null,
                payment != null ? payment.getAmount() : null,
                message,
                errorDetails
        );
        buttonContinue.setVisibility(View.VISIBLE);
        buttonContinue.setText(activity.getResources().getString(R.string.TryAgain));
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is checked when the button is clicked, so the third failure's button
                // closes the screen and sends the message to Sentry. The first two failures retry
                // with the same payment option.
                if (failedAttempts > 2) {
                    Sentry.captureMessage(message);
                    Toast.makeText(activity, getResources().getString(R.string.PleaseClickAgainOnPayment), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    setAmountAction(selectedPaymentType, 0d);
                    buttonContinue.setVisibility(View.GONE);
                }
            }
        });

        // payment option 15 shows the raw failure message
        if (payment != null && payment.getPayment().getCloudId() == 15) {
            textviewPaymentState.setVisibility(View.VISIBLE);
            textviewPaymentState.setText(getResources().getString(R.string.PAYMENT_FAILURE));
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setText(message);
            showFailedPaymentStatus();
            return;
        }

        // A null message keeps whatever state text was already shown.
        if (message != null) {
            switch (message) {
                case "User Cancel":
                    textviewPaymentState.setText(activity.getResources().getString(R.string.NEXO_PAY_FAILURE_MESSAGE_USER_CANCEL));
                    break;
                case "Failure":
                    textviewPaymentState.setText(activity.getResources().getString(R.string.NEXO_PAY_FAILURE_MESSAGE_FAILURE));
                    break;
                case "Server busy":
                    textviewPaymentState.setText(activity.getResources().getString(R.string.CheckTerminalHeader));
                    textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.CheckTerminal));
                    break;
                case "zamitnuto":
                    textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                    break;
                default:
                    textviewPaymentState.setText(message);
                    textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PaymentAdditionalOther));
                    break;
            }
        }

        // Only option 12 prints the gateway's failure text, and only when the gateway supplied
        // one.
        if (payment != null && payment.getPayment().getCloudId() == 12 && payment.getPrintText() != null) {
            base.PrintText(payment.getPrintText());
        }

        textviewPaymentState.setVisibility(View.VISIBLE);
        showFailedPaymentStatus();
    }

    @Override
    public void paymentMessage(String message) {
        errorDialog.recreate();
        errorDialog.setType(2);
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    @Override
    public void paymentStatus(String status) {
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentState.setText(status);
    }

    @Override
    public void paymentUnverified(PaymentsInOrders payment) {
        // Log verification needed to the event log
        JsonObject infoDetails = new JsonObject();
        infoDetails.addProperty("gateway", payment != null && payment.getPayment() != null ? payment.getPayment().getName() : "Teya");
        PosEventLogger.log(
                "payment_unverified",
                order != null ? order.getCloudId() : null,
                null,
                payment != null ? payment.getAmount() : null,
                "Unable to verify payment status after network outage",
                infoDetails
        );

        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentState.setText(activity.getResources().getString(R.string.PaymentUnverifiedTitle));
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PaymentUnverifiedInfo));

        buttonContinue.setVisibility(View.VISIBLE);
        buttonContinue.setText(activity.getResources().getString(R.string.VerifyPaymentStatus));
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonContinue.setVisibility(View.GONE);
                textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.ConnectionLostVerifyingPayment));
                // The verification result comes back through the same listener callbacks, which
                // update this screen again.
                teyaPay.verifyPaymentStatus();
            }
        });
    }

    /**
     * called when the payment app fails
     */
    @Override
    public void PaymentAppFailure() {
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(
                activity.getResources().getString(R.string.NEXO_PAY_APP_FAILURE)
        );
    }

    @Override
    public void PaymentInitApp(JsonObject object) {
        // If the payment app is not installed, nothing is launched and no result arrives.
        Intent nexoIntent = context.getPackageManager().getLaunchIntentForPackage("com.pc3k.p2pro.paymentapp.mock");
        if (nexoIntent != null) {
            nexoIntent.putExtra("NEXO_REQUEST", object.toString());
            // Clears the flags added to launcher intents. A result requested from an activity
            // started in a new task is returned as cancelled straight away.
            nexoIntent.setFlags(0);
            activity.startActivityForResult(nexoIntent, 1002);
        }
    }

    @Override
    public void paymentSuccess(BasePaymentResponseDto object, PaymentsInOrders payment) {
        // Only a PaymentRequest may be passed here, because any other response type throws
        // ClassCastException.
        PaymentRequest response = (PaymentRequest) object;
        if (response.getMetadata() != null && response.getMetadata().getPaymentMethodDetails() != null) {
            PaymentMethodDetails paymentMethodDetails = response.getMetadata().getPaymentMethodDetails();
            payment.setCard_number(paymentMethodDetails.getCard() != null ? paymentMethodDetails.getCard().getLast4() : null);
            payment.setCard_type(paymentMethodDetails.getCard() != null ? paymentMethodDetails.getCard().getType() : null);
            payment.setMerchantId(paymentMethodDetails.getMid());
            payment.setAid_identifier(paymentMethodDetails.getApplicationId());
            payment.setAuthorization_code(paymentMethodDetails.getAuthorisationCode());
            payment.setPresentationMode(paymentMethodDetails.getEntryMode());
            // Only an offline PIN counts as PIN-verified. A null method gives false.
            payment.setPinCode("OFFLINE_PIN".equals(paymentMethodDetails.getVerificationMethod()));
        }
        payment.setTerminal_id(response.getTerminalId());
        payment.setTransaction_id(response.getGatewayPaymentId());
        payment.setStatusCode(response.getStatus());
        payment.setTransactionType("SALE");
        // Both amounts start as the order amount. The gateway's requested amount, when present,
        // replaces the received amount and sets the tip.
        payment.setAmount(amountToPay);
        payment.setReceivedAmount(amountToPay);

        if (response.getRequestedAmount() != null) {
            // The gateway reports minor units. For example, 12550 becomes 125.50 and a tip of 500
            // becomes 5.00.
            payment.setReceivedAmount(response.getRequestedAmount().getAmount() / 100.0);
            payment.setTipAmount(response.getRequestedAmount().getTip() / 100.0);
        }
        // Runs after both amounts are final so the tip matches them.
        payment.recountTip();
        payment.setReversal(false);

        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // A createdAt that doesn't match the pattern falls back to the current time.
            payment.setDate(format.parse(response.getCreatedAt()).getTime());
        } catch (ParseException e) {
            payment.setDate(System.currentTimeMillis());
        }

        payment.save();

        receiptAction(payment, payment.getReceivedAmount(), -1);
    }

    /**
     * success
     */
    @Override
    public void PaymentSuccess(PaymentsInOrders payment) {
        // Only options 3, 25 and 16 reach the receipt. Any other option leaves the screen
        // unchanged.
        switch ((int) payment.getPayment().getCloudId()) {
            case 3:
            case 25:
                receiptAction(payment, payment.getReceivedAmount(), -1);
                break;
            case 16:
                receiptAction(payment, payment.getReceivedAmount(), -1);
                break;
        }
    }

    /**
     * success
     */
    @Override
    public void PaymentSuccess(JsonObject result) {
        // Expects the PaymentResponse object from nexoResult. If SaleData, PaymentResult or any of
        // the nested objects read below are missing, a NullPointerException is thrown.
        JsonObject SaleData = result.getAsJsonObject("SaleData");
        JsonObject PaymentResult = result.getAsJsonObject("PaymentResult");
        JsonObject POIData = result.getAsJsonObject("POIData");
        JsonObject ProprietaryTags = PaymentResult.getAsJsonObject("ProprietaryTags");
        JsonObject SaleTransactionID = SaleData.getAsJsonObject("SaleTransactionID");
        JsonObject amountsResp = PaymentResult.getAsJsonObject("AmountsResp");
        JsonObject PaymentInstrumentData = PaymentResult.getAsJsonObject("PaymentInstrumentData");

        PaymentsInOrders payment = new PaymentsInOrders();
        // Nexo payments are always recorded under payment option 10.
        payment.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 10).executeSingle());
        // The authorised amount is what was charged. The tip is derived from it and the order
        // amount.
        payment.setReceivedAmount(amountsResp.get("AuthorizedAmount").getAsDouble());
        payment.setAmount(amountToPay);
        payment.recountTip();
        payment.setOrder(order);

        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            payment.setDate(format.parse(SaleTransactionID.get("TimeStamp").getAsString()).getTime());
        } catch (ParseException e) {
            payment.setDate(System.currentTimeMillis());
        }

        // If the currency lookup fails, the payment is saved without a currency.
        try {
            payment.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("name = ?", amountsResp.get("Currency").getAsString()).executeSingle());
        } catch (Exception e) {
        }

        payment.setAid_identifier(Utils.getStringFromJson(ProprietaryTags.get("Aid"), ""));
        payment.setCard_number(Utils.getStringFromJson(PaymentInstrumentData.getAsJsonObject("CardData").get("MaskedPan"), ""));
        payment.setTransaction_id(Utils.getStringFromJson(POIData.getAsJsonObject("POITransactionID").get("TransactionID"), ""));
        payment.setCard_type(Utils.getStringFromJson(ProprietaryTags.get("Brand"), ""));
        payment.setAuthorization_code(Utils.getStringFromJson(ProprietaryTags.get("AuthorizationCode"), ""));
        payment.setBatch_number(Utils.getStringFromJson(ProprietaryTags.get("SequenceNumber"), ""));
        payment.setTerminal_id(Utils.getStringFromJson(ProprietaryTags.get("TerminalId"), ""));
        payment.setPresentationMode(Utils.getStringFromJson(ProprietaryTags.get("CardPresentationMethod"), ""));

        payment.save();

        receiptAction(payment, amountsResp.get("AuthorizedAmount").getAsDouble(), -1);
    }


    public void sumupResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the SumUp login and 2 is the checkout. A successful login starts
        // checkout, whose result returns here with code 2.
        int SUMUP_LOGIN_REQUEST = 1;
        int SUMUP_PAYMENT_REQUEST = 2;
        Bundle b = data.getExtras();

        // Extract data common to both payments and prepare for success message.
        int resultCodeReaderSDK = b.getInt("smp-result-code");
        TransactionInfo transactionInfo = b.getParcelable("tx-info");
        String mess = b.getString("smp-message");

        // Result code 1 means success. Codes not listed below fall through to the shared text at
        // the end only.
        switch (resultCodeReaderSDK) {
            case 1:
                if (requestCode == SUMUP_PAYMENT_REQUEST) {

                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 6).executeSingle());
                    // SumUp's amount includes the tip. For example, 110 with a 10 tip records 100
                    // as the amount and 110 as received.
                    payment.setAmount(transactionInfo.getAmount() - transactionInfo.getTipAmount());
                    payment.setReceivedAmount(transactionInfo.getAmount());
                    payment.recountTip();
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.setCard_number("**** **** **** " + transactionInfo.getCard().getLast4Digits());
                    payment.setCard_type(transactionInfo.getCard().getType());
                    payment.setTransaction_id(transactionInfo.getTransactionCode());
                    payment.setBatch_number(transactionInfo.getMerchantCode());
                    payment.setPresentationMode(transactionInfo.getEntryMode());
                    // Zero-padded to eight digits, so 3 becomes "00000003".
                    payment.setTerminal_id(String.format("%08d", transactionInfo.getInstallments()));
                    // SumUp payments are always stored with the currency whose code is 203,
                    // matching the CZK checkout below.
                    payment.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());

                    payment.save();

                    receiptAction(payment, transactionInfo.getAmount(), -1);

                } else if (requestCode == SUMUP_LOGIN_REQUEST) {
                    SumUpPayment payment = SumUpPayment.builder()
                            .total(new BigDecimal(order.getCostTotal()))
                            .currency(SumUpPayment.Currency.CZK)
                            .title(order.getRealName())
                            .foreignTransactionId(order.getNewUuid())
                            .receiptEmail(order.getCustomer() != null ? order.getCustomer().getEmail() : null)
                            .receiptSMS(order.getCustomer() != null ? order.getCustomer().getContact() : null)
                            .skipSuccessScreen()
                            .build();

                    SumUpAPI.checkout(activity, payment, SUMUP_PAYMENT_REQUEST);
                }
                break;
            case 2:
                textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                showFailedPaymentStatus();
                break;
            case 3:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();
                break;
            case 4:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();
                break;
            case 5:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();
                break;
            case 7:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();
                break;
            // After showing the failure, code 8 opens the SumUp login. Its result comes back with
            // request code 1 and then starts checkout.
            case 8:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();

                String affliateKey = "YOUR_SUMUP_AFFILIATE_KEY";
                SumUpLogin sumupLogin = SumUpLogin.builder(affliateKey).build();
                SumUpAPI.openLoginActivity(activity, sumupLogin, SUMUP_LOGIN_REQUEST);
                break;
        }

        // These lines run for every result code, including success, and replace the additional
        // info with the SDK message.
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(mess);

    }

    public void showFailedPaymentStatus() {
        // Clears both in-progress flags so that a failure never leaves either one set.
        gpeInProcess = comgateInProcess = false;
        paymentProgress.setVisibility(View.GONE);
        wrapperAnimationFailed.setVisibility(View.VISIBLE);

        Drawable drawable = animationFailed.getDrawable();
        // The drawable may be the compat or the platform animated vector depending on the API
        // level, so both types are handled.
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }
    }

    public void nexoResult(int requestCode, int resultCode, Intent data) {
        Bundle b = data.getExtras();
        JsonObject NexoResponse = new JsonParser().parse(b.getString("NEXO_RESPONSE")).getAsJsonObject();

        // unwrap the response body
        NexoResponse = NexoResponse.getAsJsonObject("SaleToPOIResponse");
        JsonObject messageHeader = NexoResponse.getAsJsonObject("MessageHeader");
        JsonObject paymentResponse = NexoResponse.getAsJsonObject("PaymentResponse");
        JsonObject response = paymentResponse.getAsJsonObject("Response");

        // Any result other than "Failure" is treated as success.
        if (response.get("Result").getAsString().equals("Failure")) {
            try {
                // A request that could not be parsed is dropped silently, with no failure shown.
                if (!response.get("AdditionalResponse").getAsString().equals("Cannot parse request object")) {
                    PaymentFailure(response.get("AdditionalResponse").getAsString(), null);
                }
            } catch (NullPointerException ex) {
                PaymentFailure(activity.getResources().getString(R.string.DECLINED), null);
            }
        } else {
            PaymentSuccess(paymentResponse);
        }
    }
}
