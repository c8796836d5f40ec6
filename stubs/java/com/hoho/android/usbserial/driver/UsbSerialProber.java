// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// Having no drivers, it matches no device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public UsbSerialProber(ProbeTable probeTable) {
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        return new ArrayList<>();
    }

    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        return null;
    }
}
