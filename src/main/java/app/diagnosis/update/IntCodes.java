/*
 * Small integer helpers for the updater. Both reject a zero code by throwing NullPointerException
 * through throw null before doing anything else.
 */
package app.diagnosis.update;

public abstract class IntCodes {
    public static boolean matches(int code, int expected) {
        if (code == 0) {
            throw null;
        }
        return code == expected;
    }

    public static int minusOne(int code) {
        if (code == 0) {
            throw null;
        }
        return code - 1;
    }
}
