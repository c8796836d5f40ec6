/*
 * Base transport for Bluetooth Low Energy readers that share one GATT layout; subclasses supply
 * the UUIDs of four characteristics. When the reader's service is discovered, all four are looked
 * up in it. If every one is present, notifications are enabled on the power-state characteristic.
 * Otherwise a warning is logged and the transport either throws, in internal builds, or reports a
 * communication failure. prepare installs an AirInputCacheManager as the input cache, and the
 * wake-up message is the configured Bluetooth name as bytes.
 */
package com.sumup.reader.core.pinplus.transport;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.sumup.android.logging.Log;
import com.sumup.reader.core.CardReaderManager;
import com.sumup.reader.core.model.ReaderParameters;
import com.sumup.reader.core.pinplus.AirInputCacheManager;

import java.util.Objects;

import java.util.UUID;

abstract class BtSmartAirLikeTransport extends BtSmartTransport {

    public BtSmartAirLikeTransport(Context context, TransportListener listener,
                                   ReaderParameters readerParameters) {
        super(context, listener, readerParameters);
    }

    @Override
    public void prepare() {
        // Replaces the inherited cache with a new one bound to this transport on every call.
        mCacheManager = new AirInputCacheManager(this);
    }

    @Override
    protected void onCardReaderServiceFound(BluetoothGattService service) {
        Objects.toString(service.getUuid());

        // Each lookup yields null when the service lacks that UUID, and the check below catches
        // that case.
        mWriteCharacteristic = service.getCharacteristic(getWriteToPeripheralCharacteristicUUID());
        mReadCharacteristic = service.getCharacteristic(getReadFromPeripheralCharacteristicUUID());
        mPowerStateCharacteristic = service.getCharacteristic(getPowerStateCharacteristicUUID());
        mWakeCharacteristic = service.getCharacteristic(getConnectCharacteristicUUID());

        // Sanity check
        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");
            // Internal builds fail loudly, listing every characteristic; other builds hand the
            // problem to the base class's communication-failure path instead of throwing.
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingCharacteristicsException();
            } else {
                onCommunicationFailed();
            }
        } else {
            // Only the power-state characteristic is subscribed here; the read characteristic gets
            // no notification setup in this method.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // getBytes uses the platform default charset, so the bytes sent for a non-ASCII name
        // depend on it.
        return mReaderParameters.getBluetoothName().getBytes();
    }

    private boolean isMissingCharacteristics() {
        // True if any one of the four lookups failed; write, read, power and wake are all
        // required.
        return (mWriteCharacteristic == null ||
                mReadCharacteristic == null ||
                        mPowerStateCharacteristic == null ||
                mWakeCharacteristic == null);
    }

    private void throwMissingCharacteristicsException() {
        // String concatenation prints a missing characteristic as "null", which shows which UUID
        // lookup failed.
        String writeCharacteristicException = "write characteristic = " + mWriteCharacteristic + "\n";
        String readCharacteristicException = "read characteristic = " + mReadCharacteristic + "\n";
        String powerCharacteristicException = "power characteristic = " + mPowerStateCharacteristic + "\n";
        String wakeCharacteristic = "wake characteristic = " + mWakeCharacteristic + "\n";
        throw new IllegalStateException("Characteristics cannot be null:\n" +
                writeCharacteristicException +
                readCharacteristicException +
                powerCharacteristicException +
                wakeCharacteristic);
    }

    /**
     * Subclasses map each role to a UUID inside the discovered service; a UUID the service lacks
     * surfaces as a missing characteristic.
     */
    protected abstract UUID getPowerStateCharacteristicUUID();

    protected abstract UUID getWriteToPeripheralCharacteristicUUID();

    protected abstract UUID getReadFromPeripheralCharacteristicUUID();

    protected abstract UUID getConnectCharacteristicUUID();

}
