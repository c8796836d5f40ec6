/*
 * Shows sale state on an LCD through iMinMiniLcdService rather than a serial port. connect fetches
 * the service instance and sends it command 4, ignoring the USB arguments. Each display method
 * formats up to two strings with commas as decimal separators and hands them to the service; any
 * exception is passed to onEventListner as a message followed by its disconnect. disconnect only
 * drops the service reference, so a display call after it fails with a null service and takes that
 * same exception path.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.utils.iMinMiniLcdService;

public class iMinMiniLcd extends CustomerDisplayAbstract {
    protected iMinMiniLcdService service = null;
    protected SharedPreferences preferences;

    private CustomerDisplay customerDisplay;
    private Context context;
    public iMinMiniLcd(CustomerDisplay customerDisplay, Context context) {
        // Only payment reads these preferences, for its prompt text.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.customerDisplay = customerDisplay;
        this.context = context;
    }

    @Override
    public void addToCart(ItemsInOrder itemsInOrder) {
        String count = String.valueOf(itemsInOrder.getAmount()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String priceItem = String.valueOf(itemsInOrder.getPrice()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String priceTotal = String.valueOf(itemsInOrder.getOrders().getCostTotal()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        // The name width is 35 minus the count, so count, space and name fill 36 columns, e.g.
        // count "2,0" leaves 32 when fixString returns that width.
        String productName = fixString(itemsInOrder.getName(), 35 - count.length(), customerDisplay.isDiacritics());

        String firstLine = count + ' ' + productName;
        // The label is fitted so the total ends at column 18, e.g. "99,9" leaves 14 columns for
        // "Celkem:".
        String secondLine = fixString("Celkem:", 18 - priceTotal.length(), customerDisplay.isDiacritics()) + priceTotal;

        try {
            service.sendLCDDoubleString(firstLine, secondLine);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void discount(Orders orders) {
        String percent = String.valueOf(orders.getDiscount()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String priceTotal = String.valueOf(orders.getCostTotal()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        // The reason is fitted so the percent ends at column 36, e.g. "15,0" leaves 32 columns.
        String firstLine = fixString(orders.getDiscount_reason(), 36 - percent.length(), customerDisplay.isDiacritics()) + percent;
        String secondLine = fixString("Celkem:", 18 - priceTotal.length(), customerDisplay.isDiacritics()) + priceTotal;

        try {
            service.sendLCDDoubleString(firstLine, secondLine);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void welcome() {
        try {
            service.sendLCDWelcome(customerDisplay.getWelcomeFirstLine(),
                    customerDisplay.getWelcomeSecondLine(),
                    customerDisplay.getStoreName(),
                    customerDisplay.getStoreNameSecondLine());
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void goToPay(Orders orders) {
        // The second row stays empty unless the order has a positive total discount.
        String moreInfoMessage = "";
        if(orders.getDiscountTotal() > 0){
            moreInfoMessage = "You save " + orders.renderTotalDiscount();
        }
        String priceTotal = String.valueOf(orders.renderTotalPrice()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String secondLine = fixString("Celkem:", 18 - priceTotal.length(), customerDisplay.isDiacritics()) + priceTotal;
        try {
            // The total goes on the top row and the savings note below it.
            service.sendLCDDoubleString(secondLine, moreInfoMessage);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void summary(Orders orders, String statusPayment) {
    }

    @Override
    public void thanksYou(Orders orders) {
        try {
            service.sendLCDDoubleString(customerDisplay.getThanksFirstLine(), customerDisplay.getThanksSecondLine());
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void payment(Orders orders, PaymentOptions po, Double cashRecieve) {
        try {
            // The received cash, formatted by nicePrice with a decimal comma, goes on top; the
            // preference text goes below and is empty when unset.
            service.sendLCDDoubleString(String.valueOf(orders.nicePrice(cashRecieve)).replaceAll("(\\d+)\\.(\\d+)","$1,$2"),
                    preferences.getString("pref_cudi_text_choose_payment", ""));
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void paymentReceive(Orders order, String customerReceivedMessage,
                               String customerChangeMessage) {
        try {
            // Both messages are passed through unchanged.
            service.sendLCDDoubleString(customerReceivedMessage, customerChangeMessage);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice usbDevice) {
        this.service = iMinMiniLcdService.getInstance(context, customerDisplay);
        // Command 4 is sent before reporting success; the method returns true without looking at
        // usbManager or usbDevice.
        this.service.sendLCDCommand(4);
        return true;
    }

    @Override
    protected void disconnect() {
        // Only the reference is dropped; nothing is sent to the service here.
        service = null;
    }

    @Override
    public void addPaymentMessage(String message) {

    }

    @Override
    public void addPaymentQrCode(Bitmap bitmap) {

    }

    @Override
    protected void hello() {
    }
}
