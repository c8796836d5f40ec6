/*
 * Shows sale events on a two-line customer LCD by sending text through a bound `IWoyouService`
 * AIDL service. `connect` starts the binding, and `connService` fills `sunmiService` once the
 * service is up. After that, every event method formats its numbers, sizes the text with
 * `fixString` and sends both lines in a single `sendLCDDoubleString` call. Any exception from a
 * send is reported through `onEventListner`, followed by a disconnect request. The empty overrides
 * leave the LCD unchanged for QR codes, payment messages, receipts and summaries.
 */
package cz.welrario.pos.customerDisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiMiniLcd extends CustomerDisplayAbstract {
    /**
     * Stays null until `onServiceConnected` sets it and goes back to null on disconnect. A send
     * made while it is null throws, and that throw lands in the calling method's catch block.
     */
    protected IWoyouService sunmiService = null;
    private Context context;

    private CustomerDisplay customerDisplay;
    public SunmiMiniLcd(CustomerDisplay customerDisplay, Context context) {
        this.customerDisplay = customerDisplay;
        this.context = context;
    }

    @Override
    public void addToCart(ItemsInOrder item) {
        // Turns the decimal point into a comma, e.g. amount 2.5 becomes "2,5".
        String amount = String.valueOf(item.getAmount()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        // Rounds to two decimals before formatting, e.g. 12.345 → Math.round(1234.5)=1235 → 12.35
        // → "12,35"; a whole value such as 12.0 prints as "12,0".
        String finalPrice = String.valueOf(Math.round(item.getFinalPrice() * 100.0) / 100.0).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String pricePerUnit = String.valueOf(Math.round(item.getPricePerUnit() * 100.0) / 100.0).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String cartCost = String.valueOf(item.getOrders().getCostTotal()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        // The name's width is 15 minus the price length, so a longer price leaves less room for
        // the name. For example, "12,35" leaves 10.
        String firstLine = fixString(item.getName(), 15 - finalPrice.length(), customerDisplay.isDiacritics()) + " " + finalPrice;
        // Diacritics are not requested for this line, whatever the display setting.
        String secondLine = fixString(amount + "x" + pricePerUnit, 20, false);

        // For a single piece, the quantity line is replaced by the order's running total. For
        // example, a total of "150,0" gives "Celkem:" a width of 11.
        if (item.getAmount() == 1) {
            secondLine = fixString("Celkem:", 16 - cartCost.length(), customerDisplay.isDiacritics()) + cartCost;
        }

        try {
            sunmiService.sendLCDDoubleString(firstLine, secondLine, null);;
        } catch (Exception e) {
            // Failures are not retried; the listener gets the message and is asked to disconnect.
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void discount(Orders order) {
        String discount = String.valueOf(order.getDiscount()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");
        String cost = String.valueOf(order.getCostTotal()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        // No space is added before the discount, so the reason gets 17 minus its length.
        String firstLine = fixString(order.getDiscount_reason(), 17 - discount.length(), customerDisplay.isDiacritics()) + discount;
        String secondLine = fixString("Celkem:", 16 - cost.length(), customerDisplay.isDiacritics()) + cost;

        try {
            sunmiService.sendLCDDoubleString(firstLine, secondLine, null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void welcome() {
        try {
            sunmiService.sendLCDDoubleString(customerDisplay.getWelcomeFirstLine(), customerDisplay.getWelcomeSecondLine(), null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void goToPay(Orders order) {
        String cost = String.valueOf(order.getCostTotal()).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        String firstLine = "Platba";
        String secondLine = fixString("Celkem:", 16 - cost.length(), customerDisplay.isDiacritics()) + cost;

        try {
            sunmiService.sendLCDDoubleString(firstLine, secondLine, null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void thanksYou(Orders order) {
        try {
            sunmiService.sendLCDDoubleString(customerDisplay.getThanksFirstLine(), customerDisplay.getThanksSecondLine(), null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void payment(Orders order, PaymentOptions paymentOption, Double sum) {
        String s_sum = String.valueOf(sum).replaceAll("(\\d+)\\.(\\d+)","$1,$2");

        // The second line shows the `sum` argument, not the order total.
        String firstLine = fixString(paymentOption.getName(), 20, customerDisplay.isDiacritics());
        String secondLine = fixString("Celkem:", 16 - s_sum.length(), customerDisplay.isDiacritics()) + s_sum;

        try {
            sunmiService.sendLCDDoubleString(firstLine, secondLine, null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }


    @Override
    public void addPaymentQrCode(Bitmap qrcode) {
    }

    @Override
    public void paymentReceive(Orders order, String line1, String line2) {

    }

    @Override
    public void addPaymentMessage(String msg) {

    }

    @Override
    public void summary(Orders order, String additionalText) {

    }

    @Override
    protected void hello() {
        try {
            sunmiService.sendLCDDoubleString(customerDisplay.getWelcomeFirstLine(), customerDisplay.getWelcomeSecondLine(), null);;
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice scannerDevice) {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE);

        return false;
    }

    @Override
    protected void disconnect() {
        // Passes the same `connService` instance that was used to bind.
        context.unbindService(connService);
    }

    /**
     * Kept in a field so that `bindService` and `unbindService` receive one and the same
     * connection object.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            sunmiService = null;
            onEventListner.setDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy so the event methods can call the service.
            sunmiService = IWoyouService.Stub.asInterface(service);
            onEventListner.setConnected();
        }
    };
}
