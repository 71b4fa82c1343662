/*
 * Page display modes. showZoom passes SHOW_ZOOM when it switches pages.
 */
package app.chart.config;

public enum ShowMode {
    SHOW_DEFAULT,
    SHOW_SELECT,
    SHOW_LINE,
    SHOW_ZOOM,
    SHOW_PREV;
}
