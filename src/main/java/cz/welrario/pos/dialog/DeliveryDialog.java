/*
 * Fills seven text fields from the order's delivery data. On Save all seven are written back to
 * the same order, the order is stored, and the listener redraws the cart.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Orders;

/**
 * Edits the delivery contact and address of an order. Saving stores the order and asks the
 * caller to redraw the cart.
 */
public class DeliveryDialog extends CustomDialog {

    public interface DeliveryDialogInterface {
        void initViewIII();
    }

    /**
     * Must be set before the user saves, because the Save handler calls it without a null check.
     */
    protected DeliveryDialogInterface onEventListner;

    public DeliveryDialog(Context context, Orders order) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_delivery, null);
        EditText fullname = view.findViewById(R.id.delivery_fullname);
        EditText phone = view.findViewById(R.id.delivery_phone);
        EditText email = view.findViewById(R.id.delivery_email);
        EditText street = view.findViewById(R.id.delivery_street);
        EditText city = view.findViewById(R.id.delivery_city);
        EditText postcode = view.findViewById(R.id.delivery_postcode);
        EditText note = view.findViewById(R.id.delivery_note);
        // The form shows the order's current values, so Save writes back every field, including
        // untouched ones.
        fullname.setText(order.getFullname());
        phone.setText(order.getPhone());
        email.setText(order.getEmail());
        street.setText(order.getStreet());
        city.setText(order.getCity());
        postcode.setText(order.getPostcode());
        note.setText(order.getNote());
        materialDialog.customView(view, true)
                .positiveText(R.string.Save)
                .negativeText(R.string.Back)
                .onPositive((dialog, which) -> {
                    order.setFullname(fullname.getText().toString());
                    order.setPhone(phone.getText().toString());
                    order.setEmail(email.getText().toString());
                    order.setStreet(street.getText().toString());
                    order.setCity(city.getText().toString());
                    order.setPostcode(postcode.getText().toString());
                    order.setNote(note.getText().toString());
                    // The order is stored before the redraw, so the redraw reads the saved values.
                    order.save();
                    onEventListner.initViewIII();
                });
    }

    public void setOnEventListner(DeliveryDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
