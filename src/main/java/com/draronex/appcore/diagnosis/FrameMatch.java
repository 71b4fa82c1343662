/*
 * Holds one frame located by a scan: its start offset, total size, and whether it is complete.
 */
package com.draronex.appcore.diagnosis;

public final class FrameMatch {
    public int startIndex;
    public int packetSize;
    public boolean found;
}
