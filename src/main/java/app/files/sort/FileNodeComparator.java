/*
 * Orders file-system nodes with directories before files, and within each group by name using
 * case-sensitive String comparison.
 */
package app.files.sort;

import com.draronex.diagnostic.fs.manager.iNode;

import java.util.Comparator;

public final class FileNodeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        // This is a raw Comparator, so elements that are not iNode throw ClassCastException.
        iNode left = (iNode) o1;
        iNode right = (iNode) o2;
        if (left.isFile()) {
            if (!right.isFile()) {
                return 1;
            }
            return left.getName().compareTo(right.getName());
        } else if (!right.isFile()) {
            return left.getName().compareTo(right.getName());
        } else {
            return -1;
        }
    }
}
