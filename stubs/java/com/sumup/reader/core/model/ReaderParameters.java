// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
package com.sumup.reader.core.model;

public class ReaderParameters {
    private final String bluetoothName;

    public ReaderParameters(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
