/*
 * Shows a yes/no dialog before a Teya unpairing.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

public class ConfirmDialog {

    /**
     * Runs onConfirm only when the user answers yes.
     */
    public static void showUnpairTeyaDialog(Activity activity, Runnable onConfirm) {
        // No and dismissing run nothing, so the caller acts only inside onConfirm.
        new MaterialDialog.Builder(activity)
                .title(R.string.dlg_teya_unpair_title)
                .content(R.string.dlg_teya_unpair_message)
                .positiveText(R.string.Yes)
                .negativeText(R.string.No)
                .onPositive((dialog, which) -> onConfirm.run())
                .show();
    }
}
