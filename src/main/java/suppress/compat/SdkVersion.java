package suppress.compat;

/**
 * The Android API level (Build.VERSION.SDK_INT), read by reflection once; null off Android.
 */
final class SdkVersion {
    static final Integer value;

    static {
        Integer version = null;
        try {
            Object sdkInt = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (sdkInt instanceof Integer && ((Integer) sdkInt).intValue() > 0) {
                version = (Integer) sdkInt;
            }
        } catch (Throwable ignored) {
        }
        value = version;
    }
}
