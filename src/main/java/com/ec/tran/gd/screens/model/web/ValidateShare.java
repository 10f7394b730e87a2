/*
 * Validates nomination point shares through the database procedure ue_nompnt_share.validateShare.
 * init stores the event document, then reads the nomination point id and a daytime from it;
 * getDaytime needs the document already stored. execute calls the procedure only when the document
 * holds at least one /data/object element, and with none it returns status 0 at once. An SQL error
 * becomes status 2, with the message flattened to one line.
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

public class ValidateShare implements BusinessAction
{
	private Logger log = Logger.getLogger(ValidateShare.class);

	protected Document eventDoc = null;
	protected String nompntId = null;
	protected String daytime = null;

	public ValidateShare()
	{

	}

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{

		List objects = eventDoc.selectNodes("/data/object");

		boolean doIt = objects != null && objects.size() > 0;

		if(log.isDebugEnabled())
			log.debug("nompntId="+ nompntId + ", daytime: " + daytime);

		UserEventResponse response = new UserEventResponse();

		if(doIt)
		{
			// The daytime text must match YYYY-MM-DD"T"HH24:MI:SS, the format to_date applies on
			// the database side.
			String sql = "call ue_nompnt_share.validateShare(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";

			CallableStatement cstmt = null;
			try
			{
				cstmt = conn.prepareCall("{" + sql + "}");
				cstmt.setString(1, nompntId);
				cstmt.setString(2, daytime);

				if(log.isDebugEnabled())
					log.debug("execute sql: " + sql);

				cstmt.execute();
				cstmt.close();

				response.setStatusCode(0);
			}
			catch (SQLException e)
			{
				log.warn("Validation failed: ", e);
				String msg = e.getMessage();
				msg = msg.replace('\n', ' ');
				msg = msg.replace('\r', ' ');
				response.setStatusCode(2);
				response.setText(msg);
				return response;
			}
			finally
			{
				// Only the statement is released; the connection is the caller's and stays open.
				ConnectionFactory.cleanUp(cstmt, null);
			}
		}
		else
		{
			log.info("do not perform validate on this since it got no rows");
			response.setStatusCode(0);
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
		if(log.isDebugEnabled())
		{
			try
			{
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			}
			catch(IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

		// save off user event and parameters
		eventDoc = userEvent.getDocument();

		// get the nomination point id
		nompntId = userEvent.getParameter("RetrieveArgs.PeriodNominationPointShare.OBJECT_ID");

		// get daytime
		daytime = getDaytime();
	}

	/**
	 * Gets the daytime from the event document.
	 */
	private String getDaytime()
	{
		String date = null;
		// //@datadaytime selects the first datadaytime attribute anywhere in the document, in
		// document order.
		Node daytime = eventDoc.selectSingleNode("//@datadaytime");
		if(daytime != null)
			date = daytime.getText();

		if(date == null || "".equals(date))
		{
			log.debug("daytime null");
			// look in customized search attributes
			daytime = eventDoc.selectSingleNode("/data/object/property[@name='DAYTIME']/@datavalue");
			if(daytime != null)
				date = daytime.getText();
				log.debug("date: "+ date);
		}

		return date;
	}
}
