// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// getReadEndpoint and read serve the stand-in's SerialInputOutputManager.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    UsbEndpoint getReadEndpoint();

    /** Waits for the next packet from the device and returns its length. */
    int read(byte[] dest) throws IOException;
}
