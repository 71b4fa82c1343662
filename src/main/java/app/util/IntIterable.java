package app.util;

import markers.MappedMarker;

/**
 * Abstract base with no members of its own.
 */
public abstract class IntIterable implements Iterable, MappedMarker {
}
