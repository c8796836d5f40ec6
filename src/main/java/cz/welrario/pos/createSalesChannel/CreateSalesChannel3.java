/*
 * A sales-channel wizard slide where at least one payment method must be ticked before the
 * AppIntro wizard lets the user continue. onCreateView inflates the layout and binds checkboxes to
 * fields, and isPolicyRespected scans those fields. A refused step shows a toast from a string
 * resource, so its text follows the app's locale.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

public class CreateSalesChannel3 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    /**
     * Any of these fields may hold null; isPolicyRespected treats a null field the same as an
     * unticked box.
     */
    private CheckBox payment_cash, payment_othercct, payment_loyalty_card, payment_damejidlo, payment_mpos, payment_sumup;

    public CreateSalesChannel3() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_create_sc_wizard_3, container, false);

        payment_cash = view.findViewById(R.id.payment_cash);
        payment_othercct = view.findViewById(R.id.payment_othercct);
        payment_loyalty_card = view.findViewById(R.id.payment_loyalty_card);

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Tests the boxes in a fixed order and returns on the first ticked one. The order affects
        // only where the scan stops, not the result.
        if(payment_cash != null && payment_cash.isChecked()) {
            return true;
        } else if(payment_mpos != null && payment_mpos.isChecked()) {
            return true;
        } else if(payment_sumup != null && payment_sumup.isChecked()) {
            return true;
        } else if(payment_othercct != null && payment_othercct.isChecked()) {
            return true;
        } else if(payment_loyalty_card != null && payment_loyalty_card.isChecked()) {
            return true;
        } else if(payment_damejidlo != null && payment_damejidlo.isChecked()) {
            return true;
        }
        // Reached when no box is ticked, including when onCreateView never ran and every field is
        // still null.
        return false;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), R.string.OneOfPaymentMustBeChoose, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Background color
        return Color.parseColor("#F44336");
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Don't do anything here.
    }
}
