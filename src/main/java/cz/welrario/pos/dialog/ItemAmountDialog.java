/*
 * Asks for an amount and reports it with the item or element as a Model. Both public constructors
 * go through one shared constructor. For weighed goods, the show listener starts readings from the
 * weight service, or from the FTDI scale in MainBackofficeActivity; each reading is stored in
 * weight and shown as the field's hint. The dismiss listener stops the readings. confirm() uses
 * the typed number, or the last reading when the field is empty, and rejects zero.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Toast;

import com.activeandroid.Model;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.Scale.Scale;
import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;

/**
 * Asks for the amount of an item or element. For a weighed one the live weight of the USB scale
 * (or the FTDI scale of the main activity) is shown every 200 ms in the empty field, and confirming
 * the empty field takes that weight. The container, when given, is named in the title.
 */
public class ItemAmountDialog extends CustomDialog {

    public interface ItemAmountDialogInterface {
        void itemAmountDialogAddItem(Model item, double amount);
    }

    protected ItemAmountDialogInterface onEventListner;
    protected Model item;
    /**
     * Null until the first reading arrives; the latest reading replaces it.
     */
    protected Double weight;
    protected Scale scale;
    /**
     * Bound to the main looper, so the repeated readings update the hint on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public ItemAmountDialog(Context context, Items item, ItemsInOrder container) {
        this(context, item, item.getName(), item.isWeigh(), container);
    }

    public ItemAmountDialog(Context context, Element element, ItemsInOrder container) {
        this(context, element, element.getName(), element.isWeigh(), container);
    }

    protected ItemAmountDialog(Context context, Model item, String name, boolean weigh, ItemsInOrder container) {
        super(context);
        this.item = item;
        // The input allows an empty value, so an empty confirm reaches confirm() and can take the
        // weight.
        materialDialog.title(container == null ? name : name + " + " + container.getName())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                .input(context.getString(weigh ? R.string.Weight : R.string.dlg_amount), "", true, (dialog, input) -> confirm(input.toString()))
                .positiveText(R.string.Ok)
                .negativeText(R.string.Back);
        // Only weighed goods start and stop readings.
        if (weigh) {
            materialDialog.showListener(dialog -> startWeighing((MaterialDialog) dialog))
                    .dismissListener(dialog -> stopWeighing());
        }
    }

    public void setOnEventListner(ItemAmountDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void setButtonText(String text) {
        materialDialog.positiveText(text);
    }

    protected void confirm(String text) {
        double amount = 0;
        try {
            // Example: empty field with weight 1.25 gives 1.25; "2,5" gives 2.5. An empty field
            // with no reading makes parseDouble throw, so amount stays 0.
            amount = text.isEmpty() && weight != null ? weight : Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException ignored) {
        }
        // Zero, unparsable and empty-without-weight input all end here, and the listener is not
        // called.
        if (amount == 0) {
            Toast.makeText(context, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_SHORT).show();
            return;
        }
        onEventListner.itemAmountDialogAddItem(item, amount);
    }

    protected void startWeighing(MaterialDialog dialog) {
        WeightService service = MyApplication.getWeightService();
        // The weight service is preferred; the FTDI scale is tried only when the service is not
        // connected and the context is MainBackofficeActivity.
        if (service.isConnected()) {
            // The runnable reposts itself every 200 ms until stopWeighing removes it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showWeight(dialog, service.getAmount());
                    handler.postDelayed(this, 200);
                }
            });
        } else if (context instanceof MainBackofficeActivity) {
            scale = new Scale(context);
            if (scale.isWeighOpen()) {
                scale.setOnEventListner(amount -> showWeight(dialog, amount));
                scale.startWeightTaskViaFTDI();
            }
        }
    }

    protected void showWeight(MaterialDialog dialog, Double amount) {
        weight = amount;
        // Setting the hint leaves typed text alone; the reading is visible only while the field is
        // empty.
        dialog.getInputEditText().setHint(context.getString(R.string.Weight) + ": " + amount);
    }

    protected void stopWeighing() {
        // Removing all callbacks and messages also stops the self-reposting reading task.
        handler.removeCallbacksAndMessages(null);
        if (scale != null) {
            scale.stopWeightTaskViaFTDI();
        }
    }
}
