/*
 * Handles the cargo document screen's generate_docs button by collecting parcel numbers and then
 * either scheduling or directly running CargoDocGenerate. The parcels are either every parcel of
 * the selected cargo, taken from storage lift nominations, or the parcels selected on screen. Two
 * customised properties choose the path and the parcel source. The scheduled path builds an action
 * XML carrying the document set and a semicolon-joined parcel list. The immediate path replaces
 * the event's document with a PARCEL_NO document and runs CargoDocGenerate within the same
 * request, through doBAExecute's setScreenArgXML, init and execute sequence.
 */
package com.ec.tran.to.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.scheduler.action.CreateScheduleAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CargoDocuments extends AbstractBusinessAction {

    public static String nvl(String first, String second) {
	// Returns second when first is null or empty; for example nvl("", "X") gives "X".
	return ((first == null || first.equals("")) ? second : first);
    }

    /**
     * Escapes a value for use inside an XML attribute.
     */
    private static String escapeXml(String value) {
	// A null value becomes the text "null"; ampersand, angle brackets and both quote characters
	// are replaced by entities, and every other character is copied.
	String s = String.valueOf(value);
	StringBuilder sb = new StringBuilder(s.length());
	for (char c : s.toCharArray()) {
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&apos;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }


    @Override
    public Object execute(Connection conn)
    	throws BusinessActionExecuteException,
    		ExecutionException {

	UserEventResponse response = new UserEventResponse();

	String button = userEvent.getParameter("buttonID");
	// Only the generate_docs button does any work; any other button returns a new response with no
	// status or text set.
	if (button.equals("generate_docs")) {

		// The document set is passed on in both paths; in the scheduled path it becomes the
		// CARGO_DOC_SET argument that CargoDocGenerate reads back.
		String docSet = userEvent.getParameter("SaveArgs.CARGO_DOC_SET");
		String parcelNo = "";

	    if (log.isDebugEnabled()) {
	    	log.debug("Generating selected documents");
	    	log.debug("this.screenArgXML:\n"+this.screenArgXML.asXML());
	    	log.debug("this.userEvent.getDocument():\n"+this.userEvent.getDocument().asXML());
	    }
	    
	    response.setStatusCode(0);

	    String doScheduled = "";
	    String doAllParcels = "";
	    String strCargoNo = "";
	    CustomiseView customiseView = null;
	    
	    try {
	      // Both flags are read in one try, so if either property is missing both fall back to N,
	      // which means immediate generation for the selected parcels only; later checks accept Y
	      // in any case.
	      customiseView = CustomiseMgr.getCustomiseView();

	      // Whether reports should be generated through the scheduler
	      doScheduled = (String) customiseView
	          .getProperty("/com/ec/tran/to/screens/cargo_document/scheduled").getValue();
	      doAllParcels = (String) customiseView
	          .getProperty("/com/ec/tran/to/screens/cargo_document/allparcels").getValue();		      
	    } catch (FinderException e) {
	    	// Default to immediate...
	      doScheduled = "N";
	      doAllParcels = "N";
	    } catch (NamingException e) {
	      throw new BusinessActionExecuteException("Business Action ended in a NamingException", e);
	    } catch (javax.ejb.EJBException e) {
	      throw new BusinessActionExecuteException("Business Action ended in a EJBException", e);
	    }
	    
	    log.debug("doAllParcels:"+doAllParcels);
	    
	    // Set up a set to collect parcelsNo in. This is used for both 
	    // the make all parcels and the selected parcels case
	    Set<String> listParcels = new HashSet<String>();
	    
	    // The HashSet drops duplicate parcel numbers, but its iteration order is unspecified, so
	    // parcels reach the list or document below in no particular order.
	    if (doAllParcels.equalsIgnoreCase("Y")) {
	    	// Should we all parcels for the current cargo
	    	
	    	// Get the cargo no
		    Element eleCargoNo = (Element) userEvent.getDocument()
		    .selectSingleNode("/data/object/property[@name='CARGO_NO']");
		    // The query returns the distinct non-null parcel numbers of this cargo using the
		    // caller's connection, which is left open; only the statement and result set are
		    // released.
		    strCargoNo = eleCargoNo.attributeValue("datavalue");
		    log.debug("CargoNo:"+strCargoNo);
	    	    
		    PreparedStatement pstmt = null;
		    ResultSet rs = null;
		    String sql = "SELECT distinct parcel_no FROM storage_lift_nomination where cargo_no = ? and parcel_no is not null" ;
		    try {
		    	pstmt = conn.prepareStatement(sql);
		    	pstmt.setString(1, strCargoNo);
		    	rs = pstmt.executeQuery();
		    	while (rs.next()) {
		    		parcelNo = rs.getString("PARCEL_NO");
		    		listParcels.add(parcelNo);
				}		    
		    } catch (SQLException e) {
		        log.error("sql failed: " + sql, e);
		        throw new BusinessActionExecuteException("Business Action ended in a SqlException", e);
		    } finally {
		    	// release resources
		        ConnectionFactory.cleanUp(pstmt, rs);
		    }

	    }else{
	    	// Find the selected parcels...
			Iterator it = userEvent
			.getDocument()
			.selectNodes("/data/object/property[@name='PARCEL_NO']")
			.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				parcelNo = el.attributeValue("datavalue");
				listParcels.add(parcelNo);
			}
	    }
	    
	    AbstractBusinessAction busAction=null;
	    Document docAction = null;
	    Element scrArgXML = null;

		if (doScheduled.equalsIgnoreCase("Y")) {		
			// ASync BA - Scheduling the document
	    	log.debug("ASync BA / Scheduling Cargo Doc Generation");
	    	
	    	// Use the scheduler...
	        CreateScheduleAction createScheduleAction = new CreateScheduleAction();
	        String funcArea = "";
			try {
				// The scheduler group is the functional area id for CARGO.
				funcArea = createScheduleAction.getFunctionalAreaId("CARGO");
			} catch (NamingException e) {
				log.debug("NamingException in getting functionalAreaId for CARGO", e);
				throw new BusinessActionExecuteException("Business Action ended in a NamingException", e); 
			} catch (SQLException e) {
				log.debug("SQLException in getting functionalAreaId for CARGO", e);
				throw new BusinessActionExecuteException("Business Action ended in a SQLException", e); 
			}

			// Setup the scheduling object
			Calendar cal = Calendar.getInstance();
	        cal.setTime(SchedulerUtil.ECNowDate());

	        String strParcelList = "";
	        // Parcels 101 and 102 become "101;102;" and then "101;102" once the trailing separator
	        // is cut; an empty set stays an empty string.
	        for (String pn:listParcels) {
	        		
	        	strParcelList = strParcelList + pn;
	        	strParcelList = strParcelList + ";";
	        }
	        
	        // Remove the last ";" 
	        if (strParcelList.length() > 0) {
	        	strParcelList = strParcelList.substring(0, strParcelList.length() - 1);
	        }
	        
			log.debug("ParcelNo(s):"+strParcelList+" / DocSet:"+docSet);			
	        // Generate Cargo Document
	        // Create the Action for execution
	        CreateScheduleAction action = new CreateScheduleAction();
	        // The outer action creates an auto-named schedule entry for CargoDocGenerate in the
	        // CARGO group. The inner action's arguments are what CargoDocGenerate later reads as
	        // CARGO_DOC_SET and PARCEL_NO_LIST, and they are escaped because the text is parsed as
	        // XML.
	        String actionXml = "<action class='com.ec.frmw.scheduler.action.CreateScheduleAction'>\r\n"
	        	+"      <!-- Doing All Parcels: "+doAllParcels+" -->\r\n"
	        	+"      <arg name='description' value='CargoDocument generation using the Scheduler'/>\r\n"
	        	+"      <arg name='name' value='CargoDocGenerate'/>\r\n"
	        	+"      <arg name='autoname' value='true' valuetype='constant'/>\r\n"
				+"      <arg name='group' value='"+escapeXml(funcArea)+"'/>\r\n"
	          	+"      <action name='CargoDocGenerate'>\r\n"
	        	+"           <arg name='CARGO_DOC_SET' value='"+escapeXml(docSet)+"'/>\r\n"
	        	+"           <arg name='PARCEL_NO_LIST' value='"+escapeXml(strParcelList)+"'/>\r\n"
	        	+"      </action>\r\n"
	        	+"</action>\r\n";
	        try {
	        	docAction = DocumentHelper.parseText(actionXml);
				// The root action element becomes the screen arguments that doBAExecute hands to
				// CreateScheduleAction.
				scrArgXML = docAction.getRootElement();
			} catch (DocumentException e) {
				response.setText("DocumentException in scheduling of a report");
				response.setStatusCode(2);
				log.error("DocumentException in scheduling of a report", e);
				throw new BusinessActionExecuteException("Business Action ended in a DocumentException", e); 
			}

			// Do the schedule
			response = doBAExecute(conn, response, (AbstractBusinessAction) (Object) action, scrArgXML);
			
		}else{
			// Synchronized BA - Executing the BA
			
			// We need to build a new parcel_no xml document as userEvent
			String newDoc = ""
	      	  	+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"  
				+ "<data>\r\n"
				+ "    <object name='THE_CLASS'>\r\n"
				+ "    <!-- Doing All Parcels: "+doAllParcels+" -->\r\n";
			
			// Each parcel becomes one PARCEL_NO property, the shape that CargoDocGenerate's
			// execute selects with /data/object/property[@name='PARCEL_NO'].
			for (String pn:listParcels) {
				newDoc = newDoc 
				+ "        <property name='PARCEL_NO' datavalue='"+escapeXml(pn)+"' />\r\n";
			}
			newDoc = newDoc  
				+ "    </object>\r\n"
				+ "</data>\r\n";
			
			Document newDocXML = null;
			try {
				newDocXML = DocumentHelper.parseText(newDoc);
			} catch (DocumentException e) {
				response.setText("DocumentException in scheduling of a report");
				response.setStatusCode(2);
				log.error("DocumentException in creation of a report", e);
			}
			// Update userEvent with the new document
			userEvent.setDocument(newDocXML);
			
			// The event now carries the new document, so CargoDocGenerate sees a non-null document
			// and runs in immediate mode, taking the document set from SaveArgs.CARGO_DOC_SET;
			// this action's own screen arguments are passed through.
			log.debug("Executing Synchronised BA");
			busAction = new CargoDocGenerate();
			response = doBAExecute(conn, response, busAction, screenArgXML);
		}
	}
	
	return response;
    }
    
    private UserEventResponse doBAExecute(Connection conn, 
    		UserEventResponse response,
    		AbstractBusinessAction busAction, Element scrArgXML) 
    		throws BusinessActionExecuteException, ExecutionException {
    	
		try {			
			log.debug("Executing BA setScreenArgXML:"+scrArgXML);

			// The screen arguments are cloned before being handed over, so the called action works
			// on its own copy of the element.
			busAction.setScreenArgXML((Element) scrArgXML.clone());
			log.debug("Executing BA init(userEvent):"+this.userEvent.getDocument().asXML());
			// init runs after setScreenArgXML and before execute; the called action reads this
			// action's userEvent, including any document replaced above.
			busAction.init(this.userEvent);
			log.debug("Executing BA execute");
			// The called action's response replaces the one passed in, so text or status set
			// earlier is kept only if the called action leaves it unset.
			response = (UserEventResponse) busAction
			.execute(conn);
			log.debug("Done executing BA");			
		} catch (UnableToMakeBusinessAction e) {
			response.setText("UnableToMakeBusinessAction in scheduling of a report");
			response.setStatusCode(2);
			log.debug("UnableToMakeBusinessAction in scheduling of a report", e);
			throw new BusinessActionExecuteException("Business Action ended in a UnableToMakeBusinessAction", e); 
		}
		return response;
    }

}
