package com.draronex.diagnostic.framework;

/**
 * Marker interface: no methods, only a type to tag implementations.
 */
public interface ServiceTag {

}
