/*
 * Abstract Iterable base carrying Kotlin's read-only KMappedMarker.
 */
package app.util;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class IntIterable implements Iterable, KMappedMarker {
}
