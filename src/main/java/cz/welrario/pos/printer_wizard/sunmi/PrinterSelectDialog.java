package cz.welrario.pos.printer_wizard.sunmi;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.dialog.AddPrinterDialog;

/**
 * Sets up a Sunmi printer on the local network: the printer form preset to a Wi-Fi printer of
 * model "Sunmi", for its IP address.
 */
public class PrinterSelectDialog extends AddPrinterDialog {
    public PrinterSelectDialog(Context context, FragmentActivity activity) {
        super(context, activity, ((MainBackofficeActivity) activity).getBase());
        kind.setSelection(2); // Constant.WIFI_PRINTER in KINDS
        model.setText("Sunmi");
    }
}
