/*
 * Two-valued enum naming the left or right side.
 */
package app.chart.config;

public enum Side {LEFT, RIGHT;}
