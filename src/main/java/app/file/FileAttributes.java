/*
 * Helpers that restore stored attribute bytes onto a file and find files sharing a base name.
 * applyPermissionBits reads the host OS name, then decodes the bytes into DOS flags on Windows or
 * POSIX permissions on macOS and Linux, using addPermissionIfSet and BitUtils for each bit.
 * listSiblingFiles hands a PrefixFilter to the parent directory listing and sorts what it returns.
 */
package app.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;

public final class FileAttributes {
    /**
     * Adds the permission to the set only when the given bit of b is 1, leaving the set unchanged
     * otherwise.
     */
    public static void addPermissionIfSet(byte b, int i, HashSet hashSet, PosixFilePermission posixFilePermission) {
        if (BitUtils.isBitSet(b, i)) {
            hashSet.add(posixFilePermission);
        }
    }

    public static File[] listSiblingFiles(File file) {
        String filenameWithoutExtension;
        String fileName = file.getName();
        // Only the last dot counts: "track.01.bin" gives the base "track.01", and a name with no
        // dot is used whole.
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition != -1) {
            filenameWithoutExtension = fileName.substring(0, dotPosition);
        } else {
            filenameWithoutExtension = fileName;
        }

        // The filter needs a dot after the base, so "track.01.bin" and "track.01.idx" match but
        // "track.012.bin" does not.
        File[] siblingFiles = file.getParentFile().listFiles(new PrefixFilter(filenameWithoutExtension));
        // File.listFiles gives null when the parent is not a readable directory, and callers get
        // an empty array instead.
        if (siblingFiles == null) {
            return new File[0];
        }

        // Sorted by File's natural path order, so callers see a stable sequence.
        Arrays.sort(siblingFiles);
        return siblingFiles;
    }

    public static void applyPermissionBits(Path path, byte[] bytes) {
        DosFileAttributeView dosFileAttrs = null;
        if (bytes == null || bytes.length == 0) {
            return;
        }

        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            // A zero first byte is skipped, so existing DOS flags are never cleared by an
            // all-clear value.
            if (bytes[0] != 0) {
                dosFileAttrs = Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                if (dosFileAttrs != null) {
                    try {
                        // Bits 0, 1, 2 and 5 of the first byte map to read-only, hidden, system
                        // and archive.
                        dosFileAttrs.setReadOnly(BitUtils.isBitSet(bytes[0], 0));
                        dosFileAttrs.setHidden(BitUtils.isBitSet(bytes[0], 1));
                        dosFileAttrs.setSystem(BitUtils.isBitSet(bytes[0], 2));
                        dosFileAttrs.setArchive(BitUtils.isBitSet(bytes[0], 5));
                    } catch (IOException ignored) {

                    }
                }
            }
        } else if (System.getProperty("os.name").toLowerCase().contains("mac") || System.getProperty("os.name").toLowerCase().contains("nux")) {
            // Needs at least four bytes here; bytes 2 and 3 both zero means no mode is stored, so
            // permissions are left alone.
            if (bytes[2] == 0 && bytes[3] == 0) {
                return;
            }

            // I/O failures are swallowed, leaving the file's permissions as they were.
            try {
                HashSet<PosixFilePermission> posixPerms = new HashSet();

                // Bytes 2 and 3 act as a little-endian 9-bit mode: bytes[3]=0x01, bytes[2]=0xED
                // gives 0x1ED, octal 755, so owner gets rwx and group and others get r-x.
                addPermissionIfSet(bytes[3], 0, posixPerms, PosixFilePermission.OWNER_READ);
                addPermissionIfSet(bytes[2], 7, posixPerms, PosixFilePermission.OWNER_WRITE);
                addPermissionIfSet(bytes[2], 6, posixPerms, PosixFilePermission.OWNER_EXECUTE);
                addPermissionIfSet(bytes[2], 5, posixPerms, PosixFilePermission.GROUP_READ);
                addPermissionIfSet(bytes[2], 4, posixPerms, PosixFilePermission.GROUP_WRITE);
                addPermissionIfSet(bytes[2], 3, posixPerms, PosixFilePermission.GROUP_EXECUTE);
                addPermissionIfSet(bytes[2], 2, posixPerms, PosixFilePermission.OTHERS_READ);
                addPermissionIfSet(bytes[2], 1, posixPerms, PosixFilePermission.OTHERS_WRITE);
                addPermissionIfSet(bytes[2], 0, posixPerms, PosixFilePermission.OTHERS_EXECUTE);
                java.nio.file.Files.setPosixFilePermissions(path, posixPerms);

            } catch (IOException ignored) {

            }

        }
    }
}
