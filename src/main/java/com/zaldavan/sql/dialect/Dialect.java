/*
 * Lets each database say whether it pages in SQL, and how.
 */
package com.zaldavan.sql.dialect;

public interface Dialect {
    public boolean supportsLimit();

    public String getLimitString(String sql, int offset, int limit);
}
