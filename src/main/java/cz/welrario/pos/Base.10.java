package cz.welrario.pos;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import io.sentry.Sentry;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Base extends AppCompatActivity {
    /**
     * Both invoice codes share values with the kitchen codes (2 with ERROR, 3 with CLOUD), so a
     * listener cannot tell from the value alone which printer the result came from.
     */
    public static int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    public static int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;
    public static int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    public static int STATUS_NOTIFICATION_GET_KITCHEN = 5;

    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;

    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    protected LoadingDialog pDialog;
    Map<String, String> data = new HashMap<>();

    BaseInterface onExecuteListner;
    private Context context;

    /**
     * Prints an order's pending items on the kitchen printer, optionally copies them to the
     * invoice printer, then clears what was sent. The number given here becomes the ticket number
     * on the slip and is stored on the order.
     */
    class PrintToKitchenAsync extends AsyncTask<Orders, String,  Integer> {
        private final Orders order;
        private final int number;

        public PrintToKitchenAsync(Orders order, int i) {
            this.order = order;
            this.number = i;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            // getId is unboxed to long and then narrowed to int so it can serve as the
            // notification id.
            global.showStatus((int)(long)order.getId(), STATUS_NOTIFICATION_GET_KITCHEN, "Účtenka " + order.getUuid());

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... url) {
            // This local list shadows the static one, so each task keeps its own items.
            ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
            dataItemsInInvoice.clear();

            // Only top-level items are loaded here; their dependent items are loaded per item in
            // printData.
            List<ItemsInOrder> items =
                    new Select().from(ItemsInOrder.class).where("orders = ?",order.getId()).where("dependent_item IS NULL").execute();


            for (ItemsInOrder item : items) {
                // A nonzero shipping quantity means part of the item is still waiting to be sent;
                // only items assigned to printer 1 qualify.
                if (item.getShippingToPrinter() != 0 && item.getPrinter() == 1) {
                    dataItemsInInvoice.add(item);
                }
            }

            if (dataItemsInInvoice.size() > 0) {
                PrintersHelper printer = ((MainBackofficeActivity) context).getPrinterForKitchen();

                if (printer == null) {
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }

                // Returns before anything is printed, so the pending quantities stay set.
                if (printer.isCloud()) {
                    return STATUS_PRINTED_TO_KITCHEN_CLOUD;
                }


                try {
                    printData(printer, dataItemsInInvoice, 1);

                    try {
                        // The pause setting is in seconds; a value of 2 waits 2000 ms before the
                        // next job.
                        Thread.sleep(getBase().getPrintSleepTime() * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // The kitchen ticket has already printed by this point. The early returns
                    // below skip the clearing of pending quantities further down.
                    if(isAllowCopyBon()) {
                        PrintersHelper printerForInvoice = ((MainBackofficeActivity)context).getPrinterForInvoice();

                        if (printerForInvoice == null) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }

                        if (printerForInvoice.isCloud()) {
                            return STATUS_PRINTED_INVOICE_CLOUD;
                        }

                        printData(printerForInvoice, dataItemsInInvoice, 1);

                        try {
                            Thread.sleep(getBase().getPrintSleepTime() * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Quantities are cleared only after every print call has returned without an
                    // exception. A failure above leaves them set, so those items are picked up
                    // again on the next run.
                    for (ItemsInOrder item : dataItemsInInvoice) {
                        item.setShippingToPrinter(0);
                        item.save();
                    }

                    // The ticket number is kept in the shopid field.
                    order.setShopid(number);
                    order.save();

                    return STATUS_PRINTED_TO_KITCHEN_DONE;

                } catch (PrinterHelperException e) {
                      return STATUS_PRINTED_TO_KITCHEN_ERROR;
                } catch (EposException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }
            } else {
                return STATUS_PRINTED_TO_KITCHEN_NOINIT;
            }
        }

        /**
         * Each call to addText or a style setter appends to the current job. The job is printed
         * only at print and finished at finishPrintPrinter.
         */
        protected void printData(PrintersHelper printer, ArrayList<ItemsInOrder> data, int localPrinter) throws EposException, PrinterHelperException, IOException {
            printer.startPrintPrinter();

            printer.addText("\n\n\n\n");

            printer.setExtraLargeFont();
            printer.setCenterAlign();
            // The header shows the table name only when the setting is on and the order has a
            // table. Otherwise it shows the ticket number.
            if(getBase().printLastOrderNumberOnReceipt() && order.getTable() != null) {
                printer.setReverseBg();
                printer.addText(" #" + order.getTable().getName() + " ");
                printer.addText("\n\n");
                printer.setResetBg();
            } else {
                printer.setReverseBg();
                printer.addText(" #" + String.valueOf(number) + " ");
                printer.addText("\n\n");
                printer.setResetBg();
            }



            printer.setLargeFont();
            printer.setLeftAlign();

            SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM yyyy");

            // Title
            printer.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            // Date of order
            printer.addText(context.getResources().getString(R.string.OrderTime) + ": " + format.format(new Date()) + "\n");

            // Employee
            if(order.getEmployee() != null) {
                printer.addText(context.getResources().getString(R.string.servedBy) + ": " + order.getEmployee().getFirstname() + "\n");
            }

            // Customer
            if(order.getCustomer() != null) {
                printer.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }

            // Desk
            if(order.getTable() != null) {
                printer.addText(context.getResources().getString(R.string.Table) + ": " + order.getTable().getName() + "\n");
            }

            printer.addLineDash();


            // Items
            printer.setLeftAlign();

            double totalPrice = 0;

            for (ItemsInOrder item : data) {
                // "#.##" prints up to two decimals and drops trailing zeros, so 1.5 prints as
                // "1.5" and 2 prints as "2".
                printer.addText(new DecimalFormat("#.##").format(item.getShippingToPrinter()) + " x \t" + item.getPrintName() + "\n");
                // The total counts only the quantity being sent now, for example 2 × 45 = 90, not
                // the whole order.
                totalPrice += (item.getShippingToPrinter() * item.getPrice());

                if(item.getPosNote(true) != null && !item.getPosNote(true).isEmpty()) {
                    printer.addText(" \t" + item.getPosNote(true) + "\n");
                }

                List<ItemsInOrder> dependentItems =
                        new Select().from(ItemsInOrder.class).where("dependent_item = ?", item.getId()).execute();


                for (ItemsInOrder dependentItem : dependentItems) {
                    // Dependent items are filtered by the printer number passed in. Their quantity
                    // is printed without the "#.##" formatting.
                    if (dependentItem.getShippingToPrinter() != 0 && dependentItem.getPrinter() == localPrinter) {
                        printer.addText(" \t" + dependentItem.getShippingToPrinter() + " x " + dependentItem.getPrintName() + "\n");
                        totalPrice += (dependentItem.getShippingToPrinter() * dependentItem.getPrice());

                        if(dependentItem.getPosNote(true) != null && !dependentItem.getPosNote(true).isEmpty()) {
                            printer.addText(" \t" + dependentItem.getPosNote(true) + "\n");
                        }
                    }
                }

                printer.setLeftAlign();
            }

            printer.setNormalFont();

            if(isActivePriceOfOrderOnTicket()) {
                // The total is appended as a raw double with no rounding applied.
                printer.addText(
                        "Cena objednávky: " +
                                totalPrice + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            printer.endPaper();
            printer.cutPaper();
            printer.print(null);

            printer.finishPrintPrinter();

            // A failure reported after finishing is turned into an IOException, so the caller
            // returns ERROR and keeps the pending quantities.
            if (printer.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread; onExecuteListner must be set before the task is executed.
            onExecuteListner.OrderPrinted(order, result, null);

        }
    }

    class sendItemToBoExecute extends AsyncTask<Long, String,  String> {
        private final Items item;

        public sendItemToBoExecute(Items item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            try {
                // The lock is saved before sending, so any later run skips an item that is already
                // locked.
                if (!item.isLocked()) {
                    item.setLocked(true);
                    item.save();

                    final JsonObject body = new JsonObject();
                    body.addProperty("name", item.getName());
                    body.addProperty("ean_code", item.getBarcode());
                    // A null price is sent as an empty string.
                    body.addProperty("price", (item.getPrice() == null) ? "" : item.getPrice().toString());
                    body.addProperty("size", item.getSize());
                    body.addProperty("item_id", item.getSku());
                    body.addProperty("tax_id", item.getTax().getCloudId());
                    body.addProperty("unit_name", item.getUnit());
                    body.addProperty("weigh", item.isWeigh());

                    sendItemToBO(item, body);
                }
            } catch (SQLiteException ignore) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
        }
    }

    /**
     * Notification id 7 is also used by sendDeprecationToBo, so whichever task finishes first
     * removes the icon.
     */
    class sendDepositToBo extends AsyncTask<Long, String,  String> {
        private final Deposit deposit;

        public sendDepositToBo(Deposit deposit) {
            this.deposit = deposit;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.showNotificationIcon(7, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SavingInBackoffice), "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            dataItemsInInvoice.clear();

            List<DepositElement> allDeposits =
                    new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute();

            JSONObject orderItems    = new JSONObject();
            JSONObject orderInfo     = new JSONObject();
            JSONArray itemsArray = new JSONArray();

            try {
                orderInfo.put("type", deposit.getDepositType());
                // employee_id is null when nobody is logged in. The context must be a
                // MainBackofficeActivity, or the cast throws.
                orderInfo.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                orderInfo.put("name", deposit.getNote());
            } catch (JSONException ignore) { }

            // Elements that fail to serialize are skipped
            for (DepositElement engine : allDeposits) {
                try {
                    JSONObject details = new JSONObject();

                    details.put("id", engine.getElement().getCloudId());
                    details.put("note", engine.getNote());
                    details.put("quantity", engine.getAmount());
                    details.put("employee_id", ((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null);
                    itemsArray.put(details);
                } catch (JSONException ignore) { }
            }

            // The deposit is marked as pending before the request is made, so the mark stays if
            // the send never completes.
            deposit.setNeedSendToBo(true);
            deposit.save();

            final JsonObject body = new JsonObject();
            // Both parts are sent as JSON text inside string properties, not as nested objects.
            body.addProperty("deposits", itemsArray.toString());
            body.addProperty("info", orderInfo.toString());


            sendDepositToBoRetrofit(deposit, body);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.cancelNotificationIcon(7);
        }
    }

    class sendDeprecationToBo extends AsyncTask<Long, String,  String> {
        private final Orders order;

        public sendDeprecationToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.showNotificationIcon(7, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SavingInBackoffice), "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... url) {
            // The creation time is replaced with the current time and stored by the save below.
            order.setDate_of_created(System.currentTimeMillis());
            dataItemsInInvoice.clear();
            List<ItemsInOrder> items =
                    new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();

            JSONObject orderItems    = new JSONObject();
            JSONObject orderInfo     = new JSONObject();
            JSONArray itemsArray = new JSONArray();

            try {
                orderInfo.put("type", order.getStatus());
                try {
                    // A context that is not a MainBackofficeActivity leaves employee_id out
                    // instead of failing.
                    orderInfo.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                } catch (ClassCastException ignore) {

                }
                orderInfo.put("name", order.getRealName());
            } catch (JSONException ignore) { }

            for (ItemsInOrder engine : items) {
                try {
                    JSONObject details = new JSONObject();

                    // org.json removes a key when given null, so an element without an item has no
                    // "id" key at all.
                    details.put("id", (engine.getItem() != null) ? engine.getItem().getCloud_id() : null);
                    details.put("note", engine.getNote());
                    details.put("quantity", engine.getAmount());
                    try {
                        details.put("employee_id", (((MainBackofficeActivity)context).getLoggedEmployee() != null ? ((MainBackofficeActivity)context).getLoggedEmployee().getCloudId() : null));
                    } catch (ClassCastException ignore) {

                    }

                    itemsArray.put(details);
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // The order is kept out of the EET send and queued for the backoffice.
            order.setNeed_send_to_eet(false);
            order.setNeed_send_to_bo(true);
            order.save();

            final JsonObject body = new JsonObject();
            body.addProperty("deposits", itemsArray.toString());
            body.addProperty("info", orderInfo.toString());

            sendDeprecationToBoRetrofit(order, body);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyApplication global = ((MyApplication)context.getApplicationContext());
            global.cancelNotificationIcon(7);
        }
    }

    /**
     * Uploads EET settings behind the loading dialog; the result is always 0.
     */
    class editEETASync extends AsyncTask<Orders, String,  Integer> {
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
        protected Integer doInBackground(Orders... url) {
            addEETRetrofit(data);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            pDialog.dismiss();
        }
    }

    public interface ShiftInterface {
        void InitShift();
    }
}
