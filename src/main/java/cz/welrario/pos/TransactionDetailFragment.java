/*
 * Shows one stored order, found by the "invoice_id" preference, with its item rows, its tax, date
 * and receipt lines, and its status. It also offers print, payments, email, return and cancel
 * actions. onCreateView loads the order into a static field and, if a row is found, has
 * loadDataAsync post initTransation and then viewTransaction to the main looper. viewTransaction
 * needs the views, lists and paid date that initTransation sets, so they must run in that order.
 * Cancelling goes from cancelItems through an optional manager PIN check to createCancelOrder,
 * which reverses gateway payments one at a time and calls finishedCancelOrder only when none is
 * left to reverse. Returns clone the order and open CashdeskFragment.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import cz.welrario.pos.adapter.ItemInOrderAdapter;
import cz.welrario.pos.adapter.ListViewAdapterLineModel;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PaymentsDialog;
import cz.welrario.pos.dialog.ReturnDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transacation detail shows detail of single transaction
 */
public class TransactionDetailFragment extends Fragment implements Base.BaseInterface, ReturnDialog.DialogReturnInterface, PaymentEventListener {

    /**
     * The displayed order, static and so shared by every instance of this fragment. onCreateView
     * reloads it each time, and the methods below read it without null checks, so they rely on
     * that lookup having found a row.
     */
    static Orders order;
    protected View footer;
    /**
     * Local id of the order, read from the "invoice_id" preference. initTransation also uses it to
     * select the order's items.
     */
    long order_id = 0;
    protected TextView name;
    protected TextView date;
    protected TextView shopid;
    protected TextView status;
    protected TextView transaction_total;
    private TextView cancelReason;
    protected ImageView eetImage;
    protected ImageView eetwaitImage;
    protected ImageView cloudwaitImage;
    protected ImageView cloudImage;
    protected FloatingActionButton transaction_detail_print;
    protected FloatingActionButton transaction_detail_payments;
    protected FloatingActionButton transaction_detail_email;
    protected FloatingActionButton transaction_detail_cancel;
    protected FloatingActionButton transaction_detail_return;
    protected LinearLayout header;
    protected ListView variantsInOrderListview;
    /**
     * Pattern for the paid date in the header. The lines built by initTransation use their own
     * "yyyy-MM-dd" patterns instead.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Item rows of the order, static and shared. initTransation clears and refills the list on
     * each call, and every item adapter built in viewTransaction wraps this same list.
     */
    static ArrayList<ItemsInOrder> variantsInOrder = new ArrayList<ItemsInOrder>();
    static ItemInOrderAdapter VariantsInOrderListAdapter;
    /**
     * Paid date set by initTransation and formatted by viewTransaction, so initTransation must run
     * first.
     */
    Date resultdate;
    /**
     * PIN dialog wrapper. cancelItems or returnItems creates it before either PIN listener can
     * fire, since both listeners call clearPin on it.
     */
    LockScrener lockScrener;
    /**
     * Built in onCreateView with this fragment as its listener, so Base reports back through the
     * BaseInterface methods below.
     */
    private Base base;
    /* View shown while loading */
    protected RelativeLayout viewLoading;
    /* View shown when loading is finished */
    protected RelativeLayout viewFinish;
    protected FloatingActionMenu floatingActionMenu;
    Menu menu;
    private Toolbar toolbar;

    /**
     * Inflated layout, kept so initTransation and viewTransaction can find views after
     * onCreateView has returned.
     */
    View rootView = null;

    /* Executor service for background loading */
    private ExecutorService executorService;
    /**
     * Main-looper handler that loadDataAsync uses to move the binding work off the executor
     * thread.
     */
    private Handler mainHandler;
    /**
     * The gateways are kept in fields so onActivityResult can hand activity results back to the
     * gateway that started a reversal.
     */
    protected SwitchioPayGateway switchioPay;
    protected ComgatePay comgatePay;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear all menu items first
        menu.clear();
        // The transaction menu is inflated only for status 1, which viewTransaction labels as
        // paid. Statuses 3 and 4 call invalidateOptionsMenu there, so this runs again and leaves
        // the menu empty.
        if (order.getStatus() == 1) {
            inflater.inflate(R.menu.menu_transaction, menu);
        }
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Progress dialog for cancelling. CancalInvoice, FinishTransaction, either failure callback,
     * or a NullPointerException in the cancel click closes it.
     */
    private LoadingDialog pDialog;

    /* Return dialog */
    protected ReturnDialog returnDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_transaction, container, false);
        pDialog = new LoadingDialog(getActivity());
        base = new Base(getActivity(), "TransactionDetailFragment");
        base.setOnExecuteListner(this);
        viewLoading = (RelativeLayout) rootView.findViewById(R.id.view_loading);
        viewFinish = (RelativeLayout) rootView.findViewById(R.id.view_finish);


        // A missing preference yields 0, which is then used as the id in the lookup below.
        order_id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("invoice_id", 0);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        /* Dialog for transaction return */
        returnDialog = new ReturnDialog(getActivity());
        returnDialog.setOnEventListner(this);
        // If no row matches, order stays null and loading is skipped, so viewTransaction never
        // runs for this view.
        order = new Select().from(Orders.class).where("id = ?", order_id).executeSingle();
        if(order != null) {
            // Each new view gets its own single-thread executor, and onDestroyView shuts it down.
            executorService = Executors.newSingleThreadExecutor();
            mainHandler = new Handler(Looper.getMainLooper());
            loadDataAsync();
        }
        // On phones, the detail button switches one list between item rows and transaction lines.
        // The toolbar shows an up arrow instead of the drawer icon, and onDestroyView undoes this.
        if (getResources().getBoolean(R.bool.is_phone)) {
            final FloatingActionButton detail = (FloatingActionButton) rootView.findViewById(R.id.detail);
            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // transaction_total is assigned only at the end of initTransation, so a tap
                    // before loading finishes does nothing.
                    if (transaction_total != null) {
                        toogleView();
                    }
                }
            });
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

            ((MainBackofficeActivity) getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        return rootView;
    }

    /* Load data async on background * */
    private void loadDataAsync() {

        // The loading view covers the content until the posted block below swaps the two views
        // back.
        viewFinish.setVisibility(View.GONE);
        viewLoading.setVisibility(View.VISIBLE);

        // initTransation touches views and shared lists, so it runs in the posted block on the
        // main looper, together with everything that changes visible state.
        executorService.execute(() ->
        {
            // The executor task only posts to the main thread, so the spinner stays up until the
            // main looper reaches this block.
            mainHandler.post(() ->
            {
                initTransation();
                // This must follow initTransation, which fills transactionData and the item list
                // and binds the views that viewTransaction uses.
                viewTransaction();
                viewFinish.setVisibility(View.VISIBLE);
                viewLoading.setVisibility(View.GONE);
            });
        });

    }

    /**
     * PIN check for cancelling. It looks up an employee who holds authorization 11 and whose pin
     * matches the entered PIN. On a match it cancels the order and closes the PIN dialog;
     * otherwise it shows a toast and leaves the dialog open. The PIN is cleared in both cases.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The ToneGenerator constructor throws a RuntimeException when it cannot initialize,
            // and the beep is then simply skipped.
            try {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                toneG.startTone(93, 200);
            } catch (RuntimeException e) {
            }

            // Left join from employees to their authorizations, limited to authorization 11. The
            // pin condition is added to the same query below.
            From employee = new Select().from(Employees.class).as("e").leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee").where("ea.authorization_id=?", 11);
            Employees lockEmployee = (Employees) employee
                    .where("e.pin=?", String.valueOf(LockScrener.getPin()))
                    .executeSingle();

            if (lockEmployee != null) {

                    createCancelOrder();
                    lockScrener.getLockDialog().dismiss();

            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }

            lockScrener.clearPin();

        }
    };
    /**
     * PIN check for returns, built like removeListener but requiring authorization 20. A match
     * opens the return dialog.
     */
    View.OnClickListener returnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                toneG.startTone(93, 200);
            } catch (RuntimeException e) {
            }

            // Same join as in removeListener, limited here to authorization 20.
            From employee = new Select().from(Employees.class).as("e").leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee").where("ea.authorization_id=?", 20);
            Employees lockEmployee = (Employees) employee
                    .where("e.pin=?", String.valueOf(LockScrener.getPin()))
                    .executeSingle();

            if (lockEmployee != null) {

                initReturnDialog();

            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }

            lockScrener.clearPin();

        }
    };
    /**
     * Flips detailTransaction and redraws. Only the phone branch of viewTransaction reads the
     * flag.
     */
    private void toogleView() {
        if (detailTransaction) {
            detailTransaction = false;
        } else {
            detailTransaction = true;
        }

        viewTransaction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            // Every menu item is reported as handled without any action being taken.
            default:
                return true;
        }


    }

    /**
     * Opens a modal with a reason field and a cancel button. The button shows progress and then
     * cancels the order directly, unless the logged employee's group is not 1 and they lack pay
     * permission. In that case removeListener handles it after a manager PIN. The modal closes in
     * every case.
     */
    private void cancelItems(){

        final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.modal_storno, false)
                .build();
        View v = modal_storno.getCustomView();
        Button storno = (Button) v.findViewById(R.id.button);
        // Kept in a field because finishedCancelOrder reads the reason from it later, possibly
        // only after a gateway reversal callback.
        cancelReason = (TextView) v.findViewById(R.id.note);

        storno.setText(R.string.CancelTransaction);

        storno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pDialog.show(getActivity().getResources().getString(R.string.FinishingReceipt));
                try {
                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null) {
                        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                            if (!((MainBackofficeActivity) getActivity()).getLoggedEmployee().isPayPermission()) {
                                final MaterialDialog modal_pin = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();

                                lockScrener = new LockScrener(modal_pin, removeListener, getActivity());

                                lockScrener.getLockDialog().show();

                            } else {
                                createCancelOrder();
                            }
                        } else {
                            createCancelOrder();
                        }
                    } else {
                        createCancelOrder();
                    }
                }catch (NullPointerException e){ pDialog.dismiss(); }
                modal_storno.dismiss();
            }
        });

        modal_storno.show();

    }

    protected void createCancelOrder(){

        // With no successful payments there is nothing to reverse, so the order is cancelled at
        // once.
        if(order.getSuccessPayments().isEmpty()) {
            finishedCancelOrder();
            return;
        }

        // The first successful payment whose payment cloud id is 15 or 31 starts an asynchronous
        // reversal through the matching gateway, and the method then returns. onPaymentReversal
        // calls this method again, and the successful payments are read afresh. For example, with
        // one payment of another type and one of type 31, the first falls through to default and
        // the second starts a reversal, and cancellation waits for the callback.
        for (PaymentsInOrders porder:order.getSuccessPayments()) {

            int payment_type = (int) porder.getPayment().getCloudId();

            switch (payment_type) {
                case 15:
                    comgatePay = new ComgatePay(getActivity(),getContext());
                    comgatePay.setPaymentEventListener(this);
                    comgatePay.createReversal(porder,porder.getTransaction_id());
                    return;
                case 31:
                    switchioPay = new SwitchioPayGateway(getActivity(),getContext());

                    switchioPay.setPaymentEventListener(this);
                    switchioPay.createReversal(porder,porder.getTransaction_id());
                    return;
                default:
                    // Payments of any other type need no gateway reversal.
                    break;
            }
        }
        // Reached only when no gateway reversal is pending.
        finishedCancelOrder();

    }

    /**
     * Sets status 4, which viewTransaction labels as cancelled, and stores the reason text. The
     * order is saved locally before syncing, so a failed sync leaves the local cancel in place,
     * and the failure only goes to Sentry. cancelReason must already have been bound by
     * cancelItems.
     */
    protected void finishedCancelOrder() {

        order.setStatus(4);
        order.setCancel_reason(cancelReason.getText().toString());
        order.save();
        try {
            order.syncWithBackoffice(getActivity().getApplicationContext(), base,false);
        } catch (OrderException | BackofficeException e) {
            Sentry.captureException(e);
        }
    }

    private void returnItems(){

        // While the activity holds an open order, no return can start; the user is sent to the
        // cash desk detail instead.
        if (((MainBackofficeActivity) getActivity()).getOrder() != null) {
            Toast.makeText(getActivity(),R.string.FinishAOpenOrder, Toast.LENGTH_LONG).show();
            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK_DETAIL(), false);
        } else {

            // Same permission check as cancelItems, but against return permission, with
            // returnListener behind the PIN.
            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null) {

                if (((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                    if (!((MainBackofficeActivity) getActivity()).getLoggedEmployee().isReturnPermission()) {
                        final MaterialDialog modal_pin = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();

                        lockScrener = new LockScrener(modal_pin, returnListener, getActivity());
                        lockScrener.getLockDialog().show();
                    } else {
                        initReturnDialog();
                    }
                } else {
                    initReturnDialog();
                }
            } else {
                initReturnDialog();
            }

        }
    }

    /**
     * This fragment is the dialog's registered listener and implements fullReturn and
     * partialReturn.
     */
    protected void initReturnDialog() {
        returnDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Repeats the phone toolbar set-up from onCreateView.
        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            ((MainBackofficeActivity) getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        super.onCreate(savedInstanceState);
    }


    /* Initilize fragment GUI and initial data */
    public void initTransation() {
        // A NullPointerException while reading the paid date is swallowed, and resultdate keeps
        // its previous value, which is null on the first load.
        try {
            long longvalue = order.getDate_of_paid();
            resultdate = new Date(longvalue);
        } catch (NullPointerException e) {

        }

        // Listeners are set again on every call. setOnClickListener replaces the earlier listener,
        // so repeated calls from CancalInvoice do not stack them.
        transaction_detail_print = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_print);
        transaction_detail_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marks the order for printing, saves it and prints off the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        new Select().from(PaymentsInOrders.class).execute();

                        order.setNeed_print(true);
                        order.save();
                        base.PrintInvoice(order, false);

                         return null;
                    }
                }.execute();

            }
        });

        transaction_detail_payments = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_payments);
        transaction_detail_payments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PaymentsDialog paymentsDialog = new PaymentsDialog(order, getActivity(), base);
                paymentsDialog.setTitle(getActivity().getResources().getString(R.string.PaymentsInOrder));
                paymentsDialog.show();

            }
        });

        transaction_detail_email = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_email);
        transaction_detail_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailDialog();
            }
        });

        transaction_detail_return = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_return);
        transaction_detail_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnItems();
            }
        });

        floatingActionMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatingMenu);

        transaction_detail_cancel = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_cancel);
        transaction_detail_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelItems();
            }
        });

        // Cleared before the rebuild so that repeated calls, such as from CancalInvoice, do not
        // duplicate lines.
        transactionData.clear();
        name = (TextView) rootView.findViewById(R.id.textView59);
        date = (TextView) rootView.findViewById(R.id.date);
        shopid = (TextView) rootView.findViewById(R.id.textView37);
        status = (TextView) rootView.findViewById(R.id.textView41);
        header = (LinearLayout) rootView.findViewById(R.id.header);
        eetImage = (ImageView) rootView.findViewById(R.id.eet);
        eetwaitImage = (ImageView) rootView.findViewById(R.id.eetwait);
        cloudImage = (ImageView) rootView.findViewById(R.id.cloud);
        cloudwaitImage = (ImageView) rootView.findViewById(R.id.cloudwait);

        variantsInOrder.clear();
        // Items of this order, newest first by last_update.
        for (ItemsInOrder iio : new Select().from(ItemsInOrder.class).where("orders=?", order_id).orderBy("last_update desc").execute()) {
            variantsInOrder.add(iio);
        }


        // Each used tax with a nonzero base adds two lines, its tax amount and its base. For two
        // used taxes where only one has a nonzero base, this adds two lines, not four.
        for (Taxes t: new Select().from(Taxes.class).where("used =?",true).execute()) {
            if(order.getZakladTotalByTax(t) != 0){
                transactionData.add(new LineModel(t.getName(), order.getTaxTotalByTax(t) + " " + base.getCurrency()));
                transactionData.add(new LineModel(t.getName() + " " + getActivity().getResources().getString(R.string.TaxBase), order.getZakladTotalByTax(t) + " " + base.getCurrency()));
            }
        }
        // The total tax line is added only when the total is nonzero.
        if(order.getTaxTotal() != 0) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.TaxTotal), order.getTaxTotal() + " " + base.getCurrency()));
        }

        /* Add date of create order */
        long createdValue = order.getDate_of_created();
        SimpleDateFormat createdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date createdDate = new Date(createdValue);
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfCreated), String.valueOf(createdFormat.format(createdDate))));

        /* Add date of lst changes order */
        long changedValue = order.getDate_of_last_changed();
        SimpleDateFormat changedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date changedDate = new Date(changedValue);
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfLastChanged), String.valueOf(changedFormat.format(changedDate))));

        // Unlike the header, this line reads the paid date without a catch and is always added.
        long paidValue = order.getDate_of_paid();
        SimpleDateFormat paidFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date paidDate = new Date(paidValue);
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfPaid), String.valueOf(paidFormat.format(paidDate))));

        if (order.getPayment_option() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.PaymentType), order.getPayment_option().getName()));
        }

        /* EET part */

        if (base.isEETReady()) {
            // These lines appear only when base reports EET ready. An empty fik or bkp, or an EET
            // date of 0, is left out.
            if (!order.getFik().isEmpty()) {
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.FIK), order.getFik()));
            }
            if (!order.getBkp().isEmpty()) {
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.BKP), order.getBkp()));
            }

            if (order.getEet_date() != 0) {
                long value = order.getEet_date();
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date eetDate = new Date(value);
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfEET), String.valueOf(sd.format(eetDate))));
            }

        }
        if (order.getEmployee() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.Cashier), order.getEmployee().getFullname()));
        }
        if (order.getCustomer() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.Customer), order.getCustomer().getFullName()));
        }
        if (order.getDiscount() != 0.0) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DiscountOnOrder), order.getDiscount() + "%"));
        }
        if (!order.getDiscount_reason().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DiscountReason), order.getDiscount_reason()));
        }
        if (!order.getInvoiceId().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NumberTransaction), order.getInvoiceId()));
        }
        if (!order.getCancel_reason().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.CancelReason), order.getCancel_reason()));
        }
        if (!order.getName().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NameOfOrder), order.getName()));
        }
        // The real name is the only string here checked for null before isEmpty.
        if (order.getRealName() != null) {
            if (!order.getRealName().isEmpty()) {
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NoteOfOrder), order.getRealName()));
            }
        }
        if (!order.getUuid().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.UUIDTransaction), order.getUuid()));
        }

        /* Inflate footer with transaction total */

        LayoutInflater li = getActivity().getLayoutInflater();
        // The footer is inflated without a parent, and it supplies transaction_total. That field
        // being non-null is also what lets the phone detail toggle work.
        footer = li.inflate(R.layout.transaction_footer, null);
        transaction_total = (TextView) footer.findViewById(R.id.transaction_total);
        variantsInOrderListview = (ListView) rootView.findViewById(R.id.listView6);

    }

    /**
     * On phones, false shows the item rows and true shows the transaction lines in the same list.
     */
    private boolean detailTransaction = false;
    /**
     * Label and value lines built by initTransation and shown by ListViewAdapterLineModel.
     */
    private ArrayList<LineModel> transactionData = new ArrayList<LineModel>();


    /* Display transaction detail */
    private void viewTransaction() {

        /* Init views */
        cloudImage.setVisibility(View.GONE);

        // The button rules run in order. The first three can only show buttons and the later three
        // can only hide them, so a hide always wins.
        if (order.getFik().isEmpty() && order.getEet_date() == 0) {

            transaction_detail_cancel.setVisibility(View.VISIBLE);

        }

        if(order.getStatus() == 1){
            transaction_detail_return.setVisibility(View.VISIBLE);
        }

        if(order.getStatus() == 2){
            transaction_detail_cancel.setVisibility(View.VISIBLE);
        }
        // A cancelled order hides every action button and the whole floating menu.
        if(order.getStatus() == 4){
            transaction_detail_cancel.setVisibility(View.GONE);
            transaction_detail_return.setVisibility(View.GONE);
            transaction_detail_print.setVisibility(View.GONE);
            floatingActionMenu.setVisibility(View.GONE);
        }

        // Cancel is hidden when base disallows sale cancels. With the shift module active, it is
        // also hidden when there is no current shift, when the order has no shift, or when the
        // shift ids differ. For example, an order from shift 7 seen during shift 8 cannot be
        // cancelled.
        if (base.isAllowSaleCancel() == false || (base.isActiveShiftModule() == true && (MyApplication.getCurrentShift() == null || order.getShift() == null || !order.getShift().getId().equals(MyApplication.getCurrentShift().getId())))) {
            transaction_detail_cancel.setVisibility(View.GONE);
        }

        // Return needs only a current shift when the shift module is active, not a match with the
        // order's shift.
        if (base.isActiveShiftModule() == true && MyApplication.getCurrentShift() == null) {
            transaction_detail_return.setVisibility(View.GONE);
        }

        // The EET icon needs a fik longer than 5 characters. Otherwise the waiting icon shows if
        // the order still needs sending.
        if (order.getFik() != null && !order.getFik().isEmpty() && order.getFik().length() > 5) {

            eetImage.setVisibility(View.VISIBLE);
        } else if (order.getNeed_send_to_eet() == true) {

            eetwaitImage.setVisibility(View.VISIBLE);

        }


        // A cloud id of 0 shows the waiting icon, and sendEmailReceipt refuses to send in the same
        // case.
        if(order.getCloudId() == 0){
            cloudwaitImage.setVisibility(View.VISIBLE);
        }


        // The header shows the total through normalizeMoney, while the footer below uses the raw
        // getCostTotal value.
        shopid.setText("#" + order.getInvoiceId());
        date.setText(sdf.format(resultdate));
        name.setText(Utils.normalizeMoney(order.getCostTotal()) + " " + base.getBasedCurrency().getCurrency_symbol());

        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar.setTitle(Utils.normalizeMoney(order.getCostTotal()) + " " + base.getBasedCurrency().getCurrency_symbol());
        }
        // Status sets the label and the header colour. The toolbar colour changes only on phones,
        // except for status 2, where it always changes.
        switch (order.getStatus()) {

            case 0:
                status.setText(getActivity().getResources().getString(R.string.New));
                break;
            case 1:
                status.setText(getActivity().getResources().getString(R.string.Paid));
                header.setBackground(getResources().getDrawable(R.color.accent));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.accent));
                }
                break;
            case 2:
                status.setText("Uloženo");
                header.setBackground(getResources().getDrawable(R.color.primary));
                toolbar.setBackground(getResources().getDrawable(R.color.primary));
                break;
            case 3:
                status.setText(getActivity().getResources().getString(R.string.ReturnTransation));
                getActivity().invalidateOptionsMenu();
                header.setBackground(getResources().getDrawable(R.color.md_red_600));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.md_red_600));
                }

                break;
            case 4:
                status.setText(getActivity().getResources().getString(R.string.Cancel) + " | " + order.getCancel_reason());
                getActivity().invalidateOptionsMenu();
                header.setBackground(getResources().getDrawable(R.color.divider));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.divider));
                }

                break;

        }

        // Phones share listView6 between items and transaction lines according to
        // detailTransaction. Tablets show both, with the transaction lines in listView7.
        if (getResources().getBoolean(R.bool.is_phone)) {

            if (detailTransaction) {
                ListViewAdapterLineModel adapter = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, transactionData);
                adapter.notifyDataSetChanged();
                variantsInOrderListview.setAdapter(adapter);

            } else {
                // A new adapter is built on every redraw, over the same static item list.
                VariantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, variantsInOrder, base.getBasedCurrency());
                VariantsInOrderListAdapter.notifyDataSetChanged();
                variantsInOrderListview.setAdapter(VariantsInOrderListAdapter);

            }


        } else {
            /* Transaction data listview of the tablet layout */
            ListView transactionList = (ListView) rootView.findViewById(R.id.listView7);

            ListViewAdapterLineModel adapter = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, transactionData);
            adapter.notifyDataSetChanged();
            transactionList.setAdapter(adapter);

            VariantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, variantsInOrder, base.getBasedCurrency());
            VariantsInOrderListAdapter.notifyDataSetChanged();
            variantsInOrderListview.setAdapter(VariantsInOrderListAdapter);
        }

        transaction_total.setText(order.getCostTotal() + " " + base.getBasedCurrency().getCurrency_symbol());

    }

    @Override
    public void CancalInvoice(boolean return_type) {
        // Base callback: closes progress, then rebuilds the data and redraws so the new status and
        // buttons appear.
        pDialog.dismiss();
        initTransation();
        viewTransaction();
    }

    @Override
    public void ReorderItem() {
    }

    @Override
    public void FinishOrder(Object oorder) {
        // The argument is ignored, and the static order is passed on instead.
        FinishTransaction(order);
    }

    @Override
    public void FinishTransaction(Object oorder) {
        //Update local status
        if (Orders.class.equals(oorder.getClass())) {
            // This local shadows the static field, but viewTransaction below still draws the
            // static order.
            Orders order = (Orders) oorder;
            pDialog.dismiss();
            order.setLocked(false);
            order.save();

            // The catch ignores an application context that is not MyApplication, and a missing
            // activity or id.
            try {
                ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
            } catch (ClassCastException | NullPointerException e) {
            }

            viewTransaction();
        }

    }

    @Override
    public void FinishEET(Orders order) {
        // As in FinishOrder, the argument is ignored in favour of the static order.
        FinishTransaction(TransactionDetailFragment.order);
    }

    @Override
    public void SendMessage(String mesage) {
        Toast.makeText(getActivity(), mesage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {
    }

    @Override
    public void TransactionNotSend(Object orderObject, String error_message) {

    }

    /**
     * The same status call as in FinishTransaction, but with no catch here.
     */
    @Override
    public void UpdateOrder(Orders order) {
        ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
    }

    @Override
    public void UpdateCustomer(Customers customer) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The executor is null when onCreateView found no order.
        if(executorService != null){
            executorService.shutdown();
        }

        // Restores the phone toolbar changed in onCreateView: the drawer icon and the primary
        // colour.
        if (getResources().getBoolean(R.bool.is_phone)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((MainBackofficeActivity) getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            toolbar.setBackground(getResources().getDrawable(R.color.primary));
        }
    }

    @Override
    public void fullReturn() {
        ((MainBackofficeActivity) getActivity()).setOrder(base.createCloneOrder(order, 0, true,true));
        if (!getResources().getBoolean(R.bool.is_phone)) {
            // On tablets the main pane takes the full weight and the second pane collapses to 0
            // before CashdeskFragment replaces the main container.
            FrameLayout first = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            first.setLayoutParams(param1);

            FrameLayout second = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
            second.setLayoutParams(param2);
        }

        Fragment fragment = new CashdeskFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void partialReturn() {
        ((MainBackofficeActivity) getActivity()).setOrder(base.createCloneOrder(order, 0, true,false));
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout first = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            first.setLayoutParams(param1);

            FrameLayout second = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
            second.setLayoutParams(param2);
        }

        Fragment fragment = new CashdeskFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onPaymentReversal(PaymentsInOrders payment) {
        // Goes back to createCancelOrder, which either starts the next gateway reversal or
        // finishes the cancel.
        createCancelOrder();
    }

    @Override
    public void onPaymentFailure(PaymentsInOrders ppayment, String errorMessage) {
        // The order keeps its status, because finishedCancelOrder is not reached on this path.
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        pDialog.dismiss();
    }

    @Override
    public void onPaymentMessage(String message) {

    }

    @Override
    public void onPaymentSuccess(PaymentsInOrders payment) {

    }

    @Override
    public void onReversalFailure(PaymentsInOrders ppayment, String errorMessage) {
        // As with onPaymentFailure, the cancel stops here and the order is left unchanged.
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        pDialog.dismiss();
    }

    /**
     * Show dialog to enter email for sending receipt
     */
    private void showEmailDialog() {
        // With a customer email, a confirm dialog offers that address: positive sends to it,
        // negative opens manual entry and neutral closes. Without one, manual entry opens
        // directly.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.SendEmailReceipt);

        // Check if order has customer with email
        String customerEmail = null;
        if (order.getCustomer() != null && order.getCustomer().getEmail() != null && !order.getCustomer().getEmail().isEmpty()) {
            customerEmail = order.getCustomer().getEmail();
        }

        if (customerEmail != null) {
            // Show customer email with option to confirm or enter different email
            builder.content("Odeslat účtenku na e-mail zákazníka: " + customerEmail + "?");
            builder.positiveText("Odeslat");
            builder.negativeText("Jiný e-mail");
            builder.neutralText("Zrušit");

            // customerEmail is assigned twice, so the lambda needs this unchanging copy.
            String finalCustomerEmail = customerEmail;
            builder.onPositive((dialog, which) -> {
                sendEmailReceipt(finalCustomerEmail);
            });

            builder.onNegative((dialog, which) -> {
                showEnterEmailDialog();
            });

            builder.show();
        } else {
            // No customer email, show input dialog
            showEnterEmailDialog();
        }
    }

    /**
     * Show dialog to enter email address manually
     */
    private void showEnterEmailDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.SendEmailReceipt);
        builder.content("Zadejte e-mailovou adresu:");
        builder.inputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.input("email@example.com", "", (dialog, input) -> {
            String email = input.toString().trim();
            if (Base.isValidEmail(email)) {
                sendEmailReceipt(email);
            } else {
                Toast.makeText(getActivity(), "Zadejte správně e-mail", Toast.LENGTH_SHORT).show();
            }
        });
        builder.positiveText("Odeslat");
        builder.negativeText("Zrušit");
        builder.build().show();
    }

    /**
     * Send email receipt of the order
     */
    private void sendEmailReceipt(String email) {
        // No receipt is sent while the order's cloud id is 0.
        if (order.getCloudId() == 0) {
            Toast.makeText(getActivity(), "Účtenka ještě není synchronizována se serverem", Toast.LENGTH_LONG).show();
            return;
        }

        order.emailReceipt(base, email);
        // This toast shows as soon as emailReceipt returns, without checking any result.
        Toast.makeText(getActivity(), "Odesílání účtenky na: " + email, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes forward their data to switchioPay, which createCancelOrder must have
        // created before these results arrive.
        if(requestCode == 1234){
            switchioPay.handleActivityResult(data);
        } else if (requestCode == 4321) {
            switchioPay.handleActivityResult(data);
        }
    }
}
