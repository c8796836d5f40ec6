/*
 * Shows customer dialogs built directly on MaterialDialog.Builder: the card with email, barcode,
 * default discount and credit as money, and two prompts whose positive button runs the caller's
 * add action.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.Utils;

/**
 * The customer card (contact, discount, credit) and the prompt to add a customer.
 */
public class CustomerCardHelper {

    /**
     * Without an order or callback the card only offers Back.
     */
    public static void show(Activity activity, Base base, Customers customer) {
        show(activity, base, customer, null, null);
    }

    /**
     * With onAddCredit the card offers topping up the credit, which the caller does on its order.
     */
    public static void show(Activity activity, Base base, Customers customer, Orders order, Runnable onAddCredit) {
        // Email and barcode go through Utils.isStringNullSet with an empty fallback before
        // formatting; credit is formatted through base.showMoneyNice.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(customer.getFullName())
                .content(activity.getString(R.string.dlg_customer_card, Utils.isStringNullSet(customer.getEmail(), ""), Utils.isStringNullSet(customer.getBarcode(), ""),
                        customer.getDefault_discout(), base.showMoneyNice(customer.getCredit())))
                .neutralText(R.string.Back);
        // The add-credit button appears only when onAddCredit is given.
        if (onAddCredit != null) {
            builder.positiveText(R.string.dlg_add_credit).onPositive((dialog, which) -> onAddCredit.run());
        }
        builder.show();
    }

    /**
     * Uses the fixed Customer title and the no-customer message.
     */
    public static void showAddCustomer(Activity activity, Runnable onAdd) {
        new MaterialDialog.Builder(activity)
                .title(R.string.Customer)
                .content(R.string.dlg_no_customer)
                .positiveText(R.string.AddCustomer)
                .onPositive((dialog, which) -> onAdd.run())
                .neutralText(R.string.Back)
                .show();
    }

    /**
     * Uses the caller's title and shows no message.
     */
    public static void showAddCustomer(Activity activity, String title, Runnable onAdd) {
        new MaterialDialog.Builder(activity)
                .title(title)
                .positiveText(R.string.AddCustomer)
                .onPositive((dialog, which) -> onAdd.run())
                .neutralText(R.string.Back)
                .show();
    }
}
