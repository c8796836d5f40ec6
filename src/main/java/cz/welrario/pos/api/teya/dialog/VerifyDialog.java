package cz.welrario.pos.api.teya.dialog;

import android.content.Context;

import cz.welrario.pos.R;
import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.dialog.CustomDialog;
import cz.welrario.pos.payment.TeyaPay;

/**
 * Shows where and with which code the device is confirmed in Teya. TeyaPay reports the
 * confirmation and the caller then dismisses this; "new code" starts the verification again.
 */
public class VerifyDialog extends CustomDialog {
    public VerifyDialog(Context context, TeyaPay teyaPay, DeviceVerificationResponse response) {
        super(context);
        materialDialog.title(R.string.dlg_teya_verify)
                .content(context.getString(R.string.dlg_teya_verify_message, response.getVerificationUri(), response.getUserCode()))
                .positiveText(R.string.dlg_new_code)
                .onPositive((dialog, which) -> teyaPay.verifyDevice())
                .neutralText(R.string.Back);
    }
}
