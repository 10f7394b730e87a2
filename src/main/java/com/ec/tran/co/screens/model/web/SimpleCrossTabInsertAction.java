/*
 * Expands each created row of a cross-tab screen into one row per cross-tabbed column. init keeps
 * the submitted document, and execute then resolves the BREAK_ATTRIBUTE screen argument. It splits
 * the properties of every object with status create: those whose names do not start with the break
 * attribute become a shared template. Each remaining property produces a copy of that template
 * with a <break>_ID property holding the name suffix. The new document replaces the user event's
 * document, or the original is forwarded when the argument is empty.
 */
package com.ec.tran.co.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * <p>
 * A business action that splits the cross-tabbed properties of created objects into one object per break attribute
 * value.
 * </p>
 */
public class SimpleCrossTabInsertAction extends AbstractBusinessAction {

    /**
     * Set in init, which must run before execute.
     */
    private Document doc = null;

    /**
     * Filled from the screen arguments on each execute; if several arguments match, the last one
     * wins.
     */
    private String breakAttribute = null;

    private static final String BREAK_ATTRIBUTE = "BREAK_ATTRIBUTE";

    /**
     * Objects with any other status are left out of the rebuilt document.
     */
    private static final XPath objectXPath = DocumentHelper.createXPath("/data/object[@status='create']");

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {

        // Set the response status code
        UserEventResponse response = new UserEventResponse();
        // The status code is 0 on both the split and the forwarding path.
        response.setStatusCode(0);
        // Use the action arguments to resolve the property value
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

        Iterator<Element> i = (Iterator<Element>) screenArgXML.elementIterator("arg");
        while (i.hasNext()) {
            Element param = i.next();
            String name = param.attributeValue("name");
            Object value = xmlResolveArgs.resolveArgumentValue(param, userEvent);
            // The argument name is matched case-insensitively.
            if (name.equalsIgnoreCase(BREAK_ATTRIBUTE)) {
                breakAttribute = value.toString();
            }

        }

        if (log.isInfoEnabled()) {
            log.info("Arguments to the SimpleCrossTabInsertAction." + " " + BREAK_ATTRIBUTE + " = " + breakAttribute);
        }

        if (!((breakAttribute == null) || breakAttribute.equals(""))) {
            // The class name is taken from the first data class node of the submitted document.
            String className = ((Element) DAOEcdbMaster.dataClassXPath.selectSingleNode(doc)).attributeValue("name");
            Document newDoc = DocumentHelper.createDocument();
            Element rootElement = newDoc.addElement("data");
            Element classElement = rootElement.addElement("class");
            classElement.addAttribute("name", className);

            Iterator<Element> objectIt = objectXPath.selectNodes(doc).iterator();
            while (objectIt.hasNext()) {
                Element objectElement = objectIt.next();
                // Template holding the shared, non-cross-tabbed properties of this source object.
                Element newObjectElement = DocumentHelper.createElement("object");
                String revText = objectElement.attributeValue("datarevtext");
                String revEvent = objectElement.attributeValue("datarevevent");
                String status = "unchanged";
                newObjectElement.addAttribute("name", className);
                newObjectElement.addAttribute("datarevtext", revText);
                newObjectElement.addAttribute("datarevevent", revEvent);

                Iterator<Element> propIt = objectElement.selectNodes("property").iterator();

                while (propIt.hasNext()) {
                    Element propertyElement = propIt.next();
                    String name = propertyElement.attributeValue("name");
                    // do all non cross-tabbed properties first
                    if (!name.startsWith(breakAttribute)) {
                        // Detaching removes the property from the source object, so the second
                        // selection below sees only the cross-tabbed properties.
                        newObjectElement.add(propertyElement.detach());
                    }
                }

                propIt = objectElement.selectNodes("property").iterator();
                while (propIt.hasNext()) {
                    Element propertyElement = propIt.next();
                    String name = propertyElement.attributeValue("name");
                    String updatedDaytime = propertyElement.attributeValue("datalastupdateddate");
                    // For break attribute GRADE, a property GRADE_7 gives the ID value 7.
                    String attribute_id = name.replace(breakAttribute + "_", "");
                    String datavalue = propertyElement.attributeValue("datavalue");
                    // A cross-tabbed cell with a data value becomes a new row; one without is
                    // marked unchanged.
                    if (datavalue != null) {
                        status = "create";
                    } else {
                        status = "unchanged";
                    }
                    // handle cross-tabbed properties
                    if (name.startsWith(breakAttribute)) {
                        // Cloned before the ID property is added, so each row gets exactly one ID
                        // property and the template stays free of it.
                        Element currentObjectelement = (Element) newObjectElement.clone();
                        // Row id comes from the property's id attribute; a missing attribute gives
                        // an empty id.
                        currentObjectelement.addElement("id").setText(propertyElement.valueOf("@id"));

                        currentObjectelement.addAttribute("datalastupdateddate", updatedDaytime);
                        currentObjectelement.addAttribute("datarevtext", revText);
                        currentObjectelement.addAttribute("datarevevent", revEvent);
                        currentObjectelement.addAttribute("status", status);
                        // An object with no cross-tabbed properties adds no row to the new
                        // document.
                        rootElement.add(currentObjectelement);

                        // create the break attribute id property
                        Element newPropertyElement = currentObjectelement.addElement("property");
                        newPropertyElement.addAttribute("name", breakAttribute + "_ID");
                        newPropertyElement.addAttribute("status", status);
                        newPropertyElement.addAttribute("datavalue", attribute_id);
                        newPropertyElement.addAttribute("datadaytime", propertyElement.valueOf("@datadaytime"));
                        newPropertyElement.addAttribute("datalastupdateddate", updatedDaytime);
                        newPropertyElement.addAttribute("datarevtext", revText);
                        newPropertyElement.addAttribute("datarevevent", revEvent);
                    }

                } // end of while

            }
            // The split document replaces the submitted one for later actions.
            userEvent.setDocument(newDoc);
        } else {
            log.warn("Missing value for " + BREAK_ATTRIBUTE + ". Forwarding document data as received");
        }

        return response;
    }

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        this.doc = userEvent.getDocument();
        if (log.isDebugEnabled()) {
            try {
                // XML is serialised only at debug level, so the IOException can only arise then.
                log.debug("XML from screen = " + XMLFormatHelper.toXml(doc));
            } catch (IOException ioe) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

}
