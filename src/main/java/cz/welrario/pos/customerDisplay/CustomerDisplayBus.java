/*
 * Picks one concrete display driver at run time, tracks whether it is connected, and forwards each
 * screen call from the POS to that driver. find looks first at attached USB devices by vendor id,
 * then at built-in panels by device manufacturer and model, and last at a secondary presentation
 * display. Each match creates a driver and registers this bus as its listener, then either
 * connects at once or notifies the app listener with customerDisplayRequest. The forwarding
 * methods use connectDevice directly, so a driver must have been chosen before they are called.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class CustomerDisplayBus implements CustomerDisplayAbstract.CustomerDisplayInterface{

    /**
     * Must be set before find runs in request mode and before a driver reports a message, because
     * both paths call it directly.
     */
    protected CustomerDisplayBusInterface onEventListner;
    protected Context context;
    protected Base base;
    private CustomerDisplay customerDisplay;
    /**
     * Replaced by every matching branch in find and connectSecondaryDisplay, so the last match is
     * the driver that is kept.
     */
    protected CustomerDisplayAbstract connectDevice;
    protected ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Set from the boolean that the driver returns in connect, and later changed through the
     * driver's setConnected and setDisconnected callbacks.
     */
    private boolean connected = false;
    private UsbManager usbManager;

    public CustomerDisplayBus(Context context, Base base, CustomerDisplay customerDisplay){
        this.context = context;
        this.base = base;
        this.customerDisplay = customerDisplay;
    }

    public boolean isConnected(){return connected;}

    @Override
    public void message(String message) {
        // Relays a driver's message up to the app-level listener.
        onEventListner.customerDisplayMessage(message);
    }

    public interface CustomerDisplayBusInterface{
        void customerDisplayRequest();
        void customerDisplayMessage(String message);
    }

    public void addToCart(ItemsInOrder itemsInOrder) {
        connectDevice.addToCart(itemsInOrder);
    }

    public void discount(Orders orders) {
        connectDevice.discount(orders);
    }

    public void welcome() {
        connectDevice.welcome();
    }

    public void showPaymentQrCode(Bitmap qrCode) {
        connectDevice.addPaymentQrCode(qrCode);
    }

    public void updatePaymentCustomerMessage(String message) {
        connectDevice.addPaymentMessage(message);
    }

    public void thanksYou(Orders orders) {
        connectDevice.thanksYou(orders);
    }
    public void goToPay(Orders orders) {
        connectDevice.goToPay(orders);
    }
    public void payment(Orders orders, PaymentOptions payment, Double transaction) {
        connectDevice.payment(orders, payment, transaction);
    }
    public void paymentReceive(Orders orders, String cash, String exchange) {
        connectDevice.paymentReceive(orders, cash, exchange);
    }

    public void hello() {
        connectDevice.hello();
    }

    public void summary(Orders orders, String printMessage) {
        connectDevice.summary(orders, printMessage);
    }

    public void setOnEventListner(CustomerDisplayBusInterface eventListner) {
        this.onEventListner = eventListner;
    }

    /**
     * Request mode creates the drivers without connecting any of them, and asks the app listener
     * to handle each match instead.
     */
    public void findWithRequest() {
        find(true);
    }

    /**
     * Does nothing when no display configuration was supplied.
     */
    public void findAndConnect(){
        if(customerDisplay != null){
            find(false);
        }
    }

    public void find(boolean request){
        // The manager is kept in a field, and in connect mode it is handed to connect together
        // with the matched device.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        UsbDevice usbDevice;

        // Known USB displays are recognised by their vendor id
        while(deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();
            if (usbDevice.getVendorId() == 4292) {
                connectDevice = new VFD437(customerDisplay, context);
                ((VFD437) connectDevice).setOnEventListner(this);
                if(request){
                    onEventListner.customerDisplayRequest();
                }else{
                    connect(usbManager, usbDevice);
                }
            }
            if(usbDevice.getVendorId() == 1155) {
                connectDevice = new PDTFTHelper(customerDisplay, context);
                ((PDTFTHelper) connectDevice).setOnEventListner(this);
                if(request){
                    onEventListner.customerDisplayRequest();
                }else{
                    connect(usbManager, usbDevice);
                }
            }
        }

        // In connect mode a built-in panel connects and returns early, which skips the later
        // checks. In request mode execution continues, so a later branch can replace
        // connectDevice.
        if(Objects.equals(Build.MANUFACTURER, "SUNMI") && (Objects.equals(Build.MODEL, "T2mini_s"))){
            connectDevice = new SunmiMiniLcd(customerDisplay, context);
            connectDevice.setOnEventListner(this);
            if(!request){
                connect(null, null);
                return;
            }else{
                onEventListner.customerDisplayRequest();
            }
        }
        // Follows the same pattern as the panel check above, for the listed models on devices
        // where Utils.isiMin() reports true.
        if(Utils.isiMin() && (Objects.equals(Build.MODEL, "D1") || Objects.equals(Build.MODEL, "D1-Pro") || Objects.equals(Build.MODEL, "I22T01"))){
            connectDevice = new iMinMiniLcd(customerDisplay, context);
            connectDevice.setOnEventListner(this);
            if(!request){
                connect(null, null);
                return;
            }else{
                onEventListner.customerDisplayRequest();
            }
        }

        // Reached when no built-in panel connected, and in request mode. The secondary display is
        // only checked when no display is connected yet.
        if(!connected){
            connectSecondaryDisplay(request);
        }
    }

    /**
     * init and getDisplays run before getPresentationDisplays is read, and a non-null result is
     * treated as an available presentation display. Unlike the other drivers, this one also
     * receives base.
     */
    public void connectSecondaryDisplay(boolean request){
        screenManager.init(context);
        screenManager.getDisplays();

        if(screenManager.getPresentationDisplays() != null){
            connectDevice = new SunmiSecondaryDisplay(customerDisplay, base, context);
            connectDevice.setOnEventListner(this);
            if(request){
                onEventListner.customerDisplayRequest();
            }else{
                connect(null, null);
            }
        }
    }

    @Override
    public void disconnect() {
        // The flag is cleared before the driver's own disconnect runs. This method also serves as
        // the driver's callback.
        connected = false;
        connectDevice.disconnect();
    }

    public void connect(UsbManager usbManager, UsbDevice usbDevice) {
        // A false result from the driver leaves the bus disconnected, and find then still tries
        // the secondary display.
        connected = connectDevice.connect(usbManager, usbDevice);
    }

    @Override
    public void setConnected() {
        connected = true;
    }

    @Override
    public void setDisconnected() {
        connected = false;
    }
}
