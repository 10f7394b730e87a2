/*
 * Forwards the send-out business action to a class whose name is read from a customise key, so
 * each installation can plug in its own implementation. init reads the key, loads and instantiates
 * the named class by reflection and hands it the same user event. execute then passes the caller's
 * connection to that instance and returns its response. When no instance exists, execute answers
 * with status 2 and a text naming the key.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;

import java.sql.Connection;
import java.util.concurrent.ExecutionException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SendOutNomMessageAction implements BusinessAction
{
	private static final Logger log = Logger.getLogger(SendOutNomMessageAction.class);

	private String className = null;
	/**
	 * Set only by init, and only when the key gives a class name and construction succeeds;
	 * otherwise it stays null, and execute reports that as an error.
	 */
	private BusinessAction action = null;
	private static String CUST_KEY = "/com/ec/tran/gd/screens/send_output_nom/java_class";

	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException, ExecutionException {

		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);

		if(action != null){
			// The delegate's result replaces the default response, so its status code is what the
			// caller sees; the cast requires the delegate to return a UserEventResponse.
			response = (UserEventResponse)action.execute(conn);
		}
		else{
			response.setStatusCode(2);
			response.setText(CUST_KEY + " has no value");
		}
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {

		try {
			className = CustomiseMgr.getCustomiseView().getProperty(CUST_KEY).getValueString();

			if(log.isInfoEnabled())
				log.info("Class name configured = "+ className + " for customise key = "+ CUST_KEY);

			if(className != null){
				// Class.forName and newInstance need a class with an accessible no-argument
				// constructor, and the cast requires it to implement BusinessAction.
				Class classDefinition = Class.forName(className);
				action = (BusinessAction)classDefinition.newInstance();
				action.init(userEvent);
			}
		} catch (EJBException e) {
			// Errors from reading the customise key are printed and not rethrown, so init
			// completes with action still null and execute later reports status 2.
			e.printStackTrace();
		} catch (FinderException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
			// Reflection failures, by contrast, stop init with UnableToMakeBusinessAction carrying
			// the class name and the cause.
			throw new UnableToMakeBusinessAction("Cannot make " + className + ": " + e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new UnableToMakeBusinessAction("Cannot make " + className + ": " + e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new UnableToMakeBusinessAction("Cannot make " + className + ": " + e);
		}
	}

}
