/*
 * Groups the state of one archive: its file, split flag, header list, disk-info footer, checksum,
 * offsets and a modified flag that starts false.
 */
package app.archive.model;

import java.io.File;
import java.util.ArrayList;

public final class ZipModel implements Cloneable {
    public boolean splitArchive;
    public File file;
    public HeaderList headers;
    public DiskInfo footer;
    public Checksum dataChecksum;
    public Offsets extraInfo;
    public boolean modified;

    public ZipModel() {
        new ArrayList();
        new ArrayList();
        new ExtraData();
        this.headers = new HeaderList();
        this.footer = new DiskInfo();
        this.dataChecksum = new Checksum();
        this.extraInfo = new Offsets();
        this.modified = false;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
