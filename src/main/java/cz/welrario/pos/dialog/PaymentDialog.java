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

/**
 * Activity that takes the id of an order in the "order_id" extra and leads the cashier through
 * paying it. It implements the listener interface of each payment gateway, so every terminal
 * reports its result back here.
 */
public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {
    protected Context context;
    protected Activity activity;
    protected ArrayList<PaymentOptions> paymentOptionses = new ArrayList();
    protected ArrayList<ExchangeRates> exchangeRates = new ArrayList();
    protected Orders order, tempOrder;
    protected Base base;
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
    protected boolean transactionClosed = false;
    protected ProgressBar paymentProgress;
    protected Button btnDecimal, btnSplitDecimal;
    protected Blocker blocker = new Blocker();
    protected ListView listviewSplitOrder;
    protected CalcDialog calcDialog;
    protected CustomerDialog customerDialog;
    protected CustomerDisplayBus customerDisplayBus;
    protected NumPadDialog numPadDialog;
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

    protected Boolean gpeInProcess;

    protected Button buttonPrintQrCode;
    /**
     * This chained assignment is the only initializer of gpeInProcess, so both flags start as
     * false rather than null. Without it, unboxing gpeInProcess would throw before reinit() first
     * resets it.
     */
    protected Boolean comgateInProcess = gpeInProcess = false;
    protected GPEPay gpePay;
    protected GpTomPay gpTomPay;
    protected CSOBPay csobPay;
    protected MPosPay mPosPay;
    protected QRPlatbaPay qrPlatbaPay;
    protected TeyaPay teyaPay;
    View decorView;
    protected int failedAttempts = 0;
    protected int splitAmount = 1;
    protected double amountToSplit;
    protected boolean stopAutoClick = false;

    /**
     * Screen ids for the steps of the dialog. selectScreen starts on payment selection.
     */
    static final int SCREEN_SELECT_PAYMENT = 1;
    static final int SCREEN_SPLIT_PAYMENT = 2;
    static final int SCREEN_SET_AMOUNT = 3;
    static final int SCREEN_PROCESS = 4;
    static final int SCREEN_RECEIPT = 5;
    static final int SCREEN_SET_TIP = 6;
    static final int SCREEN_STOCK_MANAGEMENT = 7;
    static final int SCREEN_SPLIT_ORDER = 8;

    protected int selectScreen = SCREEN_SELECT_PAYMENT;
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();

        final Bundle bundle = getIntent().getExtras();
        // Without extras there is no order to pay. The return is needed because finish() does not
        // stop the rest of onCreate, and it also skips setContentView.
        if (bundle == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.payment_modal_activity);

        errorDialog = new ErrorDialog(this);

        // Each opening of the dialog starts with no failed attempts counted.
        failedAttempts = 0;

        // A missing "order_id" extra reads as 0.
        order = (Orders) new Select()
                .from(Orders.class)
                .where("id=?", bundle.getLong("order_id"))
                .executeSingle();

        // Every later step dereferences order, so the activity ends here when no row matches.
        if (order == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        base = new Base(this, "");
        base.setOnExecuteListner(this);

        if (base.isAllowFullscreen()) {
            getSupportActionBar().hide();
        }

        // The order receives base before any gateway or dialog that is handed the order or base is
        // built.
        order.setBase(base);

        activity = this;

        context = getApplicationContext();

        numPadDialog = new NumPadDialog(this);
        numPadDialog.setToogle(false);

        customerController = new CustomerController(this);
        customerController.setOnEventListner(this);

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

        // MPosPay is the only gateway built with the order itself.
        mPosPay = new MPosPay(activity, order, base);
        mPosPay.setOnEventListner(this);

        gpTomPay = new GpTomPay(activity);
        gpTomPay.setOnEventListner(this);

        qrPlatbaPay = new QRPlatbaPay(this, base);
        qrPlatbaPay.setOnEventListner(this);

        switchioPay = new SwitchioPayGateway(activity, this);
        switchioPay.setPaymentEventListener(this);

        // gpTomPay is prepared only when active. Inactive terminals are left untouched.
        if (gpTomPay.isActive()) {
            gpTomPay.prepare();
        }

        calcDialog = new CalcDialog();
        calcDialog.setOnEventListner(this);

        customerDialog = new CustomerDialog(activity, base);
        customerDialog.setOnEventListner(this);

        // The EET, print and email defaults are written to the order and saved before call(), so
        // the receipt options start from them.
        order.setNeed_send_to_eet(base.isEETReady() && base.isEETDefault());
        order.setNeed_print(base.isPrintButtonChecked());

        // Email receipts follow the customer's preference only when a customer with a non-empty
        // email is attached. Otherwise they are off. getEmail() is expected to be non-null here.
        if (order.getCustomer() != null && !order.getCustomer().getEmail().isEmpty()) {
            order.setNeed_send_email(order.getCustomer().isEmail_receipt_preference());
        } else {
            order.setNeed_send_email(false);
        }
        order.save();

        // The bus gets the first stored CustomerDisplay row, which may be none. It starts
        // connecting right away.
        customerDisplayBus = new CustomerDisplayBus(this, base, (CustomerDisplay) new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.findAndConnect();

        // call() must run last. Through reinit() it uses customerDisplayBus,
        // calcDialog.calcHandler and qrPlatbaPay, so each of these must already be created above.
        call(bundle);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied every time the window regains focus, and only when
        // fullscreen is allowed.
        if (base.isAllowFullscreen() && hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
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
        // The screen stays on for as long as this window is shown, for example while waiting for a
        // terminal.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void reinitPayments() {
        // Any running QR payment is cancelled before the options are rebuilt.
        qrPlatbaPay.cancel();

        List<PaymentOptions> payments = new Select().from(PaymentOptions.class).where("used").orderBy("ordinal_number ASC").execute();

        // For an order with a dependent order, the list is narrowed to options that are also
        // refundable. The order by ordinal_number is kept.
        if (order.getDependentOrder() != null) {
            payments = new Select().from(PaymentOptions.class).where("used").where("refundable").orderBy("ordinal_number ASC").execute();
        }

        // The list is cleared first so that repeated calls from reinit() do not duplicate the
        // options.
        paymentOptionses.clear();
        for (PaymentOptions paymentOptions2 : payments) {
            paymentOptionses.add(paymentOptions2);
        }

        // Only payments of this order that are not reversals are inspected.
        List<PaymentsInOrders> paymentsInOrders = new Select().from(PaymentsInOrders.class).where("orders = " + order.getId() + " AND reversal = 0").execute();
        if (paymentsInOrders.size() > 0) {
            Iterator<PaymentsInOrders> iterator = paymentsInOrders.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                PaymentsInOrders pio = iterator.next();
                // A ČSOB payment with status 010 that is not reversed yet can be reversed
                if (pio.getPayment().getCloudId() == 13 && pio.getStatusCode() != null && pio.getStatusCode().equals("010") && !pio.getReversal()) {
                    PaymentOptions paymentOptions3 = new PaymentOptions();
                    paymentOptions3.setName("ČSOB reversal");
                    paymentOptions3.setCloudId(-13L);
                    paymentOptionses.add(paymentOptions3);
                    // The loop stops at the first match, so at most one reversal entry is
                    // appended. Its cloud id is the negative of 13, which keeps it apart from the
                    // real ČSOB option.
                    break;
                }
            }
        }
    }

    protected void reinit() {
        // The customer display is updated only while it is connected.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.goToPay(order);
        }
        // Both in-process flags are reset, so a gateway left busy by an earlier attempt does not
        // block a new one.
        gpeInProcess = false;
        comgateInProcess = false;

        // The rates are cleared before refilling for the same reason, since reinit() can run more
        // than once.
        exchangeRates.clear();

        reinitPayments();
        List payments2 = new Select().from(ExchangeRates.class).execute();

        ArrayList<String> currencies = new ArrayList<>();
        Iterator iterator = payments2.iterator();
        while (iterator.hasNext()) {
            ExchangeRates paymentOptions = (ExchangeRates) iterator.next();
            currencies.add(paymentOptions.getName());
            exchangeRates.add(paymentOptions);
        }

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

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        // The backspace key also takes a long click, handled by calcLongHandler. The split keypad
        // below is wired the same way.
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

        // The split count goes back to 1, meaning no split, each time the screen is rebuilt.
        splitAmount = 1;

        buttonSplit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PaymentDialog.this.splitAction();
            }
        });
        buttonSplitOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A split starts only while no temporary order exists, so a second tap cannot
                // start another split.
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

        if (base.isEETReady() && base.isEETToggle()) {
            wrapperEET.setVisibility(View.VISIBLE);
        } else {
            wrapperEET.setVisibility(View.GONE);
        }

        checkBoxAsEETTransation.setChecked(base.isEETDefault());

        // This requires at least one used payment option. If the list is empty, get(0) throws
        // IndexOutOfBoundsException.
        if (paymentOptionses.get(0).getCash_tender()) {
            // 203 is the ISO 4217 numeric code of CZK
            if (base.getCurrencyMode().getCurrency_code() == 203) {
                // The rounded cost is shown only when the first option is a cash tender and the
                // register runs in CZK. Every other case shows the unrounded total in the current
                // currency.
                textViewTotalPayment.setText(base.showMoneyNice(order.getRoundedCost().doubleValue()));
            } else {
                // The total is converted at the current rate. For example, a total of 1000 at rate
                // 25.0 shows 40.00.
                textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
            }
        } else {
            textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
        }

        // The last argument is true only on a tablet layout and only for an order without a
        // dependent order.
        paymentOptionsAdapter = new PaymentOptionsAdapter(activity, R.layout.payment_options_list, paymentOptionses, (getResources().getBoolean(R.bool.is_phone) || order.getDependentOrder() != null) ? false : true);
        paymentOptionsAdapter.setOnItemClickListner(this);

        paymentOptionsAdapter.notifyDataSetChanged();
        listviewPaymentSelect.setAdapter(paymentOptionsAdapter);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
        textViewTotalPayment.setLayoutParams(params);


        // The amount due is read from the order each time call() runs.
        amountToPay = order.getNeedAmountToPaid();

        // The value 8 matches SCREEN_SPLIT_ORDER. Such a start opens order splitting directly and
        // skips payment selection.
        long startAction = readLongCompat(bundle, "start_action", 0);
        if (startAction == 8) {
            splitOrderAction();
            return;
        }
        // A non-zero payment_id jumps straight to the amount screen with that option preselected.
        // If no option has this id, the normal flow below runs instead.
        long gpe_payment_id = readLongCompat(bundle, "payment_id", 0);
        if (gpe_payment_id != 0) {
            PaymentOptions paymentOptions = (PaymentOptions) new Select().from(PaymentOptions.class).where("id = ?", Long.valueOf(gpe_payment_id)).executeSingle();
            if (paymentOptions != null) {
                selectedPaymentType = paymentOptions;

                setAmountAction(paymentOptions, 0.0d);

                return;
            }
        }
        // An order with nothing left to pay goes straight to the receipt screen. The comparison is
        // exact, so any leftover fraction still leads to payment selection.
        if (order.getNeedAmountToPaid() == 0.0d) {
            receiptAction(null, 0.0d, -1.0d);
        } else {
            selectPaymentAction(order.getNeedAmountToPaid());
        }
    }

}
