// Stand-in for the card-reader SDK, written from this app's callers (BtSmartAirLikeTransport).
package com.sumup.reader.core.pinplus.transport;

public interface TransportListener {
}
