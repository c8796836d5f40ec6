/*
 * Looks through attached USB devices for matching vendor ids and creates a CasPrIIScale for each
 * match, with this service as its listener. It relays the scale's weights, messages and connection
 * changes to one WeightBusInterface. connected here follows the setConnected and setDisconnected
 * callbacks. A loop on customHandler retries the search every 5 s until a callback stops it.
 * setOnEventListner must be called before find, since callbacks dereference onEventListner.
 */
package cz.welrario.pos.Scale;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import cz.welrario.pos.Base;

import java.util.Iterator;

public class WeightService implements WeightAbstract.WeightInterface {
    public interface WeightBusInterface {
        void reconnectingMessage();

        void weightRequest();

        void scaleAmount(Double amount);

        void weightMessage(String str);

        void weightConnected();

        void weightDisconnected();
    }


    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    /**
     * Shared by init and getInstance. Calling the constructor directly, as WeightState does,
     * bypasses it.
     */
    protected static WeightService instance;
    protected Context context;
    private UsbManager usbManager;
    private boolean connected = false;
    protected WeightAbstract connectDevice;
    protected WeightBusInterface onEventListner;
    protected String message;
    protected Double weightAmount = 0.00;
    protected int attempts = 0;
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected Handler customHandler = new Handler();
    protected Base base;
    protected long startTime = 0L;
    protected boolean reconnecting = false;
    /**
     * Runs first at 0 ms and then every 5000 ms while reconnecting is true. The flag is checked
     * after the attempt, so a stop during reconnectIfNeed lets that attempt finish but prevents
     * the next post.
     */
    protected Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            reconnectIfNeed();

            if (reconnecting) {
                customHandler.postDelayed(this, 5000);
            }
        }
    };

    public boolean isConnected(){
        return connected;
    }

    public void message(String str){
        this.message = str;
        onEventListner.weightMessage(str);
    }

    public String lastMessage(){
        return this.message;
    }

    public WeightService(Context c) {
        this.context    = c;
        usbManager      = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static WeightService init(Context context){
        if (instance == null) {
            instance = new WeightService(context);
        }
        return instance;
    }

    public static WeightService getInstance(Context context) {
        synchronized (WeightService.class) {
            // Unlike init, this check runs inside a lock on the class, so two getInstance calls
            // cannot both construct an instance.
            if (instance == null) {
                instance = new WeightService(context);
            }
        }
        return instance;
    }

    public void find() {

        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        try {

            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

            while (deviceIterator.hasNext()) {

                UsbDevice device = deviceIterator.next();

                // Each matching device replaces connectDevice, so with several matches only the
                // last one is reached by disconnect, start and stop. This branch requests
                // permission with its own action, then connects at once without waiting for the
                // answer.
                if(device.getVendorId() == 1241) {
                    usbManager.requestPermission(device, mPermissionIntent);
                    connectDevice = new CasPrIIScale(context);
                    connectDevice.setOnEventListner(this);
                    connect(usbManager, device);
                }

                if(device.getVendorId() == 6666) {
                    connectDevice = new CasPrIIScale(context);
                    connectDevice.setOnEventListner(this);
                    connect(usbManager, device);
                }

            }

        } catch(IndexOutOfBoundsException exception) {

             // Reached when CasPrIIScale.connect finds no driver for a matching device.
             message("Scale not found");

        }
    }

    public void setOnEventListner(WeightBusInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public double getAmount(){
        return weightAmount;
    }

    public void reconnect(){
        if(isConnected()) {
            disconnect();
        }
        findAndConnect();
    }

    public void reconnectIfNeed(){
        if(isConnected()) {
            return;
        }
        // Trace: startReconnecting sets attempts to 0, and runs one to six raise it to 6. So the
        // seventh run, about 30 s in, is the first to call reconnectingMessage, and each later run
        // calls it too.
        if(attempts > 5){                                      // 5x5 sec
            onEventListner.reconnectingMessage();
        }
        attempts += 1;
        findAndConnect();
    }

    public void startReconnecting(){
        attempts = 0;
        startTime = SystemClock.uptimeMillis();
        reconnecting = true;
        customHandler.postDelayed(updateTimerThread, 0);
    }

    public void stopReconnecting(){
        reconnecting = false;
        customHandler.removeCallbacks(updateTimerThread);
    }

    public void findAndConnect(){
        find();
    }

    @Override
    public void disconnect() {
        // Precondition: find must have matched a device, since connectDevice is assigned only
        // there.
        connectDevice.disconnect();
    }

    public void connect(UsbManager mUsbManager, UsbDevice device) {
        connectDevice.connect(mUsbManager, device);
    }

    @Override
    public void setConnected() {
        // Stopping the loop here means a successful connect made from inside updateTimerThread
        // ends the retries.
        stopReconnecting();
        attempts = 0;

        connected = true;
        onEventListner.weightConnected();
    }

    @Override
    public void setDisconnected() {
        // Failed connects and run errors in CasPrIIScale both end in disconnect, so they also stop
        // the reconnect loop.
        stopReconnecting();
        connected = false;
        onEventListner.weightDisconnected();
    }


    @Override
    public void scaleAmount(Double weightAmount) {
        // Cached so getAmount returns the last reading, or 0.00 before any reading arrives.
        this.weightAmount = weightAmount;
        onEventListner.scaleAmount(weightAmount);
    }

    public void start() {
        connectDevice.start();
    }

    public void stop() {
        connectDevice.stop();
    }

}
