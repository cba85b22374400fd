// Stand-in for LiteOrm's QueryBuilder (com.litesuits.orm.db.assit): the query of one saved class,
// newest-first order and a row window, as the app builds it.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {
    private final Class<T> entity;
    private String orderBy;
    private String limit;

    public QueryBuilder(Class<T> entity) {
        this.entity = entity;
    }

    /** column: a column name (an identifier of the caller, not a value). */
    public QueryBuilder<T> appendOrderDescBy(String column) {
        orderBy = column + " DESC";
        return this;
    }

    public QueryBuilder<T> limit(int start, int length) {
        limit = start + "," + length;
        return this;
    }

    public Class<T> getQueryClass() {
        return entity;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getLimit() {
        return limit;
    }
}
