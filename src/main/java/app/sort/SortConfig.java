/*
 * Holds two integer sort keys and a reversed flag, defaulting to zero and false.
 */
package app.sort;

import config.BaseConfig;

public final class SortConfig extends BaseConfig {

    public int primaryKey = 0;
    public int secondaryKey = 0;

    public boolean reversed = false;

}
