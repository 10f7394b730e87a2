/*
 * Annotates a matrix-style dom4j document with per-attribute presentation metadata read from the
 * contract template in the database. transform reads BREAK_ATTRIBUTE, OBJECT_ID and DIM_LABEL from
 * args. When a break prefix is given, it labels the DIM_CODE columns and scans the first class
 * element for properties whose names carry that prefix. For each of these it fetches data type,
 * format mask and unit through getAttributeSyntax and caches them by stripped name. It then walks
 * every object row, removes rows with an empty OBJECT_ID, and copies the cached metadata onto the
 * matching properties of the document it returns.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ContractAttributeMatrixTransformer implements IDocumentTransformer {
	private Logger log = Logger.getLogger(ContractAttributeMatrixTransformer.class);
	
	/**
	 * Holds the prefix for the current call; it is overwritten at the start of every transform and
	 * read by the rest of that call.
	 */
	private String breakAttribute = null;
	
	private static final String BREAK_ATTRIBUTE = "BREAK_ATTRIBUTE";
	private static final String OBJECT_ID = "OBJECT_ID";
	private static final String DIM_LABEL = "DIM_LABEL";
	
	
	/**
	 * Compiled once and shared; DIM_CODE and DIM_CODE_POPUP are column definitions under the class
	 * element, not row values.
	 */
	private static final XPath stringXPath = DocumentHelper.createXPath("/data/class/property[@name='DIM_CODE']");
	private static final XPath stringPopupXPath = DocumentHelper.createXPath("/data/class/property[@name='DIM_CODE_POPUP']");
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		breakAttribute = (String)args.get(BREAK_ATTRIBUTE);
		
		String objectId = (String)args.get(OBJECT_ID);
		String dim_label = (String)args.get(DIM_LABEL);
		
		/**
		 * Get references to interesting spots in the document
		 */
				
		Element stringElement = (Element)stringXPath.selectSingleNode(data);
		Element stringPopupElement = (Element)stringPopupXPath.selectSingleNode(data);
		Map<String, Map<String, String>> fullData = new HashMap<String, Map<String, String>>();
		
		if(log.isInfoEnabled()) {
			log.info("Arguments to the ContractAttributeMatrixTransformer. BREAK_ATTRIBUTE = " + breakAttribute);			
		}
		
		// A null or empty prefix skips all annotation, and the document is returned as received.
		if(breakAttribute != null && !breakAttribute.equals("")) {				
			stringElement.addAttribute("viewlabel", dim_label);
			stringPopupElement.addAttribute("viewlabel", dim_label);
			
			// Get all the "properties", which represent flattened attributes
			Iterator<Element> classIterator = classXPath.selectNodes(data).iterator();
			// Only the first class element is scanned, since its properties define the columns for
			// every row.
			if (classIterator.hasNext()) {
				Element classElement = classIterator.next();
				Iterator<Element> propertyIteratory = classElement.elementIterator("property");
				
				while (propertyIteratory.hasNext()) {
					Element propertyElement = propertyIteratory.next();
					String name = propertyElement.attributeValue("name");
					
					Map<String, String> syntax = null;
					String attributeName = null;
					
					if (name.startsWith(breakAttribute)) {
						// With BREAK_ATTRIBUTE "ATTR", the property "ATTR_PRICE" gives the key
						// "PRICE"; replace removes every occurrence of the prefix plus underscore,
						// not only the leading one.
						attributeName = name.replace(breakAttribute + "_", "");
						try {
							// This runs one database query per prefixed column, so the cost grows
							// with the number of columns, not rows.
							syntax = getAttributeSyntax(objectId, attributeName);
						}
						catch (Exception e) {
							log.error("Error retreiving attribute presentation syntax from contract template", e);
							throw new TransformerException("Error retreiving attribute presentation syntax from contract template", e);
						}
					}
					// getAttributeSyntax never returns null; a column with no template row is
					// cached as an empty map, so later lookups for it yield null values and add no
					// attributes.
					if (syntax != null) {
						fullData.put(attributeName, syntax);
					}
				}
			}
			
			
			// Apply the attribute syntax to each object's properties, dropping objects with an empty or missing OBJECT_ID
			Iterator<Element> objectIterator = objectXPath.selectNodes(data).iterator();
			while(objectIterator.hasNext()) {
				Element objectElement = objectIterator.next();
				Iterator<Element> propertyIteratory = objectElement.elementIterator("property");
				
				while (propertyIteratory.hasNext()) {
					Element propertyElement = propertyIteratory.next();
					String name = propertyElement.attributeValue("name");
					String value = propertyElement.attributeValue("datavalue");
					
					String attributeName = null;
					String dataType = null;
					String formatMask = null;
					String UOM = null;
					
					// Rows whose OBJECT_ID is missing or empty are removed from the document
					// before any of their later properties are annotated.
					if (name.equalsIgnoreCase(OBJECT_ID) && (value == null || value.equalsIgnoreCase(""))) {
						objectElement.detach();
						continue;
					}
					if(name.startsWith(breakAttribute)) {
						// This strips the prefix the same way as the class scan, so the key
						// matches the one cached in fullData.
						attributeName = name.replace(breakAttribute + "_", "");
						dataType = fullData.get(attributeName).get("DATA_TYPE");
						formatMask = fullData.get(attributeName).get("FORMAT_MASK");
						UOM = fullData.get(attributeName).get("UOM");
						
						if (dataType != null && !dataType.equals("")) {
							propertyElement.addAttribute("datatype", dataType);
						}					
						// An empty BOOLEAN cell is given the value "N", so a checkbox shows
						// unchecked rather than blank.
						if ("BOOLEAN".equals(dataType)) {
							if( value == null || value.equals("")) {
								propertyElement.addAttribute("datavalue", "N");
							}
						}
						if (formatMask != null && !formatMask.equals("")) {
							propertyElement.addAttribute("viewformatmask", formatMask);
						}
						if (UOM != null && !UOM.equals("")) {
							propertyElement.addAttribute("dataunit", UOM);
						}
					}
				}
			}
		}
		else {
			log.warn("Missing value for BREAK_ATTRIBUTE. Returning document data as received");
		}
		return data;
	}
	
	/**
	 * Joins the template attribute to the contract through their shared template code and binds
	 * the attribute name and object id. It reads only the first row and returns an empty map when
	 * none matches; any stored value may be null.
	 */
	private Map<String, String> getAttributeSyntax(String objectId, String attributeName) throws SQLException, NamingException {
		HashMap<String, String> syntax = new HashMap<String, String>();
		
		String sql = "select a.data_type, a.uom, ec_prosty_codes.CODE_TEXT(a.FORMAT_MASK, 'CNTR_FORMAT_MASK' ) format_mask from cntr_template_attribute a, contract c where c.template_code = a.template_code and a.attribute_name = ? and c.object_id = ?";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			if(log.isDebugEnabled()) {
				log.debug("attribute sql: " + sql + ", object id: " + objectId + ", attribute name: " + attributeName);
			}
			
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, attributeName);
			pstmt.setString(2, objectId);
			rs = pstmt.executeQuery();
			
			if(rs.next()) {
				syntax.put("DATA_TYPE", rs.getString("DATA_TYPE"));
				syntax.put("FORMAT_MASK", rs.getString("FORMAT_MASK"));
				syntax.put("UOM", rs.getString("UOM"));				
			}
		}
		catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		}
		catch (NamingException e) {
			throw e;
		}
		finally {
			// Runs on success and on failure, so the connection is released even when the query
			// throws.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return syntax;
	}
}
