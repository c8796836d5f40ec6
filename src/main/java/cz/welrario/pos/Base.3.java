package cz.welrario.pos;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.utils.JsonUtils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import j$.util.DesugarCollections;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class Base extends AppCompatActivity {

    /**
     * Shared by every instance in the process and synchronized because UI code and Retrofit
     * callbacks can both touch it. Order ids are added in sendToEET and never removed here, so an
     * id stays marked for the life of the process, even when that send failed.
     */
    private static final Set<Long> eetDispatched =
        DesugarCollections.synchronizedSet(new HashSet<>());

    /**
     * Every callback dereferences this listener, so it must be set before any send starts.
     */
    BaseInterface onExecuteListner;
    String auth_token = null;
    String device_id = null;

    /**
     * Used for resources and for the MyApplication cast in callbacks, so it must be set before any
     * response arrives.
     */
    private Context context;

    private String activity = null;

    // ---- Retrofit sync methods ----

    private void sendDepositToBoRetrofit(Deposit deposit, JsonObject jOrder) {
        // Each send builds its own service with getTimeoutSeconds(). An expired timeout arrives in
        // onFailure as SocketTimeoutException.
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        api.createDeposit(auth_token, device_id, jOrder).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                // A null body, such as a non-2xx reply, re-queues the deposit without notifying
                // the listener.
                if (obj == null) {
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    return;
                }
                try {
                    // Any err other than 0 or 1 neither saves the deposit nor calls the listener.
                    switch (obj.get("err").getAsInt()) {
                        case 0:
                            // update stock status if present (tolerate absence silently)
                            try {
                                JsonObject stockStatus = obj.get("stock_status").getAsJsonObject();
                                HashMap<String, Element> items = new HashMap<String, Element>();
                                Element i;
                                for (Map.Entry<String, JsonElement> entry : stockStatus.entrySet()) {
                                    i = new Select().from(Element.class).where("cloud_id = ?", entry.getKey()).executeSingle();
                                    if (i != null) {
                                        i.setQuantity(stockStatus.get(entry.getKey()).getAsDouble());
                                        i.save();
                                    }
                                }
                            } catch (Exception e) {
                                // stock_status is optional
                            }

                            // The flag is cleared only after the stock update, which cannot block
                            // it because its errors are swallowed.
                            deposit.setNeedSendToBo(false);
                            deposit.save();
                            onExecuteListner.FinishTransaction(deposit);
                            break;
                        case 1:
                            deposit.setNeedSendToBo(true);
                            deposit.save();
                            onExecuteListner.SendMessage(obj.get("msg").getAsString());
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.ErrorOnDeprecation));
                } catch (NullPointerException e) {
                    deposit.setNeedSendToBo(true);
                    deposit.save();
                    onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.ErrorOnDeprecation));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                // On failure the listener receives both SendMessage and TransactionNotSend.
                deposit.setNeedSendToBo(true);
                deposit.save();
                onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.TheInternetIsNotAvailable));
                call.cancel();
            }
        });
    }

    private void sendOrderToBO(Orders order, JsonObject jOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");

        api.createOrder(auth_token, device_id, jOrder).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                if (obj != null) {
                    SentryLogcatAdapter.e("RESTAPI RESPONSE", obj.toString());
                } else {
                    SentryLogcatAdapter.e("RESTAPI RESPONSE", "Response body is null.");
                }

                // A 401 is checked before the body is parsed: the order stays queued and any body
                // is ignored. The code after this branch still runs, so FinishTransaction fires
                // here too.
                if (response.code() == 401) {
                    order.setNeed_send_to_bo(true);
                    order.save();
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.UnauthorizedAccess));
                } else {
                    if (obj != null) {
                        try {
                            switch (obj.get("err").getAsInt()) {
                                case 0:
                                    JsonObject data = obj.getAsJsonObject("data");

                                    // update stock status if present (tolerate absence silently)
                                    try {
                                        JsonObject stockStatus = obj.get("stock_status").getAsJsonObject();
                                        HashMap<String, Element> items = new HashMap<String, Element>();
                                        Element i;
                                        for (Map.Entry<String, JsonElement> entry : stockStatus.entrySet()) {
                                            i = new Select().from(Element.class).where("cloud_id = ?", entry.getKey()).executeSingle();
                                            if (i != null) {
                                                i.setQuantity(stockStatus.get(entry.getKey()).getAsDouble());
                                                i.save();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // optional field - ignore without logging
                                    }

                                    // process payments if present (optional)
                                    try {
                                        JsonArray payments = obj.get("payments").getAsJsonArray();
                                        // The local payment rows are deleted only after "payments"
                                        // has been read as an array. A reply without that key
                                        // throws before the delete and leaves the existing rows
                                        // untouched.
                                        new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
                                        for (int i = 0; i < payments.size(); i++) {
                                            JsonElement singlePayment = payments.get(i);
                                            String dateStr = singlePayment.getAsJsonObject().get("date").getAsString();
                                            // Parsed in the device's default time zone and stored
                                            // as epoch milliseconds.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date convertedDate = format.parse(dateStr);
                                            PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                                            paymentsInOrders.setCloud_id(singlePayment.getAsJsonObject().get("id").getAsLong());
                                            paymentsInOrders.setDate(convertedDate.getTime());
                                            // Looked up by cloud id. The link is null when that
                                            // payment option or currency has not been synced
                                            // locally.
                                            paymentsInOrders.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", singlePayment.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
                                            paymentsInOrders.setOrder(order);
                                            paymentsInOrders.setAmount(singlePayment.getAsJsonObject().get("amount").getAsDouble());
                                            paymentsInOrders.setReceivedAmount(singlePayment.getAsJsonObject().get("amount_received").getAsDouble());
                                            paymentsInOrders.setTipAmount(singlePayment.getAsJsonObject().get("amount_tip").getAsDouble());
                                            paymentsInOrders.setCurrency(new Select().from(ExchangeRates.class).where("cloudId = ?", singlePayment.getAsJsonObject().get("currency_id").getAsLong()).executeSingle());
                                            paymentsInOrders.setBatch_number(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("batch_number"), ""));
                                            paymentsInOrders.setTransaction_id(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("transaction_id"), ""));
                                            paymentsInOrders.setTerminal_id(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("terminal_id"), ""));
                                            paymentsInOrders.setCard_type(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("card_type"), ""));
                                            paymentsInOrders.setCard_number(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("card_number"), ""));
                                            paymentsInOrders.setAid_identifier(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("aid_identifier"), ""));
                                            paymentsInOrders.setAuthorization_code(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("authorization_code"), ""));
                                            paymentsInOrders.setPresentationMode(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("presentation_mode"), ""));
                                            paymentsInOrders.setSequenceNumber(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("sequence_number"), ""));
                                            paymentsInOrders.setMerchantId(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("merchant_id"), ""));
                                            paymentsInOrders.setTransactionType(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("transaction_type"), ""));
                                            paymentsInOrders.setRequest(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("request"), ""));
                                            paymentsInOrders.setResponse(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("response"), ""));
                                            // reversal must be present. Only the value 1 counts as
                                            // a reversal.
                                            paymentsInOrders.setReversal(singlePayment.getAsJsonObject().get("reversal").getAsInt() == 1);
                                            paymentsInOrders.setStatusCode(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("status_code"), ""));
                                            paymentsInOrders.setPrintText(JsonUtils.ifNullString(singlePayment.getAsJsonObject().get("print_text"), ""));
                                            paymentsInOrders.save();
                                        }
                                    } catch (Exception e) {
                                        // payments are optional - ignore
                                    }

                                    // This sits outside the inner try blocks. A reply without data
                                    // or id lands in the outer catch and re-queues the order, but
                                    // the stock and payment changes above are already saved.
                                    order.setCloudId(data.get("id").getAsLong());

                                    // A JSON null makes getAsString throw
                                    // UnsupportedOperationException, while a missing key gives a
                                    // NullPointerException. Both fall back to an empty string.
                                    try {
                                        order.setInvoiceId(data.get("invoice_id").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        order.setInvoiceId("");
                                    }

                                    try {
                                        order.setFiskalyQRCode(obj.get("fiskaly").getAsJsonObject().get("qr_code").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        order.setFiskalyQRCode("");
                                    }

                                    try {
                                        order.setFiskalyStatus(obj.get("fiskaly").getAsJsonObject().get("status").getAsString());
                                    } catch (UnsupportedOperationException | NullPointerException e) {
                                        // Without a status the order is stored as "UNREGISTERED",
                                        // not as an empty string.
                                        order.setFiskalyStatus("UNREGISTERED");
                                    }

                                    try {
                                        order.setUuid(data.get("uuid").getAsString());
                                    } catch (NullPointerException e) {
                                        order.setUuid("");
                                    }

                                    order.setNeed_send_to_bo(false);
                                    order.save();
                                    break;
                                case 1:
                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    onExecuteListner.SendMessage(obj.get("msg").getAsString());
                                    break;
                                // err 2 changes only the status and leaves need_send_to_bo as it
                                // was. Any err outside 0 to 3 changes nothing inside this switch.
                                case 2:
                                    order.setStatus(99);
                                    order.save();
                                    break;
                                case 3:
                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    break;
                            }
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Sentry.captureException(e);
                            order.setNeed_send_to_bo(true);
                            order.save();
                        }
                    } else {
                        order.setNeed_send_to_bo(true);
                        order.save();
                    }
                }

                // CancalInvoice(true) is sent only when activity equals "TransactionActivity". It
                // fires for every HTTP response, including 401 and error replies.
                switch (activity) {
                    case "TransactionActivity":
                        onExecuteListner.CancalInvoice(true);
                        break;
                }

                order.save();
                // Every HTTP response ends here, whether or not the order was accepted.
                onExecuteListner.FinishTransaction(order);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                SentryLogcatAdapter.e("RESTAPI FAILURE", e.getMessage());
                Sentry.captureException(e);
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                order.setNeed_send_to_bo(true);
                order.setLocked(false);
                order.save();
                onExecuteListner.FinishTransaction(order);
                call.cancel();
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    private void sendItemToBO(Items item, JsonObject jsonOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        Call<JsonObject> call;
        // A cloud_id of 0 means the item has never reached the back office, so it is created.
        // Otherwise it is updated under its cloud id.
        if (item.getCloud_id() == 0) {
            call = api.createItem(auth_token, device_id, jsonOrder);
        } else {
            call = api.updateItem(auth_token, device_id, jsonOrder, item.getCloud_id());
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();

                // a missing body is treated like an error response
                switch (obj == null ? -1 : obj.get("err").getAsInt()) {
                    // Only a successful reply stores the cloud id and re-saves the item from the
                    // returned data.
                    case 0:
                        item.setCloud_id(obj.get("id").getAsLong());
                        item.synced();
                        item.setLocked(false);
                        item.save();
                        saveItemByJson(obj.get("data").getAsJsonObject());
                        break;
                }

                // This runs for every response, so a successful item is saved twice and always
                // ends unlocked.
                item.setLocked(false);
                item.save();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                item.setLocked(false);
                item.save();
                call.cancel();
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
            }
        });
    }

    private void syncPrinterWithBo(Printers printer, JsonObject jsonPrinter) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");

        Call<JsonObject> call = api.addPrinter(auth_token, device_id, jsonPrinter);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();
                android.util.Log.d("PrinterSync", "Response: " + obj);

                // A null body throws a NullPointerException here and returns through the catch
                // below, so FinishOrder is not called.
                try {
                    switch (obj.get("err").getAsInt()) {
                        case 0:
                            printer.setCloud_id(obj.get("id").getAsLong());
                            printer.save();
                            android.util.Log.d("PrinterSync",
                                "Saved cloud_id=" + printer.getCloud_id());
                            break;
                        // A non-zero err shows a message, but FinishOrder is still called after
                        // the switch.
                        default:
                            SentryLogcatAdapter.w("PrinterSync", "API error: " + obj);
                            onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    SentryLogcatAdapter.e("PrinterSync", "Parse error", e);
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                } catch (NullPointerException e) {
                    SentryLogcatAdapter.e("PrinterSync", "Null response", e);
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                }

                onExecuteListner.FinishOrder(null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                SentryLogcatAdapter.e("PrinterSync", "Failed", e);
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                }
                onExecuteListner.FinishOrder(null);
                call.cancel();
            }
        });
    }

    /**
     * Throws JSONException when getEETdata() has no id_pokl.
     */
    public void prepareEETData(Orders order) throws JSONException {
        // On Android, five Z letters print the zone offset with a colon, e.g. +01:00.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        String dat_trzby = df.format(order.getDate_of_paid());

        JSONObject eet_data = getEETdata();

        JsonObject eet = new JsonObject();
        eet.addProperty("celk_trzba", order.getCostTotal());
        eet.addProperty("id_pokl", eet_data.getString("id_pokl"));
        eet.addProperty("porad_cis", order.getInvoiceId());
        eet.addProperty("dat_trzby", dat_trzby);
        eet.addProperty("uuid_zpravy", java.util.UUID.randomUUID().toString());
        // This is the inverse of the stored flag, so it is true only until some earlier reply has
        // set eet_sent_once.
        eet.addProperty("prvni_zaslani", !order.getEet_sent_once());

        // Sums the final prices of this order's lines whose item has liability_tender 2. This runs
        // one query per such item, for every order.
        List<Items> itemsWithEET = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
        Double EETTaxD = 0.0;
        for (Items item : itemsWithEET) {
            List<ItemsInOrder> x = new Select().from(ItemsInOrder.class).where("item = ?", item.getId()).where("orders = ?", order.getId()).execute();
            for (ItemsInOrder a : x) {
                EETTaxD += a.getFinalPrice();
            }
        }
        // The key is only added for a positive sum, so zero is omitted rather than sent as 0.
        if (EETTaxD > 0) {
            eet.addProperty("urceno_cerp_zuct", EETTaxD);
        }

        Double EETaxS = 0.0;
        // Sums the amounts of this order's payments whose payment column is 7. As above, the key
        // is omitted unless the sum is positive.
        List<PaymentsInOrders> paymentsInOrdersList = new Select().from(PaymentsInOrders.class).where("payment = ?", 7).where("orders = ?", order.getId()).execute();
        for (PaymentsInOrders paymentsInOrders : paymentsInOrdersList) {
            EETaxS += paymentsInOrders.getAmount();
        }
        if (EETaxS > 0) {
            eet.addProperty("cerp_zuct", EETaxS);
        }

        JsonObject resultEET = new JsonObject();
        resultEET.add("eet", eet);

        // When the back office is marked offline, nothing is sent and eetDispatched is not
        // touched. The order is handed back unchanged, with need_send_to_eet still as it was.
        if (((((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")))) {
            sendToEET(order, resultEET);
        } else {
            onExecuteListner.UpdateOrder(order);
        }
    }

    public static boolean wasEetDispatched(Long orderId) {
        // A null id is never reported as dispatched.
        return orderId != null && eetDispatched.contains(orderId);
    }

    public void sendToEET(Orders order, JsonObject jsonOrder) {
        WelrarioAPI api = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos-backend.example/");
        Call<JsonObject> call = api.sendToEET(auth_token, device_id, jsonOrder);
        // The id is marked before the call is enqueued, so wasEetDispatched already returns true
        // while the request is in flight, and still does after a failure.
        eetDispatched.add(order.getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                JsonObject obj = response.body();
                if (obj == null) {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                    onExecuteListner.UpdateOrder(order);
                    return;
                }
                int err = optInt(obj, "err", 1);
                // Every parsed reply except err 2 sets eet_sent_once. That includes a missing or
                // non-numeric err, which defaults to 1. The next prepareEETData for this order
                // then sends prvni_zaslani as false.
                if (err != 2) {
                    order.setEet_sent_once(true);
                }
                if (err == 0) {
                    order.setNeed_send_to_bo(true);
                    order.setNeed_send_to_eet(false);
                    // dat_prij arrives in seconds and is stored in milliseconds, e.g. 12 becomes
                    // 12000.
                    order.setEet_date(optLong(obj, "dat_prij") * 1000L);
                    order.setId_pokl(optString(obj, "id_pokl"));
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                } else if (err == 2) {
                    order.setNeed_send_to_bo(true);
                    order.setNeed_send_to_eet(false);
                    order.save();
                    onExecuteListner.SendMessage(optString(obj, "msg"));
                    onExecuteListner.UpdateOrder(order);
                } else {
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                Sentry.captureException(e);
                if (e instanceof SocketTimeoutException) {
                    onExecuteListner.SendMessage("Connection timed out. Please check your network or try again.");
                } else {
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                }
                ((MyApplication) (context.getApplicationContext())).setBackoffice_online(false);
                onExecuteListner.UpdateOrder(order);
                call.cancel();
            }
        });
    }
}
