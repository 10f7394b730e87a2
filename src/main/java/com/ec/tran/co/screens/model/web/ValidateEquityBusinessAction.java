/*
 * Business action that calls the database procedure EcBp_Contract_Parties.validateShare for an
 * owner object, daytime and party role taken from a screen event. init must run before execute: it
 * stores the event document, reads NAV_OBJECT_ID and PARTY_ROLE from the retrieve arguments and
 * resolves the daytime through getDaytime. execute calls the procedure only when the document
 * holds at least one /data/object, and reports the result through a UserEventResponse status code
 * instead of throwing.
 */
package com.ec.tran.co.screens.model.web;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

public class ValidateEquityBusinessAction
    implements BusinessAction {

  private Logger log = Logger.getLogger(ValidateEquityBusinessAction.class);
  protected UserEvent ue = null;
  protected Document eventDoc = null;
  protected String ownerId = null;
  protected String party_role = null;
  protected String daytime = null;

  public ValidateEquityBusinessAction() {
  }

  /**
   * Execute the call to the business process
   */
  public Object execute(Connection conn) throws
      BusinessActionExecuteException {
    List objects = eventDoc.selectNodes("/data/object");
    // With no object rows the procedure is skipped and status 0 is returned without touching the
    // connection.
    boolean doIt = objects != null && objects.size() > 0;

    if (log.isDebugEnabled()) {
      log.debug("ownerId=" + ownerId + ", daytime: " + daytime + ", party_role: " + party_role);
    }

    UserEventResponse response = new UserEventResponse();

    if (doIt) {
      String sql =
          "call EcBp_Contract_Parties.validateShare(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?)";

      CallableStatement cstmt = null;
      ResultSet rs = null;

      try {
        // The braces form the JDBC escape syntax for a procedure call.
        cstmt = conn.prepareCall("{" + sql + "}");
        cstmt.setString(1, ownerId);
        cstmt.setString(2, daytime);
        cstmt.setString(3, party_role);

        if (log.isDebugEnabled()) {
          log.debug("execute sql: " + sql);
        }

        cstmt.execute();
        cstmt.close();
        response.setStatusCode(0);
      }
      catch (SQLException e) {
        // Any SQLException, including an error raised by the procedure itself, becomes status 2
        // carrying its message; line breaks become spaces so the text stays on one line.
        log.warn("Validation failed: ", e);

        String msg = e.getMessage();

        msg = msg.replace('\n', ' ');
        msg = msg.replace('\r', ' ');

        response.setStatusCode(2);
        response.setText(msg);
      }
      finally {
        // Only the statement is released here; the connection belongs to the caller and stays
        // open.
        ConnectionFactory.cleanUp(cstmt, rs);
      }
    }
    else {
      log.info(
          "do not perform validate on this since it got no rows");

      response.setStatusCode(0);
    }

    return response;
  }

  /**
   * Initialize the action by passing in the UserEvent
   */
  public void init(UserEvent userEvent) throws
      UnableToMakeBusinessAction {
    // The XML dump runs only with debug logging; an IOException while serialising aborts init with
    // UnableToMakeBusinessAction.
    if (log.isDebugEnabled()) {
      try {
        log.debug("UserEvent xml = " +
                  XMLFormatHelper.toXml(userEvent.getDocument()));
      }
      catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }

    ue = userEvent;
    eventDoc = userEvent.getDocument();

    ownerId = ue.getParameter("RetrieveArgs.nav.NAV_OBJECT_ID");
    party_role = ue.getParameter("RetrieveArgs.nav.PARTY_ROLE");
    daytime = getDaytime();
  }

  private String getDaytime() {
    String date = null;
    // Uses the first datadaytime attribute anywhere in the document; when absent or empty it falls
    // back to the first object's DAYTIME datavalue, and it can still return null.
    Node daytime = eventDoc.selectSingleNode("//@datadaytime");

    if (daytime != null) {
        date = daytime.getText();
    }

    if (date == null || "".equals(date)) {
        log.debug("daytime null");
        daytime = eventDoc.selectSingleNode("/data/object/property[@name='DAYTIME']/@datavalue");

        if (daytime != null) {
            date = daytime.getText();
        }

        log.debug("date: " + date);
    }

    return date;
  }
}
