package cz.welrario.pos;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;

import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Base extends AppCompatActivity {
    BaseInterface onExecuteListner;
    String auth_token = null;
    String device_id = null;
    SharedPreferences preferences;
    private Context context;

    /**
     * Shows a progress dialog around the EET settings upload. The request is only queued in the
     * background, so the dialog closes once it is queued, not when the reply arrives.
     */
    class editEETASync extends AsyncTask<Orders, String, Integer> {
        private final JsonObject data;

        public editEETASync(JsonObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.UploadEETsettingsToCloud));
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            addEETRetrofit(data);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            pDialog.dismiss();
        }
    }

    /**
     * Inserts or updates a customer keyed by the JSON "id". customerId is written only when
     * inserting. contact, delivery_address, billing_address, invoice_name and image_src must be
     * present and non-null. A JSON null discount or credit is stored as 0.
     */
    public Customers saveCustomerByJson(JsonElement jsonCustomer) {
        Customers customers = new Select()
                .from(Customers.class)
                .where("customerId = ?", jsonCustomer.getAsJsonObject().get("id").getAsLong())
                .executeSingle();

        if (customers == null) {
            customers = new Customers();
            customers.setCustomerId(jsonCustomer.getAsJsonObject().get("id").getAsInt());
            customers.setFullName(jsonCustomer.getAsJsonObject().get("invoice_name").getAsString());
            customers.setNote(ifNullString(jsonCustomer.getAsJsonObject().get("note"),""));
            // The avatar is the CDN prefix joined with image_src.
            customers.setAvatar("https://cdn.shop.example/images/content-size/" + jsonCustomer.getAsJsonObject().get("image_src").getAsString());
            if (jsonCustomer.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customers.setDefault_discout(0);
            } else {
                customers.setDefault_discout(jsonCustomer.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (jsonCustomer.getAsJsonObject().get("credit").isJsonNull()) {
                customers.setCredit(0);
            } else {
                customers.setCredit(jsonCustomer.getAsJsonObject().get("credit").getAsDouble());
            }
            customers.setContact(jsonCustomer.getAsJsonObject().get("contact").getAsString());
            customers.setDelivery_address(jsonCustomer.getAsJsonObject().get("delivery_address").getAsString());
            customers.setBilling_address(jsonCustomer.getAsJsonObject().get("billing_address").getAsString());
            customers.setBarcode(ifNullString(jsonCustomer.getAsJsonObject().get("barcode"),""));
            customers.setEmail(ifNullString(jsonCustomer.getAsJsonObject().get("invoice_email"),""));
            customers.save();
        } else {
            customers.setFullName(jsonCustomer.getAsJsonObject().get("invoice_name").getAsString());
            customers.setNote(ifNullString(jsonCustomer.getAsJsonObject().get("note"),""));
            customers.setAvatar("https://cdn.shop.example/images/content-size/" + jsonCustomer.getAsJsonObject().get("image_src").getAsString());
            if (jsonCustomer.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customers.setDefault_discout(0);
            } else {
                customers.setDefault_discout(jsonCustomer.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (jsonCustomer.getAsJsonObject().get("credit").isJsonNull()) {
                customers.setCredit(0);
            } else {
                customers.setCredit(jsonCustomer.getAsJsonObject().get("credit").getAsDouble());
            }
            customers.setContact(jsonCustomer.getAsJsonObject().get("contact").getAsString());
            customers.setDelivery_address(jsonCustomer.getAsJsonObject().get("delivery_address").getAsString());
            customers.setBilling_address(jsonCustomer.getAsJsonObject().get("billing_address").getAsString());
            customers.setBarcode(ifNullString(jsonCustomer.getAsJsonObject().get("barcode"),""));
            customers.setEmail(ifNullString(jsonCustomer.getAsJsonObject().get("invoice_email"),""));
            customers.save();
        }

        return customers;
    }

    public void pullOrder(Long id) {
        Call<JsonObject> call = getInterfaceService().getOrder(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                try {
                    // Only err == 0 counts as success. Only SQLite errors from saving are caught
                    // and reported here.
                    if (jsonResponse.get("err").getAsInt() == 0) {
                        onExecuteListner
                                .UpdateOrder(
                                        saveOrderByJson(
                                                jsonResponse.get("data").getAsJsonObject(),
                                                context, true, true)
                                );
                    }
                } catch (SQLiteException e) {
                    Sentry.captureException(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                // Nothing is saved unless err is 0. Network failures are only reported.
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveItemByJson(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullElement(Long id) {
        Call<JsonObject> call = getInterfaceService().getElement(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveItemByJson(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullElementByItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getElementByItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse.get("err").getAsInt() == 0) {
                    saveElementByItem(jsonResponse.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullButtonByItem(Long id) {
        Call<JsonObject> call = getInterfaceService().getButtonByItem(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject returnedData = response.body();
                if (returnedData.get("err").getAsInt() == 0) {
                    saveButtonsByJson(returnedData.get("data").getAsJsonArray());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public void pullCustomer(Long id) {
        Call<JsonObject> call = getInterfaceService().reloadCredit(auth_token, device_id, id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                // The listener receives the customer only after it has been saved locally.
                if (data.get("err").getAsInt() == 0) {
                    Customers customer = saveCustomerByJson(data.get("data").getAsJsonObject());
                    onExecuteListner.UpdateCustomer(customer);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    /**
     * Builds a new order from an existing one, copying its customer, discount, name and lines. The
     * context must be a MainBackofficeActivity, because the employee is read from it.
     */
    public Orders createCloneOrder(Orders order, int type, boolean setDependentOrder, boolean return_reason) {
        Orders newOrder = new Orders(context, this);
        newOrder.setStatus(type);
        newOrder.setCustomer(order.getCustomer());
        newOrder.setEmployee(((MainBackofficeActivity) context).getLoggedEmployee());
        newOrder.setDate_of_created(System.currentTimeMillis());
        newOrder.setDiscount(order.getDiscount());
        newOrder.setDiscount_reason(order.getDiscount_reason());
        newOrder.setName(order.getRealName());
        if (setDependentOrder) {
            newOrder.setDependentOrder(order);
        }
        // The new order is saved before its lines, so that each copied line can refer to it.
        newOrder.save();

        for (ItemsInOrder item : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute()) {
            ItemsInOrder returnItem = new ItemsInOrder();
            returnItem.setDiscount(item.getDiscount());
            returnItem.setDiscount_in_amount(item.getDiscount_in_amount());
            returnItem.setItem(item.getItem());
            returnItem.setName(item.getName());
            // With return_reason the copied amount is negated (3 becomes -3). Otherwise the amount
            // is 0. amountReturn is negated in both cases.
            if (return_reason == true) {
                returnItem.setAmount(-item.getAmount());
            } else {
                returnItem.setAmount(0);
            }
            returnItem.setAmountReturn(-item.getAmount());
            returnItem.setNote(item.getNote());
            returnItem.setNameOfDiscount(item.getNameOfDiscount());
            returnItem.setOrders(newOrder);
            // Price is taken before discount; the discount fields are copied separately.
            returnItem.setPrice(item.getPrice_before_discount());
            returnItem.setTax(item.getTax());
            returnItem.save();
        }

        List<PaymentsInOrders> allpayments = new Select()
                .from(PaymentsInOrders.class)
                .where("orders = ?", order.getId())
                .orderBy("date ASC")
                .execute();

        // Only positive tips are summed. For example, tips of 20 and 15 give one gratuity line
        // with price 35 and amount -1.
        Double sumtips = 0.00;
        for (PaymentsInOrders pay : allpayments) {
            if (pay.getTipAmount() > 0) {
                sumtips = sumtips + pay.getTipAmount();
            }
        }
        try {
            if (sumtips > 0) {
                ItemsInOrder returnItem = new ItemsInOrder();
                returnItem.setItem(null);
                returnItem.setName(context.getResources().getString(R.string.Gratuity));
                returnItem.setAmount(-1);
                returnItem.setAmountReturn(-1);
                returnItem.setOrders(newOrder);
                returnItem.setPrice(sumtips);
                // The gratuity uses the active tax with rate 0. Any failure in this step is
                // reported, and the clone is still returned without that line.
                Taxes taxes = new Select().from(Taxes.class)
                        .where("used =?", true)
                        .where("tax =?", 0)
                        .executeSingle();
                returnItem.setTax(taxes);
                returnItem.save();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return newOrder;
    }

    public boolean isVatPayer() {
        return preferences.getBoolean("pref_vat_payer", true);
    }

    /**
     * Falls back to "Pokladna" when no ticket name is set.
     */
    public String getSalesChannelName() {
        return preferences.getString("pref_ticket_name", "Pokladna");
    }

    /**
     * Missing preferences are returned as an empty string.
     */
    public String getPreferenceByName(String name) {
        return preferences.getString(name, "");
    }

    /**
     * The currency symbol is fixed and does not come from preferences.
     */
    public String getCurrency() {
        return "Kč";
    }

    public boolean isEETReady() {
        return preferences.getBoolean("pref_eet", false);
    }

    public boolean isFiskalyReady() {
        return preferences.getBoolean("pref_fiskaly", false);
    }

    /**
     * True only when EET itself is enabled. The default flag then defaults to true.
     */
    public boolean isEETDefault() {
        return isEETReady() && preferences.getBoolean("pref_eet_default", true);
    }

    /**
     * Looks up the employee whose id is stored under system_logged_employee. The default 0 is used
     * when none is stored, and the result is null when no row matches.
     */
    public Employees getLoggedEmployee() {
        Employees x = new Select()
                .from(Employees.class)
                .where("id=?", preferences.getLong("system_logged_employee", 0))
                .executeSingle();
        return x;
    }

    /**
     * Returns up to 30 buttons for items from orders with status 1, ranked by total amount sold.
     * An item is included only if its stock is not tracked, it may be sold over stock, or its
     * quantity is positive.
     */
    public List<Buttons> getBestSellers() {
        List<Buttons> list = new ArrayList<>();

        for (Buttons button : new Select("b.*").from(Buttons.class).as("b")
                .join(Items.class).as("i").on("b.item = i.id")
                .join(ItemsInOrder.class).as("iio").on("iio.item = i.id")
                .join(Orders.class).as("o").on("iio.orders = o.id")
                .where("o.status=1 AND date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))>date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))-(60*60*24*30) AND (i.inventory = 0 OR (i.sell_over_stock = 1 OR i.quantity>0))")
                .orderBy("sum(amount) DESC")
                .groupBy("iio.item")
                .limit(30)
                .execute())
        {
            list.add(button);
        }

        return list;
    }

    /**
     * Merges repeated lines of one order into a single row and drops zero-amount rows. For
     * example, two plain rows of the same item with amounts 2 and 3 become one row with amount 5,
     * and the second row is deleted.
     */
    public void flattenOrder(Orders order, boolean dependent_item) {
        List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();

        for (ItemsInOrder currentItem : itemsInOrder) {
            // A zero amount carries nothing to merge, so the row is removed before any lookup.
            if (currentItem.getAmount() == 0) {
                currentItem.delete();
                continue;
            }

            // Lines without an item, such as the gratuity line built in createCloneOrder, are
            // never merged.
            if (currentItem.getItem() == null) {
                continue;
            }

            ItemsInOrder singleItem = null;
            // With dependent_item false, the target row must also have no dependent_item, so
            // linked lines are never merged into. With true, that restriction is dropped.
            if (dependent_item) {
                singleItem = new Select()
                        .from(ItemsInOrder.class)
                        .where("item =?", currentItem.getItem().getId())
                        .where("note =?", "")
                        .where("discount =?", 0)
                        .where("discount_reason =?", "")
                        .where("weigh =?", false)
                        .where("name =?", currentItem.getName())
                        .where("tax =?", currentItem.getTax().getId())
                        .where("discount =?", currentItem.getDiscount())
                        .where("discount_in_amount =?", currentItem.getDiscount_in_amount())
                        .where("discount_reason =?", currentItem.getNameOfDiscount())
                        .where("printer =?", currentItem.getPrinter())
                        .where("orders =?", order.getId())
                        .where("id !=?", currentItem.getId())
                        .executeSingle();
            } else {
                singleItem = new Select()
                        .from(ItemsInOrder.class)
                        .where("item =?", currentItem.getItem().getId())
                        .where("note =?", "")
                        .where("discount =?", 0)
                        .where("discount_reason =?", "")
                        .where("weigh =?", false)
                        .where("name =?", currentItem.getName())
                        .where("tax =?", currentItem.getTax().getId())
                        .where("discount =?", currentItem.getDiscount())
                        .where("discount_in_amount =?", currentItem.getDiscount_in_amount())
                        .where("discount_reason =?", currentItem.getNameOfDiscount())
                        .where("printer =?", currentItem.getPrinter())
                        .where("orders =?", order.getId())
                        .where("id !=?", currentItem.getId())
                        .where("dependent_item IS NULL")
                        .executeSingle();
            }

            // Amount, printer count and return amount are summed into the surviving row. Its
            // creation time is reset to now.
            if (singleItem != null) {
                singleItem.setAmount(singleItem.getAmount() + currentItem.getAmount());
                singleItem.setShippingToPrinter(singleItem.getShippingToPrinter() + currentItem.getShippingToPrinter());
                singleItem.setAmountReturn(singleItem.getAmountReturn() + currentItem.getAmountReturn());
                singleItem.setDate_of_created(System.currentTimeMillis());
                singleItem.save();
                currentItem.delete();
            }
        }

        // Merging a positive and a negative row, such as +2 and -2, can leave a zero amount, so a
        // final sweep removes such rows.
        new Delete().from(ItemsInOrder.class)
                .where("orders=" + order.getId())
                .where("amount=0")
                .execute();
    }

    public String getPref_eet_sign() {
        return preferences.getString("pref_default_eet_sign", "Zaslat do EET");
    }

    public String getLanguageCode() {
        return preferences.getString("pref_language_code", "cs");
    }

    public boolean getPref_ask_on_item_name() {
        return preferences.getBoolean("pref_ask_on_name_of_item_in_calc", true);
    }

    public boolean isPrintButtonChecked() {
        return preferences.getBoolean("pref_print_button", true);
    }

    public boolean isEmailButtonChecked() {
        return preferences.getBoolean("pref_email_button_checked", true);
    }

    public boolean isAllowChangeSalesChannel() {
        return preferences.getBoolean("pref_allow_change_sales_channel", true);
    }

    public boolean isAllowShowChangeLog() {
        return preferences.getBoolean("pref_allow_show_changelog", false);
    }

    public boolean isAllowPrintNoteToReceipt() {
        return preferences.getBoolean("pref_allow_print_note_on_receipt", false);
    }

    public boolean isAllowChangeEETSet() {
        return preferences.getBoolean("pref_allow_change_eet_cert", true);
    }

    /**
     * Falls back to an empty object when nothing is stored. Throws if the stored text is not valid
     * JSON.
     */
    public JSONObject getEETdata() throws JSONException {
        return new JSONObject(preferences.getString("pref_eet_data", "{}"));
    }

    public boolean getEETShortReceipt() {
        return preferences.getBoolean("pref_print_eet_button", false);
    }

    public boolean isEETToggle() {
        return preferences.getBoolean("pref_eet_toggle", true);
    }

    public int getDefaultScreen() {
        return preferences.getInt("pref_default_screen", 0);
    }

    /**
     * Returns each entry whose "activated" is 1, as its JSON string. Entries lacking a valid
     * "activated" are skipped. If the stored array cannot be parsed, an empty list is returned.
     */
    public ArrayList<String> getCustomButtons() throws JSONException {
        ArrayList<String> buttons = new ArrayList<>();
        try {
            JSONArray customButtonsArray = new JSONArray(preferences.getString("pref_custom_buttons", "[]"));

            for (int i = 0, count = customButtonsArray.length(); i < count; i++) {
                try {
                    int activated = customButtonsArray.getJSONObject(i).getInt("activated");
                    if (activated == 1) {
                        buttons.add(customButtonsArray.get(i).toString());
                    }
                } catch (JSONException e) {
                    // Položka bez platného klíče "activated" se přeskočí
                }
            }

            return buttons;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Defaults to 0 when no user id is stored.
     */
    public int getUserId() {
        int user_id = 0;
        try {
            user_id = preferences.getInt("pref_user_id", 0);
        } catch (NullPointerException e) {
        }

        return user_id;
    }

    /**
     * Read-modify-write of the single pref_eet_data JSON. Other keys are kept, and commit writes
     * synchronously. If the stored JSON cannot be parsed, nothing is written.
     */
    public void setEETDIC(String dic) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("dic_popl", dic);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write of pref_eet_data, for the "id_provoz" key.
     */
    public void setEETIdProvozovny(String id_provoz) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("id_provoz", id_provoz);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write of pref_eet_data, for the "id_pokl" key.
     */
    public void setEETNameOfCashdesk(String id_pokl) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("id_pokl", id_pokl);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the mode flag as a JSON boolean under "rezim".
     */
    public void setEETRezim(boolean online) {
        JSONObject data_eet = null;
        try {
            data_eet = getEETdata();
            data_eet.put("rezim", online);

            SharedPreferences.Editor editorA = preferences.edit();
            editorA.putString("pref_eet_data", data_eet.toString());
            editorA.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void editEET(JsonObject object) {
        new editEETASync(object).execute();
    }

    private void addEETRetrofit(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().editEET(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject returnedData = response.body();
                try {
                    // An empty message signals success to the listener. Otherwise the server's
                    // "msg" is passed on.
                    if (returnedData.get("err").getAsInt() == 0) {
                        onExecuteListner.SendMessage("");
                    } else {
                        onExecuteListner.SendMessage(returnedData.get("msg").getAsString());
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage(returnedData.get("msg").getAsString());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                call.cancel();
            }
        });
    }

    public boolean isAllowReturnToHomepageOfLibraryByAddItem() {
        return preferences.getBoolean("pref_return_to_hp_of_library_by_add_item", false);
    }
}
