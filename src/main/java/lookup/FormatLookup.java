package lookup;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One entry of the firmware version-format table: for an IC type and an image (or bin) id and a
 * sub type, the code of the format its version number is written in, the format's name and its
 * configuration bits. The entries are registered with {@link #register}; the find methods search
 * them and return null when no entry matches. The from methods build the selector of one sub file.
 */
public final class FormatLookup {

    /** Matches any value in a field of an entry. */
    public static final int ANY = -1;

    private static final ArrayList<FormatLookup> entries = new ArrayList<>();

    public int icType = ANY;
    public int imageId = ANY;
    public int subType = ANY;
    /** Bit of the sub file in its bank; ANY when the entry is not chosen by bank. */
    public int bankBit = ANY;
    public int formatCode;
    public String name;
    public int config;

    public static void register(FormatLookup entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    private static FormatLookup find(int icType, int imageId, int subType) {
        synchronized (entries) {
            for (FormatLookup entry : entries) {
                if (matches(entry.icType, icType) && matches(entry.imageId, imageId) && matches(entry.subType, subType)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private static boolean matches(int field, int value) {
        return field == ANY || value == ANY || field == value;
    }

    public static FormatLookup findByType(int icType, int subType) {
        return find(icType, ANY, subType);
    }

    public static FormatLookup findByImage(int icType, int imageId) {
        return find(icType, imageId, ANY);
    }

    public static FormatLookup findByTypeAndImage(int icType, int imageId, int subType) {
        return find(icType, imageId, subType);
    }

    public static FormatLookup fromBank(int icType, int bankBit) {
        FormatLookup selector = new FormatLookup();
        selector.icType = icType;
        selector.bankBit = bankBit;
        return selector;
    }

    public static FormatLookup fromBinId(int icType, int binId, int bankBit) {
        FormatLookup selector = fromBank(icType, bankBit);
        selector.imageId = binId;
        return selector;
    }

    public static FormatLookup fromImageId(int icType, int imageId) {
        FormatLookup selector = new FormatLookup();
        selector.icType = icType;
        selector.imageId = imageId;
        return selector;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FormatLookup{icType=0x%02X, imageId=0x%04X, subType=%d, bankBit=%d, format=%d, name=%s, config=0x%04X}",
                icType, imageId, subType, bankBit, formatCode, name, config);
    }
}
