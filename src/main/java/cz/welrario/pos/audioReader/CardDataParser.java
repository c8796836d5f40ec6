/*
 * Decodes magnetic-stripe style data (5-bit characters framed by ';' and '?') from raw audio
 * samples. Parse finds alternating signal peaks and the sample gaps between them, then turns the
 * gaps into bits against a running bit period. It then reads characters from the first start
 * sentinel to the end sentinel, checking each character's odd parity and then the LRC character.
 * It returns the decoded text with a code: 0 ok, -1 too few peaks, -2 no start sentinel, -3
 * character parity, -4 LRC parity, -5 LRC mismatch, -6 bits run out before the LRC.
 */
package cz.welrario.pos.audioReader;

import java.util.ArrayList;

public abstract class CardDataParser {
    public static ParseResult Parse(short[] buffer) {
        ParseResult returnCode = null;
        String mylog = "";

        int Ampmax = 0;
        for (int i = 0; i < buffer.length; i++) {
            if (Math.abs(buffer[i]) > Ampmax) {
                Ampmax = Math.abs(buffer[i]);
            }
        }

        // Decoding starts at the first sample above 40% of the maximum, which skips quiet lead-in
        // noise.
        int cybegin = 0;
        for (int i = 0; i < buffer.length; i++) {
            if (Math.abs(buffer[i]) > Ampmax * 0.4) {
                cybegin = i;
                break;
            }
        }

        // With a negative start sample the sign is 1, so the first half-wave taken is positive and
        // above 30% of the maximum; later half-waves alternate sign.
        double startThr = Ampmax * 0.3;
        int startSign = -1;
        if (buffer[cybegin] < 0) {
            startSign = 1;
        }
        int newPeakLevel = 0;
        int newPeakOffset = 0;

        ArrayList<Integer> PeakArray = new ArrayList<>();

        for (int currpos = cybegin; currpos < buffer.length; currpos++) {
            int peakLevel = 0;
            int peakOffset = 0;
            // find the peak of the current half-wave above the threshold
            while (buffer[currpos] * startSign > startThr) {
                if (buffer[currpos] * startSign > peakLevel) {
                    peakLevel = Math.abs(buffer[currpos]);
                    peakOffset = currpos;
                }
                if (++currpos >= buffer.length) {
                    break;
                }
            }
            if (peakLevel != 0) {
                if (newPeakLevel != 0) {
                    PeakArray.add(peakOffset - newPeakOffset);
                }

                startSign *= -1;
                // The next half-wave must reach 80% of this peak, so small ripples between true
                // peaks are not counted as peaks.
                startThr = Math.abs(peakLevel) * 0.8;
                newPeakLevel = peakLevel;
                newPeakOffset = peakOffset;
            }
        }

        if (PeakArray.size() > 4) {
            // The first four gaps only calibrate the initial full bit period and yield no bits.
            int Waiting = (PeakArray.get(0) + PeakArray.get(1) + PeakArray.get(2) + PeakArray.get(3)) / 4;
            ArrayList<Byte> bitOffset = new ArrayList<Byte>();
            for (int i = 4; i < PeakArray.size(); i++) {
                int Waiting1T = Math.abs(PeakArray.get(i) - Waiting);
                int Waiting2T = Math.abs(PeakArray.get(i) - Waiting / 2);
                // Worked: with period 40, a gap of 21 is closer to the half period 20 than to 40,
                // so it is a 1 bit. The period becomes 42, and i++ skips that bit's second
                // half-gap.
                if (Waiting2T < Waiting1T) {
                    bitOffset.add((byte)1);
                    Waiting = 2 * PeakArray.get(i);
                    i++;
                } else {
                    bitOffset.add((byte)0);
                    Waiting = PeakArray.get(i);
                }
            }
            int bitoffsetstartpos = -1;
            for (int i = 0; i < bitOffset.size() - 3; i++) {
                // start sentinel ';' (bits 1101)
                if (bitOffset.get(i) == 1 && bitOffset.get(i + 1) == 1 && bitOffset.get(i + 2) == 0 && bitOffset.get(i + 3) == 1) {
                    bitoffsetstartpos = i;
                    int bitoffsetendpos = bitoffsetstartpos;
                    boolean parityError = false;
                    while ((bitoffsetendpos < bitOffset.size()) && (bitoffsetendpos + 5) < bitOffset.size()) {
                        // Bits are least significant first and added to '0': ';' is 0x30+11 and
                        // '?' is 0x30+15.
                        int Value = '0' + 1 * bitOffset.get(bitoffsetendpos) + 2 * bitOffset.get(bitoffsetendpos + 1) + 4 * bitOffset.get(bitoffsetendpos + 2) + 8 * bitOffset.get(bitoffsetendpos + 3);
                        mylog += (char)Value;
                        // The fifth bit is parity; the five bits must sum to an odd number.
                        if ((bitOffset.get(bitoffsetendpos) + bitOffset.get(bitoffsetendpos + 1) + bitOffset.get(bitoffsetendpos + 2) + bitOffset.get(bitoffsetendpos + 3) + bitOffset.get(bitoffsetendpos + 4)) % 2 != 1) {
                            returnCode = new ParseResult(-3, mylog);
                            parityError = true;
                            break;
                        }
                        // end sentinel '?'
                        if (Value == 0x3F) {
                            break;
                        }
                        bitoffsetendpos += 5;
                    }
                    if (!parityError) {
                        returnCode = new ParseResult(0, mylog);
                        // the LRC character follows the end position
                        int lrcpos = bitoffsetendpos + 5;
                        if (bitOffset.size() < (bitoffsetendpos + 5 + 5)) {
                            returnCode = new ParseResult(-6, mylog);
                            break;
                        }
                        int LRC = '0' + 1 * bitOffset.get(lrcpos) + 2 * bitOffset.get(lrcpos + 1) + 4 * bitOffset.get(lrcpos + 2) + 8 * bitOffset.get(lrcpos + 3);
                        if ((bitOffset.get(lrcpos) + bitOffset.get(lrcpos + 1) + bitOffset.get(lrcpos + 2) + bitOffset.get(lrcpos + 3) + bitOffset.get(lrcpos + 4)) % 2 != 1) {
                            returnCode = new ParseResult(-4, mylog);
                            break;
                        }
                        int[] LRCv = new int[4];
                        // Each character's low four bits are its data bits, and LRCv holds their
                        // running XOR, with index 0 for bit 3. Worked: ";?" gives 1011 XOR 1111 =
                        // 0100, so the expected LRC character is '4'.
                        for (int ii = 0; ii < mylog.length(); ii++) {
                            LRCv[0] = (LRCv[0] + ((mylog.charAt(ii) >> 3) & 1)) % 2;
                            LRCv[1] = (LRCv[1] + ((mylog.charAt(ii) >> 2) & 1)) % 2;
                            LRCv[2] = (LRCv[2] + ((mylog.charAt(ii) >> 1) & 1)) % 2;
                            LRCv[3] = (LRCv[3] + ((mylog.charAt(ii)) & 1)) % 2;
                        }
                        if ((LRCv[3] != (LRC & 1)) || (LRCv[2] != ((LRC >> 1) & 1)) || (LRCv[1] != ((LRC >> 2) & 1)) || (LRCv[0] != ((LRC >> 3) & 1))) {
                            returnCode = new ParseResult(-5, mylog);
                        }
                    }
                    // Only the first start sentinel is decoded; a failure after it ends the
                    // search.
                    break;
                }
            }
            if (bitoffsetstartpos == -1) {
                returnCode = new ParseResult(-2, mylog);
            }
        }
        else {
            returnCode = new ParseResult(-1, mylog);
        }

        return returnCode;
    }
}
