/*
 * Works out key and sort column lists for nomination matrix screens from the screen class and the
 * row alignment. getTrendingUniqueKey calls the ue_Nomination.GETCLASSUNIQUEKEY procedure, reads
 * the cursor it returns and joins the first column of each row with colons, falling back to
 * OBJECT_ID. getMatrixSorting sorts by that key, separated by commas, when each row is a
 * nomination point, and by DAYTIME when each row is a day. getMatrixSumSorting picks the opposite
 * single column for each alignment.
 */
package com.ec.tran.gd.screens.model.web;

import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

/**
 * This class implements helper methods for Nomination API.
 */
public class NominationHelper {
    
    private static Logger log = Logger.getLogger(NominationHelper.class);
    
    /**
     * Example: a cursor yielding OBJECT_ID, DAYTIME and PRODUCT_ID gives "OBJECT_ID:PRODUCT_ID",
     * because a DAYTIME entry is always dropped.
     */
    public static String getTrendingUniqueKey(String className) throws SQLException, NamingException {
        if (className == null) {
            throw new NullPointerException("className is mandatory arg");
        }
        String uniqueKey = null;
        java.sql.Connection conn = null;
        java.sql.CallableStatement cstmt = null;
        java.sql.ResultSet rs = null;
        try {
            conn = com.ec.eccore.util.sql.ConnectionFactory.getConnection();
            cstmt = conn.prepareCall("{call ue_Nomination.GETCLASSUNIQUEKEY(?, ?)}");
            cstmt.setString(1, className);
            cstmt.registerOutParameter(2, OracleTypes.CURSOR);
            cstmt.execute();
            boolean doIt = true;
            // If the out parameter cannot be read as a result set, no rows are read and the
            // OBJECT_ID default applies.
            try {
                rs = (java.sql.ResultSet)cstmt.getObject(2);
            } catch (java.sql.SQLException e) {
                doIt = false;
            }
            if (doIt){
                while (rs.next()) {
                    String attribute = rs.getString(1);
                    if (!attribute.equals("DAYTIME")) {
                        if (uniqueKey == null) {
                            uniqueKey = rs.getString(1);
                        } else {
                            uniqueKey = uniqueKey + ":" + rs.getString(1);
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            // SQL errors inside the try are logged and swallowed here, so a failed call also
            // yields OBJECT_ID; a NamingException from getConnection is not caught and reaches the
            // caller.
            log.error("Error getting connection or call sql statement ue_Nomination.GETCLASSUNIQUEKEY", e);
        } finally {
            com.ec.eccore.util.sql.ConnectionFactory.cleanUp(conn, cstmt, rs);
        }
        // Also covers a cursor that held only DAYTIME or no rows at all.
        if (uniqueKey == null) {
            if (log.isDebugEnabled()) {
                log.debug("No trending keys specified for class:" + className + ". Defaulting to OBJECT_ID");    
            }
            uniqueKey = "OBJECT_ID";
        }
        if(log.isDebugEnabled()) {
            log.debug("Key returned from ue_Nomination.GETCLASSUNIQUEKEY() " + uniqueKey);
        }
        return uniqueKey;
        
    }
    
    public static String getMatrixSorting(String className, String alignment) throws SQLException, NamingException {
        if (className == null) {
            throw new NullPointerException("className is mandatory arg");
        }
        if (log.isDebugEnabled()) {
            log.debug("Finding matrix sorting when alignment = " + alignment);
        }
        String sortingCols = null;
        // A null alignment is treated like DAYTIME_ROW; any alignment that is neither value
        // returns null.
        if (alignment == null || alignment.equals("DAYTIME_ROW")) {
            sortingCols = "DAYTIME";
            if (log.isDebugEnabled()) {
                log.debug("Using DAYTIME sorting when alignment = " + alignment);
            }
        } else  if (alignment.equals("NOMPNT_ROW")) {
            sortingCols = getTrendingUniqueKey(className);
            // Colons become commas, e.g. "OBJECT_ID:PRODUCT_ID" becomes "OBJECT_ID,PRODUCT_ID";
            // the OBJECT_ID fallback passes through unchanged.
            sortingCols = sortingCols.replaceAll(":", ",");    
            if (log.isDebugEnabled()) {
                log.debug("Finding trending key when alignment = " + alignment + ": " + sortingCols);
            }
        }
        return sortingCols;
    }
    
    public static String getMatrixSumSorting(String className, String alignment) throws SQLException, NamingException {
        if (className == null) {
            throw new NullPointerException("className is mandatory arg");
        }
        if (log.isDebugEnabled()) {
            log.debug("Finding matrix sorting when alignment = " + alignment);
        }
        String sortingCols = null;
        // Mirror of getMatrixSorting: day rows sort by OBJECT_ID and nomination point rows by
        // DAYTIME, with no lookup of the trending key; null again counts as DAYTIME_ROW and
        // unknown alignments return null.
        if (alignment == null || alignment.equals("DAYTIME_ROW")) {
            sortingCols = "OBJECT_ID";
            if (log.isDebugEnabled()) {
                log.debug("Using OBJECT_ID sorting when alignment = " + alignment);
            }
        } else  if (alignment.equals("NOMPNT_ROW")) {
            sortingCols = "DAYTIME";
            if (log.isDebugEnabled()) {
                log.debug("Using DAYTIME sorting when alignment = " + alignment);
            }
        }
        return sortingCols;
    }

}
