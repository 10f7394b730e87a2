/*
 * Passes four request parameters from the inherited userEvent to the database procedure
 * ue_cargo_action.execute and reports the outcome in a UserEventResponse. Success leaves status 0,
 * and any exception is caught and turned into status 2 with its message, so execute returns a
 * response on every path shown here.
 */
package com.ec.tran.cp.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GenericCargoAction extends AbstractBusinessAction {

  public GenericCargoAction() {
    super();
  }

  /**
   * Execute the Action
   * 
   * @return response
   */
  @Override
  public Object execute(Connection conn)
      throws BusinessActionExecuteException {

    UserEventResponse response = new UserEventResponse();
    // Status 0 is the success value; only the two catch blocks change it to 2.
    response.setStatusCode(0);
  
    
    String itemID = userEvent.getParameter("itemID");
    String cargo_no = userEvent.getParameter("CARGO_NO");
    String parcel_no = userEvent.getParameter("PARCEL_NO");
    String param = userEvent.getParameter("PARAMETER");
    
    // The four placeholders are bound by position, in the order itemID, CARGO_NO, PARCEL_NO,
    // PARAMETER.
    String actionSql = "{call ue_cargo_action.execute(?,?,?,?)}"; 
    PreparedStatement pstmt = null;
    
    try {
      
    	
      pstmt = conn.prepareStatement(actionSql);
      
      pstmt.setString(1, itemID);      
      pstmt.setString(2, cargo_no); 
      pstmt.setString(3, parcel_no);
      pstmt.setString(4, param);
      
      log.debug("Parameters:" + itemID + " / " + cargo_no + " / " + parcel_no + " / " + param);       
      
      pstmt.execute();
      
      log.debug("Done...");

    } catch (SQLException e) {

      response.setStatusCode(2);
      response.setText("SQL Action failed\n<br>" + e.getMessage());
      log.error(e.getMessage());
      return response;

    } catch (Exception e) {

      response.setStatusCode(2);
      response.setText("Action failed\n<br>" + e.getMessage());

      log.error(e.getMessage());

      return response;

    } finally {
      // Runs after the normal path and after both early returns, so the statement is released in
      // each case; no result set is opened, hence null.
      ConnectionFactory.cleanUp(pstmt, null);
    }
    
    return response;
    

  }

}
