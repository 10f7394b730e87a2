/*
 * Adds daily total input, total output and imbalance columns to a nomination matrix whose rows are
 * days. transform reads the navigator date range, object, quantity column and cycle from the
 * request and declares three read-only numeric properties on the class element. It then calls
 * getTotals, which runs one query over every day in the range and returns the three figures keyed
 * by the day's timestamp text. Each object row whose DAYTIME value matches a key receives the
 * three values. With NOMPNT_ROW alignment, or with a mandatory parameter missing, the document is
 * returned unchanged.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Transforms Document by adding total nomination quantity properties
 * 
 */

public class NominationMatrixTotalsTransformer implements IDocumentTransformer {
    private Logger log = Logger.getLogger(NominationMatrixTotalsTransformer.class);
    private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
    private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");
    /**
     * Keys of the inner per-day map built by getTotals, not database column names; INVENTORY holds
     * the value that is shown as imbalance.
     */
    private static final String RECEIPT = "REC";
    private static final String DELIVERY = "DEL";
    private static final String INVENTORY = "INV";
    
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        String fromDate =  viewEvent.getParameter("RetrieveArgs.nav.FROMDATE");
        String toDate =  viewEvent.getParameter("RetrieveArgs.nav.TODATE");
        String navObjectId =  viewEvent.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID");
        String navNomCycle =  viewEvent.getParameter("RetrieveArgs.nav.NOM_CYCLE_CODE");
        // The nomination cycle is optional: it is not checked below and may reach the query as
        // null.
        String qtyCol =  viewEvent.getParameter("RetrieveArgs.QTY");
        
        // Alignment comes from the transformer args rather than the request; when it is absent,
        // rows are taken to be days.
        String alignment = (String)args.get("alignment");
        if (alignment == null) {
            alignment = "DAYTIME_ROW";
        }
        if (log.isDebugEnabled()) {
            log.debug("running totals transformer where fromdate: " + fromDate + ", toDate: " + toDate + ", navObjectId: " + navObjectId + ", qtyCol: " + qtyCol + ", nomCycle: " + navNomCycle + ", alignment: " + alignment);
        }
        
        // Totals are computed per day, so they are skipped when each row is a nomination point.
        if (alignment.equals("NOMPNT_ROW")) {
            log.debug("Will not draw totals when alignment = NOMPNT_ROW");
        } else if (fromDate != null && !fromDate.equals("") && toDate != null &&!toDate.equals("") && navObjectId != null && !navObjectId.equals("") && qtyCol != null && !qtyCol.equals("")) {
            // The three column definitions are added before the query runs, so they appear even
            // when no row gets a value or the query later throws.
            Element classElement = (Element) classXPath.selectSingleNode(data);
            Element  propEl = classElement.addElement("property");  
              propEl.addAttribute("name" , "TOT_REC_QTY");
              propEl.addAttribute("datatype" , "NUMBER");
              propEl.addAttribute("viewwidth" , "70");
              propEl.addAttribute("viewformatmask" , "###,###,##0.00");
              propEl.addAttribute("viewlabel" , "Total Input");
              propEl.addAttribute("vieweditable" , "false");
            propEl = classElement.addElement("property");  
              propEl.addAttribute("name" , "TOT_DEL_QTY");
              propEl.addAttribute("datatype" , "NUMBER");
              propEl.addAttribute("viewwidth" , "70");
              propEl.addAttribute("viewformatmask" , "###,###,##0.00");
              propEl.addAttribute("viewlabel" , "Total Output");
              propEl.addAttribute("vieweditable" , "false");
            propEl = classElement.addElement("property");  
              propEl.addAttribute("name" , "IMBALANCE_QTY");
              propEl.addAttribute("datatype" , "NUMBER");
              propEl.addAttribute("viewwidth" , "70");
              propEl.addAttribute("viewformatmask" , "###,###,##0.00");
              propEl.addAttribute("viewlabel" , "Imbalance");
              propEl.addAttribute("vieweditable" , "false");
            Map<String, Map<String, String>> totals = getTotals(fromDate, toDate, navObjectId, qtyCol, navNomCycle);
            List<Node> objects = objectXPath.selectNodes(data);
            Iterator<Node> i = objects.iterator();
            while(i.hasNext()) {
                Element objectEl = (Element)i.next();
                // The key is the row's DAYTIME datavalue as written. It must match the
                // 'YYYY-MM-DD"T"HH24:MI:SS' text produced by the query exactly for a total to be
                // found. A row with no total gets no total properties.
                String daytime =  ((Element)objectEl.selectSingleNode("property[@name='DAYTIME']")).attributeValue("datavalue");
                Map<String, String> values = totals.get(daytime);
                if (values == null) {
                    continue;
                }
                // Null figures arrive as empty strings, so a matched day always gets all three
                // properties, possibly with empty values.
                propEl = objectEl.addElement("property");
                  propEl.addAttribute("name", "TOT_REC_QTY");
                  propEl.addAttribute("datavalue", values.get(RECEIPT));
                propEl = objectEl.addElement("property");
                  propEl.addAttribute("name", "TOT_DEL_QTY");
                  propEl.addAttribute("datavalue", values.get(DELIVERY));
                propEl = objectEl.addElement("property");
                  propEl.addAttribute("name", "IMBALANCE_QTY");
                  propEl.addAttribute("datavalue", values.get(INVENTORY));
            }
        } else {
            log.warn("Missing value for one of the mandatory attributes");
        }
        return data;
    }

    
    /**
     * Returns one entry per system_days row from fromDate to toDate, with both ends included
     * because of between; any SQL or JNDI failure is rethrown as TransformerException.
     */
    private Map<String, Map<String, String>>  getTotals(String fromDate, String toDate, String navObjectId, String qtyCol, String navNomCycle) throws TransformerException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map<String, Map<String, String>> totals = new HashMap<String, Map<String, String>>();
        // Binds 1 to 9 repeat object id, quantity column and cycle for the receipt, delivery and
        // inventory functions, whose daytime argument is the table column and not a bind; binds 10
        // and 11 are the range. Adding a placeholder means renumbering every later bind.
        String sql = "select to_char(daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') daytime, ue_nomination.getMatrixReceipt(? , daytime, ?, ?) receipt, ue_nomination.getMatrixDelivery(? , daytime, ?, ?) delivery, ue_nomination.getMatrixInventory(? , daytime, ?, ?) inv from system_days where daytime between to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";  
        try {
            if (log.isDebugEnabled()) {
                log.debug("Sql used to get totals: " + sql);
            }
            conn = com.ec.eccore.util.sql.ConnectionFactory.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, navObjectId);
            ps.setString(2, qtyCol);
            ps.setString(3, navNomCycle);
            ps.setString(4, navObjectId);
            ps.setString(5, qtyCol);
            ps.setString(6, navNomCycle);
            ps.setString(7, navObjectId);
            ps.setString(8, qtyCol);
            ps.setString(9, navNomCycle);
            ps.setString(10, fromDate);
            ps.setString(11, toDate);
            rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> columnValue = new HashMap<String, String>();
                BigDecimal bigValue = rs.getBigDecimal("receipt");
                // A null figure is stored as an empty string so that every inner map holds all
                // three keys.
                String value = (bigValue == null) ? "" : bigValue.toString();
                columnValue.put(RECEIPT, value);
                bigValue = rs.getBigDecimal("delivery");
                value = (bigValue == null) ? "" : bigValue.toString();
                columnValue.put(DELIVERY, value);
                bigValue = rs.getBigDecimal("inv");
                value = (bigValue == null) ? "" : bigValue.toString();
                columnValue.put(INVENTORY, value);
                // A repeated day text would overwrite the earlier entry in the map.
                totals.put(rs.getString("daytime"), columnValue);
            }
        } catch (SQLException e) {
            throw new TransformerException("Error getting connection or running the following sql: " + sql, e);
           
        } catch (NamingException e) {
            throw new TransformerException("Error getting connection" , e);
        } finally {
           com.ec.eccore.util.sql.ConnectionFactory.cleanUp(conn, ps, rs);
        }
        return totals;
    }
}
