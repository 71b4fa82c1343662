/*
 * A mutable holder through which a VINDatabase reference can be passed around and replaced.
 */
package com.draronex.appcore.localvin;

public final class VinDatabaseHolder {

    public VINDatabase database;
}
