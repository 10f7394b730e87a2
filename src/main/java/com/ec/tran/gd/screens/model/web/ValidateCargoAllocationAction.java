/*
 * Decides whether a cargo calculation may run, from the cargo's current status in the database and
 * the user's access level. init takes the cargo number, a status code and the access level from
 * the user event. execute first looks up the display text for the event's status code through
 * getCodeText, which uses its own connection. It then calls a database function for the cargo's
 * current status on the caller's connection and checks that status against per-status access
 * thresholds. Status 0 allows the run, and status 2 blocks it with a message built from the
 * display text.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.dom4j.Document;

public class ValidateCargoAllocationAction implements BusinessAction
{

	private Category cat = Category.getInstance(ValidateAllocationAction.class.getName());

	// original user event
	protected UserEvent ue = null;
	protected Document eventDoc = null;
	protected String cargoNo = null;
	protected String cargoStatus = null;
	protected Integer accessLevel = null;

	/**
	 * Default constructor.
	 */
	public ValidateCargoAllocationAction() {

	}

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		if(cat.isDebugEnabled())
			cat.debug(" :: Cargo No :: " + cargoNo + " :: Access Level :: " + accessLevel + " :: Cargo Status :: " + cargoStatus);

		UserEventResponse response = new UserEventResponse();
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String status = null;
		String codeText = null;
		try {
			// The display text comes from the status sent in the event, not from the status the
			// database function returns below; if the lookup throws, codeText stays null and the
			// message shows "null".
			codeText = getCodeText(cargoStatus);
		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (NamingException e1) {
			e1.printStackTrace();
		} 
		// The inner call reads the cargo's stored status and the outer one maps it to a status
		// code; parameter 1 is the function result, registered as VARCHAR before execute.
		String sql = "? = call EcBp_Cargo_Status.getEcCargoStatus(ec_cargo_transport.cargo_status(?))";

		try
		{
			cstmt = conn.prepareCall("{" + sql + "}");
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, cargoNo);

			if(cat.isDebugEnabled())
				cat.debug("execute sql: " + sql);

			cstmt.execute();

			status = cstmt.getString(1);
			cat.debug(" :: Status :: " + status);

			// Thresholds: A needs exactly level 60, C needs at least 50, and T, O, R or D need
			// more than 10. Level 50 passes for C but is refused for A, and any other code is
			// refused at every level.
			if(status.equalsIgnoreCase("A") && accessLevel.equals(60))
				response.setStatusCode(0);
			else if(status.equalsIgnoreCase("C") && accessLevel >= 50)
				response.setStatusCode(0);
			else if(((status.equalsIgnoreCase("T") || status.equalsIgnoreCase("O") || status.equalsIgnoreCase("R") || status.equalsIgnoreCase("D")) && accessLevel > 10))
				response.setStatusCode(0);
			else
			{
				response.setStatusCode(2);
				response.setText("Calculation cannot run when Cargo Status is "+ codeText);
			}

			cstmt.close();
		}
		catch (SQLException e)
		{
			cat.warn("Validation failed: ", e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
			return response;
		}
		finally
		{
			ConnectionFactory.cleanUp(cstmt, rs);
		}

		return response;

	}

	/**
	 * Returns the CODE_TEXT for the given code under TRAN_CARGO_STATUS, or the code itself when no
	 * row matches; SQL errors are logged and rethrown, and the connection is always released in
	 * finally.
	 */
	private String getCodeText(String cargoText) throws SQLException, NamingException {
		String sql = "select CODE_TEXT from TV_EC_CODES_POPUP where CODE_TYPE = 'TRAN_CARGO_STATUS' and CODE = ?";

		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null; 

		try 
		{
			if(cat.isDebugEnabled())
				cat.debug("Sql :: " + sql + ", Cargo Text :: " + cargoText);

			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, cargoText);
			rs = pstmt.executeQuery();
			if(rs.next())
				cargoText = rs.getString(1); 
		}
		catch (SQLException e) 
		{
			cat.error("Sql failed :: " + sql, e);
			throw e;
		}
		catch (NamingException e) 
		{
			throw e;
		}
		finally 
		{
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return cargoText;
	}

	/**
	 * Implementation of {@link BusinessAction} interface method.
	 * 
	 * @see com.ec.eccore.controller.event.BusinessAction#init(UserEvent)
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		if(cat.isDebugEnabled())
		{
			try
			{
				cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			}
			catch(IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

		// save off user event and parameters
		ue = userEvent;
		eventDoc = userEvent.getDocument();

		cargoNo = ue.getParameter("RetrieveArgs.cargo_status.CARGO_NO");
		cargoStatus = ue.getParameter("RetrieveArgs.cargo_status.STATUS");
		// The access level is compared against the thresholds in execute.
		accessLevel = ue.getAccessLevel();
	}
}
