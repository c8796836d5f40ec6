package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;

import io.sentry.Sentry;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base activity for POS screens. It hands out invoice and kitchen/bar order numbers and pushes
 * orders, shifts, items, printers and deposits to the backoffice, falling back to locally
 * persisted counters whenever the backoffice cannot answer.
 */
public class Base extends AppCompatActivity {
    BaseInterface onExecuteListner;
    /**
     * These static fields are shared by every Base instance, so formatting settings applied in one
     * activity affect invoice ids produced by any other.
     */
    public static int STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE = 1;
    public static String pref_number_format = "";
    public static String pref_prefix_invoice_id = "";
    public static String pref_subfix_invoice_id = "";
    public static boolean pref_is_local_invoice_id = false;
    public static long pref_last_invoice_id = 0;
    public int pref_last_order_id_kitchen = 1;
    public int pref_last_order_id_bar = 1;

    SharedPreferences preferences;

    /**
     * An explicit "pref_use_employees" setting wins. Without it, the module counts as active when
     * at least one active employee exists. The employee query runs on every call, because the
     * default argument is evaluated before the lookup.
     */
    public boolean getActiveEmployeesModule() {
        return preferences.getBoolean("pref_use_employees",
                new Select().from(Employees.class).where("active=?", true).execute().size() > 0);
    }

    public int getExternalDisplayId() {
        // -1 means no external display has been stored.
        return preferences.getInt("pref_external_display_id", -1);
    }

    /**
     * The counter is read from preferences, incremented and committed synchronously before the id
     * is built, so a number is never handed out twice even if the process dies right after.
     * Without a number format, prefix "A", counter 42 and suffix "/B" give "xA42/B" when ids come
     * from the backoffice and SIM restriction is off, and "A42/B" otherwise.
     */
    public String getNextInvoiceId() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0);
        pref_last_invoice_id++;
        editor.putLong("pref_invoice_id", pref_last_invoice_id);
        editor.commit();
        if (!TextUtils.isEmpty(pref_number_format)) {
            return formatInvoiceNumber(pref_last_invoice_id, pref_number_format, pref_prefix_invoice_id, pref_subfix_invoice_id);
        }
        return !pref_is_local_invoice_id && !getRestrictBackofficeOnSim() ? "x" + pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id :
                pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id;
    }

    /**
     * A pattern that passes the caller's isEmpty check but is only whitespace falls back to plain
     * prefix+number+suffix, without the "x" marker. In the pattern branch a null prefix or suffix
     * becomes empty.
     */
    private String formatInvoiceNumber(long invoiceNumber, String pattern, String prefix, String suffix) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return prefix + invoiceNumber + suffix;
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // {YY} is the year modulo 100, zero-padded, so a year ending in 05 yields "05".
        int shortYear = year % 100;

        String result = pattern
                .replace("{PREFIX}", prefix != null ? prefix : "")
                .replace("{SUFFIX}", suffix != null ? suffix : "")
                .replace("{YYYY}", String.valueOf(year))
                .replace("{YY}", String.format("%02d", shortYear));

        // Only the longest {N...} placeholder found is replaced by the zero-padded counter
        for (int digitCount = 10; digitCount >= 1; digitCount--) {
            StringBuilder placeholder = new StringBuilder("{");
            for (int i = 0; i < digitCount; i++) {
                placeholder.append("N");
            }
            placeholder.append("}");

            if (result.contains(placeholder.toString())) {
                // Padding widens but never truncates: 42 with {NNNN} gives "0042", and 123456 with
                // {NNNN} gives "123456". String.replace substitutes every occurrence of that
                // width. Placeholders of other widths stay in the text literally.
                String formattedCounter = String.format("%0" + digitCount + "d", invoiceNumber);
                result = result.replace(placeholder.toString(), formattedCounter);
                break;
            }
        }

        return result;
    }

    /**
     * With nothing stored, the default 1 is incremented first, so the first kitchen number handed
     * out is 2. The new value is committed before it is returned.
     */
    public int getNextOrderIdKitchen() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        pref_last_order_id_kitchen++;
        editor.putInt("pref_order_id_kitchen", pref_last_order_id_kitchen);
        editor.commit();
        return pref_last_order_id_kitchen;
    }

    /**
     * Same scheme as the kitchen counter, kept under its own key: the first bar number handed out
     * is 2.
     */
    public int getNextOrderIdBar() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        pref_last_order_id_bar++;
        editor.putInt("pref_order_id_bar", pref_last_order_id_bar);
        editor.commit();
        return pref_last_order_id_bar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * isOnline, PrintInvoice and all network callbacks dereference this and cast it. PrintInvoice
     * and sendInvoiceToCloudPrinter require it to be a MainBackofficeActivity.
     */
    private Context context;
    String auth_token = null;
    String device_id = null;
    String TAG = "Base";

    /**
     * Besides reporting connectivity, this sets the auto-send flag. On mobile data with the SIM
     * restriction on, auto-send to the backoffice is turned off, yet the method still returns
     * true.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()){
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && getRestrictBackofficeOnSim()){
                setcPref_auto_send_to_bo(false);
            }else{
                setcPref_auto_send_to_bo(true);
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Starts one async upload per shift still flagged need_sync. Tasks are independent and may
     * finish in any order.
     */
    public void checkSyncShifts() {
        final List<Shifts> shiftsitems = new Select()
                .from(Shifts.class)
                .where("need_sync =?", true)
                .execute();
        if (shiftsitems.size() > 0) {
            for (final Shifts shift : shiftsitems) {
                new sendShiftToBo(shift).execute();
            }
        }
    }

    public void sendToBo(final Orders order, final Boolean Preauth) {
        // A shift without a cloudId (0) must reach the backoffice before orders can refer to it.
        // In that case only the shifts are sent, and this call returns without sending the order.
        if (isActiveShiftModule()){
            final List<Shifts> shiftsitems = new Select()
                    .from(Shifts.class)
                    .where("cloudId =?", 0)
                    .execute();
            if (shiftsitems.size() > 0) {
                for (final Shifts shift : shiftsitems) {
                    new sendShiftToBo(shift).execute();
                }
                return;
            }
        }

        ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE,
                "Účtenka " + order.getUuid());
        new sendOrderToBo(order, Preauth).execute();
    }

    public void sendItemToBo(Items item){
        new sendItemToBoExecute(item).execute();
    }

    public void syncPrinterWithBo(Printers printer) {
        new syncPrinterWithBoPrepare(printer).execute();
    }

    /**
     * Local printers print directly. A cloud printer can only print an order the backoffice
     * already knows, meaning its cloudId is non-zero. Otherwise need_print is cleared and the user
     * is asked to send the order first.
     */
    public void PrintInvoice(Orders order, boolean webshopTransaction) {
        if (((MainBackofficeActivity) context).getPrinterForInvoice() == null) {
            onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            return;
        } else if (((MainBackofficeActivity) context).getPrinterForInvoice() != null &&
                !((MainBackofficeActivity) context).getPrinterForInvoice().isCloud()) {
            new PrintInvoiceAsync(order, webshopTransaction).execute();
        } else if (((MainBackofficeActivity) context).getPrinterForInvoice().isCloud()) {
            if (order.getCloudId() != 0) {
                if (order.isNeed_print()) {
                    ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                            STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE,
                            "Účtenka " + order.getUuid());
                    sendInvoiceToCloudPrinter(order);
                }
            } else {
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
                order.setNeed_print(false);
                order.save();
                onExecuteListner.SendMessage("Odešlete účet do backoffice a vytiskněte kopii.");
            }
        }
    }

    public void sendInvoiceToCloudPrinter(final Orders order) {
        getInterfaceService().printReceiptOnCloud(auth_token, device_id,
                order.getCloudId(), ((MainBackofficeActivity) context).getPrinterForInvoice().getCloudId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Catching NullPointerException covers both a missing response body and a body
                // without "err". The status notification is cancelled on every path.
                try {
                    JsonObject data = response.body();
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        order.setNeed_print(false);
                        order.save();
                    } else {
                        onExecuteListner.SendMessage("Chyba při tisku, zkontrolujte zařízení s tiskárnou.");
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage("Chyba na serveru, zkuste to později");
                }
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage("Chyba na serveru, zkuste to později");
                }
                ((MyApplication) context.getApplicationContext()).cancelStatus(order.getId().intValue());
                call.cancel();
            }
        });
    }

    public void PrintCheckInvoice(Orders order) {
        if (isCheckShort()) {
            new PrintCheckShort(order).execute();
        } else new PrintCheck(order).execute();
    }

    public void PrintFeedPaper(boolean is_cloud, int lines) {
        new PrintFeedPaper(is_cloud, lines).execute();
    }

    public void PrintText(String text) {
        new PrintText(text).execute();
    }

    public void PrintDeprecatedInvoice(Orders order) {
        new PrintDeprecated(order).execute();
    }

    public void PrintToKitchen(Orders order) {
        new ObtainOrderKitchenId(order).execute();
    }

    public void PrintToBar(Orders order) {
        new ObtainOrderBarId(order).execute();
    }

    class ObtainOrderKitchenId extends AsyncTask<Orders, String, Integer> {
        private final Orders order;

        public ObtainOrderKitchenId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getUuid());
        }

        /**
         * Works on the order captured in the constructor; params is ignored because execute() is
         * called without arguments.
         */
        @Override
        protected Integer doInBackground(Orders... params) {
            if (((MyApplication) context.getApplicationContext())
                    .isBackoffice_online(null, "")) {
                // Both branches finish by starting a print task. The online path falls back to the
                // local counter if the server call fails.
                obtainOrderKitchenId(order);
            } else {
                notObtainKitchenId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer count) {
        }
    }

    class ObtainOrderBarId extends AsyncTask<Orders, String, Integer> {
        private final Orders order;

        public ObtainOrderBarId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getUuid());
        }

        @Override
        protected Integer doInBackground(Orders... params) {
            if (((MyApplication) context.getApplicationContext())
                    .isBackoffice_online(null, "")) {
                obtainOrderBarId(order);
            } else {
                notObtainBarId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer count) {

        }
    }


    public void sendInstanceIdToken(String token) {
        JsonObject reg_data = new JsonObject();
        reg_data.addProperty("token", token);
        JsonObject register = new JsonObject();
        register.add("register", reg_data);
        Log.d("push", "Registering instance id token");
        WelrarioAPI service = ServiceGenerator.createService(WelrarioAPI.class);
        service.googleToken(Constant.getAuthToken(), device_id, register).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Refreshed token: OK");
                } else {
                    Log.d(TAG, "Refreshed token: error");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                Log.d(TAG, "Refreshed token: error" + t.toString());
            }
        });
    }

    public void depositSendToBo(Deposit deposit) {
        new sendDepositToBo(deposit).execute();
    }

    public void deprecationSendToBo(Orders order) {
        new sendDeprecationToBo(order).execute();
    }

    /**
     * Every path ends with an invoice id saved on the order and UpdateOrder called. An unusable
     * server reply falls back to the local counter from getNextInvoiceId.
     */
    public void obtainInvoiceId(final Orders order) {
        if (!pref_is_local_invoice_id && ((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")) {
            WelrarioAPI service = getInterfaceService();
            service.getInvoiceId(auth_token, device_id).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        JsonObject data = response.body();
                        int err = data.get("err").getAsInt();
                        if (err == 0) {
                            order.setInvoiceId(data.get("data").getAsString());
                            order.save();
                        } else {
                            order.setInvoiceId(getNextInvoiceId());
                            order.save();
                        }
                    } catch (NullPointerException e) {
                        order.setInvoiceId(getNextInvoiceId());
                        order.save();
                    }
                    onExecuteListner.UpdateOrder(order);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Sentry.captureException(t);
                    order.setInvoiceId(getNextInvoiceId());
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    call.cancel();
                    if (t instanceof SocketTimeoutException) {
                        onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                    } else {
                        onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    }
                }
            });
        } else {
            order.setInvoiceId(getNextInvoiceId());
            order.save();
            onExecuteListner.UpdateOrder(order);
        }
    }

    public void obtainOrderKitchenId(final Orders orderId) {
        preferences.edit();
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        JsonObject body = new JsonObject();
        // The server receives the last locally stored number. Its reply then overwrites the local
        // counter, so numbers issued offline later continue from the server's value.
        body.addProperty("last_pos_id", pref_last_order_id_kitchen);
        WelrarioAPI service = getInterfaceService();
        service.getOrderIdKitchen(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject data = response.body();
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("pref_order_id_kitchen", data.get("data").getAsInt());
                        editor.commit();
                        // The ticket prints with exactly the number just stored, not with a fresh
                        // increment.
                        new PrintToKitchenAsync(orderId, data.get("data").getAsInt()).execute();
                    } else {
                        notObtainKitchenId(orderId);
                    }
                } catch (NullPointerException e) {
                    notObtainKitchenId(orderId);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                // The ticket is printed with a local number before the error message is shown, so
                // a network failure never blocks the kitchen print.
                notObtainKitchenId(orderId);
                call.cancel();
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    public void obtainOrderBarId(final Orders orderId) {
        preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        JsonObject body = new JsonObject();
        // The bar counter is synchronised with the server exactly like the kitchen one.
        body.addProperty("last_pos_id", pref_last_order_id_bar);
        WelrarioAPI service = getInterfaceService();
        service.getOrderIdBar(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject data = response.body();
                    int err = data.get("err").getAsInt();
                    if (err == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("pref_order_id_bar", data.get("data").getAsInt());
                        editor.commit();
                        new PrintToBarAsync(orderId, data.get("data").getAsInt()).execute();
                    } else {
                        notObtainBarId(orderId);
                    }
                } catch (NullPointerException e) {
                    notObtainBarId(orderId);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                notObtainBarId(orderId);
                call.cancel();
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    public void notObtainKitchenId(final Orders orderId) {
        // getNextOrderIdKitchen increments and persists before printing, so the local sequence
        // keeps advancing while offline.
        new PrintToKitchenAsync(orderId, getNextOrderIdKitchen()).execute();
    }

    public void notObtainBarId(final Orders orderId) {
        new PrintToBarAsync(orderId, getNextOrderIdBar()).execute();
    }

    private void sendDeprecationToBoRetrofit(final Orders order, JsonObject body) {
        WelrarioAPI service = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.backoffice.example/");
        service.createDeposit(auth_token, device_id, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (data == null) {
                    order.setNeed_send_to_bo(true);
                    order.save();
                } else
                    try {
                        int err = data.get("err").getAsInt();
                        switch (err) {
                            case 0:
                                try {
                                    // Each key is an element cloud_id mapped to its new stock
                                    // quantity. Keys without a local Element are skipped. Any
                                    // parse error here is swallowed, so a malformed stock block
                                    // does not stop the order from being marked deprecated.
                                    JsonObject stockData = data.get("stock_status").getAsJsonObject();
                                    Map<String, Double> stockStatus = new HashMap<String, Double>();
                                    for (Map.Entry<String, JsonElement> each : stockData.entrySet()) {
                                        Element item = new Select().from(Element.class).where("cloud_id = ?", each.getKey()).executeSingle();
                                        if (item != null) {
                                            item.setQuantity(stockData.get(each.getKey()).getAsDouble());
                                            item.save();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Status 4 together with the localized "Deprecated" note marks the
                                // order as deprecated before FinishTransaction is called.
                                order.setStatus(4);
                                order.setNote(context.getResources().getString(R.string.Deprecated));
                                order.setNeed_send_to_bo(true);
                                order.save();
                                onExecuteListner.FinishTransaction(order);
                                break;
                            // err 1 shows the server's "msg" to the user. Any err other than 0 or
                            // 1 changes nothing.
                            case 1:
                                order.setNeed_send_to_bo(true);
                                order.save();
                                onExecuteListner.SendMessage(data.get("msg").getAsString());
                                break;
                        }
                    } catch (IllegalArgumentException | NullPointerException e) {
                        order.setNeed_send_to_bo(true);
                        order.save();
                        onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.ErrorOnDeprecation));
                    }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                if (t instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                order.setNeed_send_to_bo(true);
                order.save();
                onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.TheInternetIsNotAvailable));
                call.cancel();
            }
        });
    }

}
