package cz.welrario.pos;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Tables;

import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash-desk screen that builds the current order and acts as the callback target for the item,
 * variant, amount, table, delivery and loyalty dialogs, and for order, print and EET results.
 */
public class CashdeskFragment extends BaseItemFragment implements
        ModifierDialog.ModifierDialogInterface,
        MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface, LoyaltyProgramController.LoyaltyProgramControllerInterface {

    protected LoadingDialog pDialog;
    protected ArrayList<Items> items = new ArrayList<>();
    protected JSONParser jParser = new JSONParser();
    protected Orders order;
    protected Base base;
    protected Buttons dropButton;
    private boolean fireOnly;
    Handler someInfohandler;

    @Override
    public void onDestroyView() {
        // Drops every pending runnable and message so none runs against a destroyed view. The
        // handler must be set by this point.
        someInfohandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void setNameOfOrder(final Tables table) {
        if (table != null) {
            List<Orders> order_tables = new Select().from(Orders.class).where("status=2 AND tables=?", table.getId()).execute();
            final ArrayList<Orders> saveTables = new ArrayList<>();
            final ArrayList<String> tables = new ArrayList<>();
            // Entry 0 is always "save as new order", so saved orders start at list index 1, which
            // is why the selection reads saveTables.get(which - 1).
            tables.add(getActivity().getResources().getString(R.string.SaveAsNewOrder));
            if (order_tables.size() > 0) {
                for (Orders orders : order_tables) {
                    long millis = (new Date().getTime() - orders.getDate_of_created());
                    // Only whole minutes since creation are shown. For example, 150 000 ms elapsed
                    // gives "2 ".
                    String time = getActivity().getResources().getString(R.string.Before) + " " + String.format("%d ",
                            TimeUnit.MILLISECONDS.toMinutes(millis),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))) + " " + getActivity().getResources().getString(R.string.min);
                    saveTables.add(orders);
                    tables.add(base.getTotalPriceOfOrder(orders) + " | *" + time);
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(tables)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which == 0) {
                                    order.setTable(table);
                                    order.setStatus(Base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    closeOrder(order);
                                } else {
                                    // merge the current order's items into the selected existing order
                                    Orders new_order = saveTables.get(which - 1);
                                    // Moves every item of the current order onto the chosen saved
                                    // order before deleting the current one. Deleting first would
                                    // drop the items' link to any order. After this, "order"
                                    // points at the merged order.
                                    new Update(ItemsInOrder.class).set("orders = " + new_order.getId()).where("orders = ?", order.getId()).execute();
                                    order.delete();
                                    order = new_order;
                                    order.setStatus(Base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    closeOrder(order);
                                    resetData();
                                }
                            }
                        }).show();
            } else {
                order.setTable(table);
                order.setStatus(2);
                closeOrder(order);
                resetData();
            }
        } else {
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Back reopens the save dialog instead of just closing this one.
                            openSaveOrder();
                            dialog.dismiss();
                        }
                    })
                    .customView(R.layout.name_of_order, false)
                    .build();
            View v = modal_name.getCustomView();
            Button next = (Button) v.findViewById(R.id.button);
            final TextView name_of_order = (TextView) v.findViewById(R.id.name);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A NullPointerException while saving is swallowed. The dialog below is still
                    // dismissed either way.
                    try {
                        // An empty field keeps the current name, which is shown as the hint.
                        if (!name_of_order.getText().toString().isEmpty()) {
                            order.setName(name_of_order.getText().toString());
                        }
                        order.setStatus(2);
                        order.save();
                        closeOrder(order);
                        resetData();
                    } catch (NullPointerException e) {
                    }
                    modal_name.dismiss();

                }
            });
            name_of_order.setHint(order.getName());
            modal_name.show();
        }
    }

    @Override
    public void FinishOrder(Object o) {
        // Exact class match, so a subclass of Orders is not handled here. Non-order results only
        // refresh the unsent EET count.
        if (Orders.class.equals(o.getClass())) {
            // Cast or null failures are swallowed so the order is still cleared and the dialog
            // dismissed.
            try {
                ((MyApplication) getActivity().getApplication()).cancelStatus(((Orders) o).getId().intValue());
            } catch (ClassCastException e) {
            } catch (NullPointerException e) {
            }
            // Identity check: the editing state is reset only when the finished order is the one
            // currently open.
            if (o == order) {
                order = null;
                ((MainBackofficeActivity) getActivity()).setOrder(null);
                resetData();
            }
            pDialog.dismiss();
        }
        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
    }

    @Override
    public void FinishTransaction(Object o) {
        if (Orders.class.equals(o.getClass())) {
            Orders order = (Orders) o;
            ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
            // Orders left with status 99 are removed once their transaction finishes.
            if (order.getStatus() == 99) {
                order.delete();
            }
        } else if (Deposit.class.equals(o.getClass())) {

        }
    }

    @Override
    public void FinishEET(Orders orders) {
        pDialog.dismiss();
        // Both branches pass the same reference, so this always closes "orders".
        closeOrder(orders == order ? order : orders);
    }

    @Override
    public void CancalInvoice(boolean status) {

    }

    @Override
    public void TransactionNotSend(Object o, String message) {

    }

    @Override
    public void SendMessage(String message) {
        try {
            // If building or showing the dialog throws, for example once the fragment is detached,
            // the message falls back to a snackbar.
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_image_text, false)
                    .positiveText(getResources().getString(R.string.Agree))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .build();
            View view = dialog.getCustomView();
            TextView textView = (TextView) view.findViewById(R.id.image_text_txt);
            textView.setText(message);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_text_img);
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_cloud_off_white_128dp));
            dialog.show();
        } catch (RuntimeException e) {
            ((MainBackofficeActivity) getActivity()).showSnackBar(message);
        }
    }

    @Override
    public void UpdateOrder(Orders order) {
        closeOrder(order);
    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    @Override
    public void OrderPrinted(final Orders orders, int isCasdesk, String message) {
        switch (isCasdesk) {
            case 1: // uspěšně vytisknuto
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 2: // kitchen
                // The prompt appears only when no active printer with clip_to 2 exists. If one is
                // configured, nothing is shown.
                if (new Select().from(Printers.class).where("active AND clip_to=?", 2).executeSingle() == null) {
                    MaterialDialog getConnection = new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInKitchenNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    HardwareFragment fragment = new HardwareFragment();
                                    // Choosing to set a printer replaces this screen with the
                                    // hardware settings.
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            case 4:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 6: // bar
                // Same check as above for printers with clip_to 3.
                if (new Select().from(Printers.class).where("active AND clip_to=?", 3).executeSingle() == null) {
                    MaterialDialog getConnection = new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInBarNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    HardwareFragment fragment = new HardwareFragment();
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, fragment).commit();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
        }
        // Runs for every result code after the messages above. Codes 1–3 clear shippingToPrinter
        // on items with printer 1, codes 4–6 on items with printer 2, and any other code updates
        // nothing.
        switch (isCasdesk) {
            case 1:
            case 2:
            case 3:
                final Update update = new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0).where("printer = 1 AND orders = ?", orders.getId());
                update.execute();
                break;
            case 4:
            case 5:
            case 6:
                new Update(ItemsInOrder.class).set("shippingToPrinter =?", 0)
                        .where("printer = 2 AND orders = ?", orders.getId())
                        .execute();
                break;
        }
        // fireOnly is a one-shot flag. When set, this print result does not close the order, and
        // the flag is cleared so the next result closes it as usual.
        if (fireOnly) {
            fireOnly = false;
        } else {
            closeOrder(orders);
        }
    }

    @Override
    public void ReorderItem() {
        // Rebuilds the item grid and data, and forgets any pending drop target.
        fillItemsBox(null);
        setNewData();
        dropButton = null;
    }


    public void responseFromCardReader(Uri path) {
        path.getScheme();
    }

    /**
     * ItemAmountDialogInterface
     **/

    @Override
    public void itemAmountDialogAddItem(Model cartItem, double amount) {
        // cartItem must be an Items instance, or the cast throws.
        addVariantToOrder((Items) cartItem, amount, null, null, true);
    }

    @Override
    public void LoyaltyProgramControllerCardUpdate(LoyaltyProgramCard card) {
        // Nothing on the order changes unless the cart check passes.
        if (!CheckBeforeAddDataToCart(true))
            return;
        order.setLoyaltyCardUuid(card.getUniq());
        // Keeps the larger discount. Order 5 and card 10 gives 10. Order 15 and card 10 gives 15.
        order.setDiscount((order.getDiscount() > card.getDiscount()) ? order.getDiscount() : card.getDiscount());
        order.setCustomer(card.getCustomer());
        initCustomer();
        checkLoyaltyRewards();
        initViewIII();
    }

    @Override
    public void LoyaltyProgramControllerCardFailed(String error) {
        InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setType(110);
        dialog.setTitle("Karta nenačtena");
        dialog.setMessage(error);
        dialog.show();
    }

    @Override
    public void attachCustomer() {
        // Acts as a toggle: with a customer attached it detaches, otherwise it opens the customer
        // search.
        if (!CheckBeforeAddDataToCart(true)) {
            return;
        } else if (order.getCustomer() != null)
            detachCustomer();
        else {
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Never consumes a key event.
        return false;
    }

    private void setCurrency(TextView tv) {

    }

    /**
     * Posts a barcode and, when the server reports success, stores a coupon on the current order.
     * Results are 1 saved, 0 refused by the server, -1 no response or bad JSON, and -2 no open
     * order.
     */
    class setLoyaltyOffNextPurchase extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            ((MyApplication) getActivity().getApplicationContext()).showNotificationIcon(13, R.drawable.ic_cloud_queue_white_24dp, "Kontrola věrnostního programu", "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The order is read on the background thread. Without one, nothing is sent.
            if (order == null)
                return -2;
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("barcode", String.valueOf(params[0])));
            JSONObject json = jParser.makeHttpRequest("https://backoffice.example/android/json/33/getCouponLoyaltyOffNextPurchase/", "POST", nameValuePairs);
            if (json != null) {
                try {
                    if (json.getInt("success") == 1) {
                        // If reading the amount throws NumberFormatException, the error goes to
                        // Sentry and the coupon is saved with amount 0.
                        Double amount = 0d;
                        try {
                            amount = json.getDouble("amount");
                        } catch (NumberFormatException e) {
                            Sentry.captureException(e);
                        }
                        Coupons coupon = new Coupons();
                        coupon.setOrder(order);
                        coupon.setAmount(amount);
                        // A missing name or id throws before save, so no coupon is stored and the
                        // result is -1.
                        coupon.setName(json.getString("name"));
                        coupon.setCloudId(json.getLong("id"));
                        coupon.save();
                        return 1;
                    }
                    return 0;
                } catch (JSONException e) {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismissed for every result, so pDialog must exist when the task finishes.
            pDialog.dismiss();
            switch (result) {
                case 0:
                    Toast.makeText(getActivity(), "Kupon již byl použit", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Kupon přijat", Toast.LENGTH_SHORT).show();
                    // The view is refreshed only when a coupon was added.
                    initViewIII();
                    break;
                case -1:
                    Toast.makeText(getActivity(), "Chyba spojení se serverem, zkontrolujte internetové připojení", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(getActivity(), "Vložte položky do objednávky a zkuste znovu.", Toast.LENGTH_SHORT).show();
            }
            ((MyApplication) getActivity().getApplicationContext()).cancelNotificationIcon(13);
        }
    }
}
