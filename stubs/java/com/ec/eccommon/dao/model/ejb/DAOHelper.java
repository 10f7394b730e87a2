/*
 * Ids here join a class's key values with '$' in the sort_order of its class_attribute key rows,
 * for example 907$C1. Splitting keeps empty parts, and a wrong part count or a class with no keys
 * raises DAOException.
 */
package com.ec.eccommon.dao.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host framework's object id helper. An object id is the class's key values
 * joined by '$' in key order; the keys come from the stand-in table class_attribute.
 */
public class DAOHelper {
    private static final String SEPARATOR = "$";

    public static String convertMapToID(String className, Map<String, String> values) throws DAOException {
        StringBuilder id = new StringBuilder();
        List<String> keys = getKeys(className);
        for (int i = 0; i < keys.size(); i++) {
            String value = values.get(keys.get(i));
            id.append(i == 0 ? "" : SEPARATOR).append(value == null ? "" : value);
        }
        return id.toString();
    }

    public static Map<String, String> convertIDToMap(String className, String id) throws DAOException {
        List<String> keys = getKeys(className);
        String[] values = id.split("\\$", -1);
        if (values.length != keys.size()) {
            throw new DAOException("Id " + id + " does not match the keys " + keys + " of " + className, null);
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < values.length; i++) {
            map.put(keys.get(i), values[i]);
        }
        return map;
    }

    public static String getKeyPropertyValueFromId(String className, String property, String id) throws DAOException {
        return convertIDToMap(className, id).get(property);
    }

    private static List<String> getKeys(String className) throws DAOException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> keys = new ArrayList<String>();
        try {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement("select attribute_name from class_attribute "
                    + "where class_name = ? and is_key = 'Y' order by sort_order");
            pstmt.setString(1, className);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
        } catch (Exception e) {
            throw new DAOException("Reading the keys of " + className + " failed", e);
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        if (keys.isEmpty()) {
            throw new DAOException("Class " + className + " has no key attributes", null);
        }
        return keys;
    }
}
