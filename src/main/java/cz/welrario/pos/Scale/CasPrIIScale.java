/*
 * Reads weights from a USB serial scale. connect opens a CDC ACM port for the given device, and
 * SerialInputOutputManager then reads bytes on its own thread. onNewData and onRunError hand those
 * events to the main looper, where receive splits the text at carriage returns and passes the
 * number before "kg" to the listener's scaleAmount. Status text and connect and disconnect events
 * go to that same listener, so setOnEventListner must be called before connect. disconnect tears
 * down the IO manager and the port, and it is reached from failed connects and from run errors.
 */
package cz.welrario.pos.Scale;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import io.sentry.Sentry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CasPrIIScale extends WeightAbstract implements
        SerialInputOutputManager.Listener {
    protected enum           UsbPermission {Unknown, Requested, Granted, Denied}

    protected Context              context;
    protected TimerTask            mTimerTask;
    protected Timer                t         = new Timer();
    protected Handler              handler   = new Handler();
    protected Runnable             runnable;
    protected Thread               requestHandler;
    protected int                  deviceId;
    protected int                  portNum;
    protected int                  baudRate;
    protected boolean              withIoManager;

    protected UsbSerialPort        usbSerialPort;
    /**
     * connect moves this from Unknown to Requested the first time it asks for permission. After
     * that, a missing connection is reported as a failure instead of asking again.
     */
    protected UsbPermission        usbPermission               = UsbPermission.Unknown;
    protected String               INTENT_ACTION_GRANT_USB     = "cz.welrario.pos.legacy.GRANT_USB";
    protected SerialInputOutputManager usbIoManager;
    protected int                  BUFSIZ                      = 4096;
    protected Handler              mainLooper;
    protected Listener             mListener;
    protected SpannableStringBuilder textBuffer                = new SpannableStringBuilder();
    protected ByteBuffer           mReadBuffer                 = ByteBuffer.allocate(BUFSIZ);
    /**
     * Set only after the port is open and the IO manager has started, and cleared by disconnect.
     * WeightService keeps its own flag, driven by the setConnected and setDisconnected callbacks.
     */
    boolean                        connected                   = false;
    private static final int       refreshInterval             = 200;

    public CasPrIIScale(Context c) {
        this.context    = c;
        mainLooper      = new Handler(Looper.getMainLooper());
    }

    public boolean isConnected(){
        return connected;
    }

    @Override
    public void start() {}

    @Override
    public void stop() {}

    /**
     * Opens the driver probed for the passed device at 9600 8N1 and starts the IO manager.
     */
    public void connect(UsbManager mUsbManager, UsbDevice device) {

        // Binds the passed device's vendor/product id pair to the CDC ACM driver so the prober
        // matches the device without the default table.
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(device.getVendorId(), device.getProductId(), CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);

        List<UsbSerialDriver> drivers     = prober.findAllDrivers(mUsbManager);

        // An empty driver list makes get(0) throw IndexOutOfBoundsException. WeightService.find
        // catches that and reports "Scale not found".
        final UsbSerialDriver driver = drivers.get(0);

        if(device == null) {
            return;
        }

        if(driver.getPorts().size() < portNum){
            return;
        }

        // portNum is not assigned in this class, so it stays 0 and the first port is taken.
        usbSerialPort = driver.getPorts().get(portNum);

        UsbDeviceConnection usbConnection = mUsbManager.openDevice(driver.getDevice());

        // On the first try without permission, this requests permission and returns without
        // waiting for the answer. connect has to be called again once permission is granted.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !mUsbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB), PendingIntent.FLAG_IMMUTABLE);

            mUsbManager.requestPermission(driver.getDevice(), usbPermissionIntent);

            return;
        }

        // Reached when permission was already requested, or when openDevice failed despite
        // permission. The message tells the two cases apart by checking permission again.
        if (usbConnection == null) {

            String value = !mUsbManager.hasPermission(driver.getDevice())  ? "connection failed: permission denied" : "connection failed: open failed";
            onEventListner.message(value);

            return;
        }

        try {
            usbSerialPort.open(usbConnection);

            // getBaudRate is an overridable hook that returns 9600 here. The frame stays at 8 data
            // bits, 1 stop bit and no parity.
            int baudRate = getBaudRate();
            usbSerialPort.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
            usbIoManager.start();
            onEventListner.message("connected");
            onEventListner.setConnected();

            connected = true;

        } catch (Exception e) {

            onEventListner.message("connection failed: " + e.getMessage());

            // Any failure after the port opens, including one thrown from a listener callback,
            // closes what was opened and fires setDisconnected.
            disconnect();
        }
    }

    public void disconnect() {

        if (usbIoManager != null) {
            // The listener is detached first so the stopping manager delivers no further data or
            // errors to this object.
            usbIoManager.setListener(null);
            usbIoManager.stop();
        }

        if (usbSerialPort != null) {
            try {
                // A close error is ignored so the fields below still get reset and setDisconnected
                // still fires.
                usbSerialPort.close();
            } catch (IOException ignored) {}
        }

        usbIoManager = null;
        usbSerialPort = null;
        connected = false;
        onEventListner.setDisconnected();
    }

    @Override
    public void onNewData(byte[] data) {
        // Posting to the main looper keeps textBuffer and the listener calls on one thread, and
        // chunks are handled in arrival order. Example: the buffer holds " N 1.250kg" and the
        // chunk is "\r\n 0.500". The loop matches " N 1.250kg", reports 1.25 and clears the
        // buffer, and "\n 0.500" waits for the next \r.
        mainLooper.post(() -> receive(data));
    }

    @Override
    public void onRunError(Exception e) {
        mainLooper.post(() -> {
            onEventListner.message("connection lost: " + e.getMessage());
            disconnect();
        });
    }

    /**
     * Each byte 13 in a chunk ends the reading; text after it starts the next one. Text without
     * byte 13 is appended to textBuffer.
     */
    private void receive(byte[] data) {
        if (data.length > 0) {

            String msgString = new String(data);
            // a carriage return ends one reading in the buffer
            int cr;
            while ((cr = msgString.indexOf('\r')) >= 0) {
                textBuffer.append(msgString.substring(0, cr));
                msgString = msgString.substring(cr + 1);
                Pattern pattern = Pattern.compile(".*\\s([0-9\\.]+)kg.*");
                // Newlines are removed because "." does not match them. Without this, a reading
                // that starts with the \n left over from the previous chunk would never match.
                String str = textBuffer.toString().replaceAll("\n", "");

                Matcher matcher = pattern.matcher(str);

                // matches() tests the whole string again on its own terms. group(1) is read only
                // when the full reading fits: whitespace, then digits and dots, then kg.
                matcher.find();

                if (matcher.matches()){

                    try {
                        // Digits and dots alone can still fail to parse, for example "1.2.3". Such
                        // readings are sent to Sentry and dropped.
                        onEventListner.scaleAmount(Double.valueOf(matcher.group(1)));
                    } catch (NumberFormatException exception){
                        Sentry.captureMessage("Wrong format weigh " + str);
                    }
                }

                // Cleared whether or not a weight was found, so one bad reading does not spill
                // into the next.
                textBuffer.clear();

            }

            // Text after the last \r, or the whole chunk if it has none, stays buffered until a
            // later chunk brings a \r.
            textBuffer.append(msgString);
        }
    }

    protected int getBaudRate() {
        return 9600;
    }

    public synchronized Listener getListener() {
        return mListener;
    }
}
