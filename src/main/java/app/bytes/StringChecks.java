/*
 * Treats a null string and a zero-length string alike as empty.
 */
package app.bytes;

public final class StringChecks {
    public static boolean isEmpty(String paramString) {
        return (paramString == null) || (paramString.length() == 0);
    }
}
