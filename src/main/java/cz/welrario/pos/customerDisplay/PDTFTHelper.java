/*
 * Drives a USB customer display: text and control commands are turned into byte chunks, queued,
 * and written to the device by a background thread. Commands are written as space-separated tokens
 * (control-code names, decimal "nnD", hex "hhH" or "0xhh", or literal text) and converted by
 * transToPrintText. Display text is padded to fixed widths, stripped of diacritics and encoded as
 * cp852. connect() must run first: it picks a HID interface, opens and claims it, takes endpoint
 * 1, starts USBSenderThread and queues an init sequence. The screen methods only enqueue, so
 * output reaches the device asynchronously, and disconnect() stops the sender.
 */
package cz.welrario.pos.customerDisplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cz.welrario.pos.R;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDTFTHelper extends CustomerDisplayAbstract {
    /**
     * The index of each name is the byte it stands for, so transCommandBytes returns the position
     * of a match, e.g. "ESC" at index 27 becomes byte 27 and "CLR" at index 12 becomes byte 12.
     */
    public static String[] cmdBytes = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
            "BS", "HT", "LF", "VT", "CLR", "CR", "SO", "SI", "DEL", "DC1", "DC2", "DC3", "DC4",
            "NAK", "SYN", "ETB", "CAN", "EfM", "SUB", "ESC", "FS", "GS", "RS", "US", "SP"};
    /**
     * Timeout in milliseconds passed to every bulkTransfer call by the sender thread.
     */
    public static final int WRITE_WAIT_MILLIS = 2000;
    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";
    /**
     * Shared by every ReadThread; while it is null a ReadThread returns immediately.
     */
    static InputStream inputStream;
    byte[] printText = new byte[1024 * 10];
    protected Thread requestHandler;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbDevice usbDevice;
    private UsbEndpoint usbEndpoint;
    private UsbManager usbManager;
    private CustomerDisplay customerDisplay;
    private Context context;
    private boolean connect = false;
    /**
     * Producers are initByte and initTextToSend and the only consumer is USBSenderThread; with 100
     * chunks pending, add() throws IllegalStateException instead of blocking.
     */
    private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(100);

    public PDTFTHelper(CustomerDisplay customerDisplay, Context context) {
        this.customerDisplay = customerDisplay;
        this.context = context;
    }


    /**
     * Splits on single spaces, so repeated spaces yield empty tokens that are skipped, and
     * concatenates each token's bytes; e.g. "ESC R 2" gives {27, 'R', '2'} because "R" and "2"
     * match no numeric pattern and fall back to UTF-8. The combined result must fit in 4096 bytes
     * or System.arraycopy throws.
     */
    public static byte[] transToPrintText(String printText) {
        byte[] tempPrintText = new byte[4096];
        int sum = 0;
        String[] textArr = printText.split(" ");
        for (int i = 0; i < textArr.length; i++) {
            if (textArr[i].length() > 0) {
                byte[] sendCmd = transCommandBytes(textArr[i]);
                System.arraycopy(sendCmd, 0, tempPrintText, sum, sendCmd.length);
                sum += sendCmd.length;
            }
        }
        byte[] bytes = new byte[sum];
        System.arraycopy(tempPrintText, 0, bytes, 0, sum);
        return bytes;
    }

    public static byte[] transCommandBytes(String cmdStr) {

        // A byte counter is enough because the table has 33 entries.
        for (byte i = 0; i < cmdBytes.length; i++) {
            if (cmdBytes[i].equals(cmdStr)) {
                return new byte[]{i};
            }
        }
        // Each pattern is tested with matches(), so the whole token must fit: "200D" is decimal,
        // "E0H" and "0xE0" are hex, and a bare "12" is sent as the text characters '1' and '2'.
        Pattern p = Pattern.compile("(\\d{1,3})([Dd]$)");
        Pattern p2 = Pattern.compile("([0-9a-fA-F]{1,2})([Hh]$)");
        Pattern p3 = Pattern.compile("^0x([0-9a-fA-F]{1,2})");
        Matcher m = p.matcher(cmdStr);
        Matcher m2 = p2.matcher(cmdStr);
        Matcher m3 = p3.matcher(cmdStr);

        if (m.matches()) {
            Integer intval = Integer.parseInt(m.group(1));
            // Three digits allow up to 999, so a token such as "300D" is not a byte and goes out
            // as its UTF-8 text.
            if (intval > 255) {
                return getUtf8(cmdStr);
            } else {
                // byteValue keeps the low 8 bits, e.g. 200 becomes -56, which is the bit pattern
                // 0xC8.
                return new byte[]{intval.byteValue()};
            }
        } else if (m2.matches()) {
            return new byte[]{hexStringToByte((m2.group(1)))};
        } else if (m3.matches()) {
            return new byte[]{hexStringToByte((m3.group(1)))};
        } else {
            return getUtf8(cmdStr);
        }
    }

    /**
     * Uppercasing lets lowercase digits work; one digit gives its value and two give high<<4 |
     * low, e.g. "E0" is 14<<4 | 0 = 224, cast to -32. Callers pass only regex-checked hex digits,
     * because indexOf would return -1 for anything else.
     */
    public static byte hexStringToByte(String hex) {
        hex = hex.toUpperCase();
        char[] achar = hex.toCharArray();
        if (1 == hex.length()) {
            return toByte(achar[0]);
        }
        return (byte) (toByte(achar[0]) << 4 | toByte(achar[1]));
    }

    private static byte toByte(char c) {
        byte b = (byte) ("0123456789ABCDEF".indexOf(c));
        return b;
    }

    public static byte[] getUtf8(String str) {
        byte[] tempPrintText = null;
        try {
            tempPrintText = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempPrintText;
    }

    public boolean isConnect() {
        return this.connect;
    }

    @Override
    public boolean connect(UsbManager usbManager, final UsbDevice device) {
        this.usbManager = usbManager;
        this.usbDevice = device;
        if (usbManager != null) {
            if (device != null) findInterface();
            openDevice();
            if (assignEndpoint()) {
                this.connect = true;
                this.requestHandler = new Thread(new USBSenderThread());
                this.requestHandler.start();
                initByte("FS .");
                initByte("ESC R 2");
                initByte("ESC T 18");
                initByte("US ESC US m 2");
                initByte("US ESC US m 18");
                initByte("ESC R 1");
                initByte("ESC t 19");
                initByte("STX P 2");
                initByte("CLR");
                initByte("1FH 46H 00H 00H 00H 00H 01H E0H 01H 10H " + customerDisplay.getColorBackground());
                return true;
            }
        }
        return false;
    }

    /**
     * Success means only that an interface was claimed; usbEndpoint is set only when endpoint
     * index 1 is non-null, and while it stays null the sender thread drops every queued chunk.
     */
    protected boolean assignEndpoint() {
        if (usbInterface != null && usbDeviceConnection != null) {
            if (usbInterface.getEndpoint(1) != null) {
                usbEndpoint = usbInterface.getEndpoint(1);
            }
        } else return false;
        return true;
    }

    /**
     * requestPermission is asynchronous, so the openDevice call right after it can still return
     * null; then usbDeviceConnection keeps its old value and connect() fails unless an earlier
     * connection is still held. Claiming with force=true detaches any kernel driver, and a failed
     * claim closes the fresh connection.
     */
    private void openDevice() {
        if (usbInterface != null) {
            final UsbDeviceConnection connection;
            if (usbManager.hasPermission(usbDevice)) {
                connection = usbManager.openDevice(usbDevice);
            } else {
                // Not have permission, request it.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                connection = usbManager.openDevice(usbDevice);
            }
            if (connection == null) {
                return;
            }
            if (connection.claimInterface(usbInterface, true)) {
                usbDeviceConnection = connection;
            } else {
                connection.close();
            }
        }
    }

    /**
     * Takes the first HID interface with subclass and protocol 0; the reset to null means a device
     * with no such interface makes connect() return false.
     */
    private void findInterface() {
        if (usbDevice != null) {
            int count = usbDevice.getInterfaceCount();
            usbInterface = null;
            for (int i = 0; i < count; i++) {
                UsbInterface tmpIntf = usbDevice.getInterface(i);
                if (tmpIntf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && tmpIntf.getInterfaceSubclass() == 0 && tmpIntf.getInterfaceProtocol() == 0) {
                    usbInterface = tmpIntf;
                    break;
                }
            }
        }
    }

    public void initByte(String responseString) throws NullPointerException {
        byte[] responseBytes = transToPrintText(responseString);
        addData2Printer(responseBytes);
    }

    /**
     * Chunks are never merged, so each call becomes one bulk transfer.
     */
    private void addData2Printer(byte[] data) {
        queue.add(data);
    }

    /**
     * Builds one 120-character block: 30 blanks, the name in 30 columns, amount left-aligned in
     * 15, price right-aligned in 15, then 30 blanks, followed by byte 13 from "0DH".
     */
    public void initItem(String name, String amount, String price) {
        initByte("1FH 43H 00H 00H 00H 00H " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String subStr = fixedLengthString("", 30);
        name = fixedLengthString(name, 30);
        subStr += name;
        amount = fixedLengthString(amount, 15);
        price = fixedLengthStringToRight(price, 15);
        subStr += amount;
        subStr += price;
        String emptyFirstRow = fixedLengthString("", 30);
        subStr += emptyFirstRow;
        initTextToSend(subStr);
        initByte("0DH");
    }

    /**
     * Sends the label and the right-aligned amount as two separate blocks, each preceded by its
     * own command that carries the font and background colour values.
     */
    public void initSubtotal(String name, String price) {
        initByte("1FH 43H 00H 00H 00H 88H " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String subStr = fixedLengthString(name, 30);
        initTextToSend(subStr);
        initByte("0DH");
        initByte("1FH 43H 00H 78H 00H 88H " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 01H");
        String priceString = fixedLengthStringToRight(price, 10);
        initTextToSend(priceString);
        initByte("0DH");
    }

    /**
     * Three blocks follow the same pattern: cashier label, cashier name right-aligned in 15, and
     * the store name and second line right-aligned in 30.
     */
    public void initEmployee(String name, String employee) {
        initByte("1FH 43H 00H 00H 00H CCH " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String subStr = fixedLengthString(name, 15);
        initTextToSend(subStr);
        initByte("0DH");

        initByte("1FH 43H 00H F0H 00H CCH " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String priceString = fixedLengthStringToRight(employee, 15);
        initTextToSend(priceString);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H EEH " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String nameStore = customerDisplay.getStoreName() + " " + customerDisplay.getStoreNameSecondLine();
        String priceStoreString = fixedLengthStringToRight(nameStore, 30);
        initTextToSend(priceStoreString);

        initByte("0DH");
    }

    /**
     * getBytes replaces characters cp852 cannot encode with the charset's replacement byte; if
     * cp852 is unsupported the exception is only printed and the pre-filled 4096 zero bytes are
     * queued.
     */
    private void initTextToSend(String content) {
        byte[] temp = new byte[4096];
        try {
            temp = content.getBytes("cp852");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        addData2Printer(temp);
    }

    @Override
    protected String fixedLengthString(String string, int length) {
        if (length == 0) length = 15;
        // Runs up to length inclusive, so one extra space is added and then removed by the
        // substring below.
        for (int i = string.length(); i <= length; i++) {
            string += " ";
        }
        string = Normalizer.normalize(string.substring(0, length), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        Matcher matcher = pattern.matcher(string);
        string = matcher.replaceAll("");

        return string;
    }

    /**
     * Pads on the left so the text ends in the last column, e.g. "12.5" at width 10 gets 6 spaces;
     * unlike fixedLengthString, longer input is not truncated.
     */
    private String fixedLengthStringToRight(String string, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length - string.length(); i++) {
            stringBuilder.append(" ");
        }
        stringBuilder.append(string);

        string = Normalizer.normalize(stringBuilder.toString(), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        Matcher matcher = pattern.matcher(string);
        string = matcher.replaceAll("");

        return string;
    }

    /**
     * Clearing the queue first drops chunks not yet sent, so the wipe is not delayed behind stale
     * screen content.
     */
    public void clear() {
        queue.clear();
        initByte("CLR");
        initByte("1FH 46H 00H 00H 00H 00H 01H E0H 01H 10H " + customerDisplay.getColorBackground());
    }

    /**
     * Produces 30 blanks followed by three label/value rows, each 15 columns left-aligned plus 15
     * right-aligned, for 120 characters in one chunk.
     */
    public void initPayment(String variable, String totalPrice, String text1, String paymentInfo,
                            String returnText, String returnFund) {
        initByte("1FH 43H 00H 00H 00H 00H " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String subStr = fixedLengthString("", 30);

        String emptyFirstRow = fixedLengthString(variable, 15);
        subStr += emptyFirstRow;
        totalPrice = fixedLengthStringToRight(totalPrice, 15);
        subStr += totalPrice;

        text1 = fixedLengthString(text1, 15);
        subStr += text1;
        paymentInfo = fixedLengthStringToRight(paymentInfo, 15);
        subStr += paymentInfo;

        returnText = fixedLengthString(returnText, 15);
        subStr += returnText;
        returnFund = fixedLengthStringToRight(returnFund, 15);
        subStr += returnFund;

        initTextToSend(subStr);
        initByte("0DH");
    }

    @Override
    protected void hello() {

    }

    @Override
    public void addToCart(ItemsInOrder itemInOrder) {
        clear();
        String empFirstname = "";
        if (itemInOrder.getOrders().getEmployee() != null) {
            empFirstname = itemInOrder.getOrders().getEmployee().getFirstname();
        }
        initItem(itemInOrder.getName(), String.valueOf(itemInOrder.getAmount()), String.valueOf(itemInOrder.getPrice()));
        initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(itemInOrder.getOrders().getCostTotal()));
        initEmployee(context.getResources().getString(R.string.Cashier), empFirstname);
    }

    @Override
    protected void disconnect() {
        connect = false;
        if (requestHandler != null) {
            requestHandler.interrupt();
            requestHandler = null;
        }
        if (usbDeviceConnection != null) {
            if (usbInterface != null) usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }

    @Override
    public void welcome() {
        // row 1
        initByte("1FH 43H 00H 00H 00H 00H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");
        String subStr = fixedLengthString(customerDisplay.getWelcomeFirstLine(), 30);
        String subStr2 = fixedLengthString(customerDisplay.getWelcomeSecondLine(), 30);
        subStr += subStr2;

        String emptyFirstRow = fixedLengthString("", 30);
        subStr += emptyFirstRow;
        subStr += emptyFirstRow;
        subStr += emptyFirstRow;
        initTextToSend(subStr);
        initByte("0DH");

        // row 2
        initByte("1FH 43H 00H 00H 00H 44H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  01H");
        subStr = fixedLengthString(customerDisplay.getStoreName(), 15);
        subStr2 = fixedLengthString(customerDisplay.getStoreNameSecondLine(), 15);
        subStr += subStr2;
        initTextToSend(subStr);
        initByte("0DH");

        // row 3
        initByte("1FH 43H 00H 00H 00H CCH  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");
        subStr = fixedLengthString(customerDisplay.getWelcomeThirdLine(), 30);
        subStr2 = fixedLengthString(customerDisplay.getWelcomeFourthLine(), 30);
        subStr += subStr2;
        initTextToSend(subStr);
        initByte("0DH");
    }

    @Override
    public void thanksYou(Orders orders) {
        // row 1
        initByte("1FH 43H 00H 00H 00H 00H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");
        String subStr = fixedLengthString(customerDisplay.getThanksFirstLine(), 30);
        String subStr2 = fixedLengthString(customerDisplay.getThanksSecondLine(), 30);
        subStr += subStr2;

        String emptyFirstRow = fixedLengthString("", 30);
        subStr += emptyFirstRow;
        subStr += emptyFirstRow;
        subStr += emptyFirstRow;
        initTextToSend(subStr);
        initByte("0DH");

        // row 2
        initByte("1FH 43H 00H 00H 00H 44H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  01H");
        subStr = fixedLengthString(customerDisplay.getStoreName(), 15);
        subStr2 = fixedLengthString(customerDisplay.getStoreNameSecondLine(), 15);
        subStr += subStr2;
        initTextToSend(subStr);
        initByte("0DH");

        // row 3
        initByte("1FH 43H 00H 00H 00H CCH  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");
        subStr = fixedLengthString(customerDisplay.getThanksThirdLine(), 30);
        subStr2 = fixedLengthString(customerDisplay.getThanksFourthLine(), 30);
        subStr += subStr2;
        initTextToSend(subStr);
        initByte("0DH");
    }

    @Override
    public void discount(Orders orders) {

    }

    @Override
    public void payment(Orders orders, PaymentOptions paymentOption, Double amount) {
        String customerSurname = "";
        if (orders.getCustomer() != null) {
            customerSurname = orders.getCustomer().getFullName();
        }
        String empName = "";
        if (orders.getEmployee() != null) {
            empName = orders.getEmployee().getFirstname();
        }

        initPayment(context.getResources().getString(R.string.Customer), customerSurname,
                context.getResources().getString(R.string.Payment), orders.getPayment_option().getName(),
                context.getResources().getString(R.string.Return), String.valueOf(orders.getReturnfund()));
        initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(orders.getCostTotal()));
        initEmployee(context.getResources().getString(R.string.Cashier), empName);
    }

    @Override
    public void goToPay(Orders orders) {

    }

    @Override
    public void summary(Orders orders, String code) {

    }

    @Override
    public void paymentReceive(Orders orders, String moreInfoString, String paymentName) {

    }

    @Override
    public void addPaymentMessage(String message) {

    }

    @Override
    public void addPaymentQrCode(Bitmap qrBitmap) {

    }

    /**
     * Polls every 100 ms and sleeps 10 ms after each round, so at most one chunk is written about
     * every 10 ms. Any interrupt ends the loop through the outer catch, either in sleep or after
     * the flag is restored, and that catch empties the queue and clears connect; any other
     * exception, such as a null connection, ends the thread the same way.
     */
    class USBSenderThread implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        byte[] data = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (data != null) {
                            if (usbEndpoint != null) {
                                // The whole chunk goes in one transfer with a 2000 ms timeout.
                                usbDeviceConnection.bulkTransfer(usbEndpoint, data, data.length, WRITE_WAIT_MILLIS);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Restoring the flag makes the next sleep throw at once, which exits
                        // through the outer catch.
                        Thread.currentThread().interrupt();
                        if (queue.isEmpty()) {
                            Thread.sleep(10);
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                queue.clear();
                connect = false;
            }
        }
    }

    /**
     * Reads the shared stream in 64-byte chunks and keeps nothing; it stops on interrupt, on an
     * IOException or when the stream is null, though an interrupt takes effect only once a
     * blocking read returns.
     */
    protected class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    final byte[] buffer = new byte[64];
                    if (inputStream == null) return;
                    inputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
