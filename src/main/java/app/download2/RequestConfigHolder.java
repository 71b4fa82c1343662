/*
 * Holds one OkHttpUtil created when the class loads, with its client built by
 * OkHttpUtil.createClient.
 */
package app.download2;

public abstract class RequestConfigHolder {

    public static final OkHttpUtil requestConfig;

    static  {
        OkHttpUtil local = new OkHttpUtil();
        local.client = OkHttpUtil.createClient(20, 15, 20, true, false);
        requestConfig = local;
    }
}
