/*
 * Runs the screen that opens or closes the till shift, using a keypad to enter the cash in the
 * drawer. Key presses build the text buffer BufferPrice. The confirm key checks pending orders and
 * then calls shiftToggle, which posts the amount, the employee and the time to the backoffice open
 * or close endpoint. On success openShift or closeShift records the local Shifts row, logs a
 * drawer event, closes terminal batches and switches screens. On view creation a background task
 * syncs shifts and orders through Base, which calls back SyncWithBackoffice to report pending
 * orders and enable the confirm button.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.ListViewAdapterLineModel;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.FancyDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.payment.CSOBPay;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.payment.listeners.TerminalEventListener;
import cz.welrario.pos.utils.Blocker;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This content calculator
 */

public class ShiftsFragment extends Fragment implements Base.BaseInterfaceCheckOrders, TerminalEventListener, Base.BaseInterface, GpTomPay.PayInterface, FancyDialog.FancyDialogInterface, CSOBPay.CSOBPayInterface, PaymentEventListener {


    /**
     * Loading dialog shared by the startup sync, the shift request and the terminal callbacks;
     * whichever step finishes the flow dismisses it.
     */
    public LoadingDialog pDialog;
    public String date = null;
    JSONParser jParser = new JSONParser();
    protected Blocker blocker = new Blocker();
    View rootView = null;
    /**
     * Open shift read once in onCreateView; it is not refreshed after openShift or closeShift, so
     * later reads see the state at view creation.
     */
    Shifts shift = null;
    private SharedPreferences prefs;
    private Base base;
    /**
     * Raw keypad text of digits and points, parsed only when the shift request is built, so it can
     * hold malformed text such as "1..2" until then.
     */
    private String BufferPrice = "";
    private Button cashdesk_calc_add;
    protected ComgatePay comgatePay;
    protected CSOBPay csobPay;
    protected GpTomPay gpTomPay;
    protected SwitchioPayGateway switchioPay;
    /**
     * One listener for every keypad button, told apart by view id; each press first gives a 50 ms
     * vibration.
     */
    View.OnClickListener CalcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrator v2 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v2.vibrate(50L);

            switch (v.getId()) {
                // Clearing beeps and empties the buffer, and the display then falls back to 0.
                case R.id.cashdesk_amountclear:
                    ((MainBackofficeActivity) ShiftsFragment.this.getActivity()).beep();
                    clear();
                    break;
                case R.id.cashdesk_calc_add:
                    // The confirm branch runs only when blocker.block() returns false, so a repeat
                    // press is ignored whenever it returns true.
                    if (!blocker.block()) {
                        ((MainBackofficeActivity) ShiftsFragment.this.getActivity()).beep();

                        // Orders with status 2 are counted separately from those still waiting to
                        // be sent to EET or to the backoffice.
                        List<Orders> OrderOffline = new Select().from(Orders.class).where("status = 2").execute();

                        List<Orders> NeedSendsEet = new Select().from(Orders.class).where("need_send_to_eet AND fik=='' AND (status==1 || status==3)").execute();
                        List<Orders> NeedSendsBackoffice = new Select().from(Orders.class).where("(need_send_to_bo) AND status !=0").execute();
                        // A shift counts as open when it is local and has no end time (endTime 0);
                        // closeShift sets the end time, which takes the row out of this query.
                        Shifts openShift = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();

                        // Both checks apply only while a shift is open, so opening a shift skips
                        // them. Unsent EET or backoffice orders block closing outright, with only
                        // a Back button.
                        if(openShift!= null && (NeedSendsEet.size() > 0 || NeedSendsBackoffice.size() > 0)) {
                            InfoDialog configfancyDialog = new InfoDialog(getContext());

                            configfancyDialog.setOnEventListner(ShiftsFragment.this);
                            configfancyDialog.setType(110);
                            configfancyDialog.setTitle(ShiftsFragment.this.getResources().getString(R.string.Shift));
                            configfancyDialog.setMessage(ShiftsFragment.this.getResources().getString(R.string.ShiftNotReadyToToggle));
                            configfancyDialog.setReadBtnText(ShiftsFragment.this.getResources().getString(R.string.Back));
                            configfancyDialog.show();
                            return;
                        }
                        // Status 2 orders give a warning that may let the user go on; choosing the
                        // secondary button reaches onClickFancyDialogSecondaryButton, which calls
                        // shiftToggle without repeating these checks.
                        if (openShift != null && OrderOffline.size() > 0) {
                            InfoDialog configfancyDialog = new InfoDialog(getContext());
                            configfancyDialog.setOnEventListner(ShiftsFragment.this);
                            configfancyDialog.setType(110);
                            configfancyDialog.setTitle(ShiftsFragment.this.getResources().getString(R.string.Shift));
                            configfancyDialog.setMessage(ShiftsFragment.this.getResources().getString(R.string.ShiftOrderWarning));
                            configfancyDialog.setReadBtnText(ShiftsFragment.this.getResources().getString(R.string.Back));

                            //Cannot close shift, if shift-order is mandatory
                            if(openShift != null && !base.isOrderClosedShiftMandatory()) {
                                configfancyDialog.setSecondaryButton(ShiftsFragment.this.getResources().getString(R.string.AgreeAndTransfer));
                            }
                            configfancyDialog.show();
                            return;
                        }



                        // Reached only when no open shift exists or when no order matched any of
                        // the three queries.
                        shiftToggle();
                    }
                    break;
                // Each key appends its character and redraws the amount; nothing stops a second
                // decimal point, which shiftToggle rejects later.
                case R.id.cashdesk_calc_0:

                    addCashdeskCalcNumber("0");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_point:
                    addCashdeskCalcNumber(".");
                    reloadCashdeskCalc();
                    break;

                // Deletes the last character, so "12." becomes "12"; an empty or null buffer is
                // reset to "".
                case R.id.imageButton3:

                    if (BufferPrice != null && BufferPrice.length() > 0) {

                        BufferPrice = BufferPrice.substring(0, BufferPrice.length() - 1);
                    }else{
                        BufferPrice = "";
                    }

                    reloadCashdeskCalc();
                    break;
            }


        }
    };

    /**
     * Builds the screen from the local open shift, sets up the payment terminal helpers and starts
     * the backoffice check that later enables the confirm button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_shifts, container, false);
        setHasOptionsMenu(true);

        pDialog = new LoadingDialog(getActivity());
        pDialog.canceledOnTouchOutside();

        base = new Base(getActivity(), "ShiftsFragment");
        base.setOnExecuteListnerCheckOrders(this);
        base.setOnExecuteListner(this);
        // Only an open shift here decides the headings; the confirm button's text set below is
        // overwritten before SyncWithBackoffice sets it again.
        shift = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();
        TextView headline = (TextView) rootView.findViewById(R.id.headline);
        TextView subheadline = (TextView) rootView.findViewById(R.id.subheadline);

        cashdesk_calc_add = (Button) rootView.findViewById(R.id.cashdesk_calc_add);

        if (shift == null) {
            headline.setText(getResources().getString(R.string.ShiftIsClosed));
            subheadline.setText(getResources().getString(R.string.ShiftOpenedByEnterAmountInDrawer));
            cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
        } else {
            long timestampStartShift = shift.getStartTime();
            // The start time is stored in milliseconds; the pattern prints day.month year
            // hour:minute in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM yyyy HH:mm");
            Date date = new Date(timestampStartShift);
            headline.setText(getResources().getString(R.string.ShiftIsOpened));
            subheadline.setText(getResources().getString(R.string.OpenedAt) + " " + formatter.format(date));
            cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
        }

        comgatePay = new ComgatePay(getActivity(), getContext());
        comgatePay.setTerminalEventListener(this);

        switchioPay = new SwitchioPayGateway(getActivity(), getContext());
        switchioPay.setPaymentEventListener(this);

        gpTomPay = new GpTomPay(getActivity());
        gpTomPay.setOnEventListner(this);
        // The GP terminal is prepared only when it reports active, and closeShift checks the same
        // flag before closing its batch.
        if(gpTomPay.isActive()) {
            gpTomPay.prepare();
        }

        Button pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        pointer.setOnClickListener(CalcHandler);

        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        pointer.setOnClickListener(CalcHandler);

        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        pointer.setOnClickListener(CalcHandler);

        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        pointer.setOnClickListener(CalcHandler);
        
        pointer = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        pointer.setOnClickListener(CalcHandler);

        pointer = (Button) rootView.findViewById(R.id.imageButton3);
        pointer.setOnClickListener(CalcHandler);

        cashdesk_calc_add.setOnClickListener(CalcHandler);
        // The button stays disabled and shows the backoffice check label until SyncWithBackoffice
        // enables it, so no shift change can start before the sync.
        cashdesk_calc_add.setEnabled(false);
        cashdesk_calc_add.setText(R.string.CheckWithBackoffice);


        // Sync work runs off the main thread; its UI result comes back through the
        // SyncWithBackoffice callback, not through this task.
        CheckStatusOfShift shiftQueue = new CheckStatusOfShift();
        shiftQueue.execute();


        return rootView;
    }

    /**
     * add number to calculator
     *
     * @param field
     */
    private void addCashdeskCalcNumber(String field) {
        // Appends without validation; for example "1", "2", "." and "5" build "12.5".
        BufferPrice = BufferPrice + field;
    }

    /**
     * clear calculator
     */
    private void clear() {
        // The display is redrawn right away so the cleared value shows as 0.
        BufferPrice = "";
        reloadCashdeskCalc();
    }

    /**
     * reload calculator
     */
    private void reloadCashdeskCalc() {
        TextView amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);

        // An empty buffer shows "0" before the base currency symbol; otherwise the raw text is
        // shown unchanged, so "12." appears as it was typed.
        if (BufferPrice.isEmpty()) {
            BufferPrice = "";
            amount.setText("0 "
                    + base.getBasedCurrency().getCurrency_symbol());
        } else {
            amount.setText(BufferPrice + " "
                    + base.getBasedCurrency().getCurrency_symbol());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing the menu leaves this screen without option items, so onOptionsItemSelected only
        // defers to the superclass.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    private void shiftToggle() {
        // The dialog is shown before parsing, so each early return must dismiss it again.
        pDialog.show(getContext().getResources().getString(R.string.PleaseWait));

        // An empty buffer is sent as 0, a malformed one such as "1.2." is refused. "12.5" is sent
        // as 12.5.
        double finalAmount = 0;
        try {
            finalAmount = Double.parseDouble(BufferPrice);
        } catch (NumberFormatException e) {
            if (!BufferPrice.isEmpty()) {
                pDialog.dismiss();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The request body always carries the amount and time, and carries employee_id only when
        // someone is logged in.
        JsonObject json = new JsonObject();
        json.addProperty("amount", finalAmount);

        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null) {
            json.addProperty("employee_id", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId());
        }

        long timeInMills = System.currentTimeMillis();
        // Base formats the current time as the datetime string the API expects; the same
        // millisecond value is later saved as the shift's start or end time.
        json.addProperty("time", base.getMysqlDateTime(timeInMills));

        final WelrarioAPI service = base.getInterfaceService();
        // The open shift is queried again at press time rather than taken from the field: no open
        // shift means an open request, and one means a close request for that row.
        Shifts cshift = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();
        Call<JsonObject> call;
        if(cshift == null) {
            call = service.shiftOpen(base.auth_token, base.device_id, json);
        } else {
            call = service.shiftClose(base.auth_token, base.device_id, json);
        }

        final long tmpTimeInMills = timeInMills;
        final double tmpFinalAmount = finalAmount;
        // The amount and time go to the callback so the local record matches exactly what was
        // sent.
        InitCall(call, tmpFinalAmount, cshift, tmpTimeInMills);
    }

    /**
     * Sends the request asynchronously. In the callback, shift is the row found by shiftToggle, so
     * null means the request was an open request.
     */
    private void InitCall(Call<JsonObject> call, final double finalAmount, final Shifts shift, final Long tmpTimeInMills) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    // Retrofit returns a null body for an unsuccessful HTTP response, so the next
                    // line then throws NullPointerException and the catch below handles it like an
                    // error reply.
                    JsonObject errorMessage = response.body();
                    // An err value of 0 marks success; for an open request the backoffice returns
                    // the new shift's id, which becomes the local cloud id.
                    if (errorMessage.get("err").getAsInt() == 0) {
                        if (shift == null) {
                            openShift(errorMessage.get("id").getAsLong(), finalAmount, tmpTimeInMills);
                        } else {
                            closeShift(shift, finalAmount, tmpTimeInMills);
                        }
                    } else {
                        // A non-zero err shows the server's msg and marks the backoffice offline
                        // for the application.
                        Toast.makeText(getActivity(), errorMessage.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                        MyApplication app = (MyApplication) ShiftsFragment.this.getActivity().getApplication();
                        app.setBackoffice_online(false);
                    }
                } catch (NullPointerException ProcEx) {
                    // A missing body or missing err, id or msg field ends here, is reported to
                    // Sentry and also marks the backoffice offline.
                    Sentry.captureException(ProcEx);
                    Toast.makeText(getActivity(), ProcEx.getMessage(), Toast.LENGTH_SHORT).show();
                    MyApplication app = (MyApplication) ShiftsFragment.this.getActivity().getApplication();
                    app.setBackoffice_online(false);
                }
                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Any transport failure marks the backoffice offline before choosing which dialog
                // to show.
                Sentry.captureException(t);

                MyApplication app = (MyApplication) ShiftsFragment.this.getActivity().getApplication();
                app.setBackoffice_online(false);

                // With a connection the raw failure message is shown; without one a fixed
                // no-internet text is shown.
                if (Utils.isInternetAvailable()) {
                    InfoDialog configfancyDialog = new InfoDialog(getContext());
                    configfancyDialog.setOnEventListner(ShiftsFragment.this);
                    configfancyDialog.setType(103);
                    configfancyDialog.setMessage(t.getMessage());
                    // Only opening may go on offline: the secondary button leads to
                    // onClickFancyDialogSecondaryButton, which opens the shift locally with cloud
                    // id 0.
                    if (shift == null) {
                        configfancyDialog.setSecondaryButton(ShiftsFragment.this.getContext().getResources().getString(R.string.ContinueOffline));
                    }
                    configfancyDialog.show();
                } else {
                    InfoDialog configfancyDialog = new InfoDialog(getContext());
                    configfancyDialog.setOnEventListner(ShiftsFragment.this);
                    configfancyDialog.setType(101);
                    configfancyDialog.setMessage(ShiftsFragment.this.getResources().getString(R.string.TheInternetIsNotAvailableMoreInfo));
                    if (shift == null) {
                        configfancyDialog.setSecondaryButton(ShiftsFragment.this.getContext().getResources().getString(R.string.ContinueOffline));
                    }
                    configfancyDialog.show();
                }
                pDialog.dismiss();
                // Cancelling after the failure leaves the call with no further callbacks.
                call.cancel();
            }
        });
    }

    protected void openShift(Long shift_id, double finalValue, Long timeInMills) {
        pDialog.dismiss();

        Bundle args = new Bundle();

        // The new row is saved as local with the backoffice id, or 0 when opened offline, and its
        // end time stays unset, so the open shift query finds it from now on.
        Shifts items = new Shifts();
        items.setCloudId(shift_id);
        items.setAmountOnOpen(finalValue);
        items.setEmployee_open(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
        items.setStartTime(timeInMills);
        items.setLocal(true);
        items.save();

        final JsonObject popisek = new JsonObject();
        popisek.addProperty("shift_id", items.getCloudId());
        popisek.addProperty("open_amount", finalValue);
        // The drawer opening is logged with the opening amount both as the value and inside the
        // description object.
        PosEventLogger.log("cash_drawer_open", null, null, finalValue, null, popisek);

        args.putLong("shift_id", items.getCloudId());

        try {
            ((MainBackofficeActivity) getActivity()).setCurrentShift(items);

            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK(), false);
        }catch (NullPointerException ExcNull){
            // If the activity or the employee is missing, the cast or call throws, and the
            // application's current shift is cleared instead of setting the new one.
            Sentry.captureException(ExcNull);
            MyApplication.setCurrentShift(null);
        }


        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsOpened), Toast.LENGTH_SHORT).show();
    }

    /**
     * Finishes the open row with the closing employee, amount and time, then closes terminal
     * batches and returns to the sales screen.
     */
    protected void closeShift(Shifts shift, double finalValue, Long timeInMills) {
        Bundle args = new Bundle();

        shift.setEmployee_close(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
        shift.setAmountOnClose(finalValue);
        // Setting the end time to the request time ends the shift for every "endTime = 0" query in
        // the app.
        shift.setEndTime(timeInMills);
        shift.setLocal(true);
        shift.save();

        final JsonObject popisek = new JsonObject();
        popisek.addProperty("shift_id", shift.getCloudId());
        popisek.addProperty("close_amount", finalValue);
        PosEventLogger.log("cash_drawer_close", null, null, finalValue, null, popisek);
        try {
            // close the batch on each active payment terminal
            PaymentOptions payment = new Select().from(PaymentOptions.class).where("used AND cloudId =?",
                    15).executeSingle();
            // A used payment option with cloud id 15 triggers the Comgate batch close.
            if (payment != null) {
               comgatePay.closingBatch();
            }

            // A used payment option with cloud id 31 triggers the Switchio batch close.
            payment = new Select().from(PaymentOptions.class).where("used AND cloudId =?",
                    31).executeSingle();
            if (payment != null) {
                switchioPay.closingBatch();
            }

            payment = new Select().from(PaymentOptions.class).where("used AND cloudId =?",
                    13).executeSingle();
            // With a used option of cloud id 13, the CSOB day close starts and the method returns
            // before the dialog is dismissed and the screen changes. GPEResponse carries out those
            // same steps, and the GP terminal closing below is then skipped.
            if (payment != null) {
                csobPay = new CSOBPay(getActivity(), base);
                csobPay.setOnEventListner(this);
                csobPay.closeDay();
                return;
            }
            // The GP terminal batch is closed only when no cloud id 13 option was used and the
            // terminal reports active.
            if(gpTomPay.isActive()){
                gpTomPay.closing();
            }

        }  catch (Exception ex) {
            // A terminal error is only reported; the shift stays closed locally and the screen
            // change below still happens.
            Sentry.captureException(ex);
        }
        // The sales screen gets the closed shift's cloud id as its shift_id argument.
        pDialog.dismiss();
        args.putLong("shift_id", shift.getCloudId());
        try {
            ((MainBackofficeActivity) getActivity()).setCurrentShift(null);

            ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.ShiftIsClosed));
        }catch (NullPointerException ExcNull){
            // If the activity or its action bar is missing, the application's current shift is
            // cleared directly instead.
            Sentry.captureException(ExcNull);
            MyApplication.setCurrentShift(null);
        }

        // Replacing the frame content with the sales screen removes this fragment, so the keypad
        // is no longer shown.
        Fragment newFragment = new salesFragment();
        newFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.frame_container, newFragment,"salesFragment");

        transaction.commit();


        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_SHORT).show();
    }


    /**
     * Order, invoice and customer callbacks required by the implemented interfaces have no effect
     * on this screen.
     */
    @Override
    public void FinishOrder(Object object) {

    }
    @Override
    public void UpdateOrder(Orders object) { }
    @Override
    public void SendMessage(String message) {

    }
    @Override
    public void AdditionalMessage(String message) {

    }
    /**
     * Called by Base after the startup sync. The success flag is ignored: the pending-order counts
     * are read from the local database either way.
     */
    @Override
    public void SyncWithBackoffice(boolean success) {

        final ArrayList<LineModel> list = new ArrayList<LineModel>();

        //find not complete orders
        List<Orders> OrderOffline = new Select().from(Orders.class).where("status = 2").execute();
        //need send to EET
        List<Orders> NeedSendsEet = new Select().from(Orders.class).where("need_send_to_eet AND fik=='' AND (status==1 || status==3)").execute();
        //need send to Backoffice
        List<Orders> NeedSendsBackoffice = new Select().from(Orders.class).where("(need_send_to_bo) AND status !=0").execute();

        // Tablets get an inline list of pending counts; phones get snack bars instead.
        if(!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (OrderOffline.size() > 0 || NeedSendsBackoffice.size() > 0 || NeedSendsEet.size() > 0) {
                // The warning panel is only made visible here, never hidden again.
                LinearLayout transactionsNotComplete = (LinearLayout) rootView.findViewById(R.id.transactionsNotComplete);

                transactionsNotComplete.setVisibility(View.VISIBLE);
            }
            // The three rows always appear, also with zero counts, and their order must match the
            // click positions below.
            list.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftOrders), "" + OrderOffline.size()));
            list.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftEET), "" + NeedSendsEet.size()));
            list.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftBackoffice), "" + NeedSendsBackoffice.size()));

            ListView listview = (ListView) rootView.findViewById(R.id.infoOfShifts);
            ListViewAdapterLineModel adapter = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, list);
            adapter.notifyDataSetChanged();
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    //selected warning
                    switch (position) {
                        // Position 0 opens the orders screen; positions 1 and 2 both open the
                        // restart menu item.
                        case 0:
                            //show orders
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS(), false);
                            break;
                        case 1:
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_RESTART(), false);
                            break;
                        case 2:
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_RESTART(), false);
                            break;
                    }
                }
            });
            // The button is enabled whether or not orders are pending; closing with pending orders
            // is then stopped by the checks in CalcHandler.
            cashdesk_calc_add.setEnabled(true);
            if (shift == null) {
                cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
            } else {
                cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));

                if (OrderOffline.size() > 0 || NeedSendsEet.size() > 0 || NeedSendsBackoffice.size() > 0) {
                    cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                }
            }
            //phone
        } else {
            //select shift and show info
            if (shift != null) {
                // The phone shows one snack bar per non-zero count, and only while a shift is
                // open.
                if (OrderOffline.size() > 0){
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftOrders)+ " " + OrderOffline.size());
                }
                if (NeedSendsEet.size() > 0){
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftEET)+ " " + NeedSendsEet.size());
                }
                if (NeedSendsBackoffice.size() > 0){
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftBackoffice)+ " " + NeedSendsBackoffice.size());
                }

            }

            // The label depends only on the shift read at view creation, since SyncWithBackoffice
            // does not query it again.
            if(shift== null){
                cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
            }else{
                cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                if (OrderOffline.size() > 0 ||NeedSendsBackoffice.size() > 0 || NeedSendsEet.size() > 0) {
                    cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                }
            }
            cashdesk_calc_add.setEnabled(true);
        }

        // Ends the loading dialog that CheckStatusOfShift showed before the sync.
        pDialog.dismiss();
    }
    @Override
    public void ReorderItem() {

    }
    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }
    @Override
    public void FinishEET(Orders order) {

    }
    @Override
    public void GPEMessage(String msg, boolean error) {

    }
    /**
     * Repeats the end of closeShift for the CSOB day close path: clears the current shift and
     * opens the sales screen with the field shift's cloud id.
     */
    @Override
    public void GPEResponse(PaymentsInOrders content) {

        pDialog.dismiss();
        Bundle args = new Bundle();

        // Reads the field set in onCreateView, so the row must have been open when this view was
        // created.
        args.putLong("shift_id", shift.getCloudId());
        try {
            ((MainBackofficeActivity) getActivity()).setCurrentShift(null);

            ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.ShiftIsClosed));
        }catch (NullPointerException ExcNull){
            Sentry.captureException(ExcNull);
            MyApplication.setCurrentShift(null);
        }

        Fragment newFragment = new salesFragment();
        newFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.frame_container, newFragment,"salesFragment");

        transaction.commit();


        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Only defers to the superclass; the payment helpers created in onCreateView are not
        // released here.
        super.onDestroyView();
    }
    @Override
    public void CancalInvoice(boolean is_success) {

    }

    @Override
    public void FinishTransaction(Object response) {

    }

    @Override
    public void TransactionNotSend(Object response, String message) {

    }

    @Override
    public void UpdateCustomer(Customers cstmr) {

    }


    /**
     * Payment and terminal callbacks are ignored on this screen; only GPEResponse acts on a
     * terminal result.
     */
    @Override
    public void onPaymentSuccess(PaymentsInOrders payment) {

    }

    @Override
    public void onPaymentFailure(PaymentsInOrders payment, String message) {

    }

    @Override
    public void onPaymentMessage(String message) {

    }

    @Override
    public void onPaymentReversal(PaymentsInOrders payment) {

    }

    @Override
    public void onReversalFailure(PaymentsInOrders payment, String error) {

    }

    @Override
    public void paymentMessage(String message) {

    }

    @Override
    public void onLogReceiver(String message) {

    }

    @Override
    public void onTerminalMessage(String message) {

    }

    @Override
    public void PaymentSuccess(PaymentsInOrders content) {

    }

    @Override
    public void PaymentFailure(String message, PaymentsInOrders content) {

    }

    @Override
    public void PaymentInProcess(boolean with_print) {

    }

    @Override
    public void onSuccessCloseBatch() {

    }

    /**
     * Handles the secondary button of the dialogs above. With no open shift at view creation it
     * opens the shift offline; otherwise it sends the close request again.
     */
    @Override
    public void onClickFancyDialogSecondaryButton() {
        if (shift == null) {
            double finalAmount;
            try {
                // Unlike shiftToggle, a malformed buffer is opened offline as 0 instead of being
                // refused, for example "1.2." gives 0.
                finalAmount = Double.parseDouble(BufferPrice);
            } catch (NumberFormatException e) {
                finalAmount = 0;
            }
            // Cloud id 0 marks a shift that the backoffice never confirmed.
            openShift(0l, finalAmount, System.currentTimeMillis());
        }
        else {
            // Runs the close request directly, without the pending-order checks from CalcHandler.
            shiftToggle();
        }
    }

    /**
     * Syncs shifts and fetches orders from the backoffice on a worker thread while a notification
     * with id 16 is shown.
     */
    class CheckStatusOfShift extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            pDialog.show(getContext().getResources().getString(R.string.PleaseWait));
            MyApplication app = (MyApplication) getActivity().getApplicationContext();
            // onPostExecute cancels this notification with the same id 16, so the two ids must
            // stay equal.
            app.showNotificationIcon(16, R.drawable.ic_cloud_queue_white_24dp, "Kontrola směny", "");

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Both Base calls run one after the other on the worker thread; the return value is
            // always 0 and is not used.
            base.checkSyncShifts();
            base.getOrdersFromBo();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer val) {
            // Only the notification is cleared here, also when the screen was left meanwhile. The
            // UI is updated by SyncWithBackoffice.
            MyApplication app = MyApplication.getInstance();
            app.cancelNotificationIcon(16);


        }
    }


}
