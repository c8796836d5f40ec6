/*
 * Defines the contract every customer-display driver implements: connecting and disconnecting,
 * plus the screens shown during an order, from welcome and cart items through payment and thanks.
 * It also provides text helpers that fit strings to a fixed column width, with optional removal of
 * diacritics. Drivers report connection changes and messages back through the nested listener
 * interface, which is registered with setOnEventListner.
 */
package cz.welrario.pos.customerDisplay;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import io.sentry.Sentry;

import java.text.Normalizer;

abstract class CustomerDisplayAbstract {

    /**
     * Receives the driver's connection-state and message callbacks; it stays null until
     * setOnEventListner is called.
     */
    protected CustomerDisplayInterface onEventListner;

    abstract protected boolean connect(UsbManager usbManager, UsbDevice usbDevice);

    abstract protected void disconnect();

    abstract protected void hello();

    abstract public void welcome();

    abstract public void discount(Orders orders);

    abstract public void thanksYou(Orders orders);

    abstract public void goToPay(Orders orders);

    abstract public void payment(Orders orders, PaymentOptions paymentOption, Double transaction);

    abstract public void paymentReceive(Orders orders, String cash, String exhange);

    abstract public void addToCart(ItemsInOrder itemsInOrder);

    abstract public void summary(Orders orders, String printMessage);

    abstract public void addPaymentMessage(String message);

    abstract public void addPaymentQrCode(Bitmap qrCode);

    public void setOnEventListner(CustomerDisplayInterface eventListner) {
        this.onEventListner = eventListner;
    }

    /**
     * Returns a string of exactly size characters. When diakritika is set, NFD normalisation
     * splits accented letters into a base letter and a combining mark, and the non-ASCII filter
     * then drops the mark, so "Káva" becomes "Kava". For size 6 the result is "Kava  " after
     * padding, and for size 3 it is "Kav" after truncation. An empty result comes back only when
     * the padded string is empty, for example "" with size 0.
     */
    protected String fixString(String string, int size, boolean diakritika) {
        if(diakritika)string = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        String fixedString = fixedLengthString(string, size);

        if(fixedString != null && fixedString.length()>0){
            if (fixedString.length() <= size) {
                return fixedString;
            }else{
                try{
                    return fixedString.substring(0, size);
                }catch(Exception e){
                    Sentry.captureMessage(fixedString+"+"+size);
                    return "error";
                }
            }
        }else{
            return "";
        }
    }

    /**
     * Right-pads with spaces up to length and never shortens the string, so an input longer than
     * length is returned unchanged.
     */
    protected String fixedLengthString(String string, int length){
        for(int i = string.length();i<length;i++){
            string = string+" ";
        }
        return string;
    }

    public interface CustomerDisplayInterface{
        void disconnect();
        void setConnected();
        void setDisconnected();
        void message(String string);
    }
}
