package app.db;

import java.io.Serializable;

/**
 * A user's reference range for one live-data item: the data page path, the item ("name(unit)")
 * and the reference value ("[min, max]"), one row of cds_tab_reference.
 */
public class CdsReference implements Serializable {
    public String path;
    public String item;
    public String refValue;
}
