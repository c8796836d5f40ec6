/*
 * Stores the table display mode and sends this device's settings to the server. The static helpers
 * read and write one key in the default shared preferences, and the default mode is table map.
 * init builds a payload and passes the settings call to syncBase. buildDevicePayload calls
 * buildPrintersPayload first. It then adds invoice, network, serial and display details, and the
 * partial flag from SyncData.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.utils.NetworkUtils;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class SyncOptions extends SyncData {

    public static final String MODE_SIMPLE = "simple";
    public static final String MODE_TABLE_MAP = "table_map";
    private static final String PREF_TABLE_DISPLAY_MODE = "pref_table_display_mode";

    public SyncOptions(Context context) {
        super(context);
    }

    
    /**
     * Get current table display mode
     */
    public static String getTableDisplayMode(Context context) {
        android.content.SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing has been stored, MODE_TABLE_MAP is returned, so on a fresh install
        // isTableMapModeEnabled reports true.
        return prefs.getString(PREF_TABLE_DISPLAY_MODE, MODE_TABLE_MAP);
    }
    
    /**
     * Set table display mode
     */
    public static void setTableDisplayMode(Context context, String mode) {
        android.content.SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(context);
        
        // The mode is not checked against the two constants, so any string can be stored. apply
        // updates the in-memory preferences at once and writes to disk later, so a
        // getTableDisplayMode call right after this sees the new value.
        prefs.edit()
            .putString(PREF_TABLE_DISPLAY_MODE, mode)
            .apply();
        
        Log.d("SyncOptions", "Table display mode set to: " + mode);
    }
    
    /**
     * Check if table map mode is enabled
     */
    public static boolean isTableMapModeEnabled(Context context) {
        // Only the exact string "table_map" gives true; "simple", or any other stored value, gives
        // false.
        return MODE_TABLE_MAP.equals(getTableDisplayMode(context));
    }
    
    @Override
    public void init() {
        JsonObject params = null;
        Call<JsonObject> call;

        //Get settings data in correct format

        params = buildDevicePayload();

        // The auth token, device id and version fields come from SyncData, and "apk" is sent as a
        // fixed value.
        call = taskService.syncSettings(authToken, deviceId, versionManifest, versionCode, "apk", params);

        syncBase.callApi(call);
    }

    private JSONArray buildPrintersPayload() {

        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        // Only printers with cloud_id 0 are selected, and type 99 is excluded.
        List<Printers> printers = new Select().from(Printers.class)
                                                .where("cloud_id = ?", 0L)
                                                .where("printer_type <> ?", 99)
                                                .execute();


        for (Printers pr : printers) {
            try {
                // A fresh object for each printer keeps one printer's fields from carrying into
                // the next entry.
                obj = new JSONObject();

                obj.put("cloud_id", pr.getCloud_id());
                obj.put("device_name", pr.getDeviceName());
                obj.put("devtype", pr.getDevtype());
                obj.put("product_id", pr.getProductId());
                obj.put("printer_name", pr.getPrinter_name());
                obj.put("mac_adress", pr.getMacAddress());
                obj.put("printer_model", pr.getPrinter_model());
                obj.put("codepage", pr.getCodepage());
                obj.put("clip_to", pr.getClip_to());
                obj.put("width_of_paper", pr.getWidth_of_paper());
                obj.put("amount_chars_on_line", pr.getAmount_chars_on_line());
                obj.put("printer_type", pr.getPrinter_type());
                obj.put("activated", pr.isActive() ? 1 : 0);
                obj.put("cloud", pr.isCloud() ? 1 : 0);
                obj.put("end_lines", pr.getEnd_lines());
                obj.put("without_accent", pr.isWithout_accent() ? 1 : 0);

                // Each printer is added as a JSON string, not as a nested object, so the array
                // holds strings such as "{\"cloud_id\":0,...}".
                arr.put(obj.toString());

            } catch (JSONException e) {
                // A printer whose fields fail to serialize is reported to Sentry and left out, and
                // the rest are still sent.
                Sentry.captureException(e);
            }
        }

        return arr;

    }



    private JsonObject buildDevicePayload() {

        JsonObject params = new JsonObject();

        JSONArray arr = buildPrintersPayload();

        // The printers property is added only when at least one printer matched. Its value is the
        // whole array serialized as one string.
        if (arr.length() > 0) {
            params.addProperty("printers", arr.toString());
        }

        JSONArray diffList = new JSONArray();

        if (diffList.length() > 0) {
            params.addProperty("printers", String.valueOf(diffList));
        }

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The last invoice id is sent only when the local-invoice-id flag is on and the stored id
        // is above zero. For example, flag true with id 0 leaves it out.
        if (p.getBoolean("pref_is_local_invoice_id", false) && p.getLong("pref_invoice_id", 0) > 0)
            params.addProperty("last_invoice_id", p.getLong("pref_invoice_id", 0));

        params.addProperty("android_sdk_version", Build.VERSION.SDK_INT);
        params.addProperty("ip_address", NetworkUtils.getIPAddress(true));
        params.addProperty("os.arch", System.getProperty("os.arch"));

        final String serialNumber = Utils.getSerialNumber();
        // TextUtils.isEmpty is true for both null and "", so a missing serial number leaves the
        // property out.
        if (!TextUtils.isEmpty(serialNumber)) {
            params.addProperty("serial_number", serialNumber);
        }

        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Each display's toString output is joined with ", " into one string. If getSystemService
        // gives null, display_infos is left out.
        if (displayManager != null) {
            final Display[] displayInfos = displayManager.getDisplays();
            final String[] displayInfosStr = new String[displayInfos.length];
            for (int i = 0; i < displayInfos.length; i++) {
                displayInfosStr[i] = displayInfos[i].toString();
            }
            params.addProperty("display_infos", TextUtils.join(", ", displayInfosStr));
        }
        // These come from this context's resource display metrics, not from a particular Display
        // in the list above.
        final int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        final int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        params.addProperty("display_width", widthPixels);
        params.addProperty("display_height", heightPixels);
        params.addProperty("density_dpi", context.getResources().getDisplayMetrics().densityDpi);
        params.addProperty("density_screen", context.getResources().getDisplayMetrics().density);
        params.addProperty("density_screen_name", Utils.getDensityName(context));
        // partialUpdate is inherited from SyncData and tells the server whether this is a partial
        // sync.
        params.addProperty("partial", partialUpdate);




        return params;
    }

}
