package org.welrafen.database.relation.database.bean;

import java.util.List;

/**
 * One page of results with the count of all matches.
 */
public class PageResult<T> {
    private Long count;
    private List<T> data;

    public PageResult(Long count, List<T> data) {
        this.count = count;
        this.data = data;
    }

    public Long getCount() {
        return count;
    }

    public List<T> getData() {
        return data;
    }
}
