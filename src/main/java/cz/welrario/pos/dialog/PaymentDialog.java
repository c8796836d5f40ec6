/*
 * Runs the checkout of one stored order. The operator picks a payment option, may split the bill
 * by amount or by moving items into a new order, and enters the received amount, tip or foreign
 * tender; then a gateway object or a direct database record completes the payment. Each screen
 * method (selectPaymentAction, splitAction, splitOrderAction, setAmountAction, setTipAction,
 * processAction, receiptAction) starts with initScreen, which hides every frame and shows one, and
 * then rebinds the shared back, continue and finish buttons, so the most recent screen's listeners
 * are the ones in force. Gateway results come back through the many listener callbacks and end
 * either in receiptAction or in the failure display, from which the user retries or goes back. The
 * fields order, tempOrder, amountToPay, selectedPaymentType, selectedTender and the two in-process
 * flags carry state between screens, and onCreate must load the order and build the gateways
 * before call runs reinit, which looks up every view.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CurrencyOptionsAdapter;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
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
import cz.welrario.pos.utils.Blocker;

import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import cz.welrario.pos.MyApplication;
import io.sentry.android.core.SentryLogcatAdapter;
import java.util.Calendar;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.CompoundButton;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.imin.library.IminSDKManager;
import cz.welrario.pos.utils.PosEventLogger;
import android.app.AlertDialog;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpPayment;
import java.math.BigDecimal;
import java.util.UUID;
import com.activeandroid.query.Update;
import cz.welrario.pos.models.Customers;
import android.content.Intent;
import android.util.Log;
import com.google.gson.JsonParser;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.models.TransactionInfo;
import cz.welrario.pos.api.teya.dto.PaymentMethodDetails;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
import cz.welrario.pos.payment.dto.BasePaymentResponseDto;
import cz.welrario.pos.utils.Utils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import android.net.Uri;
import cz.welrario.pos.PrintersHelper;
import java.util.Locale;
import java.util.Set;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity implements every gateway and helper listener itself, so each gateway object built
 * in onCreate calls straight back into methods of this class. The empty overrides at the end
 * satisfy interface methods this screen does not act on.
 */
public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {
    protected Context context;
    protected Activity activity;
    /**
     * Options shown in the payment list. reinitPayments clears and refills this same list object
     * on every screen change rather than replacing it, and call builds paymentOptionsAdapter from
     * it.
     */
    protected ArrayList<PaymentOptions> paymentOptionses = new ArrayList();
    protected ArrayList<ExchangeRates> exchangeRates = new ArrayList();
    /**
     * order is the order being paid. tempOrder is null unless an item split is open. On the split
     * screen it holds the new split order. After buttonSplitFinish it holds the remainder of the
     * split order's source, while order points at the split part now being paid.
     */
    protected Orders order, tempOrder;
    protected Base base;
    /**
     * Amount the current payment step asks for, in base currency. It starts as the order's unpaid
     * amount and drops to one part when a split by amount is chosen; most records created in
     * processAction take their amount from here.
     */
    protected double amountToPay = 0.0;
    protected NexoPay nexoPay;
    protected CustomerController customerController;
    protected ListView listviewPaymentSelect;
    protected LinearLayout paymentFrameSelectPayment, wrapperPaymentFinish, paymentFrameSetAmount, paymentFrameSplitPayment, paymentFrameProcess, paymentFrameReceipt, bankTransferQrCodeWrapper;
    protected LinearLayout paymentFrameSplitOrder;
    protected TextView btnSetCurrency;
    protected TextView textViewSplitOrderRemainAmount;
    protected TextView textViewSplitOrderToPayAmount;
    protected TextView textViewTotalAdditionalInfo;
    protected TextView textViewTotalPayment;
    protected CheckBox checkboxMailReceipt, checkboxPrintReceipt, checkboxPrintCustomerBon, checkBoxAsEETTransation;
    protected Button buttonPaymentFinish;
    protected Button buttonGoToProcess;
    protected Button buttonNextPayment;
    protected Button buttonSkip;
    protected Button buttonSplit;
    protected Button buttonSetTip;
    protected Button buttonSplitOrder;
    protected Button buttonSplitFinish;
    protected Button buttonSplitByTwoTimes;
    protected Button buttonSplitByThreeTimes;
    protected Button buttonSplitByFourTimes;
    protected Button buttonSplitByFiveTimes;
    protected Button buttonSetSplit;
    protected CurrencyOptionsAdapter currencyOptionsAdapter;
    protected PaymentOptionsAdapter paymentOptionsAdapter;
    protected OrderSplitAdapter orderSplitAdapter;
    protected TextView editttextSplitByAmount;
    protected TextView edittextAmountReceived, edittextAmountReceivedAdditionalText, textviewHeader, textViewPaymentEETInfo, textviewReturnText, textviewReturnAdditionalText, textviewPaymentState, textviewPaymentResponseAdditionalInfo;
    protected FrameLayout wrapperCustomerBon, wrapperEET, wrapperAnimationFailed;
    protected ImageView animationDone;
    protected ImageView paymentQrCode;
    protected ImageView buttonBackTop;
    protected ImageView animationFailed;
    protected LinearLayout paymentReturnHeader;
    /**
     * Set by the first run of the receipt Done handler. A later click, manual or the delayed
     * auto-click, is then only logged and ignored. Nothing in this class sets it back to false.
     */
    protected boolean transactionClosed = false;
    protected ProgressBar paymentProgress;
    protected Button btnDecimal, btnSplitDecimal;
    /**
     * The Go-to-process click proceeds only when blocker.block() returns false, so repeated taps
     * are filtered through this one shared instance.
     */
    protected Blocker blocker = new Blocker();
    protected ListView listviewSplitOrder;
    protected CalcDialog calcDialog;
    protected CustomerDialog customerDialog;
    protected CustomerDisplayBus customerDisplayBus;
    protected NumPadDialog numPadDialog;
    /**
     * Paired with variantInOrder by index: entry i here is a copy of entry i of the order being
     * split, attached to the split order and starting at amount 0. Moving units always changes
     * both entries at the same index.
     */
    protected ArrayList<ItemsInOrder> moveVariants = new ArrayList<>();
    protected ArrayList<ItemsInOrder> variantInOrder = new ArrayList<>();
    protected SwitchioPayGateway switchioPay;
    protected GridView gridViewCurrencies;
    protected PaymentOptions selectedPaymentType;
    protected ExchangeRates selectedTender;
    protected ComgatePay comgatePay;
    protected ErrorDialog errorDialog;
    protected Bitmap currentQrPaymentBitmap;
    protected Button buttonBack, buttonContinue;


    /**
     * True while a terminal transaction for cloud ids 12, 13 or 16, or a cloud id 13 reversal, is
     * running. While it is set, onBackPressed refuses to leave, and so do the process screen's
     * back buttons for ids 12 and 13. reinit and showFailedPaymentStatus clear it.
     */
    protected Boolean gpeInProcess = false;

    protected Button buttonPrintQrCode;
    /**
     * Starts as false rather than null, like gpeInProcess, so unboxing it cannot throw before
     * reinit() first resets it.
     */
    protected Boolean comgateInProcess = false;
    protected GPEPay gpePay;
    protected GpTomPay gpTomPay;
    protected CSOBPay csobPay;
    protected MPosPay mPosPay;
    protected QRPlatbaPay qrPlatbaPay;
    protected TeyaPay teyaPay;
    View decorView;
    /**
     * Failures counted since the last selectPaymentAction. The Try again handlers finish the
     * activity once it exceeds 2, so the third failure in a row ends the dialog instead of
     * offering another retry.
     */
    protected int failedAttempts = 0;
    /**
     * Number of equal parts chosen on the split screen; 1 means no split. A custom split amount
     * also stores 2, which makes the receipt's Next payment fall back to whatever remains instead
     * of an equal share.
     */
    protected int splitAmount = 1;
    /**
     * amountToPay as it was when a split was chosen. For three or more parts, Next payment on the
     * receipt screen divides it by splitAmount: 300 split three ways asks 100 each time, however
     * much is already paid.
     */
    protected double amountToSplit;
    /**
     * Cleared by each receiptAction and set by any checkbox change or back tap on the receipt
     * screen. The delayed auto-click of Done fires only while it stays false.
     */
    protected boolean stopAutoClick = false;

    /**
     * Screen ids stored in selectScreen. The methods pass and switch on the same literal numbers,
     * so changing a value here also means changing initScreen, backAction, closeCustomerDialog and
     * formatAmountInTender.
     */
    static final int SCREEN_SELECT_PAYMENT = 1;
    static final int SCREEN_SPLIT_PAYMENT = 2;
    static final int SCREEN_SET_AMOUNT = 3;
    static final int SCREEN_PROCESS = 4;
    static final int SCREEN_RECEIPT = 5;
    static final int SCREEN_SET_TIP = 6;
    static final int SCREEN_STOCK_MANAGEMENT = 7;
    static final int SCREEN_SPLIT_ORDER = 8;

    /**
     * Last screen shown by initScreen. backAction decides where to go from it, closeCustomerDialog
     * checks for 4, and formatAmountInTender uses tender formatting only on 3.
     */
    protected int selectScreen = SCREEN_SELECT_PAYMENT;
    /**
     * Hold whichever animated drawable type the done or failed image carries. Both types are
     * started the same way, so either kind of resource works.
     */
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();

        // Extras are required. "order_id" selects the order, and call later reads the optional
        // "start_action" and "payment_id". Without extras, or with an id that matches no order, a
        // toast is shown and the activity finishes before any gateway exists.
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.payment_modal_activity);

        errorDialog = new ErrorDialog(this);

        failedAttempts = 0;

        order = (Orders) new Select()
                .from(Orders.class)
                .where("id=?", bundle.getLong("order_id"))
                .executeSingle();

        if (order == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Base is built before everything else because the order, the gateways and the dialogs
        // below all take it.
        base = new Base(this, "");
        base.setOnExecuteListner(this);

        if (base.isAllowFullscreen()) {
            getSupportActionBar().hide();
        }

        order.setBase(base);

        activity = this;

        context = getApplicationContext();

        numPadDialog = new NumPadDialog(this);
        numPadDialog.setToogle(false);

        customerController = new CustomerController(this);
        customerController.setOnEventListner(this);

        // Each gateway object is created once per activity and registers this activity as its
        // listener. nexoPay takes the terminal address from base settings.
        nexoPay = new NexoPay(base.getPaymentTerminalIP());
        nexoPay.setOnEventListner(this);

        comgatePay = new ComgatePay(activity, this);
        comgatePay.setPaymentEventListener(this);

        teyaPay = new TeyaPay(this);
        teyaPay.setOnEventListner(this);

        gpePay = new GPEPay(this);
        gpePay.setOnEventListner(this);

        csobPay = new CSOBPay(this, base);
        csobPay.setOnEventListner(this);

        mPosPay = new MPosPay(activity, order, base);
        mPosPay.setOnEventListner(this);

        gpTomPay = new GpTomPay(activity);
        gpTomPay.setOnEventListner(this);

        qrPlatbaPay = new QRPlatbaPay(this, base);
        qrPlatbaPay.setOnEventListner(this);

        switchioPay = new SwitchioPayGateway(activity, this);
        switchioPay.setPaymentEventListener(this);

        // prepare runs only when gpTomPay reports itself active.
        if (gpTomPay.isActive()) {
            gpTomPay.prepare();
        }

        calcDialog = new CalcDialog();
        calcDialog.setOnEventListner(this);

        customerDialog = new CustomerDialog(activity, base);
        customerDialog.setOnEventListner(this);

        // Receipt flags are set before any screen is drawn. EET is on only when EET is ready and
        // on by default, printing follows the print-button setting, and e-mail is on only when the
        // customer has a non-empty address, following that customer's stored preference. The save
        // makes these defaults visible to later reloads.
        order.setNeed_send_to_eet(base.isEETReady() && base.isEETDefault());
        order.setNeed_print(base.isPrintButtonChecked());

        if (order.getCustomer() != null && !order.getCustomer().getEmail().isEmpty()) {
            order.setNeed_send_email(order.getCustomer().isEmail_receipt_preference());
        } else {
            order.setNeed_send_email(false);
        }
        order.save();

        // The first stored CustomerDisplay row configures the bus, and findAndConnect starts the
        // connection. Every later display update in this class first checks isConnected, so a
        // missing display only skips those updates.
        customerDisplayBus = new CustomerDisplayBus(this, base, (CustomerDisplay) new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.findAndConnect();

        // call must come last: reinit inside it looks up the views and uses the gateways and
        // dialogs built above.
        call(bundle);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied on every focus gain in fullscreen mode, so the system
        // bars hide again after a dialog or another window has had focus.
        if (base.isAllowFullscreen() && hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
        // Phones are locked to portrait and other devices to landscape, according to the is_phone
        // resource. An IllegalStateException from setRequestedOrientation is sent to Sentry
        // instead of crashing the activity.
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                // Orientation is left as it is on Android 8.0
            } else if (getResources().getBoolean(R.bool.is_phone)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (IllegalStateException e) {
            Sentry.captureException(e);
        }
        // Runs on every focus change; adding a flag that is already set has no further effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void reinitPayments() {
        // initScreen calls this method on every screen change, so qrPlatbaPay.cancel() runs on
        // each switch of screen, not only when the user leaves a QR payment.
        qrPlatbaPay.cancel();

        // Only options marked used are listed, in ordinal_number order. For an order with a
        // dependent order the list is narrowed to options that are also refundable.
        List<PaymentOptions> payments = new Select().from(PaymentOptions.class).where("used").orderBy("ordinal_number ASC").execute();

        if (order.getDependentOrder() != null) {
            payments = new Select().from(PaymentOptions.class).where("used").where("refundable").orderBy("ordinal_number ASC").execute();
        }

        paymentOptionses.clear();
        for (PaymentOptions option : payments) {
            paymentOptionses.add(option);
        }

        // Raw SQL on the order id selects the payments not yet reversed. The first one that passes
        // the test below adds a single synthetic reversal option, and the break stops the scan so
        // at most one such option is appended.
        List<PaymentsInOrders> paymentsInOrders = new Select().from(PaymentsInOrders.class).where("orders = " + order.getId() + " AND reversal = 0").execute();
        if (paymentsInOrders.size() > 0) {
            Iterator<PaymentsInOrders> iterator = paymentsInOrders.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                PaymentsInOrders pio = iterator.next();
                // A ČSOB payment with status 010 that is not reversed yet can be reversed
                if (pio.getPayment().getCloudId() == Constant.PAYMENT_CSOB && pio.getStatusCode() != null && pio.getStatusCode().equals("010") && !pio.getReversal()) {
                    // The synthetic option is never saved. It lives only in paymentOptionses until
                    // the next call clears the list.
                    PaymentOptions csobReversal = new PaymentOptions();
                    csobReversal.setName("ČSOB reversal");
                    csobReversal.setCloudId(Constant.PAYMENT_CSOB_REVERSAL);
                    paymentOptionses.add(csobReversal);
                    break;
                }
            }
        }
    }

    protected void reinit() {
        // A connected customer display is switched to its pay view for this order first.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.goToPay(order);
        }
        // Both in-process flags are cleared here, so reinit also releases the back-button lock.
        gpeInProcess = false;
        comgateInProcess = false;

        exchangeRates.clear();

        reinitPayments();
        // Every rate row is copied into exchangeRates. The currencies name list built alongside
        // stays local to this method.
        List rates = new Select().from(ExchangeRates.class).execute();

        ArrayList<String> currencies = new ArrayList<>();
        Iterator iterator = rates.iterator();
        while (iterator.hasNext()) {
            ExchangeRates rate = (ExchangeRates) iterator.next();
            currencies.add(rate.getName());
            exchangeRates.add(rate);
        }

        // findViewById needs the content view that onCreate set before calling call. initScreen
        // and every screen method use these fields, so none of them may run before reinit.
        paymentFrameSelectPayment = (LinearLayout) findViewById(R.id.selectPayment);
        listviewSplitOrder = (ListView) findViewById(R.id.listviewSplitOrder);
        textViewSplitOrderRemainAmount = (TextView) findViewById(R.id.splitOrderRemainAmount);
        textViewSplitOrderToPayAmount = (TextView) findViewById(R.id.splitOrderToPayAmount);
        paymentFrameSplitOrder = (LinearLayout) findViewById(R.id.splitOrder);
        textViewTotalPayment = (TextView) findViewById(R.id.tvTotalPayment);
        textViewTotalAdditionalInfo = (TextView) findViewById(R.id.tvTotalPaymentAdditionalInfo);
        listviewPaymentSelect = (ListView) findViewById(R.id.listviewPaymentSelect);
        gridViewCurrencies = (GridView) findViewById(R.id.gridViewCurrencies);

        paymentFrameSplitPayment = (LinearLayout) findViewById(R.id.splitPayment);
        editttextSplitByAmount = (TextView) findViewById(R.id.etSplitByAmount);
        buttonSetSplit = (Button) findViewById(R.id.setSplit);
        buttonSplitByTwoTimes = (Button) findViewById(R.id.splitByTwoTimes);
        buttonSplitByThreeTimes = (Button) findViewById(R.id.splitByThreeTimes);
        buttonSplitByFourTimes = (Button) findViewById(R.id.splitByFourTimes);
        buttonSplitByFiveTimes = (Button) findViewById(R.id.splitByFiveTimes);

        paymentFrameSetAmount = (LinearLayout) findViewById(R.id.SetAmount);
        edittextAmountReceived = (TextView) findViewById(R.id.etAmountReceived);
        edittextAmountReceivedAdditionalText = (TextView) findViewById(R.id.etAmountReceivedAdditionalText);
        buttonGoToProcess = (Button) findViewById(R.id.goToProcess);
        paymentFrameProcess = (LinearLayout) findViewById(R.id.Process);
        paymentQrCode = (ImageView) findViewById(R.id.paymentQrCode);
        paymentProgress = (ProgressBar) findViewById(R.id.paymentProgress);
        textviewPaymentResponseAdditionalInfo = (TextView) findViewById(R.id.tvPaymentResponseAdditionalInfo);
        textviewPaymentState = (TextView) findViewById(R.id.tvPaymentState);
        paymentFrameReceipt = (LinearLayout) findViewById(R.id.Receipt);
        textviewReturnText = (TextView) findViewById(R.id.tvPaymentReturnText);
        textviewReturnAdditionalText = (TextView) findViewById(R.id.tvPaymentReturnAdditionalText);
        paymentReturnHeader = (LinearLayout) findViewById(R.id.payment_return_header);

        bankTransferQrCodeWrapper = (LinearLayout) findViewById(R.id.bankTransferQrCodeWrapper);

        checkBoxAsEETTransation = (CheckBox) findViewById(R.id.asEETTransation);
        textViewPaymentEETInfo = (TextView) findViewById(R.id.tvPaymentEETInfo);
        wrapperEET = (FrameLayout) findViewById(R.id.wrapperPaymentEET);
        checkboxPrintReceipt = (CheckBox) findViewById(R.id.PrintReceipt);
        checkboxPrintCustomerBon = (CheckBox) findViewById(R.id.PrintCustomerBon);
        checkboxMailReceipt = (CheckBox) findViewById(R.id.MailReceipt);
        wrapperCustomerBon = (FrameLayout) findViewById(R.id.wrapperCustomerBon);

        wrapperPaymentFinish = (LinearLayout) findViewById(R.id.paymentFinish);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonContinue = (Button) findViewById(R.id.buttonContinue);
        buttonNextPayment = (Button) findViewById(R.id.buttonNextPayment);
        buttonPaymentFinish = (Button) findViewById(R.id.buttonPaymentFinish);
        buttonSplitFinish = (Button) findViewById(R.id.buttonSplitFinish);
        buttonSkip = (Button) findViewById(R.id.buttonSkip);
        buttonPrintQrCode = (Button) findViewById(R.id.buttonPrintQrCode);

        buttonBackTop = (ImageView) findViewById(R.id.btnBackTop);

        buttonSplit = (Button) findViewById(R.id.buttonSplit);
        buttonSetTip = (Button) findViewById(R.id.buttonSetTip);
        btnSetCurrency = (TextView) findViewById(R.id.btnSetCurrency);

        buttonSplitOrder = (Button) findViewById(R.id.buttonSplitOrder);

        textviewHeader = (TextView) findViewById(R.id.tvHeader);

        animationDone = (ImageView) findViewById(R.id.avdDone);
        wrapperAnimationFailed = (FrameLayout) findViewById(R.id.anFailed);
        animationFailed = (ImageView) findViewById(R.id.avdFailed);

        // Both keypads, for the amount and for the split, send every key to
        // calcDialog.calcHandler, and the two back keys also take a long press. The
        // CalcDialogInterface methods of this class (calcAddChar, calcBack, calcClear) edit the
        // TextView they are given.
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(calcDialog.calcHandler);
        btnBack.setOnLongClickListener(calcDialog.calcLongHandler);

        Button btnSeven = (Button) findViewById(R.id.btnSeven);
        btnSeven.setOnClickListener(calcDialog.calcHandler);

        Button btnEight = (Button) findViewById(R.id.btnEight);
        btnEight.setOnClickListener(calcDialog.calcHandler);

        Button btnNine = (Button) findViewById(R.id.btnNine);
        btnNine.setOnClickListener(calcDialog.calcHandler);

        Button btnSix = (Button) findViewById(R.id.btnSix);
        btnSix.setOnClickListener(calcDialog.calcHandler);

        Button btnFive = (Button) findViewById(R.id.btnFive);
        btnFive.setOnClickListener(calcDialog.calcHandler);

        Button btnFour = (Button) findViewById(R.id.btnFour);
        btnFour.setOnClickListener(calcDialog.calcHandler);

        Button btnThree = (Button) findViewById(R.id.btnThree);
        btnThree.setOnClickListener(calcDialog.calcHandler);

        Button btnTwo = (Button) findViewById(R.id.btnTwo);
        btnTwo.setOnClickListener(calcDialog.calcHandler);

        Button btnOne = (Button) findViewById(R.id.btnOne);
        btnOne.setOnClickListener(calcDialog.calcHandler);

        this.btnDecimal = (Button) findViewById(R.id.btnDecimal);
        this.btnDecimal.setOnClickListener(calcDialog.calcHandler);

        Button btnZero = (Button) findViewById(R.id.btnZero);
        btnZero.setOnClickListener(calcDialog.calcHandler);

        ImageButton btnSplitBack = (ImageButton) findViewById(R.id.btnSplitBack);
        btnSplitBack.setOnClickListener(calcDialog.calcHandler);
        btnSplitBack.setOnLongClickListener(calcDialog.calcLongHandler);

        Button btnSplitSeven = (Button) findViewById(R.id.btnSplitSeven);
        btnSplitSeven.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitEight = (Button) findViewById(R.id.btnSplitEight);
        btnSplitEight.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitNine = (Button) findViewById(R.id.btnSplitNine);
        btnSplitNine.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitSix = (Button) findViewById(R.id.btnSplitSix);
        btnSplitSix.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitFive = (Button) findViewById(R.id.btnSplitFive);
        btnSplitFive.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitFour = (Button) findViewById(R.id.btnSplitFour);
        btnSplitFour.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitThree = (Button) findViewById(R.id.btnSplitThree);
        btnSplitThree.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitTwo = (Button) findViewById(R.id.btnSplitTwo);
        btnSplitTwo.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitOne = (Button) findViewById(R.id.btnSplitOne);
        btnSplitOne.setOnClickListener(calcDialog.calcHandler);

        this.btnSplitDecimal = (Button) findViewById(R.id.btnSplitDecimal);
        this.btnSplitDecimal.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitZero = (Button) findViewById(R.id.btnSplitZero);
        btnSplitZero.setOnClickListener(calcDialog.calcHandler);

        // Each reinit starts without a split by parts.
        splitAmount = 1;

        buttonSplit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PaymentDialog.this.splitAction();
            }
        });
        // While tempOrder is set an item split is already open, so the button does nothing instead
        // of starting a second one.
        buttonSplitOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PaymentDialog.this.tempOrder == null) {
                    PaymentDialog.this.splitOrderAction();
                }
            }
        });
    }

    public void call(Bundle bundle) {
        reinit();

        textviewHeader.setText(base.showMoneyNice(amountToPay));

        textViewPaymentEETInfo.setText(base.getPref_eet_sign());

        // The EET area appears only when EET is ready and the toggle setting allows changing it.
        // The checkbox starts from the EET default.
        if (base.isEETReady() && base.isEETToggle()) {
            wrapperEET.setVisibility(View.VISIBLE);
        } else {
            wrapperEET.setVisibility(View.GONE);
        }

        checkBoxAsEETTransation.setChecked(base.isEETDefault());

        // Needs at least one option in paymentOptionses, because get(0) is read unconditionally.
        // When the first listed option is cash and the currency mode's code is 203, the rounded
        // cost is shown. Otherwise the total is divided by the currency mode's rate: a total of
        // 500 at a rate of 25 shows 20.
        if (paymentOptionses.get(0).getCash_tender()) {
            // 203 is the ISO 4217 numeric code of CZK
            if (base.getCurrencyMode().getCurrency_code() == 203) {
                textViewTotalPayment.setText(base.showMoneyNice(order.getRoundedCost().doubleValue()));
            } else {
                textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
            }
        } else {
            textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
        }

        // The adapter's last argument is true only on non-phone layouts for orders without a
        // dependent order.
        paymentOptionsAdapter = new PaymentOptionsAdapter(activity, R.layout.payment_options_list, paymentOptionses, (getResources().getBoolean(R.bool.is_phone) || order.getDependentOrder() != null) ? false : true);
        paymentOptionsAdapter.setOnItemClickListner(this);

        paymentOptionsAdapter.notifyDataSetChanged();
        listviewPaymentSelect.setAdapter(paymentOptionsAdapter);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
        textViewTotalPayment.setLayoutParams(params);


        // The unpaid amount is below the order total when payments already exist for this order.
        amountToPay = order.getNeedAmountToPaid();

        // start_action 8, the value of SCREEN_SPLIT_ORDER, opens the split-order screen at once.
        // readLongCompat accepts the extra whether it was stored as an int or a long.
        long startAction = readLongCompat(bundle, "start_action", 0);
        if (startAction == 8) {
            splitOrderAction();
            return;
        }
        // A payment_id extra preselects that option and jumps to amount entry. The 0.0 argument
        // means the default amount amountToPay. An id with no matching option falls through to the
        // normal start.
        long gpe_payment_id = readLongCompat(bundle, "payment_id", 0);
        if (gpe_payment_id != 0) {
            PaymentOptions paymentOptions = (PaymentOptions) new Select().from(PaymentOptions.class).where("id = ?", Long.valueOf(gpe_payment_id)).executeSingle();
            if (paymentOptions != null) {
                selectedPaymentType = paymentOptions;

                setAmountAction(paymentOptions, 0.0d);

                return;
            }
        }
        // With nothing left to pay, the receipt screen opens without a payment record. Otherwise
        // the option list asks for the unpaid amount.
        if (order.getNeedAmountToPaid() == 0.0d) {
            receiptAction(null, 0.0d, -1.0d);
        } else {
            selectPaymentAction(order.getNeedAmountToPaid());
        }
    }

    protected void selectPaymentAction(double amount) {
        // The attempt counter and the chosen tender are reset, so each visit to the list starts
        // again in base currency with a fresh retry limit.
        failedAttempts = 0;
        amountToPay = amount;
        selectedTender = null;
        initScreen(1);
        paymentOptionsAdapter.setAmountToPay(amount);
        paymentOptionsAdapter.notifyDataSetChanged();

        // Only payments not yet reversed are counted. The list size gives the number of the part
        // now being paid.
        List<PaymentsInOrders> doneTrans = new Select().from(PaymentsInOrders.class).where("orders = " + order.getId() + " AND reversal = 0").execute();

        // The split line appears when the asked amount differs from the order total. For a split
        // by parts, splitIndex is the part count. Otherwise it is the number of done payments plus
        // 1 when this amount settles the rest, or plus 2 when more will follow. Example: total 300
        // with one payment of 100 done; asking 200 of the remaining 200 shows part 2 of 2, asking
        // 100 shows part 2 of 3.
        if (order.getCostTotal() != amount) {
            textViewTotalAdditionalInfo.setVisibility(View.VISIBLE);
            Integer splitIndex = splitAmount > 1 ? splitAmount : (doneTrans.size() + (order.getNeedAmountToPaid() == amount ? 1 : 2));
            textViewTotalAdditionalInfo.setText(String.format(getResources().getString(R.string.payment_total_split_text), base.showMoneyNice(order.getCostTotal()), doneTrans.size() + 1, splitIndex));
        } else {
            textViewTotalAdditionalInfo.setVisibility(View.GONE);

        }

        // All three buttons go through backAction. On this screen it either cancels an open item
        // split or closes the dialog.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });


    }


    protected void splitAction() {
        initScreen(2);

        // Parts are always computed from the current unpaid amount, not from an earlier part.
        amountToPay = order.getNeedAmountToPaid();
        textviewHeader.setText(base.showMoneyNice(order.getNeedAmountToPaid()));

        // The hint holds the raw typed number and the text shows it formatted. The calculator
        // callbacks edit the hint, and every reader below parses the hint rather than the text.
        editttextSplitByAmount.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        editttextSplitByAmount.setHint(String.valueOf(order.getNeedAmountToPaid()));

        // Set split is enabled only while the typed amount parses above 0 and does not exceed
        // amountToPay. An empty hint disables it without being parsed.
        editttextSplitByAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!String.valueOf(editttextSplitByAmount.getHint()).isEmpty() && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) > 0 && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) <= amountToPay) {
                    buttonSetSplit.setEnabled(true);
                } else {
                    buttonSetSplit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the field clears the buffer so typing starts from nothing.
        editttextSplitByAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        // A custom split stores splitAmount 2, so the receipt's Next payment then offers whatever
        // remains. Example: with 300 unpaid and 120 typed, this payment asks 120 and the next asks
        // 180.
        buttonSetSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAmount = 2;
                amountToSplit = amountToPay;
                selectPaymentAction(Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())));
            }
        });

        // Equal splits divide the unpaid amount. With 2 parts the second payment is simply the
        // remainder. With more parts, Next payment reuses amountToSplit / splitAmount.
        buttonSplitByTwoTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 2;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 2);
            }
        });

        buttonSplitByThreeTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 3;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 3);
            }
        });

        buttonSplitByFourTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 4;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 4);
            }
        });

        buttonSplitByFiveTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 5;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 5);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        // The calculator now edits the split field until another screen binds a different one.
        calcDialog.setTextView(editttextSplitByAmount);
        calcDialog.restart();


    }

    protected void splitOrderAction() {

        initScreen(8);


        // The split order is saved at once, so the item copies below can reference it. It has
        // status 0 and copies the customer, employee, discount, shift, table, discount reason,
        // print flag and name.
        final Orders splitOrder = new Orders(context, base);

        splitOrder.setStatus(0);
        splitOrder.setCustomer(order.getCustomer());
        splitOrder.setEmployee(order.getEmployee());
        splitOrder.setDate_of_created(System.currentTimeMillis());
        splitOrder.setDiscount(order.getDiscount());
        splitOrder.setShift(order.getShift());
        splitOrder.setTable(order.getTable());
        // This replaces the current time set a few lines above with the creation time of the order
        // being split.
        splitOrder.setDate_of_created(order.getDate_of_created());
        splitOrder.setDiscount_reason(order.getDiscount_reason());
        splitOrder.setNeed_print(order.isNeed_print());

        splitOrder.setName(order.getRealName());

        splitOrder.save();
        // A non-null tempOrder now marks an open split. initScreen, backAction and the split-order
        // button all read it.
        tempOrder = splitOrder;

        // Each item of the order gets a copy on the split order with amount 0 and the same item,
        // price before discount, discount fields and tax. Both lists grow in the same loop, so
        // index i in variantInOrder and in moveVariants refers to the same product.
        variantInOrder.clear();
        moveVariants.clear();

        for (ItemsInOrder variant : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute()) {
            variantInOrder.add(variant);

            ItemsInOrder newVariant = new ItemsInOrder();
            newVariant.setItem(variant.getItem());
            newVariant.setName(variant.getProductName());
            newVariant.setPrice(variant.getPrice_before_discount());
            newVariant.setDiscount(variant.getDiscount());
            newVariant.setDiscount_in_amount(variant.getDiscount_in_amount());
            newVariant.setNameOfDiscount(variant.getNameOfDiscount());
            newVariant.setOrders(splitOrder);
            newVariant.setAmount(0);
            newVariant.setTax(variant.getTax());
            newVariant.save();

            moveVariants.add(newVariant);
        }

        textviewHeader.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        // The adapter shows both lists and reports taps by position to OrderSplitOnInCartClicked
        // and OrderSplitOnToNewCartClicked.
        orderSplitAdapter = new OrderSplitAdapter(MyApplication.getAppContext(), R.layout.listview_split_order, variantInOrder, moveVariants);
        orderSplitAdapter.notifyDataSetChanged();
        orderSplitAdapter.setOnItemClickListner(this);
        listviewSplitOrder.setAdapter(orderSplitAdapter);

        // Cancelling the split: every copy with a nonzero amount is attached back to order,
        // base.flattenOrder runs on order, the split order row is deleted, and the list reopens
        // for the whole order total. The top back arrow and buttonContinue below repeat exactly
        // these steps.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        // If the order being split still holds items, order and tempOrder swap: order becomes the
        // split part to pay, tempOrder keeps the rest, both are flattened, and the list asks for
        // the split part's total. If everything was moved, the split is undone as on back and the
        // whole order is paid.
        buttonSplitFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (order.isItemInOrder()) {
                    tempOrder=order;
                    order = splitOrder;
                    base.flattenOrder(order, false);

                    base.flattenOrder(tempOrder, false);
                    selectPaymentAction(order.getCostTotal());
                } else {
                    for (ItemsInOrder item : moveVariants) {
                        if (item.getAmount() != 0) {
                            item.setOrders(order);
                            item.save();
                        }
                    }
                    base.flattenOrder(order, false);
                    splitOrder.delete();
                    tempOrder = null;
                    selectPaymentAction(order.getCostTotal());
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        // Draws the totals once while the split order is still empty.
        initOrderSplitView();


    }

    /**
     * Needs tempOrder set, since it reads that total. order shows as the remaining amount and
     * tempOrder as the amount to pay now. The finish button carries the split total and is enabled
     * only once the split order holds an item.
     */
    protected void initOrderSplitView() {
        orderSplitAdapter.notifyDataSetChanged();
        textViewSplitOrderRemainAmount.setText(activity.getResources().getString(R.string.Remains) + ": " + base.showMoneyNice(order.getCostTotal()));
        textViewSplitOrderToPayAmount.setText(activity.getResources().getString(R.string.ToPay) + ": " + base.showMoneyNice(tempOrder.getCostTotal()));

        buttonSplitFinish.setText(base.showMoneyNice(tempOrder.getCostTotal()));
        buttonSplitFinish.setEnabled(tempOrder.isItemInOrder());
    }


    @Override
    public void OrderSplitOnInCartClicked(int position) {

        // Each tap moves one unit from the order to its copy at the same index. A row whose amount
        // is already 0 moves nothing.
        if (variantInOrder.get(position).getAmount() != 0) {
            // Weighed items move their whole amount at once. The same happens for any fractional
            // amount: 2.5 leaves 0 on the order and 2.5 on the copy.
            if (variantInOrder.get(position).getItem() != null && variantInOrder.get(position).getItem().isWeigh()) {
                moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                moveVariants.get(position).save();
                variantInOrder.get(position).setAmount(0);
                variantInOrder.get(position).save();

            } else {
                if ((variantInOrder.get(position).getAmount() - (int) variantInOrder.get(position).getAmount()) != 0) {

                    moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                    moveVariants.get(position).save();
                    variantInOrder.get(position).setAmount(0);
                    variantInOrder.get(position).save();

                } else if (variantInOrder.get(position).getAmount() < 0) {
                    // Negative amounts move in steps of -1: the order's amount rises by one and
                    // the copy's falls by one, so -2 becomes -1 on each side.
                    variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() + 1);
                    variantInOrder.get(position).save();
                    moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() - 1);
                    moveVariants.get(position).save();
                } else {
                    // Whole positive amounts move one unit: 3 becomes 2 on the order and 1 on the
                    // copy. Every step is saved immediately, so leaving the screen keeps the
                    // current distribution.
                    variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() - 1);
                    variantInOrder.get(position).save();
                    moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() + 1);
                    moveVariants.get(position).save();
                }
            }
        }
        initOrderSplitView();
    }

    @Override
    public void OrderSplitOnToNewCartClicked(int position) {
        // The numpad is shown only while the activity is not finishing, not destroyed and has not
        // saved its state. Otherwise a warning is logged.
        if (!this.isFinishing() && !this.isDestroyed() && !this.getSupportFragmentManager().isStateSaved()) {
            numPadDialog.show();
        } else {
            SentryLogcatAdapter.w("PaymentDialog", "Cannot show numPadDialog, state saved or activity finishing");
        }
        // The callback is replaced on every tap and captures position, so it always applies to the
        // last tapped row.
        numPadDialog.callback = new NumPadDialog.NumPadDialogInterface() {
            @Override
            public void numPadEnter(Integer value) {
                try {

                    // Sets the copy to exactly value units taken from the item's combined amount.
                    // With 3 on the order and 1 on the copy, entering 2 leaves 2 and 2. A value
                    // above the combined amount changes nothing.
                    if (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount() >= value) {

                        variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() - value);
                        moveVariants.get(position).setAmount(value);
                        variantInOrder.get(position).save();
                        moveVariants.get(position).save();
                        initOrderSplitView();
                    } else if (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount() < 0 && (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount()) <= -value) {
                        variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() + value);
                        moveVariants.get(position).setAmount(-value);
                        variantInOrder.get(position).save();
                        moveVariants.get(position).save();
                        initOrderSplitView();
                    }

                } catch (NumberFormatException ex) {
                    // A NumberFormatException only shows its text in a toast; the amounts stay as
                    // they were.
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }


            }
        };
    }

    /**
     * Only cash options in a currency mode with code 203 go through Orders.roundingPrices. Every
     * other option gets the amount back unchanged.
     */
    protected double fixMoney(PaymentOptions paymentOptions, double amount ) {
        // cash payments in CZK (currency code 203) are rounded
        if (paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == 203) {
            amount = Orders.roundingPrices(amount);
        }
        return amount;
    }

    protected void stockAction() {
        // Screen 7 shares the receipt frame with screen 5 in initScreen.
        initScreen(7);

        textviewReturnText.setText("");
        textviewReturnAdditionalText.setText("");

        textviewHeader.setText(base.showMoneyNice(order.getCostTotal()));


        Drawable drawable = animationDone.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        textviewReturnText.setText(activity.getResources().getString(R.string.Deprecated));

        wrapperPaymentFinish.setVisibility(View.GONE);
        buttonPaymentFinish.setVisibility(View.VISIBLE);

        // Done closes the order with status 15 with printing and e-mail off, stamps the paid and
        // last-changed times from one Calendar reading, sets need_send_to_bo, saves, and returns
        // RESULT_OK.
        buttonPaymentFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                order.setStatus(15);

                order.setNeed_print(false);
                order.setNeed_send_email(false);

                Calendar nowDate = Calendar.getInstance();
                order.setDate_of_paid(nowDate.getTimeInMillis());

                order.setNeed_send_to_bo(true);
                order.setDate_of_last_changed(nowDate.getTimeInMillis());

                order.save();


                setResult(RESULT_OK, null);
                finish();
            }
        });

        // The empty listener replaces whatever handler an earlier screen left on Next payment.
        buttonNextPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null payment makes receiptActionBack simply finish the activity.
                receiptActionBack(0,null);
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receiptActionBack(0,null);
            }
        });

    }

    /**
     * payment is null when nothing was paid through a record. returnAmount is -1 for a normal
     * payment and -2 for a payment recorded straight from the option list, which back then deletes
     * without asking. For customer credit it carries the remaining credit.
     */
    protected void receiptAction(PaymentsInOrders payment, double received, double returnAmount) {
        initScreen(5);
        stopAutoClick = false;
        if (payment != null) {
            order.setPayment_option(payment.getPayment());
            order.save();
        }

        // For cash, IminSDKManager opens the device's cash box. When an invoice printer is
        // configured, its drawer is also opened on a background thread; a failure there goes to
        // Sentry, and a toast naming the printer is posted back to the UI thread.
        if (payment != null && payment.getPayment() != null && payment.getPayment().getCash_tender()) {
            IminSDKManager.opencashBox(getApplicationContext());
            if (MyApplication.getInvoicePrinter() != null){
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MyApplication.getInvoicePrinter().openCashDrawer();
                        } catch (Exception e) {
                            Sentry.captureException(e);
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
        textviewHeader.setText(formatReceivedInPaymentCurrency(payment, received));

        Drawable drawable = animationDone.getDrawable();

        if(drawable instanceof AnimatedVectorDrawableCompat){
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        }else if(drawable instanceof AnimatedVectorDrawable){
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        // Cash with a positive getReturnAmount shows that change followed by the amount received.
        // Cash without change shows Paid, or Returned for an order with a dependent order.
        // Non-cash shows APPROVED with "Zaplaceno", or "Vráceno" for a negative amount. A payment
        // needing a signature replaces both texts and relabels the back button.
        if (payment != null && payment.getPayment().getCash_tender() && payment.getReturnAmount() > 0) {
            textviewReturnText.setText(base.showMoneyNice(payment.getReturnAmount()) + " vrátit");
            textviewReturnAdditionalText.setText("z " + formatReceivedInPaymentCurrency(payment, received) );
        } else {
            if (payment != null && payment.getPayment().getCash_tender()) {
                textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
                textviewReturnAdditionalText.setText(formatReceivedInPaymentCurrency(payment, received));
            } else if (payment != null) {
                textviewReturnText.setText(activity.getResources().getString(R.string.APPROVED));
                if (received < 0) {
                    textviewReturnAdditionalText.setText("Vráceno " + formatReceivedInPaymentCurrency(payment, received));
                } else {
                    textviewReturnAdditionalText.setText("Zaplaceno " + formatReceivedInPaymentCurrency(payment, received));
                }
                if(payment.isNeedSign()){
                    textviewReturnAdditionalText.setText(context.getResources().getString(R.string.ACTION_RECEIPT_NEED_SIGN));
                    textviewReturnAdditionalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textviewReturnText.setText(activity.getResources().getString(R.string.NEED_CARD_SIGN));
                    buttonBack.setText(context.getResources().getString(R.string.SignatureNotAgree));
                }

            } else {
                textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
            }
        }

        // The customer display receives the same two texts that were just set.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.paymentReceive(order, textviewReturnText.getText().toString(), textviewReturnAdditionalText.getText().toString());
        }

        // The finish options appear only once the order counts as paid. Otherwise the else branch
        // offers the next payment.
        if (order.isPayed()) {
            wrapperPaymentFinish.setVisibility(View.VISIBLE);

            checkboxPrintReceipt.setChecked(order.isNeed_print());
            checkboxMailReceipt.setChecked(order.isNeed_send_email());

            // Each checkbox listener sets stopAutoClick, so any change the user makes stops the
            // automatic Done click.
            checkBoxAsEETTransation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    order.setNeed_send_to_eet(b);
                }
            });

            // The customer ticket option is offered only when the setting prints the last order
            // number and no receipt is printed. Its checkbox and the order flag start from the
            // isDefaultCustomerBon setting.
            final boolean hasOrderNumber = base.printLastOrderNumberOnReceipt();
            if (hasOrderNumber && !order.isNeed_print()) {
                wrapperCustomerBon.setVisibility(View.VISIBLE);
                boolean needPrint = base.isDefaultCustomerBon();
                checkboxPrintCustomerBon.setChecked(needPrint);
                order.setNeed_print_order_ticket(needPrint);
            }

            // Ticking the receipt hides the ticket option and turns the ticket off. Unticking
            // shows the option again, and the ticket stays off until it is ticked.
            checkboxPrintReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    order.setNeed_print(b);
                    if (hasOrderNumber) {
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

            // Turning e-mail on without a customer address opens customerDialog, which then calls
            // updateCustomer, sendEmailOnly or closeCustomerDialog. With an address, the order
            // flag and the customer's preference are set and saved. Turning it off clears both.
            checkboxMailReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    stopAutoClick = true;
                    if (b) {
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

            // With no split in progress, Done closes the whole order. When a payment record exists
            // and no signature is needed, Done is clicked automatically after
            // base.getDoneTransactionAutoClick() milliseconds, unless the user has touched
            // something first.
            if (tempOrder == null) {
                buttonPaymentFinish.setVisibility(View.VISIBLE);

                if (payment != null && !payment.isNeedSign()) {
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
                        // The guard flag is set before the order is touched, so a second click
                        // returns without changing anything.
                        transactionClosed = true;

                        JsonObject data = new JsonObject();
                        data.addProperty("gateway", payment != null && payment.getPayment() != null ? payment.getPayment().getName() : "unknown");
                        data.addProperty("transaction_id", payment != null ? payment.getTransaction_id() : "");
                        data.addProperty("auto_click", !stopAutoClick);
                        PosEventLogger.log("payment_confirmed",
                            order != null ? order.getCloudId() : null, null,
                            payment != null ? payment.getAmount() : null,
                            stopAutoClick ? "Manual confirm" : "Auto-click confirm",
                            data);

                        if (payment != null) {
                            order.setPayment_option(payment.getPayment());
                        }
                        // Status 1 for a sale, 3 for an order with a dependent order. The paid and
                        // last-changed times come from the same Calendar reading.
                        if (order.getDependentOrder() == null) {
                            order.setStatus(1);
                        } else {
                            order.setStatus(3);
                        }
                        Calendar c = Calendar.getInstance();
                        order.setDate_of_paid(c.getTimeInMillis());
                        order.setNeed_send_to_bo(true);

                        order.setDate_of_last_changed(c.getTimeInMillis());
                        // Without a printed receipt, an order sent to EET is marked simplified
                        // according to the short-receipt setting.
                        if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                            order.setEet_simplified(base.getEETShortReceipt());
                        }

                        if (base.getLoggedEmployee() != null) {
                            order.setEmployee(base.getLoggedEmployee());
                        }
                        order.save();

                        // RESULT_OK tells the caller the order was closed here.
                        setResult(RESULT_OK, null);

                        finish();
                    }
                });
            } else {
                // With a split in progress, order is the paid split part and tempOrder the
                // remainder. Both buttons close the split part through
                // mainActivity.closeTransaction with the current shift. Next payment then makes
                // the remainder the current order and opens a new split; Continue makes the same
                // swap and finishes.
                buttonNextPayment.setVisibility(View.VISIBLE);
                buttonContinue.setVisibility(View.VISIBLE);
                buttonNextPayment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (payment != null) {
                            order.setPayment_option(payment.getPayment());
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
                        // Clearing tempOrder after the swap leaves checkUnsafeTempOrder in
                        // onDestroy with nothing to move.
                        tempOrder = null;
                        splitOrderAction();
                    }
                });

                buttonContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (payment != null) {
                            order.setPayment_option(payment.getPayment());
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
                        // Same swap and clearing as for Next payment, so the remainder stays an
                        // open order after the activity finishes.
                        tempOrder = null;
                        finish();
                    }
                });
            }
        } else {
            // Not fully paid yet. Next payment asks for the remainder when there is no split or a
            // split in two; otherwise it asks for one equal share, amountToSplit / splitAmount, so
            // 300 in 3 parts asks 100 each time. Continue finishes and leaves the order partly
            // paid.
            wrapperPaymentFinish.setVisibility(View.GONE);
            buttonNextPayment.setVisibility(View.VISIBLE);
            buttonContinue.setVisibility(View.VISIBLE);
            buttonNextPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
        // A payment that needs a signature keeps the SignatureNotAgree label set above. All others
        // get CancelPayment.
        if (payment == null || !payment.isNeedSign()) {
            buttonBack.setText(context.getResources().getString(R.string.CancelPayment));
        }

        // Both back controls stop the auto-click first, then go through confirmReceiptActionBack.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAutoClick = true;
                confirmReceiptActionBack(returnAmount, payment);
            }
        });
        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAutoClick = true;
                confirmReceiptActionBack(returnAmount, payment);
            }
        });
    }

    /**
     * The cloud ids excluded from confirmation are the same ones receiptActionBack deletes
     * outright. So only payments that need a reversal, or that cannot be returned, ask first, and
     * -2 payments from the option list never ask.
     */
    protected void confirmReceiptActionBack(double returnAmount, PaymentsInOrders payment) {
        // Non-cash payments outside the listed gateways ask for confirmation before cancelling
        boolean needsConfirmation = payment != null
            && !payment.getPayment().getCash_tender()
            && payment.getPayment().getCloudId() != 3
            && payment.getPayment().getCloudId() != 4
            && payment.getPayment().getCloudId() != 27
            && payment.getPayment().getCloudId() != 2
            && payment.getPayment().getCloudId() != 22
            && payment.getPayment().getCloudId() != 29
            && returnAmount != -2;

        if (needsConfirmation) {
            new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.CancelCardPaymentConfirmTitle))
                .content(getResources().getString(R.string.CancelCardPaymentConfirmMessage))
                .positiveText(getResources().getString(R.string.Yes))
                .negativeText(getResources().getString(R.string.No))
                .onPositive((dialog, which) -> {
                    // On Yes the cancellation is logged with the gateway name, transaction id and
                    // authorisation code before receiptActionBack runs. No just closes the dialog
                    // and leaves the receipt screen as it is.
                    JsonObject data = new JsonObject();
                    data.addProperty("gateway", payment != null && payment.getPayment() != null ? payment.getPayment().getName() : "unknown");
                    data.addProperty("transaction_id", payment != null ? payment.getTransaction_id() : "");
                    data.addProperty("auth_code", payment != null ? payment.getAuthorization_code() : "");
                    PosEventLogger.log("payment_cancel_confirmed",
                        order != null ? order.getCloudId() : null, null,
                        payment != null ? payment.getAmount() : null,
                        "User confirmed card payment cancellation", data);
                    receiptActionBack(returnAmount, payment);
                })
                .show();
        } else {
            receiptActionBack(returnAmount, payment);
        }
    }

    protected void receiptActionBack(double returnAmount, PaymentsInOrders payment) {
        // Without a payment record there is nothing to undo, so the else branch closes the
        // activity.
        if (payment != null) {
            // A record made straight from the option list is deleted, and the list reopens for the
            // same amountToPay.
            if (returnAmount == -2) {
                payment.delete();
                selectPaymentAction(amountToPay);
            } else {
                // Cash and cloud ids 2, 3, 4, 22, 27 and 29 are undone by deleting their row and
                // reopening the list.
                if ((payment.getPayment().getCash_tender() || payment.getPayment().getCloudId() == 3 ||
                        payment.getPayment().getCloudId() == 4 || payment.getPayment().getCloudId() == 27 ||
                        payment.getPayment().getCloudId() == 2 || payment.getPayment().getCloudId() == 22 || payment.getPayment().getCloudId() == 29)) {
                    payment.delete();
                    selectPaymentAction(amountToPay);
                } else if (payment.isNeedSign() || payment.getPayment().getCloudId() == 31 || payment.getPayment().getCloudId() == 15) {
                    reversalAction(payment);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.NonCashPaymentNotReturn), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            finish();
        }
    }

    protected void reversalAction(PaymentsInOrders payment) {
        // Only cloud ids 13, 15 and 31 have a reversal path. Any other id, including a
        // signature-needed payment of another option, gets a toast while the process screen stays
        // up.
        initScreen(4);
        switch ((int) payment.getPayment().getCloudId()) {
            case 13:
                // The record is marked reversed, and its amounts, tip and sign flag are zeroed and
                // saved before csobPay.reversalPayment starts. gpeInProcess then locks the back
                // controls.
                payment.setReversal(true);
                payment.setReceivedAmount(0.0);
                payment.needSign(false);
                payment.setTipAmount(0.0);
                payment.setAmount(0.0);
                payment.setDate(System.currentTimeMillis());
                payment.save();
                gpeInProcess = true;
                csobPay.reversalPayment(payment);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            case 15:
                // The gateway object is given the record to reverse. Skip is hidden, and the state
                // line shows the reversal text until a callback replaces it.
                comgatePay.createLastReversal(payment);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            case 31:
                switchioPay.createLastReversal(payment);
                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.CSOB_REVERSAL));
                break;
            default:
                Toast.makeText(activity, getResources().getString(R.string.NonCashPaymentNotReturn), Toast.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * Zpracuje platbu zvolenou platební metodou podle jejího cloudId a nastaví
     * posluchače tlačítek obrazovky platby.
     * @param paymentOption Zvolená platební metoda.
     * @param amountToProcess Přijatá částka.
     * @param tipAmount Částka spropitného.
     */
    protected void processAction(final PaymentOptions paymentOption, Double amountToProcess, Double tipAmount) {
        // The process screen is shown first, so every status and failure callback writes into
        // visible views.
        initScreen(4);

        // The customer display shows the chosen option and amount before any gateway starts.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.payment(order, paymentOption, amountToProcess);
        }

        switch ((int) paymentOption.getCloudId()) {
            case 2: {
                // Recorded at once with amountToPay, the received amount, the currency mode and
                // the logged employee; recountTip runs after both amounts are set. The return
                // skips the button wiring below, because receiptAction has already switched
                // screens.
                PaymentsInOrders paymentsInOrdersCash = new PaymentsInOrders();
                paymentsInOrdersCash.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", paymentOption.getCloudId())
                        .executeSingle());
                paymentsInOrdersCash.setAmount(this.amountToPay);
                paymentsInOrdersCash.setReceivedAmount(amountToProcess);
                paymentsInOrdersCash.setOrder(order);
                paymentsInOrdersCash.setDate(System.currentTimeMillis());
                paymentsInOrdersCash.setCurrency(base.getCurrencyMode());
                paymentsInOrdersCash.setEmployee(base.getLoggedEmployee());
                paymentsInOrdersCash.recountTip();
                paymentsInOrdersCash.save();

                receiptAction(paymentsInOrdersCash, amountToProcess, -1);
                return;
            }

            case 5:
                // mPosPay.call starts the external payment. onResume reads any answer stored under
                // "responseWN" and passes it to mposResult. Skip is offered only when the setting
                // allows it.
                mPosPay.call(amountToProcess);

                if (base.isPaymentCanBeSkip()) {
                    buttonSkip.setVisibility(View.VISIBLE);
                }
                break;

            case 10: // NEXO
                // A sale is sent only for a positive total on an order without a dependent order,
                // and a refund only for a negative total on one with a dependent order. Any other
                // combination sends nothing, and the process screen stays as it is.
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
                // A pending record is saved first, with status "0", a random transaction id, the
                // currency row with code 203 and reversal true. While reversal stays true, the
                // reversal = 0 queries in this class leave it out. qrPlatbaPay then works on that
                // record.
                PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                paymentsInOrders.setOrder(order);
                paymentsInOrders.setAmount(this.amountToPay);
                paymentsInOrders.setReceivedAmount(amountToProcess);
                paymentsInOrders.setTipAmount(tipAmount);
                paymentsInOrders.setTransaction_id(UUID.randomUUID().toString());
                paymentsInOrders.setStatusCode(String.valueOf(0));
                paymentsInOrders.setReversal(true);
                paymentsInOrders.setDate(System.currentTimeMillis());
                paymentsInOrders.setPayment(new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId=?", (int) paymentOption.getCloudId())
                        .executeSingle());
                paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                paymentsInOrders.setEmployee(base.getLoggedEmployee());
                paymentsInOrders.save();

                qrPlatbaPay.standartPayment(paymentsInOrders);

                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.CSOB_PROCESS));
                break;
            }

            case 6: // SUMUP
                if (base.getCurrencyMode().getCurrency_code() == 203) {
                    // The checkout total is amountToPay, and the tip is whatever was received
                    // above it: 300 received on 250 due sends a tip of 50. Other currency codes
                    // return to the option list with a toast.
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

                    SumUpAPI.checkout(this.activity, payment, 2);

                    if (base.isPaymentCanBeSkip()) {
                        buttonSkip.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.OnlyWithCZKYouPayViaSumUp), Toast.LENGTH_LONG).show();
                    selectPaymentAction(this.amountToPay);
                }

                break;

            case 7: // Kredit zákazníka
                // Without a customer the picker opens, and closeCustomerDialog retries this step.
                // With a customer the credit is reloaded, and customerCreditReloaded decides the
                // outcome.
                if (order.getCustomer() == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.PickACustomer), Toast.LENGTH_LONG).show();

                    if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                        customerDialog.show();
                    } else {
                        SentryLogcatAdapter.w("PaymentDialog", "Cannot show customerDialog, state saved or activity finishing");
                    }
                } else {
                    customerController.setModel(order.getCustomer());
                    customerController.reloadCredit();
                }
                break;

            case 12: // ČEKUJ GPE ----------------------------------------------------------------

                // The same pending-record pattern as the QR case, for cloud id 12 without a
                // transaction id. gpeInProcess then blocks leaving until reinit or
                // showFailedPaymentStatus clears it.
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

                gpeInProcess = true;
                gpePay.standartPayment(pi);

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));
                break;

            case 13: // GPB ---------------------------------------------------------------------

                // The same pending record with a random transaction id, handed to csobPay under
                // the same back-button lock.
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

                gpeInProcess = true;
                csobPay.standartPayment(paymentsInOrdersGPB);

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(this.activity.getResources().getString(R.string.CSOB_PROCESS));
                break;

            case 15: // Comgate Gateway

                // A zero total is refused before any record is saved, and the list reopens through
                // backAction.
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

                // A null currency mode means no rates have been synced. The check runs before
                // save, so no record is left behind.
                if (paymentsInOrdersC.getCurrency() == null) {
                    Toast.makeText(this.activity, R.string.SyncRequiredBeforePayment, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                paymentsInOrdersC.save();
                comgateInProcess = true;

                // The sign of the total chooses sale or refund; zero was excluded above.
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

                // A zero or negative total on an order without a dependent order is refused.
                // Returning money must start as a refund order.
                if (order.getCostTotal() <= 0 && order.getDependentOrder() == null) {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.ForReturnMoneyStartFullRefundTransaction), Toast.LENGTH_LONG).show();
                    selectPaymentAction(this.amountToPay);
                    return;
                } else if (order.getDependentOrder() != null) {
                    PaymentOptions paymentOptionToFind = new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 16)
                            .executeSingle();

                    // The refund must match a non-reversed cloud id 16 payment of the dependent
                    // order. Without one a toast is shown and the list reopens.
                    PaymentsInOrders previousPayment = new Select()
                            .from(PaymentsInOrders.class)
                            .where("orders = " + order.getDependentOrder().getId() + " AND reversal = 0")
                            .where("payment = ?", paymentOptionToFind.getId())
                            .executeSingle();

                    if (previousPayment == null) {
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.OnlyGPTOMPaymentCanBeProcessed), Toast.LENGTH_LONG).show();
                        selectPaymentAction(this.amountToPay);
                        break;
                    }

                    // Partial refunds are refused: the earlier payment's amount must not exceed
                    // the refund. A 500 payment with a refund total of -300 is refused, while -500
                    // passes.
                    if (previousPayment.getAmount() > order.getCostTotal() * -1) {
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.OnlyFullRefundCanBe), Toast.LENGTH_LONG).show();
                        selectPaymentAction(this.amountToPay);
                        return;
                    }

                    final PaymentsInOrders paymentsInOrdersRefund = new PaymentsInOrders();
                    paymentsInOrdersRefund.setOrder(order);
                    // The refund record carries the earlier received amount and tip as negatives
                    // and starts with 0 received. gpTomPay.standartRefund gets the earlier
                    // transaction id.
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

                    gpTomPay.standartRefund(paymentsInOrdersRefund, previousPayment.getTransaction_id());
                } else {
                    // Sale: the tip is amountToProcess minus amountToPay, and the received amount
                    // starts at 0.
                    final PaymentsInOrders pi16 = new PaymentsInOrders();
                    pi16.setOrder(order);
                    pi16.setAmount(this.amountToPay);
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
                // A zero total is refused before anything is saved.
                if (order.getCostTotal() == 0) {
                    Toast.makeText(this.activity, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                if (order.getCostTotal() > 0) {
                    // For a sale, the record's amount is amountToProcess rather than amountToPay,
                    // with a random transaction id. comgateInProcess makes both back controls ask
                    // before cancelling on the terminal.
                    final PaymentsInOrders pi30 = new PaymentsInOrders();
                    pi30.setOrder(order);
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
                    // A refund needs the cloud id 30 option and a dependent order, and that order
                    // must hold a non-reversed cloud id 30 payment with a transaction id.
                    // Otherwise a toast is shown and backAction returns to the list.
                    // teyaPay.createRefund gets that transaction id.
                    PaymentOptions paymentOptionToFind = new Select()
                            .from(PaymentOptions.class)
                            .where("cloudId=?", 30)
                            .executeSingle();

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

                    comgateInProcess = true;
                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(this.activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    teyaPay.createRefund(paymentsInOrders, previousPayment.getTransaction_id());
                }

                break;
            }

            case 31:
                // A zero total is refused. For a positive total the saved record goes to
                // createPayment, otherwise to createRefund. onActivityResult hands request codes
                // 1234 and 4321 to switchioPay.handleActivityResult.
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

                if((order.getCostTotal() > 0)) {
                    switchioPay.createPayment(paymentsInOrdersSD);

                } else {
                    switchioPay.createRefund(paymentsInOrdersSD);
                }
                break;

            default: {
                // Every other cloud id is recorded at once in the chosen tender, or in the
                // currency mode when no tender was chosen. The record carries that currency's
                // rate, or 1.0 when the rate is missing or not positive, and receiptAction shows
                // it in that currency whenever the rate is not 1.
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
                // While a terminal holds a transaction for 12 or 13 (gpeInProcess) or 15
                // (comgateInProcess), back is refused and the attempt is logged. For 30 a dialog
                // confirms, then teyaPay.cancelPayment runs and the screen stays for the callbacks
                // to update. All other cases return to the list.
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
                // Cloud ids 3 and 25 hand skipping to qrPlatbaPay. Every other option records a
                // manually authorised, non-reversed payment with that response text and logs it
                // before the receipt is shown.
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
                // Applies the same rules as the lower back button, but logs neither the blocked
                // attempt nor the cloud id 30 cancellation.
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

    /**
     * A tipp above 0 is an amount the user already typed, as setTipAction passes. 0 or less means
     * the default, which is amountToPay, rounded for cash in the code-203 tender.
     */
    protected void setAmountAction(PaymentOptions paymentOption, Double tipp) {
        Double amount = tipp;

        // The option is saved on the order and kept in selectedPaymentType, so back, retry and
        // currency change can reopen this screen.
        order.setPayment_option(paymentOption);
        order.save();
        selectedPaymentType = paymentOption;

        double currencyRate = 1D;
        // The tender defaults to the base currency. Its rate divides amounts only when it is above
        // 0; otherwise 1 is kept.
        if (selectedTender == null) {
            selectedTender = base.getBasedCurrency();
        }

        if (selectedTender != null) {
            if (selectedTender.getRate() > 0) {
                currencyRate = selectedTender.getRate();
            }
        }

        boolean roundWholeUnites;
        // Whole-unit rounding applies only to a cash option paid in the code-203 tender.
        if (paymentOption.getCash_tender() && selectedTender != null && selectedTender.getCurrency_code() == 203) {
            roundWholeUnites = true;
        } else {
            roundWholeUnites = false;
        }

        if (!(amount > 0)) {
            amount = amountToPay;
            if(roundWholeUnites) {
                amount = Orders.roundingPrices(amount);
            }
        }

        // amountInDuckets stays in base currency, while amount becomes tender units: 250 due with
        // a tender rate of 25 shows 10.
        final double amountInDuckets = amount;
        amount = amount / currencyRate;
        // Amount entry appears only for orders without a dependent order whose option takes tips
        // or cash and has a receive-amount calc type other than 0. Everything else goes straight
        // to processAction with the base amount and no tip.
        if (order.getDependentOrder() == null && (paymentOption.getTips() || paymentOption.getCash_tender()) && paymentOption.getReceiveAmountTypeCalc() != 0) {
            final double amountInTender = amount;

            initScreen(3);

            updateCurrencyPrefix(paymentOption);
            // The tip button appears only for options that take both tips and cash. It hands the
            // currently typed amount to setTipAction.
            if (paymentOption.getTips() && paymentOption.getCash_tender()) {
                buttonSetTip.setVisibility(View.VISIBLE);
                buttonSetTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTipAction(paymentOption, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
                    }
                });
            }

            if (customerDisplayBus.isConnected()) {
                customerDisplayBus.payment(order, paymentOption, amountInDuckets);
            }

            // With whole-unit rounding the decimal key is disabled, so no fraction can be typed.
            btnDecimal.setEnabled(!roundWholeUnites);

            textviewHeader.setText(formatAmountInTender(amountInTender) + " (" + paymentOption.getName() + ")");

            edittextAmountReceivedAdditionalText.setVisibility(View.GONE);
            // Only non-cash options show the note that any overpayment becomes tip.
            if (!paymentOption.getCash_tender()) {
                edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
                edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));
            }

            // Options that need an entered amount start at 0 with Go disabled. Others start with
            // the due amount in tender units.
            if (paymentOption.isNeedEnterAmount()) {
                buttonGoToProcess.setEnabled(false);
                edittextAmountReceived.setText(formatAmountInTender(0D));
                edittextAmountReceived.setHint(String.valueOf(0));
            } else {
                edittextAmountReceived.setText(formatAmountInTender(amountInTender));
                edittextAmountReceived.setHint(String.valueOf((amountInTender)));
            }

            edittextAmountReceived.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Go is enabled only while the typed amount is at least the due amount in
                    // tender units. An empty hint disables it without being parsed.
                    if (!String.valueOf(edittextAmountReceived.getHint()).isEmpty() && Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= amountInTender) {
                        buttonGoToProcess.setEnabled(true);
                    } else {
                        buttonGoToProcess.setEnabled(false);
                    }
                }
            });

            final boolean finalRoundWholeUnites = roundWholeUnites;
            edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calcDialog.clear();
                }
            });

            buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!blocker.block()) {
                        // amountToProcess is the typed amount in tender units. The tip argument is
                        // amountInDuckets minus the due amount, rounded when rounding applies. It
                        // is 0 for the default amount, and 50 when setTipAction brought 300 on 250
                        // due.
                        double amountToProcess = Double.parseDouble(String.valueOf(edittextAmountReceived.getHint()));

                        double amountToReturnBack = amountInDuckets - (finalRoundWholeUnites ? Orders.roundingPrices(amountToPay) : amountToPay);

                        processAction(paymentOption, amountToProcess, amountToReturnBack);
                    }
                }
            });

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            buttonBackTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            calcDialog.setTextView(edittextAmountReceived);
            // The amount field becomes the calculator's target until another screen binds a
            // different one.
            calcDialog.restart();
        } else {
            // The direct path passes the base-currency amount and no tip.
            processAction(paymentOption, amountInDuckets, 0D);
        }
    }
    
    /**
     * The tip screen (6) reuses the amount frame. The header shows the due amount, rounded for
     * cash in code 203, and the field starts at the amount already tendered.
     */
    protected void setTipAction(PaymentOptions paymentOption, double amountTendered) {
        double amountToReturn = amountToPay;
        if (paymentOption.getCash_tender() && base.getCurrencyMode().getCurrency_code() == 203) {
            amountToReturn = Orders.roundingPrices(amountToPay);
        }

        initScreen(6);

        updateCurrencyPrefix(paymentOption);
        // In a code-203 currency mode the decimal key is disabled on this screen.
        if (base.getCurrencyMode().getCurrency_code() == 203) {
            btnDecimal.setEnabled(false);
        }

        textviewHeader.setText(base.showMoneyNice(amountToReturn) + " (" + paymentOption.getName() + ")");

        edittextAmountReceivedAdditionalText.setVisibility(View.GONE);
        edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
        edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));

        edittextAmountReceived.setText(base.showMoneyNice(amountTendered));
        edittextAmountReceived.setHint(String.valueOf(amountTendered));

        final double amountPayed = amountTendered;

        edittextAmountReceived.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Go requires at least the tendered amount, so a tip can only raise what was
                // given.
                if ((!String.valueOf(edittextAmountReceived.getHint()).isEmpty()) && (Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= (amountPayed))) {
                    buttonGoToProcess.setEnabled(true);
                } else {
                    buttonGoToProcess.setEnabled(false);
                }
            }
        });

        edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go re-enters setAmountAction with the typed amount as tipp, which builds the
                // amount screen again prefilled with that value.
                setAmountAction(paymentOption, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        calcDialog.setTextView(edittextAmountReceived);
        calcDialog.restart();
    }

    protected void backAction() {
        // Screen 7 has no case, so backAction does nothing there; stockAction binds its own back
        // handlers.
        switch (selectScreen) {
            case 1:
                // On the list during a split, order is the split part. All its items move onto
                // tempOrder through one raw update, tempOrder is flattened, the split order is
                // deleted, and the remainder is offered in full. Without a split the dialog
                // closes.
                if (tempOrder != null && tempOrder instanceof Orders) {
                    new Update(ItemsInOrder.class).set("orders = " + tempOrder.getId()).where("orders = ?", order.getId()).execute();
                    base.flattenOrder(tempOrder, false);

                    order.delete();

                    order = tempOrder;
                    tempOrder = null;
                    selectPaymentAction(order.getNeedAmountToPaid());
                } else {
                    finish();
                }
                break;
            case 2:
                // The split, amount and process screens return to the list for the current
                // amountToPay.
                selectPaymentAction(amountToPay);
                break;
            case 3:
                selectPaymentAction(amountToPay);
                break;
            case 4:
                selectPaymentAction(amountToPay);
                break;
            case 5:
                // Going back from the receipt or tip screen reopens amount entry when a payment
                // type was chosen. Passing 0 restores the default amount. Without a chosen type the
                // receipt was opened directly, so back leaves the dialog.
                if (selectedPaymentType == null) {
                    finish();
                    break;
                }
                setAmountAction(selectedPaymentType, 0D);
                break;
            case 6:
                // Leaving the tip screen reopens amount entry with the default amount.
                setAmountAction(selectedPaymentType, 0D);
                break;
            case 8:
                // The split-order screen's own back button cancels the split.
                buttonBack.performClick();
                break;
        }
    }

    /**
     * Runs from onDestroy. When tempOrder is set, every item row of order is reassigned to
     * tempOrder by one SQL update, tempOrder is flattened and order is deleted; the order field
     * itself is not changed afterwards. With no split open it does nothing.
     */
    protected void checkUnsafeTempOrder() {
        if (tempOrder != null && tempOrder instanceof Orders) {
            new Update(ItemsInOrder.class).set("orders = " + tempOrder.getId()).where("orders = ?", order.getId()).execute();
            base.flattenOrder(tempOrder, false);

            order.delete();
        }
    }

    /**
     * Each screen method calls this first. It reloads the option list, hides all frames, buttons
     * and status views, resets the texts and three gateways, and then shows only the parts of the
     * requested screen. Callers set their own texts and listeners after it.
     */
    protected void initScreen(int screen) {
        //init payments
        reinitPayments();

        textviewHeader.setText(base.showMoneyNice(amountToPay));
        textViewTotalPayment.setText(base.showMoneyNice(amountToPay));
        buttonBack.setText(context.getResources().getString(R.string.Back));
        // receiptAction can change this text size, so it is reset on each screen.
        textviewReturnAdditionalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        selectScreen = screen;
        // The decimal key is re-enabled here; screens that round to whole units disable it again
        // afterwards.
        btnDecimal.setEnabled(true);

        paymentFrameReceipt.setVisibility(View.GONE);
        paymentFrameSplitOrder.setVisibility(View.GONE);
        paymentFrameProcess.setVisibility(View.GONE);
        paymentFrameSetAmount.setVisibility(View.GONE);
        paymentFrameSplitPayment.setVisibility(View.GONE);
        paymentFrameSelectPayment.setVisibility(View.GONE);

        textviewHeader.setVisibility(View.GONE);

        buttonSplit.setVisibility(View.GONE);
        buttonSetTip.setVisibility(View.GONE);
        buttonSplitOrder.setVisibility(View.GONE);
        buttonNextPayment.setVisibility(View.GONE);
        buttonContinue.setVisibility(View.GONE);
        buttonPaymentFinish.setVisibility(View.GONE);
        buttonSplitFinish.setVisibility(View.GONE);
        buttonSkip.setVisibility(View.GONE);
        if (buttonPrintQrCode != null)
            buttonPrintQrCode.setVisibility(View.GONE);
        // The remembered QR bitmap is dropped, so printing works only for a code shown on the
        // current screen.
        currentQrPaymentBitmap = null;

        wrapperAnimationFailed.setVisibility(View.GONE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
        textviewPaymentState.setVisibility(View.GONE);

        paymentReturnHeader.setVisibility(View.VISIBLE);

        bankTransferQrCodeWrapper.setVisibility(View.GONE);
        paymentQrCode.setVisibility(View.GONE);

        buttonGoToProcess.setText(context.getResources().getString(R.string.Tender));
        buttonPaymentFinish.setText(context.getResources().getString(R.string.Done));
        buttonContinue.setText(context.getResources().getString(R.string.ReturnToTransation));

        // These three gateways are reinitialised on every screen change.
        mPosPay.reinit();
        gpePay.reinit();
        csobPay.reinit();

        switch (screen) {
            case 1:
                paymentFrameSelectPayment.setVisibility(View.VISIBLE);
                // During a split the list offers Continue, labelled PayEverything, instead of the
                // two split buttons.
                if(tempOrder == null) {
                    buttonSplit.setVisibility(View.VISIBLE);
                    buttonSplitOrder.setVisibility(View.VISIBLE);
                } else {
                    buttonContinue.setVisibility(View.VISIBLE);
                    buttonContinue.setText(context.getResources().getString(R.string.PayEverything));
                }
                break;
            case 2:
                paymentFrameSplitPayment.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 3:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 4:
                paymentProgress.setVisibility(View.VISIBLE);
                paymentFrameProcess.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            // Screens 7 and 5 share the receipt frame.
            case 7:
            case 5:
                paymentFrameReceipt.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            // The tip screen reuses the amount frame; only the Go label differs.
            case 6:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                buttonGoToProcess.setText(context.getResources().getString(R.string.TipIncluded));
                break;
            case 8:
                paymentFrameSplitOrder.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);

                // The split finish button starts at 0 until items are moved.
                buttonSplitFinish.setVisibility(View.VISIBLE);
                buttonSplitFinish.setText(base.showMoneyNice(0D));

                buttonContinue.setVisibility(View.VISIBLE);
                buttonContinue.setText(context.getResources().getString(R.string.PayEverything));
        }
    }

    protected void updateCurrencyPrefix(final PaymentOptions paymentOption) {
        // findViewById gives null when the layout has no such view, and then the method does
        // nothing.
        if (btnSetCurrency == null) return;
        if (selectedTender == null) {
            selectedTender = base.getBasedCurrency();
        }
        if (selectedTender != null) btnSetCurrency.setText(selectedTender.getCurrency_symbol());
        btnSetCurrency.setVisibility(View.VISIBLE);

        List<ExchangeRates> exchangeRatesList = new Select().from(ExchangeRates.class).where("active = ?", true).execute();
        // The currency can be changed only for cash options when more than one active rate exists.
        // Otherwise the symbol button is hidden and loses its listener.
        boolean currencyClickable = paymentOption.getCash_tender() && exchangeRatesList != null && exchangeRatesList.size() > 1;
        btnSetCurrency.setClickable(currencyClickable);
        if (currencyClickable) {
            btnSetCurrency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrency();
                }
            });
        } else {
            btnSetCurrency.setVisibility(View.GONE);
            btnSetCurrency.setOnClickListener(null);
        }
    }

    protected void setCurrency() {
        // Active rates are sorted by rate, and fewer than two means nothing to pick. Picking one
        // reruns setAmountAction with the default amount, so every figure is recomputed in the new
        // tender.
        List<ExchangeRates> exchangeRatesList = new Select().from(ExchangeRates.class).where("active = ?", true).orderBy("rate ASC").execute();
        if (exchangeRatesList == null || exchangeRatesList.size() < 2) return;
        CurrencyPickerDialog currencyPickerDialog = new CurrencyPickerDialog(activity, exchangeRatesList, selectedTender, base.getBasedCurrency(), new CurrencyPickerDialog.OnCurrencySelected() {
            @Override
            public void onCurrencySelected(ExchangeRates exchangeRates) {
                selectedTender = exchangeRates;
                setAmountAction(selectedPaymentType, 0D);
            }
        });
        currencyPickerDialog.show();
    }

    @Override
    public void customerCreditReloaded() {
        order.getCustomer().getCredit();
        // Credit below the asked amount declines the payment and shows the balance.
        if(order.getCustomer().getCredit() < amountToPay) {
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentState.setVisibility(View.VISIBLE);

            textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
            textviewPaymentResponseAdditionalInfo.setText(String.format(getResources().getString(R.string.BalanceOfCustomerCreditIs), base.showMoneyNice(order.getCustomer().getCredit())));
            showFailedPaymentStatus();
        } else {
            // Otherwise a cloud id 7 record is saved, the credit is reduced by amountToPay and
            // saved, and the remaining credit goes to receiptAction as returnAmount: 500 credit
            // paying 200 leaves 300.
            PaymentsInOrders paymentInOrder = new PaymentsInOrders();
            paymentInOrder.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 7).executeSingle());
            paymentInOrder.setAmount(amountToPay);
            paymentInOrder.setDate(System.currentTimeMillis());
            paymentInOrder.setCurrency(base.getCurrencyMode());
            paymentInOrder.setOrder(order);
            paymentInOrder.save();

            Customers customer = order.getCustomer();
            customer.setCredit(customer.getCredit() - amountToPay);
            customer.save();

            receiptAction(paymentInOrder, amountToPay, customer.getCredit());
        }
    }


    /**
     * failed
     */
    @Override
    public void PaymentFailure(String message, PaymentsInOrders payment) {
        // Each failure raises failedAttempts and is logged with the gateway name, message and
        // attempt number before the screen changes.
        Log.i("PaymentFailure", "RESPONSE 1983:" + message);
        failedAttempts++;

        // Log payment failure to the event log
        JsonObject errorDetails = new JsonObject();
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
        // Try again: once failedAttempts exceeds 2 it reports the message to Sentry and closes the
        // dialog. Before that, it returns to amount entry for the same option with the default
        // amount.
        buttonContinue.setVisibility(View.VISIBLE);
        buttonContinue.setText(activity.getResources().getString(R.string.TryAgain));
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Known terminal messages map to localized texts. Any other message is shown as it is,
        // with a generic hint. A null message leaves the state text unchanged.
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

        // For cloud id 12 the failed payment's print text, when present, goes to base.PrintText.
        if (payment != null && payment.getPayment().getCloudId() == 12 && payment.getPrintText() != null) {
            base.PrintText(payment.getPrintText());
        }

        // The state line is made visible only now, after any text change above.
        textviewPaymentState.setVisibility(View.VISIBLE);
        showFailedPaymentStatus();
    }

    @Override
    public void paymentMessage(String message) {
        // The error dialog is recreated before each message, so type and text are always set on a
        // fresh instance.
        errorDialog.recreate();
        errorDialog.setType(2);
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    @Override
    public void paymentStatus(String status) {
        // The gateway's status text replaces the state line as it arrives.
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentState.setText(status);
    }

    @Override
    public void paymentUnverified(PaymentsInOrders payment) {
        // Log verification needed to the event log
        JsonObject infoDetails = new JsonObject();
        // The log event is written before the screen changes.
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

        // Continue becomes a verify button. It hides itself and the detail line, shows the
        // verifying text and asks teyaPay.verifyPaymentStatus.
        buttonContinue.setVisibility(View.VISIBLE);
        buttonContinue.setText(activity.getResources().getString(R.string.VerifyPaymentStatus));
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonContinue.setVisibility(View.GONE);
                textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.ConnectionLostVerifyingPayment));
                teyaPay.verifyPaymentStatus();
            }
        });
    }

    /**
     * called when the payment app fails
     */
    @Override
    public void PaymentAppFailure() {
        // Only the detail line changes; the process screen and its buttons stay as they are.
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(
                activity.getResources().getString(R.string.NEXO_PAY_APP_FAILURE)
        );
    }

    @Override
    public void PaymentInitApp(JsonObject object) {
        // The request JSON goes into the NEXO_REQUEST extra, and the result comes back through
        // onActivityResult under code 1002 to nexoResult. When the package has no launch intent,
        // nothing starts.
        Intent nexoIntent = context.getPackageManager().getLaunchIntentForPackage("com.pc3k.p2pro.paymentapp.mock");
        if (nexoIntent != null) {
            nexoIntent.putExtra("NEXO_REQUEST", object.toString());
            nexoIntent.setFlags(0);
            activity.startActivityForResult(nexoIntent, 1002);
        }
    }

    @Override
    public void paymentSuccess(BasePaymentResponseDto object, PaymentsInOrders payment) {
        // The response is cast to PaymentRequest, so only that DTO type may be passed here.
        PaymentRequest response = (PaymentRequest) object;
        if (response.getMetadata() != null && response.getMetadata().getPaymentMethodDetails() != null) {
            PaymentMethodDetails paymentMethodDetails = response.getMetadata().getPaymentMethodDetails();
            payment.setCard_number(paymentMethodDetails.getCard() != null ? paymentMethodDetails.getCard().getLast4() : null);
            payment.setCard_type(paymentMethodDetails.getCard() != null ? paymentMethodDetails.getCard().getType() : null);
            payment.setMerchantId(paymentMethodDetails.getMid());
            payment.setAid_identifier(paymentMethodDetails.getApplicationId());
            payment.setAuthorization_code(paymentMethodDetails.getAuthorisationCode());
            payment.setPresentationMode(paymentMethodDetails.getEntryMode());
            // The PIN flag is true only when the verification method is exactly "OFFLINE_PIN".
            payment.setPinCode("OFFLINE_PIN".equals(paymentMethodDetails.getVerificationMethod()));
        }
        payment.setTerminal_id(response.getTerminalId());
        payment.setTransaction_id(response.getGatewayPaymentId());
        payment.setStatusCode(response.getStatus());
        payment.setTransactionType("SALE");
        // Amount and received start at amountToPay. A requested amount, given in hundredths, then
        // overrides received and tip: 12550 becomes 125.50.
        payment.setAmount(amountToPay);
        payment.setReceivedAmount(amountToPay);

        if (response.getRequestedAmount() != null) {
            payment.setReceivedAmount(response.getRequestedAmount().getAmount() / 100.0);
            payment.setTipAmount(response.getRequestedAmount().getTip() / 100.0);
        }
        payment.recountTip();
        // reversal false makes the record count in the reversal = 0 queries.
        payment.setReversal(false);

        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            payment.setDate(format.parse(response.getCreatedAt()).getTime());
        } catch (ParseException e) {
            // A createdAt that fails to parse falls back to the current time.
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
        // Only cloud ids 3, 25 and 16 lead to the receipt. A success for any other id is ignored
        // here.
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
        // Expects SaleData, POIData and PaymentResult, the last holding ProprietaryTags,
        // AmountsResp and PaymentInstrumentData. getAsJsonObject returns null for a missing
        // member, so any missing object ends in a NullPointerException below.
        JsonObject SaleData = result.getAsJsonObject("SaleData");
        JsonObject PaymentResult = result.getAsJsonObject("PaymentResult");
        JsonObject POIData = result.getAsJsonObject("POIData");
        JsonObject ProprietaryTags = PaymentResult.getAsJsonObject("ProprietaryTags");
        JsonObject SaleTransactionID = SaleData.getAsJsonObject("SaleTransactionID");
        JsonObject amountsResp = PaymentResult.getAsJsonObject("AmountsResp");
        JsonObject PaymentInstrumentData = PaymentResult.getAsJsonObject("PaymentInstrumentData");

        PaymentsInOrders payment = new PaymentsInOrders();
        // A cloud id 10 record: the received amount is AuthorizedAmount, the amount is
        // amountToPay, and recountTip runs on both.
        payment.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 10).executeSingle());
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

        try {
            // The currency is matched by name. Any exception leaves it unset.
            payment.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("name = ?", amountsResp.get("Currency").getAsString()).executeSingle());
        } catch (Exception e) {
        }

        // Each tag falls back to an empty string when absent.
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
        // onActivityResult calls this only with non-null data. Result code 1 is success; the other
        // handled codes show the state and the failed animation.
        Bundle b = data.getExtras();

        // Extract data common to both payments and prepare for success message.
        int resultCodeReaderSDK = b.getInt("smp-result-code");
        TransactionInfo transactionInfo = b.getParcelable("tx-info");
        String mess = b.getString("smp-message");

        switch (resultCodeReaderSDK) {
            case 1:
                if (requestCode == Constant.SUMUP_REQUEST_CODE_PAYMENT) {

                    // The record's amount excludes the tip, and the received amount includes it.
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 6).executeSingle());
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
                    payment.setTerminal_id(String.format("%08d", transactionInfo.getInstallments()));
                    payment.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());

                    payment.save();

                    receiptAction(payment, transactionInfo.getAmount(), -1);

                } else if (requestCode == Constant.SUMUP_REQUEST_CODE_LOGIN) {
                    // After a successful login the checkout starts for the full order total.
                    SumUpPayment payment = SumUpPayment.builder()
                            .total(new BigDecimal(order.getCostTotal()))
                            .currency(SumUpPayment.Currency.CZK)
                            .title(order.getRealName())
                            .foreignTransactionId(order.getNewUuid())
                            .receiptEmail(order.getCustomer() != null ? order.getCustomer().getEmail() : null)
                            .receiptSMS(order.getCustomer() != null ? order.getCustomer().getContact() : null)
                            .skipSuccessScreen()
                            .build();

                    SumUpAPI.checkout(activity, payment, Constant.SUMUP_REQUEST_CODE_PAYMENT);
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
            case 8:
                textviewPaymentState.setText(mess);
                showFailedPaymentStatus();

                String affliateKey = "YOUR_SUMUP_AFFILIATE_KEY";
                SumUpLogin sumupLogin = SumUpLogin.builder(affliateKey).build();
                SumUpAPI.openLoginActivity(activity, sumupLogin, Constant.SUMUP_REQUEST_CODE_LOGIN);
                break;
        }

        // Runs for every result code, so smp-message always ends up in the detail line.
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(mess);

    }

    public void showFailedPaymentStatus() {
        // Both flags are cleared, so back works again after any failure.
        gpeInProcess = comgateInProcess = false;
        paymentProgress.setVisibility(View.GONE);
        wrapperAnimationFailed.setVisibility(View.VISIBLE);

        Drawable drawable = animationFailed.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }
    }

    public void nexoResult(int requestCode, int resultCode, Intent data) {
        // No result data counts as declined.
        if (data == null) {
            PaymentFailure(activity.getResources().getString(R.string.DECLINED), null);
            return;
        }
        Bundle b = data.getExtras();
        // NEXO_RESPONSE is unwrapped through SaleToPOIResponse and PaymentResponse to Response.
        JsonObject NexoResponse = new JsonParser().parse(b.getString("NEXO_RESPONSE")).getAsJsonObject();

        // unwrap the response body
        NexoResponse = NexoResponse.getAsJsonObject("SaleToPOIResponse");
        JsonObject messageHeader = NexoResponse.getAsJsonObject("MessageHeader");
        JsonObject paymentResponse = NexoResponse.getAsJsonObject("PaymentResponse");
        JsonObject response = paymentResponse.getAsJsonObject("Response");

        // On Failure with an AdditionalResponse, that text becomes the failure message, except
        // that exactly "Cannot parse request object" changes nothing. A missing AdditionalResponse
        // makes get return null; the resulting NullPointerException is caught and shown as
        // declined.
        if (response.get("Result").getAsString().equals("Failure")) {
            try {
                if (!response.get("AdditionalResponse").getAsString().equals("Cannot parse request object")) {
                    PaymentFailure(response.get("AdditionalResponse").getAsString(), null);
                }
            } catch (NullPointerException ex) {
                PaymentFailure(activity.getResources().getString(R.string.DECLINED), null);
            }
        } else {
            // On success the whole PaymentResponse object goes to PaymentSuccess(JsonObject).
            PaymentSuccess(paymentResponse);
        }
    }

    @Override
    public void GPEResponse(PaymentsInOrders paymentsInOrders) {
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");
        // status codes 000-010 mean an approved payment
        boolean approved = false;
        String message = activity.getResources().getString(R.string.gpe_error_message_general);
        // The status code must not be null, because switching on a null String throws a
        // NullPointerException.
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
            default:
                // Unknown codes also go to Sentry with the code appended.
                message = activity.getResources().getString(R.string.gpe_error_message_general);
                Sentry.captureMessage("GPE failure"+paymentsInOrders.getStatusCode());
                break;
        }

        // Approved with a positive received amount: the record stops being reversed and the
        // receipt opens.
        if (approved && paymentsInOrders.getReceivedAmount() > 0){
            paymentsInOrders.setReversal(false);
            paymentsInOrders.save();
            receiptAction(paymentsInOrders, paymentsInOrders.getReceivedAmount(), -1);
        }else if (approved){
            // Approved with 0 received, as for a record reversalAction zeroed before
            // csobPay.reversalPayment: it stays reversed, and the list reopens for the unpaid
            // amount.
            paymentsInOrders.setReversal(true);
            paymentsInOrders.save();
            selectPaymentAction(order.getNeedAmountToPaid());
        }else {
            // Declined: the record stays reversed with 0 received, and PaymentFailure shows the
            // mapped text.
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
        // The detail line is hidden when Utils.checkSimilarText finds the message close to the
        // state text, so the same words are not shown twice.
        if (Utils.checkSimilarText(textviewPaymentState.getText().toString(), s)){
            textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
        }else {
            textviewPaymentResponseAdditionalInfo.setText(s);
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void MessageForCustomer(String s) {
        // Only forwarded when the customer display is connected.
        if (customerDisplayBus.isConnected()){
            customerDisplayBus.updatePaymentCustomerMessage(s);
        }
    }

    @Override
    public void ShowQrCode(Bitmap bitmap) {
        paymentQrCode.setVisibility(View.VISIBLE);
        paymentQrCode.setImageBitmap(bitmap);
        // The bitmap is kept for printing until initScreen clears it on the next screen change.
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
        if (currentQrPaymentBitmap == null) {
            return;
        }

        PrintersHelper printer = MyApplication.getInvoicePrinter();
        if (printer == null) {
            android.widget.Toast.makeText(activity, "Tiskárna není dostupná", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Bitmap, amount and payment are captured on the UI thread before the thread starts, so a
        // later initScreen or amount change does not alter what is printed.
        final android.graphics.Bitmap qrBitmap = currentQrPaymentBitmap;
        final double amount = amountToPay;
        final cz.welrario.pos.models.PaymentsInOrders qrPayment = (qrPlatbaPay != null) ? qrPlatbaPay.getPayment() : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Printing runs off the UI thread. An exception goes to Sentry, and a toast is
                    // posted back to the UI thread.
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
        // The gateway decides whether manual authorisation, the skip button, is offered.
        if (manualAuthorization) {
            buttonSkip.setVisibility(View.VISIBLE);
        } else {
            buttonSkip.setVisibility(View.GONE);
        }
    }

    @Override
    public void mposResult(String response) {
        // The answer is a URI whose query carries the fields. A missing ST is treated as UNKNOWN
        // and shown as a failure.
        Uri returnUri = Uri.parse(response.toString());
        String encodedQuery = returnUri.getEncodedQuery();
        Set<String> names = returnUri.getQueryParameterNames();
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
                // APPROVED: AM is in hundredths (12550 becomes 125.50), DT in seconds is
                // multiplied by 1000, and CC is the numeric currency code matched against
                // currency_code. The other parameters are copied as they are.
                PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                paymentsInOrders.setPayment(new Select().
                        from(PaymentOptions.class).
                        where("cloudId=?", 5).
                        executeSingle());
                paymentsInOrders.setAmount(amountToPay);
                paymentsInOrders.setReceivedAmount(Double.parseDouble(returnUri.getQueryParameter("AM"))/100);
                paymentsInOrders.recountTip();
                paymentsInOrders.setOrder(order);
                paymentsInOrders.setDate(Long.parseLong(returnUri.getQueryParameter("DT")) * 1000);
                paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", Integer.parseInt(returnUri.getQueryParameter("CC"))).executeSingle());
                paymentsInOrders.setAid_identifier(returnUri.getQueryParameter("AI"));
                paymentsInOrders.setCard_number(returnUri.getQueryParameter("PN"));
                paymentsInOrders.setTransaction_id(returnUri.getQueryParameter("ID"));
                paymentsInOrders.setCard_type(returnUri.getQueryParameter("CT"));
                paymentsInOrders.setAuthorization_code(returnUri.getQueryParameter("AC"));
                paymentsInOrders.setBatch_number(returnUri.getQueryParameter("BN"));
                paymentsInOrders.setTerminal_id(returnUri.getQueryParameter("TI"));
                paymentsInOrders.save();
                receiptAction(paymentsInOrders, Double.parseDouble(returnUri.getQueryParameter("AM"))/100,-1);
                break;
        }

        // The detail line is reset, then filled from RC. Codes not listed leave it empty.
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");
        try {
            // A missing RC makes parseInt throw a NumberFormatException, which the catch below
            // swallows.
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
        // SumUp request codes are handled only when data is present. Code 1002 goes to nexoResult
        // even without data, since nexoResult treats null as declined. Codes 1234 and 4321 go to
        // switchioPay.
        if ((requestCode == Constant.SUMUP_REQUEST_CODE_PAYMENT || requestCode == Constant.SUMUP_REQUEST_CODE_LOGIN) && data != null) {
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
        // Tender formatting applies only on the amount screen (3) with a tender whose code is not
        // 203: two decimals with a comma, as the German locale gives, then the symbol, so 10.5
        // becomes "10,50" and the symbol. Every other case uses base.showMoneyNice.
        if (selectScreen == 3 && selectedTender != null && selectedTender.getCurrency_code() != 203) {
            return String.format(Locale.GERMAN, "%.2f", amount) + " " + selectedTender.getCurrency_symbol();
        }
        return base.showMoneyNice(amount);
    }

    protected String formatReceivedInPaymentCurrency(PaymentsInOrders paymentsInOrders, double receivedAmount) {
        // Only a payment with a currency and a positive rate other than 1 is shown in its own
        // currency.
        if (paymentsInOrders != null && paymentsInOrders.getCurrency() != null && paymentsInOrders.getExchangeRate() > 0 && paymentsInOrders.getExchangeRate() != 1) {
            return String.format(Locale.GERMAN, "%.2f", receivedAmount) + " " + paymentsInOrders.getCurrency().getCurrency_symbol();
        }
        return base.showMoneyNice(receivedAmount);
    }

    @Override
    public void calcAddChar(String number, TextView textView) {
        if(number == "." && textView.getHint().length() == 0) {
            number = "0.";
        }
        // The key is appended to the raw hint. Only digits with at most two decimals are accepted:
        // "12.3" plus "4" gives "12.34", one more digit is refused and the field stays unchanged.
        String value = textView.getHint() + number;
        Pattern pattern = Pattern.compile("^[0-9]+([.][0-9]{0,2})?$");
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            textView.setHint(value);
            textView.setText(formatAmountInTender(Double.parseDouble(value)));
        }
    }

    /**
     * These fields have no sign toggle.
     */
    @Override
    public void calcToggleOperator(TextView textView) {}

    @Override
    public void calcClear(TextView textView) {
        // An empty hint is the cleared state; the text shows a formatted 0.
        textView.setHint("");
        textView.setText(formatAmountInTender(0));
    }

    @Override
    public void calcBack(TextView textView) {
        try {
            // An empty hint or "-" resets. A trailing dot removes the dot and the digit before it,
            // so "12." becomes "1". "12.5" becomes "12.", which parses as 12. Removing the last
            // digit of "5" leaves "", and parseDouble then throws; the catch resets the field.
            if (textView.getHint().toString().length() > 0 && !textView.getHint().toString().equals("-")) {
                String currentHintValue = textView.getHint().toString();
                String lastChar = currentHintValue.substring(currentHintValue.length() - 1);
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
        // Cloud id 18 opens the stock screen. -13 reverses the newest non-reversed payment, or
        // does nothing when there is none. An amount of -1 opens amount entry. Any other amount
        // chosen in the list is recorded at once and shown with returnAmount -2.
        if(paymentOption.getCloudId() == 18){
            stockAction();
        }else if(paymentOption.getCloudId() == -13){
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
            ordersIO.setPayment((PaymentOptions)new Select().from(PaymentOptions.class).where("cloudId=?", paymentOption.getCloudId()).executeSingle());
            ordersIO.setAmount(this.amountToPay);
            ordersIO.setOrder(order);
            ordersIO.setReceivedAmount(selectedAmountToPay);
            ordersIO.setDate(System.currentTimeMillis());
            ordersIO.setCurrency(base.getCurrencyMode());
            ordersIO.save();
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
        // The address is stored on the order itself, so no customer is needed for the e-mail
        // receipt.
        order.setEmail(email);
        order.setNeed_send_email(true);
        order.save();
        checkboxMailReceipt.setChecked(true);
    }

    @Override
    public void closeCustomerDialog() {
        checkboxMailReceipt.setChecked(order.isNeed_send_email());
        // On the process screen the dialog came from the credit step of processAction. With a
        // customer now set, that step runs again; its third argument is not used by the credit
        // branch. Without a customer the list reopens.
        if(selectScreen == 4) {
            if(this.order.getCustomer() != null) processAction(selectedPaymentType, this.amountToPay, this.amountToPay);
            else selectPaymentAction(this.amountToPay);
        }
    }

    @Override
    protected void onStop(){
        // The checkbox listeners change print, EET and ticket flags without saving, so this save
        // keeps them when the activity leaves the foreground.
        order.save();
        super.onStop();
    }

    //a pending mPOS response is stored under "responseWN" in the shared preferences
    @Override
    protected void onResume(){
        super.onResume();
        // The stored answer is cleared with commit before mposResult runs, so it is handled only
        // once.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final String response = sharedPref.getString("responseWN","");
        if (!response.isEmpty()){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("responseWN","");
            editor.commit();
            mPosPay.reinit();
            mposResult(response);
        }
    }

    @Override
    protected void onDestroy() {
        // An open split is resolved before the display is disconnected and mPosPay reset.
        checkUnsafeTempOrder();
        if(customerDisplayBus != null && customerDisplayBus.isConnected()) customerDisplayBus.disconnect();
        if (this.mPosPay != null) this.mPosPay.reinit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Either in-process flag blocks the system back key; otherwise it follows backAction like
        // the on-screen buttons.
        if(this.gpeInProcess || this.comgateInProcess) Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
        else {
            backAction();
        }
    }

    @Override
    public void onPaymentSuccess(PaymentsInOrders paymentIO) {
        // The gateway's record goes straight to the receipt with its received amount.
        receiptAction(paymentIO, paymentIO.getReceivedAmount(), -1);
    }

    @Override
    public void onPaymentReversal(PaymentsInOrders paymentIO) {
        // After a reversal the list reopens for the full order total.
        Toast.makeText(getApplicationContext(),R.string.PaymentIsReversal,Toast.LENGTH_SHORT).show();
        selectPaymentAction(order.getCostTotal());
    }

    @Override
    public void onReversalFailure(final PaymentsInOrders payment, final String message) {
        Log.i("onReversalFailure", "RESPONSE 1983:" + message);
        // runOnUiThread lets the gateway deliver this callback from any thread. When the reversal
        // started from the receipt screen, buttonBack still has that screen's handler, because
        // reversalAction does not rebind it, so Try again leads into reversalAction again.
        // Continue, labelled Back, returns to the receipt for the payment.
        activity.runOnUiThread(() -> {
            failedAttempts++;
            buttonContinue.setVisibility(View.VISIBLE);
            buttonBack.setText(activity.getResources().getString(R.string.TryAgain));
            buttonContinue.setText(activity.getResources().getString(R.string.Back));
            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sentry.captureMessage(message);
                    receiptAction(payment, payment.getReceivedAmount(), -1);
                }
            });
            if (payment != null && payment.getPayment().getCloudId() == 15) {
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
        // Same handling as PaymentFailure, without the event log, and run on the UI thread so a
        // gateway thread can call it.
        activity.runOnUiThread(() -> {
            failedAttempts++;
            buttonContinue.setVisibility(View.VISIBLE);
            buttonContinue.setText(activity.getResources().getString(R.string.TryAgain));
            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        // Same dialog handling as paymentMessage.
        errorDialog.recreate();
        errorDialog.setType(2);
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    // Reads a numeric bundle value of any number type as long
    private static long readLongCompat(Bundle bundle, String key, long defaultValue) {
        // A boxed Integer 8 becomes 8L. A missing key, or a value that is not a Number such as a
        // String, gives the default.
        if (bundle == null || !bundle.containsKey(key)) return defaultValue;
        Object raw = bundle.get(key);
        if (raw instanceof Number) return ((Number) raw).longValue();
        return defaultValue;
    }

    /**
     * The interface methods from here on do nothing in this activity.
     */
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
    public void OrderPrinted(Orders order, int status, String message){}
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
