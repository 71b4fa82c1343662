/*
 * Exposes the values of a MapBuilder as a live collection that can shrink but not grow. Lookups,
 * clears and removals go to the backing map, and iteration walks it through a BuilderIterator, so
 * the view tracks the map's current entries.
 */
package app.collections;

import app.checks.NullChecks;
import app.markers.MutableCollectionMarker;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView extends AbstractCollection implements Collection, MutableCollectionMarker {

    public final MapBuilder backing;

    public ValuesView(MapBuilder backing) {
        NullChecks.checkParameterNotNull(backing, "backing");
        this.backing = backing;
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
        return backing.containsValue(element);
    }

    @Override
    public final boolean isEmpty() {
        return backing.isEmpty();
    }

    public final Iterator iterator() {
        MapBuilder backing = this.backing;
        return new BuilderIterator(backing, 2);
    }

    /**
     * Removes the entry at the index findValue returns, taking its key with it. With duplicate
     * values only that one entry goes, and the result tells whether a match was found.
     */
    public final boolean remove(Object element) {
        MapBuilder backing = this.backing;
        backing.checkIsMutable();
        int _indexOfValue = backing.findValue(element);
        boolean removed = false;
        if (_indexOfValue < 0) {
            removed = false;
        } else {
            backing.removeKeyAt(_indexOfValue);
            removed = true;
        }
        return removed;
    }

    public final boolean removeAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        // Checked up front so a read-only map fails even when no element matches and the inherited
        // loop would remove nothing.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    public final boolean retainAll(Collection elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.retainAll(elements);
    }

    public final int size() {
        return backing.size();
    }
}
