package com.ec.tran.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Sets labels, data type, format mask, unit and editability on the DIM_CODE, DIM_CODE_POPUP and
 * ATTRIBUTE_VALUE properties, taken from the contract template row of one attribute.
 */
public class ContractAttributeDimTransformer  implements IDocumentTransformer {
	
	private Logger log = Logger.getLogger(ContractAttributeTransformer.class);
	private static final String OBJECTID = "OBJECT_ID";
	private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	private static final String ACCESS_COLUMN = "ACCESS_COLUMN";
	/**
	 * The XPaths are compiled once and shared by all calls.
	 */
	private static final XPath stringXPath = DocumentHelper.createXPath("/data/class/property[@name='DIM_CODE']");
	private static final XPath stringPopupXPath = DocumentHelper.createXPath("/data/class/property[@name='DIM_CODE_POPUP']");
	private static final XPath valuePath = DocumentHelper.createXPath("/data/class/property[@name='ATTRIBUTE_VALUE']");
	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
	
	/**
	 * Transformer for the page data of a contract attribute maintenance screenlet that 
	 * updates a single dimensioned contract attribute.
	 * 
	 * A syntax object (a java.util.Map) is created from the retrieve args (OBJECT_ID, ATTRIBUTE_NAME 
	 * and ACCESS_COLUMN). The syntax object is used to set the attribute properties and the relative 
	 * flags of the class correctly. For user exit attributes the object and class elements are 
	 * replaced by an empty class.
	 */
	

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		
		String objectId = (String) args.get(OBJECTID);
		String attributeName = (String) args.get(ATTRIBUTE_NAME);
		String accessColumn = (String) args.get(ACCESS_COLUMN);
		String renderer = viewEvent.getParameter("RetrieveArgs.renderer");
		
		log.debug("renderer: " + renderer);
		
		// A missing object id is only logged. The query still runs, and a null bound value matches
		// no contract, so the syntax map comes back empty.
		if (objectId == null ) {
			log.warn("Misses object Id");
		}
		
		// Without an attribute name no query runs and the document is returned as received.
		if (attributeName!=null)		
		{
			Map<String, String> syntax = null;
			
			// Database and naming failures are wrapped so the caller sees only
			// TransformerException.
			try {
				syntax = getAttributeSyntax(objectId, attributeName,accessColumn);
			} catch (Exception e) {
				log.error("Error retreiving attribute presentation syntax from contract template", e);
				throw new TransformerException("Error retreiving attribute presentation syntax from contract template", e);
			}
			
			// An empty syntax map, when no template row matched, leaves the document as it is.
			try {
				updateClass(data,syntax);
			} catch (Exception e) {
				log.error("Error parsing attribute presentation syntax", e);
				throw new TransformerException("Error parsing attribute presentation syntax", e);
			}
		}
		
		return data;
	}

	
	
	private void updateClass(Document data, Map<String, String> syntax) throws TransformerException, SQLException, NamingException, ParseException {

		if (log.isDebugEnabled()) {
			log.debug("attribues " + syntax);
		}

		// get existing class properties
		Element stringElement = (Element) stringXPath.selectSingleNode(data);
		Element stringPopupElement = (Element) stringPopupXPath.selectSingleNode(data);
		Element valueElement = (Element) valuePath.selectSingleNode(data);
		Element currentElement = null;
		Element objectElement = null;
		
		// With no template row there is no meta-data, and the document is left as it is.
		if (syntax.isEmpty()) {
			return;
		}

		//If it is user exit, remove the objects and class elements
		if (syntax.get("ATTRIBUTE_TYPE").equals("USER_EXIT") )	{
				objectElement = (Element) objectXPath.selectSingleNode(data);
				if(objectElement!=null) objectElement.detach();

				Element classElement = (Element) classXPath.selectSingleNode(data);
				if(classElement!=null) classElement.detach();
				
				// The replacement class named "empty" keeps /data/class resolvable after the old
				// class is removed.
				classElement = DocumentHelper.createElement("class");
				classElement.addAttribute("name", "empty");
				data.getRootElement().add(classElement);
		}
		else
		{
			// ATTRIBUTE_TYPE and DATA_TYPE must be non-null, since equals is called on them
			// directly. NUMBER keeps the value property's existing viewhidden setting; DATE and
			// all other types set it to false.
			if (syntax.get("DATA_TYPE").equals("NUMBER"))	{
			
				currentElement = valueElement;
			
			} else 
			if (syntax.get("DATA_TYPE").equals("DATE"))	{
				//This shows the value property of a date type attribute
				valueElement.addAttribute("viewhidden", "false");				
				//This if condition decides the right width and picker of the date field
				String formatMask = syntax.get("FORMAT_MASK");
				// Masks are compared as exact strings. Any other mask, or none, leaves the width
				// and picker already on the element.
				if(formatMask !=null && formatMask.equals("yyyy"))
				{
					 valueElement.addAttribute("viewwidth", "50");
					 valueElement.addAttribute("pickerurl","/FrontController/com.ec.pf.screenlet.common/filter_year_picker");
					 valueElement.addAttribute("pickerheight","218");
					 valueElement.addAttribute("pickerwidth","201");
				}
				else if (formatMask !=null && formatMask.equals("yyyy-MM")) 
				{
					valueElement.addAttribute("viewwidth", "65");
					valueElement.addAttribute("pickerurl","/FrontController/com.ec.pf.screenlet.common/filter_mth_picker");
					valueElement.addAttribute("pickerheight","120");
					valueElement.addAttribute("pickerwidth","140");
				 }
				else if (formatMask !=null && formatMask.equals("yyyy-MM-dd HH:mm"))
				{
					valueElement.addAttribute("viewwidth", "112");
					valueElement.addAttribute("pickerurl","/FrontController/com.ec.pf.screenlet.common/filter_date_time_picker");
					valueElement.addAttribute("pickerheight","310");
					valueElement.addAttribute("pickerwidth","208");	
				}
				currentElement = valueElement;
			} else 
			{
				//This shows the value property for other datatypes
				valueElement.addAttribute("viewhidden", "false");
				currentElement = valueElement;
			}
			
			//Adding the display labels for dimension field and value field
			stringElement.addAttribute("viewlabel", syntax.get("DIM_LABEL"));
			// currentElement is always valueElement on this branch. dom4j removes an attribute
			// when given a null value, so a null LABEL, FORMAT_MASK or UOM clears the attribute
			// rather than setting it.
			currentElement.addAttribute("viewlabel", syntax.get("LABEL"));
			
			// Add (Attr type) attribute syntax data type
			currentElement.addAttribute("datatype", syntax.get("DATA_TYPE"));
	
			// Add viewformatmask
			if ("yyyy-MM-dd HH:mm".equals(syntax.get("FORMAT_MASK"))) {
				currentElement.addAttribute("viewformatmask", "yyyy-MM-dd HH:mm");
			} else {
				currentElement.addAttribute("viewformatmask", syntax.get("FORMAT_MASK"));
			}
			
			//set datarequired to false so emptiness of this property is not validated on the client
			currentElement.addAttribute("datarequired", "false");
	
			// Add dataunit
			currentElement.addAttribute("dataunit", syntax.get("UOM"));
			
			//Storing dimension display labels
			stringPopupElement.addAttribute("viewlabel", syntax.get("DIM_LABEL"));
			
			// Add vieweditable - if not Edit, set Attribute field to read only
			if (syntax.get("ACCESS_VALUE") !=null && 
				!syntax.get("ACCESS_VALUE").equals("EDIT")) 
			{
					// Only a non-null value other than EDIT, e.g. PROTECTED, makes both fields
					// read-only. A null access value leaves them editable.
					currentElement.addAttribute("vieweditable", "false");
					stringPopupElement.addAttribute("vieweditable", "false");
			}
		}
	}	
	
	
	/**
	 * Reads the template row of the attribute for the contract's template. Only the first row is
	 * used, and an empty map is returned when none matches.
	 */
	private Map<String, String> getAttributeSyntax(String objectId, String attributeName, String accessColumn) 
			throws SQLException, NamingException {
		
		HashMap<String, String> syntax = new HashMap<String, String>();

		// the access column is put into the statement as a column name, so only plain identifiers are accepted
		if (accessColumn != null && !accessColumn.matches("[A-Za-z0-9_]*")) {
			throw new SQLException("Invalid access column: " + accessColumn);
		}
	    
		// The access column is spliced into the select list as "a.<column>", so it must name a
		// column of cntr_template_attribute. The attribute name and object id are bound as
		// parameters 1 and 2, in that order.
		String sql = new StringBuilder()
        .append("select a.data_type, a.label, a.attribute_type, a.attribute_syntax, a.uom, a.is_mandatory, ")
        .append("ec_prosty_codes.CODE_TEXT(a.FORMAT_MASK, 'CNTR_FORMAT_MASK' ) format_mask, time_span ,")
        .append("a."+accessColumn+","+ " ec_cntr_attr_dim_type.name(a.dimension_type) dim_label" )
		.append(" from cntr_template_attribute a, contract c ")
		.append("where c.template_code = a.template_code and a.attribute_name = ? and c.object_id = ?")
		.toString();
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			
			if (log.isDebugEnabled()) {
				log.debug("attribute sql: " + sql + ", object id: " + objectId + ", attribute name: " + attributeName + ", accessColumn: " + accessColumn);
			}

			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, attributeName);
			pstmt.setString(2, objectId);
		
			rs = pstmt.executeQuery();
			
				if (rs.next()) {
					syntax.put("DATA_TYPE", rs.getString("DATA_TYPE"));
					syntax.put("LABEL", rs.getString("LABEL"));
					syntax.put("ATTRIBUTE_TYPE",rs.getString("ATTRIBUTE_TYPE"));
					syntax.put("ATTRIBUTE_SYNTAX",rs.getString("ATTRIBUTE_SYNTAX"));
					syntax.put("IS_MANDATORY",rs.getString("IS_MANDATORY"));					
					syntax.put("FORMAT_MASK", rs.getString("FORMAT_MASK"));
					syntax.put("UOM", rs.getString("UOM"));
					syntax.put("TIME_SPAN", rs.getString("TIME_SPAN"));
					// The value is read by column name, so accessColumn must match the label of
					// the selected column.
					syntax.put("ACCESS_VALUE", rs.getString(accessColumn));
					syntax.put("DIM_LABEL", rs.getString("DIM_LABEL"));		
				}
			
		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			// Runs in finally, so the connection is released on success and on failure.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return syntax;
	}

	
}
