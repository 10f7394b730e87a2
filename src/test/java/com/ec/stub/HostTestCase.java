package com.ec.stub;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runs jobs as the README run command does, on rows the test puts in the stand-in database.
 */
public abstract class HostTestCase {

    protected static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Runner.run(args, new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    /** Runs one statement with the values bound to its parameters. */
    protected static void sql(String statement, Object... values) throws Exception {
        Connection conn = ConnectionFactory.getConnection();
        try {
            prepare(conn, statement, values).execute();
        } finally {
            conn.close();
        }
    }

    /** The first column of the first row of a query, or null when it gives no row. */
    protected static String query(String sql, Object... values) throws Exception {
        Connection conn = ConnectionFactory.getConnection();
        try {
            ResultSet rs = prepare(conn, sql, values).executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws Exception {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            pstmt.setObject(i + 1, values[i]);
        }
        return pstmt;
    }

    /** Inserts one row, the values in the table's column order. */
    protected static void insert(String table, Object... values) throws Exception {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        sql("insert into " + table + " values (" + marks + ")", values);
    }

    /** Writes a document to a temporary file and gives its path. */
    protected static String xml(String text) throws Exception {
        File file = File.createTempFile("doc", ".xml");
        file.deleteOnExit();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        writer.write(text);
        writer.close();
        return file.getPath();
    }
}
