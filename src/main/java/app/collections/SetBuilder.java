/*
 * Implements a set whose elements are stored as the keys of a MapBuilder and that can be frozen
 * with build. While it is being built, add, remove and the bulk operations edit the backing map.
 * build finalises that map and hands back either this set or, when empty, the shared EMPTY
 * instance. Java serialization is allowed only after the backing map is read-only, and it goes
 * through a SerializedSet replacement.
 */
package app.collections;

import app.checks.NullChecks;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.AbstractMutableSet;

public final class SetBuilder extends AbstractMutableSet implements Serializable {

    /**
     * Shared empty set over MapBuilder.EMPTY, returned by build whenever the built set has no
     * elements.
     */
    public static final SetBuilder EMPTY;

    static {
        MapBuilder emptyMap = MapBuilder.EMPTY;
        EMPTY = new SetBuilder(emptyMap);
    }

    private final MapBuilder backing;

    public SetBuilder(MapBuilder backing) {
        NullChecks.checkParameterNotNull(backing, "backing");
        this.backing = backing;
    }

    /**
     * Java serialization calls this in place of writing the object itself; a set whose backing map
     * is not yet read-only is rejected with NotSerializableException.
     */
    private Object writeReplace() throws NotSerializableException {
        if (!backing.isReadOnly()) {
            throw new NotSerializableException("The set cannot be serialized while it is being built.");
        }
        return new SerializedSet(1, this);
    }

    @Override
    public final int getSize() {
        return backing.size();
    }

    public final boolean add(Object element) {
        int _indexOfKey = backing.addKey(element);
        return _indexOfKey >= 0;
    }

    public final boolean addAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        // Checked before the inherited loop so a read-only backing map fails up front, even for an
        // empty argument.
        backing.checkIsMutable();
        return super.addAll(elements);
    }

    public SetBuilder() {
        this(new MapBuilder());
    }

    public final SetBuilder build() {
        // backing.build() runs before the size check, so an empty builder's map is finalised too,
        // even though EMPTY is returned in its place.
        backing.build();
        if (backing.size() > 0) {
            return this;
        }
        SetBuilder EMPTY = SetBuilder.EMPTY;
        return EMPTY;
    }

    public final void clear() {
        backing.clear();
    }

    public final boolean contains(Object element) {
        return backing.containsKey(element);
    }

    public final boolean isEmpty() {
        return backing.isEmpty();
    }

    public final Iterator iterator() {
        MapBuilder backing = this.backing;
        return new BuilderIterator(backing, 1);
    }

    public final boolean remove(Object element) {
        MapBuilder backing = this.backing;
        backing.checkIsMutable();
        int _indexOfKey = backing.findKey(element);
        if (_indexOfKey < 0) {
            _indexOfKey = -1;
        } else {
            backing.removeKeyAt(_indexOfKey);
        }
        return _indexOfKey >= 0;
    }

    public final boolean removeAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    public final boolean retainAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
