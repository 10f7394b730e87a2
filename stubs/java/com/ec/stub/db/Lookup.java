package com.ec.stub.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Part of the database stand-in: the single-value queries and updates that the package functions are
 * made of.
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

    /** Runs an insert, update or merge with the values bound, and gives its update count. */
    static int update(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            bind(pstmt, values);
            return pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    private static void bind(PreparedStatement pstmt, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            pstmt.setObject(i + 1, values[i]);
        }
    }

    private static Object object(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            bind(pstmt, values);
            ResultSet rs = pstmt.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            pstmt.close();
        }
    }
}
