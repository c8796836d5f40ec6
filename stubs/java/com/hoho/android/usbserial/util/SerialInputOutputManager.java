// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// Reads the port a packet at a time on its own thread (start) or on the caller's (run) and hands what it reads
// to the listener; a failed read while running ends it with onRunError.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "SerialInputOutputManager").start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
        try {
            while (running) {
                int length = port.read(buffer);
                Listener l = listener;
                if (length > 0 && l != null) {
                    l.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            Listener l = listener;
            if (running && l != null) {
                l.onRunError(e);
            }
        }
    }
}
