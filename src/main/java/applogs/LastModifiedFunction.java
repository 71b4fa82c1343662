/*
 * Returns a file's last-modified time, used as the key for sorting files by age.
 */
package applogs;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction<File> {

    public final long applyAsLong(File file) {
        return file.lastModified();
    }
}
