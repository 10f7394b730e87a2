/*
 * Converts a cross-tab document-instruction screen, where one row packs several document/receiver
 * cells, into a flat document with one object per cell for the class named in /data/class. init
 * reads that class name and, depending on it, the parcel number (LIFT_DOC_INSTRUCTION) or the
 * object id and template code (LIFT_ACC_DOC_INSTR_TEMP) from the retrieve arguments. execute calls
 * parseDoc and replaces the event's document with its result, always answering status 0. parseDoc
 * splits each changed row's "$"-separated id and finds the _COPY, _ORG and _ID properties for each
 * part. It then emits a create object for a new cell, or an unchanged or modify object that
 * carries only the changed columns.
 */
package com.ec.tran.cp.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DocumentInstructionAction
    implements BusinessAction {
  private static Logger log =
      Logger.getLogger(DocumentInstructionAction.class);
  /**
   * Fields are filled by init and read by parseDoc, so init must run before execute on the same
   * instance.
   */
  private Document doc = null;
  private UserEvent ue = null;
  private String parcelNo = null;
  private String objectId = null;
  private String templateCode = null;

  /**
   * Class name of the screen document, set by init for this action's request.
   */
  private String CLASS_NAME = null;

  public DocumentInstructionAction() {
  }

  /**
   * Execute the call to the business process
   */
  public Object execute(Connection conn) throws
      BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();

    response.setStatusCode(0);

    // The new document is built fully before setDocument, so if parseDoc throws, the event keeps
    // its original document.
    Document newdoc = parseDoc();
    ue.setDocument(newdoc);

    return response;
  }

  /**
   * Initialize the action by passing in the UserEvent
   */
  public void init(UserEvent userEvent) throws
      UnableToMakeBusinessAction {
    ue = userEvent;
    doc = ue.getDocument();
    // A /data/class element is required; its name decides which retrieve arguments are read and
    // which key properties parseDoc writes.
    CLASS_NAME = ( (Element) doc.selectSingleNode("/data/class")).
        attributeValue("name");

    // For any other class name parcelNo, objectId and templateCode stay null.
    if (CLASS_NAME.equals("LIFT_DOC_INSTRUCTION")) {
      parcelNo = ue.getParameter("RetrieveArgs.nominations.PARCEL_NO");
    }
    else if (CLASS_NAME.equals("LIFT_ACC_DOC_INSTR_TEMP")) {
      objectId = ue.getParameter("RetrieveArgs.template.OBJECT_ID");
      templateCode  = ue.getParameter("RetrieveArgs.template.TEMPLATE_CODE");
    }

    if (log.isDebugEnabled()) {
      try {
        log.debug("XML from screen = " +
                  XMLFormatHelper.toXml(doc));

      }
      catch (IOException ie) {
        // Only reached when debug logging is on and the document cannot be serialised.
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }
  }

  private Document parseDoc() throws
      BusinessActionExecuteException {
    // Builds a fresh data root whose class element repeats the screen's class name; the input
    // document is only read.
    Element root = DocumentHelper.createElement("data");
    Document newDoc = DocumentHelper.createDocument(root);
    Element classEl = root.addElement("class");
    classEl.addAttribute("name", CLASS_NAME);

    /* Iterate through new/updated receiver document object elements */

    Iterator it = doc.selectNodes("/data/object").iterator();

    while (it.hasNext()) {
      Element objEl = (Element) it.next();

      // Rows marked unchanged are skipped; every object must carry a status attribute.
      if (objEl.attributeValue("status").equals("unchanged")) {
        continue;
      }

      // The id text holds one "$"-separated part per cell in the row.
      String ids = objEl.selectSingleNode("id").getText();

      /* Check if this is a receiver row or document row screen */

      String alignment = null;
      String recId = null;
      String docCode = null;

      // A RECEIVER_ID property means one row per receiver, whose id parts are document codes; a
      // DOC_ID property means one row per document, whose id parts are receiver ids numbered by
      // position; a row with neither stops the whole conversion.
      if (objEl.selectSingleNode("property[@name='RECEIVER_ID']") != null) {
        alignment = "RECEIVER_ROW";
        recId = ( (Element) objEl.selectSingleNode(
            "property[@name='RECEIVER_ID']")).attributeValue("datavalue");
      }
      else if (objEl.selectSingleNode("property[@name='DOC_ID']") != null) {
        alignment = "DOC_ROW";
        docCode = ( (Element) objEl.selectSingleNode(
            "property[@name='DOC_ID']")).attributeValue("datavalue");
      }
      else {
        throw new BusinessActionExecuteException(
            "Incorrect XML input from screen (missing RECEIVER_ID and DOC_ID)");
      }

      int docRecvCount = 0;
      StringTokenizer token = new StringTokenizer(ids, "$");

      // docRecvCount numbers the parts from 1, so the id "R1$R2" in a document row reads
      // DOC_RECEIVER_1_* for R1 and DOC_RECEIVER_2_* for R2.
      while (token.hasMoreElements()) {
        docRecvCount += 1;

        Element copyEl = null;
        Element orgEl = null;
        Element idEl = null;
        Element orgElPopup = null;

        if (alignment.equals("RECEIVER_ROW")) {
          // In a receiver row the part itself names the properties, e.g. part INV selects
          // INV_COPY, INV_ORG and INV_ID.
          docCode = token.nextToken();
          copyEl = (Element) objEl.selectSingleNode(
              "property[@name='" + docCode + "_COPY']");
          orgEl = (Element) objEl.selectSingleNode(
              "property[@name='" + docCode + "_ORG']");
          idEl = (Element) objEl.selectSingleNode(
              "property[@name='" + docCode + "_ID']");

        }
        else {
          recId = token.nextToken();
          copyEl = (Element) objEl.selectSingleNode(
              "property[@name='DOC_RECEIVER_" + docRecvCount + "_COPY']");
          orgEl = (Element) objEl.selectSingleNode(
              "property[@name='DOC_RECEIVER_" + docRecvCount + "_ORG']");
          idEl = (Element) objEl.selectSingleNode(
              "property[@name='DOC_RECEIVER_" + docRecvCount + "_ID']");
          // The popup variant of the original cell exists only in the document-row layout.
          orgElPopup = (Element) objEl.selectSingleNode(
              "property[@name='DOC_RECEIVER_" + docRecvCount + "_ORG_POPUP']");
        }

        // The _COPY and _ORG properties must exist for every part, and their status attributes are
        // compared below.
        String copyStatus = copyEl.attributeValue("status");
        String copyValue = copyEl.attributeValue("datavalue");
        // The original cell's datadaytime is later sent as datalastupdateddate for a modified
        // entry.
        String updated = orgEl.attributeValue("datadaytime");

        String orgStatus = null;
        String orgValue = null;

        // Popup values are used only when viewtype, datavalue and status are all present;
        // otherwise the plain _ORG property supplies status and value.
        if (orgElPopup != null) {
          if (orgElPopup.attributeValue("viewtype") != null &&
              orgElPopup.attributeValue("datavalue") != null &&
              orgElPopup.attributeValue("status") != null) {
            orgStatus = orgElPopup.attributeValue("status");
            orgValue = orgElPopup.attributeValue("datavalue");
          }
          else {
            orgStatus = orgEl.attributeValue("status");
            orgValue = orgEl.attributeValue("datavalue");
          }
        }
        else {
          orgStatus = orgEl.attributeValue("status");
          orgValue = orgEl.attributeValue("datavalue");
        }

        Element objectEl = root.addElement("object");
        objectEl.addAttribute("name", CLASS_NAME);

        // Either cell being created makes the whole cell a new row, written with the class's key
        // properties, COMPANY_CONTACT_ID from recId, DOC_CODE from docCode, and ORIGINAL and
        // COPIES with null values sent as "".
        if (orgStatus.equals("create") || copyStatus.equals("create")) {
          /* It's a new entry */

          objectEl.addAttribute("status", "create");

          Element propEl = objectEl.addElement("property");

          if (CLASS_NAME.equals("LIFT_DOC_INSTRUCTION")) {
            propEl.addAttribute("name", "PARCEL_NO");
            propEl.addAttribute("datavalue", parcelNo);
            propEl.addAttribute("status", "create");
          } else if (CLASS_NAME.equals("LIFT_ACC_DOC_INSTR_TEMP")) {
            propEl.addAttribute("name", "OBJECT_ID");
            propEl.addAttribute("datavalue", objectId);
            propEl.addAttribute("status", "create");
            propEl = objectEl.addElement("property");
            propEl.addAttribute("name", "TEMPLATE_CODE");
            propEl.addAttribute("datavalue", templateCode);
            propEl.addAttribute("status", "create");
          }

          propEl = objectEl.addElement("property");
          propEl.addAttribute("name", "COMPANY_CONTACT_ID");
          propEl.addAttribute("datavalue", recId);
          propEl.addAttribute("status", "create");

          propEl = objectEl.addElement("property");
          propEl.addAttribute("name", "DOC_CODE");
          propEl.addAttribute("datavalue", docCode);
          propEl.addAttribute("status", "create");

          propEl = objectEl.addElement("property");
          propEl.addAttribute("name", "ORIGINAL");
          propEl.addAttribute("datavalue", (orgValue == null) ? "" : orgValue);
          propEl.addAttribute("status", "create");

          propEl = objectEl.addElement("property");
          propEl.addAttribute("name", "COPIES");
          propEl.addAttribute("datavalue",
                              (copyValue == null) ? "" : copyValue);
          propEl.addAttribute("status", "create");
        }
        else {
          /* It's an old entry */

          objectEl.addAttribute("status", "unchanged");
          // An existing cell is identified by the _ID datavalue and starts as unchanged; it is
          // still emitted even if neither cell was modified.
          objectEl.addElement("id").setText(idEl.attributeValue("datavalue"));

          /* Check for changes in original/copy fields */

          if (copyStatus.equals("modify")) {
            Element propEl = objectEl.addElement("property");
            propEl.addAttribute("name", "COPIES");
            propEl.addAttribute("datavalue",
                                (copyValue == null) ? "" : copyValue);
            propEl.addAttribute("status", "modify");
            objectEl.addAttribute("status", "modify");
            objectEl.addAttribute("datalastupdateddate", updated);
          }

          // When both cells changed, the object gets both properties; the second addAttribute
          // replaces status and datalastupdateddate with the same values.
          if (orgStatus.equals("modify")) {
            Element propEl = objectEl.addElement("property");
            propEl.addAttribute("name", "ORIGINAL");
            propEl.addAttribute("datavalue", (orgValue == null) ? "" : orgValue);
            propEl.addAttribute("status", "modify");
            objectEl.addAttribute("status", "modify");
            objectEl.addAttribute("datalastupdateddate", updated);
          }
        }
      }
    }

    return newDoc;
  }
}
