/*
 * Holds each row's joined text from the last ACT packet, plus the rows that changed, for
 * ActDiagnosisHandler's diff. clear empties both collections but leaves active and showMode
 * unchanged.
 */
package com.draronex.appcore.diagnosis;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActDataCache {
    public HashMap valueMap;
    public ArrayList changedItems;
    public int showMode;
    public boolean active = false;

    public final void clear() {
        HashMap map = this.valueMap;
        if (map != null) {
            map.clear();
        }
        ArrayList items = this.changedItems;
        if (items != null) {
            items.clear();
        }
    }
}
