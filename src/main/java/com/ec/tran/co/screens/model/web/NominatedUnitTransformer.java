/*
 * Puts a unit of measure into the labels of chosen screen columns for a storage or facility. It
 * reads the object ID and up to three semicolon-separated column lists from the transformer
 * arguments. It looks up the nominated unit through a database function: once with only the object
 * ID, and with an extra argument of "1" or "2" for the second and third lists. Each unit code is
 * turned into a label through a static cache backed by the unit table and wrapped in square
 * brackets. The label is then written as viewlabeluom on the matching class property definitions.
 * All lookups finish before any update, so a failed lookup leaves the document unchanged.
 */
package com.ec.tran.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class NominatedUnitTransformer implements IDocumentTransformer {

    private static Logger log = Logger.getLogger(NominatedUnitTransformer.class);

    private static final String STORAGEID = "STORAGE_ID";
    private static final String FCTYID = "FCTY_ID";
    private static final String ATTRIBUTES = "ATTRIBUTES";
    private static final String ATTRIBUTES2 = "ATTRIBUTES2";
    private static final String ATTRIBUTES3 = "ATTRIBUTES3";

    /**
     * Absolute path to the class definition whose property elements carry the labels.
     */
    private static final XPath classXPath = DocumentHelper.createXPath("/data/class");

    /**
     * Caches the label for the specified unit code. This assumes that the same units are being used throughout the project
     */
    private static Map<String, String> unitLabelMap = new ConcurrentHashMap<String, String>();

    @Override
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

        // Column lists come as semicolon-separated property names, for example "QTY;VOL".
        String storageId = (String) args.get(STORAGEID);
        String fctyId = (String) args.get(FCTYID);
        String attributes = (String) args.get(ATTRIBUTES);
        String attributes2 = (String) args.get(ATTRIBUTES2);
        String attributes3 = (String) args.get(ATTRIBUTES3);

        // A non-empty storage ID wins over the facility ID.
        String objectId = null;
        if ((storageId != null) && !storageId.equals("")) {
            objectId = storageId;
        } else if ((fctyId != null) && !fctyId.equals("")) {
            objectId = fctyId;
        }

        // With neither ID the document is returned untouched.
        if (objectId == null) {
            log.warn("Misses storage Id / facility class Id");
        } else {
            String unit = null;
            String unit2 = null;
            String unit3 = null;
            String unitLabel = null;
            String unitLabel2 = null;
            String unitLabel3 = null;

            try {
                // The first unit is always fetched; the second and third only when their column
                // lists are given.
                unit = getStorageUnit(objectId);
                unitLabel = translate(getUnitLabel(unit));
                if ((attributes2 != null) && !attributes2.equals("")) {
                    unit2 = getStorageUnit(objectId, "1");
                    unitLabel2 = translate(getUnitLabel(unit2));
                }
                if ((attributes3 != null) && !attributes3.equals("")) {
                    unit3 = getStorageUnit(objectId, "2");
                    unitLabel3 = translate(getUnitLabel(unit3));
                }

            } catch (Exception e) {
                // Any lookup failure, SQL or naming, aborts the transform before the document is
                // modified.
                throw new TransformerException("Error retreiving storage nominated (1/2/3) unit", e);
            }

            // The label is applied only when a unit code was found; an empty unit would give an
            // empty label.
            if ((unit != null) && !unit.equals("")) {
                updateUnit(data, unitLabel, attributes);
            } else {
                log.warn("Could not find a nominated unit on product measurement setup");
            }

            if ((unit2 != null) && !unit2.equals("")) {

                updateUnit(data, unitLabel2, attributes2);
            }

            if ((unit3 != null) && !unit3.equals("")) {

                updateUnit(data, unitLabel3, attributes3);
            }
        }

        // Return the modified xml.
        return data;
    }

    /**
     * Splits the list on semicolons, for example "QTY;VOL" into QTY and VOL, and sets the unit
     * label on class properties whose name matches one of them exactly; an existing viewlabeluom
     * is overwritten.
     */
    private void updateUnit(Document data, String unit, String attr) {
        ArrayList attributes = new ArrayList();
        StringTokenizer to = new StringTokenizer(attr, ";");
        while (to.hasMoreElements()) {
            attributes.add(to.nextElement());
        }
        log.debug(attributes);

        // Only the first class element under data is updated.
        Element classElement = (Element) classXPath.selectSingleNode(data);

        List properties = classElement.selectNodes("property");
        for (Iterator it = properties.iterator(); it.hasNext();) {
            Element property = (Element) it.next();
            String name = property.attributeValue("name");
            log.debug(name);

            if (attributes.contains(name)) {
                property.addAttribute("viewlabeluom", unit);
            }
        }
    }

    /**
     * Returns the nominated storage unit defined on product measurement setup, or <code>null</code> if no nomination unit was defined for the storage.
     */
    public static String getStorageUnit(String objectId) throws SQLException, NamingException {
        // Single-value call through dual; the result is null when the function returns null or no
        // row comes back.
        String sql = "select ecbp_storage_lift_nomination.getNomUnit(?) from dual";
        String unit = null;

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            if (log.isDebugEnabled()) {
                log.debug("unit sql: " + sql + ", object id: " + objectId);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, objectId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                unit = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            // Logged here and rethrown so that transform can wrap it.
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            // Closes the connection, statement and result set on both paths.
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }

        return unit;
    }

    public static String getStorageUnit(String objectId, String xtra_unit) throws SQLException, NamingException {
        // Same lookup with a second argument selecting an extra nominated unit; transform passes
        // "1" for the second and "2" for the third list.
        String sql = "select ecbp_storage_lift_nomination.getNomUnit(?,?) from dual";
        String unit = null;

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            if (log.isDebugEnabled()) {
                log.debug("unit sql: " + sql + ", object id: " + objectId);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, objectId);
            pstmt.setString(2, xtra_unit);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                unit = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("sql failed: " + sql, e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }

        return unit;
    }

    /**
     * Returns the label for the specified unit code
     */

    private String getUnitLabel(String unit) {
        // Returns "" for a null or empty unit; otherwise the result is never null, because a
        // missing label falls back to the unit code.
        String label = "";
        if ((unit != null) && !unit.equals("")) {
            // Cache hit skips the query entirely.
            label = unitLabelMap.get(unit);
            if (label == null) {
                String sql = "select label from ctrl_unit where unit = ?";
                Connection conn = null;
                PreparedStatement smt = null;
                ResultSet rs = null;

                try {
                    conn = ConnectionFactory.getConnection();
                    smt = conn.prepareStatement(sql);
                    smt.setString(1, unit);
                    rs = smt.executeQuery();
                    if (rs.next()) {
                        label = rs.getString(1);
                    }
                } catch (SQLException e) {
                    // Database errors are logged, not thrown, so the unit code itself is shown
                    // instead.
                    log.error("Error selecting unit", e);
                } catch (NamingException e) {
                    log.error("Error selecting unit", e);
                } finally {
                    ConnectionFactory.cleanUp(conn, smt, rs);
                }

                // A fallback is not cached, so the same unknown unit is queried again on every
                // call.
                if (label == null) {
                    log.warn("Could not find label for specified unit: " + unit);
                    label = unit;
                } else {
                    unitLabelMap.put(unit, label);
                    if (log.isDebugEnabled()) {
                        log.debug("Adding label for unit to cache '" + unit + "' -> '" + label + "'");
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Got label for unit from cache'" + unit + "' -> '" + label + "'");
                }
            }
        }
        return label;
    }

    private String translate(String text) {
        // Adds whichever bracket is missing, for example "kg" gives "[kg]" and "[kg" gives "[kg]";
        // an empty label stays empty.
        String label = text;

        if (!label.equals("") && !label.startsWith("[")) {
            label = "[" + label;
        }

        if (!label.equals("") && !label.endsWith("]")) {
            label = label + "]";
        }

        return label;
    }

}
