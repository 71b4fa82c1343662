/*
 * Wraps a raw ArrayList of headers that starts empty; ZipModel holds one.
 */
package app.archive.model;

import java.util.ArrayList;

public final class HeaderList {
    public ArrayList headers;

    public HeaderList() {
        this.headers = new ArrayList();
        new AesExtraData();
    }
}
