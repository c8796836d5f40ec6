/*
 * A sales-channel wizard slide that asks whether the channel is taxable and, if so, which VAT
 * rates apply. The radio group's listener toggles the rate panel and the nontaxable flag.
 * isPolicyRespected reads that flag plus the three rate checkboxes to decide whether the AppIntro
 * wizard may move on. When it may not, onUserIllegallyRequestedNextPage shows a toast asking for
 * at least one rate.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

public class CreateSalesChannel2 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    private RadioGroup radioGroup;
    private LinearLayout isTaxable;
    private CheckBox sales_channel_tax_0, sales_channel_tax_12, sales_channel_tax_21;
    /**
     * Starts false, so before either radio button is picked the slide behaves as taxable and
     * demands at least one ticked rate.
     */
    private boolean nontaxable = false;

    public CreateSalesChannel2() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_create_sc_wizard_2, container, false);
        isTaxable = view.findViewById(R.id.isTaxable);
        sales_channel_tax_0 = view.findViewById(R.id.sales_channel_tax_0);
        sales_channel_tax_12 = view.findViewById(R.id.sales_channel_tax_12);
        sales_channel_tax_21 = view.findViewById(R.id.sales_channel_tax_21);

        radioGroup = view.findViewById(R.id.taxable);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hiding the panel for "no" does not untick the rates, so switching back to "yes"
                // makes any earlier ticks count again.
                if (checkedId == R.id.yes) {
                    isTaxable.setVisibility(View.VISIBLE);
                    nontaxable = false;
                } else if (checkedId == R.id.no) {
                    isTaxable.setVisibility(View.GONE);
                    nontaxable = true;
                }
            }
        });

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Passes if the channel is marked non-taxable or any rate is ticked. For example, "yes"
        // with only the 12 box ticked gives true, and "yes" with nothing ticked gives false. It
        // reads views bound in onCreateView, so the view must already exist.
        return nontaxable || sales_channel_tax_0.isChecked() || sales_channel_tax_12.isChecked() || sales_channel_tax_21.isChecked();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Musíte vybrat alespoň jednu sazbu DPH", Toast.LENGTH_SHORT).show();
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
