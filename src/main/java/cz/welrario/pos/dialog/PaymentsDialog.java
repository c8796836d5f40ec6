/*
 * Lists the payments stored for one order, oldest first, in a dialog with a Back button. The query
 * runs once in init from the constructor, so payments added later appear only in a new dialog. The
 * list adapter draws each row from a list filled with the query results.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.PaymentsListAdapter;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

import java.util.ArrayList;
import java.util.List;

public class PaymentsDialog extends CustomDialog {


    protected Base base;
    protected LoadingDialog pDialog;

    protected List<PaymentsInOrders> paymentsList;

    protected ArrayList<PaymentsInOrders> paymentDialogData = new ArrayList<>();

    protected ListView payment_listview;

    protected Orders order;

    public PaymentsDialog(Orders order, Context context, Base base) {
        super(context);

        this.base = base;
        this.order = order;
        pDialog = new LoadingDialog(context);

        this.init();
    }

    public MaterialDialog show() {
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    protected void init(){

        materialDialog.customView(R.layout.dialog_payments, false);

        materialDialog.neutralText(context.getResources().getString(R.string.Back));

        // Neither the system Back key nor a touch outside closes this dialog.
        materialDialog.cancelable(false);
        materialDialog.canceledOnTouchOutside(false);

        // Closing this dialog also closes its loading dialog, so the spinner cannot outlive the
        // list.
        materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pDialog.dismiss();
            }
        });

        MaterialDialog dialog = materialDialog.build();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();

        payment_listview = (ListView) view.findViewById(R.id.payments_listview);

        // Clearing first keeps rows from doubling if init runs again on the same instance.
        paymentDialogData.clear();
        // Matches payments by the order's local id and sorts them by date, oldest first.
        paymentsList = new Select().from(PaymentsInOrders.class).where("orders = ?", order.getId()).orderBy("date ASC").execute();
        for (PaymentsInOrders p : paymentsList) {
            paymentDialogData.add(p);
        }

        PaymentsListAdapter adapter = new PaymentsListAdapter(context, R.layout.payment_list_row, paymentDialogData);
        adapter.notifyDataSetChanged();
        payment_listview.setAdapter(adapter);
    }
}
