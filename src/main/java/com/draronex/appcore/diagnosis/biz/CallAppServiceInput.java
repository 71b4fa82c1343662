package com.draronex.appcore.diagnosis.biz;

import java.io.Serializable;

/**
 * A CALL_APP_SERVICE request of a package, as JSON: the protocol version (1), the service type
 * (1 set, 2 get) and a body naming the call and carrying its arguments.
 */
public class CallAppServiceInput<T> implements Serializable {
    public int version;
    public int type;
    public Body<T> body;

    public static class Body<T> implements Serializable {
        public int type;
        public T children;
    }
}
