// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
package com.hoho.android.usbserial.driver;

public class ProbeTable {
    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        return this;
    }
}
