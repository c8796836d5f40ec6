package cz.welrario.pos.presentations;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.View;

/**
 * A screen shown on the customer-facing display. isShow follows show() and dismiss().
 */
public abstract class BasePresentation extends Presentation implements View.OnClickListener {
    public boolean isShow = false;

    public BasePresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    public void show() {
        super.show();
        isShow = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShow = false;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Called when this screen becomes (or stops being) the one the customer sees.
     */
    public abstract void onSelect(boolean isSelect);
}
