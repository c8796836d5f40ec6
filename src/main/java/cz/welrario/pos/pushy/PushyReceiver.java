/*
 * Turns a push broadcast into a PushObject, passing the "object" and "action" strings, a numeric
 * "id" and the context; broadcasts without an "object" extra are ignored.
 */
package cz.welrario.pos.pushy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.welrario.pos.fcm.PushObject;

public class PushyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getExtras().getString("object") != null){
            try {
                new PushObject(intent.getExtras().getString("object"), intent.getExtras().getString("action"), Long.parseLong(intent.getExtras().getString("id")), context);
            } catch (NumberFormatException e) {
                // An "id" that Long.parseLong rejects, such as "abc" or a missing id, falls back
                // to 0.
                new PushObject(intent.getExtras().getString("object"), intent.getExtras().getString("action"), (long) 0, context);
            }
        }

    }

}
