package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

/**
 * First wizard slide: the name of the new sales point. Intro reads sales_channel_name from this
 * view when the next slide is shown.
 */
public class CreateSalesChannel1 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    private EditText sales_channel_name;

    public CreateSalesChannel1() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_1, container, false);
        sales_channel_name = view.findViewById(R.id.sales_channel_name);
        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Same rule as the required fields of slide 4: at least 3 characters after trimming.
        return sales_channel_name != null && sales_channel_name.getText().toString().trim().length() > 2;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), R.string.create_sc_name_required, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Don't do anything here.
    }
}
