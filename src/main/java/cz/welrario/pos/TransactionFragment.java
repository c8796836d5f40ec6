/*
 * Shows the paid orders of one day from the local database in a searchable list, lets the user
 * pick another day and download that day's orders from the backoffice, and opens the detail of a
 * tapped order. onCreateView and the date dialog both set date, the text sent to the server, and
 * dateSql, the milliseconds used by the local query. Both then call setDataAdapter, which runs
 * loadData and builds a new list adapter. A download runs GetOrders, then getOrders, then the
 * Retrofit callback into handleOrderResponse, which saves the received orders and reloads the list
 * from the database.
 */
package cz.welrario.pos;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.OrderListAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionFragment extends Fragment implements OrderListAdapter.OrdersInterface, Base.BaseInterface {
    /**
     * Static, so every instance of the fragment shares it; setDataAdapter clears and refills it,
     * and each new adapter is built over this same list.
     */
    static java.util.ArrayList<Orders> orders = new ArrayList<>();
    /**
     * Day sent to the server as the date property; onCreateView sets it as yyyy-MM-dd, while the
     * picker writes month and day without leading zeros.
     */
    public String date = null;
    /**
     * Epoch milliseconds of the day shown; loadData uses only its local calendar day, so the time
     * of day does not matter.
     */
    public long dateSql;
    View rootView = null;
    /**
     * Static like orders; onDestroyView nulls it and the adapter only when they still belong to
     * this instance's view.
     */
    static ListView orderListview;
    LoadingDialog pDialog;
    static OrderListAdapter orderListAdapter;
    private SharedPreferences prefs;
    private Base base;
    /**
     * Set in onDestroy and checked by handleOrderResponse, because the network reply can arrive
     * after the fragment is gone.
     */
    private boolean isDestroyed = false;
    private String TAG = "TransactionFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_fragment, container, false);
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);
        base = new Base(getActivity(), "TransactionFragment");

        base.setOnExecuteListner(this);

        // Starts on the current day, keeping the same moment both as text for the server and as
        // milliseconds for the local query.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date = sdf.format(d);
        dateSql = System.currentTimeMillis();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // On tablets the list takes 40 percent of the width and the detail pane 60 percent;
        // onDestroy puts back weights of 1 and 0.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            ((FrameLayout) getActivity().findViewById(R.id.frame_container)).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.4));

            ((FrameLayout) getActivity().findViewById(R.id.second_pane)).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.6));
        }

        orders.clear();
        initView();
        setDataAdapter();

        return rootView;
    }

    /*
     This is where we set up action bar icons, in this case search
    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so that only this screen's items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_transactions, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getActivity().getResources().getString(R.string.UUIDTransaction));
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView
                    .setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the adapter that setDataAdapter attached most recently.
                orderListAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because filtering already happened while
                // typing.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the daterange item is handled here; all other items go to the base class.
        switch (item.getItemId()) {
            case R.id.daterange:
                getDate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for a day; on confirm it starts a server download if the backoffice is online and,
     * without waiting for it, shows the orders stored locally for that day.
     */
    public void getDate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Datum");
        final DatePicker input = new DatePicker(getActivity());
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                width,
                height);
        input.setLayoutParams(parms);


        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.Download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months start at 0, so month 0 is written as 1; month 3 and day 5 are
                // written as -3-5 with no zero padding.
                int month = input.getMonth() + 1;
                date = input.getYear() + "-" + month + "-" + input.getDayOfMonth();

                // isBackoffice_online receives the message to show when offline, and the download
                // starts only when it returns true.
                if(((MyApplication)getActivity().getApplication()).isBackoffice_online(getActivity(), getActivity().getResources().getString(R.string.TransactionsCannotBeDownloadedBecauseBo))) {
                    GetOrders getOrders = new GetOrders();
                    getOrders.execute();
                }
                int day = input.getDayOfMonth();
                int year = input.getYear();
                // Local midnight of the chosen day; getMonth is passed unchanged because Calendar
                // months also start at 0.
                Calendar cal = Calendar.getInstance();
                cal.set(year, input.getMonth(), day, 0, 0, 0);
                dateSql = cal.getTimeInMillis();
                // Reloads from the database at once; a download that was started reloads again
                // when handleOrderResponse finishes.
                orders.clear();
                initView();
                setDataAdapter();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Returns orders with status 1, 3 or 4 paid on the local day of dateSql, latest change first.
     * With a logged employee who lacks the all-transaction permission, only that employee's orders
     * are returned; with no logged employee, or with the permission, orders of all employees are
     * returned.
     */
    protected List<Orders> loadData() {
        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null && (((MainBackofficeActivity)getActivity()).getLoggedEmployee() == null || !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isAllTransactionPermission())){
            List<Orders> po = new Select()
                    .from(Orders.class)
                    .where("status IN (1,3,4)")
                    .where("employee =?", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getId())
                    .where("date(date(" +
                    "date_of_paid/1000, 'unixepoch', 'localtime'" + "))=date(" + dateSql / 1000 +
                    ", 'unixepoch', 'localtime')")
                    .orderBy("date_of_last_changed DESC")
                    .execute();

            return po;
        }else {
            List<Orders> po = new Select()
                    .from(Orders.class)
                    .where("status IN (1,3,4)")
                    .where("date(date(" +
                    "date_of_paid/1000, 'unixepoch', 'localtime'" + "))=date(" + dateSql / 1000 +
                    ", 'unixepoch', 'localtime')")
                    .orderBy("date_of_last_changed DESC")
                    .execute();

            return po;
        }

    }

    /**
     * Refills the shared list from loadData, switches between the list and the empty view, and
     * attaches a new adapter with this fragment as its click listener.
     */
    public void setDataAdapter() {

        orders.clear();
        // The loop variable hides the static field, so this.orders is needed to reach the list.
        for (Orders orders : loadData()) {

            this.orders.add(orders);
        }
        // An empty result hides the list and shows empty_view; both branches look up orderListview
        // again so it points into this fragment's current view.
        if (orders.size() == 0) {
            orderListview = rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.GONE);
            TextView empty_view = rootView.findViewById(R.id.empty_view);
            empty_view.setVisibility(View.VISIBLE);
        } else {
            orderListview = rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.VISIBLE);
            TextView empty_view = rootView.findViewById(R.id.empty_view);
            empty_view.setVisibility(View.GONE);
        }

        // Every reload creates a new adapter over the same shared list, using the currency from
        // base.
        orderListAdapter = new OrderListAdapter(getActivity(), R.layout.listview_orderlist, this.orders, base.getBasedCurrency());
        orderListAdapter.notifyDataSetChanged();
        orderListview.setAdapter(orderListAdapter);
        orderListAdapter.setOnItemClickListner(this);
    }

    public void initView() {
        orderListview = rootView.findViewById(R.id.orderListview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On tablets this gives the whole width back to frame_container and collapses second_pane,
        // undoing the split made in onCreateView.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            ((FrameLayout) getActivity().findViewById(R.id.frame_container)).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1));

            ((FrameLayout) getActivity().findViewById(R.id.second_pane)).setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0));
        }
        isDestroyed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer instance's onCreateView may already have set these shared fields.
        if (orderListview == rootView.findViewById(R.id.orderListview)) {
            orderListview = null;
            orderListAdapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a notification and the loading dialog, then builds and sends the request on a
     * background thread. getOrders only enqueues the call, so onPostExecute removes the
     * notification once the request is queued, not when the reply arrives; handleOrderResponse
     * dismisses the dialog later.
     */
    class GetOrders extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            ((MyApplication)getActivity().getApplicationContext()).showNotificationIcon(19, R.drawable.ic_cloud_queue_white_24dp, "Stahování transakcí", "");
            super.onPreExecute();
            pDialog.show(getActivity().getResources().getString(R.string.PleaseWait));
        }

        @Override
        protected String doInBackground(String... params) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());

            // If no token is stored, null is passed on to the request.
            String authToken = prefs.getString("pref_auth_token", null);

            String android_id = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            JsonObject dataJson = new JsonObject();
            // The request body is a single date property holding the text set by onCreateView or
            // the picker.
            dataJson.addProperty("date", String.valueOf(date));

            getOrders(authToken, android_id, dataJson);

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            ((MyApplication)getActivity().getApplicationContext()).cancelNotificationIcon(19);
        }
    }

    /**
     * Acts only on an object whose class is exactly Orders, so subclasses fail the check, and asks
     * the application to cancel the status stored under the order's id; cast and null errors are
     * swallowed.
     */
    public void FinishOrder(Object object) {
        if (Orders.class.equals(object.getClass())) {
            Orders orders = (Orders) object;
            try {
                ((MyApplication) getActivity().getApplicationContext()).cancelStatus(orders.getId().intValue());
            } catch (ClassCastException e) {

            } catch (NullPointerException nullPointerException) {

            }


        }

    }

    public void FinishEET(Orders orders) {

    }

    @Override
    public void TransactionNotSend(Object transaction, String message) {

    }

    @Override
    public void FinishTransaction(Object orders) {

    }

    @Override
    public void OrderPrinted(Orders orders, int status, String message) {

        // Saves the order before the activity closes the transaction.
        orders.save();
        ((MainBackofficeActivity) getActivity()).closeTransaction(orders);

    }


    @Override
    public void CancalInvoice(boolean close) {

    }

    @Override
    public void UpdateOrder(Orders object) {

    }

    @Override
    public void UpdateCustomer(Customers c) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void ReorderItem() {

    }

    /**
     * Sends the request asynchronously; both outcomes end in handleOrderResponse, a network
     * failure with null and false.
     */
    private void getOrders(String authToken, String android_id, JsonObject data) {

        Call<JsonObject> call = base.getInterfaceService()
                .getOrders(authToken, android_id, data);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply outside the 2xx range yields a null body and false, which leads to the
                // failure branch.
                handleOrderResponse(response.body(), response.isSuccessful());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                SentryLogcatAdapter.e(TAG, "Network call failed: " + t.getMessage());
                // getActivity returns null once the fragment is detached, so the offline flag is
                // set only while it is attached.
                if (getActivity() != null) {
                    ((MyApplication) getActivity().getApplication()).setBackoffice_online(false);
                }
                call.cancel();

                handleOrderResponse(null, false);
            }
        });
    }

    /**
     * Centralized method to handle success and failure of the API call,
     * with safety checks for fragment lifecycle and dialog management.
     */
    private void handleOrderResponse(JsonObject response, boolean success) {
        // Check the fragment's state first.
        // If the fragment is destroyed or not attached,
        // do not perform any UI operations.
        if (isDestroyed || !isAdded()) {
            SentryLogcatAdapter.w(TAG, "Fragment view destroyed or not added, skipping UI update.");
            // Returning here skips the finally block, so on this path the loading dialog is left
            // as it is and the list is not reloaded.
            return;
        }

        try {
            // Success needs a successful call, a body, and an err field equal to 0; a missing err
            // or any other value goes to the failure branch.
            if (success && response != null && response.has("err") && response.get("err").getAsInt() == 0) {
                // Success logic
                JsonArray ordersJSON = response.get("data").getAsJsonArray();
                // Each element is stored through Base.saveOrderByJson; the list shown is then
                // reloaded from the database, not built from this array.
                for (int i = 0; i < ordersJSON.size(); i++) {
                    Base.saveOrderByJson(ordersJSON.get(i), getContext(), true, false);
                }
            } else {
                // Failure logic
                String errorMessage = "Unknown API error";
                // The message field is used if present; otherwise the whole body is logged, and
                // with no body the default text stays.
                if (response != null && response.has("message")) {
                    errorMessage = response.get("message").getAsString();
                } else if (response != null) {
                    errorMessage = response.toString();
                }

                SentryLogcatAdapter.e(TAG, "API response error or malformed: " + errorMessage);
                ((MyApplication) getActivity().getApplication()).setBackoffice_online(false);
            }
        } catch (Exception e) {
            // A parse error, such as data being missing or not an array, also marks the backoffice
            // offline.
            Sentry.captureException(e);
            SentryLogcatAdapter.e(TAG, "Error parsing API response: " + e.getMessage());
            ((MyApplication) getActivity().getApplication()).setBackoffice_online(false);
        } finally {
            // This 'finally' block ensures the UI is always cleaned up and refreshed,
            // whether the API call succeeded or failed.
            pDialog.dismiss();
            setDataAdapter();
            // setDataAdapter has already looked up the list view, so this lookup returns the same
            // view.
            initView();
        }
    }

    @Override
    public void OnItemClicked(Orders object) {
        //Detail
        goToDetail(object);
    }

    /**
     * Passes the order id to the detail screen through default preferences under invoice_id;
     * commit writes it synchronously before the detail fragment is created.
     */
    private void goToDetail(Orders object) {
        orderListAdapter.notifyDataSetChanged();

        // Phones replace the list itself under a named back stack entry and register the detail as
        // the activity's active fragment; tablets place the detail in second_pane next to the
        // list.
        if (getResources().getBoolean(R.bool.is_phone)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putLong("invoice_id", object.getId());
            editor.commit();
            TransactionDetailFragment pesDialog = new TransactionDetailFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frame_container, pesDialog);
            ft.addToBackStack("TransactionFragment");
            ((MainBackofficeActivity) getActivity()).setActiveFragment(pesDialog);
            ft.commit();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putLong("invoice_id", object.getId());
            editor.commit();
            TransactionDetailFragment pesDialog = new TransactionDetailFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.second_pane, pesDialog);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
