/*
 * Looks up the unit of measure of a nomination point for a given contract, delivery point and
 * time, and writes it as a dataunit attribute on chosen property definitions of the class element.
 * transform reads the three keys and the ATTRIBUTES list from args. It then asks getNomPointUom
 * for the unit through a JDBC connection and passes a non-empty result to updateUnit, which edits
 * the document in place. If a key is missing or no unit is found, the document is returned
 * unchanged and a warning is logged.
 */
package com.ec.tran.gd.screens.model.web;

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

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Sets the nomination point unit as data unit on the configured class properties.
 */

public class NomPointUomTransformer implements IDocumentTransformer {
	
	private Logger log = Logger.getLogger(NomPointUomTransformer.class);
    private static final String CONTRACT_ID =  "CONTRACT_ID";
    private static final String DELIVERY_POINT_ID = "DELIVERY_POINT_ID";
    private static final String DAYTIME = "DAYTIME";
    private static final String ATTRIBUTES = "ATTRIBUTES";
    /**
     * Compiled once and shared by all instances; it selects the single class element whose
     * property children are the definitions updateUnit edits.
     */
    private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
    
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        String contractId = (String)args.get(CONTRACT_ID);
        String deliveryPointId = (String) args.get(DELIVERY_POINT_ID);
        String daytime = (String) args.get(DAYTIME); 
        // All three keys are needed because each one feeds a bind of the unit query; empty strings
        // pass this check and reach the query as they are.
        if (contractId != null && deliveryPointId != null && daytime != null) {
            String unit = null;
            try {
                unit = getNomPointUom(contractId , deliveryPointId , daytime);
            } catch(Exception e) {
                // Any failure in the lookup, SQL or JNDI, is wrapped so that the caller sees only
                // TransformerException.
                throw new TransformerException("Error retreiving nomination point unit", e);
            }
            log.debug("unit: " + unit);
            String attributes = (String)args.get(ATTRIBUTES);
            // A null unit means no version row matched; an empty unit is treated the same way, so
            // no dataunit is written.
            if (unit != null && !unit.equals("")) {
                if (log.isDebugEnabled()) {
                    log.debug("unit: " + unit);
                }
                updateUnit(data , unit , attributes);
            } else {
                log.warn("Could not find a unit on nomination point");
            }
        } else {
            log.warn("Misses contract id or delivery point id or daytime");
        }  
        return data;
    } 
    
    private void updateUnit (Document data , String unit ,  String attr) {
        ArrayList attributes = new ArrayList();
        // ATTRIBUTES is a list of property names separated by semicolons, e.g. "QTY;RATE" gives
        // QTY and RATE; the tokenizer skips empty tokens such as the one in "QTY;;RATE".
        StringTokenizer to = new StringTokenizer(attr, ";");
        while (to.hasMoreElements()) {
            attributes.add(to.nextElement());
        }
        log.debug(attributes);
        Element classElement = (Element) classXPath.selectSingleNode(data);
        List properties  = classElement.selectNodes("property");
        Iterator it = properties.iterator();
        while (it.hasNext()) {
            Element property = (Element) it.next();
            String name = property.attributeValue("name");
            log.debug(name);
            // Matching is exact and case sensitive on the name attribute; dom4j addAttribute
            // replaces an existing dataunit rather than adding a second one.
            if (attributes.contains(name)) {
                property.addAttribute("dataunit" , unit); 
            }
        }
    }
    
    private String getNomPointUom(String contractId , String deliveryPointId , String daytime) throws SQLException , NamingException {
        // Picks the version valid at daytime: it must start on or before daytime and end after it.
        // A missing end_date is replaced by daytime plus one day, so a version with no end date
        // always passes the second test.
        String sql = "select v.uom from nomination_point n, nompnt_version v "
            + "where n.contract_id = ? and n.delivery_point_id = ? and n.object_id = v.object_id and v.daytime <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
            + " and  nvl(v.end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')+1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ";
        String unit = null;
        PreparedStatement pstmt = null;        
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("unit sql: " + sql + ", contract id: "+ contractId + ", delpnt id: "  + deliveryPointId + ", daytime: " + daytime);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, contractId);
            pstmt.setString(2, deliveryPointId);
            // The same daytime string fills all three date binds; if it does not fit the
            // YYYY-MM-DD"T"HH24:MI:SS mask, to_date fails and the error surfaces as SQLException.
            pstmt.setString(3, daytime);
            pstmt.setString(4, daytime);
            pstmt.setString(5, daytime);
            rs = pstmt.executeQuery();
            // Only the first row is read; if several versions overlap, the row that wins depends
            // on the unordered query result.
            if (rs.next()) {
                unit = rs.getString(1);
            }
         } catch(SQLException e) {
             log.error("sql failed: "+sql, e);
             throw e;
         } catch(NamingException e) {
             throw e;
         } finally {
             // Runs on every path, so any of the three may still be null here if getConnection or
             // prepareStatement failed.
             ConnectionFactory.cleanUp(conn, pstmt, rs);
         }
        return unit;
    }
}
