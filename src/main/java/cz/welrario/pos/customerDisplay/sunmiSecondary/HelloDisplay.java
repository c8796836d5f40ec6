/*
 * Secondary-screen presentation that shows a single picture, loaded from the path given at
 * construction and scaled into the logo view. The other view fields are declared but not looked up
 * in onCreate, so they stay null.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.R;
import cz.welrario.pos.presentations.BasePresentation;

public class HelloDisplay extends BasePresentation {

    private LinearLayout root;
    private LinearLayout llPresentInfo;
    private LinearLayout llPresentPayFail;
    private LinearLayout llPresentChoosePayMode;

    private TextView tv;

    private ImageView ivLogo;

    private TextView tvTitle;

    private TextView paymodeOne,paymodeTwo,paymodeThree;

    private TextView presentFailOne,presentFailTwo,presentFailThree;

    private TextView tvPaySuccess;
    private ProgressBar presentProgress;

    public int state;
    private String path;
    public HelloDisplay(Context outerContext, Display display, String path) {
        super(outerContext, display);
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views exist only after setContentView, so the logo lookup and image load must come after
        // it; before that, findViewById finds nothing.
        setContentView(R.layout.present_getupdates);


        ivLogo = findViewById(R.id.iv_logo);
        // Picasso loads in the background, and fit() waits until the ImageView has been measured,
        // then resizes the picture to its bounds.
        Picasso.get().load(path)
                .fit().into(ivLogo);
    }

    @Override
    public void onSelect(boolean isSelect) {

    }
}
