/*
 * Wraps a JDBC connection in dynamic proxies so that the statements and result sets it creates
 * stay wrapped, and Blob values come back as oracle.sql.BLOB.
 */
package com.ec.stub.db;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import oracle.sql.BLOB;

/**
 * Part of the database stand-in: wraps an H2 connection so that it behaves as the Oracle driver
 * does where the code relies on it. ResultSet.getBlob gives an oracle.sql.BLOB, and a
 * CallableStatement OUT parameter of Oracle's ref cursor type (-10) gives the called function's
 * rows as a ResultSet through getObject.
 */
public class OracleDriverBehaviour implements InvocationHandler {
    private static final int ORACLE_CURSOR = -10;

    private final Object target;
    private int cursorIndex = -1;

    private OracleDriverBehaviour(Object target) {
        this.target = target;
    }

    public static Connection wrap(Connection conn) {
        return (Connection) proxy(conn, Connection.class);
    }

    private static Object proxy(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriverBehaviour.class.getClassLoader(), new Class<?>[] {type},
                new OracleDriverBehaviour(target));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (target instanceof CallableStatement && name.equals("registerOutParameter")
                && ((Integer) args[1]).intValue() == ORACLE_CURSOR) {
            cursorIndex = ((Integer) args[0]).intValue();
            ((CallableStatement) target).setNull(cursorIndex, Types.VARCHAR);
            return null;
        }
        if (target instanceof CallableStatement && name.equals("getObject") && args.length == 1
                && args[0].equals(Integer.valueOf(cursorIndex))) {
            return proxy(((Statement) target).getResultSet(), ResultSet.class);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result instanceof Blob) {
            Blob blob = (Blob) result;
            return new StubBlob(blob.getBytes(1, (int) blob.length()));
        }
        if (result instanceof Statement || result instanceof ResultSet) {
            return proxy(result, method.getReturnType());
        }
        return result;
    }

    /**
     * An oracle.sql.BLOB over bytes already read.
     */
    static class StubBlob extends BLOB {
        private final byte[] bytes;

        StubBlob(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Unlike the Oracle driver's BLOB, which streams from the database, this returns the bytes
         * copied when the value was read.
         */
        public InputStream getBinaryStream() {
            return new ByteArrayInputStream(bytes);
        }

        public long length() {
            return bytes.length;
        }
    }
}
