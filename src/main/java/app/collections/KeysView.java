/*
 * Exposes the keys of a MapBuilder as a live set. Reads, clears and removals go straight to the
 * backing map, so changes show up in both. Adding is refused because a key cannot enter the map
 * without a value.
 */
package app.collections;

import app.checks.NullChecks;

import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.AbstractMutableSet;

public final class KeysView extends AbstractMutableSet {

    public final MapBuilder backing;

    public KeysView(MapBuilder backing) {
        NullChecks.checkParameterNotNull(backing, "backing");
        this.backing = backing;
    }

    @Override
    public final int getSize() {
        return backing.size();
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        backing.clear();
    }

    @Override
    public final boolean contains(Object element) {
        return backing.containsKey(element);
    }

    @Override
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
        // A negative index means the key is absent; otherwise its whole entry, value included,
        // leaves the map.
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
        // The mutability check runs first, so a read-only backing map is rejected even when no
        // element would match and the inherited loop would change nothing.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    public final boolean retainAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
