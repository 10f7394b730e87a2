/*
 * Configures a single-attribute editing screen from contract template metadata. transform reads
 * OBJECT_ID, ATTRIBUTE_NAME and ACCESS_COLUMN, loads the attribute's template row via
 * getAttributeSyntax, and hands it to updateClass. updateClass shows one of the string, number or
 * date columns and sets its label, mask, required flag, unit and editability. It also configures
 * the DAYTIME picker from the time span. For EC_CODE, OBJECT and UOM attributes, addPopup sets up
 * the popup column and getNiceValue fills each row's display text from the database. A USER_EXIT
 * attribute instead replaces the object and class elements with an empty class.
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
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class ContractAttributeTransformer implements IDocumentTransformer 
{
	private Logger log = Logger.getLogger(ContractAttributeTransformer.class);
	
	private static final String OBJECTID = "OBJECT_ID";
	private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	private static final String ACCESS_COLUMN = "ACCESS_COLUMN";
	
	
	private static final XPath stringXPath = DocumentHelper.createXPath("/data/class/property[@name='ATTRIBUTE_STRING']");
	private static final XPath stringPopupXPath = DocumentHelper.createXPath("/data/class/property[@name='ATTRIBUTE_STRING_POPUP']");
	private static final XPath datePath = DocumentHelper.createXPath("/data/class/property[@name='ATTRIBUTE_DATE']");
	private static final XPath numberXPath = DocumentHelper.createXPath("/data/class/property[@name='ATTRIBUTE_NUMBER']");
	private static final XPath daytimeXPath = DocumentHelper.createXPath("/data/class/property[@name='DAYTIME']");

	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		String objectId = (String)args.get(OBJECTID);
		String attributeName = (String) args.get(ATTRIBUTE_NAME);
		String accessColumn = (String)args.get(ACCESS_COLUMN);
		// The renderer parameter is only logged; nothing else in the class reads it.
		String renderer = viewEvent.getParameter("RetrieveArgs.renderer");
		log.debug("renderer: " + renderer);
		
		// A missing object id is only logged. The query still runs with a SQL NULL bind, which
		// matches no contract row under SQL comparison rules, so the document comes back
		// unchanged.
		if (objectId == null) {
			log.warn("Misses object Id");
		}

		// Without ATTRIBUTE_NAME there is nothing to look up, and the document is returned
		// untouched.
		if(attributeName != null) {
			Map <String, String> syntax = null;
			
			try {
				syntax = getAttributeSyntax(objectId, attributeName, accessColumn);				
			} 
			catch (Exception e) {
				log.error("Error retreiving attribute presentation syntax from contract template", e);
				throw new TransformerException("Error retreiving attribute presentation syntax from contract template", e);
			}
			
			// Failures are wrapped separately from the lookup above, so the message tells a query
			// error apart from an error while applying the metadata.
			try {
				updateClass(data, syntax);
			}
			catch (Exception e) {
				log.error("Error parsing attribute presentation syntax", e);
				throw new TransformerException("Error parsing attribute presentation syntax", e);
			}
		}

		return data;
	}
	
	
	/**
	 * Rewrites the column definitions under the class element, and for popup attributes the row
	 * values, according to one template row. Every branch after the empty check reads
	 * ATTRIBUTE_TYPE and DATA_TYPE with equals, so both must be present in the row.
	 */
	@SuppressWarnings("unchecked")
	private void updateClass(Document data, Map<String, String> syntax) throws TransformerException, SQLException, NamingException, ParseException {
		if (log.isDebugEnabled()) {
			log.debug("attribues " + syntax);
		}
		
		/**
		 * Get references to interesting spots in the document
		 */
		Element stringElement = (Element)stringXPath.selectSingleNode(data);
		Element stringPopupElement = (Element)stringPopupXPath.selectSingleNode(data);
		Element numberElement = (Element)numberXPath.selectSingleNode(data);
		Element dateElement = (Element)datePath.selectSingleNode(data);
		Element currentElement = null;
		Element objectElement = null;
		
		// With no template row there is no meta-data, and the document is left as it is.
		if (syntax.isEmpty()) {
			return;
		}
		
		// ATTRIBUTE_TYPE is checked before DATA_TYPE, so a USER_EXIT attribute gets no column
		// settings at all.
		if(syntax.get("ATTRIBUTE_TYPE").equals("USER_EXIT")) {
			
			// Detach the object and the class element from the data set
			// and replace them with an empty class
			objectElement = (Element)objectXPath.selectSingleNode(data);
			if(objectElement != null) {
				objectElement.detach();
			}
			
			Element classElement = (Element)classXPath.selectSingleNode(data);
			if(classElement != null) {
				classElement.detach();
			}
			// The replacement class carries only a name and no properties, so the root still holds
			// a class element after the original is detached.
			classElement = DocumentHelper.createElement("class");
			classElement.addAttribute("name", "empty");
			data.getRootElement().add(classElement);			
		}
		else {
			// Exactly one of the three typed columns stays visible; for example, DATA_TYPE "DATE"
			// hides the string and number columns and makes the date column current.
			if(syntax.get("DATA_TYPE").equals("NUMBER")) {
				stringElement.addAttribute("viewhidden","true");
				dateElement.addAttribute("viewhidden","true");
				currentElement = numberElement;
			} 
			else if(syntax.get("DATA_TYPE").equals("DATE")) {
				stringElement.addAttribute("viewhidden","true");
				numberElement.addAttribute("viewhidden","true");
				String formatMask = syntax.get("FORMAT_MASK");
				
				// The mask picks the picker and column width; a DATE attribute with any other mask
				// keeps the date column's existing settings.
				if (formatMask != null && formatMask.equals("yyyy")) {
					dateElement.addAttribute("viewwidth","50");
					dateElement.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_year_picker");
					dateElement.addAttribute("pickerheight", "218");
					dateElement.addAttribute("pickerwidth", "201");
				}
				else if (formatMask != null && formatMask.equals("yyyy-MM")) {
					dateElement.addAttribute("viewwidth","65");
					dateElement.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_mth_picker");
					dateElement.addAttribute("pickerheight", "120");
					dateElement.addAttribute("pickerwidth", "140");
				}
			    else if(formatMask != null && formatMask.equals("yyyy-MM-dd HH:mm")) {
					dateElement.addAttribute("viewwidth","112");
					dateElement.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_date_time_picker");
					dateElement.addAttribute("pickerheight", "310");
					dateElement.addAttribute("pickerwidth", "208");
				}
				currentElement = dateElement;
			}
			else { // otherwise String
				numberElement.addAttribute("viewhidden","true");
				dateElement.addAttribute("viewhidden","true");
				
				// BOOLEAN still uses the string column but renders it as a checkbox.
				if(syntax.get("DATA_TYPE").equals("BOOLEAN")) {
					stringElement.addAttribute("viewtype", "checkbox");
				}
				
				currentElement = stringElement;
			}
			
			// update the attribute properties based on the attribute meta-data
			currentElement.addAttribute("viewlabel", syntax.get("LABEL"));
			if ("yyyy-MM-dd HH:mm".equals(syntax.get("FORMAT_MASK"))) {
				currentElement.addAttribute("viewformatmask","yyyy-MM-dd HH:mm");
			} else {
				currentElement.addAttribute("viewformatmask",syntax.get("FORMAT_MASK"));
			}
			
			// The column is required only when IS_MANDATORY is exactly "Y"; null or any other
			// value gives "false".
			currentElement.addAttribute("datarequired", syntax.get("IS_MANDATORY") != null && syntax.get("IS_MANDATORY").equals("Y") ? "true" : "false");
			// A null unit is written as an empty string, so the attribute is always present.
			currentElement.addAttribute("dataunit",syntax.get("UOM") == null ? "" : syntax.get("UOM"));
			
			// addPopup both configures the popup column and reports whether the attribute type
			// uses one.
			boolean popup = addPopup(stringPopupElement, syntax.get("ATTRIBUTE_TYPE"), syntax.get("ATTRIBUTE_SYNTAX"));
			if (popup) {
				stringPopupElement.addAttribute("viewlabel", syntax.get("LABEL"));
				stringPopupElement.addAttribute("viewformatmask", syntax.get("FORMAT_MASK"));
				stringPopupElement.addAttribute("datarequired", syntax.get("IS_MANDATORY")!= null && syntax.get("IS_MANDATORY").equals("Y") ? "true" : "false");
				stringPopupElement.addAttribute("dataunit", syntax.get("UOM") == null ? "" : syntax.get("UOM"));
				stringPopupElement.addAttribute("viewhidden","false");
				stringPopupElement.addAttribute("vieweditable", "true");
				
				// With a popup, the raw code stays in the hidden typed column and the popup column
				// shows its display text.
				currentElement.addAttribute("viewhidden","true");
				currentElement.addAttribute("dataunit", syntax.get("UOM") == null ? "" : syntax.get("UOM"));
				
				// look up the display values of the selected values
				Iterator<Node> it = objectXPath.selectNodes(data).iterator();
				while (it.hasNext()) {
					objectElement = (Element) it.next();
					// Each row is expected to carry ATTRIBUTE_STRING, DAYTIME and
					// ATTRIBUTE_STRING_POPUP properties; getNiceValue runs one query per row.
					Element hiddenElement = (Element) objectElement.selectSingleNode("property[@name='ATTRIBUTE_STRING']");
					Element dateEl = (Element) objectElement.selectSingleNode("property[@name='DAYTIME']");
					String niceValue = getNiceValue(syntax.get("ATTRIBUTE_TYPE"), syntax.get("ATTRIBUTE_SYNTAX"), hiddenElement.attributeValue("datavalue"), dateEl.attributeValue("datavalue"));
					Element popupElement = (Element) objectElement.selectSingleNode("property[@name='ATTRIBUTE_STRING_POPUP']");
					popupElement.addAttribute("datavalue", niceValue == null ? "" : niceValue);
				}
			}
			
			// Any ACCESS_VALUE other than EDIT makes the attribute and DAYTIME read-only
			if (syntax.get("ACCESS_VALUE") != null && !syntax.get("ACCESS_VALUE").equals("EDIT")) {
				// The popup column and DAYTIME are locked as well, so no part of the row can be
				// edited.
				currentElement.addAttribute("vieweditable","false");
				stringPopupElement.addAttribute("vieweditable", "false");
				Element daytimeEl = (Element) daytimeXPath.selectSingleNode(data);
				daytimeEl.addAttribute("vieweditable", "false");
			} else {
				// A null ACCESS_VALUE also lands here, so a template without an access value
				// leaves the attribute editable.
				currentElement.addAttribute("vieweditable","true");
				
				// An unknown or null TIME_SPAN leaves the DAYTIME column with its existing mask
				// and picker.
				Element daytimeEl = (Element) daytimeXPath.selectSingleNode(data);
				// set up the DAYTIME picker according to the time span
				if (syntax.get("TIME_SPAN") != null && syntax.get("TIME_SPAN").equals("YR")) {
					daytimeEl.addAttribute("viewformatmask","yyyy");
					daytimeEl.addAttribute("viewwidth","50");
					daytimeEl.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_year_picker");
					daytimeEl.addAttribute("pickerheight", "218");
					daytimeEl.addAttribute("pickerwidth", "201");
				} 
				else if(syntax.get("TIME_SPAN") != null && syntax.get("TIME_SPAN").equals("MTH")) {
					daytimeEl.addAttribute("viewformatmask","yyyy-MM");
					daytimeEl.addAttribute("viewwidth","65");
					daytimeEl.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_mth_picker");
					daytimeEl.addAttribute("pickerheight", "120");
					daytimeEl.addAttribute("pickerwidth", "140");
				} 
				else if(syntax.get("TIME_SPAN") != null && syntax.get("TIME_SPAN").equals("DAY")) {
					daytimeEl.addAttribute("viewformatmask","yyyy-MM-dd");
					daytimeEl.addAttribute("viewwidth","81");
					daytimeEl.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_date_picker");
					daytimeEl.addAttribute("pickerheight", "250");
					daytimeEl.addAttribute("pickerwidth", "200");
				}
			    else if(syntax.get("TIME_SPAN") != null &&syntax.get("TIME_SPAN").equals("SUB_DAY")) {
					daytimeEl.addAttribute("viewformatmask","yyyy-MM-dd HH:mm");
					daytimeEl.addAttribute("viewwidth","112");
					daytimeEl.addAttribute("pickerurl", "/FrontController/com.ec.pf.screenlet.common/filter_date_time_picker");
					daytimeEl.addAttribute("pickerheight", "310");
					daytimeEl.addAttribute("pickerwidth", "208");
				}
			}
		}
	}
	
	/**
	 * Returns true only for EC_CODE, OBJECT and UOM, and only then changes the element. The
	 * attribute syntax is the code-type filter for EC_CODE and the class name in the popup URL for
	 * OBJECT; UOM does not use it.
	 */
	private boolean addPopup(Element popupElement, String attributeType, String attribute_syntax) throws TransformerException {
		boolean popup = false;
		
		if(attributeType.equals("EC_CODE")){
			popup = true;
			popupElement.addAttribute("PopupQueryURL","/com.ec.frmw.co.screens/query/ec_code_popup.xml");
			popupElement.addAttribute("PopupLayout","/com.ec.frmw.co.screens/layout/ec_code_popup.xml");
			popupElement.addAttribute("PopupWhereColumn","CODE_TYPE");
			popupElement.addAttribute("PopupWhereValue",attribute_syntax);
			popupElement.addAttribute("PopupWhereOperator","=");
			popupElement.addAttribute("PopupReturnColumn","CODE_TEXT");
			// On return, the chosen code is written into the row's ATTRIBUTE_STRING, and the popup
			// column shows CODE_TEXT.
			popupElement.addAttribute("PopupDependency","Screen.this.currentRow.ATTRIBUTE_STRING=ReturnField.CODE");
			popupElement.addAttribute("PopupWidth","250");
			popupElement.addAttribute("PopupHeight","300");
			popupElement.addAttribute("PopupCache","true");
			popupElement.addAttribute("viewtranslate","true");
			popupElement.addAttribute("viewwidth","120");
		}
		else if(attributeType.equals("OBJECT")){
			popup = true;
			popupElement.addAttribute("PopupURL","/FrontController/com.ec.frmw.co.screens/object_popup?CLASS_NAME=" + attribute_syntax);
			popupElement.addAttribute("PopupReturnColumn","NAME");
			popupElement.addAttribute("PopupWidth","250");
			popupElement.addAttribute("PopupHeight","300");
			// Two dependencies are joined by "$": the row's DAYTIME is passed in, and the picked
			// OBJECT_ID is written back to ATTRIBUTE_STRING.
			popupElement.addAttribute("PopupDependency", "RetrieveArg.DAYTIME=Screen.this.currentRow.DAYTIME$Screen.this.currentRow.ATTRIBUTE_STRING=ReturnField.OBJECT_ID");
			popupElement.addAttribute("viewwidth", "150");
		}
		else if(attributeType.equals("UOM")){
			popup = true;
			popupElement.addAttribute("viewwidth", "70");
			popupElement.addAttribute("PopupQueryURL","/com.ec.frmw.co.screens/query/unit_popup.xml");
			popupElement.addAttribute("PopupLayout","/com.ec.frmw.co.screens/layout/unit_popup.xml");
			popupElement.addAttribute("PopupWidth","250");
			popupElement.addAttribute("PopupHeight","300");
			popupElement.addAttribute("PopupDependency","Screen.this.currentRow.ATTRIBUTE_STRING=ReturnField.UNIT");
			popupElement.addAttribute("PopupCache", "false");
			popupElement.addAttribute("PopupReturnColumn", "LABEL");
		}
		
		return popup;
	}
	
	/**
	 * The column named by accessColumn is appended to the select list as a.<column>, so each
	 * screen can read its own access column from the template. Only the first matching row is
	 * read; with no match the map is empty.
	 */
	private Map<String, String> getAttributeSyntax(String objectId, String attributeName, String accessColumn) throws SQLException, NamingException {
		HashMap<String, String> syntax = new HashMap<String, String>();
		// the access column is put into the statement as an identifier, so only plain column names are accepted
		if (accessColumn != null && !accessColumn.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
			// Thrown before any connection is opened; a name such as "ACCESS X" or one starting
			// with a digit is rejected.
			throw new SQLException("Invalid access column: " + accessColumn);
		}
		String sql = 
				"select a.data_type, a.label, a.attribute_type, a.attribute_syntax, a.uom, a.is_mandatory, " +
				"ec_prosty_codes.CODE_TEXT(a.FORMAT_MASK, 'CNTR_FORMAT_MASK' ) format_mask, time_span ,a." + accessColumn +
				" from cntr_template_attribute a, contract c "+
				"where c.template_code = a.template_code and a.attribute_name = ? and c.object_id = ?";
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("attribute sql: " + sql + ", object id: " + objectId + ", attribute name: " + attributeName+", accessColumn: "+accessColumn);
			}
			
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, attributeName);
			pstmt.setString(2, objectId);
			rs = pstmt.executeQuery();
			
			if(rs.next()) {
				syntax.put("DATA_TYPE", rs.getString("DATA_TYPE"));
				syntax.put("LABEL", rs.getString("LABEL"));
				syntax.put("ATTRIBUTE_TYPE", rs.getString("ATTRIBUTE_TYPE"));
				syntax.put("ATTRIBUTE_SYNTAX", rs.getString("ATTRIBUTE_SYNTAX"));
				syntax.put("IS_MANDATORY", rs.getString("IS_MANDATORY"));
				syntax.put("FORMAT_MASK", rs.getString("FORMAT_MASK"));
				syntax.put("UOM", rs.getString("UOM"));
				syntax.put("TIME_SPAN", rs.getString("TIME_SPAN"));
				// Read by the column's own name, which the appended a.<column> item exposes as its
				// result label.
				syntax.put("ACCESS_VALUE", rs.getString(accessColumn));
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
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		return syntax;
	}

	/**
	 * Turns a stored value into display text with a query chosen by attribute type: code text for
	 * EC_CODE, object name at the row's date for OBJECT, and unit label for UOM. It returns null
	 * when the type has none of these or the query returns no row.
	 */
	private String getNiceValue(String attributeType, String attributeSyntax, String value, String daytime) throws SQLException, NamingException, ParseException {
		String niceValue = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionFactory.getConnection();
			String sql = null;
			
			if(attributeType.equals("EC_CODE")) {
				sql = "select ec_prosty_codes.code_text(?, ?) from dual";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, value);
				pstmt.setString(2, attributeSyntax);
			} 
			else if (attributeType.equals("OBJECT")) {
				// The daytime bind must be text with year-month-day, a literal T, then hours,
				// minutes and seconds, as the to_date mask requires.
				sql = "select ecdp_objects.GetObjName(?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') ) from dual";
				if(log.isDebugEnabled()) {
					log.debug("sql: " + sql + ", value: " + value + ", daytime: " + daytime);
				}
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, value);
				pstmt.setString(2, daytime);
			}
			else if (attributeType.equals("UOM")) {
				sql = "select ecdp_unit.GetUnitLabel(?) from dual";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, value);
			} 
			else {
				// The connection is already open here; returning inside try still runs the finally
				// block, which releases it.
				return null;
			}
			
			rs = pstmt.executeQuery();

			if(rs.next()) {
				// Only the first column of the first row is used; a null result leaves niceValue
				// null, and the caller writes it as an empty string.
				niceValue = rs.getString(1);
			}
		}
		catch (SQLException e) {
			log.error("sql failed", e);
			throw e;
		}
		finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		return niceValue;
	}
}
