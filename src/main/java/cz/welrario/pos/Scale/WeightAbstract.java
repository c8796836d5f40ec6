/*
 * Declares the contract of a USB scale driver. Subclasses implement connect, disconnect, start and
 * stop, and they report to the WeightInterface stored in onEventListner, which setOnEventListner
 * fills. Listener narrows the usb-serial library's SerialInputOutputManager.Listener to a type of
 * this package.
 */
package cz.welrario.pos.Scale;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.util.SerialInputOutputManager;

/**
 * A USB scale driver. It reports connection changes and each weight read to its WeightInterface.
 */
public abstract class WeightAbstract {

    public interface WeightInterface {
        void message(String message);
        void setConnected();
        void setDisconnected();
        void scaleAmount(Double amount);
        void disconnect();
    }

    public interface Listener extends SerialInputOutputManager.Listener {
    }

    /**
     * Null until setOnEventListner is called.
     */
    protected WeightInterface onEventListner;

    public void setOnEventListner(WeightInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public abstract void connect(UsbManager usbManager, UsbDevice device);

    public abstract void disconnect();

    public abstract void start();

    public abstract void stop();
}
