/*
 * Implements OkHttp DNS with a time limit. Each lookup runs getAllByName on a new thread and waits
 * at most timeoutSeconds for the result. A timeout, an interruption or a resolution error is
 * rethrown as an UnknownHostException with the original as its cause, which OkHttp treats as a
 * failed lookup.
 */
package app.download2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public final class TimeoutDns implements Dns {
    public final long timeoutSeconds;

    public TimeoutDns(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {

        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            DnsLookupCallable lookupCallable = new DnsLookupCallable(hostname);
            FutureTask lookupTask = new FutureTask(lookupCallable);
            Thread lookupThread = new Thread((Runnable) lookupTask);

            try {
                lookupThread.start();
                // A timeout of 0 or less does not wait for the lookup, so unless the result is
                // already available, the lookup fails.
                Object result = lookupTask.get(this.timeoutSeconds, TimeUnit.SECONDS);
                return (List<InetAddress>) result;
            } catch (Exception e) {
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }


    }
}
