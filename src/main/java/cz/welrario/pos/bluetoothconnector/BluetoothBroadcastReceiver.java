package cz.welrario.pos.bluetoothconnector;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Waits for the Bluetooth adapter to be switched on and tells its Callback once; it then
 * unregisters itself.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    public interface Callback {
        void onBluetoothConnected();
        void onBluetoothError();
    }

    private final Callback callback;
    private final Context context;

    private BluetoothBroadcastReceiver(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public static void register(Callback callback, Context context) {
        context.registerReceiver(new BluetoothBroadcastReceiver(callback, context),
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            context.unregisterReceiver(this);
            callback.onBluetoothConnected();
        } else if (state == BluetoothAdapter.ERROR || state == BluetoothAdapter.STATE_OFF) {
            context.unregisterReceiver(this);
            callback.onBluetoothError();
        }
    }
}
