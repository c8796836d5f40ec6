package cz.welrario.pos.utils;

import java.nio.charset.StandardCharsets;

public class CRCUtil {

    /**
     * CRC-16 of the text's ISO-8859-1 bytes as 4 upper-case hex digits, e.g. poly 0x1021 and init 0
     * (XMODEM) give "31C3" for "123456789". reflect processes bits least significant first, with the
     * polynomial reversed.
     */
    public static String getCRC16CCITT(String text, int polynomial, int init, boolean reflect) {
        int crc = init & 0xFFFF;
        int poly = reflect ? Integer.reverse(polynomial) >>> 16 : polynomial;
        if (reflect) {
            crc = Integer.reverse(crc) >>> 16;
        }
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= reflect ? (b & 0xFF) : (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if (reflect) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
                } else {
                    crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ poly) & 0xFFFF : (crc << 1) & 0xFFFF;
                }
            }
        }
        return String.format("%04X", crc);
    }
}
