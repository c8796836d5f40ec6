/*
 * Runs card sales, voids and settlement through an external payment app reached over a bound AIDL
 * service, and reports outcomes to a PayInterface listener. prepare binds the service. Each public
 * operation stores the transaction type and payment, then registers a transaction; the
 * registration callback runs processPayment, which sends the request and starts polling the state
 * every 500 ms on customHandler. A terminal state stops polling and triggers an inquiry, whose
 * reply either fills and saves the payment or maps an error code to a failure message. The
 * in-flight type, payment and id live in fields, so starting a second operation overwrites the
 * first one's state.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import cn.nexgo.smartconnect.ISmartconnectService;
import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;
import cn.nexgo.smartconnect.model.InquireResultEntity;
import cn.nexgo.smartconnect.model.RegisterEntity;
import cn.nexgo.smartconnect.model.RegisterResultEntity;
import cn.nexgo.smartconnect.model.RegisterResultV2Entity;
import cn.nexgo.smartconnect.model.StateResultEntity;
import cn.nexgo.smartconnect.model.TransactionRequestV2Entity;
import cn.nexgo.smartconnect.model.TransactionResultEntity;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

public class GpTomPay {

    /**
     * Cloud id of this payment method in the PaymentOptions table; isActive looks the option up by
     * it.
     */
    public static final int PAYMENT_GPTOM = 16;

    /**
     * State codes compared against StateResultEntity.getState in stateResultListener; any value
     * not listed here, such as 4, falls into that switch's default branch and stops polling.
     */
    private static final int STATE_CREATED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_INIT_ERROR = 3;
    private static final int STATE_IN_PROGRESS = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_CANCELLED = 7;
    private static final int STATE_ERROR = 8;

    /**
     * Transaction type codes sent in TransactionRequestV2Entity and mapped back to stored type
     * strings when the inquiry reply is handled.
     */
    private static final int TRANS_TYPE_SALE = 1;
    private static final int TRANS_TYPE_VOID = 2;
    private static final int TRANS_TYPE_REFUND = 3;
    private static final int TRANS_TYPE_SETTLEMENT = 4;

    /**
     * Package and service class of the explicit bind intent; the package is also used for the
     * installed check and the store links.
     */
    protected static final String TOM_PACKAGE_NAME = "com.globalpayments.atom";
    protected static final String TOM_SERVICE_NAME = "com.globalpayments.atom.data.external.api.NexgoAPIService";
    protected static final String LOGGER_TAG = "MainActivity";
    protected static final String LOGGER_TAG_REQUEST = "REQUEST_LOG_REQUEST";
    protected static final String LOGGER_TAG_RESPONSE = "REQUEST_LOG_RESPONSE";
    /**
     * Read by processPayment only after the asynchronous registration callback, so each operation
     * sets it before calling registerV2.
     */
    private int transType = TRANS_TYPE_SALE; //type of transaction, default is sale

    protected PayInterface onEventListner;

    protected Activity activity;
    /**
     * Assigned only in MyConnection.onServiceConnected. It stays null between a successful
     * bindService call and that callback, which is why registerV2 catches NullPointerException.
     */
    protected ISmartconnectService iSmartconnectService;
    /**
     * Non-null only after bindService returned true; the public operations use it as their check
     * that the service is bound.
     */
    protected MyConnection myConnection;
    protected PaymentsInOrders payment;
    /**
     * Id polled by updateTimerThread; getStatus sets it.
     */
    protected String transactionId;
    /**
     * Id of the transaction to void; processPayment sends it as OriginTransactionID.
     */
    protected String transationReturnId = "";
    /**
     * Receives the registration reply from the service. The V2 path parses the JSON and continues
     * with processPayment on the UI thread, which chains registration to the actual transaction
     * request.
     */
    protected ITransactionRegisterListener registerListener = new ITransactionRegisterListener.Stub() {
        @Override
        public void onRegisterResult(final RegisterResultEntity entity) {
            activity.runOnUiThread(() -> {
                String jsonStr = new Gson().toJson(entity);
                entity.getTransactionId();
            });
        }

        @Override
        public void onRegisterV2Result(String jsonStr) {
            activity.runOnUiThread(() -> {
                RegisterResultV2Entity entity = new Gson().fromJson(jsonStr, RegisterResultV2Entity.class);
                String transactionId = entity.getTransactionId();
                processPayment(transactionId);
            });
        }
    };
    /**
     * Sent as ClientID in both registration and transaction requests, and only when non-empty; it
     * starts empty.
     */
    protected String clientId = "";

    /**
     * Passed with every transaction request; the outcome this class acts on comes from state
     * polling and the inquiry rather than from this listener.
     */
    private final ITransactionResultListener transactionResultListener = new ITransactionResultListener.Stub() {
        @Override
        public void onTransactionResult(final TransactionResultEntity entity) {
            //here you'll get received result
            activity.runOnUiThread(() -> {
                String jsonStr = new Gson().toJson(entity);
            });
        }

        @Override
        public void onTransactionV2Result(String jsonStr) {
            //here you'll get received result
            activity.runOnUiThread(() -> {

            });
        }

    };

    /**
     * Does not bind. prepare must be called before any operation; otherwise myConnection is null
     * and the operation reports failure.
     */
    public GpTomPay(Activity activity) {
        this.activity = activity;
        transType = TRANS_TYPE_SALE;
    }

    /**
     * True when a PaymentOptions row with the used flag and this cloud id exists; executeSingle
     * gives null when no row matches.
     */
    public boolean isActive() {
        return new Select().from(PaymentOptions.class).where("used").where("cloudId=?", PAYMENT_GPTOM).executeSingle() != null;
    }

    public void prepare() {
        bindService();
    }

    public void setOnEventListner(PayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Only unbinds; prepare has to be called again to reconnect.
     */
    public void reinit() {
        unbindService();
    }

    /**
     * Type and payment are stored before the connection check so that processPayment, running
     * later from the registration callback, reads them.
     */
    public void standartPayment(PaymentsInOrders payment) {
        this.transType = TRANS_TYPE_SALE;
        this.payment = payment;
        if (myConnection == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payment);
            return;
        }
        registerV2();
    }

    /**
     * Voids the transaction whose id is given; that id becomes OriginTransactionID in
     * processPayment.
     */
    public void standartRefund(PaymentsInOrders payment, String transationReturnId) {
        this.transType = TRANS_TYPE_VOID;
        this.transationReturnId = transationReturnId;
        this.payment = payment;
        if (myConnection == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payment);
            return;
        }
        registerV2();
    }

    /**
     * Settlement clears payment, so processPayment takes its settlement branch and the inquiry
     * handler later returns early without a callback. The connection check runs first, so a
     * failure here is reported with whatever payment the previous operation left.
     */
    public void closing() {
        if (myConnection == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payment);
            return;
        }
        this.transType = TRANS_TYPE_SETTLEMENT;
        this.payment = null;
        registerV2();
    }

    /**
     * Builds the transaction request for the registered id, sends it, then starts state polling
     * with the same id. Settlement needs no payment and returns from its own branch before any
     * payment field is read; sales and voids require payment to be set and its order to have a
     * non-empty uuid.
     */
    protected void processPayment(String transactionId) {
        if (transactionId == null) {
            onEventListner.PaymentFailure("Transaction id is empty - please register transaction first", this.payment);
            return;
        }

        TransactionRequestV2Entity entity = new TransactionRequestV2Entity();

        if (transType == TRANS_TYPE_SETTLEMENT) {
            try {
                entity.setTransactionType(transType);
                entity.setTransactionID(transactionId);
                String jsonStr = new Gson().toJson(entity);
                iSmartconnectService.transactionRequestV2(jsonStr, transactionResultListener);
                getStatus(transactionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (this.payment.getOrder().getUuid().isEmpty()) {
            onEventListner.PaymentFailure("Transaction id is empty - please register transaction first", this.payment);
            return;
        }

        entity.setTransactionID(transactionId);

        if (!clientId.isEmpty()) {
            entity.setClientID(clientId);
        }

        // the payment application does not print receipts
        entity.setPrintByPaymentApp(false);
        entity.setTransactionType(transType);
        // Package of this app, passed so the payment app can return to it after the transaction.
        entity.setRedirectPackageName(activity.getPackageName());

        // Example: a tip of 1.234 becomes 123.4 and is sent as 123 minor units.
        if (transType == TRANS_TYPE_SALE) {
            // The tip is rounded to the nearest minor unit. The amount goes through Utils.round.
            entity.setTipAmount(Math.round(this.payment.getTipAmount() * 100));
            try {
                entity.setAmount((long) Utils.round(this.payment.getAmount() * 100, 0));
            } catch (NumberFormatException ex) {
                onEventListner.PaymentFailure("Wrong amount", this.payment);
            }
        } else if (transType == TRANS_TYPE_VOID) {
            if (this.payment.getOrder().getUuid().isEmpty()) {
                onEventListner.PaymentFailure("Cancel id is empty - please use id of transaction", this.payment);
                return;
            }
            entity.setCancelMode(0x00000002);
            entity.setOriginTransactionID(transationReturnId); //id of transaction
        }

        // A RemoteException is reported as failure and no polling starts, because getStatus is
        // reached only after the call succeeds.
        try {
            String jsonStr = new Gson().toJson(entity);
            iSmartconnectService.transactionRequestV2(jsonStr, transactionResultListener);
            getStatus(transactionId);
        } catch (RemoteException e) {
            e.printStackTrace();
            onEventListner.PaymentFailure("Transakce selhala", this.payment);
        }
    }

    /**
     * Asks the service for a new transaction id; the reply arrives in registerListener. If the
     * service proxy is still null (bound but not yet connected), the same request is retried once
     * after 1000 ms, and a second NullPointerException reports that there is no connection.
     */
    private void registerV2() {
        final RegisterEntity entity = new RegisterEntity();
        if (!clientId.isEmpty()) {
            entity.setClientID(clientId);
        }

        final String requestJson = new Gson().toJson(entity);

        try {
            iSmartconnectService.transactionRegisterV2(requestJson, registerListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            onEventListner.PaymentFailure("Transakce selhala", payment);
        } catch (NullPointerException ex) {
            // service not connected yet, retry later
            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            iSmartconnectService.transactionRegisterV2(requestJson, registerListener);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            onEventListner.PaymentFailure("Transakce selhala", payment);
                        } catch (NullPointerException e) {
                            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payment);
                        }
                    }
                },
                1000);
        }
    }

    /**
     * Each run asks the service for the state of transactionId, and the replies go to
     * stateResultListener. It also refreshes the elapsed-time fields from startTime.
     */
    protected Runnable updateTimerThread = new Runnable() {

        public void run() {
            // Milliseconds since getStatus set startTime; updatedTime adds the time that
            // stopStatus accumulated from earlier polls.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            try {
                iSmartconnectService.stateRequest(transactionId, stateResultListener);
            } catch (RemoteException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                onEventListner.PaymentFailure("Transakce selhala", payment);
                return;
            }

            // The runnable re-posts itself until stopStatus removes it or a state request fails.
            customHandler.postDelayed(this, 500);
        }

    };

    /**
     * Unlike the other listeners, this one hands the result to customHandler instead of
     * runOnUiThread, so it runs on the same thread as the polling runnable.
     */
    private final IStateResultListener stateResultListener = new IStateResultListener.Stub() {
        @Override
        public void onStateResult(String s) {
            customHandler.post(() -> {
                StateResultEntity result = new Gson().fromJson(s, StateResultEntity.class);
                // STATE_STARTED, STATE_CREATED and STATE_IN_PROGRESS keep polling.
                // STATE_INIT_ERROR stops polling and fails. STATE_COMPLETED, STATE_CANCELLED and
                // STATE_ERROR stop polling and fetch details. Any other value stops polling and is
                // only logged to Sentry, with no listener callback.
                switch (result.getState()) {
                    default:
                        stopStatus();
                        Sentry.captureMessage("undefined status" +s);
                        break;
                    case STATE_STARTED:
                    case STATE_CREATED:
                    case STATE_IN_PROGRESS:
                        break;
                    // An init error stops polling and is reported as a failure.
                    case STATE_INIT_ERROR:
                        stopStatus();
                        onEventListner.PaymentFailure("Transakce selhala", payment);
                        break;
                    case STATE_COMPLETED:
                    case STATE_CANCELLED:
                    case STATE_ERROR:
                        stopStatus();
                        getDetail(result.getTransactionId());
                        break;
                }
            });
        }
    };

    /**
     * Handles the transaction details: negative result codes become failure messages, and 0 fills
     * the payment from the reply, saves it and reports success. Other codes produce no callback.
     * Settlement leaves payment null, so its details are dropped at the first check.
     */
    private final IInquireResultListener inquireResultListener = new IInquireResultListener.Stub() {
        @Override
        public void onInquireResult(final InquireResultEntity entity) {
            activity.runOnUiThread(() -> {
                if (payment == null) return;

                switch (entity.getResult()) {
                    case -9:
                        onEventListner.PaymentFailure("Zásah ze strany uživatele je nezbytný v GP tom.", payment);
                        break;
                    case -7:
                        onEventListner.PaymentFailure("Chyba, uživatel není autorizován.", payment);
                        break;
                    case -8:
                        onEventListner.PaymentFailure("Chyba, operace není povolena.", payment);
                        break;
                    case -5:
                        onEventListner.PaymentFailure("Transakce již byla stornována.", payment);
                        break;
                    case -4:
                        onEventListner.PaymentFailure("Transakce byla zamítnuta.", payment);
                        break;
                    case -3:
                        onEventListner.PaymentFailure("Transakce nedokončena. Zkuste to znova.", payment);
                        break;
                    case -2:
                        onEventListner.PaymentFailure("Chybné ID transakce", payment);
                        break;
                    case -6:
                        onEventListner.PaymentFailure("Neplatné parametry, zkontrolujte přítomnost nebo správný formát.", payment);
                        break;
                    case -1:
                        onEventListner.PaymentFailure("Transakce selhala", payment);
                        break;
                    case 0:
                        // Amounts arrive as integer minor-unit strings. Without a dependent order,
                        // amount 12345 and tip 500 give amount 123.45 and received 128.45; a
                        // missing or unparsable tip counts as 0.
                        if (payment.getOrder().getDependentOrder() == null) {
                            double tip = 0;
                            try {
                                tip = (double) Integer.parseInt(entity.getTipAmount()) / 100;
                            } catch (Exception ignored) {}
                            payment.setReceivedAmount((double) Integer.parseInt(entity.getAmount()) / 100 + tip);
                            payment.setAmount((double) Integer.parseInt(entity.getAmount()) / 100);
                        } else {
                            payment.setReceivedAmount(-((double) Integer.parseInt(entity.getAmount()) / 100));
                            payment.setAmount(-((double) Integer.parseInt(entity.getAmount()) / 100) - payment.getTipAmount());
                        }
                        payment.setPresentationMode("CLESS");
                        payment.setReceiptNumber(entity.getReceiptNumber());
                        if (entity.isPinOk() != null) payment.setPinCode(entity.isPinOk());
                        payment.setTerminal_id(entity.getTerminalID());
                        try {
                            payment.setCard_number(entity.getCardNumber());
                            payment.setCard_type(entity.getEmvAppLable());
                        } catch (NullPointerException ignored) {}
                        // Currency is set unconditionally to the ExchangeRates row with
                        // currency_code 203, whatever the reply contains.
                        payment.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                        payment.setMerchantId(entity.getMerchantID());
                        try {
                            payment.setAuthorization_code(entity.getApprovedCode());
                        } catch (NullPointerException ignored) {}
                        try {
                            // Replaces the requested tip with the tip the service reports; if the
                            // value cannot be parsed, the earlier tip stays.
                            payment.setTipAmount((double) Integer.parseInt(entity.getTipAmount()) / 100);
                        } catch (Exception ignored) {}
                        payment.setTransaction_id(entity.getTrasanctionID());
                        try {
                            // Maps the numeric type in the reply to the stored type string; a type
                            // not listed leaves the field unchanged.
                            switch (entity.getTransacitonType()) {
                                case TRANS_TYPE_SALE:
                                    payment.setTransactionType("SALE_ONLINE"); // sale
                                    break;
                                case TRANS_TYPE_SETTLEMENT:
                                    payment.setTransactionType("CLOSING");
                                    break;
                                case TRANS_TYPE_VOID:
                                    payment.setTransactionType("RETURN_ONLINE");
                                    break;
                            }
                        } catch (NullPointerException ignored) {}
                        try {
                            payment.setSequenceNumber(entity.getSequenceNumber());
                        } catch (NullPointerException ignored) {}
                        payment.setBatch_number(entity.getBatchNumber());
                        try {
                            payment.setAid_identifier(entity.getEmvAid());
                        } catch (NullPointerException ignored) {}
                        payment.setReversal(false);
                        payment.setDate(System.currentTimeMillis());
                        // Saved before the listener is told, so PaymentSuccess receives an already
                        // persisted record.
                        payment.save();

                        String jsonStr = new Gson().toJson(entity);
                        onEventListner.PaymentSuccess(payment);
                    default:
                        break;
                }

            });
        }
    };

    /**
     * Requests the full details of a finished transaction; an empty id skips the inquiry, and then
     * no callback follows.
     */
    private void getDetail(String transactionId) {
        if (transactionId.isEmpty()) {
            return;
        }
        try {
            iSmartconnectService.TransactionInquire(transactionId, inquireResultListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            onEventListner.PaymentFailure("Transakce selhala", payment);
        }
    }

    /**
     * If unbinding throws, the reset of myConnection is skipped and only a toast is shown.
     */
    private void unbindService() {

        try {
            if (myConnection != null) {
                this.activity.unbindService(myConnection);
            }
            myConnection = null;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity, "Unable to unbind from service", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Binds with BIND_AUTO_CREATE after checking that the package is installed. A missing package
     * opens its store listing, first through the market scheme and then the web page; if neither
     * can be opened, nothing further happens. A false bind result is raised as
     * IllegalStateException and, like other errors, only shows a toast, leaving myConnection
     * unchanged.
     */
    private void bindService() {
        try {
            MyConnection connection = new MyConnection();
            checkApplicationInstalled();
            Intent intent = createIntent();
            boolean result = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!result) {
                throw new IllegalStateException("Bind is unsuccessful");
            }
            myConnection = connection;
        } catch (PackageManager.NameNotFoundException ex) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TOM_PACKAGE_NAME)));
            } catch (ActivityNotFoundException anfe) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + TOM_PACKAGE_NAME)));
                } catch (ActivityNotFoundException anfe2) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Unable to bind to service", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent createIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(TOM_PACKAGE_NAME, TOM_SERVICE_NAME));
        return intent;
    }

    /**
     * Throws NameNotFoundException when the package is absent; bindService uses only that signal,
     * not the returned info.
     */
    private PackageInfo checkApplicationInstalled() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(TOM_PACKAGE_NAME, 0);
    }

    protected long startTime = 0L;

    /**
     * Created with the looper of the thread that constructs this object; the polling runnable and
     * the handling of state replies both run there.
     */
    protected Handler customHandler = new Handler();

    /**
     * Starts polling at once for the given id; an empty id starts nothing.
     */
    public void getStatus(String transactionId) {
        if (transactionId.isEmpty()) {
            return;
        }
        this.transactionId = transactionId;
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * State replies are handled on customHandler's thread, so by the time this runs the runnable
     * has already re-posted itself, and removeCallbacks drops that pending run.
     */
    protected void stopStatus() {
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
    }

    protected long timeInMilliseconds = 0L;

    protected long timeSwapBuff = 0L;

    protected long updatedTime = 0L;

    /**
     * isConnected is null until the first callback, then tracks connects and disconnects; the
     * service proxy field is not cleared on disconnect.
     */
    class MyConnection implements ServiceConnection {
        private Boolean isConnected;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iSmartconnectService = ISmartconnectService.Stub.asInterface(service);
            isConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isConnected = false;
        }

        public Boolean isConnected() {
            return isConnected;
        }
    }

    public interface PayInterface {
        void paymentMessage(String message);
        void PaymentInProcess(boolean processing);
        void PaymentSuccess(PaymentsInOrders payment);
        void PaymentFailure(String message, PaymentsInOrders payment);
    }
}
