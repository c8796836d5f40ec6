package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.Customers;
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
import cz.welrario.pos.utils.Blocker;
import java.util.List;

public class PaymentDialog extends AppCompatActivity implements OrderSplitAdapter.OrderSplitInterface, GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, CSOBPay.CSOBPayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, QRPlatbaPay.QRPlatbaInterface, TeyaPay.TeyaPayInterface, PaymentEventListener {

    //params
    protected Context context;

    //object
    protected Base base;

    protected Orders order;
    protected Orders tempOrder;

    protected Activity activity;

    protected double amountToPay = 0;
    protected Blocker blocker = new Blocker();
    protected PaymentOptions selectedPaymentType;
    protected ExchangeRates selectedTender;

    //fragment views
    protected LinearLayout paymentFrameSelectPayment;
    protected LinearLayout paymentFrameSplitPayment;
    protected LinearLayout paymentFrameSetAmount;
    protected LinearLayout paymentFrameProcess;
    protected LinearLayout paymentFrameReceipt;
    protected LinearLayout paymentFrameSplitOrder;
    protected LinearLayout paymentReturnHeader;

    protected ProgressBar paymentProgress;
    protected TextView textViewTotalPayment;
    protected TextView textviewHeader;

    //btns
    protected Button buttonNextPayment;
    protected Button buttonContinue;
    protected Button buttonSetTip;
    protected Button buttonSkip;
    protected Button buttonSplit;
    protected Button buttonBack;
    protected Button buttonGoToProcess;
    protected Button buttonPaymentFinish;
    protected Button buttonSplitFinish;
    protected Button buttonSplitOrder;
    protected Button buttonPrintQrCode;
    protected ImageView buttonBackTop;
    protected TextView btnSetCurrency;
    protected Button btnDecimal;

    //payments
    protected TextView textviewPaymentState;
    protected TextView textviewPaymentResponseAdditionalInfo;

    protected MPosPay mPosPay;
    protected GPEPay gpePay;
    protected CSOBPay csobPay;

    protected CustomerDisplayBus customerDisplayBus;

    protected CalcDialog calcDialog;

    //animation receipt fragment
    protected FrameLayout wrapperAnimationFailed;
    protected TextView textviewReturnAdditionalText;

    //stepper
    protected int selectScreen = 1;

    protected TextView edittextAmountReceived;
    protected TextView edittextAmountReceivedAdditionalText;

    protected LinearLayout bankTransferQrCodeWrapper;
    protected ImageView paymentQrCode;
    protected Bitmap currentQrPaymentBitmap;

    protected void setAmountAction(PaymentOptions paymentOption, Double tipp) {
        Double amount = tipp;

        order.setPayment_option(paymentOption);
        order.save();
        selectedPaymentType = paymentOption;

        double currencyRate = 1D;
        if (selectedTender == null) {
            selectedTender = base.getBasedCurrency();
        }

        if (selectedTender != null) {
            if (selectedTender.getRate() > 0) {
                currencyRate = selectedTender.getRate();
            }
        }

        boolean roundWholeUnites;
        // Whole-unit rounding applies only to cash tender in currency code 203. It also locks the
        // decimal key further down.
        if (paymentOption.getCash_tender() && selectedTender != null && selectedTender.getCurrency_code() == 203) {
            roundWholeUnites = true;
        } else {
            roundWholeUnites = false;
        }

        // A value that is not positive (zero, negative or NaN) means "no amount given", so the
        // full amount still to pay is used instead.
        if (!(amount > 0)) {
            amount = amountToPay;
            if(roundWholeUnites) {
                amount = Orders.roundingPrices(amount);
            }
        }

        // Kept in base currency before conversion. The customer display and the change calculation
        // both work in this unit, not in the tender currency.
        final double amountInDuckets = amount;
        // Converts to the selected tender. For example, 500 at rate 25 gives 20. The rate stays 1
        // when no tender is set or its rate is not positive, which avoids dividing by zero.
        amount = amount / currencyRate;
        // The amount entry screen is shown only for a standalone order whose option takes tips or
        // cash and has a receive-amount calculator. Otherwise payment starts at once with no
        // change due.
        if (order.getDependentOrder() == null && (paymentOption.getTips() || paymentOption.getCash_tender()) && paymentOption.getReceiveAmountTypeCalc() != 0) {
            final double amountInTender = amount;

            initScreen(3);

            updateCurrencyPrefix(paymentOption);
            if (paymentOption.getTips() && paymentOption.getCash_tender()) {
                buttonSetTip.setVisibility(View.VISIBLE);
                buttonSetTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current entry is passed on as the tendered amount. The tip screen
                        // then lets the user confirm how much of it is kept.
                        setTipAction(paymentOption, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
                    }
                });
            }

            if (customerDisplayBus.isConnected()) {
                customerDisplayBus.payment(order, paymentOption, amountInDuckets);
            }

            // This has to come after initScreen, which always re-enables the decimal key.
            btnDecimal.setEnabled(!roundWholeUnites);

            textviewHeader.setText(formatAmountInTender(amountInTender) + " (" + paymentOption.getName() + ")");

            edittextAmountReceivedAdditionalText.setVisibility(View.GONE);
            if (!paymentOption.getCash_tender()) {
                edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
                edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));
            }

            // Options that need an entered amount start from 0 with processing disabled. The user
            // then has to type at least the amount due.
            if (paymentOption.isNeedEnterAmount()) {
                buttonGoToProcess.setEnabled(false);
                edittextAmountReceived.setText(formatAmountInTender(0D));
                edittextAmountReceived.setHint(String.valueOf(0));
            } else {
                edittextAmountReceived.setText(formatAmountInTender(amountInTender));
                edittextAmountReceived.setHint(String.valueOf((amountInTender)));
            }

            edittextAmountReceived.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // The hint holds the raw number typed through the calculator, while the text
                    // holds the formatted display. Processing is allowed only once the entered
                    // value covers the converted amount. An empty hint keeps the button disabled.
                    if (!String.valueOf(edittextAmountReceived.getHint()).isEmpty() && Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= amountInTender) {
                        buttonGoToProcess.setEnabled(true);
                    } else {
                        buttonGoToProcess.setEnabled(false);
                    }
                }
            });

            final boolean finalRoundWholeUnites = roundWholeUnites;
            edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calcDialog.clear();
                }
            });

            // setOnClickListener replaces any earlier listener, so calling this method again does
            // not stack click handlers.
            buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!blocker.block()) {
                        // The blocker stops a double tap from starting a second payment while the
                        // first is being handled.
                        double amountToProcess = Double.parseDouble(String.valueOf(edittextAmountReceived.getHint()));

                        // This is the change to hand back, in base currency. When the amount
                        // defaulted to the amount to pay, both sides are rounded the same way, so
                        // it comes out as 0. When a tendered amount came in through the tip
                        // screen, it is the overpayment.
                        double amountToReturnBack = amountInDuckets - (finalRoundWholeUnites ? Orders.roundingPrices(amountToPay) : amountToPay);

                        processAction(paymentOption, amountToProcess, amountToReturnBack);
                    }
                }
            });

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            buttonBackTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            calcDialog.setTextView(edittextAmountReceived);
            calcDialog.restart();
        } else {
            processAction(paymentOption, amountInDuckets, 0D);
        }
    }
    
    /**
     * Tip screen (6). The confirmed value is sent back into setAmountAction as the amount, so any
     * amount above what is due becomes a tip. Rounding here checks the base currency mode, not the
     * selected tender.
     */
    protected void setTipAction(PaymentOptions paymentOption, double amountTendered) {
        double amountToReturn = amountToPay;
        if (paymentOption.getCash_tender() && base.getCurrencyMode().getCurrency_code() == 203) {
            amountToReturn = Orders.roundingPrices(amountToPay);
        }

        initScreen(6);

        updateCurrencyPrefix(paymentOption);
        if (base.getCurrencyMode().getCurrency_code() == 203) {
            btnDecimal.setEnabled(false);
        }

        textviewHeader.setText(base.showMoneyNice(amountToReturn) + " (" + paymentOption.getName() + ")");

        edittextAmountReceivedAdditionalText.setVisibility(View.GONE);
        edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
        edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));

        edittextAmountReceived.setText(base.showMoneyNice(amountTendered));
        edittextAmountReceived.setHint(String.valueOf(amountTendered));

        final double amountPayed = amountTendered;

        edittextAmountReceived.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if ((!String.valueOf(edittextAmountReceived.getHint()).isEmpty()) && (Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= (amountPayed))) {
                    buttonGoToProcess.setEnabled(true);
                } else {
                    buttonGoToProcess.setEnabled(false);
                }
            }
        });

        edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive value here skips the default-amount branch in setAmountAction.
                setAmountAction(paymentOption, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        calcDialog.setTextView(edittextAmountReceived);
        calcDialog.restart();
    }

    /**
     * Steps back one screen based on selectScreen. Screen 7 has no case and does nothing.
     */
    protected void backAction() {
        switch (selectScreen) {
            case 1:
                // Leaving a split order: its items are moved back to the parent order and the
                // parent is flattened. Only then is the split order deleted. The parent becomes
                // the current order again and its remaining amount is offered for payment.
                if (tempOrder != null && tempOrder instanceof Orders) {
                    new Update(ItemsInOrder.class).set("orders = " + tempOrder.getId()).where("orders = ?", order.getId()).execute();
                    base.flattenOrder(tempOrder, false);

                    order.delete();

                    order = tempOrder;
                    tempOrder = null;
                    selectPaymentAction(order.getNeedAmountToPaid());
                } else {
                    finish();
                }
                break;
            case 2:
                selectPaymentAction(amountToPay);
                break;
            case 3:
                selectPaymentAction(amountToPay);
                break;
            case 4:
                selectPaymentAction(amountToPay);
                break;
            case 5:
                // Going back from the receipt or tip screen reopens amount entry. Passing 0
                // restores the default amount.
                setAmountAction(selectedPaymentType, 0D);
                break;
            case 6:
                setAmountAction(selectedPaymentType, 0D);
                break;
            case 8:
                selectPaymentAction(amountToPay);
                break;
        }
    }

    /**
     * This merges a split order back into its parent, like backAction screen 1. It leaves order
     * and tempOrder unchanged, so it suits teardown rather than navigation.
     */
    protected void checkUnsafeTempOrder() {
        if (tempOrder != null && tempOrder instanceof Orders) {
            new Update(ItemsInOrder.class).set("orders = " + tempOrder.getId()).where("orders = ?", order.getId()).execute();
            base.flattenOrder(tempOrder, false);

            order.delete();
        }
    }

    /**
     * Screens: 1 select payment, 2 split payment, 3 set amount, 4 processing, 5 and 7 receipt, 6
     * tip, 8 split order. Every frame and button is hidden and reset first, then the chosen screen
     * shows its own.
     */
    protected void initScreen(int screen) {
        //init payments
        reinitPayments();

        textviewHeader.setText(base.showMoneyNice(amountToPay));
        textViewTotalPayment.setText(base.showMoneyNice(amountToPay));
        buttonBack.setText(context.getResources().getString(R.string.Back));
        textviewReturnAdditionalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        selectScreen = screen;
        btnDecimal.setEnabled(true);

        paymentFrameReceipt.setVisibility(View.GONE);
        paymentFrameSplitOrder.setVisibility(View.GONE);
        paymentFrameProcess.setVisibility(View.GONE);
        paymentFrameSetAmount.setVisibility(View.GONE);
        paymentFrameSplitPayment.setVisibility(View.GONE);
        paymentFrameSelectPayment.setVisibility(View.GONE);

        textviewHeader.setVisibility(View.GONE);

        buttonSplit.setVisibility(View.GONE);
        buttonSetTip.setVisibility(View.GONE);
        buttonSplitOrder.setVisibility(View.GONE);
        buttonNextPayment.setVisibility(View.GONE);
        buttonContinue.setVisibility(View.GONE);
        buttonPaymentFinish.setVisibility(View.GONE);
        buttonSplitFinish.setVisibility(View.GONE);
        buttonSkip.setVisibility(View.GONE);
        // The QR print button may be absent from the layout.
        if (buttonPrintQrCode != null)
            buttonPrintQrCode.setVisibility(View.GONE);
        // Any QR bitmap from an earlier screen is dropped so it cannot be printed by mistake.
        currentQrPaymentBitmap = null;

        wrapperAnimationFailed.setVisibility(View.GONE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
        textviewPaymentState.setVisibility(View.GONE);

        paymentReturnHeader.setVisibility(View.VISIBLE);

        bankTransferQrCodeWrapper.setVisibility(View.GONE);
        paymentQrCode.setVisibility(View.GONE);

        buttonGoToProcess.setText(context.getResources().getString(R.string.Tender));
        buttonPaymentFinish.setText(context.getResources().getString(R.string.Done));
        buttonContinue.setText(context.getResources().getString(R.string.ReturnToTransation));

        mPosPay.reinit();
        gpePay.reinit();
        csobPay.reinit();

        switch (screen) {
            case 1:
                paymentFrameSelectPayment.setVisibility(View.VISIBLE);
                // The split buttons are offered only at the top level. Inside a split, "pay
                // everything" is offered instead.
                if(tempOrder == null) {
                    buttonSplit.setVisibility(View.VISIBLE);
                    buttonSplitOrder.setVisibility(View.VISIBLE);
                } else {
                    buttonContinue.setVisibility(View.VISIBLE);
                    buttonContinue.setText(context.getResources().getString(R.string.PayEverything));
                }
                break;
            case 2:
                paymentFrameSplitPayment.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 3:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 4:
                // The progress bar is shown here but is not hidden by this reset.
                paymentProgress.setVisibility(View.VISIBLE);
                paymentFrameProcess.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 7:
            case 5:
                paymentFrameReceipt.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case 6:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                buttonGoToProcess.setText(context.getResources().getString(R.string.TipIncluded));
                break;
            case 8:
                paymentFrameSplitOrder.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);

                buttonSplitFinish.setVisibility(View.VISIBLE);
                buttonSplitFinish.setText(base.showMoneyNice(0D));

                buttonContinue.setVisibility(View.VISIBLE);
                buttonContinue.setText(context.getResources().getString(R.string.PayEverything));
        }
    }

    /**
     * The currency button is clickable only for cash tender with more than one active exchange
     * rate. Otherwise it is hidden and its listener is removed.
     */
    protected void updateCurrencyPrefix(final PaymentOptions paymentOption) {
        if (btnSetCurrency == null) return;
        // Falls back to the base currency so a symbol can be shown.
        if (selectedTender == null) {
            selectedTender = base.getBasedCurrency();
        }
        if (selectedTender != null) btnSetCurrency.setText(selectedTender.getCurrency_symbol());
        btnSetCurrency.setVisibility(View.VISIBLE);

        List<ExchangeRates> exchangeRatesList = new Select().from(ExchangeRates.class).where("active = ?", true).execute();
        boolean currencyClickable = paymentOption.getCash_tender() && exchangeRatesList != null && exchangeRatesList.size() > 1;
        btnSetCurrency.setClickable(currencyClickable);
        if (currencyClickable) {
            btnSetCurrency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrency();
                }
            });
        } else {
            btnSetCurrency.setVisibility(View.GONE);
            btnSetCurrency.setOnClickListener(null);
        }
    }

    /**
     * This method needs at least two active rates. A pick recomputes amount entry in the new
     * currency. Passing 0 converts the full amount due.
     */
    protected void setCurrency() {
        List<ExchangeRates> exchangeRatesList = new Select().from(ExchangeRates.class).where("active = ?", true).orderBy("rate ASC").execute();
        if (exchangeRatesList == null || exchangeRatesList.size() < 2) return;
        CurrencyPickerDialog currencyPickerDialog = new CurrencyPickerDialog(activity, exchangeRatesList, selectedTender, base.getBasedCurrency(), new CurrencyPickerDialog.OnCurrencySelected() {
            @Override
            public void onCurrencySelected(ExchangeRates exchangeRates) {
                selectedTender = exchangeRates;
                setAmountAction(selectedPaymentType, 0D);
            }
        });
        currencyPickerDialog.show();
    }

    /**
     * Pays from customer credit. If the credit is lower than the amount due, the payment is
     * declined and the current balance is shown. A credit exactly equal to the amount is accepted
     * and leaves a zero balance.
     */
    @Override
    public void customerCreditReloaded() {
        order.getCustomer().getCredit();
        if(order.getCustomer().getCredit() < amountToPay) {
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentState.setVisibility(View.VISIBLE);

            textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
            textviewPaymentResponseAdditionalInfo.setText(String.format(getResources().getString(R.string.BalanceOfCustomerCreditIs), base.showMoneyNice(order.getCustomer().getCredit())));
            showFailedPaymentStatus();
        } else {
            PaymentsInOrders paymentInOrder = new PaymentsInOrders();
            // The payment record uses the payment option whose cloudId is 7.
            paymentInOrder.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 7).executeSingle());
            paymentInOrder.setAmount(amountToPay);
            paymentInOrder.setDate(System.currentTimeMillis());
            paymentInOrder.setCurrency(base.getCurrencyMode());
            paymentInOrder.setOrder(order);
            paymentInOrder.save();

            // Credit is reduced only after the payment record is saved. The receipt shows the
            // balance left after the deduction.
            Customers customer = order.getCustomer();
            customer.setCredit(customer.getCredit() - amountToPay);
            customer.save();

            receiptAction(paymentInOrder, amountToPay, customer.getCredit());
        }
    }
}
