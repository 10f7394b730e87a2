package com.ec.eccore.util.sql;

import com.ec.stub.db.OracleDriverBehaviour;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.h2.tools.RunScript;

/**
 * Stand-in for the host framework's connection pool. It opens the H2 database named by the
 * setting ec.db.url (an in-memory database in Oracle mode by default). On the first connection to
 * a new database it runs the stand-in schema (stub-schema.sql), then the data script named by the
 * setting ec.db.data, if any.
 */
public class ConnectionFactory {
    private static final String DEFAULT_URL = "jdbc:h2:mem:ec;MODE=Oracle;DB_CLOSE_DELAY=-1";

    public static Connection getConnection() throws SQLException, NamingException {
        String url = System.getProperty("ec.db.url", DEFAULT_URL);
        Connection conn = DriverManager.getConnection(url, "sa", "");
        initialise(conn);
        return OracleDriverBehaviour.wrap(conn);
    }

    /**
     * Every system name maps to the one stand-in database.
     */
    public static Connection getConnection(String systemName) throws SQLException, NamingException {
        return getConnection();
    }

    private static synchronized void initialise(Connection conn) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(
                "select count(*) from information_schema.tables where table_name = 'CLASS_ATTRIBUTE'");
        ResultSet rs = pstmt.executeQuery();
        rs.next();
        boolean exists = rs.getInt(1) > 0;
        cleanUp(pstmt, rs);
        if (exists) {
            return;
        }
        try {
            runScript(conn, new InputStreamReader(ConnectionFactory.class.getResourceAsStream("/stub-schema.sql"), "UTF-8"));
            String data = System.getProperty("ec.db.data");
            if (data != null && data.length() > 0) {
                runScript(conn, new FileReader(data));
            }
        } catch (IOException e) {
            throw new SQLException("Reading a database script failed", e);
        }
    }

    private static void runScript(Connection conn, Reader reader) throws SQLException, IOException {
        try {
            RunScript.execute(conn, reader);
        } finally {
            reader.close();
        }
    }

    public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
        cleanUp(stmt, rs);
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
            // nothing to do
        }
    }

    public static void cleanUp(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException e) {
            // nothing to do
        }
        try {
            if (stmt != null) stmt.close();
        } catch (SQLException e) {
            // nothing to do
        }
    }
}
