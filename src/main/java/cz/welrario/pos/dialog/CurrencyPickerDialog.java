/*
 * Builds one label per rate, in list order, and passes that list to a single-choice dialog. The
 * pick is mapped back by position, so rates and labels must keep the same order.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;

/**
 * Lists the rates with the selected one checked. A pick closes the dialog and is reported; the
 * base currency is marked in its label.
 */
public class CurrencyPickerDialog extends CustomDialog {

    public interface OnCurrencySelected {
        void onCurrencySelected(ExchangeRates exchangeRates);
    }

    public CurrencyPickerDialog(Context context, List<ExchangeRates> rates, ExchangeRates selected, ExchangeRates based, OnCurrencySelected listener) {
        super(context);
        List<String> labels = new ArrayList<>();
        // Stays -1 when selected is not in rates, so no entry is checked initially.
        int checked = -1;
        for (int i = 0; i < rates.size(); i++) {
            ExchangeRates rate = rates.get(i);
            // Matching the base currency and the selection both go through ExchangeRates.equals.
            labels.add(rate.getName() + " (" + rate.getCurrency_symbol() + ")" + (rate.equals(based) ? " *" : ""));
            if (rate.equals(selected)) {
                checked = i;
            }
        }
        materialDialog.title(R.string.Currency)
                .items(labels)
                .itemsCallbackSingleChoice(checked, (dialog, view, which, text) -> {
                    listener.onCurrencySelected(rates.get(which));
                    // Returning true lets the library accept the tapped choice.
                    return true;
                })
                .neutralText(R.string.Back);
    }
}
