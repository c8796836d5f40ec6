/*
 * A wizard slide that collects a new sales channel's store name, operator, address and tax
 * identifiers. When the ic field loses focus, checkAres sends its text through the service
 * obtained from Base. On a reply with err 0, it fills operator, address, city, postcode and dic
 * from the returned data. isPolicyRespected gates the AppIntro wizard on five of the fields, and a
 * refused step shows a toast.
 */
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
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateSalesChannel4 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    private Base base;
    private EditText store_name, operator, address, city, postcode, ic, dic;

    public CreateSalesChannel4() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_4, container, false);

        store_name = view.findViewById(R.id.store_name);
        operator = view.findViewById(R.id.operator);
        address = view.findViewById(R.id.address);
        city = view.findViewById(R.id.city);
        postcode = view.findViewById(R.id.postcode);
        ic = view.findViewById(R.id.ic);
        dic = view.findViewById(R.id.dic);

        // Created on each view inflation with the activity and a tag naming this slide. checkAres
        // depends on it, so lookups can only start after onCreateView.
        base = new Base(getActivity(), "CreateSalesChannel4");

        ic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is false when the field loses focus. Every loss of focus sends a new lookup,
                // even if the number is unchanged or empty.
                if (!b) {
                    checkAres(ic.getText().toString());
                }
            }
        });

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Each of the five fields must hold more than two characters after trimming; for example,
        // a postcode of " 11 " trims to length 2 and fails. Operator and dic are not checked, so
        // an empty lookup result never blocks the step.
        return store_name.getText().toString().trim().length() > 2 &&
               address.getText().toString().trim().length() > 2 &&
               city.getText().toString().trim().length() > 2 &&
               postcode.getText().toString().trim().length() > 2 &&
               ic.getText().toString().trim().length() > 2;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Všechny údaje je nutné vyplnit", Toast.LENGTH_SHORT).show();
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

    private void checkAres(String ic) {
        base.getInterfaceService().ares(ic).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply is applied only when err is 0. Fields are written one at a time, so if
                // dic is missing, the operator, address, city and postcode already set stay
                // filled.
                JsonObject responseJson = response.body();
                try {
                    if (responseJson.get("err").getAsInt() == 0) {
                        JsonObject data = responseJson.get("data").getAsJsonObject();
                        operator.setText(data.get("company").getAsString());
                        address.setText(data.get("street").getAsString());
                        city.setText(data.get("city").getAsString());
                        postcode.setText(data.get("postcode").getAsString());
                        dic.setText(data.get("dic").getAsString());
                    }
                } catch (NullPointerException | UnsupportedOperationException ignored) {
                    // Missing body or fields, or a field that is JSON null: leave the rest of the
                    // form as it is
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed request is only reported to Sentry. The form stays unchanged, and the
                // user can still type the details by hand.
                Sentry.captureException(t);
            }
        });
    }
}
