// Stand-in for LitePal 1.x org.litepal.crud.ClusterQuery: where(...).order().limit().offset().find() chains.
package org.litepal.crud;

import java.util.List;

/**
 * Offers only order, limit, offset and find; LitePal's select, count and aggregates are absent.
 */
public class ClusterQuery {

    private final String mWhere;

    private final String[] mArgs;

    private String mOrderBy;

    private String mLimit;

    private String mOffset;

    ClusterQuery(String where, String[] args) {
        mWhere = where;
        mArgs = args;
    }

    public ClusterQuery order(String column) {
        mOrderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        mLimit = String.valueOf(value);
        return this;
    }

    public ClusterQuery offset(int value) {
        mOffset = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String limit = mLimit;
        if (mOffset != null && mLimit != null) {
            limit = mOffset + "," + mLimit;
        }
        return DataSupport.query(modelClass, mWhere, mArgs, mOrderBy, limit);
    }
}
