/*
 * Plain holder for a text, a label and start and end times.
 */
package com.draronex.appcore.zoo;

public final class Record
{
    public String text;
    public String label;
    public long startTime;
    public long endTime;
}
