/*
 * Business action for a forecast-manager undo. For each changed row it checks whether the row
 * still exists in the data view dv_ plus the class name, keyed on the object id, forecast id and
 * parcel number taken from the row's "$"-separated id. When the row is absent and the document
 * holds more than one object, it writes the row's UNDO_IND to DV_FCST_MAN_NOM_SCHED_ACT and
 * detaches the object. With a single object it instead retargets the document to class
 * FCST_MAN_NOM_SCHED_ACT with id object$parcel. init only stores the event and its document;
 * execute does all the work and reports SQL errors as status 2 while moving on to the next object.
 */
package com.ec.tran.cp.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class FCManagerUndoAction extends AbstractBusinessAction{
  private static Logger log = Logger.getLogger(FCManagerUndoAction.class);
  private Document doc = null;
  private UserEvent ue = null;
  private String parcelNo = null;
  private String objectId = null;
  private String forecastId= null;


  /**
    Class name of the screen document; the data view queried is dv_ followed by this name.
  */
  private String CLASS_NAME = null;

  public FCManagerUndoAction() {
  }

  /**
   * Execute the call to the business process
   */
  public Object execute(Connection conn) throws
      BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    response.setStatusCode(0);

    // The class name is read at execute time from the document that init stored.
    CLASS_NAME = ((Element) doc.selectSingleNode("/data/class")).attributeValue("name");
    // The text is built before the name check below; the check runs inside each object's try, so a
    // rejected name gives status 2 for that object.
    String sql = "select * from dv_"+CLASS_NAME+" where object_id=? and forecast_id=? and parcel_no=?" ;
    List nodes = doc.selectNodes("/data/object");

    Iterator it = nodes.iterator();

    while (it.hasNext()) {
      Element objEl = (Element) it.next();

      // Objects marked unchanged never reach the database.
      if (objEl.attributeValue("status").equals("unchanged")) {
        continue;
      }

      String ids = objEl.selectSingleNode("id").getText();
      StringTokenizer token = new StringTokenizer(ids, "$");

      // The id must hold parts in threes, e.g. "OBJ$FC$P1" gives object OBJ, forecast FC, parcel
      // P1; with more parts the last triple wins.
      while (token.hasMoreElements()) {
        objectId = token.nextToken();
        forecastId= token.nextToken();
        parcelNo  =token.nextToken();
      }

      PreparedStatement pstmt  = null;
      ResultSet rs   = null;
      PreparedStatement updatepstmt   = null;
      try {
        // the class name is put into the SQL text, so only plain identifiers are accepted
        if (CLASS_NAME == null || !CLASS_NAME.matches("\\w+")) {
          throw new SQLException("Invalid class name: " + CLASS_NAME);
        }

        pstmt = conn.prepareStatement(sql);

        pstmt.setString(1, objectId);
        pstmt.setString(2, forecastId);
        pstmt.setString(3, parcelNo);

        if (log.isDebugEnabled()) {
          log.debug("execute sql: " + sql +"  Object ID: "+objectId+" Forecast Id:  "+forecastId+"Parcel No: "+parcelNo);
        }

        rs=pstmt.executeQuery();
        // A row still present in the view leaves the object and document as they are.
        if(!rs.next())
        {
          String undoInd=((Element)objEl.selectSingleNode("property[@name='UNDO_IND']")).attributeValue("datavalue");
          // The count covers every /data/object in the document, unchanged ones included, as
          // selected before the loop.
          if(nodes.size()>1)
          {
            String updatesql ="update DV_FCST_MAN_NOM_SCHED_ACT set UNDO_IND=? where OBJECT_ID=? and "
                              +" PARCEL_NO = ?";
            updatepstmt=conn.prepareStatement(updatesql);
            updatepstmt.setString(1, undoInd);
            updatepstmt.setString(2, objectId);
            updatepstmt.setString(3, parcelNo);
            updatepstmt.executeUpdate();
            // After the update the object is removed from the document the event goes on with.
            objEl.detach();
          }
          else
          {
              log.debug("Test it ");
              Element classel = (Element)doc.selectSingleNode("/data/class");

              // With a single object, the whole document's class is switched, and the object's id
              // loses the forecast part, e.g. OBJ$P1.
              classel.addAttribute("name","FCST_MAN_NOM_SCHED_ACT");

              Element idElement = (Element)objEl.selectSingleNode("id");
              objEl.addAttribute("name","FCST_MAN_NOM_SCHED_ACT");
              String idToUpdate = objectId + "$" + parcelNo;
              idElement.setText(idToUpdate);
           }

        }

        // Closed here on success; the finally block releases them again, which also covers the
        // failure path.
        pstmt.close();

        if(updatepstmt != null)
          updatepstmt.close();

      } catch (SQLException e) {
          // A failure sets status 2 for the whole response, and later objects are still processed;
          // nothing resets the code to 0.
          log.warn("Exeception occured: ", e);

          String msg = e.getMessage();

          msg = msg.replace('\n', ' ');
          msg = msg.replace('\r', ' ');

          response.setStatusCode(2);
          response.setText(msg);

       }

      finally {
          ConnectionFactory.cleanUp(pstmt, rs);
          ConnectionFactory.cleanUp(updatepstmt, null);
      }
    }

    return response;
  }

  /**
   * Initialize the action by passing in the UserEvent
   */
  public void init(UserEvent userEvent) throws
      UnableToMakeBusinessAction {
    // Only stores the event and its document; the class name and keys are read later by execute.
    ue = userEvent;
    doc = ue.getDocument();

  }


}
