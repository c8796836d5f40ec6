// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
package com.sumup.reader.core;

public class CardReaderManager {
    private static final CardReaderManager INSTANCE = new CardReaderManager();

    public static CardReaderManager getInstance() {
        return INSTANCE;
    }

    public boolean isInternalBuild() {
        return false;
    }
}
