/*
 * Declares no methods; DiagnosticPackageUpdater implements it as a type marker.
 */
package com.draronex.appcore;

public interface PackageUpdateMarker {
}
