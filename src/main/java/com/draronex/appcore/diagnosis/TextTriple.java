/*
 * Holds a name, a value and its unit as strings.
 */
package com.draronex.appcore.diagnosis;

public final class TextTriple {
    public String name;
    public String value;
    public String unit;
}
