// Stand-in for the card-reader SDK, written from this app's callers (Reader).
// No reader model is recognised by the stand-in.
package com.sumup.reader.core;

import java.util.UUID;

public class CardReaderHelper {
    public static boolean isPinPlusWuble(UUID serviceUuid) {
        return false;
    }

    public static boolean isPinPlusCSR(UUID serviceUuid) {
        return false;
    }
}
