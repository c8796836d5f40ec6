package cz.welrario.pos;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.translate.Localization;

import io.sentry.SentryLevel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;

/**
 * The print tasks below cast context to MainBackofficeActivity and its application context to
 * MyApplication, so both must hold before any task runs.
 */
public class Base extends AppCompatActivity {
    private Context context;

    /**
     * Callers compare these status codes by value, so they must stay distinct. Invoice and bar
     * tasks share the ERROR codes with onPostExecute checks.
     */
    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;
    public static int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static int STATUS_NOTIFICATION_GET_BAR = 9;
    public static int STATUS_PRINTED_TO_BAR_DONE = 5;
    public static int STATUS_PRINTED_TO_BAR_ERROR = 6;
    public static int STATUS_PRINTED_TO_BAR_CLOUD = 7;
    public static int STATUS_PRINTED_TO_BAR_NOINIT = 8;

    /**
     * Must be set before a PrintInvoiceAsync (unless onlyPrint) or a PrintToBarAsync finishes,
     * because their onPostExecute calls it without a null check.
     */
    BaseInterface onExecuteListner;

    /**
     * Static, so every PrintInvoiceAsync fills the same list. It is cleared at the start of each
     * invoice task and then holds only that order's items.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<ItemsInOrder>();

    /**
     * Prints free text on the invoice printer from MyApplication. Every failure, including any
     * unexpected exception, maps to STATUS_PRINTED_INVOICE_ERROR, and onPostExecute ignores the
     * result.
     */
    class PrintText extends AsyncTask<Long, String, Integer> {
        String text;
        public PrintText(String text) {
            this.text = text;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... objects) {
            try {
                PrintersHelper p = MyApplication.getInvoicePrinter();
                if (p == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }

                if (!p.isConnect()) {
                    try {
                        p.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }
                try {
                    p.startPrintPrinter();
                    p.addText(text);
                    p.endPaper();
                    p.cutPaper();
                    p.print(null);
                    p.finishPrintPrinter();
                } catch (EposException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            } catch (Exception e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            return STATUS_PRINTED_INVOICE_DONE;
        }

        @Override
        protected void onPostExecute(Integer status) {
        }
    }

    /**
     * Prints one of three documents for an order: a simplified EET receipt, a customer order
     * ticket, or the full invoice with an optional copy. onlyPrint suppresses the copy and the
     * UpdateOrder callback.
     */
    class PrintInvoiceAsync extends AsyncTask<Long, String, Integer> {
        Orders order;
        Boolean onlyPrint;
        public PrintInvoiceAsync(Orders in_order, boolean in_onlyPrint) {
            order = in_order;
            onlyPrint = in_onlyPrint;
        }

        protected void onPreExecute() {
            MyApplication app = (MyApplication) context.getApplicationContext();
            // The order id is the notification key, and onPostExecute cancels with the same key.
            app.showStatus(order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_PRINT, "Účtenka " + order.getUuid());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... objects) {
            try {
                long unixSeconds = order.getDate_of_paid();
                // Date(long) reads the value as milliseconds since the epoch.
                Date date = new Date(unixSeconds);
                String formattedDate = new SimpleDateFormat("dd.MM yyyy HH:mm:ss").format(date);

                dataItemsInInvoice.clear();
                for (ItemsInOrder item : Base.this.getAllPINO(order)) {
                    dataItemsInInvoice.add(item);
                }

                PrintersHelper p = ((MainBackofficeActivity) context).getPrinterForInvoice();
                if (p == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }

                if (!p.isConnect()) {
                    try {
                        p.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }

                try {
                    // Either a FIK or a PKP counts as fiscal confirmation. Both getters must
                    // return non-null.
                    boolean hasFik = !order.getFik().isEmpty() || !order.getPkp().isEmpty();

                    // Branch order matters. The simplified receipt wins only when no full print is
                    // requested. If no branch matches, nothing prints but DONE is returned, so
                    // onPostExecute still clears the flags.
                    if (!order.isNeed_print() && order.getNeed_send_to_eet() && order.isEet_simplified() && hasFik) {
                        p.startPrintPrinter();
                        try {
                            p.setSimplifyData(order, Base.this.getEETdata(), formattedDate);
                        } catch (JSONException e) {
                            // Broken EET data still yields a simplified receipt without it.
                            // startPrintPrinter was already called, so the retry reuses the open
                            // job.
                            p.setSimplifyData(order, null, formattedDate);
                        }
                        p.endPaper();
                        p.cutPaper();
                        p.print(null);
                        p.finishPrintPrinter();

                        // A lost connection can surface only through this flag, not as an
                        // exception.
                        if (p.isPrintFailed()) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }

                        // print the customer order ticket after the simplified receipt
                        if (order.isNeed_print_order_ticket()) {
                            try {
                                // The sleep time is in seconds, and 1000L keeps the product a
                                // long. An interrupt is swallowed and the ticket still prints.
                                Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            printCustomerOrderTicket(p, dataItemsInInvoice, formattedDate);
                        }

                    } else if (!order.isNeed_print() && order.isNeed_print_order_ticket() ) {
                        printCustomerOrderTicket(p, dataItemsInInvoice, formattedDate);
                    } else if (order.isNeed_print()) {
                        // print main invoice
                        printData(p, dataItemsInInvoice, formattedDate);

                        // print invoice copy unless only printing
                        if (Base.this.isAllowCopyReceipt() && (!onlyPrint)) {
                            printData(p, dataItemsInInvoice, formattedDate);
                        }
                    }
                } catch (EposException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (JSONException e) {
                    io.sentry.Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    io.sentry.Sentry.captureMessage(e.getMessage(), SentryLevel.INFO);
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            } catch (Exception e) {
                io.sentry.Sentry.captureException(e);
                return STATUS_PRINTED_INVOICE_ERROR;
            }

            return STATUS_PRINTED_INVOICE_DONE;
        }

        /**
         * Builds and prints the full receipt. A failed print ends in IOException, which
         * doInBackground turns into STATUS_PRINTED_INVOICE_ERROR.
         */
        protected void printData(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, String formattedDate) throws EposException, PrinterHelperException, IOException, JSONException {
            // initial localization from app
            Localization localization = new Localization(context.getApplicationContext(), Base.this.getLanguageCode());

            Iterator<ItemsInOrder> data = dataItemsInInvoice.iterator();

            p.startPrintPrinter();

            // The header number prefers the table name. The shop id is used only when it is above
            // zero, so an order without either gets no header number.
            if (Base.this.getBase().printLastOrderNumberOnReceipt() && order.getTable() != null) {
                p.setExtraLargeFont();
                p.setCenterAlign();
                p.setReverseBg();
                p.addText(" #" + order.getTable().getName() + " ");
                p.addText("\n\n");
                p.setResetBg();
            } else if (Base.this.getBase().printLastOrderNumberOnReceipt() && order.getShopid() > 0) {
                p.setExtraLargeFont();
                p.setCenterAlign();
                p.setReverseBg();
                p.addText(" #" + String.valueOf(order.getShopid()) + " ");
                p.addText("\n\n");
                p.setResetBg();
            }

            p.printStoreLogo();

            p.setNormalFont();
            p.addStoreHeader(localization);
            p.printStoreHeaderText();

            p.setLeftAlign();
            p.addText(formattedDate + "\n");

            p.setCenterAlign();
            p.addLineDash();

            p.setLeftAlign();
            if (data != null) {
                while (data.hasNext()) {
                    p.addItem(data.next(), Base.this.getCurrencyMode(), Base.this.isAllowPrintNoteToReceipt(), localization, Base.this.getBase().isReceiptFullName());
                }
            }

            p.addOrderDiscount(order);

            p.addOrderTotal(localization, Base.this.getCurrencyMode(), order);

            p.addReceivedInfo(order, Base.this.getBase(), localization);

            // Tax section
            if (Base.this.getBase().isVatPayer() || order.hasTax()) {
                p.addTaxRecapitulation(order, localization);
            }

            // print bill number id
            p.addText(localization.getModel().getBill() + ": " + order.getName() + "\n");

            // print served by
            p.addEmployeeInfo(localization.getModel().getServedBy(), order);

            // print invoice id
            p.addInvoiceId(localization.getModel().getReceiptNumber(), order, Base.this.getBase());

            // Customer credit prints only when positive.
            if (order.getCustomer() != null && order.getCustomer().getCredit() > 0) {
                p.addCustomerCredit(order, localization);
            }

            // print payment details for each received payment
            List<PaymentsInOrders> paymentOrder = new Select().
                from(PaymentsInOrders.class).
                where("received_amount != 0 AND orders=?", order.getId()).
                execute();

            // Only payments with a non-zero received amount are listed. Payment ids not matched
            // below add nothing to the receipt.
            for (PaymentsInOrders item : paymentOrder) {
                switch ((int) item.getPayment().getCloudId()) {
                    case 3:
                        // print QR invoice if payment should have IBAN
                        if (item.getPayment().printQrCode() && !item.getPayment().getIban().isEmpty() && !item.getReversal()) {
                            p.addInvoiceQrCode(item, localization, Base.this.getBase());
                        }
                        break;
                    case 5:
                    case 6:
                    case 10:
                        p.addPaymentCardInfo(item, localization);
                        break;
                    case 12:
                    case 13:
                        p.addGPEPaymentInfo(item);
                        break;
                    case 15: // ComGate
                    case 31:
                        if (!item.getReversal()) {
                            p.addPaymentCardComgateInfo(item);
                        }
                        break;
                    case 16:
                        p.addGPTomPaymentCardInfo(item);
                        break;
                    case 30: // Teya
                        // A payment without an authorization code gets no Teya block.
                        if (item.getAuthorization_code() != null)
                            p.addTeyaPaymentCardInfo(item, localization);
                        break;
                }
            }

            // Fiskaly QR code
            if (Base.this.getBase().isFiskalyReady() && !order.getFiskalyQRCode().isEmpty()) {
                QRCodeWriter barcodeWriter = new QRCodeWriter();
                try {
                    // The 256x256 size is in modules and pixels. Each matrix cell becomes one
                    // pixel, and RGB_565 is enough for pure black and white. If encoding fails,
                    // the QR code is skipped and the receipt still prints.
                    BitMatrix bitMatrix = barcodeWriter.encode(order.getFiskalyQRCode(), BarcodeFormat.QR_CODE, 256,256);
                    int height = bitMatrix.getHeight();
                    int width = bitMatrix.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int i = 0; i < width; i++) {
                        for (int j = 0; j < height; j++) {
                            bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    p.addImage(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            p.addFooterText();

            // add our powered by
            p.addPoweredBy(localization);

            p.addFooterImage();


            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();

            if (p.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        /**
         * Kitchen-style ticket with item names and quantities, no prices. It falls back to the
         * shop id even when that is 0, printing "#0".
         */
        protected void printCustomerOrderTicket(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, String formattedDate) throws EposException, PrinterHelperException, IOException {
            String id;
            Iterator<ItemsInOrder> data = dataItemsInInvoice.iterator();
            p.startPrintPrinter();

            if (order.getTable() != null) {
                id = order.getTable().getName();
            }
            else {
                id = String.valueOf(order.getShopid());
            }

            // last table number/shopId
            p.setExtraLargeFont();
            p.setCenterAlign();
            p.setReverseBg();
            p.addText(" #" + id + " ");
            p.addText("\n\n");
            p.setResetBg();

            p.setNormalFont();

            // order items list
            p.setLeftAlign();
            if (data != null) {
                while (data.hasNext()) {

                    ItemsInOrder item = data.next();
                    String name = item.getName();
                    // Names are cut to 24 characters to fit the line. getName must be non-null.
                    if (name.length() > 24) { name = name.substring(0, 24); }

                    // Whole amounts print without decimals, so 2.0 prints as "2" and 1.5 stays
                    // "1.5".
                    String amount = item.getAmount() == (int) item.getAmount() ? String.valueOf((int) item.getAmount()) : String.valueOf(item.getAmount());
                    p.addText(name + "  " + amount + "x" + "\n");
                }
            }
            p.setCenterAlign();
            p.addLineDash();

            // time of print bon
            p.setLeftAlign();
            p.addText(formattedDate + "\n");
            if (order.getInvoiceId() != null && !order.getInvoiceId().isEmpty()) {
                p.addText(order.getInvoiceId() + "\n");
            }

            // print footer text
            p.addFooterText();
            p.addFooterImage();

            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();
            if (p.isPrintFailed()) {
                throw new IOException("Tisk bonu selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Flags are cleared only on success, so a failed order stays pending for another
            // attempt.
            if (status != STATUS_PRINTED_INVOICE_ERROR) {
                order.setNeed_print(false);
                order.setNeed_print_order_ticket(false);
                order.setEet_simplified(false);
                order.save();
            }

            if (!onlyPrint) {
                onExecuteListner.UpdateOrder(order);
            }

            MyApplication app = (MyApplication) context.getApplicationContext();
            // Always runs, pairing with showStatus in onPreExecute.
            app.cancelStatus(order.getId().intValue());
        }
    }

    /**
     * Sends unprinted quantities for printer 2 to the bar printer, optionally with a copy on the
     * invoice printer. It then zeroes those quantities and stores number as the order's shop id.
     */
    class PrintToBarAsync extends AsyncTask<Orders, String, Integer> {
        private final Orders order;
        private final int number;

        public PrintToBarAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        protected void onPreExecute() {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.showStatus(order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_BAR, "Účtenka " + order.getUuid());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... objects) {
            PrintersHelper p;

            ArrayList<ItemsInOrder> dataItemsInBar = new ArrayList<ItemsInOrder>();
            dataItemsInBar.clear();
            // Only top-level items are selected here. printData loads their dependent items, so a
            // dependent item prints only under a parent that is in this list.
            List<ItemsInOrder> barArray = new Select().from(ItemsInOrder.class).where("orders = ?",
                order.getId()).where("dependent_item IS NULL").execute(); // dependent is loaded later on printData
            for (ItemsInOrder item : barArray){
                if(item.getShippingToPrinter() != 0 && item.getPrinter() == 2){
                    dataItemsInBar.add(item);
                }
            }

            // With nothing to send, no printer is contacted and NOINIT is returned.
            if (dataItemsInBar.size() > 0) {
                p = ((MainBackofficeActivity) context).getPrinterForBar();
                if (p == null) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }
                // Cloud printers are not printed to from here. Shipping counts stay untouched.
                if (p.isCloud()) {
                    return STATUS_PRINTED_TO_BAR_CLOUD;
                }

                try {
                    // BAR BON
                    printData(p, dataItemsInBar, 2);

                    // wait between prints
                    try {
                        Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // print a copy on the invoice printer
                    if (Base.this.isAllowCopyBon()) {

                        // A missing or cloud invoice printer ends the task with an invoice status.
                        // The resets below run only after every requested print has succeeded.
                        p = ((MainBackofficeActivity) context).getPrinterForInvoice();
                        if (p == null) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }
                        if (p.isCloud()) {
                            return STATUS_PRINTED_INVOICE_CLOUD;
                        }

                        printData(p, dataItemsInBar, 2);

                        // wait between prints
                        try {
                            Thread.sleep(Base.this.getBase().getPrintSleepTime() * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // reset shipping count to zero
                    for (ItemsInOrder item : dataItemsInBar) {
                        // Zeroing the shipping count keeps these quantities off the next bar
                        // ticket. Dependent items are not reset here.
                        item.setShippingToPrinter(0);
                        item.save();
                    }

                    // store order number
                    order.setShopid(number);
                    order.save();

                    return STATUS_PRINTED_TO_BAR_DONE;
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                } catch (EposException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_BAR_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }
            } else {
                return STATUS_PRINTED_TO_BAR_NOINIT;
            }
        }

        /**
         * printerNum filters dependent items only. Top-level items are already filtered by the
         * caller.
         */
        protected void printData(PrintersHelper p, ArrayList<ItemsInOrder> dataItemsInInvoice, int printerNum) throws EposException, PrinterHelperException, IOException {
            p.startPrintPrinter();

            p.addText("\n\n\n\n");

            // order number
            p.setExtraLargeFont();
            p.setCenterAlign();
            p.setReverseBg();
            p.addText(" #" + String.valueOf(number) + " ");
            p.addText("\n\n");
            p.setResetBg();

            p.setLeftAlign();
            p.setLargeFont();

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            p.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            // Shows the current print time, not the order's payment time.
            p.addText(context.getResources().getString(R.string.OrderTime) + ": " + dateFormat.format(new Date()) + "\n");
            if (order.getEmployee() != null) {
                p.addText(context.getResources().getString(R.string.servedBy) + ": " + order.getEmployee().getFirstname() + "\n");
            }
            if (order.getCustomer() != null) {
                p.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }

            if (order.getTable() != null) {
                p.addText(context.getResources().getString(R.string.Table) + ": " + order.getTable().getName() + "\n");
            }

            p.addLineDash();

            p.setLeftAlign();

            double orderPrice = 0f;

            for (ItemsInOrder item: dataItemsInInvoice) {
                p.addText(item.getShippingToPrinter() + " x \t" + item.getPrintName() + "\n");
                // The sum covers the printed quantities only. For example, 2 × 45.5 plus 1 × 10
                // gives 101.0, printed as a raw double.
                orderPrice += (item.getShippingToPrinter() * item.getPrice());


                if (item.getPosNote(true) != null && !item.getPosNote(true).isEmpty())
                    p.addText(" \t" + item.getPosNote(true) + "\n");

                // add to order all depending items
                List<ItemsInOrder> dItems = new Select().from(ItemsInOrder.class).where("dependent_item = ?",
                    item.getId()).execute();
                for (ItemsInOrder depItem : dItems){
                    if (depItem.getShippingToPrinter() != 0 && depItem.getPrinter() == printerNum) {
                        p.addText(" \t" + depItem.getShippingToPrinter() + " x " + depItem.getPrintName() + "\n");
                        orderPrice += (depItem.getShippingToPrinter() * depItem.getPrice());

                        if (depItem.getPosNote(true) != null && !depItem.getPosNote(true).isEmpty())
                            p.addText(" \t" + depItem.getPosNote(true) + "\n");
                    }
                }

                p.setLeftAlign();
            }

            p.setNormalFont();

            if (Base.this.isActivePriceOfOrderOnTicket()) {
                p.addText("Cena objednávky: " + orderPrice + " " + Base.this.getCurrencyMode().getCurrency_symbol() + "\n");
            }

            p.endPaper();
            p.cutPaper();
            p.print(null);
            p.finishPrintPrinter();

            if (p.isPrintFailed()) {
                throw new IOException("Tisk selhal - spojení s tiskárnou bylo ztraceno");
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            onExecuteListner.OrderPrinted(order, status, null);
        }
    }
}
