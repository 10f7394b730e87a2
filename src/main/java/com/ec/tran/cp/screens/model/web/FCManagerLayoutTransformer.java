/*
 * Updates the layout labels of the first data class in the document, in place. For each property
 * not marked viewhidden, it finds or creates the label with the same name. It then copies the
 * property's viewgroup and viewcol onto that label and sets viewrow one lower. Properties and
 * labels are collected into insertion-ordered maps held in fields and rebuilt on each call, and
 * any failure is wrapped in TransformerException.
 */
package com.ec.tran.cp.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FCManagerLayoutTransformer implements IDocumentTransformer {
    /**
     * Keyed by name and reset at the start of each transform, so entries from one call do not
     * carry into the next.
     */
    private Map<String, Element> properties;
    private Map<String, Element> labels;
    
    private static final String GROUP_MODEL = "GROUP_MODEL";
    private static final String STATIC_NAV = "STATIC_NAV";
    private static final String PROPERTY = "property";
    private static final String LABEL = "label";
    private static final String GROUP = "group";
    private static final String VIEW_HIDDEN = "viewhidden";
    private static final String VIEW_WIDTH = "viewwidth";
    private static final String VIEW_COL = "viewcol";
    private static final String VIEW_ROW = "viewrow";
    private static final String VIEW_COLSPAN = "viewcolspan";
    private static final String NAME = "name";
    private static final String VIEW_GROUP = "viewgroup";
    private static final String VIEW_SUB_GROUP = "viewsubgroup";
    private static final String VIEW_VALIGN = "viewvalign";

    public Document transform(Document doc, Map args, ViewEvent viewEvent)
            throws TransformerException {
        try {

            Element root = doc.getRootElement();

            // Prepare properties collection
            properties = new LinkedHashMap<String, Element>();

            // Prepare labels collection
            labels = new LinkedHashMap<String, Element>();

            // Data classes are found by a shared XPath on the root. If none are found,
            // groupModelDataClass stays null, the following selectNodes throws, and the catch
            // turns that into a TransformerException.
            List<Element> dataClasses = DAOEcdbMaster.dataClassXPath.selectNodes(root);
            Element groupModelDataClass = null;
            
            // Only the first data class is used
            Iterator iterator = dataClasses.iterator();
            if (iterator.hasNext()) {
                groupModelDataClass = (Element) iterator.next();
            }

            // Get properties and labels belonging to group model

            List<Element> sortedPropertyGroupModelElement = groupModelDataClass.selectNodes(PROPERTY);
            List<Element> sortedLableGroupModelElement = groupModelDataClass.selectNodes(LABEL);


            // Properties whose viewhidden is "true" in any case are skipped and leave their labels
            // untouched. With duplicate names, the last property wins but keeps the first one's
            // position.
            for (Element property : sortedPropertyGroupModelElement) {
                String viewHidden = property.attributeValue(VIEW_HIDDEN);
                if (!"true".equalsIgnoreCase(viewHidden)) {
                    properties.put(property.attributeValue(NAME), property);
                }
            }

            // Prepare labels map
            for (Element label : sortedLableGroupModelElement) {
                // Labels with duplicate names likewise keep the last element.
                labels.put(label.attributeValue(NAME), label);
            }

            // Walk properties and pick out information we need for labels
            for (Element property : properties.values()) {
                // A missing label is created with the property's name and appended to the data
                // class.
                Element label = labels.get(property.attributeValue(NAME));

                if (label == null) {
                    label = DocumentHelper.createElement(LABEL);
                    label.addAttribute(NAME, property.attributeValue(NAME));
                    groupModelDataClass.add(label);
                }

                // Prepare various values that are to go into labels
                String group = property.attributeValue(VIEW_GROUP);
                String row = property.attributeValue(VIEW_ROW);
                // The row is shifted down by one, so viewrow "3" becomes "2" on the label; a
                // missing or non-numeric viewrow throws and aborts the whole transform.
                int j = Integer.parseInt(row) - 1;
                String col = property.attributeValue(VIEW_COL);
                label.addAttribute(VIEW_GROUP, group);
                label.addAttribute(VIEW_ROW, new Integer(j).toString());
                label.addAttribute(VIEW_COL, col);
            }
            // Returns the same document, modified in place.
            return doc;
        } catch (Exception ex) {
            throw new TransformerException("Transforming navigator's properties failed, exception message is " + ex.getMessage(), ex);
        }

    }

}
