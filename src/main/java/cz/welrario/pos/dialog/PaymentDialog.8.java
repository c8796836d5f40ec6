package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.Customers;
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
import cz.welrario.pos.payment.listeners.PaymentEventListener;

import io.sentry.Sentry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {

    protected CheckBox checkboxMailReceipt;
    protected Activity activity;
    protected Base base;
    protected Orders order;
    protected CustomerDialog customerDialog;
    protected CustomerDisplayBus customerDisplayBus;
    protected Boolean gpeInProcess = false;
    protected Boolean comgateInProcess = false;
    protected MPosPay mPosPay;
    protected int failedAttempts = 0;
    protected Button buttonContinue;
    protected Button buttonBack;
    protected TextView textviewPaymentState;
    protected TextView textviewPaymentResponseAdditionalInfo;
    protected ErrorDialog errorDialog;
    protected int selectScreen = 1;
    protected double amountToPay = 0;
    protected PaymentOptions selectedPaymentType;

    @Override
    public void calcAddChar(String number, TextView textView) {
        // A leading dot becomes "0." because the pattern needs at least one digit before the dot.
        if(number == "." && textView.getHint().length() == 0) {
            number = "0.";
        }
        String value = textView.getHint() + number;
        // The hint holds the raw typed string and the text holds the formatted amount. The pattern
        // allows digits, at most one dot and up to two decimals. A key that breaks it is ignored
        // and both fields stay as they were: "12.3" plus "4" gives "12.34", but "12.34" plus "5"
        // is dropped.
        Pattern pattern = Pattern.compile("^[0-9]+([.][0-9]{0,2})?$");
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            textView.setHint(value);
            textView.setText(formatAmountInTender(Double.parseDouble(value)));
        }
    }

    @Override
    public void calcToggleOperator(TextView textView) {}

    @Override
    public void calcClear(TextView textView) {
        textView.setHint("");
        textView.setText(formatAmountInTender(0));
    }

    @Override
    public void calcBack(TextView textView) {
        try {
            // A hint of only "-" counts as empty.
            if (textView.getHint().toString().length() > 0 && !textView.getHint().toString().equals("-")) {
                String currentHintValue = textView.getHint().toString();
                String lastChar = currentHintValue.substring(currentHintValue.length() - 1);
                // A trailing dot is removed together with the digit before it, so "12." becomes
                // "1".
                int charCount = lastChar.equals(".") ? 2 : 1;
                currentHintValue = currentHintValue.substring(0, currentHintValue.length() - charCount);
                textView.setHint(currentHintValue);
                textView.setText(formatAmountInTender(Double.parseDouble(currentHintValue)));
            } else {
                textView.setHint("");
                textView.setText(formatAmountInTender(0));
            }
        } catch (NumberFormatException e) {
            textView.setHint("");
            textView.setText(formatAmountInTender(0));
        }
    }

    @Override
    public void onPaymentOptionClicked(PaymentOptions paymentOption, double selectedAmountToPay) {
        this.selectedPaymentType = paymentOption;
        // Cloud ids 18 and -13 are checked before the amount, so they ignore selectedAmountToPay.
        // A value of -1 means no amount was chosen, and amount entry opens at zero.
        if(paymentOption.getCloudId() == 18){
            stockAction();
        }else if(paymentOption.getCloudId() == -13){
            // A reversal targets this order's newest payment that is not yet reversed. If there is
            // none, the click does nothing.
            PaymentsInOrders paymentIO = new Select()
                    .from(PaymentsInOrders.class)
                    .where("orders = " + order.getId() + " AND reversal = 0")
                    .orderBy("id DESC")
                    .executeSingle();
            if(paymentIO == null) return;
            reversalAction(paymentIO);
        }else if(selectedAmountToPay == -1) {
            setAmountAction(paymentOption, 0.00);
        } else {
            PaymentsInOrders ordersIO = new PaymentsInOrders();
            // The option is read again by cloudId, so the saved record links to the stored row.
            ordersIO.setPayment((PaymentOptions)new Select().from(PaymentOptions.class).where("cloudId=?", paymentOption.getCloudId()).executeSingle());
            // The amount is the full amountToPay, while the received amount is the selected one,
            // which may differ.
            ordersIO.setAmount(this.amountToPay);
            ordersIO.setOrder(order);
            ordersIO.setReceivedAmount(selectedAmountToPay);
            ordersIO.setDate(System.currentTimeMillis());
            ordersIO.setCurrency(base.getCurrencyMode());
            ordersIO.save();
            // This path passes -2 to receiptAction, while terminal success and reversal-failure
            // paths pass -1.
            receiptAction(ordersIO, selectedAmountToPay, -2);
        }
    }

    @Override
    public void updateCustomer(Customers customer) {
        //when customer is assigned, it is possible to set email receipt automatically
        if(customer != null && !customer.getEmail().isEmpty()) {
            order.setNeed_send_email(customer.isEmail_receipt_preference());
        } else {
            order.setNeed_send_email(false);
        }
        order.setCustomer(customer);
        order.save();

        if (customerDialog.isShowing()) customerDialog.dismiss();
    }

    @Override
    public void sendEmailOnly(String email) {
        order.setEmail(email);
        order.setNeed_send_email(true);
        order.save();
        checkboxMailReceipt.setChecked(true);
    }

    @Override
    public void closeCustomerDialog() {
        checkboxMailReceipt.setChecked(order.isNeed_send_email());
        // On screen 4, closing the customer dialog continues with the full amount if a customer is
        // assigned. Otherwise it goes back to payment selection.
        if(selectScreen == 4) {
            if(this.order.getCustomer() != null) processAction(selectedPaymentType, this.amountToPay, this.amountToPay);
            else selectPaymentAction(this.amountToPay);
        }
    }

    @Override
    protected void onStop(){
        // The order is saved whenever the activity leaves the foreground, so customer and email
        // changes persist.
        order.save();
        super.onStop();
    }

    //a pending mPOS response is stored under "responseWN" in the shared preferences
    @Override
    protected void onResume(){
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The mPOS result is consumed once. It is cleared and committed synchronously before
        // processing, so a later resume cannot handle it again.
        final String response = sharedPref.getString("responseWN","");
        if (!response.isEmpty()){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("responseWN","");
            editor.commit();
            // mPosPay is reinitialised before the stored result is passed to mposResult.
            mPosPay.reinit();
            mposResult(response);
        }
    }

    @Override
    protected void onDestroy() {
        // checkUnsafeTempOrder runs before the display is disconnected and mPosPay is
        // reinitialised.
        checkUnsafeTempOrder();
        if(customerDisplayBus.isConnected()) customerDisplayBus.disconnect();
        this.mPosPay.reinit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while a GPE or Comgate payment is running, and the user is told to
        // cancel on the terminal.
        if(this.gpeInProcess || this.comgateInProcess) Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
        else {
            backAction();
        }
    }

    @Override
    public void onPaymentSuccess(PaymentsInOrders paymentIO) {
        receiptAction(paymentIO, paymentIO.getReceivedAmount(), -1);
    }

    @Override
    public void onPaymentReversal(PaymentsInOrders paymentIO) {
        Toast.makeText(getApplicationContext(),R.string.PaymentIsReversal,Toast.LENGTH_SHORT).show();
        // After a reversal, payment selection reopens for the order's whole total.
        selectPaymentAction(order.getCostTotal());
    }

    @Override
    public void onReversalFailure(final PaymentsInOrders payment, final String message) {
        Log.i("onReversalFailure", "RESPONSE 1983:" + message);
        // These callbacks can arrive off the main thread, and Android views may only be touched on
        // the UI thread.
        activity.runOnUiThread(() -> {
            failedAttempts++;
            buttonContinue.setVisibility(View.VISIBLE);
            // On reversal failure the back button becomes "Try again" and continue becomes "Back".
            // Continue then reports the message and goes on to the receipt with the original
            // payment.
            buttonBack.setText(activity.getResources().getString(R.string.TryAgain));
            buttonContinue.setText(activity.getResources().getString(R.string.Back));
            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sentry.captureMessage(message);
                    receiptAction(payment, payment.getReceivedAmount(), -1);
                }
            });
            // For cloud id 15 the raw message is always shown as additional info.
            if (payment != null && payment.getPayment().getCloudId() == 15) {
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(getResources().getString(R.string.PAYMENT_FAILURE));
                textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                textviewPaymentResponseAdditionalInfo.setText(message);
                showFailedPaymentStatus();
            } else {
                if (message != null) {
                    // Known terminal messages map to localized texts, and any other message is
                    // shown as given with a generic hint. A null message leaves the state text as
                    // it was.
                    switch (message) {
                        case "zamitnuto":
                            textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                            break;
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
                        default:
                            textviewPaymentState.setText(message);
                            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                            textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PaymentAdditionalOther));
                            break;
                    }
                }
                // For cloud id 12, any print text the terminal returned is printed even though the
                // payment failed.
                if (payment != null && payment.getPayment().getCloudId() == 12 && payment.getPrintText() != null) {
                    base.PrintText(payment.getPrintText());
                }
                textviewPaymentState.setVisibility(View.VISIBLE);
                showFailedPaymentStatus();
            }
        });
    }

    @Override
    public void onPaymentFailure(final PaymentsInOrders IOPayment, final String message) {
        Log.i("onPaymentFailure", "RESPONSE 1983:" + message);
        activity.runOnUiThread(() -> {
            failedAttempts++;
            buttonContinue.setVisibility(View.VISIBLE);
            buttonContinue.setText(activity.getResources().getString(R.string.TryAgain));
            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // failedAttempts grows on every payment or reversal failure and is never reset
                    // in this class. After the third failure, this click reports the message and
                    // closes the dialog instead of retrying.
                    if (failedAttempts > 2) {
                        Sentry.captureMessage(message);
                        Toast.makeText(activity, getResources().getString(R.string.PleaseClickAgainOnPayment), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        setAmountAction(selectedPaymentType, 0.0);
                        buttonContinue.setVisibility(View.GONE);
                    }
                }
            });
            if (IOPayment != null && IOPayment.getPayment().getCloudId() == 15) {
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(getResources().getString(R.string.PAYMENT_FAILURE));
                textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                textviewPaymentResponseAdditionalInfo.setText(message);
                showFailedPaymentStatus();
            } else {
                if (message != null) {
                    switch (message) {
                        case "zamitnuto":
                            textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                            break;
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
                        default:
                            textviewPaymentState.setText(message);
                            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
                            textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PaymentAdditionalOther));
                            break;
                    }
                }
                if (IOPayment != null && IOPayment.getPayment().getCloudId() == 12 && IOPayment.getPrintText() != null) {
                    base.PrintText(IOPayment.getPrintText());
                }
                textviewPaymentState.setVisibility(View.VISIBLE);
                showFailedPaymentStatus();
            }
        });
    }

    @Override
    public void onPaymentMessage(String message) {
        errorDialog.recreate();
        errorDialog.setType(2);
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    // Reads a numeric bundle value of any number type as long
    private static long readLongCompat(Bundle bundle, String key, long defaultValue) {
        if (bundle == null || !bundle.containsKey(key)) return defaultValue;
        Object raw = bundle.get(key);
        if (raw instanceof Number) return ((Number) raw).longValue();
        return defaultValue;
    }

    @Override
    public void GPEMessage(final String msg, final boolean logout){}

    @Override
    public void UpdateCustomer(Customers customer){}
    @Override
    public void CancalInvoice(boolean needReturnStock){}
    @Override
    public void UpdateOrder(Orders order) {}
    @Override
    public void PaymentInProcess(boolean paymentInProcess) {}
    @Override
    public void FinishOrder(final Object paymentOrder) {}
    @Override
    public void TransactionNotSend(final Object object, final String message) {}

    @Override
    public void FinishTransaction(Object payment){}
    @Override
    public void OrderPrinted(Orders order, int printerId, String tillId){}
    @Override
    public void SendMessage(String message){}
    @Override
    public void customerDisplayRequest() {}
    @Override
    public void customerDisplayMessage(String message) {}
    @Override
    public void FinishEET(Orders order){}
    @Override
    public void ReorderItem(){}

}
