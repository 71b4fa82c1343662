package app.datastream;

import androidx.collection.SparseArrayCompat;

/**
 * Holds a mapping of item view types to 'delegates'
 */
public final class ItemDelegateMap {
    /**
     * An array used for view type ->
     * {@link DataStreamItemDelegate}
     * mapping.
     */
    public final SparseArrayCompat delegates = new SparseArrayCompat<>();
}
