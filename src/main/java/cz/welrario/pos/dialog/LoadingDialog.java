/*
 * Wraps a progress view in a dialog that does not dismiss itself and whose label is set when
 * shown. init builds the view once in the constructor, and show(String) changes the label before
 * delegating to the inherited show.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

public class LoadingDialog extends CustomDialog {

    protected TextView textView;
    protected String text = "";
    protected Context context;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;

        this.init();
    }

    /**
     * Despite the name, this turns off dismissal by a touch outside the dialog.
     */
    public void canceledOnTouchOutside() {
        materialDialog.canceledOnTouchOutside(false);
    }

    protected void init() {

        materialDialog.customView(R.layout.progress, true);

        materialDialog.autoDismiss(false);

        MaterialDialog dialog = materialDialog.build();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View v = dialog.getCustomView();

        textView = (TextView) v.findViewById(R.id.text);
        // text is still empty here, so the label starts blank.
        textView.setText(text);
    }

    public MaterialDialog show(String text) {
        textView.setText(text);
        return super.show();
    }
}
