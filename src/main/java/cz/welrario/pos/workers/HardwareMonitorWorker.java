/*
 * Builds one JSON snapshot with three arrays: the USB devices UsbManager lists, every Display as
 * its toString text, and every Printers row in the local database. It posts the snapshot in a
 * single uploadLogs call, identified by the token and ANDROID_ID. An unsuccessful response or an
 * IOException returns retry, so the next attempt rebuilds the snapshot from scratch.
 */
package cz.welrario.pos.workers;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Printers;

/**
 * Daily (MyApplication): sends the hardware the register sees (USB devices, displays, configured
 * printers) to POST /rdm/logs as {"type": "hardware", "hardware": {...}}. Does nothing while
 * signed out.
 */
public class HardwareMonitorWorker extends Worker {

    public HardwareMonitorWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_token", null);
        // Signed out: return success rather than retry, so no resend is scheduled.
        if (token == null) {
            return Result.success();
        }
        JsonObject hardware = new JsonObject();
        JsonArray usb = new JsonArray();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a UsbManager the usb key is still sent, holding an empty array.
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                JsonObject d = new JsonObject();
                d.addProperty("name", device.getProductName());
                d.addProperty("vendor_id", device.getVendorId());
                d.addProperty("product_id", device.getProductId());
                usb.add(d);
            }
        }
        hardware.add("usb", usb);
        JsonArray displays = new JsonArray();
        // Displays go out as their toString text, not as separate fields.
        for (Display display : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            displays.add(display.toString());
        }
        hardware.add("displays", displays);
        JsonArray printers = new JsonArray();
        List<Printers> list = new Select().from(Printers.class).execute();
        // Every configured printer is listed, inactive ones included, each with its active flag.
        for (Printers p : list) {
            JsonObject o = new JsonObject();
            o.addProperty("printer_name", p.getPrinter_name());
            o.addProperty("printer_model", p.getPrinter_model());
            o.addProperty("devtype", p.getDevtype());
            o.addProperty("mac_adress", p.getMacAddress());
            o.addProperty("active", p.isActive());
            printers.add(o);
        }
        hardware.add("printers", printers);
        JsonObject body = new JsonObject();
        body.addProperty("type", "hardware");
        body.add("hardware", hardware);
        try {
            // Only the HTTP status decides between success and retry; the response body is not
            // inspected.
            return ServiceGenerator.createService(WelrarioAPI.class).uploadLogs(token,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), body)
                    .execute().isSuccessful() ? Result.success() : Result.retry();
        } catch (IOException e) {
            return Result.retry();
        }
    }
}
