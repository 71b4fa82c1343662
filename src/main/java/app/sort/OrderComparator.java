/*
 * Orders FirmwareImage objects by rank descending, then by order ascending within a rank; for
 * ranks 5 and 3, the rank-5 image comes first.
 */
package app.sort;

import image.FirmwareImage;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    @Override
    public int compare(Object O1, Object O2) {
        FirmwareImage pkdData1 = (FirmwareImage) O1;
        FirmwareImage pkdData2 = (FirmwareImage) O2;
        return pkdData2.rank == pkdData1.rank ? pkdData1.order - pkdData2.order : pkdData2.rank - pkdData1.rank;  //降序
    }
}
