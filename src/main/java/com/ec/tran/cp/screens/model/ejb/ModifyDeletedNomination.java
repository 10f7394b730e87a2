package com.ec.tran.cp.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 *
 * This class is used to modify a delete event for a nomination line.
 * If the nomination has not been replicated it can be deleted.
 * If it has been replicated, then the status must be changed
 * from delete to modify and the "deleted" flag must be set to "Y".
 */

public class ModifyDeletedNomination extends AbstractBusinessAction {

  // instance variables ///////////////////////////////////////////////////////
  protected UserEvent ue = null;
  protected Document eventDoc = null ;

  /**
   * Modify the delete to a modify for specific delete user events
   */
  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    response.setStatusCode(0);

    XPath objectPath = DocumentHelper.createXPath("/data/object");
    List objects = objectPath.selectNodes(eventDoc);

    // iterate over objects
    for (Iterator it = objects.iterator(); it.hasNext();) {
      Element objectElement = (Element) it.next();

      // get the object status
      String status = objectElement.attributeValue("status");

      // Only objects marked "remove" are looked at; objects with any other status pass through
      // unchanged.
      if ("remove".equals(status)) {

        //verify if the object has been replicated or not
        boolean ok = verifyDeleteType(objectElement, conn);

        // A parcel that has a storage_lift_nomination row is kept as a modify with DELETED_IND set
        // to Y; otherwise the object keeps its remove status.
        if (ok){
          // change type to modify
          objectElement.addAttribute("status", "modify");

           // change DELETED_IND to Y
           Element propEl = (Element) objectElement
                                      .selectSingleNode("property[@name='DELETED_IND']");

           // Every remove object is expected to carry a DELETED_IND property.
           propEl.addAttribute("datavalue", "Y");
           propEl.addAttribute("status", "modify");
         }
       }
     }

    // The only result is the change to the event document; the response carries just status 0.
    return response;

  }

  /**
   * Initialize
   */
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    super.init(userEvent);
    // The document is written out only when debug is on, and a write failure there aborts init.
    if(cat.isDebugEnabled()){
      try {
        cat.debug("UserEvent xml = " +
                      XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
          throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }

    ue = userEvent;
    // execute edits the Document returned here rather than building a new one.
    eventDoc = userEvent.getDocument();
  }

  /**
   * Verify if the object has been replicated or not
   * 
   * @param objectElement
   * @param conn
   * @return
   * @throws BusinessActionExecuteException
   */

  private boolean verifyDeleteType(Element objectElement, Connection conn)
      throws BusinessActionExecuteException {

    boolean ok = false;
    // Each remove object must carry PARCEL_NO with a datavalue attribute.
    String parcelNo = objectElement.selectSingleNode
        ("property[@name='PARCEL_NO']/@datavalue").getStringValue();
    cat.debug("parcelNo: " + parcelNo);

    // The query yields the literal 'true' for any matching row, so finding any row means the
    // parcel was replicated.
    String sql = "select 'true' from storage_lift_nomination" +
        " where parcel_no = ?";

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, parcelNo);

      rs = pstmt.executeQuery();

      // Only the first row is read; several rows for one parcel give the same answer.
      if (rs.next()) {
        String isReplicated = rs.getString(1);
        cat.debug("isReplicated: " + isReplicated);

        if ("true".equals(isReplicated)) {
          ok = true;
        }
      } else {
        ok = false;
      }
    } catch (SQLException e) {
      // A SQL failure stops the whole action instead of leaving this one object as remove.
      throw new BusinessActionExecuteException(e.getMessage());
    } finally {
      ConnectionFactory.cleanUp(pstmt, rs);
    }
    return ok;
  }

}
