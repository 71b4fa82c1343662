/*
 * Recognizes frame command codes: isKnownFrameCode returns true only for the byte values listed in
 * its switch and false for every other int, e.g. 0x38 is accepted and 0x39 is rejected.
 */
package app.comm.channel;

public final class CommandCodes {

    public static boolean isKnownFrameCode(int code) {
        // Case order doesn't matter; accepting a new code only needs one more case label.
        switch (code) {
            case 0x38:
            case 0x3A:
            case 0x3C:
            case 0x40:
            case 0x5C:
            case 0x70:
            case 0x7A:
            case 0x7C:
            case 0x7E:
            case 0x8E:
            case 0x98:
            case 0x9A:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x9C:
            case 0x9D:
                return true;
            default:
                return false;
        }
    }
}
