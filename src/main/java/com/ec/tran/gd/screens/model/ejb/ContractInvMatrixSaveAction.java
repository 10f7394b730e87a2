package com.ec.tran.gd.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ContractInvMatrixSaveAction implements BusinessAction
{
	private static Logger log = Logger.getLogger(ContractInvMatrixSaveAction.class);

	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");

	private UserEvent ue = null;
	private Document doc = null;

	/**
	 * Creates a UEResponse object with status code 0. Reads the class name from the user event document and builds a new document with one object per
	 * modified debit or credit quantity property, holding the ID and both the debit and the credit quantity for that inventory type. Sets the new document
	 * back on the user event.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);

		// Get the name of the class/table we're saving to
		String dataClassName = ((Element) DAOEcdbMaster.dataClassXPath.selectSingleNode(doc)).attributeValue("name");

		// Create a new document
		Document newData = DocumentHelper.createDocument();
		// Root of document is new data
		Element root = newData.addElement("data");
		// Add the class, name is same as name of class we're saving
		Element cls = root.addElement("class");
		cls.addAttribute("name", dataClassName);

		// Get the objects with all property nodes associated
		Iterator itObj = objectXPath.selectNodes(doc).iterator();

		String strDebitOrCredit = null;
		while (itObj.hasNext())
		{
			Element obj = (Element) itObj.next();

			Iterator itProp = obj.selectNodes("property[contains(@name,'DEBIT_QTY')or contains(@name,'CREDIT_QTY')]").iterator();
			List updatedInvType= new ArrayList();
			while (itProp.hasNext())
			{
				Element prop = (Element) itProp.next();

				// Get info for property
				String name = prop.valueOf("@name");
				String status = prop.valueOf("@status");
				String dataValue = prop.valueOf("@datavalue");
				String dataLastUpdatedDate = prop.valueOf("@datalastupdateddate");

				// Get info for class
				String revText = obj.valueOf("@datarevtext");
				String revEvent = prop.valueOf("@datarevevent");

				// Get the ID for the row
				String id = prop.valueOf("@id");
				
				// Skip properties whose inventory type has already been written for this object
				Boolean alreadyWritten=false;
				for(int i=0;i<updatedInvType.size();i++)
				{
					String invType = updatedInvType.get(i).toString();
					if (name.equalsIgnoreCase("DEBIT_QTY_" + invType) || name.equalsIgnoreCase("CREDIT_QTY_" + invType))
					{
						alreadyWritten=true;
						break;
					}
				}

				// Only care if the property status is modify
				if("modify".equalsIgnoreCase(status) && alreadyWritten.equals(false))
				{

					if (name.contains("DEBIT_QTY"))
					{
						strDebitOrCredit = "DEBIT_QTY";
					}
					else if (name.contains("CREDIT_QTY"))
					{
						strDebitOrCredit = "CREDIT_QTY";
					}

					// If we find something we care about, create the appropriate nodes
					log.debug("Creating new object element: (" + strDebitOrCredit + ")" + id);

					// Add object element and attributes
					Element newObj = root.addElement("object");
					newObj.addAttribute("name", dataClassName);
					newObj.addAttribute("status", status);
					newObj.addAttribute("datalastupdateddate", dataLastUpdatedDate);
					newObj.addAttribute("datarevtext", revText);
					newObj.addAttribute("datarevevent", revEvent);

					// Add id and property for the saving of data based on status
					Element newProp = newObj.addElement("id");
					newProp.setText(id);

					newProp = newObj.addElement("property");
					newProp.addAttribute("name", strDebitOrCredit);
					newProp.addAttribute("datavalue", dataValue);
					newProp.addAttribute("status", status);
					newProp.addAttribute("datalastupdateddate", dataLastUpdatedDate);

					Map<String, String> idMap = new HashMap<String, String>();
					try
					{
						idMap = DAOHelper.convertIDToMap(dataClassName, id);
					}
					catch (DAOException e)
					{
						e.printStackTrace();
						throw new BusinessActionExecuteException("Invalid id " + id + " for " + dataClassName, e);
					}
					String inventoryType = idMap.get("INVENTORY_TYPE");
					
					updatedInvType.add(inventoryType);

					if (strDebitOrCredit.contains("DEBIT_QTY")) {
						Element creditProp = (Element) obj.selectSingleNode("property[contains(@name,\'CREDIT_QTY_" + inventoryType.toUpperCase() + "')]");
						String dataValueCredit = creditProp.valueOf("@datavalue");

						newProp = newObj.addElement("property");
						newProp.addAttribute("name", "CREDIT_QTY");
						newProp.addAttribute("datavalue", dataValueCredit);
						newProp.addAttribute("status", status);
						newProp.addAttribute("datalastupdateddate", dataLastUpdatedDate);
					}
					else if (strDebitOrCredit.contains("CREDIT_QTY")) {
						Element debitProp = (Element) obj.selectSingleNode("property[contains(@name,\'DEBIT_QTY_" + inventoryType.toUpperCase() + "')]");
						String dataValueDebit = debitProp.valueOf("@datavalue");

						newProp = newObj.addElement("property");
						newProp.addAttribute("name", "DEBIT_QTY");
						newProp.addAttribute("datavalue", dataValueDebit);
						newProp.addAttribute("status", status);
						newProp.addAttribute("datalastupdateddate", dataLastUpdatedDate);
					}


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
