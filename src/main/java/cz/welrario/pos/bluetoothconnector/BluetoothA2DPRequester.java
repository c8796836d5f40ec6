/*
 * Obtains the Bluetooth A2DP profile proxy asynchronously. request registers this object as the
 * listener with the adapter, and once the service connects, the proxy is cast and passed to the
 * callback.
 */
package cz.welrario.pos.bluetoothconnector;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Requests A2DP from a provided BluetoothAdapter
 */
public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp bluetoothA2dp);
    }

    private Callback mCallback;

    public BluetoothA2DPRequester(Callback callback) {
        this.mCallback = callback;
    }

    public void request(Context context, BluetoothAdapter adapter) {
        // The proxy arrives later through onServiceConnected; disconnection is ignored.
        adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }

    @Override
    public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        if (mCallback != null) {
            mCallback.onA2DPProxyReceived((BluetoothA2dp) bluetoothProfile);
        }
    }

    @Override
    public void onServiceDisconnected(int i) {
    }
}
