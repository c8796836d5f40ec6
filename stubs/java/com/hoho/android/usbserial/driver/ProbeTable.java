// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// Maps a USB vendor and product id to the driver class the prober makes for such a device.
package com.hoho.android.usbserial.driver;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(Pair.create(vendorId, productId));
    }
}
