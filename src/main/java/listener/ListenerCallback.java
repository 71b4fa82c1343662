package listener;

import java.util.ArrayList;

/**
 * Receives a list result and whether it is complete.
 */
public interface ListenerCallback {
    void onResult(ArrayList list, boolean complete);
}
