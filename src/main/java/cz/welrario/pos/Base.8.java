package cz.welrario.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;

import io.sentry.Sentry;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base class for Activities
 */
public class Base extends AppCompatActivity {

    SharedPreferences preferences;
    private Context context;
    protected LoadingDialog pDialog;

    public double getColorRatio(){
        return 3;
    }


    String auth_token = null;

    String device_id = null;
    public static String cPref_ticket_operator = "";


    BaseInterface onExecuteListner;
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;
    ShiftInterface onShiftListner;



    //TODO: check for all places where it is used
    public void EmailInvoice(Orders orders, String email) {

        JsonObject p = new JsonObject();
        p.addProperty("id", orders.getCloudId());
        p.addProperty("email", email);

        // Any response, including an HTTP error status, is treated as sent: the flag is cleared
        // and the order saved. Only onFailure leaves the order unsaved.
        getInterfaceService().emailReceipt(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                orders.setNeed_send_email(false);
                orders.save();
                onExecuteListner.UpdateOrder(orders);

                // When context is set, it must be an Activity, because the toast is posted through
                // runOnUiThread.
                if (context != null){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Účtenka odeslána na e-mail: " + email, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                orders.setNeed_send_email(false);
                onExecuteListner.UpdateOrder(orders);
                call.cancel();

                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Nepodařilo se odeslat e-mail", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    public String getPaymentCardMerchantInfo() {
        // Falls back to the shared static operator value when no merchant info is stored.
        return preferences.getString("pref_paymentcard_merchant_info", cPref_ticket_operator);


    }

    private String getCurrencyText(int currency_id) {
        String x;
        // Only 203 is mapped, to "CZK". Every other id gives "N/A".
        switch (currency_id) {
            case 203:
                x = "CZK";

                break;

            default:
                x = "N/A";

        }

        return x;
    }

    //TODO: check for all places where it is used
    public boolean isActiveShiftModule() {
        return preferences.getBoolean("pref_use_shifts", false);

    }

    //TODO: check for all places where it is used
    public boolean isActivePartialSync() {
        return preferences.getBoolean("pref_partial_sync", false);

    }

    public boolean isActiveLoyaltyModule() {
        return preferences.getBoolean("pref_use_loyalty_program", false);
    }

    public boolean isOlderOrderFirst() {
        return preferences.getBoolean("pref_use_older_order_first", true);
    }

    public int getOrderNumCols() {
        return preferences.getInt("pref_use_order_num_cols", 5);
    }


    /**
     * get list of orders from the backoffice
     */
    public void getOrdersFromBo() {
        ((MyApplication) context.getApplicationContext()).showStatus(0,1,"");
        new OrdersFromBoAsync().execute();
    }



    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(3, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.DownloadOrders), "");

            super.onPreExecute();

        }

        /**
         * getOrders only enqueues the request and returns at once, so the result here is always 0.
         * The orders are saved later, in the callback.
         */
        @Override
        protected Integer doInBackground(String... param) {
            JsonObject postData = new JsonObject();
            postData.addProperty("status", STATUS_ORDER);

            getOrders(postData);
            return 0;
        }


        /**
         * This runs as soon as the request is queued, so notification icon 3 is removed before the
         * orders arrive. The id must match the one shown in onPreExecute.
         */
        @Override
        protected void onPostExecute(Integer aBoolean) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(3);
        }
    }




    /**
     * Backoffice: get list of orders
     *
     * @param p post data
     */
    private void getOrders(final JsonObject p) {

        getInterfaceService().getOrders(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject ret = response.body();

                // A null body, a missing "err" or "data" field, and a non-zero "err" all end in
                // the catch below. Each is reported as backoffice offline with
                // SyncWithBackoffice(false).
                try {
                    //Returns an error if not 0
                    if (ret.get("err").getAsInt() == 0) {
                        JsonArray data = ret.get("data").getAsJsonArray();


                        for (int i = 0; i < data.size(); i++) {
                            saveOrderByJson(data.get(i), context, true, false);

                        }
                        onExecuteListnerCheckOrders.SyncWithBackoffice(true);
                        ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                    } else {

                        // This is thrown on purpose so the error reply shares the offline handling
                        // in the catch. It also throws when "msg" is missing.
                        throw new NullPointerException(ret.get("msg").toString());
                    }

                } catch (NullPointerException e) {
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListnerCheckOrders.SyncWithBackoffice(false);

                ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                call.cancel();
            }
        });
    }


    //TODO: check for all places where it is used
    public ExchangeRates getCurrencyMode(){
        // With no stored mode this looks up id 0.
        ExchangeRates b = new Select().from(ExchangeRates.class).where("id=?", preferences.getLong("pref_currency_mode", 0)).executeSingle();

        return b;
    }


    //TODO: check for all places where it is used
    public void setCurrencyMode(ExchangeRates currencyRate){

        // commit() writes the change to storage before returning.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_currency_mode", currencyRate.getId());

        editor.commit();


    }

    public ExchangeRates getBasedCurrency(){
        // The base currency is the active rate with rate 1. If several rows match, executeSingle
        // takes only the first.
        return new Select().from(ExchangeRates.class).where("rate=?", 1).where("active=?", true).executeSingle();
    }



    //TODO: check for all places where it is used
    public boolean getReportByItems(){
        return preferences.getBoolean("pref_report_by_items", false);
    }

    //TODO: check for all places where it is used
    public boolean isReportShiftIsHidden(){
        return preferences.getBoolean("pref_report_shift_hidden", false);
    }

    //TODO: check for all places where it is used
    public boolean getReportByDeprecated(){
        return preferences.getBoolean("pref_report_by_deprecated", false);
    }


    //TODO: check for all places where it is used
    public boolean getReportByCategories(){
        return preferences.getBoolean("pref_report_by_categories", false);
    }


    //TODO: check for all places where it is used
    public boolean getReportBySuppliers(){
        return preferences.getBoolean("pref_report_by_suppliers", false);
    }


    //TODO: check for all places where it is used
    public boolean getRestrictBackofficeOnSim(){
        return preferences.getBoolean("pref_restrict_backoffice_on_sim", false);
    }

    /**
     * @return boolean is audio reader enabled
     */


    public boolean isAudioReader() {
        return preferences.getBoolean("pref_audio_reader", false);
    }


    /**
     *
     * @return boolean allow modul warehouse
     *
     */


    public boolean isAllowModulWarehouse() {
        return preferences.getBoolean("pref_allow_modul_warehouse", true);
    }


    /*
    *
    * @return boolean allow copy bon
    *
    **/

    public boolean isAllowCopyBon(){
        return preferences.getBoolean("pref_copy_bon", false);
    }

    /*
     * @return boolean allow automatic receipt copy
     **/

    public boolean isAllowCopyReceipt(){
        return preferences.getBoolean("pref_receipt_auto_copy", false);
    }



    /**
     *
     * @return boolean pref_use_customers
     *
     */


    public boolean isPref_use_customers() {
        return preferences.getBoolean("pref_use_customers", true);

    }

    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_tables
     *
     */


    public boolean isPref_use_tables() {
        return preferences.getBoolean("pref_use_tables", true);

    }


    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_online_order
     *
     */


    public boolean isPref_use_online_order() {
        return preferences.getBoolean("pref_use_online_order", true);

    }



   //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_activate_coupon
     *
     */


    public boolean isPref_activate_coupon() {
        return preferences.getBoolean("pref_activate_coupon", false);

    }


    /**
     *
     * @return boolean pref_use_checks
     *
     */


    public boolean isPref_use_checks() {
        return preferences.getBoolean("pref_use_checks", false);

    }

    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_receipt_full_name
     *
     */


    public boolean isReceiptFullName() {
        return preferences.getBoolean("pref_receipt_full_name", true);

    }


    //TODO: check for all places where it is used
    /**
     *
     * @return boolean pref_use_items
     *
     */


    public boolean isPref_use_items() {
        return preferences.getBoolean("pref_use_items", false);

    }

    //TODO: check for all places where it is used
    /**
     * Returns bool if beeps should sound
     *
     * @return boolean Should beeps sound
     */

    public boolean isBeepAllow(){
        return preferences.getBoolean("pref_beep_on", false);
    }



    public boolean isKeepScreenOn(){
        return preferences.getBoolean("pref_keep_screen_on", true);
    }



    //TODO: check for all places where it is used
    /**
     * Function that reads the screen orientation setting in the shared preferences, and then sets the
     * screen orientation based on the setting
     *
     */

    public void setOrientation() {
        int pref_ticket_orientation = preferences.getInt("pref_screen_orientation", 0);

        // The stored values 0, 1, 8 and 9 equal the matching ActivityInfo constants. Any other
        // value falls back to portrait on phones and landscape otherwise.
        switch (pref_ticket_orientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 8:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            case 9:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                if (getResources().getBoolean(R.bool.is_phone)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }

    }

    public boolean isAllowFullscreen(){
            return preferences.getBoolean("pref_allow_fullscreen", true);
    }

    public String getAuthToken() {
        return preferences.getString("pref_auth_token", null);
    }

    //TODO: check for all places where it is used
    /**
     * Function which checks if the instance has access to a specific module based on the enabled modules
     * sent by the backoffice.
     *
     * @return true if module is enabled, else false
     */
    public boolean isModuleEnabled(String module) {
        // No stored module list means every module is enabled. With a list, a module that is
        // absent, a list that does not parse, or a value that is not boolean all give false.
        String enabled_modules = preferences.getString("pref_enabled_modules", null);
        if (enabled_modules == null) return true;

        try {
            JsonObject m = (new JsonParser()).parse(enabled_modules).getAsJsonObject();
            if (m.has(module)) return m.get(module).getAsBoolean();
        }
        catch(Exception e) {}

        return false;
    }

    public String getEnabledModulesJson() {
        return preferences.getString("pref_enabled_modules", null);
    }



    public String getNameOfDevice(){
        return preferences.getString("pref_name_of_device", "PosDevice");
    }



    public String getDefaultProductName(){
        return preferences.getString("pref_default_calc_name", "Prodej");
    }


    //TODO: check for all places where it is used
    public boolean isNeedWeight(){
        return preferences.getBoolean("pref_is_need_a_weigh_by_usb", true);
    }


    public boolean isAllowCustomerDiscount(){
        return preferences.getBoolean("pref_customer_discount", true);
    }

    public boolean isAllowflattenReceipt(){
        return preferences.getBoolean("pref_flatten_receipt", false);
    }

    public void setNeedWeigh(boolean val){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_is_need_a_weigh_by_usb", val);

        editor.commit();
    }


    /**
     * Function to check if email is valid
     *
     * @param target string
     * @return boolean
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null and empty input return false before the pattern is tried.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public String getFragment_Orders() {
        return "OrdersFragment";
    }


    //TODO: check this functions
    class syncPrinterWithBoPrepare extends AsyncTask<Long, String, String> {

        private final Printers printer;



        public syncPrinterWithBoPrepare(Printers printer) {
            this.printer = printer;

        }

        @Override
        protected void onPreExecute() {

            // The blocking dialog is shown only in not-fast-charge mode, while notification icon 9
            // is always shown. onPostExecute cancels icon 9 and dismisses the dialog.
            if (isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.SendToCloudPrinter));
            }

            ((MyApplication) context.getApplicationContext()).showNotificationIcon(9, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SendToCloudPrinter), "");

            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... params) {


            JsonObject p = new JsonObject();
            p.addProperty("cloud_id", printer.getCloud_id());
            p.addProperty("device_name", printer.getDeviceName());
            p.addProperty("devtype", printer.getDevtype());
            p.addProperty("product_id", printer.getProductId());
            p.addProperty("printer_name", printer.getPrinter_name());
            // The backoffice receives booleans as 1 or 0, never true or false.
            p.addProperty("cloud", printer.isCloud() ? 1 : 0);
            p.addProperty("without_accent", printer.isWithout_accent() ? 1 : 0);
            p.addProperty("mac_adress", printer.getMacAddress());
            p.addProperty("printer_model", printer.getPrinter_model());
            p.addProperty("codepage", printer.getCodepage());
            p.addProperty("clip_to", printer.getClip_to());

            p.addProperty("width_of_paper", printer.getWidth_of_paper());
            p.addProperty("amount_chars_on_line", printer.getAmount_chars_on_line());

            p.addProperty("printer_type", printer.getPrinter_type());

            p.addProperty("activated", printer.isActive() ? 1 : 0);
            p.addProperty("end_lines", printer.getEnd_lines());

            p.addProperty("beeper", printer.isBeeper() ? 1 : 0);
            p.addProperty("cash_drawer", printer.hasCashDrawer() ? 1 : 0);



            syncPrinterWithBo(printer, p);
            return null;
        }

        @Override
        protected void onPostExecute(String f_url) {


            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(9);
            pDialog.dismiss();
        }
    }


    //TODO: check this functions
    class sendShiftToBo extends AsyncTask<Long, String, Boolean> {

        private final Shifts shift;

        public sendShiftToBo(Shifts shift) {
            this.shift = shift;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        /**
         * Processes one shift at most once at a time. A shift that is already locked is skipped
         * and false is returned, so the caller's InitShift is not triggered for it.
         */
        @Override
        protected Boolean doInBackground(Long... params) {
            if(shift.isLocked()){
                return false;
            }
            // The lock is saved before the request is built. A second sendShiftToBo started for
            // the same shift while this one is in flight then sees isLocked() and does nothing.
            // Every callback path in sendShiftToBO clears the lock again.
            shift.setLocked(true);
            shift.save();

            JsonObject p = new JsonObject();

            p.addProperty("id", shift.getCloudId());
            p.addProperty("start_time", getMysqlDateTime(shift.getStartTime()));
            p.addProperty("start", shift.getAmountOnOpen());

            p.addProperty("end_time", getMysqlDateTime(shift.getEndTime()));
            p.addProperty("end", shift.getAmountOnClose());

            if(shift.getEmployee_open() != null){

                p.addProperty("start_employee_id", shift.getEmployee_open().getCloudId());
            }

            if(shift.getEmployee_close() != null){

                p.addProperty("end_employee_id", shift.getEmployee_close().getCloudId());
            }

            sendShiftToBO(shift, p);

            return true;
        }

        /**
         * sendShiftToBO only enqueues the call, so this runs before the server has answered.
         * InitShift therefore sees the shift while it is still locked and unsynced.
         */
        @Override
        protected void onPostExecute(Boolean f_url) {
            if (onShiftListner != null && f_url) {
                onShiftListner.InitShift();
            }
        }
    }

    public void syncShiftWithBo(Shifts shift){

    }

    //TODO: check this functions
    protected void sendShiftToBO(final Shifts shift, JsonObject p) {

        getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.vendor.example/").pushShift(auth_token, device_id, p).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // On success the server's id is stored and needSync cleared. On an "err" reply the
                // message goes to the listener and only the lock is released, so needSync stays
                // set and the shift can be sent again later.
                JsonObject ret = response.body();


                //Returns an error if not 0
                if (ret.get("err").getAsInt() == 0) {
                    shift.setCloudId(ret.get("id").getAsLong());
                    shift.setNeedSync(false);
                    shift.setLocked(false);
                    shift.save();
                } else {
                    // in case error..
                    onExecuteListner.SendMessage(ret.get("msg").getAsString());
                    shift.setLocked(false);
                    shift.save();
                }

            }

            // A network failure also marks the backoffice offline and releases the lock without
            // touching needSync.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));

                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);

                shift.setLocked(false);
                shift.save();
                call.cancel();
            }
        });
    }

    /***
     * Formats timestamp to mysql 'strict format'.
     *
     * @param time the timestamp in milis
     * @return string in format yyyy-MM-dd'T'HH:mm:ss, or null for 0
     */
    public String getMysqlDateTime(long time){
        // 0 stands for "no time". Gson then writes the property as JSON null, which is how an open
        // shift is sent without end_time.
        if(time == 0){
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs from AsyncTask workers. No zone offset is written, so the text is in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date(time);

        return String.valueOf(sdf.format(date));
    }

    public boolean isActivePayinsPayoutModule(){
        return preferences.getBoolean("pref_use_payinpayout", false);
    }

    public boolean isShowFirstATickets(){
        // The default for checks applies only while the checks module is on. Otherwise it is
        // always false.
        if(isPref_use_checks()) {
            return preferences.getBoolean("pref_use_checks_default", false);
        }else{
            return false;
        }
    }

    public boolean isNotFastCharge() {
        return preferences.getBoolean("pref_use_not_fast_charge", false);
    }
    //TODO: check for all places where it is used
    public boolean needSetNameOfOrderOnSave(){
        return preferences.getBoolean("pref_need_set_name_of_order_by_save", true);
    }

    // quantity text, with the unit symbol for types 2 to 5
    public String getQuantity(Double int1, int int1_decimal_point, String symbol) {
            // Types 2 to 4 append the symbol. For example, 1.5 with "kg" gives "1.5 (kg)". Type 5
            // drops the fraction, so 2.7 with "ks" gives "2 (ks)". Type 1 and any other value give
            // the bare number.
            String combinations = String.valueOf(int1);

            switch (int1_decimal_point) {

                case 1:
                    combinations = String.valueOf(int1);
                    break;
                case 2:
                    combinations = int1 + " (" + symbol + ")";
                    break;
                case 3:
                    combinations = int1 + " (" + symbol + ")";
                    break;
                case 4:
                    combinations = int1 + " (" + symbol + ")";
                    break;

                case 5:
                    combinations = int1.intValue() + " (" + symbol + ")";
                    break;

            }
    return combinations;
    }




    public double getLimitCostOrder(){
            // Stored as a long and widened to double, with a default of 10000000.
            return preferences.getLong("pref_limit_on_receipt", 10000000L);
    }

    //TODO: check for all places where it is used
    public int getImageScreenTypePosLayout(){
            return preferences.getInt("pref_image_screen_type_pos_layout", 0);
    }


    public boolean isActivePriceOfOrderOnTicket(){
            return preferences.getBoolean("pref_is_active_price_of_order_on_ticket", false);
    }

    public boolean isDependentItemsLocked(){
            return preferences.getBoolean("pref_dependent_items_locked", false);
    }



    /**
     * @return the set store latitude
     */

    public float getStoreLatitude() {
        return preferences.getFloat("pref_store_latitude", 50.1205f);
    }

    /**
     * @return the set store longitude
     */
    public float getStoreLongitude() {
        return preferences.getFloat("pref_store_longitude", 14.450998f);
    }


    //TODO: check for all places where it is used
    public boolean isAllowAutoPartialSync(){
            return preferences.getBoolean("pref_auto_partial_sync", false);
    }


    //TODO: check for all places where it is used
    public boolean isMockAddress(){
        return preferences.getBoolean("pref_store_mock_address", false);
    }

    /**
     * Formats the amount with two decimals followed by the base currency symbol.
     *
     * @param finalAmount amount of money
     * @return formatted amount
     */
    public String showMoneyNice(double finalAmount) {
            // Locale.GERMAN gives a comma separator and no grouping: 1234.5 becomes "1234,50"
            // followed by a space and the base currency symbol.
            return String.format(Locale.GERMAN, "%.2f", finalAmount) + " " + getBasedCurrency().getCurrency_symbol();

    }



    public boolean isNeedSyncAfterStart(){
        return preferences.getBoolean("pref_need_sync_after_start", true);

    }

    public boolean isAllowSaleCancel(){
        return preferences.getBoolean("pref_allow_sale_cancel", true);

    }

    public boolean isAllowQuickDraftCancel(){
        return preferences.getBoolean("pref_allow_quick_draft_cancel", true);

    }

    public boolean printLastOrderNumberOnReceipt(){
        return preferences.getBoolean("pref_print_last_order_on_receipt", false);

    }



    public boolean isDefaultCustomerBon(){
        return preferences.getBoolean("pref_default_customer_bon", true);
    }


    protected long getPrintSleepTime() {
        return preferences.getLong("pref_print_sleep_time", 1);
    }

    public Base getBase(){
        return this;
    }


    public String getUniqueDeviceId() {
        return device_id;
    }




    public boolean hasSunmiScanner(){
        // The comparison is exact and case-sensitive against Build.MODEL.
        if(Build.MODEL.equals("V2_PRO")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * A JSON null and a missing element (a null e) both give def.
     */
    private String ifNullString(JsonElement e, String def){
        try {
            if(e.isJsonNull()){
                return def;
            }
            return e.getAsString();
        } catch (NullPointerException t) {
            return def;
        }
    }


}
