package cz.welrario.pos.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.welrario.pos.rdm.RDMCommandHandler;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Turns one push message into in-app actions. The constructor switches on the object name and
 * sends a LocalBroadcastManager broadcast with a matching action, adding the id as an extra where
 * a record must be pulled or printed, so receivers in the same process do the work. RDM_COMMAND
 * messages are broadcast as well, then run through RDMCommandHandler using the auth token and
 * register cloud id from the default shared preferences. All work runs in the constructor and no
 * state is kept.
 */
public class PushObject {

    private static final String TAG = "PushObject";

    /**
     * Passes null command fields; if object is RDM_COMMAND, handleRDMCommand then stops at its
     * null check.
     */
    public PushObject(String object, String action, Long id, Context context) {
        this(object, action, id, null, null, null, context);
    }

    public PushObject(String object, String action, Long id,
                      String commandId, String commandType, String payload, Context context) {
        try {
            // Matching is case-sensitive. A null object makes the switch throw
            // NullPointerException, which the NumberFormatException handler below does not catch.
            switch (object) {
                // "order" and ORDERUPDATE send the same PULL_ORDER broadcast, with the id under
                // the key "order".
                case "order":
                    Intent orderIntent = new Intent("android.intent.action.PULL_ORDER");
                    orderIntent.putExtra("order", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(orderIntent);
                    break;
                case "ORDERUPDATE":
                    Intent pullOrderIntent = new Intent("android.intent.action.PULL_ORDER");
                    pullOrderIntent.putExtra("order", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pullOrderIntent);
                    break;
                case "ITEMUPDATE":
                    Intent itemIntent = new Intent("android.intent.action.PULL_ITEM");
                    itemIntent.putExtra("item", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(itemIntent);
                    break;
                // Uses the extra key "item", the same as ITEMUPDATE, so its receiver must read
                // "item".
                case "ELEMENTUPDATE":
                    Intent elementIntent = new Intent("android.intent.action.PULL_ELEMENT");
                    elementIntent.putExtra("item", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(elementIntent);
                    break;
                case "CUSTOMERUPDATE":
                    Intent customerIntent = new Intent("android.intent.action.PULL_CUSTOMER");
                    customerIntent.putExtra("customer", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(customerIntent);
                    break;
                case "printReceipt":
                    Intent printIntent = new Intent("android.intent.action.PRINT_ORDER_RECEIPT");
                    printIntent.putExtra("order", id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(printIntent);
                    break;

                // syncpos and partialupdate carry no id.
                case "syncpos":
                    Intent syncPosIntent = new Intent("android.intent.action.SYNCPOS");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(syncPosIntent);
                    break;
                case "partialupdate":
                    Intent partialUpdateIntent;
                    // Only the exact action "force" selects the forced update; a null or any other
                    // action gives the normal one.
                    if("force".equals(action)) {
                        partialUpdateIntent = new Intent("android.intent.action.PARTIAL_FORCE_UPDATE");
                    } else {
                        partialUpdateIntent = new Intent("android.intent.action.PARTIAL_UPDATE");
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(partialUpdateIntent);
                    break;
                case "RDM_COMMAND":
                    handleRDMCommand(commandId, commandType, payload, context);
                    break;
                default:
                    // Unknown objects are only logged and nothing is broadcast.
                    SentryLogcatAdapter.w(TAG, "Unknown push object type: " + object);
            }
        } catch (NumberFormatException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Handle RDM command push notification
     */
    private void handleRDMCommand(String commandId, String commandType, String payloadJson, Context context) {
        Log.d(TAG, "Received RDM command: " + commandType + " (id: " + commandId + ")");

        // Without an id or type the command is dropped before any broadcast or handler call.
        if (commandId == null || commandType == null) {
            SentryLogcatAdapter.e(TAG, "Invalid RDM command: missing commandId or commandType");
            return;
        }

        JsonObject payload = null;
        if (payloadJson != null && !payloadJson.isEmpty()) {
            try {
                JsonParser parser = new JsonParser();
                // A malformed string, or JSON that is not an object such as an array, throws and
                // is caught below, leaving payload null. The command still goes out with the raw
                // string and a null payload.
                payload = parser.parse(payloadJson).getAsJsonObject();
            } catch (Exception e) {
                SentryLogcatAdapter.w(TAG, "Failed to parse RDM payload: " + e.getMessage());
            }
        }

        // Send local broadcast for other components
        Intent rdmIntent = new Intent("android.intent.action.RDM_COMMAND");
        // The broadcast is sent before credentials are checked, so listeners get the command even
        // when the handler does not run.
        rdmIntent.putExtra("command_id", commandId);
        rdmIntent.putExtra("command_type", commandType);
        if (payloadJson != null) {
            rdmIntent.putExtra("payload", payloadJson);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(rdmIntent);

        // Also handle via RDMCommandHandler directly
        RDMCommandHandler handler = new RDMCommandHandler(context);

        // Set credentials from SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String authToken = prefs.getString("pref_auth_token", null);

        // Cloud ID might be stored as String or Int
        Object cloudIdValue = prefs.getAll().get("pref_register_cloud_id");
        // Examples: a stored String "42" gives "42". An empty string, the text "null" or no entry
        // falls through to the Integer check, which yields null because the value is not an
        // Integer. A stored Integer 42 gives "42". Integer 0, or a value of another type such as
        // Long, gives null.
        String cloudId = cloudIdValue instanceof String ? (String) cloudIdValue : null;
        if (cloudId == null || cloudId.isEmpty() || "null".equals(cloudId)) {
            int cloudIdInt = cloudIdValue instanceof Integer ? (Integer) cloudIdValue : 0;
            cloudId = cloudIdInt > 0 ? String.valueOf(cloudIdInt) : null;
        }

        // Both values are required; otherwise the command is only logged and not executed.
        if (authToken != null && cloudId != null) {
            handler.setCredentials(authToken, cloudId);
            handler.handleCommand(commandId, commandType, payload);
        } else {
            SentryLogcatAdapter.w(TAG, "Cannot handle RDM command: missing credentials");
        }
    }
}
