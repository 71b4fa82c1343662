/*
 * Holds session items and an id counter that starts at -1.
 */
package dummy.vmv1;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionState {

    public final ArrayList items = new ArrayList();
    public final AtomicInteger nextId = new AtomicInteger(-1);
}
