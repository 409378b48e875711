/*
 * encodes and decodes Base64 with the URL-safe alphabet, where '-' and '_' stand for 62 and 63 and
 * '=' pads the last group. A static block fills two lookup tables once: encodeTable maps each
 * 6-bit value to its character, and decodeTable maps a character code back to its value or -1.
 * encode turns each three input bytes into four characters, then handles a one- or two-byte tail.
 * decode reverses this four characters at a time and trims the bytes that padding stands for.
 */
package rallenex.config;

public final class Base64 {
    /**
     * indexed by the character's code, so decode reads each input byte as an index here
     */
    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[64];

    static {
        // every code starts at -1, so a character outside the alphabet has no value
        for (int i = 0; i < 255; i++) {
            decodeTable[i] = -1;
        }
        // 'A'..'Z' take 0..25, 'a'..'z' take 26..51 and the digits take 52..61; e.g. 'u' (117)
        // maps to 117 - 97 + 26 = 46
        for (int i2 = 90; i2 >= 65; i2--) {
            decodeTable[i2] = (byte) (i2 - 65);
        }
        for (int i3 = 122; i3 >= 97; i3--) {
            decodeTable[i3] = (byte) ((i3 - 97) + 26);
        }
        for (int i4 = 57; i4 >= 48; i4--) {
            decodeTable[i4] = (byte) ((i4 - 48) + 52);
        }
        decodeTable[45] = 62;
        decodeTable[95] = 63;
        // the encode table is the inverse of the decode table, so encodeTable[decodeTable[c]] == c
        // for every alphabet character
        for (int i5 = 0; i5 <= 25; i5++) {
            encodeTable[i5] = (byte) (i5 + 65);
        }
        int i6 = 26;
        int i7 = 0;
        while (i6 <= 51) {
            encodeTable[i6] = (byte) (i7 + 97);
            i6++;
            i7++;
        }
        int i8 = 52;
        int i9 = 0;
        while (i8 <= 61) {
            encodeTable[i8] = (byte) (i9 + 48);
            i8++;
            i9++;
        }
        encodeTable[62] = 45;
        encodeTable[63] = 95;
    }

    public static byte[] encode(byte[] unencodedByteArray) {
        // the bit count mod 24 is 0, 8 or 16, the number of leftover bits after the full
        // three-byte groups; e.g. 5 bytes give 40 bits, one full group and modCode 16
        int modCode = (unencodedByteArray.length << 3) % 24;
        int encodedLength = (unencodedByteArray.length << 3) / 24;
        byte a = 0;
        byte b = 0;
        byte c = 0;
        byte k = 0;
        byte l = 0;
        byte t1 = 0;
        byte t2 = 0;
        byte tarrInd = 0;
        // four characters per full group plus one padded group for any tail; 5 input bytes give (1
        // + 1) * 4 = 8 characters
        byte[] encodedGroupArray = modCode != 0 ? new byte[(encodedLength + 1) << 2] : new byte[encodedLength << 2];
        int i = 0;
        // e.g. "Man" = 77, 97, 110: 77 >> 2 = 19 'T'; (77 & 3) << 4 | 97 >> 4 = 16 | 6 = 22 'W';
        // (97 & 15) << 2 | 110 >> 6 = 4 | 1 = 5 'F'; 110 & 63 = 46 'u', giving "TWFu"
        while (i < encodedLength) {
            int k2 = i * 3;
            a = unencodedByteArray[k2];
            byte b2 = unencodedByteArray[k2 + 1];
            b = unencodedByteArray[k2 + 2];
            k = (byte) (b2 & 15);
            l = (byte) (a & 3);
            int t2Off = i << 2;
            // shifting a negative byte sign-extends, so the XOR clears the copied sign bits and
            // leaves what an unsigned shift of the 8 bits would give; e.g. -1 (0xFF) >> 2 becomes
            // 63 after the XOR and cast
            byte b1Norm = (a & -128) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 192);
            byte b2Norm = (b2 & -128) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 240);
            byte b3Norm = (b & -128) == 0 ? (byte) (b >> 6) : (byte) ((b >> 6) ^ 252);
            encodedGroupArray[t2Off] = encodeTable[b1Norm];
            encodedGroupArray[t2Off + 1] = encodeTable[b2Norm | (l << 4)];
            encodedGroupArray[t2Off + 2] = encodeTable[k << 2 | b3Norm];
            encodedGroupArray[t2Off + 3] = encodeTable[b & 63];
            i++;
        }
        int i2 = i * 3;
        int t2Base = i << 2;
        // one leftover byte yields two characters and "==": its top six bits, then its low two
        // bits shifted up with zeros below
        if (modCode == 8) {
            a = unencodedByteArray[i2];
            l = (byte) (a & 3);
            byte b1Norm2 = (a & -128) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 192);
            encodedGroupArray[t2Base] = encodeTable[b1Norm2];
            encodedGroupArray[t2Base + 1] = encodeTable[l << 4];
            encodedGroupArray[t2Base + 2] = 61;
            encodedGroupArray[t2Base + 3] = 61;
        } else if (modCode == 16) {
            a = unencodedByteArray[i2];
            b = unencodedByteArray[i2 + 1];
            k = (byte) (b & 15);
            l = (byte) (a & 3);
            byte b1Norm3 = (a & -128) == 0 ? (byte) (a >> 2) : (byte) ((a >> 2) ^ 192);
            byte b2Norm2 = (b & -128) == 0 ? (byte) (b >> 4) : (byte) ((b >> 4) ^ 240);
            encodedGroupArray[t2Base] = encodeTable[b1Norm3];
            encodedGroupArray[t2Base + 1] = encodeTable[b2Norm2 | (l << 4)];
            encodedGroupArray[t2Base + 2] = encodeTable[k << 2];
            encodedGroupArray[t2Base + 3] = 61;
        }
        return encodedGroupArray;
    }

    public static byte[] decode(byte[] encodedByteArray) {
        // number of complete four-character groups; characters beyond the last multiple of four
        // are never read
        int tempd = encodedByteArray.length / 4;
        byte t1 = 0;
        byte t2 = 0;
        byte tarrInd = 0;
        byte t3 = 0;
        byte t4 = 0;
        byte t5 = 0;
        byte t6 = 0;
        byte t7 = 0;
        // one spare byte beyond three per group; the result is cut to its real length at the end
        byte[] unencodedByteArray = new byte[(tempd * 3) + 1];
        int ind2 = 0;
        for (int ind1 = 0; ind1 < tempd; ind1++) {
            int t2Off = ind1 << 2;
            byte b3 = encodedByteArray[t2Off + 2];
            byte b4 = encodedByteArray[t2Off + 3];
            byte b1 = decodeTable[encodedByteArray[t2Off]];
            byte b2 = decodeTable[encodedByteArray[t2Off + 1]];
            // '=' in the third place means the group carried one byte, in the fourth place two;
            // the zero bits written for the padded slots are dropped by the trim below
            if (b3 == 61 || b4 == 61) {
                if (b3 == 61) {
                    unencodedByteArray[ind2] = (byte) ((b1 << 2) | (b2 >> 4));
                    unencodedByteArray[ind2 + 1] = (byte) ((b2 & 15) << 4);
                    unencodedByteArray[ind2 + 2] = 0;
                } else if (b4 == 61) {
                    byte b32 = decodeTable[b3];
                    unencodedByteArray[ind2] = (byte) ((b1 << 2) | (b2 >> 4));
                    unencodedByteArray[ind2 + 1] = (byte) (((b2 & 15) << 4) | ((b32 >> 2) & 15));
                    unencodedByteArray[ind2 + 2] = (byte) (b32 << 6);
                }
            } else {
                byte b32 = decodeTable[b3];
                byte b42 = decodeTable[b4];
                // the inverse of encode's split; "TWFu" gives 19 << 2 | 22 >> 4 = 77, (22 & 15) <<
                // 4 | 5 >> 2 = 97 and (byte) (5 << 6) | 46 = 110
                unencodedByteArray[ind2] = (byte) ((b1 << 2) | (b2 >> 4));
                unencodedByteArray[ind2 + 1] = (byte) (((b2 & 15) << 4) | ((b32 >> 2) & 15));
                unencodedByteArray[ind2 + 2] = (byte) ((b32 << 6) | b42);
            }
            ind2 += 3;
        }
        // the last group's padding ("=" or "==") stands for bytes that aren't there
        int padding = tempd == 0 ? 0 : encodedByteArray[(tempd << 2) - 2] == 61 ? 2 : encodedByteArray[(tempd << 2) - 1] == 61 ? 1 : 0;
        return java.util.Arrays.copyOf(unencodedByteArray, ind2 - padding);
    }
}
