/*
 * Holds one parsed CSV row: its name, unit and point series. The CSV parsers set name, unit and
 * xPoints, but not currentCompareIndex or viewId.
 */
package com.draronex.appcore.recyclerview.csv;

import app.chart.config.DataPoint;

import java.util.List;

public class CsvItemBean {
    public String name;
    public String unit;
    public int currentCompareIndex;
    public int viewId;
    public List<DataPoint> xPoints;
    @Override
    public String toString() {
        return "CsvItemBean{" +
                "name='" + name + '\'' +
                ", unit='" + unit + '\'' +
                ", currentCompareIndex=" + currentCompareIndex +
                ", viewId=" + viewId +
                ", xPoints=" + xPoints +
                '}';
    }
}
