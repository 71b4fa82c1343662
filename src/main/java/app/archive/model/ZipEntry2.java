/*
 * Archive entry whose identity is its file name plus either the position mark or, when there is no
 * Position, the stored hash. toString returns the file name.
 */
package app.archive.model;

import java.util.Objects;

public final class ZipEntry2 extends FileHeader {
    public long hash;
    public byte[] extra;
    public int flags;

    @Override
    public final String toString() {
        return this.fileName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Example: two entries with the same name compare equal when one has mark 100 and the
        // other has no Position but hash 100.
        ZipEntry2 zipEntry2 = (ZipEntry2) obj;
        // Compare by the position mark when present, otherwise by the stored hash
        long m = null != position ? position.markPosition : hash;
        long m1 = null == zipEntry2.position ? zipEntry2.hash : zipEntry2.position.markPosition;
        return m == m1;
    }

    @Override
    public final int hashCode() {

        return Objects.hash(fileName, null != position ? position.markPosition : hash);
    }
}
