/*
 * Runs a database-side validation of a dispatching calculation run. init copies six navigation
 * arguments from the user event into fields, and execute later binds them, in the procedure's
 * parameter order, to EcBp_Calc_Disp.ValidateCalcRun on the caller's connection. Any SQL error
 * from the call becomes a status 2 response carrying the error message, and a normal return gives
 * status 0. init must run before execute, or every argument is bound as null.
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
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.dom4j.Document;

public class ValidateAllocationAction implements BusinessAction
{

	private Category cat = Category.getInstance(ValidateAllocationAction.class.getName());

	// original user event
	protected UserEvent ue = null;
	protected Document eventDoc = null;
	protected String calc_collection = null;
	protected String from_date = null;
	protected String to_date = null;
	protected String job_no = null;
	protected String nomcycle = null;
	protected String job_id = null;

	/**
	 * Default constructor.
	 */
	public ValidateAllocationAction()
	{

	}

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{

		if(cat.isDebugEnabled())
			cat.debug("Validate dispatching calculation: calc_collection=" + calc_collection
					+ ", from_date: " + from_date + ", to_date: " + to_date + ", job_no = "+ job_no +", nomcycle = " + nomcycle);

		UserEventResponse response = new UserEventResponse();

		// Both dates arrive as text and are converted on the database side with the format
		// YYYY-MM-DD"T"HH24:MI:SS, so the navigation values must use that literal T separator
		// between date and time.
		String sql = "call EcBp_Calc_Disp.ValidateCalcRun(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?,?)";

		CallableStatement cstmt = null;
		ResultSet rs = null;
		try
		{
			cstmt = conn.prepareCall("{" + sql + "}");
			cstmt.setString(1, calc_collection);
			cstmt.setString(2, from_date);
			cstmt.setString(3, to_date);
			cstmt.setString(4, job_no);
			cstmt.setString(5, nomcycle);
			cstmt.setString(6, job_id);

			if(cat.isDebugEnabled())
				cat.debug("execute sql: " + sql);

			cstmt.execute();
			cstmt.close();


			response.setStatusCode(0);
		}
		catch (SQLException e)
		{
			cat.warn("Validation failed: ", e);
			String msg = e.getMessage();
			// Line breaks are replaced by spaces so the message shows as one line of text;
			// "abc\r\ndef" becomes "abc  def", with one space for each replaced character.
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
			return response;
		}
		finally
		{
			// Only the statement and result set are passed to cleanUp; the connection belongs to
			// the caller and stays open.
			ConnectionFactory.cleanUp(cstmt, rs);
		}

		return response;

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
				// The event XML is serialised only when debug logging is on, so a serialisation
				// failure can stop init only in that case.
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

		from_date = ue.getParameter("RetrieveArgs.nav.FROMDATE");
		to_date = ue.getParameter("RetrieveArgs.nav.TODATE");
		calc_collection = ue.getParameter("RetrieveArgs.nav.ALLOC_NETWORK_OBJECT_ID");
		job_no = ue.getParameter("RetrieveArgs.nav.ALLOC_JOB");
		nomcycle = ue.getParameter("RetrieveArgs.nav.NOM_CYCLE_CODE");
		job_id = ue.getParameter("RetrieveArgs.nav.JOB_ID");


	}
}
