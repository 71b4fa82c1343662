package app.mireza;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StoreHolder
{
    public static final MireZa instance;

    /**
     * Builds the single shared MireZa at class load, with holder set to an AtomicBoolean(false)
     * instead of a path, helper or Messenger.
     */
    static
    {
        MireZa store = new MireZa();
        store.holder = new AtomicBoolean(false);
        instance = store;
    }
}
