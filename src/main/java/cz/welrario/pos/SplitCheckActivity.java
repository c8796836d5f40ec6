/*
 * Splits one stored order in two: the screen opens on an existing order, creates an empty second
 * order on the same table and gives it a zero-amount copy of every item row. Taps move amounts
 * between each original row and its copy, and each move is saved at once. The save menu action
 * names the new order, removes rows left at zero, and then syncs both orders with the backoffice
 * or marks them for sending; FinishTransaction closes the screen once both orders have come back.
 * Backing out returns every moved amount and deletes the new order with its rows.
 */
package cz.welrario.pos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls back into this activity for taps on a row, and Base reports order and
 * transaction results through the BaseInterface methods.
 */
public class SplitCheckActivity extends Base implements OrderSplitAdapter.OrderSplitInterface, Base.BaseInterface {

    Orders order = null;
    Orders splitOrder = null;
    Base base;

    static ListView splitOrderListview;
    static OrderSplitAdapter orderSplitAdapter;

    /**
     * These two lists are index-aligned: position k in moveVariants is the copy of the row at
     * position k in variantInOrder, so the tap handlers and onBackPressed pair rows by index
     * alone. Both are static and are cleared in onCreate before being refilled.
     */
    static ArrayList<ItemsInOrder> moveVariants = new ArrayList<>();
    static ArrayList<ItemsInOrder> variantInOrder = new ArrayList<>();

    protected LoadingDialog pDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apply, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:

                List<ItemsInOrder> newOrderVariants = new Select().from(ItemsInOrder.class)
                        .where("orders=? and amount != 0", splitOrder.getId())
                        .execute();
                // Zero-amount twins still exist at this point, so only rows with an amount are counted.
                // They are only deleted after the name is confirmed.
                if(newOrderVariants.size() == 0) {
                    Toast.makeText(this, "Nelze pracovat s prázdnou objednávkou", Toast.LENGTH_LONG).show();
                    return false;
                }


                // The original order must also keep at least one non-zero row, so moving
                // everything into the new order is refused.
                List<ItemsInOrder> oldOrderVariants = new Select().from(ItemsInOrder.class)
                        .where("orders=? and amount != 0", order.getId())
                        .execute();

                if(oldOrderVariants.size() == 0) {
                    Toast.makeText(this, "Nelze pracovat s prázdnou objednávkou", Toast.LENGTH_LONG).show();
                    return false;
                }


                final MaterialDialog modal_name = new MaterialDialog.Builder(this)
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.name_of_order, false)
                        .build();

                View customView = modal_name.getCustomView();

                Button button = (Button) customView.findViewById(R.id.button);
                final TextView name_of_order = (TextView) customView.findViewById(R.id.name);


                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        try {
                            if (name_of_order.getText().toString().isEmpty()) {
                                // An empty name field falls back to the source name plus a suffix,
                                // e.g. "Table 4" gives "Table 4 - 1", matching the hint set below.
                                splitOrder.setName(order.getName() + " - 1");
                            } else {
                                splitOrder.setName(name_of_order.getText().toString());
                            }

                            // This removes every ItemsInOrder row whose amount is zero, which
                            // takes out the unused copies and any original rows that were fully
                            // moved.
                            new Delete().from(ItemsInOrder.class)
                                    .where("amount = ?", 0).execute();

                            splitOrder.save();
                            splitOrder.setNeed_send_to_bo(true);
                            order.setNeed_send_to_bo(true);
                            // FinishTransaction sets the order and splitOrder fields to null, so
                            // these locals keep the two objects for the saves and the preference
                            // write that follow.
                            final Orders savedSplit = splitOrder, savedOrder = order;

                            // Online, both orders are pushed to the backoffice. Offline, or after
                            // a BackofficeException, each order is saved with its send flag set
                            // and passed to FinishTransaction directly.
                            if (((MyApplication) getApplication()).isBackoffice_online(SplitCheckActivity.this, "")) {
                                try {

                                    splitOrder.syncWithBackoffice(getApplication(), base, false);
                                    order.syncWithBackoffice(getApplication(), base, false);

                                } catch (OrderException e) {
                                    FinishTransaction(splitOrder);
                                    FinishTransaction(order);
                                } catch (BackofficeException e) {
                                    splitOrder.setNeed_send_to_bo(true);
                                    splitOrder.save();
                                    FinishTransaction(splitOrder);

                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    FinishTransaction(order);
                                }
                            } else {
                                splitOrder.setNeed_send_to_bo(true);
                                splitOrder.save();
                                FinishTransaction(splitOrder);

                                order.setNeed_send_to_bo(true);
                                order.save();
                                FinishTransaction(order);
                            }

                            // These saves run after the sync branches and persist the send flags
                            // set just above, even on the path where the fields are already null.
                            savedSplit.save();
                            savedOrder.save();

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SplitCheckActivity.this);
                            final SharedPreferences.Editor settingsEditor = sharedPref.edit();
                            // The new order's id is stored in default shared preferences under
                            // "pref_split_order_id".
                            settingsEditor.putLong("pref_split_order_id", savedSplit.getId());
                            settingsEditor.commit();
                        } catch (NullPointerException ex) {

                        }
                        modal_name.dismiss();
                    }

                });

                // The hint shows the name that will be used if the field is left empty.
                name_of_order.setHint(order.getName() + " - 1");
                modal_name.show();

                return true;
        }

        // Any other menu item, including the toolbar up arrow, takes the same route as back and
        // undoes the split.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mergeorder);
        pDialog = new LoadingDialog(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.MergeOrder));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        base = new Base(this, "");
        base.setOnExecuteListner(this);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle extras = getIntent().getExtras();

        // Without extras there is no order id to load, so the screen closes immediately.
        if(extras == null) {
            finish();
            return;
        }

        order = new Select().from(Orders.class)
                .where("id=?", extras.getLong("order", 0))
                .executeSingle();

        // getLong falls back to 0 when the "order" extra is missing, so the id must be positive
        // and must match a stored order before anything is created.
        if (extras.getLong("order", 0) > 0 && order != null) {
            variantInOrder.clear();
            moveVariants.clear();

            // The new order is saved right away so that it has an id for the copied rows to
            // reference.
            if (splitOrder == null) {

                splitOrder = new Orders(SplitCheckActivity.this, base);
                splitOrder.setStatus(Base.STATUS_ORDER);
                splitOrder.setDate_of_created(System.currentTimeMillis());
                splitOrder.setDate_of_last_changed(System.currentTimeMillis());
                splitOrder.setEmployee(base.getLoggedEmployee());
                splitOrder.setTable(order.getTable());

                splitOrder.save();
            }

            List<ItemsInOrder> variants = new Select().from(ItemsInOrder.class)
                    .where("orders=?", order.getId()).execute();

            // Each original row gets a twin on the new order with amount 0. The twin copies the
            // price before discount and the discount fields, so the moved share is priced the same
            // way.
            for (ItemsInOrder i : variants) {
                variantInOrder.add(i);

                ItemsInOrder variant = new ItemsInOrder();
                variant.setItem(i.getItem());
                variant.setName(i.getProductName());
                variant.setPrice(i.getPrice_before_discount());
                variant.setDiscount(i.getDiscount());
                variant.setDiscount_in_amount(i.getDiscount_in_amount());
                variant.setNameOfDiscount(i.getNameOfDiscount());
                variant.setOrders(splitOrder);
                variant.setAmount(0.0);
                variant.setTax(i.getTax());
                variant.save();
                // Adding to both lists in the same iteration keeps the index pairing that every
                // handler relies on.
                moveVariants.add(variant);
            }

            initOrder();
        } else {
            finish();
        }
    }

    /**
     * A fresh adapter is built over the shared lists each time this runs, so calling it after any
     * amount change redraws the whole list.
     */
    public void initOrder() {
        splitOrderListview = (ListView) findViewById(R.id.orderListview);

        orderSplitAdapter = new OrderSplitAdapter(MyApplication.getAppContext(), R.layout.listview_split_order,
                variantInOrder, moveVariants);
        orderSplitAdapter.notifyDataSetChanged();
        orderSplitAdapter.setOnItemClickListner(this);
        splitOrderListview.setAdapter(orderSplitAdapter);

        splitOrderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * One tap moves part of a row into the new order. Weighed items and fractional amounts move
     * whole, for example 2.5 moves entirely. Any other amount moves one unit, so 3 becomes 2 with
     * the twin at 1. A row already at zero moves nothing, but the list is still refreshed.
     */
    @Override
    public void OrderSplitOnInCartClicked(int position) {
        if(variantInOrder.get(position).getAmount() != 0) {
            if (variantInOrder.get(position).getItem() != null && variantInOrder.get(position).getItem().isWeigh()) {

                moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                moveVariants.get(position).save();

                variantInOrder.get(position).setAmount(0.0);
                variantInOrder.get(position).save();

            } else if (variantInOrder.get(position).getAmount() - (int) variantInOrder.get(position).getAmount() != 0.0d) {

                // Reached when the amount has a fractional part, because subtracting its int
                // truncation leaves a non-zero remainder.
                moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                moveVariants.get(position).save();

                variantInOrder.get(position).setAmount(0.0);
                variantInOrder.get(position).save();

            } else {

                variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() - 1);
                variantInOrder.get(position).save();

                moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() + 1);
                moveVariants.get(position).save();

            }
        }

        initOrder();
    }

    /**
     * Opens a numeric input asking how much of this row should end up in the new order, and
     * redistributes the row's total between the pair.
     */
    @Override
    public void OrderSplitOnToNewCartClicked(final int position) {

        new MaterialDialog.Builder(this)
                .title(variantInOrder.get(position).getProductName())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .neutralText(getResources().getString(R.string.Back))
                .input(
                        getResources().getString(R.string.Number),
                        "",
                        new MaterialDialog.InputCallback() {

                            @Override
                            public void onInput(MaterialDialog dialog,
                                                CharSequence input) {
                                try {

                                    // The accepted input is limited by the pair's combined amount.
                                    // With an original of 3 and a twin of 1, entering 2.5 leaves
                                    // 1.5 on the original and 2.5 on the twin, while entering 5
                                    // changes nothing. Text that does not parse as a number is
                                    // ignored.
                                    if (variantInOrder.get(position).getAmount() +
                                            moveVariants.get(position).getAmount() >= Double.valueOf(input.toString())) {
                                        variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() +
                                                variantInOrder.get(position).getAmount() -
                                                Double.valueOf(input.toString())
                                        );

                                        moveVariants.get(position).setAmount(Double.valueOf(input.toString()));

                                        variantInOrder.get(position).save();
                                        moveVariants.get(position).save();
                                        initOrder();
                                    }

                                } catch (NumberFormatException ex) {
                                }
                            }
                        }).show();
    }

    /**
     * Undoes the split: each positive twin amount is added back to the original row at the same
     * index. Then every row of the new order and the new order itself are deleted before the
     * screen closes.
     */
    @Override
    public void onBackPressed() {
        int k = 0;
        // k tracks the index shared by the two lists, because the loop walks moveVariants by
        // element.
        for(ItemsInOrder i: moveVariants){
            if(i.getAmount() > 0) {
                variantInOrder.get(k).setAmount(variantInOrder.get(k).getAmount() + i.getAmount());
                variantInOrder.get(k).save();
            }
            k++;
        }
        new Delete().from(ItemsInOrder.class)
                .where("orders = ?", splitOrder.getId()).execute();

        splitOrder.delete();

        finish();
    }

    /**
     * Only Orders results are handled. The order's status entry is cancelled using its id as an
     * int, then the loading dialog is dismissed and the screen closes.
     */
    @Override
    public void FinishOrder(Object result) {
        if(Orders.class.equals(result.getClass())) {

            Orders resultOrder = (Orders) result;
            ((MyApplication) getApplicationContext()).cancelStatus(resultOrder.getId().intValue());

            pDialog.dismiss();
            finish();
        }
    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void CancalInvoice(boolean result) {

    }

    @Override
    public void FinishEET(Orders orderEET) {

    }

    @Override
    public void OrderPrinted(Orders orderPrinted, int status, String message) {

    }

    /**
     * Called once for each order. It unlocks the order, refreshes its last-changed time, saves it,
     * and clears whichever field refers to that same object.
     */
    @Override
    public void FinishTransaction(Object result) {
        if(Orders.class.equals(result.getClass())) {

            Orders resultOrder = (Orders) result;
            ((MyApplication) getApplicationContext()).cancelStatus(resultOrder.getId().intValue());

            resultOrder.setLocked(false);
            resultOrder.setDate_of_last_changed(System.currentTimeMillis());
            resultOrder.save();

            // Reference comparison is used, so only the exact instances held by this activity are
            // cleared.
            if(splitOrder == resultOrder) {
                splitOrder = null;
            }
            if(order == resultOrder) {
                order = null;
            }
            // The screen closes only after both orders have been finished. For example, the first
            // call with the new order leaves order set, and the second call with the original
            // order closes the screen.
            if(order == null && splitOrder == null) {
                pDialog.dismiss();
                finish();
            }
        }
    }

    @Override
    public void SendMessage(String messageType) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void UpdateOrder(Orders resultOrder) {

    }

    @Override
    public void TransactionNotSend(Object result, String order_string) {

    }
}
