package cz.welrario.pos.hardware.usb;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for serial devices the default table does not know: the VFD customer display
 * (vendor 0x10C4) seen as a CDC ACM port.
 */
public class CustomProber {

    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(4292, 60000, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
