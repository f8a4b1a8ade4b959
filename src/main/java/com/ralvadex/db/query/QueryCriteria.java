package com.ralvadex.db.query;

/**
 * The parts of one query, collected by the QueryHelper subclasses and read once by
 * {@link QueryHelper#query(android.content.Context, Class, QueryCriteria)}. The selection keeps
 * its "?" placeholders and the values travel separately in args, so they are bound, not
 * concatenated. Anything left unset reads as null and is left to the provider's default.
 */
public class QueryCriteria {

    private String selection;
    private String[] args;
    private String orderBy;
    /**
     * Ascending unless a caller asks otherwise, as SQL's ORDER BY is.
     */
    private boolean ascending = true;
    private Integer offset;
    private Integer limit;

    /**
     * No caller narrows the columns, so every column of the table is returned.
     *
     * @return always null
     */
    public String[] getProjection() {
        return null;
    }

    public String getSelection() {
        return selection;
    }

    /**
     * @param selection where clause with one "?" per entry of args, in the same order
     */
    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * @param orderBy a column name of the queried table, e.g. "created_at"
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * The sort order in SQL form: "created_at DESC" after setOrderBy("created_at") and
     * setAscending(false). Null when no column was set, whatever the direction.
     *
     * @return order by clause, or null
     */
    public String getOrderByString() {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        return orderBy.trim() + (ascending ? " ASC" : " DESC");
    }

    public Integer getOffset() {
        return offset;
    }

    /**
     * @param offset number of leading rows QueryHelper skips
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    /**
     * @param limit largest number of rows QueryHelper reads
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
}
