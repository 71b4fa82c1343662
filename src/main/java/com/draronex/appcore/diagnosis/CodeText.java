/*
 * Pairs a nullable integer code with its display text.
 */
package com.draronex.appcore.diagnosis;

public class CodeText {
    public Integer code;
    public String text;
}
