package log;

public final class Logger2 {


     /**
      * Priorities 1 to 6 map to v, d, i, w, e and wtf. These differ from android.util.Log's own
      * constants, and any other value logs nothing.
      */
     public static void println(int priority, String tag, String msg) {
        switch (priority) {
            case 1: {
                android.util.Log.v(tag, msg);
                break;
            }
            case 2: {
                android.util.Log.d(tag, msg);
                break;
            }
            case 3: {
                android.util.Log.i(tag, msg);
                break;
            }
            case 4: {
                android.util.Log.w(tag, msg);
                break;
            }
            case 5: {
                android.util.Log.e(tag, msg);
                break;
            }
            case 6: {
                android.util.Log.wtf(tag, msg);
                break;
            }
        }
    }
}
