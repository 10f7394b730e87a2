/*
 * Shows, hides and fills in the nomination cycle fields of a screen, depending on the
 * NOMINATION_CYCLE argument. When the argument is "true", the cycle code and name come from the
 * request's RetrieveArgs. If no code was sent, they come instead from getCurrentCycle, which asks
 * the database for the cycle current at the object's DATE or FROMDATE value; in that case the
 * cycle popup is also made visible and required. The code and name found are written as datavalue
 * attributes on the object's NOM_CYCLE_CODE and NOM_CYCLE_POPUP properties. When the argument is
 * "false", the popup is hidden and neither field is required.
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
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Shows or hides the nomination cycle properties and fills in the current nomination cycle.
 */

public class NominationCycleTransformer implements IDocumentTransformer {
	
	private Logger log = Logger.getLogger(NominationCycleTransformer.class);
    
    private static final String NOMINATION_CYCLE =  "NOMINATION_CYCLE";
    private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
    private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");
    
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        
        String nomCycle = (String)args.get(NOMINATION_CYCLE);
        String date = null;
        
        // A missing or empty flag counts as false, so the popup is hidden by default; any value
        // other than true or false, compared without regard to case, leaves the document
        // untouched.
        if(nomCycle == null || nomCycle.equals("")){
            log.info("Nomination Cycle is empty. Defaulting to false");
            nomCycle = "false";
        }
        
        Element classElement = (Element) classXPath.selectSingleNode(data);

        if(nomCycle.equalsIgnoreCase("true")){
            log.info("Nomination Cycle is turned ON");
            
            List<String> values = null; 
            Element objectElement = (Element) objectXPath.selectSingleNode(data);            		
        	// Fetched before the branch because both the request path and the database path write
        	// into it below.
        	Element codeValue = (Element) objectElement.selectSingleNode("property[@name='NOM_CYCLE_CODE']");
            
            String nomCode = viewEvent.getParameter("RetrieveArgs.NOM_CYCLE_CODE");
            String nomName = viewEvent.getParameter("RetrieveArgs.NOM_CYCLE_POPUP");
            if (log.isDebugEnabled()) {
                log.debug("Nomination cycle stored on session: " + nomCode + ", " + nomName);
            }
            // A code that is empty or is the literal text "null" counts as absent, and the name is
            // then ignored too; otherwise the name is taken as sent, even when it is null.
            if (nomCode != null && !nomCode.equals("") && !nomCode.equals("null")) {
                values = new ArrayList<String>(); 
                values.add(nomCode);
                values.add(nomName);  
            } else {
                // With no code from the request the user has to pick a cycle, so the popup becomes
                // visible and required while the code property is marked not required.
                Element propNomCycle = (Element) classElement.selectSingleNode("property[@name='NOM_CYCLE_POPUP']");
            	propNomCycle.addAttribute("viewhidden", "false");
            	propNomCycle.addAttribute("datarequired", "true");
            	log.info(propNomCycle);
                
            	propNomCycle = (Element) classElement.selectSingleNode("property[@name='NOM_CYCLE_CODE']");
            	propNomCycle.addAttribute("datarequired", "false");           
                
            	Element dateValue = (Element) objectElement.selectSingleNode("property[@name='DATE']");
                Element dateValue2 = (Element) objectElement.selectSingleNode("property[@name='FROMDATE']");
                
                // DATE takes precedence over FROMDATE; if neither exists, date stays null and is
                // still passed to the query.
                if (dateValue != null) {
                	date = dateValue.attributeValue("datavalue");
                } else if (dateValue2 != null) {
                	date = dateValue2.attributeValue("datavalue");
                } else {
                    log.info("Navigator does not contain a Date field or a Fromdate:Todate");
                }
                
                try{
                    values = getCurrentCycle(date);                	 
                } catch (SQLException e){
                    throw new TransformerException("Error getting code value", e);
                } catch (NamingException e){
                    throw new TransformerException("Error getting code value", e);
                }
            }  
            // An empty list means the query returned no row; otherwise the first element is the
            // code and the second is the name.
            if(values == null || values.size()<1) {
                log.info("Nomination Cycle is empty");                       
            } else {
            	codeValue.addAttribute("datavalue", values.get(0));
            	codeValue = (Element) objectElement.selectSingleNode("property[@name='NOM_CYCLE_POPUP']");
            	codeValue.addAttribute("datavalue", values.get(1));
            }            
        } else if (nomCycle.equalsIgnoreCase("false")){
            log.info("Nomination Cycle is turned OFF");
            Element propNomCycle = (Element) classElement.selectSingleNode("property[@name='NOM_CYCLE_POPUP']");
        	propNomCycle.addAttribute("viewhidden", "true");
        	propNomCycle.addAttribute("datarequired", "false");
        	propNomCycle = (Element) classElement.selectSingleNode("property[@name='NOM_CYCLE_CODE']");
        	propNomCycle.addAttribute("datarequired", "false");
        }
        return data;
    }
    
    private List<String> getCurrentCycle(String date) throws SQLException , NamingException {
        // Calls getCurrentNomCycle twice with the same date: once for the code and once nested
        // inside the name lookup, so both binds receive the same value.
        String sql = "select ue_nomination_cycle.getCurrentNomCycle(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')) code, ec_nomination_cycle.name(ue_nomination_cycle.getCurrentNomCycle(to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))) name from dual";
        List<String> values = new ArrayList<String>();
        PreparedStatement pstmt = null;        
        Connection conn = null;
        ResultSet rs = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("current sql: " + sql + ", date: " + date);
            }
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, date);
            pstmt.setString(2, date);
            rs = pstmt.executeQuery();
             // A query against dual yields a single row, so the list normally holds two entries,
             // code then name, each of which may be null; it is empty only if no row arrives.
             if (rs.next()) {
            	values.add(rs.getString(1));
                values.add(rs.getString(2));
            }
         } catch(SQLException e) {
             log.error("sql failed: "+sql, e);
             throw e;
         } catch(NamingException e) {
             throw e;
         } finally {
             ConnectionFactory.cleanUp(conn, pstmt, rs);
         }
         
        return values;
    }
}
