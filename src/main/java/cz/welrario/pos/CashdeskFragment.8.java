package cz.welrario.pos;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.JsonObject;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.SelectItemDialog;
import cz.welrario.pos.dialog.TablesDialog;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.dialog.LoyaltyCardDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.PosEventLogger;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

/**
 * Cashdesk screen that edits cart lines: amounts, notes, discounts, takeaway tax and deletion.
 * Reductions and deletions are gated by employee permission or a manager PIN.
 */
public class CashdeskFragment extends BaseItemFragment implements LoyaltyProgramController.LoyaltyProgramControllerInterface, ModifierDialog.ModifierDialogInterface, MasterVariantDialog.MasterVariantDialogInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface, LoyaltyCardDialog.LoyaltyCardDialogInterface, TablesDialog.TablesDialogInterface, SelectItemDialog.SelectItemDialogInterface {

    protected InvoiceListRecyclerView invoiceListAdapter;

    protected Orders order;
    /**
     * Text currently editable item in cart
     */
    protected EditText itemInCartAmount;
    protected TextView itemInCartAddDiscount;
    protected TextView itemInCartAddNote;

    protected Base base;
    protected CheckBox itemInCartTaxTakeaway;
    protected TextView openOrderSale;

    protected FloatingActionButton openOrderSaleFab;

    protected ItemsInOrder itemCurrentlyEditable;

    protected View rootView = null;

    protected LockScrener lockScrener;

    protected int position;

    View.OnClickListener itemMinusListener;
    View.OnClickListener itemMinusQuickListener;
    View.OnClickListener removeListener;

    /**
     * Set UI button based on customer.
     * If a customer is selected, show a button with their name.
     * Otherwise, show plain add (+) icon.
     */
    private void setUiCustomerIcon(Customers customer) {
        ImageButton addCustomer = (ImageButton) rootView.findViewById(R.id.cashdesk_customer_add);
        Button customerName = (Button) rootView.findViewById(R.id.cashdesk_customer_name);

        if (customer != null) {
            addCustomer.setVisibility(View.GONE);
            customerName.setVisibility(View.VISIBLE);
            // The name comes from order.getCustomer(), not the parameter. Any non-null customer
            // passed in must already be set on the order.
            customerName.setText(Utils.getShortName(order.getCustomer().getFrontName()));
        } else {
            addCustomer.setVisibility(View.VISIBLE);
            customerName.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the text of the sale button, adjusting for mobile or tablet layout.
     *
     * @param text The text to set on the button.
     */
    protected void setTextSaleButton(String text) {
        // A missing button is reported to Sentry instead of throwing, so the screen keeps working.
        if (isMobileLayout()) {
            if (openOrderSaleFab != null) {
                openOrderSaleFab.setLabelText(text);
            } else {
                Sentry.captureMessage("setTextSaleButton: openOrderSaleFab is null (mobile layout)");
            }
        } else {
            if (openOrderSale != null) {
                openOrderSale.setText(text);
            } else {
                Sentry.captureMessage("setTextSaleButton: openOrderSale is null (tablet layout)");
            }
        }
    }

    /**
     * Determines if the current layout is mobile based on resources configuration.
     *
     * @return true if the layout is mobile, false otherwise.
     */
    protected boolean isMobileLayout() {
        // The is_phone resource chooses between the floating button label and the plain text view.
        return getResources().getBoolean(R.bool.is_phone);
    }

    /**
     * Set or update sale of item
     *
     * @param item item in cart
     */
    public void setSaleOnItem(final ItemsInOrder item) {
        final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                .title(R.string.DiscountOnItem)
                .customView(R.layout.add_discoun_only_percentage, true)
                .positiveText(R.string.Ok)
                .neutralText(R.string.Back)
                .negativeText(R.string.DeleteDiscountOnItem).build();
        View neutral = dialog_discout.getActionButton(DialogAction.NEGATIVE);
        final View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
        View dialog_discount_view = dialog_discout.getCustomView();
        final Button btn_percentage = (Button) dialog_discount_view.findViewById(R.id.btn_percentage);
        final Button btn_amount = (Button) dialog_discount_view.findViewById(R.id.btn_amount);
        final EditText percentage = (EditText) dialog_discount_view.findViewById(R.id.percentage);
        final EditText name = (EditText) dialog_discout.getCustomView().findViewById(R.id.name);
        // OK stays disabled until the field holds a number. An existing discount pre-fills the
        // field and enables it.
        positive.setEnabled(false);
        if (item.getDiscount_in_amount() != 0) {
            btn_amount.setSelected(true);
            btn_percentage.setSelected(false);
            if (item.getDiscount_in_amount() != 0)
            {
                // Amount discounts are stored multiplied by the currency rate and shown divided by
                // it. With rate 25, a stored 50 shows as 2.0 and entering 2 stores 50.
                percentage.setText(String.valueOf(item.getDiscount_in_amount() / base.getCurrencyMode().getRate()));
                positive.setEnabled(true);
            }
        }
        else
        {
            btn_percentage.setSelected(true);
            btn_amount.setSelected(false);
            if (item.getDiscount() != 0)
            {
                percentage.setText(String.valueOf(item.getDiscount()));
                positive.setEnabled(true);
            }
        }

        btn_percentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInPercentage);
                btn_percentage.setSelected(true);
                btn_amount.setSelected(false);
            }
        });

        btn_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInAmount);
                btn_percentage.setSelected(false);
                btn_amount.setSelected(true);
            }
        });

        percentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text Double.parseDouble accepts enables OK. Empty or unparsable text
                // disables it.
                if (TextUtils.isEmpty(percentage.getText()) == false) {
                    try {
                        Double.parseDouble(s.toString().trim());
                        positive.setEnabled(true);
                    } catch (NumberFormatException nfe) {
                        positive.setEnabled(false);
                    }
                } else {
                    positive.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name falls back to the localized "Discount" label.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    item.setNameOfDiscount(String.valueOf(MyApplication.getAppContext().getResources().getString(R.string.Discount)));
                } else {
                    item.setNameOfDiscount(String.valueOf(name.getText().toString().trim()));
                }

                // Amount and percentage discounts are exclusive, so setting one zeroes the other.
                if (btn_amount.isSelected()) {
                    item.setDiscount_in_amount(Double.valueOf(percentage.getText().toString().trim()) * base.getCurrencyMode().getRate());
                    item.setDiscount(0);
                } else {
                    int discount = Integer.valueOf(percentage.getText().toString().trim());
                    // A percentage above the logged employee's maximum shows the limit and returns
                    // before save(), leaving the dialog open. With no logged employee there is no
                    // cap.
                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent() < discount) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.MaximalLimitOfDiscountIs) + " " + ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getMaxDiscountInPercent() + "%", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        item.setDiscount(discount);
                        item.setDiscount_in_amount(0);
                    }
                }

                Toast.makeText(getActivity(), "" + name.getText().toString().trim(), Toast.LENGTH_LONG);
                item.save();
                // The customer display is updated only while connected.
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                // Refreshes the cart list and the labels of the open edit dialog.
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        // Bound to the negative "delete discount" button. It clears the name, percentage and
        // amount together.
        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setNameOfDiscount("");
                item.setDiscount(0);
                item.setDiscount_in_amount(0);
                item.save();
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });
        dialog_discout.show();


        // The stored reason is filled in after the dialog is shown.
        if (TextUtils.isEmpty(item.getDiscountReason()) == false) {
            name.setText(String.valueOf(item.getDiscountReason()));
        }


    }

    /**
     * Set or update note on item
     *
     * @param getItem item in cart
     */
    public void setNoteOfItem(final ItemsInOrder getItem) {
        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .title(R.string.Note).cancelable(false)
                .customView(R.layout.name_of_order, false).build();
        View dialog_name_of_order = modal_name.getCustomView();
        Button button = (Button) dialog_name_of_order.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialog_name_of_order.findViewById(R.id.name);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getItem.setNote(name_of_order.getText().toString());
                    getItem.save();
                    initViewIII();
                    initItemCurrentlyEdited();
                } catch (NullPointerException e) {

                }
                modal_name.dismiss();
            }
        });

        // The current note is only a hint, so confirming with an empty field saves an empty note.
        name_of_order.setHint(getItem.getNote());
        modal_name.show();


    }

    /**
     * Edit attributes of variant in cart
     *
     * @param item variant in cart
     */
    @Override
    public void editAVariantInCart(final ItemsInOrder item) {
        // Edits are refused when CheckBeforeAddDataToCart(false) fails. Items carrying a loyalty
        // discount are refused too.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        if (item.hasLoyaltyDiscount()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.LoyaltyItemCannotBeEdited), Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured before any button is pressed so Save can work out the difference from the
        // amount the dialog opened with.
        final double oldAmount = item.getAmount();

        // The note and discount handlers and initItemCurrentlyEdited act on this field, not on the
        // item parameter.
        itemCurrentlyEditable = item;

        // delete layout or add/change amount layout
        final MaterialDialog dialog_item = new MaterialDialog.Builder(getActivity())
                .title(item.getProductName())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.dialog_item_in_cart, false).build();
        View viewInflaterItemInCart = dialog_item.getCustomView();

        Button itemInCartSave = (Button) viewInflaterItemInCart.findViewById(R.id.saveItem);
        Button deleteItem = (Button) viewInflaterItemInCart.findViewById(R.id.deleteItem);

        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(item);
                dialog_item.dismiss();
            }
        });

        itemInCartSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double newAmount = Double.valueOf(itemInCartAmount.getText().toString());
                    double diffAmount = newAmount - oldAmount;

                    // Lowering an amount needs one of these: quick draft cancel on a draft order
                    // (status 0), no logged employee, the minus permission, or group 1. Raising or
                    // keeping it (diffAmount >= 0) is always allowed. Anything else opens the
                    // manager PIN screen with itemMinusListener, and the cart stays unchanged for
                    // now.
                    if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || diffAmount >= 0 || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                        if (item.getItem() != null) {
                            // Catalogue items get the change, not the new total. For example, old
                            // 3 and new 1 pass -2.
                            addVariantToOrder(item.getItem(), newAmount - oldAmount, null, item, false);
                        } else {
                            // An item with no catalogue item gets the typed amount written
                            // directly, bypassing addVariantToOrder.
                            item.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                            item.saveWithoutUpdate();
                        }
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                        }
                        initViewIII();
                        dialog_item.dismiss();
                    } else {

                        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .customView(R.layout.manager_pin_layout, false).build();

                        lockScrener = new LockScrener(dialog, itemMinusListener, getActivity());
                        lockScrener.getLockDialog().show();

                    }


                } catch (Exception ex) {
                }
            }
        });

        itemInCartAmount = (EditText) viewInflaterItemInCart.findViewById(R.id.itemInCartAmount);

        Button itemInCartMinus = (Button) viewInflaterItemInCart.findViewById(R.id.itemInCartMinus);
        Button itemInCartPlus = (Button) viewInflaterItemInCart.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) viewInflaterItemInCart.findViewById(R.id.itemInCartAddNote);
        itemInCartAddDiscount = (TextView) viewInflaterItemInCart.findViewById(R.id.itemInCartAddDiscount);
        itemInCartTaxTakeaway = (CheckBox) viewInflaterItemInCart.findViewById(R.id.TaxTakeawayToggle);
        LinearLayout taxTakeawayContainer = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.taxTakeawayContainer);
        // Hidden by default. It is shown only for a catalogue item whose takeaway tax exists and
        // has a different id from its normal tax.
        taxTakeawayContainer.setVisibility(View.GONE);
        // Check if the tax and takeaway_tax are different
        // If they are, show the takeaway tax toggle
        if (item.getItem() != null && item.getItem().getTakeawayTax() != null
                && !item.getItem().getTakeawayTax().getId().equals(item.getItem().getTax().getId())) {
            taxTakeawayContainer.setVisibility(View.VISIBLE);
        }
        LinearLayout addNote = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.addnote);
        LinearLayout addDiscount = (LinearLayout) viewInflaterItemInCart.findViewById(R.id.adddiscount);

        // Set before the listener is attached so the initial state does not trigger
        // toggleTakeaway.
        itemInCartTaxTakeaway.setChecked(item.isTaxTakeaway());

        initItemCurrentlyEdited();

        // On an order with a dependent order, a line whose amount is 0 shows its returned amount
        // instead.
        if (order.getDependentOrder() != null && item.getAmount() == 0) {
            itemInCartAmount.setText(String.valueOf(item.getAmountReturn()));
        } else {
            itemInCartAmount.setText(String.valueOf(item.getAmount()));
        }

        // Tapping clears the field and shows the current amount as a hint.
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        itemInCartTaxTakeaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleTakeaway(item);
            }
        });

        addNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        addDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isDiscountPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                    setSaleOnItem(itemCurrentlyEditable);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.NeedDiscountAuthorization), Toast.LENGTH_SHORT).show();

                }

            }
        });

        itemInCartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // An empty or unparsable field counts as 0, so Minus gives -1 and Plus gives
                    // 1.
                    itemInCartAmount.setText(String.valueOf(Double.valueOf(itemInCartAmount.getText().toString()) - 1));
                } catch (NumberFormatException ex) {
                    itemInCartAmount.setText(String.valueOf(-1));
                }
            }
        });

        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInCartAmount.setText(String.valueOf(Double.valueOf(itemInCartAmount.getText().toString()) + 1));
                } catch (NumberFormatException ex) {
                    itemInCartAmount.setText(String.valueOf(1));
                }
            }
        });


        // The soft keyboard is kept hidden when the dialog opens. The plus and minus buttons
        // change the amount instead.
        dialog_item.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog_item.show();

    }

    /**
     * Add amount of Item
     *
     * @param item item in cart
     */
    @Override
    public void itemAdd(final ItemsInOrder item) {
        // Catalogue items go through addVariantToOrder with +1. Items without one just increase
        // their stored amount.
        if (item.getItem() != null) {
            addVariantToOrder(item.getItem(), 1, null, item, false);
        } else {
            item.setAmount(item.getAmount() + 1);
            item.saveWithoutUpdate();
            initViewIII();
        }
    }

    /**
     * Attach customer to order
     * @param customer who will be attached to order
     */
    @Override
    public void attachCustomer(Customers customer) {
        setCustomer(customer);
    }

    @Override
    public void toggleTakeaway(ItemsInOrder item)
    {

        // Switches to the other tax: from takeaway to normal, or otherwise to takeaway, falling
        // back to normal when no takeaway tax exists. item.getItem() must not be null here.
        if (item.isTaxTakeaway()) {

            item.setTax(item.getItem().getTax());
        } else {
            if (item.getItem().getTakeawayTax() != null) {
                item.setTax(item.getItem().getTakeawayTax());
            } else {
                item.setTax(item.getItem().getTax());
            }
        }
        item.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Remove amount of item
     *
     * @param item item in cart
     */
    @Override
    public void itemRemove(final ItemsInOrder item) {
        // Same gate as Save in the edit dialog, but without the increase exemption, since this
        // always lowers by one.
        if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission() || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
            if (item.getItem() != null) {
                addVariantToOrder(item.getItem(), -1, null, item, false);
            } else {
                item.setAmount(item.getAmount() - 1);
                item.saveWithoutUpdate();
                initViewIII();
            }
        } else {
            final MaterialDialog modal_request_pin = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();

            // The item is stored before the PIN screen opens, and itemMinusQuickListener gets no
            // item argument.
            itemCurrentlyEditable = item;
            lockScrener = new LockScrener(modal_request_pin, itemMinusQuickListener, getActivity());
            lockScrener.getLockDialog().show();
        }


    }

    /**
     * Delete item form order
     *
     * @param item item in cart
     */
    public void deleteItem(ItemsInOrder item) {
        // With a dependent order the row is kept with amount 0 rather than deleted, and no
        // permission is checked.
        if (order.getDependentOrder() != null) {
            item.setAmount(0);
            item.save();
            initViewIII();
        } else if ((base.isAllowQuickDraftCancel() && order.getStatus() == 0) || ((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1 || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().isItemMinusPermission()) {

            JsonObject eventData = new JsonObject();
            eventData.addProperty("item_name", item.getName());
            eventData.addProperty("quantity", item.getAmount());
            eventData.addProperty("price", item.getPrice());

            // Logged before delete() so name, amount and price are still read from the live row.
            PosEventLogger.log(
                    "item_removed",
                    order != null ? order.getCloudId() : null, // sent null explicitly when order is missing
                    null,
                    item.getPrice(),
                    null,
                    eventData
            );

            item.delete();
            initViewIII();
        } else {
            // Without permission nothing is removed here. removeListener runs only after the PIN
            // screen.
            MaterialDialog modal_request_pin = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();

            lockScrener = new LockScrener(modal_request_pin, removeListener, getActivity());
            lockScrener.getLockDialog().show();
        }
    }

    /**
     * Delete item from cart and remember its position
     *
     * @param position position of item in invoice list
     */
    @Override
    public void deleteInvoiceItem(int position) {
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        // The position is stored on the fragment before deletion starts.
        this.position = position;
        // Matching on both row id and order id means only a line of the current order can be
        // picked up.
        ItemsInOrder item = new Select().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).executeSingle();
        deleteItem(item);
    }
}
