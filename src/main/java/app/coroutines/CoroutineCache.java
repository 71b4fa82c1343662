/*
 * Holds a settable shared OtaUpdateTask slot and a default instance built from three null Methods.
 */
package app.coroutines;

import app.ota.OtaUpdateTask;
import java.lang.reflect.Method;

/**
 * 协程缓存
 */
public abstract class CoroutineCache {
    public static OtaUpdateTask reflection;
    public static final OtaUpdateTask defaultReflection = new OtaUpdateTask((Method) null, (Method) null, (Method) null);

}
