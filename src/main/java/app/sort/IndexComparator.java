/*
 * Orders SubFileInfo objects ascending by their sort field, so a lower sort value comes first.
 */
package app.sort;

import app.firmware.SubFileInfo;

import java.util.Comparator;

public final class IndexComparator implements Comparator {
    @Override
    public int compare(Object O1, Object O2) {
        SubFileInfo pkdData1 = (SubFileInfo) O1;
        SubFileInfo pkdData2 = (SubFileInfo) O2;
        return pkdData1.sort - pkdData2.sort;
    }
}
