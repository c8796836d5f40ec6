// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
package com.sumup.reader.core.pinplus;

import com.sumup.reader.core.pinplus.transport.BtSmartTransport;

public class AirInputCacheManager {
    public AirInputCacheManager(BtSmartTransport transport) {
    }
}
