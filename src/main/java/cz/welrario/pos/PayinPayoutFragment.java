/*
 * Lets a cashier type an amount on an on-screen keypad, pick one of five pay-in/pay-out types and
 * send it to the backend with a typed reason. Every button goes through the single calcHandler
 * listener, which edits the shared bufferPrice string, changes typeSelected through setType, and
 * redraws the amount label with reloadCashdeskCalc. Choosing the tips type (5) first asks the
 * server for the largest allowed amount through CallApi, and the onFinishOk callback stores it in
 * amountToGraduity. The add button then opens a reason dialog whose confirm button calls
 * setPayinPayout, which checks the tips limit, posts the JSON and clears the buffer on success.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.welrarioDialog.WelrarioDialog;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements CallApi.CallApiInterface so that the tips-limit request started in reloadGraduity
 * reports back through onFinishOk or onFinishFailed.
 */
public class PayinPayoutFragment extends Fragment implements CallApi.CallApiInterface {
    /**
     * Modal progress dialog shown while either network request runs; every response and failure
     * path dismisses it.
     */
    private LoadingDialog pDialog;

    // shared preferences
    private SharedPreferences prefs;

    public String date = null;

    Button button34;
    Button button35;
    Button button36;
    Button button37;
    Button btnTips;
    TextView btnClear;

    private Base base;

    JSONParser jParser = new JSONParser();

    View rootView = null;

    /**
     * Selected pay-in/pay-out type, 1 to 5, sent as type_id; 0 means nothing is chosen yet, which
     * blocks the add button. Clearing the amount does not reset it.
     */
    private int typeSelected = 0;

    /**
     * Amount typed so far, kept as raw text; it is shown next to the currency symbol and sent to
     * the server unchanged as the amount property.
     */
    private String bufferPrice = "";

    public PayinPayoutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in rootView because reloadCashdeskCalc looks up the amount
        // label in it on every keypress.
        rootView = inflater.inflate(R.layout.fragment_payinpayout,
                container, false);

        pDialog = new LoadingDialog(getActivity());

        setHasOptionsMenu(true);
        base = new Base(getActivity(), "");

        button34 = (Button) rootView.findViewById(R.id.button34);
        button34.setOnClickListener(calcHandler);
        button35 = (Button) rootView.findViewById(R.id.button35);
        button35.setOnClickListener(calcHandler);
        button36 = (Button) rootView.findViewById(R.id.button36);
        button36.setOnClickListener(calcHandler);
        button37 = (Button) rootView.findViewById(R.id.button37);
        button37.setOnClickListener(calcHandler);
        btnTips = (Button) rootView.findViewById(R.id.btnTips);
        btnTips.setOnClickListener(calcHandler);
        btnClear = (TextView) rootView.findViewById(R.id.cashdesk_amountclear);
        btnClear.setOnClickListener(calcHandler);

        // All five type buttons start half transparent, and setType raises the chosen one to full
        // opacity, so opacity is the only on-screen sign of the selected type.
        button34.getBackground().setAlpha(128);
        button35.getBackground().setAlpha(128);
        button36.getBackground().setAlpha(128);
        button37.getBackground().setAlpha(128);
        btnTips.getBackground().setAlpha(128);

        Button addButton = (Button) rootView.findViewById(R.id.cashdesk_calc_add);

        Button digit0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        digit0.setOnClickListener(calcHandler);
        Button digit1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        digit1.setOnClickListener(calcHandler);
        Button digit2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        digit2.setOnClickListener(calcHandler);
        Button digit3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        digit3.setOnClickListener(calcHandler);
        Button digit4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        digit4.setOnClickListener(calcHandler);
        Button digit5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        digit5.setOnClickListener(calcHandler);
        Button digit6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        digit6.setOnClickListener(calcHandler);
        Button digit7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        digit7.setOnClickListener(calcHandler);
        Button digit8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        digit8.setOnClickListener(calcHandler);
        Button digit9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        digit9.setOnClickListener(calcHandler);
        Button pointButton = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        pointButton.setOnClickListener(calcHandler);
        Button backspaceButton = (Button) rootView.findViewById(R.id.imageButton3);
        backspaceButton.setOnClickListener(calcHandler);

        addButton.setOnClickListener(calcHandler);
        return rootView;
    }


    /**
     * Dims all five type buttons again before brightening one, so at most one looks selected. A
     * value outside 1 to 5 leaves every button dimmed and typeSelected unchanged.
     */
    private void setType(int type) {
        button34.getBackground().setAlpha(128);
        button35.getBackground().setAlpha(128);
        button36.getBackground().setAlpha(128);
        button37.getBackground().setAlpha(128);
        btnTips.getBackground().setAlpha(128);

        switch (type) {
            case 1:
                button34.getBackground().setAlpha(255);
                typeSelected = 1;
                break;
            case 2:
                button35.getBackground().setAlpha(255);
                typeSelected = 2;
                break;
            case 3:
                button36.getBackground().setAlpha(255);
                typeSelected = 3;
                break;
            case 4:
                button37.getBackground().setAlpha(255);
                typeSelected = 4;
                break;
            case 5:
                btnTips.getBackground().setAlpha(255);
                typeSelected = 5;
                break;
        }
    }

    /**
     * One listener serves the keypad, the type buttons, clear, backspace and add, and tells them
     * apart by view id. Each click first vibrates for 50 ms.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrator v2 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v2.vibrate(50);

            switch (v.getId()) {
                case R.id.imageButton3: {
                    // Backspace drops the last character, so "12.5" becomes "12."; on an empty
                    // buffer it keeps the buffer empty.
                    if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                        bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                    } else {
                        bufferPrice = "";
                    }

                    reloadCashdeskCalc();


                }
                break;
                case R.id.cashdesk_calc_add:
                    // Without a chosen type, a toast asks for one and no reason dialog opens.
                    if (typeSelected == 0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.TypeOfPayInPayOut), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    ((MainBackofficeActivity) getActivity()).beep();
                    // The reason is collected in a custom dialog. Its own button submits, not the
                    // neutral Back button: it passes the typed text to setPayinPayout and then
                    // closes the dialog.
                    final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                            .neutralText(getResources().getString(R.string.Back))
                            .title(R.string.Reason)
                            .customView(R.layout.reason_of_object, false)
                            .build();
                    View view = modal_name.getCustomView();

                    Button button = (Button) view.findViewById(R.id.button);
                    final TextView name_of_order = (TextView) view.findViewById(R.id.name);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setPayinPayout(name_of_order.getText().toString());
                            modal_name.dismiss();
                        }
                    });

                    modal_name.show();
                    break;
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
                case R.id.cashdesk_amountclear:
                    ((MainBackofficeActivity) getActivity()).beep();
                    clear();
                    break;
                case R.id.btnTips:
                    // Selecting tips also fetches the current limit from the server, which is
                    // shown in a dialog when it arrives.
                    setType(5);
                    reloadGraduity();
                    break;
                case R.id.button34:
                    setType(1);
                    reloadCashdeskCalc();
                    break;
                case R.id.button35:
                    setType(2);
                    reloadCashdeskCalc();
                    break;
                case R.id.button36:
                    setType(3);
                    reloadCashdeskCalc();
                    break;
                case R.id.button37:
                    setType(4);
                    reloadCashdeskCalc();
                    break;

            }
        }
    };

    /**
     * Appends without any checks, so the buffer can hold several points or a leading point;
     * parseAmount and the server handle the text as it is.
     */
    private void addCashdeskCalcNumber(String number) {
        bufferPrice += number;
    }

    /**
     * Empties the amount and redraws "0" with the currency symbol. typeSelected is kept, so
     * another entry of the same type needs no new choice.
     */
    private void clear() {
        bufferPrice = "";
        reloadCashdeskCalc();
    }

    /**
     * Looks the label up afresh on each call and falls back to "0" when the buffer is empty, so a
     * cleared amount never shows as a bare symbol.
     */
    private void reloadCashdeskCalc() {
        TextView editText = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        if (bufferPrice.isEmpty()) {
            editText.setText("0 " + base.getBasedCurrency().getCurrency_symbol());
        } else {
            editText.setText(bufferPrice + " " + base.getBasedCurrency().getCurrency_symbol());
        }
    }


    /**
     * Sends the auth token, the device id and the logged employee's cloud id, or 0 when nobody is
     * logged in; the reply arrives in onFinishOk or onFinishFailed.
     */
    protected void reloadGraduity() {
        pDialog.show(getResources().getString(R.string.PleaseWait));

        Call<JsonObject> callRo = base.getInterfaceService()
                .reloadGraduity(
                        base.getAuthToken(),
                        base.getUniqueDeviceId(),
                        base.getLoggedEmployee() != null ? base.getLoggedEmployee().getCloudId() : 0L
                );

        CallApi callApi = new CallApi(getActivity());
        callApi.setOnEventListner(this);
        callApi.call(callRo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu hides any option items the host activity added while this screen is
        // shown.
        menu.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns the typed text into a number for the tips check; text that Double.parseDouble rejects,
     * such as "" or "1..2", becomes NaN instead of throwing.
     */
    private static double parseAmount(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void setPayinPayout(CharSequence text) {
        // The negated comparison rejects both amounts above the limit and NaN, since any
        // comparison with NaN is false: with a limit of 20, "12.5" passes while "25" and "" are
        // refused. The limit stays 0 until the first tips reply, so any positive tip is refused
        // before then.
        if (typeSelected == 5 && !(parseAmount(bufferPrice) <= amountToGraduity)) {
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.MaxAmountOfGraduity) + base.showMoneyNice(amountToGraduity))
                    .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                    .show();
            return;
        }

        pDialog.show(getResources().getString(R.string.PleaseWait));

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Builds the request body. employee_id is added only for a logged employee, shift_id only
        // when the shift module is active, and type_id is the selected number.
        JsonObject content = new JsonObject();
        content.addProperty("amount", bufferPrice);
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null) {
            content.addProperty("employee_id", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId());
        }
        if (base.isActiveShiftModule()) {
            content.addProperty("shift_id", ((MainBackofficeActivity) getActivity()).getCurrentShift().getCloudId());
        }
        content.addProperty("reason", text.toString());
        content.addProperty("type_id", typeSelected);
        long currentTime = System.currentTimeMillis();
        // Formats the current time in the device's default time zone and locale as a yyyy-MM-dd
        // HH:mm:ss string, sent as start_time.
        String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime));
        content.addProperty("start_time", String.valueOf(dt));

        // Send the pay-in/pay-out to the api.
        base.getInterfaceService().setPayinPayout(base.auth_token, base.device_id, content).enqueue(
                new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> response, Response<JsonObject> result) {
                        // A NullPointerException anywhere in this block, from a missing body or a
                        // missing err or msg field, is reported as offline mode instead of
                        // crashing.
                        try {

                            JsonObject json = result.body();
                            // The server signals success with err equal to 0; any other value
                            // comes with a msg that is shown to the user.
                            int code = json.get("err").getAsInt();
                            if (code == 0) {
                                new MaterialDialog.Builder(getActivity())
                                        .title(getActivity().getResources().getString(R.string.PayInPayOutAdded))
                                        .positiveText(getActivity().getResources().getString(R.string.Next))
                                        .show();
                                clear();
                            } else {
                                String msg = json.get("msg").getAsString();
                                new MaterialDialog.Builder(getActivity())
                                        .title(getActivity().getResources().getString(R.string.TheInternetIsNotAvailable))
                                        .content(msg)
                                        .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                                        .show();
                            }
                        } catch (NullPointerException ex) {
                            // show message cashdesk is in offline rezim
                            new MaterialDialog.Builder(getActivity())
                                    .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                                    .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                                    .show();
                        }
                        // Dismissed after the success branch, the error branch and the
                        // NullPointerException path alike.
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Transport failures are reported to Sentry before the user sees a
                        // no-internet dialog.
                        Sentry.captureException(t);
                        call.cancel();
                        new MaterialDialog.Builder(getActivity())
                                .title(getActivity().getResources().getString(R.string.TheInternetIsNotAvailable))
                                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                                .show();
                        pDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Largest tip allowed, set only by onFinishOk; the default 0 stays until the first tips
     * request succeeds.
     */
    double amountToGraduity = 0;

    @Override
    public void onFinishOk(Context context, JsonObject json) {
        pDialog.dismiss();

        // Reads the limit from the amount field of the reply, then shows it and redraws the amount
        // label.
        amountToGraduity = json.get("amount").getAsDouble();

        WelrarioDialog dlg = new WelrarioDialog(context, getResources().getString(R.string.MaxAmountOfGraduity) + base.showMoneyNice(amountToGraduity), 4);
        dlg.show();

        reloadCashdeskCalc();
    }

    @Override
    public void onFinishFailed(Context context, String errorMessage) {
        pDialog.dismiss();
        // Shows the error text reported by CallApi; amountToGraduity keeps its previous value.
        WelrarioDialog dlg = new WelrarioDialog(context, errorMessage, 1);
        dlg.show();
    }

}
