/*
 * Single callback through which every updater receives an operation result.
 */
package app.plugin;

import com.draronex.dcloud.models.OperatingResult;

public interface UpdateListener {
    void onResult(OperatingResult result);
}
