package com.ec.stub.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Part of the database stand-in: the single-value queries that the package functions are made of.
 */
class Lookup {

    /** The first column of the first row, or null when there is no row. */
    static String string(Connection conn, String sql, Object... values) throws SQLException {
        Object value = object(conn, sql, values);
        return value == null ? null : value.toString();
    }

    /** The first column of the first row as a number, 0 when there is no row or it is null. */
    static BigDecimal number(Connection conn, String sql, Object... values) throws SQLException {
        Object value = object(conn, sql, values);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static Object object(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            ResultSet rs = pstmt.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            pstmt.close();
        }
    }
}
