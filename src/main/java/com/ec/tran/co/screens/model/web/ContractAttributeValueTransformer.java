/*
 * Adds display hints and per-row access information to a contract template attribute document
 * before it is shown. A first pass over every object under the root copies the row's data type
 * onto its ATTRIBUTE_VALUE property and attaches the format mask for non-empty NUMBER or DATE
 * values. A second pass declares a hidden ACCESS_VAL property on the class. It then runs one
 * database lookup per object to fill that property, and marks the row read-only unless the
 * looked-up value is EDIT. Both passes act only when the root has a class element, and the
 * document is changed in place and returned.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This document transformer handles the handling of the attribute value type.
 */
public class ContractAttributeValueTransformer implements IDocumentTransformer {
    private Logger log = Logger.getLogger(ContractAttributeValueTransformer.class);

    private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");
    /**
     * Relative path, evaluated against each object element in the second pass.
     */
    private static final XPath attributeNameXPath = DocumentHelper.createXPath("property[@name='ATTRIBUTE_NAME']");

    /**
     * Whitelist for which columns to look up access value for
     */
    private static final TreeSet<String> cntr_template_attributeWhitelist = new TreeSet<String>(
            Arrays.asList(new String[] { "TEMPLATE_CODE", "ATTRIBUTE_NAME", "ATTRIBUTE_TYPE", "ATTRIBUTE_SYNTAX",
                    "DIMENSION_TYPE", "TIME_SPAN", "DATA_TYPE", "LABEL", "UOM", "IS_MANDATORY", "FORMAT_MASK",
                    "SORT_ORDER", "TRAN_CODE", "SALE_CODE", "REVN_CODE", "RECORD_STATUS", "CREATED_BY", "CREATED_DATE",
                    "LAST_UPDATED_BY", "LAST_UPDATED_DATE", "REV_NO", "REV_TEXT", "APPROVAL_BY", "APPROVAL_DATE",
                    "APPROVAL_STATE", "REC_ID" }));

    @Override
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        // These request parameters are read once and reused for every object; the object ID and
        // access column feed each per-row lookup in getAttributeSyntax.
        String objectId = viewEvent.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID");

        String accessColumn = viewEvent.getParameter("RetrieveArgs.ACCESS_COLUMN");

        String renderer = viewEvent.getParameter("RetrieveArgs.renderer");

        log.debug("renderer: " + renderer);

        // First pass: any exception here, such as a missing property element making a lookup
        // return null, is logged and rethrown as TransformerException.
        try {
            Element dataElement = data.getRootElement();
            Element classElement = dataElement.element("class");
            if (classElement != null) {
                Iterator objectIterator = objectXPath.selectNodes(data).iterator();
                while (objectIterator.hasNext()) {
                    Element objectElement = (Element) objectIterator.next();
                    // Each of these five property elements is expected on every object; a missing
                    // one leads to an exception at the datavalue read below.
                    Element attrValueElement = (Element) objectElement.selectSingleNode("property[@name='ATTRIBUTE_VALUE']");
                    Element attrTypeElement = (Element) objectElement.selectSingleNode("property[@name='ATTRIBUTE_TYPE']");
                    Element dataTypeElement = (Element) objectElement.selectSingleNode("property[@name='DATA_TYPE']");
                    Element formatMaskElement = (Element) objectElement.selectSingleNode("property[@name='FORMAT_MASK']");
                    Element dimensionTypeElement = (Element) objectElement.selectSingleNode("property[@name='DIMENSION_TYPE']");

                    String attrValue = attrValueElement.attributeValue("datavalue");
                    String attrType = attrTypeElement.attributeValue("datavalue");
                    String dataType = dataTypeElement.attributeValue("datavalue");
                    String formatMask = formatMaskElement.attributeValue("datavalue");
                    String dimensionType = dimensionTypeElement.attributeValue("datavalue");

                    // A dimensioned attribute is always shown as text, so for example DATA_TYPE
                    // NUMBER with DIMENSION_TYPE set becomes STRING and gets no number format
                    // mask.
                    if (dimensionType != null && !dimensionType.equals("")) {
                        dataType = "STRING";
                    }

                    // The datatype is set on every row, even when the attribute value is empty.
                    attrValueElement.addAttribute("datatype", dataType);

                    // A format mask is attached only when there is a value to format.
                    if ((attrValue != null) && !attrValue.equals("")) {

                        if (dataType.equalsIgnoreCase("NUMBER") && formatMask != null) {
                            attrValueElement.addAttribute("viewformatmask", formatMask);
                        }

                        if (dataType.equalsIgnoreCase("DATE") && formatMask != null) {
                            attrValueElement.addAttribute("viewformatmask", formatMask);
                        }

                    }

                }
            }
        } catch (Exception e) {
            log.error("Error in ContractAttributeValueTransformer", e);
            throw new TransformerException("Error in ContractAttributeValueTransformer", e);
        }

        // Second pass runs outside the try, so a TransformerException from the lookup reaches the
        // caller unwrapped.
        Element dataElement = data.getRootElement();
        Element classElement = dataElement.element("class");
        if (classElement != null) {
            // Class-level definition of the added column, hidden from view and not required.
            Element readOnlyElement = classElement.addElement("property");
            readOnlyElement.addAttribute("name", "ACCESS_VAL");
            readOnlyElement.addAttribute("datatype", "STRING");
            readOnlyElement.addAttribute("datarequired", "false");
            readOnlyElement.addAttribute("viewlabel", "Attribute Access Value");
            readOnlyElement.addAttribute("viewhidden", "true");

            // One database query per object row, using that row's ATTRIBUTE_NAME.
            for (Element objectElement : (List<Element>) dataElement.elements("object")) {
                String attributeName = ((Element) attributeNameXPath.selectSingleNode(objectElement)).attributeValue("datavalue");
                Map<String, String> syntax = getAttributeSyntax(objectId, attributeName, accessColumn);

                Element readOnlyObjectElement = objectElement.addElement("property");
                readOnlyObjectElement.addAttribute("name", "ACCESS_VAL");
                readOnlyObjectElement.addAttribute("status", "unchanged");

                // The value is null when the column is not whitelisted or no row matched, and then
                // the row stays editable; any other value than EDIT, for example VIEW, makes it
                // read-only.
                String accessValue = syntax.get("ACCESS_VALUE");
                readOnlyObjectElement.addAttribute("datavalue", accessValue);
                if (accessValue != null && !accessValue.equals("EDIT"))
                    readOnlyObjectElement.addAttribute("vieweditable", "false");
            }
        }

        return data;

    }

    /**
     * Gets the attribute syntax for the given object, attribute name, and access column.
     * 
     * @param objectId The contract object ID.
     * @param attributeName The name of the attribute.
     * @param accessColumn The name of the column containing the attribute's syntax.
     * @return a map of attribute syntax properties and values, not <code>null</code>
     */
    private Map<String, String> getAttributeSyntax(String objectId, String attributeName, String accessColumn)
            throws TransformerException {
        // Returned empty, never null, when the column is rejected or no row matches.
        HashMap<String, String> syntax = new HashMap<String, String>();

        // The column name is concatenated into the SQL because it cannot be bound as a parameter,
        // so only the listed column names, compared trimmed and upper-cased, reach the query.
        if (cntr_template_attributeWhitelist.contains(accessColumn.trim().toUpperCase())) {

            // Joins the contract to its template through template_code and reads the named column
            // for one attribute of one contract.
            String sql = new StringBuilder().append("select a.").append(accessColumn).append(" from ").append(
                    "cntr_template_attribute a, contract c ").append(
                    "where c.template_code = a.template_code and a.attribute_name = ? and c.object_id = ?").toString();

            PreparedStatement pstmt = null;
            Connection conn = null;
            ResultSet rs = null;

            try {
                if (log.isDebugEnabled()) {
                    log.debug("attribute sql: " + sql + ", object id: " + objectId + ", attribute name: "
                            + attributeName + ", accessColumn: " + accessColumn);
                }
                conn = ConnectionFactory.getConnection();
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, attributeName);
                pstmt.setString(2, objectId);
                rs = pstmt.executeQuery();
                // Only the first matching row is used.
                if (rs.next()) {

                    syntax.put("ACCESS_VALUE", rs.getString(accessColumn));
                }
            } catch (SQLException e) {
                // SQL and JNDI lookup failures are both wrapped in TransformerException with the
                // SQL text.
                log.error("sql failed: " + sql, e);
                throw new TransformerException("sql failed: " + sql, e);
            } catch (NamingException e) {
                throw new TransformerException("Exception with sql failure: " + sql, e);
            } finally {
                // Runs on success and failure, so the connection is returned after each lookup.
                ConnectionFactory.cleanUp(conn, pstmt, rs);
            }

        } else {
            // A rejected column yields an empty map rather than an error.
            log.warn("accessColumn: " + accessColumn + " Not whitelisted.");
        }

        return syntax;
    }
}
