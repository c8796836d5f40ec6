// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
// No GATT connection is made by the stand-in.
package com.sumup.reader.core.pinplus.transport;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.sumup.reader.core.model.ReaderParameters;
import com.sumup.reader.core.pinplus.AirInputCacheManager;

public abstract class BtSmartTransport {
    protected final ReaderParameters mReaderParameters;
    protected AirInputCacheManager mCacheManager;
    protected BluetoothGattCharacteristic mWriteCharacteristic;
    protected BluetoothGattCharacteristic mReadCharacteristic;
    protected BluetoothGattCharacteristic mPowerStateCharacteristic;
    protected BluetoothGattCharacteristic mWakeCharacteristic;

    public BtSmartTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
        mReaderParameters = readerParameters;
    }

    public abstract void prepare();

    protected abstract void onCardReaderServiceFound(BluetoothGattService service);

    protected abstract byte[] getWakeUpMessage();

    protected void onCommunicationFailed() {
    }

    protected void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
    }
}
