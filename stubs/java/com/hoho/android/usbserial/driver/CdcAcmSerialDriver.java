// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// Named only as a probe-table entry; the stand-in has no driver implementation.
package com.hoho.android.usbserial.driver;

public abstract class CdcAcmSerialDriver implements UsbSerialDriver {
}
