package uuidutil;

import android.os.ParcelUuid;

import java.util.UUID;

public final class UuidUtil {
    private UuidUtil() {
    }

    /**
     * The entry of uuids equal to uuid, or null.
     */
    public static ParcelUuid findUuid(ParcelUuid[] uuids, UUID uuid) {
        if (uuids == null || uuid == null) {
            return null;
        }
        for (ParcelUuid candidate : uuids) {
            if (candidate != null && uuid.equals(candidate.getUuid())) {
                return candidate;
            }
        }
        return null;
    }
}
