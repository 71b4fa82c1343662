/*
 * Declares no members; the upload handler casts a listener to DiagnosticEventBridge to report
 * results.
 */
package com.draronex.appcore.localvin;

public interface VinUploadListener {
}
