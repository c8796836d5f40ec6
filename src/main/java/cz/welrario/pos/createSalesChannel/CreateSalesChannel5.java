/*
 * Inflates the wizard's fifth layout and does nothing else. It keeps no state and implements no
 * ISlidePolicy, so the wizard has no check that could block leaving it.
 */
package cz.welrario.pos.createSalesChannel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

public class CreateSalesChannel5 extends Fragment {

    public CreateSalesChannel5() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_5, container, false);


        return view;
    }

}
