package cz.welrario.pos.bluetoothconnector;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;

import io.sentry.Sentry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BluetoothActivity extends Activity implements BluetoothBroadcastReceiver.Callback, BluetoothA2DPRequester.Callback {
    private BluetoothAdapter mAdapter;
    private BluetoothA2dp mA2dp;
    /**
     * Exact name of the bonded device that onA2DPProxyReceived connects to.
     */
    private final static String HTC_MEDIA = "HTC Car A100 V2.4B";

    private static final String TAG = "BluetoothActivity";

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        // get the Adapter from the DefaultAdapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // if the adapter is enabled already then connect to A2DP profile
        if (mAdapter.isEnabled()) {
            onBluetoothConnected();
		} else {
			// otherwise, if the adapter is started then register for the broadcast Enabled
			if ( mAdapter.enable() ) {
				BluetoothBroadcastReceiver.register(this, this);
			}
        }
    }

    @Override
    public void onBluetoothConnected() {
        BluetoothA2DPRequester requester = new BluetoothA2DPRequester(this);
        requester.request(this, mAdapter);
    }

    @Override
    public void onBluetoothError() {}

    /**
     * Fired when Bluetooth sink profile becomes available / enabled
     *
     * @param bluetoothA2dp bluetooth sink
     */
    @Override
    public void onA2DPProxyReceived(BluetoothA2dp bluetoothA2dp) {
        mA2dp = bluetoothA2dp;
        Method method = getConnectMethod();
        BluetoothDevice bluetoothDevice = findBondedDeviceByName(mAdapter, HTC_MEDIA);

        if ((method != null) && (bluetoothDevice != null)) {
            try {
                // connect is not public API, so getDeclaredMethod and setAccessible are used to
                // reach it. If it is absent, the method is null and nothing is connected.
                method.setAccessible(true);
                method.invoke(bluetoothA2dp, bluetoothDevice);

            } catch (InvocationTargetException | IllegalAccessException e) {
                Sentry.captureException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mA2dp != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
            mA2dp = null;
        }
        super.onDestroy();
    }

    /**
     * Finds the hidden "connect" method within BluetoothA2DP
     *
     * @return returns the method if it is found - null otherwise
     */
    private Method getConnectMethod() {
        Method m = null;

        try {
            m = BluetoothA2dp.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});

        } catch (NoSuchMethodException e) {
            Sentry.captureException(e);
        }

        return m;
    }

    /**
     * Searches all of the bonded devices detected by the BluetoothAdapter
     *
     * @param adapter the application's bluetooth adapter
     * @param name    the name of the device to search for
     * @return returns the BluetoothDevice by that name, null otherwise
     */
    private static BluetoothDevice findBondedDeviceByName(BluetoothAdapter adapter, String name) {
        for (BluetoothDevice device : getBondedDevices(adapter)) {
            // The device's name must equal the whole target name exactly; an unresolved
            // (null) name matches nothing.
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Retrieves a list of bonded devices in the form of a HashSet
     *
     * @param adapter the bluetooth adapter instance
     * @return a HashSet of bluetooth devices
     */
    private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
        final Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // A null set becomes an empty one, so the search simply finds nothing.
        return (bondedDevices != null) ? bondedDevices : new HashSet<BluetoothDevice>();
    }
}
