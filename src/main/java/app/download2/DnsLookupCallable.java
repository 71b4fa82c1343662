/*
 * Resolves one host name to all of its addresses with InetAddress.getAllByName. It is wrapped as a
 * Callable so that TimeoutDns can run it on its own thread and wait for it with a time limit.
 */
package app.download2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DNS解析的任务
 */
public final class DnsLookupCallable implements Callable<List<? extends InetAddress>> {
            public final String hostname;

            public DnsLookupCallable(String hostname) {
                this.hostname = hostname;
            }

    @Override
    public final List<InetAddress> call() throws UnknownHostException {
        // Throws UnknownHostException when the name cannot be resolved, and that exception
        // surfaces through the FutureTask.
        InetAddress[] allByName = InetAddress.getAllByName(hostname);
        return Arrays.asList(allByName);  // 直接将 InetAddress[] 转换为 List<InetAddress>
    }
}
