package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * One page of a search: the rows of the page, its index and size, and the total number of rows
 * that match.
 */
public class SearchResult implements Serializable {
    private Object data;
    private int pageIndex;
    private int pageSize;
    private int total;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
