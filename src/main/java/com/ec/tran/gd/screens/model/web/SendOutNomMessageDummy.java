/*
 * Placeholder business action that sends nothing: execute answers with status 2 and a text saying
 * a project-specific class must be set under the send-output customise key, and init ignores the
 * event.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;

public class SendOutNomMessageDummy implements BusinessAction
{
	/**
	 * Default constructor.
	 */
	public SendOutNomMessageDummy()
	{

	}

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();

		// Status 2 is the error code the other actions in this package return, so the caller
		// treats an unconfigured send as failed.
		response.setStatusCode(2);
		response.setText("No message sent.\n" +
				"Must implement prject specific java class and set customise key " +
				"/com/ec/tran/gd/screens/send_output_nom/java_class");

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
	}
}
