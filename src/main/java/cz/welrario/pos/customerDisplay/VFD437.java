/*
 * Drives a two-line, 20-column serial customer display over USB. connect probes the device with
 * the default prober, then a custom one, opens the chosen port at 9600 baud with 8 data bits, 1
 * stop bit and no parity, and starts a sender thread. Display methods only format text and queue
 * byte chunks, which that thread drains in order and writes to the port. The port is held in a
 * static field shared by all instances, and disconnect interrupts the thread, stops the optional
 * I/O manager and closes that port, so output only flows between connect and disconnect.
 */
package cz.welrario.pos.customerDisplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import cz.welrario.pos.hardware.usb.CustomProber;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VFD437 extends CustomerDisplayAbstract implements SerialInputOutputManager.Listener {
    private enum UsbPermission {Unknown, Requested, Granted, Denied}

    public static final int WRITE_WAIT_MILLIS = 2000;

    private static final String INTENT_ACTION_GRANT_USB = "cz.welrario.pos.legacy.GRANT_USB";

    private int deviceId, portNum, baudRate;

    private boolean withIoManager;
    private UsbPermission usbPermission = UsbPermission.Unknown;
    static UsbSerialPort serialPort;
    static boolean outputBufferEmptyFlag;

    private String TAG = "VFD437";
    private Handler mainLooper;
    private SerialInputOutputManager usbIoManager;
    private UsbDevice usbConnectedDevice;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint;
    private UsbDeviceConnection usbDeviceConnection;

    protected Thread requestHandler;

    static Enumeration portList;
    static OutputStream outputStream;
    static InputStream inputStream;
    protected static final char[] decimalArray = "0123456789".toCharArray();
    protected boolean connect = false;
    /**
     * Bounded to 100 pending chunks; display methods fill it and USBSenderThread drains it
     * first-in first-out.
     */
    private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(100);

    private CustomerDisplay customerDisplay;
    private Context context;

    public VFD437(CustomerDisplay customerDisplay, Context context) {
        this.customerDisplay = customerDisplay;
        this.context = context;
    }

    @Override
    protected void disconnect() {
        // Interrupting the sender ends its loop; connect's failure path also calls this method.
        if (requestHandler != null)
            requestHandler.interrupt();
        if (usbIoManager != null)
            usbIoManager.stop();
        usbIoManager = null;
        try {
            serialPort.close();
        } catch (IOException ignored) {
        }
        serialPort = null;
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice usbDevice) {
        if (usbDevice == null) {
            onEventListner.message("connection failed: device not found");
            return false;
        }
        // The default prober is tried first, and the custom prober is only a fallback for devices
        // it does not recognise.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(usbDevice);
        }
        if (driver == null) {
            onEventListner.message("connection failed: no driver for device");
            return false;
        }
        // Rejects a device that reports fewer ports than portNum.
        if (driver.getPorts().size() < portNum) {
            onEventListner.message("connection failed: not enough ports at device");
            return false;
        }
        serialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Permission is requested only on the first failed attempt, while the state is still
        // Unknown; the method then returns false and connect must be called again after the grant
        // broadcast arrives.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return false;
        }
        // From the second attempt on, a null connection is reported as either denied permission or
        // a failed open, depending on hasPermission.
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                onEventListner.message("connection failed: permission denied");
            } else {
                onEventListner.message("connection failed: open failed");
            }
            return false;
        }

        try {
            serialPort.open(usbConnection);
            serialPort.setParameters(getBaudRate(), 8, 1, UsbSerialPort.PARITY_NONE);
            // A reader is started only when withIoManager is set, and its callbacks onNewData and
            // onRunError do nothing here.
            if (withIoManager) {
                usbIoManager = new SerialInputOutputManager(serialPort, this);
                Executors.newSingleThreadExecutor().submit(usbIoManager);
            }
            onEventListner.message("connected");
            // The sender thread starts only after the port is open and configured, so queued
            // chunks are never written to an unopened port.
            this.requestHandler = new Thread(new USBSenderThread());
            this.requestHandler.start();
            return true;
        } catch (Exception e) {
            // On any failure while opening, disconnect closes the port and clears serialPort and
            // usbIoManager.
            onEventListner.message("connection failed: " + e.getMessage());
            disconnect();
            return false;
        }
    }

    /**
     * The three ESCPOS chunks are queued in this order and reach the display ahead of any text
     * queued afterwards.
     */
    public void ClearDisplay() {
        // Clears the screen
        this.addData2Printer(ESCPOS.VISOR_CLEAR);
        this.addData2Printer(ESCPOS.VISOR_HOME);
        this.addData2Printer(ESCPOS.VISOR_CAN);
    }

    /**
     * No cursor command is sent here, so where the text lands depends only on what was queued
     * before it.
     */
    public void PrintFirstLine(String messages) {
        String encodedMessages = fixString(messages, 20,
                customerDisplay.isDiacritics());

        this.addData2Printer(encodedMessages.getBytes());
    }

    /**
     * Same as PrintFirstLine; the two differ only by the order in which callers invoke them.
     */
    public void PrintSecondLine(String messages) {
        String encodedMessages = fixString(messages, 20,
                customerDisplay.isDiacritics());
        this.addData2Printer(encodedMessages.getBytes());
    }

    /*
     * Queues bytes for the sender thread to write to the serial port
     */
    private void addData2Printer(byte[] data) {
        // ArrayBlockingQueue.offer does not wait: once 100 chunks are pending the chunk is
        // dropped.
        this.queue.offer(data);
    }

    public void close() throws IOException {
        serialPort.close();
    }

    /**
     * Overridden methods for display interface
     */

    @Override
    public void addToCart(ItemsInOrder itemsInOrder) {
        // The regex turns the decimal point into a comma, e.g. 2.5 becomes "2,5" and 120.0 becomes
        // "120,0".
        String count = String.valueOf(itemsInOrder.getAmount()).replaceAll("(\\d+)\\.(\\d+)", "$1,$2");
        String priceItem = String.valueOf(itemsInOrder.getPrice()).replaceAll("(\\d+)\\.(\\d+)", "$1,$2");
        String priceTotal = String.valueOf(itemsInOrder.getOrders().getCostTotal()).replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // The name width is 20 minus the price, the count and two spaces, e.g. count "1,0" and
        // price "25,5" leave 11, giving 3+1+11+1+4 = 20 columns when fixString returns exactly
        // that width.
        String productName = fixString(itemsInOrder.getName(), 20 - priceItem.length() - count.length() - 2, customerDisplay.isDiacritics());

        String firstLine = count + ' ' + productName + ' ' + priceItem;
        // The label is fitted so the total ends at column 20, e.g. total "150,0" leaves 15 columns
        // for the label.
        String secondLine = fixString("Celkem:", 20 - priceTotal.length(), customerDisplay.isDiacritics()) + priceTotal;

        // Only VISOR_HOME is queued ahead of the lines, not the three chunks of ClearDisplay.
        this.addData2Printer(ESCPOS.VISOR_HOME);
        PrintFirstLine(firstLine);
        PrintSecondLine(secondLine);
    }

    @Override
    public void discount(Orders orders) {
        String percent = String.valueOf(orders.getDiscount()).replaceAll("(\\d+)\\.(\\d+)", "$1,$2");
        String priceTotal = String.valueOf(orders.getCostTotal()).replaceAll("(\\d+)\\.(\\d+)", "$1,$2");
        // The reason and the percent together fill 19 columns, e.g. discount 10.0 gives "10,0" and
        // a 15-column reason.
        String firstLine = fixString(orders.getDiscount_reason(), 19 - percent.length(), customerDisplay.isDiacritics()) + percent;
        String secondLine = fixString("Celkem:", 20 - priceTotal.length(), customerDisplay.isDiacritics()) + priceTotal;

        this.addData2Printer(ESCPOS.VISOR_HOME);
        this.addData2Printer(fixString(firstLine, 19, customerDisplay.isDiacritics()).getBytes());
        // ESCPOS.PERCENT is queued as its own chunk right after the 19-column line.
        this.addData2Printer(ESCPOS.PERCENT);
        PrintSecondLine(secondLine);
    }

    @Override
    public void welcome() {
        String firstRow = customerDisplay.getWelcomeFirstLine();
        String secondRow = customerDisplay.getWelcomeSecondLine();
        this.ClearDisplay();
        this.PrintFirstLine(firstRow);
        this.PrintSecondLine(secondRow);
    }

    @Override
    public void goToPay(Orders orders) {

    }

    @Override
    public void summary(Orders orders, String paymentName) {

    }

    @Override
    public void thanksYou(Orders orders) {
        String firstRow = customerDisplay.getThanksFirstLine();
        String secondRow = customerDisplay.getThanksSecondLine();
        this.ClearDisplay();
        this.PrintFirstLine(firstRow);
        this.PrintSecondLine(secondRow);
    }

    @Override
    public void payment(Orders orders, PaymentOptions po, Double cashRecieve) {

    }

    @Override
    public void paymentReceive(Orders orders, String customerReceivedMessage, String customerChangeMessage) {

    }

    @Override
    public void addPaymentMessage(String message) {

    }

    @Override
    public void addPaymentQrCode(Bitmap bitmap) {

    }

    /**
     * Utility methods
     */

    public static String bytesToDecimal(byte[] buff) {
        // Each byte becomes three decimal digits and a space; masking with 0xff makes it 0 to 255,
        // so byte -1 gives "255 " and c / 100 never exceeds 2.
        char[] chars = new char[buff.length * 4];
        for (int i = 0; i < buff.length; i++) {
            int c = buff[i] & 0xff;
            chars[i * 4] = decimalArray[c / 100];
            chars[i * 4 + 1] = decimalArray[c / 10 % 10];
            chars[i * 4 + 2] = decimalArray[c % 10];
            chars[i * 4 + 3] = ' '; // gap
        }
        return new String(chars);
    }

    /**
     * Used by connect for setParameters; a subclass can override it to change the speed.
     */
    protected int getBaudRate() {
        return 9600;
    }

    @Override
    protected void hello() {
    }

    class USBSenderThread implements Runnable {
        @Override
        public void run() {
            try {
                // poll waits at most 100 ms, so the interrupt flag is checked regularly even when
                // nothing is queued.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        byte[] b = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (b != null)
                            serialPort.write(b, WRITE_WAIT_MILLIS);
                    } catch (InterruptedException e) {
                        // Restoring the flag makes the following sleep throw at once, which ends
                        // the loop through the outer catch.
                        Thread.currentThread().interrupt();
                    }
                    Thread.sleep(10);
                }
            } catch (Exception ex) {
                queue.clear();
                connect = false;
            }
        }
    }

    /**
     * Reads 64-byte blocks from the static inputStream and discards them; it stops when the stream
     * is null or a read fails.
     */
    protected class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] readbytes = new byte[64];
                    if (inputStream != null) {
                        inputStream.read(readbytes);

                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Data delivered by the I/O manager is ignored.
     */
    @Override
    public void onNewData(byte[] data) {

    }

    @Override
    public void onRunError(Exception e) {

    }
}
