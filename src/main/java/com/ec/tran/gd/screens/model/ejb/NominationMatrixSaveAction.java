package com.ec.tran.gd.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class NominationMatrixSaveAction implements BusinessAction
{
	private static Logger log = Logger.getLogger(NominationMatrixSaveAction.class);

	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");

	private UserEvent ue = null;
	private Document doc = null;

	/**
	 * Creates a UEResponse object with status code 0. Builds a new document for the class given in the retrieve arguments, with one object per quantity
	 * property that has status modify or create, holding the ID, the quantity and the nomination sequence. Sets the new document back on the user event.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);

		// Get the name of the field we are looking for
		String qtyFieldName = ue.getParameter("RetrieveArgs.QTY");

		String className = ue.getParameter("RetrieveArgs.CLASS");

		// Create a new document
		Document newData = DocumentHelper.createDocument();
		// Root of document is new data
		Element root = newData.addElement("data");
		// Add the class, name is same as name of class we're saving
		Element cls = root.addElement("class");
		cls.addAttribute("name", className);

		// Get the objects with all property nodes associated
		Iterator itObj = objectXPath.selectNodes(doc).iterator();

		while (itObj.hasNext())
		{
			Element obj = (Element) itObj.next();

			Iterator itProp = obj.selectNodes("property[contains(@name,'" + qtyFieldName + "')]").iterator();
			while (itProp.hasNext())
			{
				Element prop = (Element) itProp.next();

				// Get info for property
				String name = prop.valueOf("@name");
				String status = prop.valueOf("@status");
				String dataValue = prop.valueOf("@datavalue");
				String dataDaytime = prop.valueOf("@datadaytime");

				// Get the ID for the row
				String id = prop.valueOf("@id");

				// Only care if the property status is modify or create
				if("modify".equalsIgnoreCase(status) || "create".equalsIgnoreCase(status))
				{
					// If we find something we care about, create the appropriate nodes
					log.debug("Creating new object element: (" + name + ")" + id);

					// Add object element and attributes
					Element newObj = root.addElement("object");
					newObj.addAttribute("name", className);
					newObj.addAttribute("status", status);
					newObj.addAttribute("datalastupdateddate", dataDaytime);

					// Add id and property for the saving of data based on status
					Element newProp = newObj.addElement("id");
					newProp.setText(id);

					newProp = newObj.addElement("property");
					newProp.addAttribute("name", qtyFieldName);
					newProp.addAttribute("datavalue", dataValue);
					newProp.addAttribute("status", status);

					newProp = newObj.addElement("property");
					newProp.addAttribute("name", "NOMINATION_SEQ");
					newProp.addAttribute("datavalue", id);
					newProp.addAttribute("status", status);

				}

			}

		}

		ue.setDocument(newData);

		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
	{
		ue = userEvent;
		doc = ue.getDocument();

		if (log.isDebugEnabled())
		{
			try
			{
				log.debug("XML from screen = " + XMLFormatHelper.toXml(doc));
			}
			catch (IOException e)
			{
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

	}

}
