/*
 * Renders bytes as uppercase hex, two digits per byte, with or without separating spaces; a null
 * array gives "".
 */
package app.bytes;

public final class HexUtils {

    public static String toHex(byte[] buffer) {
        if (buffer == null) {
            return "";
        }
        String stmp;
        StringBuilder out = new StringBuilder("");
        for (byte b : buffer) {
            // Masking with 0xFF keeps a negative byte to two digits, e.g. -1 gives "ff" rather
            // than "ffffffff".
            stmp = Integer.toHexString(b & 0xFF);
            out.append((stmp.length() == 1) ? ("0" + stmp) : (stmp));
        }
        return out.toString().toUpperCase().trim();
    }

    public static String toHexSpaced(byte[] buffer) {
        if (buffer == null) {
            return "";
        }
        String stmp;
        StringBuilder out = new StringBuilder("");
        for (byte b : buffer) {
            stmp = Integer.toHexString(b & 0xFF);
            out.append((stmp.length() == 1) ? ("0" + stmp) : (stmp));
            // trim drops the space after the last byte, so {0x0A, 0xFF} gives "0A FF".
            out.append(" ");
        }
        return out.toString().toUpperCase().trim();
    }
}
