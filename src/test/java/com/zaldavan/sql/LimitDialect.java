package com.zaldavan.sql;

import com.zaldavan.sql.dialect.Dialect;

/** A caller's Dialect: MariaDB's LIMIT and OFFSET. */
public class LimitDialect implements Dialect {
    public boolean supportsLimit() {
        return true;
    }

    public String getLimitString(String sql, int offset, int limit) {
        return sql + " LIMIT " + limit + " OFFSET " + offset;
    }
}
