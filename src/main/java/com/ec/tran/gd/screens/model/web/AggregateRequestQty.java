/*
 * Calls the EcDp_Contract_Capacity.aggregateRequestQty stored procedure as a business action
 * driven by a user event, and reports the outcome as a UserEventResponse status. init must run
 * before execute. It keeps the event document, reads the contract, operational location and
 * capacity type from RetrieveArgs parameters, and takes the daytime from the document. execute
 * calls the procedure only when the document holds /data/object nodes. It returns status 0 on
 * success or skip, and status 2 with the database message on an SQLException.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

public class AggregateRequestQty implements BusinessAction {
  private Logger log = Logger.getLogger(AggregateRequestQty.class);
	
  protected Document eventDoc;
  protected String contractId;
  protected String operLocationId;
  protected String cntrCapType;
  protected String daytime;

  public AggregateRequestQty() {
    eventDoc = null;
    contractId = null;
    operLocationId = null;
    cntrCapType = null;
    daytime = null;
  }

  public Object execute(Connection conn)
      throws BusinessActionExecuteException {
    boolean doIt = false;
    // eventDoc is set only by init, so calling execute first fails with a NullPointerException; an
    // empty selection skips the procedure call.
    List objects = eventDoc.selectNodes("/data/object");
    doIt = (objects != null && objects.size() > 0);
    
    if (log.isDebugEnabled())
      log.debug("contractId: " + contractId + ", daytime: " + daytime + ", operLocationId: " + operLocationId + ", cntrCapType: " + cntrCapType);
    
    UserEventResponse response = new UserEventResponse();

    if (doIt) {
      // The daytime string must match the pattern with a literal T between date and time, such as
      // the form 2000-01-01T06:00:00; a null daytime reaches the procedure as SQL null.
      String sql = "call EcDp_Contract_Capacity.aggregateRequestQty(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?)";
      CallableStatement cstmt = null;

      try {
        // The braces form the JDBC escape syntax for a procedure call.
        cstmt = conn.prepareCall("{" + sql + "}");
        cstmt.setString(1, contractId);
        cstmt.setString(2, daytime); 
        cstmt.setString(3, operLocationId); 
        cstmt.setString(4, cntrCapType); 
        
        if (log.isDebugEnabled())
          log.debug("execute sql: " + sql); 
        cstmt.execute();
        cstmt.close();
        
        //There was no exception so status 0 = successful
        response.setStatusCode(0);
        
      } catch (SQLException e) {
        log.warn("Validation failed: ", e);
        
        String msg = e.getMessage();
        // Line breaks are flattened so the database message fits on one line of response text.
        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');
        // Status 2 marks a database failure, as opposed to 0 for success or skip.
        response.setStatusCode(2);
        response.setText(msg);
      } finally {
        // Runs on both paths, so the statement is released even when execute throws.
        ConnectionFactory.cleanUp(cstmt, null);
      }
    } else {
      log.info("do not perform validate on this since it got no rows");
      // An event with no object rows is treated as success, not as an error.
      response.setStatusCode(0);
    }

    return response;
  }

  public void init(UserEvent userEvent) throws com.ec.eccore.controller.ejb.UnableToMakeBusinessAction {
    if (log.isDebugEnabled()) {
      // The XML dump happens only with debug logging on, so an IOException aborts init only in
      // that mode.
      try {
        log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }

    eventDoc = userEvent.getDocument();

    contractId = userEvent.getParameter("RetrieveArgs.contract_capacity_req.OBJECT_ID");
    operLocationId = userEvent.getParameter("RetrieveArgs.contract_capacity_req.OPER_LOCATION_ID");
    cntrCapType = userEvent.getParameter("RetrieveArgs.contract_capacity_req.CNTR_CAP_TYPE");
    daytime = getDaytime();
  }

  /**
   * Prefers the first datadaytime attribute found anywhere in the document, falls back to the
   * DAYTIME property's datavalue when that is missing or empty, and may return null if neither
   * exists.
   */
  private String getDaytime() {
    String date = null;

    Node daytime = eventDoc.selectSingleNode("//@datadaytime");

    if (daytime != null)
      date = daytime.getText();

    if (date == null || "".equals(date)) {
      log.debug("daytime null");
      daytime = eventDoc.selectSingleNode("/data/object/property[@name='DAYTIME']/@datavalue");
      if (daytime != null)
        date = daytime.getText();
      log.debug("date: " + date);
    }
    return date;
  }
}
