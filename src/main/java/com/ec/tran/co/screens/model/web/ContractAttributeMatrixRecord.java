/*
 * Adds one grid row, as an "object" element, to a matrix screenlet's page document for each
 * attribute of the given dimension that the contract template marks EDIT or PROTECTED. transform
 * reads the retrieve args, calls getAllAttribute to query the template, and for each returned row
 * builds an object with one property per property of the grid class. Properties whose names it
 * knows are filled from the row or from DAYTIME, and all others stay blank. The document passed in
 * is changed in place and returned; with a null or empty object id it is returned untouched.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ContractAttributeMatrixRecord implements IDocumentTransformer{
	
	private static final Logger log = Logger.getLogger(ContractAttributeMatrixRecord.class);

	/**
	 * These keys are used twice: to read the retrieve args, and, for OBJECT_ID, DAYTIME and
	 * DIMENSION, to match property names of the grid class.
	 */
	private static final String OBJECT_ID = "OBJECT_ID";
	private static final String DAYTIME = "DAYTIME";
	private static final String DIMENSION = "DIMENSION";
	private static final String ACCESS_COLUMN = "ACCESS_COLUMN";

	/**
	 * Absolute paths into the page document: the data root, its existing object rows and its class
	 * definitions.
	 */
	private static final XPath dataObjectXPath = DocumentHelper.createXPath("/data/object");
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
	private static final XPath dataXPath = DocumentHelper.createXPath("/data");
	
	/**
	 * This transformer adds "object" elements into the page data of a contract attribute 
	 * maintenance screenlet with a matrix grid, one for every attribute of the given dimension 
	 * that has EDIT or PROTECTED access in the contract template.
	 * 
	 * Each "object" element uses the same class as the grid and gets one property for every 
	 * property of that class; the attribute is stored in the ATTRIBUTE_ID property.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)	throws TransformerException {
		
		String objectId = (String) args.get(OBJECT_ID);
		String daytime = (String) args.get(DAYTIME);
		String dimension = (String) args.get(DIMENSION);
		String accessColumn = (String) args.get(ACCESS_COLUMN);

		HashMap<String,String> attribute = new HashMap<String,String>();
		List<HashMap> syntax = new ArrayList<HashMap>();
		
		String attributeName = null; 
		String label = null;
		Integer sortOrder = null;
		String dimType = null;
		String attrType = null;
		String attrSyntax = null;
		String tranCode = null;
		String saleCode = null;
		String revnCode = null;
		
		// The class name is read before the object id check, so a /data/class element must exist
		// even when the id is missing; the first class found names every new object.
		String className = ((Element) classXPath.selectSingleNode(data)).attributeValue("name");
		Iterator<Element> dataIt = dataXPath.selectNodes(data).iterator();
		Iterator<Element> classIt = classXPath.selectNodes(data).iterator();
		Iterator<Element> objectDataIt = dataObjectXPath.selectNodes(data).iterator();		
		Iterator<Element> propertyIt = null;
		Document newData = null;

		
		// A null id and an empty id are handled the same way: nothing is queried or added.
		if (objectId == null || objectId.equals("")) {					 
			log.warn("Missing value for " + objectId + ". Returning document data as received");
			newData = data;
		} else {
			// get class element
			Element classElement = classIt.next();
			// get data element
			Element dataElement = dataIt.next();
			
			//Get all attributes of the dimension that are of edit or protected type in the template
			try {
				// Any SQL or naming failure is wrapped in a TransformerException, so the caller
				// sees a single exception type.
				syntax = getAllAttribute(objectId,dimension, accessColumn);
			} catch (Exception e) {
				log.error("Error retreiving attribute syntax from contract template", e);
				throw new TransformerException("Error retreiving attribute syntax from contract template", e);
			}	
			
			// get object element
			if (objectDataIt.hasNext()) {
				Element objectElement = objectDataIt.next();
			}
			
			//Add new object elements for every edit or protected type attribute to the page data
			for(int i = 0; i<syntax.size();i++){
				// Rows arrive ordered by the template sort order and then by attribute name, and
				// the objects are appended to the data element in that order.
				attribute = syntax.get(i);
				attributeName = attribute.get("ATTRIBUTE_NAME"); 
				label = attribute.get("LABEL");
				// The sort order is parsed outside the try block, so a null or non-numeric value
				// throws NumberFormatException out of transform; a value such as "3" becomes 3 and
				// is written back as "3" below.
				sortOrder = Integer.parseInt(attribute.get("SORT_ORDER"));
				dimType = attribute.get("DIMENSION_TYPE");
				attrType = attribute.get("ATTRIBUTE_TYPE");
				attrSyntax = attribute.get("ATTRIBUTE_SYNTAX");
				tranCode = attribute.get("TRAN_CODE");
				saleCode = attribute.get("SALE_CODE");
				revnCode = attribute.get("REVN_CODE");
				
				//add object element to data
				Element newObjectElement = dataElement.addElement("object");
				newObjectElement.addAttribute("name", className);
				// Every generated object and property is marked unchanged.
				newObjectElement.addAttribute("status", "unchanged");
				// get property elements to handle MSD values
				propertyIt = classElement.selectNodes("property").iterator();
	            // add Object id
				newObjectElement.addElement("id").setText("2011-01-01T00:00:00$$");
				
				// handle MSD and non-MSD properties
				while (propertyIt.hasNext()) {
					Element propertyElement = propertyIt.next();
					// get property name
					String name = propertyElement.attributeValue("name");					
					// add new property to document
					Element newPropertyElement = newObjectElement.addElement("property");
					// Each new property copies only the name of the class property, so every
					// object has exactly the class's property set.
					newPropertyElement.addAttribute("name", name);
					
					// now set property value based on name
					if (name.equals(OBJECT_ID)) {
						// The object id, both dimension code fields and OBJECT_CODE start blank,
						// while DAYTIME and the attribute fields carry values.
						newPropertyElement.addAttribute("datavalue","");
						newPropertyElement.addAttribute("status","unchanged");	            		
					} else if (name.equals(DAYTIME)) {
						newPropertyElement.addAttribute("datavalue",daytime);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("DIM_CODE")) {
						newPropertyElement.addAttribute("datavalue","");
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("DIM_CODE_POPUP")) {
						newPropertyElement.addAttribute("datavalue","");
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("ATTRIBUTE_ID")) {
						// The attribute's name is what identifies the row, so it is stored in
						// ATTRIBUTE_ID.
						newPropertyElement.addAttribute("datavalue",attributeName);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("ATTRIBUTE_LABEL")) {
						newPropertyElement.addAttribute("datavalue",label);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("ATTRIBUTE_SORT_ORDER")) {
						newPropertyElement.addAttribute("datavalue",sortOrder.toString());
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals(DIMENSION)) {
						newPropertyElement.addAttribute("datavalue",dimType);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("ATTRIBUTE_TYPE")) {
						newPropertyElement.addAttribute("datavalue",attrType);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("ATTRIBUTE_SYNTAX")) {
						newPropertyElement.addAttribute("datavalue",attrSyntax);
						newPropertyElement.addAttribute("status","unchanged");
					} else if (name.equals("TRAN_CODE")) {
						newPropertyElement.addAttribute("datavalue",tranCode);
						newPropertyElement.addAttribute("status","unchanged");
					}else if (name.equals("SALE_CODE")) {
						newPropertyElement.addAttribute("datavalue",saleCode);
						newPropertyElement.addAttribute("status","unchanged");
					}else if (name.equals("REVN_CODE")) {
						newPropertyElement.addAttribute("datavalue",revnCode);
						newPropertyElement.addAttribute("status","unchanged");
					} else if  (name.equals("OBJECT_CODE")) {
						newPropertyElement.addAttribute("datavalue","");
						newPropertyElement.addAttribute("status","unchanged");
					}else {
						// default any other property to blank
						newPropertyElement.addAttribute("datavalue","");
						// Class properties not named above get an empty value rather than being
						// left out.
						newPropertyElement.addAttribute("status","unchanged");
					}			
			}	
		}
			newData = data;
		}
		return newData;
	}
	
	/**
	 * Returns one map per matching template row, keyed by upper-case column names, or an empty
	 * list when no row matches. Failures propagate after the connection is released.
	 */
	private List getAllAttribute(String objectId, String dimension, String accessColumn) 
			throws SQLException, NamingException {
		
		List<HashMap> attribute = new ArrayList<HashMap>();
		HashMap<String, String> syntax = new HashMap<String, String>();
		Integer index = 0;

		// the access column is put into the statement as a column name, so only plain identifiers are accepted
		if (accessColumn != null && !accessColumn.matches("[A-Za-z0-9_]*")) {
			throw new SQLException("Invalid access column: " + accessColumn);
		}
	    
		// The first placeholder takes the object id for the sort-order function and the second
		// takes it again to find the contract's template code. The returned sort_order column
		// comes from that function, while ordering uses the template's own c.sort_order.
		String sql = new StringBuilder()
        .append("select c.attribute_name, c.label, ue_contract_attribute.assignSortOrder(?,c.attribute_name) sort_order, c.dimension_type, t.ATTRIBUTE_TYPE, " +
        		"t.ATTRIBUTE_SYNTAX, c.TRAN_CODE, c.SALE_CODE, c.revn_code " +
        		"from cntr_template_attribute c, cntr_attr_dim_type t where t.CODE = c.DIMENSION_TYPE " +
        		"and c.template_code = ec_contract.template_code(?) " +
        		"and c.dimension_type = ?" + 
        		" and (c."+ accessColumn +" = 'EDIT' or c."+ accessColumn + " = 'PROTECTED')")
        .append(" order by c.sort_order asc, " 
                +"c.attribute_name asc")
		.toString();

		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			
			if (log.isDebugEnabled()) {
				log.debug("attribute sql: " + sql + ", object id: " + objectId + ", dimension: " + dimension + ", accessColumn: " + accessColumn);
			}

			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			// Bind order must follow the placeholder order in the statement: object id, object id,
			// dimension.
			pstmt.setString(1, objectId);
			pstmt.setString(2, objectId);
			pstmt.setString(3, dimension);
		
			rs = pstmt.executeQuery();
				while (rs.next()) {

					// A fresh map per row keeps list entries from sharing one map.
					syntax = new HashMap<String, String>();
					
					syntax.put("ATTRIBUTE_NAME", rs.getString("ATTRIBUTE_NAME"));
					syntax.put("LABEL", rs.getString("LABEL"));
					syntax.put("SORT_ORDER",rs.getString("SORT_ORDER"));
					syntax.put("DIMENSION_TYPE",rs.getString("DIMENSION_TYPE"));	
					syntax.put("ATTRIBUTE_TYPE", rs.getString("ATTRIBUTE_TYPE"));
					syntax.put("ATTRIBUTE_SYNTAX", rs.getString("ATTRIBUTE_SYNTAX"));
					syntax.put("TRAN_CODE", rs.getString("TRAN_CODE"));
					syntax.put("SALE_CODE", rs.getString("SALE_CODE"));
					syntax.put("REVN_CODE", rs.getString("REVN_CODE"));
					// index always equals the list size here, so each row is appended at the end.
					attribute.add(index,syntax);
					index++;
		
				}

			
		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			// Runs on success and on failure, so the connection, statement and result set are
			// always handed back.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return attribute;
	}

}
