/*
 * Edits one Printers record through a form. The protected constructor inflates the form, fills it
 * from the printer and adds Save and Back; save() reads the form back into the same printer.
 * save() then stores the printer locally and tries to send it to the backoffice. The public
 * constructor edits a new printer, and its Save runs save() and then the optional listener.
 * PrinterSettingsDialog reuses the protected constructor and adds its own button handlers.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import cz.welrario.pos.Base;
import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Printers;

/**
 * The printer form: name, connection kind (stored in devtype as Constant.*_PRINTER; cloud also
 * sets the cloud flag), IP or MAC address, model, role (clip_to 0-4), paper width, active and cash
 * drawer. Saving stores the printer and sends it to the backoffice when that is reachable.
 */
public class AddPrinterDialog extends CustomDialog {

    public interface OnPrinterAddedListener {
        void onPrinterAdded();
    }

    /**
     * Spinner position i of the kind list is read and written as KINDS[i], so this order must
     * match the order of R.array.dlg_printer_kinds.
     */
    protected static final int[] KINDS = {Constant.CLOUD_PRINTER, Constant.USB_PRINTER, Constant.WIFI_PRINTER, Constant.BLUETOOTH_PRINTER, Constant.LAN_PRINTER};

    protected Printers printer;
    protected Base base;
    protected View view;
    protected EditText name, address, model;
    protected Spinner kind, role, paper;
    protected CheckBox active, cashDrawer;
    protected OnPrinterAddedListener onPrinterAddedListener;

    public AddPrinterDialog(Context context, FragmentActivity activity, Base base) {
        // A fresh Printers starts the form from that model's defaults.
        this(context, new Printers(), base);
        materialDialog.title(R.string.SetAPrinter)
                .onPositive((dialog, which) -> {
                    // The listener runs after save(), so it sees the stored printer, and it may be
                    // left unset.
                    save();
                    if (onPrinterAddedListener != null) {
                        onPrinterAddedListener.onPrinterAdded();
                    }
                });
    }

    protected AddPrinterDialog(Context context, Printers printer, Base base) {
        super(context);
        this.printer = printer;
        this.base = base;
        // The view is inflated with no parent, then passed to customView below.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_add_printer, null);
        name = view.findViewById(R.id.printer_name);
        address = view.findViewById(R.id.printer_address);
        model = view.findViewById(R.id.printer_model);
        // spinner() looks up its id in view, so these calls must come after view is inflated.
        kind = spinner(R.id.printer_kind, R.array.dlg_printer_kinds);
        role = spinner(R.id.printer_role, R.array.dlg_printer_roles);
        paper = spinner(R.id.printer_paper, R.array.dlg_printer_papers);
        active = view.findViewById(R.id.printer_active);
        cashDrawer = view.findViewById(R.id.printer_cash_drawer);

        name.setText(printer.getPrinter_name());
        address.setText(printer.getMacAddress());
        model.setText(printer.getPrinter_model());
        // The cloud flag takes precedence over devtype, so a cloud printer selects the cloud entry
        // whatever its devtype holds.
        int devtype = printer.isCloud() ? Constant.CLOUD_PRINTER : printer.getDevtype();
        // If no kind matches, no selection is made and the spinner keeps its default entry.
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i] == devtype) {
                kind.setSelection(i);
            }
        }
        // clip_to is used directly as a spinner position, so it must lie within the roles array.
        role.setSelection(printer.getClip_to());
        // Any width other than 58 shows as the 80 mm entry; a stored width of 0 shows 80 mm, and
        // saving unchanged then writes 80 and 48 characters per line.
        paper.setSelection(printer.getWidth_of_paper() == 58 ? 0 : 1);
        active.setChecked(printer.isActive());
        cashDrawer.setChecked(printer.hasCashDrawer());
        materialDialog.customView(view, true)
                .positiveText(R.string.Save)
                .neutralText(R.string.Back);
    }

    protected Spinner spinner(int id, int array) {
        Spinner spinner = view.findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * A changed paper width also resets the characters per line (32 for 58 mm, 48 for 80 mm).
     */
    protected void save() {
        printer.setPrinter_name(name.getText().toString());
        printer.setMac_adress(address.getText().toString());
        printer.setPrinter_model(model.getText().toString());
        // The device name is set to the same model text.
        printer.setDevice_name(model.getText().toString());
        printer.setDevtype(KINDS[kind.getSelectedItemPosition()]);
        printer.setCloud(printer.getDevtype() == Constant.CLOUD_PRINTER);
        printer.setClip_to(role.getSelectedItemPosition());
        int width = paper.getSelectedItemPosition() == 0 ? 58 : 80;
        // Characters per line are reset only when the width changes, so a value set elsewhere
        // survives a save with the same width.
        if (width != printer.getWidth_of_paper()) {
            printer.setWidth_of_paper(width);
            printer.setAmount_chars_on_line(width == 58 ? 32 : 48);
        }
        printer.setActive(active.isChecked());
        printer.setCashDrawer(cashDrawer.isChecked());
        // The local save comes before the backoffice call, so a failed sync still leaves the
        // printer stored.
        printer.save();
        try {
            printer.syncWithBackoffice(context.getApplicationContext(), base);
        } catch (BackofficeException e) {
            // Offline: the printer stays local until the next settings sync reports it.
        }
    }

    public void setOnPrinterAddedListener(OnPrinterAddedListener onPrinterAddedListener) {
        this.onPrinterAddedListener = onPrinterAddedListener;
    }
}
