package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.CSOBPay;
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.MPosPay;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.payment.QRPlatbaPay;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import io.sentry.android.core.SentryLogcatAdapter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity that runs the payment flow: one layout whose screens are switched with initScreen,
 * receiving callbacks from the split list, the calculator, the customer dialogs and each payment
 * integration listed here.
 */
public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {

    protected Activity activity;
    protected Context context;

    protected Base base;
    protected double amountToPay = 0;

    protected ArrayList<ItemsInOrder> moveVariants = new ArrayList<>();
    protected ArrayList<ItemsInOrder> variantInOrder = new ArrayList<>();
    protected OrderSplitAdapter orderSplitAdapter;

    /**
     * Number of parts in the current split; 1 means not split, and the split buttons set it to 2
     * through 5.
     */
    protected int splitAmount = 1;

    protected PaymentOptionsAdapter paymentOptionsAdapter;
    protected ExchangeRates selectedTender;
    protected int failedAttempts = 0;

    /**
     * Remaining amount captured when a split is chosen, before amountToPay is replaced by one
     * part.
     */
    protected double amountToSplit;

    protected ImageView animationDone;
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;
    protected Button buttonBack;
    protected ImageView buttonBackTop;
    protected Button buttonContinue;
    protected Button buttonNextPayment;
    protected Button buttonPaymentFinish;
    protected Button buttonSetSplit;
    protected Button buttonSplitByFiveTimes;
    protected Button buttonSplitByFourTimes;
    protected Button buttonSplitByThreeTimes;
    protected Button buttonSplitByTwoTimes;
    protected Button buttonSplitFinish;
    protected TextView editttextSplitByAmount;
    protected ListView listviewSplitOrder;
    protected NumPadDialog numPadDialog;
    protected Orders order;
    protected TextView textViewSplitOrderRemainAmount;
    protected TextView textViewSplitOrderToPayAmount;
    protected TextView textViewTotalAdditionalInfo;
    protected TextView textviewHeader;
    protected TextView textviewReturnAdditionalText;
    protected TextView textviewReturnText;
    protected LinearLayout wrapperPaymentFinish;

    /**
     * Starts payment of one amount. Failed attempts and the chosen tender are reset every time, so
     * a new part never inherits state from the previous one.
     */
    protected void selectPaymentAction(double amount) {
        failedAttempts = 0;
        amountToPay = amount;
        selectedTender = null;
        initScreen(1);
        paymentOptionsAdapter.setAmountToPay(amount);
        paymentOptionsAdapter.notifyDataSetChanged();

        // Only payments with reversal = 0 count toward the "payment N of M" text.
        List<PaymentsInOrders> doneTrans = new Select().from(PaymentsInOrders.class).where("orders = " + order.getId() + " AND reversal = 0").execute();

        // Exact double comparison: any amount other than the full order total shows the split info
        // line.
        if (order.getCostTotal() != amount) {
            textViewTotalAdditionalInfo.setVisibility(View.VISIBLE);
            // With an even split the total part count is splitAmount. Otherwise it is the payments
            // done plus 1 if this amount settles the remainder, else plus 2. Example: 1 payment
            // done and 50 of 80 remaining now → 1 + 2 = 3.
            Integer splitIndex = splitAmount > 1 ? splitAmount : (doneTrans.size() + (order.getNeedAmountToPaid() == amount ? 1 : 2));
            textViewTotalAdditionalInfo.setText(String.format(getResources().getString(R.string.payment_total_split_text), base.showMoneyNice(order.getCostTotal()), doneTrans.size() + 1, splitIndex));
        } else {
            textViewTotalAdditionalInfo.setVisibility(View.GONE);

        }

        // The buttons are shared by every screen, so each screen must rebind its own listeners or
        // the previous screen's actions stay active.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });


    }


    protected CalcDialog calcDialog;


    protected void splitAction() {
        initScreen(2);

        // Resets amountToPay to the whole remainder so the split buttons divide that, not a part
        // chosen earlier.
        amountToPay = order.getNeedAmountToPaid();
        textviewHeader.setText(base.showMoneyNice(order.getNeedAmountToPaid()));

        editttextSplitByAmount.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        editttextSplitByAmount.setHint(String.valueOf(order.getNeedAmountToPaid()));

        editttextSplitByAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The enable check reads the hint, not the visible text. The hint must be
                // non-empty and within (0, amountToPay].
                if (!String.valueOf(editttextSplitByAmount.getHint()).isEmpty() && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) > 0 && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) <= amountToPay) {
                    buttonSetSplit.setEnabled(true);
                } else {
                    buttonSetSplit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editttextSplitByAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        buttonSetSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom amount also counts as a two-part split for the info line.
                splitAmount = 2;
                amountToSplit = amountToPay;
                selectPaymentAction(Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())));
            }
        });

        buttonSplitByTwoTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 2;
                amountToSplit = amountToPay;
                // Plain division without rounding. Example: 100 / 3 = 33.333…; fixMoney is where
                // cash amounts get rounded.
                selectPaymentAction(amountToPay / 2);
            }
        });

        buttonSplitByThreeTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 3;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 3);
            }
        });

        buttonSplitByFourTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 4;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 4);
            }
        });

        buttonSplitByFiveTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitAmount = 5;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / 5);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        calcDialog.setTextView(editttextSplitByAmount);
        calcDialog.restart();


    }

    protected Orders tempOrder;

    /**
     * Creates an empty sibling order with the original's header data. It is saved first so new
     * items can reference it. Every original item gets a zero-amount twin at the same index, so
     * variantInOrder and moveVariants stay parallel by position.
     */
    protected void splitOrderAction() {

        initScreen(8);


        final Orders splitOrder = new Orders(context, base);

        splitOrder.setStatus(0);
        splitOrder.setCustomer(order.getCustomer());
        splitOrder.setEmployee(order.getEmployee());
        splitOrder.setDate_of_created(System.currentTimeMillis());
        splitOrder.setDiscount(order.getDiscount());
        splitOrder.setShift(order.getShift());
        splitOrder.setTable(order.getTable());
        // Overwrites the value set above, so the split order keeps the original's creation time.
        splitOrder.setDate_of_created(order.getDate_of_created());
        splitOrder.setDiscount_reason(order.getDiscount_reason());
        splitOrder.setNeed_print(order.isNeed_print());

        splitOrder.setName(order.getRealName());

        splitOrder.save();
        tempOrder = splitOrder;

        variantInOrder.clear();
        moveVariants.clear();

        for (ItemsInOrder variant : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute()) {
            variantInOrder.add(variant);

            ItemsInOrder newVariant = new ItemsInOrder();
            newVariant.setItem(variant.getItem());
            newVariant.setName(variant.getProductName());
            newVariant.setPrice(variant.getPrice_before_discount());
            newVariant.setDiscount(variant.getDiscount());
            newVariant.setDiscount_in_amount(variant.getDiscount_in_amount());
            newVariant.setNameOfDiscount(variant.getNameOfDiscount());
            newVariant.setOrders(splitOrder);
            newVariant.setAmount(0);
            newVariant.setTax(variant.getTax());
            newVariant.save();

            moveVariants.add(newVariant);
        }

        textviewHeader.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        orderSplitAdapter = new OrderSplitAdapter(MyApplication.getAppContext(), R.layout.listview_split_order, variantInOrder, moveVariants);
        orderSplitAdapter.notifyDataSetChanged();
        orderSplitAdapter.setOnItemClickListner(this);
        listviewSplitOrder.setAdapter(orderSplitAdapter);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel path: every twin that received a quantity is reattached to the original
                // order and merged back by flattenOrder before the split order is deleted.
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        buttonSplitFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the original still holds items, the split order becomes the order being paid
                // and the original is kept in tempOrder. If everything was moved, the split is
                // undone and the whole original is paid instead.
                if (order.isItemInOrder()) {
                    tempOrder=order;
                    order = splitOrder;
                    base.flattenOrder(order, false);

                    base.flattenOrder(tempOrder, false);
                    selectPaymentAction(order.getCostTotal());
                } else {
                    for (ItemsInOrder item : moveVariants) {
                        if (item.getAmount() != 0) {
                            item.setOrders(order);
                            item.save();
                        }
                    }
                    base.flattenOrder(order, false);
                    splitOrder.delete();
                    tempOrder = null;
                    selectPaymentAction(order.getCostTotal());
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ItemsInOrder item : moveVariants) {
                    if (item.getAmount() != 0) {
                        item.setOrders(order);
                        item.save();
                    }
                }
                base.flattenOrder(order, false);
                splitOrder.delete();
                tempOrder = null;
                selectPaymentAction(order.getCostTotal());
            }
        });

        initOrderSplitView();


    }

    /**
     * Needs tempOrder to be set, as splitOrderAction does before calling this.
     */
    protected void initOrderSplitView() {
        orderSplitAdapter.notifyDataSetChanged();
        textViewSplitOrderRemainAmount.setText(activity.getResources().getString(R.string.Remains) + ": " + base.showMoneyNice(order.getCostTotal()));
        textViewSplitOrderToPayAmount.setText(activity.getResources().getString(R.string.ToPay) + ": " + base.showMoneyNice(tempOrder.getCostTotal()));

        buttonSplitFinish.setText(base.showMoneyNice(tempOrder.getCostTotal()));
        // Finishing is only possible once at least one item has been moved.
        buttonSplitFinish.setEnabled(tempOrder.isItemInOrder());
    }


    /**
     * Moves one step from the original to the split order; zero-amount rows are ignored. Weighed
     * items and fractional amounts move in full. Negative integer amounts move one unit toward
     * zero on both sides. Examples: 3 → 2 and 1; -2 → -1 and -1; 1.5 → 0 and 1.5.
     */
    @Override
    public void OrderSplitOnInCartClicked(int position) {

        if (variantInOrder.get(position).getAmount() != 0) {
            if (variantInOrder.get(position).getItem() != null && variantInOrder.get(position).getItem().isWeigh()) {
                moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                moveVariants.get(position).save();
                variantInOrder.get(position).setAmount(0);
                variantInOrder.get(position).save();

            } else {
                if ((variantInOrder.get(position).getAmount() - (int) variantInOrder.get(position).getAmount()) != 0) {

                    moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                    moveVariants.get(position).save();
                    variantInOrder.get(position).setAmount(0);
                    variantInOrder.get(position).save();

                } else if (variantInOrder.get(position).getAmount() < 0) {
                    variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() + 1);
                    variantInOrder.get(position).save();
                    moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() - 1);
                    moveVariants.get(position).save();
                } else {
                    variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() - 1);
                    variantInOrder.get(position).save();
                    moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() + 1);
                    moveVariants.get(position).save();
                }
            }
        }
        initOrderSplitView();
    }

    @Override
    public void OrderSplitOnToNewCartClicked(int position) {
        // Showing a dialog after the state is saved or while the activity is going away throws
        // IllegalStateException, so it is only logged then. The callback below is still assigned.
        if (!this.isFinishing() && !this.isDestroyed() && !this.getSupportFragmentManager().isStateSaved()) {
            numPadDialog.show();
        } else {
            SentryLogcatAdapter.w("PaymentDialog", "Cannot show numPadDialog, state saved or activity finishing");
        }
        numPadDialog.callback = new NumPadDialog.NumPadDialogInterface() {
            @Override
            public void numPadEnter(Integer value) {
                try {

                    // The entered value sets the moved quantity rather than adding to it. Example:
                    // 2 left and 1 moved, value 2 → 1 left and 2 moved.
                    if (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount() >= value) {

                        variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() - value);
                        moveVariants.get(position).setAmount(value);
                        variantInOrder.get(position).save();
                        moveVariants.get(position).save();
                        initOrderSplitView();
                    } else if (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount() < 0 && (variantInOrder.get(position).getAmount() + moveVariants.get(position).getAmount()) <= -value) {
                        variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() + value);
                        moveVariants.get(position).setAmount(-value);
                        variantInOrder.get(position).save();
                        moveVariants.get(position).save();
                        initOrderSplitView();
                    }

                } catch (NumberFormatException ex) {
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }


            }
        };
    }

    /**
     * Only cash tenders in that currency are rounded; every other amount is returned unchanged.
     */
    protected double fixMoney(PaymentOptions paymentOptions, double amount ) {
        // cash payments in CZK (currency code 203) are rounded
        if (paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == 203) {
            amount = Orders.roundingPrices(amount);
        }
        return amount;
    }

    protected void stockAction() {
        initScreen(7);

        textviewReturnText.setText("");
        textviewReturnAdditionalText.setText("");

        textviewHeader.setText(base.showMoneyNice(order.getCostTotal()));


        // The drawable may be the compat or the platform animated vector depending on API level,
        // and both must be started explicitly.
        Drawable drawable = animationDone.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        textviewReturnText.setText(activity.getResources().getString(R.string.Deprecated));

        wrapperPaymentFinish.setVisibility(View.GONE);
        buttonPaymentFinish.setVisibility(View.VISIBLE);

        buttonPaymentFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets status 15, turns off printing and email, and flags the order for sending to
                // bo.
                order.setStatus(15);

                order.setNeed_print(false);
                order.setNeed_send_email(false);

                // Paid time and last-changed time share one timestamp.
                Calendar nowDate = Calendar.getInstance();
                order.setDate_of_paid(nowDate.getTimeInMillis());

                order.setNeed_send_to_bo(true);
                order.setDate_of_last_changed(nowDate.getTimeInMillis());

                order.save();


                // RESULT_OK is set before finish so the caller sees the order as completed. The
                // Continue button below finishes without setting a result here.
                setResult(RESULT_OK, null);
                finish();
            }
        });

        buttonNextPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receiptActionBack(0,null);
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receiptActionBack(0,null);
            }
        });

    }


}
