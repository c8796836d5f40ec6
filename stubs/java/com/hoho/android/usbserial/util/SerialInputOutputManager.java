// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// No port is ever opened by the stand-in, so no data or error is ever delivered.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    }

    public void setListener(Listener listener) {
    }

    public void start() {
    }

    public void stop() {
    }

    @Override
    public void run() {
    }
}
