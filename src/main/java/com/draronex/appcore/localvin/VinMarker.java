/*
 * Declares no members, so it serves only as a type tag.
 */
package com.draronex.appcore.localvin;

public interface VinMarker {
}
