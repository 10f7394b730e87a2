/*
 * Calls the database procedure EcBp_Cargo_Transport.moveCargo once for each distinct cargo number
 * in the request, passing the same OFFSET and FORECAST_ID each time. Cargo numbers come either
 * from one column of the comma-separated selected_rows_key rows, chosen by CARGO_NO_INDEX, or from
 * the single CARGO_NO parameter when no index is sent. Errors inside the call loop are returned as
 * status 2 with the message.
 */
package com.ec.tran.cp.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class MoveCargoAction extends AbstractBusinessAction {

  public MoveCargoAction() {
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
    response.setStatusCode(0);
    
    Set setCargoNo = null;
    
    
    // Every parameter is only logged here; nothing in this loop changes a value used later.
    Map map = userEvent.getParmeters();

    Iterator it = map.entrySet().iterator();
    log.debug("==================================================");
    while (it.hasNext()) {
       Map.Entry pairs = (Map.Entry)it.next();
       log.debug(pairs.getKey() + " = " + pairs.getValue());
       
    }
    log.debug("==================================================");
    
    
    // A set keeps each cargo number once, so a cargo selected in two rows is moved only once;
    // iteration order is not defined.
    setCargoNo = new HashSet();
    
    
    String cargo_no_index = userEvent.getParameter("CARGO_NO_INDEX");
    log.debug("CARGO_NO_INDEX=" + cargo_no_index);
    
    if (cargo_no_index != null)
	{    
    	
	    int index = Integer.parseInt(cargo_no_index);
	    
	    // A negative index leaves the set empty, so no procedure call is made and status 0 is
	    // returned.
	    if (index >= 0)
	    {    
	    
	    
	    
	        // get the index for CARGO_NO
	        
	        log.debug("CARGO_NO index=" + index);
	        
	        String selected_rows_key = userEvent.getParameter("selected_rows_key");
	        log.debug("selected_rows_key:" + selected_rows_key);
	        
	        
	        
	        
	        // Example: selected_rows_key "A$C1$x,B$C2$y" with index 1 yields the rows A$C1$x and
	        // B$C2$y and the cargo numbers C1 and C2.
	        StringTokenizer st = new StringTokenizer(selected_rows_key, ",");
	        
	        
	        while(st.hasMoreTokens()) {
	        	String item = st.nextToken();
	        	  
	          log.debug("current row=" + item);
	        	  
	          // The dollar sign is escaped because split takes a regular expression; trailing
	          // empty fields are dropped, so "A$" gives one field.
	          String[] itemRow = item.split("\\$");
	          
	          
	          log.debug("Number of items in current row=" + itemRow.length);
	          
	          // Rows with too few fields for the index are skipped without error.
	          if (itemRow.length > index)
	          { 
	        	  
	            log.debug("CARGO_NO=" + itemRow[index]);
	        	  
	            setCargoNo.add(itemRow[index]);              
	          }           
	          
	          
	        }
	        
        }
	
    }
    else
    {
    	String cargo_no = userEvent.getParameter("CARGO_NO");
        
        // Without CARGO_NO_INDEX the single CARGO_NO value is used, added as is even when the
        // parameter is absent.
        setCargoNo.add(cargo_no);
    	
    }
    
    
    
    String offset_days = userEvent.getParameter("OFFSET");
    String fcast_id = userEvent.getParameter("FORECAST_ID");
    
    
    String actionSql = "{call EcBp_Cargo_Transport.moveCargo(?,?,?)}"; 
    PreparedStatement pstmt = null;
    
    try {
      
       
       Iterator cargoes = setCargoNo.iterator();
       while (cargoes.hasNext()){
    	   
          String cargo_no = (String)cargoes.next();
      	
          log.debug("Element: " + cargo_no);
      	
          // release the statement of the previous cargo before preparing a new one
          ConnectionFactory.cleanUp(pstmt, null);
          pstmt = conn.prepareStatement(actionSql);
          
          pstmt.setString(1, cargo_no);
          pstmt.setString(2, offset_days);       
          pstmt.setString(3, fcast_id);       
        
          log.debug("Parameters:" + cargo_no + " / " + offset_days + " / " + fcast_id);       
          
          // Each cargo's call runs as soon as it is reached; if one fails the loop stops, and the
          // calls already executed for earlier cargoes are not undone by this method.
          pstmt.execute();
       
    
       }
       
      
      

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
      ConnectionFactory.cleanUp(pstmt, null);
    }
    
    return response;
    

  }

}
