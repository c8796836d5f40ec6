package cz.welrario.pos;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.epson.eposprint.EposException;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.translate.Localization;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 *
 * Třída obsahuje všechny potřebné funkce aby se nemusely přepisovat
 *
 */
public class Base extends AppCompatActivity   {

    protected LoadingDialog pDialog;
    /**
     * These are plain mutable statics, not constants. STATUS_PRINTED_INVOICE_ERROR and
     * STATUS_ORDER share the value 2 but mean different things: one is a feed-paper result code,
     * the other a status filter sent with the order request.
     */
    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_ORDER = 2;
    public static int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    /**
     * Print tasks cast this to MainBackofficeActivity to reach the invoice printer. It must be
     * that activity whenever one of them runs.
     */
    private Context context;
    /**
     * Shared by every task of every Base instance. Each print task clears and refills it from
     * getAllPINO before iterating, so its contents are only the items of the order most recently
     * loaded.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice;
    static {
        dataItemsInInvoice  = new ArrayList<>();
    }

    BaseInterface onExecuteListner;

    public interface BaseInterfaceCheckOrders{
        void SyncWithBackoffice(boolean sync);
    }

    public interface BaseInterface{
        void FinishOrder(Object object);
        void TransactionNotSend(Object object, String message);
        void FinishTransaction(Object object);
        void OrderPrinted(Orders pints, int i, String s);
        void CancalInvoice(boolean fromTicketHandsFree);
        void UpdateOrder(Orders o);
        void ReorderItem();
        void UpdateCustomer(Customers customer);
        void SendMessage(String msg);
        void FinishEET(Orders order);
    }

    /**
     * Tiskneme účtenku --> kontrolní účtenka
     */
    class PrintCheck extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintCheck(Orders o) {
            this.order = o;
        }

        protected void onPreExecute() {
            if(isNotFastCharge()) {
                //this means that it is not the "rychla platba"
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {

            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());

            long timeStamp = this.order.getDate_of_last_changed();
            Date date = new Date(timeStamp);
            // SimpleDateFormat uses the device's default locale and time zone. The date comes from
            // the order's last change, not from the time of printing.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateCreate = dateFormat.format(date);

            dataItemsInInvoice.clear();
            //select products from each order, add them to list, and print that list
            for(ItemsInOrder pino:getAllPINO(this.order)){
                dataItemsInInvoice.add(pino);
            }

            // A missing printer and a cloud printer both end with 0, which shows the same
            // PrinterIsNotSet message as a print failure.
            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    // Connect only when not already connected. A failed connect throws
                    // PrinterHelperException, which is caught below and turns into 0.
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    /* Header Logo */
                    printerHelper.printStoreLogo();

                    /* Store Info */
                    printerHelper.setLargeFont();
                    printerHelper.addText(localization.getModel().getCheckBill() + "\n");

                    printerHelper.setNormalFont();
                    printerHelper.addLineDash();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();

                    printerHelper.setLeftAlign();
                    printerHelper.addText(dateCreate + "\n");

                    printerHelper.setCenterAlign();
                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addItem(element, getBasedCurrency(), isAllowPrintNoteToReceipt(), localization, getBase().isReceiptFullName());
                        }
                    }

                    //discount can be given for the whole ticket
                    printerHelper.addOrderDiscount(this.order);
                    printerHelper.addOrderTotal(localization, getCurrencyMode(), this.order);

                    //Show tax recapitulation only if user is vat payer or the order has tax
                    if(getBase().isVatPayer() || order.hasTax()){
                        printerHelper.addTaxRecapitulation(this.order, localization);
                    }

                    //bill label with the order name
                    printerHelper.addText(localization.getModel().getBill()+": " + this.order.getName() + "\n");

                    //Server name, cashier name...
                    printerHelper.addEmployeeInfo(localization.getModel().getServedBy(),this.order);

                    printerHelper.addFooterText();

                    //add powered-by info
                    printerHelper.addPoweredBy(localization);

                    printerHelper.addFooterImage();

                    // End, cut, send and finish must stay in this order. Adding text after print()
                    // is not part of this job.
                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException | IOException | PrinterHelperException exception) {
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        /**
         * Any 0 means either no usable printer or a failed print. The notification uses id 11,
         * which PrintCheckShort shares. dismiss() runs even when the fast-charge path never showed
         * the dialog.
         */
        protected void onPostExecute(Integer i) {
            if(i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();
        }
    }

    /**
     * Aktualizace primary klíče po uložení objednávky na BackOffice
     */
    class ObtainOrderKitchenId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderKitchenId(Orders order) {
            super();
            this.order = order;
        }

        /**
         * getId() must be non-null here, since intValue() is called on it to key the status
         * display.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(this.order.getId().intValue(), STATUS_NOTIFICATION_GET_ORDER_ID, "Účtenka " + order.getUuid());
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            // Online means obtainOrderKitchenId; offline goes through notObtainKitchenId instead.
            if(((MyApplication)context.getApplicationContext()).isBackoffice_online(null,"")) {
                //BackOffice je online
                obtainOrderKitchenId(order);
            } else {
                //BackOffice je offline
                notObtainKitchenId(order);
            }
            // Returning null is only possible because onPostExecute never reads the value.
            return null;
        }

        protected void onPostExecute(Integer i) {
        }
    }

    class ObtainOrderBarId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderBarId(Orders order) {
            super();
            this.order = order;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ((MyApplication) context.getApplicationContext()).showStatus(this.order.getId().intValue(), STATUS_NOTIFICATION_GET_ORDER_ID, "Účtenka " + order.getUuid());
        }

        /**
         * Works on the constructor's order. The arguments passed to execute() are not read.
         */
        @Override
        protected Integer doInBackground(Orders... orders) {
            // Online means obtainOrderBarId; offline goes through notObtainBarId.
            if(((MyApplication)context.getApplicationContext()).isBackoffice_online(null,"")) {
                //BackOffice je online
                obtainOrderBarId(order);
            } else {
                notObtainBarId(order);
            }
            // Returning null is only possible because onPostExecute does nothing with it.
            return null;
        }

        protected void onPostExecute(Integer i) {
        }
    }

    class PrintCheckShort extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintCheckShort(Orders o) {
            super();
            order = o;
        }

        protected void onPreExecute() {
            if(isNotFastCharge()) {
                //this means that it is not the "rychla platba"
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {
            // Running sum of amount × price over the item lines only; the order discount is not
            // subtracted. Example: 2 × 35.5 plus 1 × 20 gives 91.0. It is printed as a raw double,
            // with no rounding.
            double price = 0.0;

            dataItemsInInvoice.clear();
            //select products from each order, add them to list, and print that list
            for(ItemsInOrder pino:getAllPINO(order)){
                dataItemsInInvoice.add(pino);
            }

            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    printerHelper.addText("\n\n");
                    printerHelper.setLargeFont();
                    printerHelper.setLeftAlign();
                    // Prints the current device time, unlike the full check, which uses the
                    // order's last-change time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    String time = dateFormat.format(new Date());
                    printerHelper.addText(context.getResources().getString(R.string.OrderTicket) + ": " + order.getName() + "\n");
                    printerHelper.addText(context.getResources().getString(R.string.OrderTime) + ": " + time + "\n");

                    if (order.getCustomer() != null) {
                        printerHelper.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
                    }

                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addText(element.getAmount() + "x " + element.getName() + "\n");
                            price = (price+element.getAmount()*element.getPrice());

                            // Only non-null notes get their own indented line under the item.
                            if(element.getNote() != null){
                                printerHelper.addText(" \t \t "+ element.getNote()+"\n");
                            }
                        }
                    }

                    printerHelper.setNormalFont();

                    // The price line appears only when isActivePriceOfOrderOnTicket() is true;
                    // otherwise the sum is computed and dropped.
                    if(isActivePriceOfOrderOnTicket()) {
                        printerHelper.addText("Cena objednávky: " +price+" "+ getCurrencyMode().getCurrency_symbol() + "\n");
                    }

                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException exception) {
                    return 0;
                }catch (IOException exception){
                    return 0;
                }catch (PrinterHelperException exception){
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onPostExecute(Integer i) {
            if(i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();
        }
    }

    /**
     * Tiskne skladový doklad (odpis, naskladnění, inventura)
     */
    class PrintDeprecated extends AsyncTask<Long, String, Integer> {
        Orders order;
        public PrintDeprecated(Orders o) {
            this.order = o;
        }

        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.PrintStock));
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(12, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintStock), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {

            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());

            long timeStamp = this.order.getDate_of_last_changed();
            Date date = new Date(timeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateCreate = dateFormat.format(date);

            dataItemsInInvoice.clear();

            for(ItemsInOrder pino:getAllPINO(this.order)){
                dataItemsInInvoice.add(pino);
            }

            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();
            if(printerHelper != null && !printerHelper.isCloud()){
                try {
                    if (!printerHelper.isConnect()) {
                        printerHelper.connect();
                    }

                    Iterator itr = dataItemsInInvoice.iterator();

                    printerHelper.startPrintPrinter();

                    printerHelper.setLargeFont();

                    // Only statuses 10, 11 and 12 get a title line. Any other status prints the
                    // receipt with no title.
                    switch(order.getStatus()) {
                        case 11 : printerHelper.addText("Naskladnění\n"); break;
                        case 10 : printerHelper.addText("Odpis\n"); break;
                        case 12 : printerHelper.addText("Inventura\n"); break;
                    }

                    printerHelper.setNormalFont();
                    printerHelper.addLineDash();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();

                    printerHelper.setLeftAlign();

                    printerHelper.addText(dateCreate+"\n");

                    printerHelper.setCenterAlign();
                    printerHelper.addLineDash();

                    printerHelper.setLeftAlign();

                    /* Items */
                    if(itr != null){
                        while (itr.hasNext()) {
                            ItemsInOrder element = (ItemsInOrder) itr.next();
                            printerHelper.addItemWithNote(element, localization);
                        }
                    }

                    printerHelper.addOrderDiscount(this.order);
                    printerHelper.addOrderTotal(localization, getBasedCurrency(), this.order);

                    printerHelper.addEmployeeInfo(localization.getModel().getServedBy(),this.order);

                    // Status 12 gets an extra closing line asking the user to finish the inventory
                    // in Backoffice.
                    if(order.getStatus() == 12){
                        printerHelper.addText("Dokončete inventuru v Backoffice\n");
                    }

                    printerHelper.endPaper();
                    printerHelper.cutPaper();
                    printerHelper.print(null);
                    printerHelper.finishPrintPrinter();

                } catch (EposException exception) {
                    exception.printStackTrace();
                    return 0;
                }catch (IOException exception){
                    exception.printStackTrace();
                    return 0;
                }catch (PrinterHelperException exception){
                    exception.printStackTrace();
                    return 0;
                }
            } else {
                return 0;
            }
            return 1;
        }

        protected void onPostExecute(Integer i) {
            if (i == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(12);
            pDialog.dismiss();
        }
    }

    class PrintFeedPaper extends AsyncTask<Long, String, Integer> {
        boolean header;
        int lines;
        public PrintFeedPaper(boolean header, int radky) {
            this.header = header;
            this.lines = radky;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(Long... dataSal) {
            PrintersHelper printerHelper = ((MainBackofficeActivity)context).getPrinterForInvoice();

            // Returns the STATUS_PRINTED_INVOICE_* codes rather than 0 and 1. onPostExecute
            // ignores them.
            if(printerHelper == null)
                return STATUS_PRINTED_INVOICE_ERROR;

            // connect() sits outside the main try block, so its PrinterHelperException needs its
            // own catch here.
            if (!printerHelper.isConnect()) {
                try {
                    printerHelper.connect();
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            }

            Iterator itr = dataItemsInInvoice.iterator();

            try {
                printerHelper.startPrintPrinter();

                // The header adds the logo and store header only. No title, date or items are
                // printed.
                if(header){
                    Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());
                    printerHelper.printStoreLogo();
                    printerHelper.setNormalFont();
                    printerHelper.addStoreHeader(localization);
                    printerHelper.printStoreHeaderText();
                }

                // A lines value of zero or less prints no blank lines, but the paper is still
                // ended and cut.
                for(int i=0; i<lines; i++){
                    printerHelper.newline();
                }

                printerHelper.endPaper();
                printerHelper.cutPaper();
                printerHelper.print(null);
                printerHelper.finishPrintPrinter();

            } catch (EposException exception) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }catch (IOException exception){
                return STATUS_PRINTED_INVOICE_ERROR;
            }catch (PrinterHelperException exception){
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            return STATUS_PRINTED_INVOICE_DONE;
        }

        protected void onPostExecute(Integer check) {
        }
    }

    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(3, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.DownloadOrders), "");
            super.onPreExecute();
        }

        protected Integer doInBackground(String... params) {
            JsonObject json = new JsonObject();
            // The request body is {"status": 2}, taken from STATUS_ORDER.
            json.addProperty("status", STATUS_ORDER);
            getOrders(json);
            // The return value is always 0 and is not checked. onPostExecute only clears
            // notification id 3.
            return 0;
        }

        protected void onPostExecute(Integer i) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(3);
        }

    }
}
