/*
 * Turns a flat list of contract inventory rows into a grid: each output row stands for one date,
 * contract and location, and each quantity is spread into a column named after the quantity and
 * the inventory type. The transform method first reads every input object into a ContractInventory
 * holder, filing it under its group key and collecting the set of inventory types. It then writes
 * a new class block whose column labels, format masks and editability come from the getCodeText
 * and getClassAttrSetup database lookups. Last, it writes one object per group and adds a blank
 * placeholder for every column the group has no value for.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
* Rearranges contract inventory rows into a matrix with one column per inventory type and quantity.
**/
public class ContractInvMatrixTransformer implements IDocumentTransformer {

	private static Logger log = Logger.getLogger(ContractInvMatrixTransformer.class);
	/**
	 * Selects the single class definition of the input; its REM_CAP and UOM_POPUP properties
	 * supply the viewhidden flags copied to the matrix columns.
	 */
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");
	/**
	 * Selects every input row; each one becomes exactly one ContractInventory.
	 */
	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");

	/**
	 * Rearranges contract inventory rows into a matrix with one column per inventory type and quantity.
	 * @return Document
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent) {
		//Read xml data contains contract inventory values in xml format.
		String dataClassName = ((Element) DAOEcdbMaster.dataClassXPath.selectSingleNode(data)).attributeValue("name");
		// The result is built from scratch, so the input document is only read, never changed.
		Document newData = DocumentHelper.createDocument();
		Element root = newData.addElement("data");
		// These point at the list of the current group and of the current inventory type, and are
		// reused across loop turns until the key changes.
		List<ContractInventory> listCntrInv = null;
		List<ContractInventory> listCntrInvDef = null;
		//TreeMap takes date/contract/location as key and object list value.
		TreeMap<String, List<ContractInventory>> mapCntrInv = new TreeMap<String, List<ContractInventory>>();
		//SortedMap takes inventory type as key and list value.
		SortedMap<String, List<ContractInventory>> mapCntrInvDef = new TreeMap<String, List<ContractInventory>>();
		Element obj = null;
		Element eleClass = (Element) classXPath.selectSingleNode(data);
		//used to store Column property names
		ArrayList<String> qtyName = null;
		// The prev values hold the key of the row before, so a new group or type starts whenever a
		// row's key differs from it.
		String tmpDate = "";
		String prevDate = "";
		String prevInv = "";
		String tempCntr = "";
		String prevCntr = "";
		String prevLoc = "";
		String tempLoc = "";
		String tempInv = "";
		//Reads xml Data for object and creates a sorted TreeMap with date, contract, location as key and list value
		for (Iterator<Element> itObj = objectXPath.selectNodes(data).iterator(); itObj.hasNext();) {
			obj = itObj.next();
			// Rebuilt for every row, so after the loop it holds the quantity names of the last row
			// only, and that one list drives every column and cell below.
			qtyName = new ArrayList<String>();
			ContractInventory cntrInv = new ContractInventory();
			tmpDate = obj.selectSingleNode("property[@name='DAYTIME']").valueOf("@datavalue");
			tempCntr = obj.selectSingleNode("property[@name='CONTRACT_ID_POPUP']").valueOf("@datavalue");
			tempLoc = obj.selectSingleNode("property[@name='LOCATION_ID_POPUP']").valueOf("@datavalue");
			tempInv = obj.selectSingleNode("property[@name='INVENTORY_TYPE']").valueOf("@datavalue");
			// Grouping compares only with the row just before and ignores case, so rows of one
			// date, contract and location must be adjacent to land in one list.
			if (!tmpDate.equalsIgnoreCase(prevDate) || (!tempCntr.equalsIgnoreCase(prevCntr)) || (!tempLoc.equalsIgnoreCase(prevLoc))) {
				prevDate = tmpDate;
				prevCntr = tempCntr;
				prevLoc = tempLoc;
				listCntrInv = new ArrayList<ContractInventory>();
				// The key uses the popup labels, for example "2020-01-01_C1_L1", and the TreeMap
				// orders the output rows by this string; putting a key already present replaces
				// its earlier list.
				mapCntrInv.put(tmpDate + "_" + tempCntr + "_" + tempLoc, listCntrInv);
			}
			// The check against the row before is case sensitive. Only the keys of this map are
			// read later, as the sorted set of inventory types that forms the columns.
			if (!tempInv.equals(prevInv)) {
				prevInv = tempInv;
				listCntrInvDef = new ArrayList<ContractInventory>();
				mapCntrInvDef.put(tempInv, listCntrInvDef);
			}
			String daytime = obj.selectSingleNode("property[@name='DAYTIME']").valueOf("@datavalue");
			cntrInv.setDaytime(daytime);
			String tranSeq = obj.selectSingleNode("property[@name='TRANSACTION_SEQ']").valueOf("@datavalue");
			cntrInv.setTranSeq(tranSeq);
			String value = obj.selectSingleNode("property[@name='LOCATION_ID']").valueOf("@datavalue");
			cntrInv.setLocationId(value);
			value = obj.selectSingleNode("property[@name='LOCATION_ID_POPUP']").valueOf("@datavalue");
			cntrInv.setLocationLabel(value);
			value = obj.selectSingleNode("property[@name='CONTRACT_ID']").valueOf("@datavalue");
			cntrInv.setContractId(value);
			value = obj.selectSingleNode("property[@name='CONTRACT_ID_POPUP']").valueOf("@datavalue");
			cntrInv.setContractLabel(value);
			String objectId = obj.selectSingleNode("property[@name='OBJECT_ID']").valueOf("@datavalue");
			cntrInv.setObjectId(objectId);
			String invType = obj.selectSingleNode("property[@name='INVENTORY_TYPE']").valueOf("@datavalue");
			cntrInv.setInvType(invType);
			// The unit text comes from the popup property and is stored only when a UOM property
			// is found in the loop below.
			String uom = obj.selectSingleNode("property[@name='UOM_POPUP']").valueOf("@datavalue");
			String lastUpdatedDate = obj.valueOf("@datalastupdateddate");
			cntrInv.setUpdatedDate(lastUpdatedDate);
			String lastUpdatedBy = obj.valueOf("@datalastupdatedby");
			cntrInv.setLastUpdatedBy(lastUpdatedBy);
			String recordstatus = obj.valueOf("@datarecordstatus");
			cntrInv.setRecordStatus(recordstatus);
			String createdBy = obj.valueOf("@datacreatedby");
			cntrInv.setCreatedBy(createdBy);
			String createdDate = obj.valueOf("@datacreateddate");
			cntrInv.setCreatedDate(createdDate);
			// The XPath picks properties by substring, and the test below narrows the match to
			// exact names.
			for (Iterator<Element> propertyIteratory = obj.selectNodes("property[contains(@name,'QTY')or contains(@name,'REM_CAP') or contains(@name,'UOM')]").iterator(); propertyIteratory.hasNext();) {
				Element propertyElement = propertyIteratory.next();
				String name = propertyElement.attributeValue("name");
				// UOM_POPUP passes the XPath through "UOM" but fails here. A name ending in "_QTY"
				// other than the three handled below still gets a column, but no value is stored
				// for it.
				if (name.endsWith("_QTY") || name.equals("REM_CAP") || name.equals("UOM")) {
					qtyName.add(name);
					String qty = obj.selectSingleNode("property[@name='" + name + "']").valueOf("@datavalue");
					String verStatus = obj.selectSingleNode("property[@name='" + name + "']").valueOf("@verificationStatus");
					// Status and text are overwritten for each matched property, so the last
					// quantity property decides them for the whole row; the revision values are
					// the same on every pass.
					cntrInv.setVerificationStatus(verStatus);
					String verText=obj.selectSingleNode("property[@name='" + name + "']").valueOf("@verificationText");
					cntrInv.setVerificationText(verText);
					String revNo = obj.valueOf("@datarevno");
					cntrInv.setRevNo(revNo);
					String revText = obj.valueOf("@datarevtext");
					cntrInv.setRevText(revText);
					String revEvent = obj.valueOf("@datarevevent");
					cntrInv.setRevEvent(revEvent);
					if (name.equals("DEBIT_QTY")){
						cntrInv.setDebitQty(qty);
					}else if (name.equals("CREDIT_QTY")) {
						cntrInv.setCreditQty(qty);
					} else if (name.equals("AGGREGATED_QTY")) {
						cntrInv.setAggregatedQty(qty);
					} else if (name.equals("REM_CAP")) {
						cntrInv.setRemCap(qty);
					} else if (name.equals("UOM")) {
						// Uses the value read from UOM_POPUP, not the value of the UOM property
						// itself.
						cntrInv.setUom(uom);
					}
				}
			}
			// Each row goes into both its group list and its type list.
			listCntrInv.add(cntrInv);
			listCntrInvDef.add(cntrInv);
		}
		// The viewhidden flags are taken from the input class so the generated REM_CAP and UOM
		// columns stay hidden when the source columns were hidden.
		Element classPropRemCap = (Element) eleClass.selectSingleNode("property[@name='REM_CAP']");
		String remCapViewhidden = classPropRemCap.valueOf("@viewhidden");
		Element classPropUom = (Element) eleClass.selectSingleNode("property[@name='UOM_POPUP']");
		String uomViewhidden = classPropUom.valueOf("@viewhidden");
		//generating xml for columns
		Element cls = root.addElement("class");
		// The output class keeps the input class name, so the same name appears on the class and
		// on every object.
		cls.addAttribute("name", dataClassName);
		Element eleProp = cls.addElement("property");
		eleProp.addAttribute("name", "DAYTIME");
		eleProp.addAttribute("datatype", "DATE");
		eleProp.addAttribute("viewformatmask", "yyyy-MM-dd");
		eleProp.addAttribute("viewlabel", "Daytime");
		eleProp.addAttribute("vieweditable", "false");
		eleProp.addAttribute("viewwidth", "81");
		eleProp.addAttribute("datarequired", "false");
		eleProp = cls.addElement("property");
		eleProp.addAttribute("name", "CONTRACT_ID");
		eleProp.addAttribute("datatype", "STRING");
		eleProp.addAttribute("viewhidden", "true");
		eleProp = cls.addElement("property");
		eleProp.addAttribute("name", "CONTRACT_ID_POPUP");
		eleProp.addAttribute("datatype", "STRING");
		eleProp.addAttribute("viewlabel", "Contract");
		eleProp.addAttribute("vieweditable", "false");
		eleProp.addAttribute("viewwidth", "120");
		eleProp.addAttribute("datarequired", "false");
		eleProp = cls.addElement("property");
		eleProp.addAttribute("name", "LOCATION_ID");
		eleProp.addAttribute("datatype", "STRING");
		eleProp.addAttribute("viewhidden", "true");
		eleProp = cls.addElement("property");
		eleProp.addAttribute("name", "LOCATION_ID_POPUP");
		eleProp.addAttribute("datatype", "STRING");
		eleProp.addAttribute("viewlabel", "Location");
		eleProp.addAttribute("vieweditable", "false");
		eleProp.addAttribute("viewwidth", "120");
		eleProp.addAttribute("datarequired", "false");
		/*
		 * A column property is created for each inventory type in mapCntrInvDef and each Qty property name.
		 * Each property is named as the Qty property name followed by "_" and the inventory type.
		*/
		for (String key : mapCntrInvDef.keySet()) {
			// With types A and B and qtyName [DEBIT_QTY, REM_CAP], this yields DEBIT_QTY_A,
			// REM_CAP_A, DEBIT_QTY_B and REM_CAP_B, in that order.
			for (int i = 0; i < qtyName.size(); i++) {
				String qty = qtyName.get(i);
				Element classProp = cls.addElement("property");
				String invType = null;
				String classViewFormatMask = null;
				String classAttrLabel = null;
				String classAttrEditable = null;
				// Each column makes four database calls, each on its own connection; the code text
				// depends only on the type. A failing lookup prints its trace and leaves the
				// remaining values null, and the column is still added.
				try {
					invType = getCodeText(key, "CNTR_INV_TYPE");
					classViewFormatMask = getClassAttrSetup("viewformatmask", dataClassName, qty);
					classAttrLabel = getClassAttrSetup("viewlabel", dataClassName, qty);
					classAttrEditable = getClassAttrSetup("vieweditable", dataClassName, qty);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (NamingException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				classProp.addAttribute("name", qty + "_" + key);
				classProp.addAttribute("datatype", "NUMBER");
				classProp.addAttribute("dataunit", "");
				classProp.addAttribute("datarequired", "false");
				classProp.addAttribute("viewwidth", "70");
				// viewlabelhead carries the inventory type's code text, while viewlabel carries
				// the quantity's own label from the class setup.
				classProp.addAttribute("viewlabelhead",invType);
				classProp.addAttribute("viewformatmask", classViewFormatMask);
				classProp.addAttribute("viewlabel", classAttrLabel);
				classProp.addAttribute("vieweditable", classAttrEditable);
				if (qty.equals("REM_CAP")) {
					if (remCapViewhidden.equals("true")) {
						classProp.addAttribute("viewhidden", "true");
					}
				} else if (qty.equals("UOM")) {
					// Adding an attribute that already exists replaces its value, so this changes
					// the NUMBER set above to STRING.
					classProp.addAttribute("datatype", "STRING");
					if (uomViewhidden.equals("true")) {
						classProp.addAttribute("viewhidden", "true");
					}
				}
			}
		}
		//Generating xml property values from map containing contract inventory values.
		StringBuffer id;
		// One output object per group, written in key order.
		for (Map.Entry<String, List<ContractInventory>> mapValues : mapCntrInv.entrySet()) {
			obj = root.addElement("object");
			obj.addAttribute("name", dataClassName);
			obj.addAttribute("status", "unchanged");
			// Gathers one segment per cell: the transaction sequence plus "$" for a filled cell,
			// "0$" for a placeholder. It becomes the object's id element.
			id = new StringBuffer();
			List<ContractInventory> listObj = mapValues.getValue();
			for (ContractInventory listCntrInvObj : listObj) {
				// The five key properties are added again for every item in the group, so a group
				// holding two inventory types carries each of them twice.
				eleProp = obj.addElement("property");
				eleProp.addAttribute("name", "DAYTIME");
				eleProp.addAttribute("datavalue", listCntrInvObj.getDaytime());
				eleProp.addAttribute("status", "unchanged");
				eleProp = obj.addElement("property");
				eleProp.addAttribute("name", "CONTRACT_ID");
				eleProp.addAttribute("datavalue", listCntrInvObj.getContractId());
				eleProp.addAttribute("status", "unchanged");
				eleProp = obj.addElement("property");
				eleProp.addAttribute("name", "CONTRACT_ID_POPUP");
				eleProp.addAttribute("datavalue", listCntrInvObj.getContractLabel());
				eleProp.addAttribute("status", "unchanged");
				eleProp = obj.addElement("property");
				eleProp.addAttribute("name", "LOCATION_ID");
				eleProp.addAttribute("datavalue", listCntrInvObj.getLocationId());
				eleProp.addAttribute("status", "unchanged");
				eleProp = obj.addElement("property");
				eleProp.addAttribute("name", "LOCATION_ID_POPUP");
				eleProp.addAttribute("datavalue", listCntrInvObj.getLocationLabel());
				eleProp.addAttribute("status", "unchanged");
				for (int i = 0; i < qtyName.size(); i++) {
					String listQtyName = qtyName.get(i);
					Map<String, String> idMap = new HashMap<String, String>();
					eleProp = obj.addElement("property");
					// The cell name follows the same quantity-plus-type pattern as the class
					// columns, which is how cells and columns match.
					eleProp.addAttribute("name", listQtyName + "_" + listCntrInvObj.getInvType());
					if (listQtyName.equals("DEBIT_QTY")) {
						eleProp.addAttribute("datavalue", listCntrInvObj.getDebitQty());
					} else if (listQtyName.equals("CREDIT_QTY")) {
						eleProp.addAttribute("datavalue", listCntrInvObj.getCreditQty());
					} else if (listQtyName.equals("AGGREGATED_QTY")) {
						eleProp.addAttribute("datavalue", listCntrInvObj.getAggregatedQty());
					} else if (listQtyName.equals("REM_CAP")) {
						eleProp.addAttribute("datavalue", listCntrInvObj.getRemCap());
					} else if (listQtyName.equals("UOM")) {
						eleProp.addAttribute("datavalue", listCntrInvObj.getUom());
					}
					eleProp.addAttribute("status", "unchanged");
					eleProp.addAttribute("datalastupdateddate", listCntrInvObj.getUpdatedDate());
					// getUpdatedBy returns the value stored by setLastUpdatedBy.
					eleProp.addAttribute("datalastupdatedby", listCntrInvObj.getUpdatedBy());
					eleProp.addAttribute("datacreatedby", listCntrInvObj.getCreatedBy());
					eleProp.addAttribute("datacreateddate", listCntrInvObj.getCreatedDate());
					eleProp.addAttribute("datarevno", listCntrInvObj.getRevNo());
					eleProp.addAttribute("datarevtext", listCntrInvObj.getRevText());
					eleProp.addAttribute("datarevevent", listCntrInvObj.getRevEvent());
					eleProp.addAttribute("datarecordstatus", listCntrInvObj.getRecordStatus());
					eleProp.addAttribute("verificationStatus", listCntrInvObj.getVerificationStatus());
					eleProp.addAttribute("verificationText",listCntrInvObj.getVerificationText());
					// The cell id is built from the four key values by DAOHelper; if that fails,
					// the trace is printed and the id attribute gets a null value.
					idMap.put("DAYTIME", listCntrInvObj.getDaytime());
					idMap.put("INVENTORY_TYPE", listCntrInvObj.getInvType());
					idMap.put("LOCATION_ID", listCntrInvObj.getLocationId());
					idMap.put("CONTRACT_ID", listCntrInvObj.getContractId());
					String ids = null;
					try {
						ids = DAOHelper.convertMapToID(dataClassName, idMap);
					} catch (DAOException e) {
						e.printStackTrace();
					}
					eleProp.addAttribute("id", ids);
					// Appended once per quantity name, so an item with sequence 17 and two names
					// adds "17$17$".
					id.append(listCntrInvObj.getTranSeq()+"$");
			    	}
			}
			List<String> notFoundElement = new ArrayList<String>();
			List<String> foundElement=new ArrayList<String>();
			List<String> propNameToMatch=new ArrayList<String>();
			// The expected names are exactly the columns written in the class block, because both
			// loops use the same keys and the same qtyName.
			for (String key : mapCntrInvDef.keySet()) {
				for (int i = 0; i < qtyName.size(); i++) {
					String listQty=qtyName.get(i)+"_"+key;
					propNameToMatch.add(listQty);
				}
			}
			//Get the properties from row and check if property exist in qty info.If not create a new Property with value ""
			List<Element> propertyList = obj.selectNodes("property [contains(@name,'QTY')or contains(@name,'REM_CAP') or contains(@name,'UOM')]");
			// Every property of this object that matched the substring test counts as present.
			for(Iterator<Element> iter=propertyList.iterator();iter.hasNext(); ){
				Element propElement=iter.next();
				String propId=propElement.attributeValue("name");
				foundElement.add(propId);
			}
			// With columns DEBIT_QTY_A, CREDIT_QTY_A, DEBIT_QTY_B and CREDIT_QTY_B and a group
			// holding only type A, the two B names end up in notFoundElement.
			for(String s:propNameToMatch){
				if(!foundElement.contains(s)){
					notFoundElement.add(s);
				}
			}
			if(notFoundElement!=null){
				for(String name:notFoundElement){
					eleProp = obj.addElement("property");
					eleProp.addAttribute("name", name);
					eleProp.addAttribute("datavalue", "");
					eleProp.addAttribute("status", "unchanged");
					eleProp.addAttribute("datadaytime", "");
					eleProp.addAttribute("verificationStatus", "");
					eleProp.addAttribute("verificationText", "");
					eleProp.addAttribute("vieweditable", "false");
					// A placeholder has id "0" and is not editable, which sets it apart from the
					// real cells.
					eleProp.addAttribute("id", "0");
					id.append("0"+"$");
				}
			}
			// For the example above, with A's sequence 17, the text is "17$17$0$0$": real segments
			// in item order, then one zero segment per placeholder.
			obj.addElement("id").addText(id.toString());
		}
		return newData;
	}

	/**
	 * This function returns the code text for the Contract Inventory Type.
	 * @param code is the Contract Inventory Type.
	 * @param codeType is the code type of Contract Inventory Type
	 * @return codeText
	 **/
	private String getCodeText(String code, String codeType) throws SQLException, NamingException, ParseException {
		String codeText = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// Every call opens its own connection, and the finally block releases it even when the
			// query fails.
			conn = ConnectionFactory.getConnection();
			// The database function is evaluated by selecting from dual, so at most one row comes
			// back.
			sql = "select ec_prosty_codes.code_text(?, ?) from dual";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, code);
			pstmt.setString(2, codeType);
			rs = pstmt.executeQuery();
			// With no row the method returns null, which transform then writes as the column head.
			if (rs.next()) {
				codeText = rs.getString(1);
			}
		} catch (SQLException e) {
			log.error("sql failed", e);
			// Logged here and rethrown, so transform's catch prints it again and carries on with a
			// null head.
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return codeText;
	}

	/**
	 * This method fetches the class attributes from database
	 * @param attrSetup - to indicate if the attribute is EDITABLE, FORMATMASK or LABEL
	 * @param className - name of the class the attribute belongs to
	 * @param attrName - name of the attributes to be fetched
	 * @return String
	 **/
	private String getClassAttrSetup(String attrSetup, String className, String attrName) throws SQLException, NamingException, ParseException {
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = null;
		String classAttrSetup = null;

		try {
			conn = ConnectionFactory.getConnection();
			// Only the three setting names tested below put a query in sql.
			sql = "";
			if (attrSetup.equals("viewlabel")) {
				// The label is read straight from its column; without a matching row the result
				// stays null.
				sql = "select label from class_attr_presentation where class_name = ? and attribute_name = ? ";
			}
			// The setting is cut out of the presentation syntax as a key=value pair ending at the
			// next ';' or at the end of the text. For example,
			// "viewwidth=70;viewformatmask=#,##0.00;vieweditable=true" asked for viewformatmask
			// yields "#,##0.00". A syntax without the setting gives no row, so the setting stays
			// unset. The concatenated attrSetup is always one of the two literals tested here.
			if (attrSetup.equals("viewformatmask") || attrSetup.equals("vieweditable")) {
				// lastno is the position of the next ';' counted from firstno, minus one, which is
				// the setting's length. With no ';', instr gives 0, so lastno is -1 and decode
				// uses the full text length, which substr simply clips at the end. So
				// "...;vieweditable=true" yields "vieweditable=true" and then "true". instr takes
				// the first place the setting name occurs anywhere in the syntax.
				sql = "select substr(firsttolast, instr(firsttolast, '=') + 1) from "
						+ "( select static_presentation_syntax, "
						+ "substr(static_presentation_syntax, firstno, decode(lastno, -1, length(static_presentation_syntax), lastno)) firsttolast from "
						+ "( select static_presentation_syntax, "
						+ "firstno, (instr(substr(static_presentation_syntax, firstno),';') - 1) lastno "
						+ "from "
						+ "( select static_presentation_syntax, instr(static_presentation_syntax, '" + attrSetup + "') firstno "
						+ "from class_attr_presentation "
						+ "where class_name = ? "
						+ "and attribute_name = ? "
						+ ") where firstno > 0 "
						+ ") "
						+ ") ";
			}
			pstmt = conn.prepareStatement(sql);
			// Both queries bind the class name first and the attribute name second.
			pstmt.setString(1, className);
			pstmt.setString(2, attrName);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				classAttrSetup = rs.getString(1);
			}
		} catch (SQLException e) {
			log.error("sql failed", e);
			throw e;
		} catch (NamingException e) {
			// Rethrown without logging, unlike the SQL failure above.
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return classAttrSetup;
	}

	/**
	 * Holds the values of one input row as strings, exactly as read from the document. It is an
	 * inner class, so it needs an enclosing transformer instance, which transform supplies.
	 */
	class ContractInventory {
		/**
		 * Holds the DAYTIME value; the setter and getter are named setDaytime and getDaytime.
		 */
		private String date;
		private String tranSeq;
		private String objectId;
		private String updatedDate;
		private String debitQty;
		private String creditQty;
		private String remCap;
		private String aggQty;
		private String invType;
		private String contractLabel;
		private String contractId;
		private String locationId;
		private String locationLabel;
		private String viewEditable;
		private String verificationStatus;
		private String verificationText;
		private String recordStatus;
		private String createdBy;
		private String createdDate;
		private String lastUpdatedBy;
		private String revNo;
		private String revText;
		private String revEvent;
		/**
		 * Holds the UOM_POPUP text, not the value of the UOM property.
		 */
		private String uom;
		public void setDaytime(String date) {
			this.date = date;
		}

		public String getDaytime() {
			return date;
		}

		public void setTranSeq(String seq) {
			this.tranSeq = seq;
		}

		public String getTranSeq() {
			return tranSeq;
		}

		public void setUpdatedDate(String updatedDate) {
			this.updatedDate = updatedDate;
		}

		public String getUpdatedDate() {
			return updatedDate;
		}
		public void setContractLabel(String cntrLabel) {
			this.contractLabel = cntrLabel;
		}

		public String getContractLabel() {
			return contractLabel;
		}
		public void setContractId(String contractId) {
			this.contractId = contractId;
		}

		public String getContractId() {
			return contractId;
		}

		public void setLocationLabel(String locLabel) {
			this.locationLabel = locLabel;
		}

		public String getLocationLabel() {
			return locationLabel;
		}
		public void setLocationId(String locId) {
			this.locationId = locId;
		}

		public String getLocationId() {
			return locationId;
		}

		public void setInvType(String inv) {
			this.invType = inv;
		}

		public String getInvType() {
			return invType;
		}

		public void setObjectId(String objectId)
		{
			this.objectId = objectId;
		}

		public String getObjectId()
		{
			return objectId;
		}

		public void setViewEditable(String viewEditable)
		{
			this.viewEditable = viewEditable;
		}

		public String getViewEditable()
		{
			return viewEditable;
		}

		public String getVerificationStatus() {
			return verificationStatus;
		}

		public void setVerificationStatus(String verificationStatus) {
			this.verificationStatus = verificationStatus;
		}

		public void setVerificationText(String verificationText){
			this.verificationText = verificationText;
		}

		public String getVerificationText() {
			return verificationText;
		}

		public void setDebitQty(String debitQty) {
			this.debitQty = debitQty;
		}

		public String getDebitQty() {
			return debitQty;
		}

		public void setCreditQty(String credit) {
			this.creditQty = credit;
		}

		public String getCreditQty() {
			return creditQty;
		}

		public void setAggregatedQty(String agg) {
			this.aggQty = agg;
		}

		public String getAggregatedQty() {
			return aggQty;
		}

		public void setRemCap(String cap) {
			this.remCap = cap;
		}

		public String getRemCap() {
			return remCap;
		}

		public void setRecordStatus(String recordstatus) {
			this.recordStatus = recordstatus;
		}

		public String getRecordStatus() {
			return recordStatus;
		}

		public void setCreatedBy(String createdby) {
			this.createdBy = createdby;
		}

		public String getCreatedBy() {
			return createdBy;
		}

		public void setLastUpdatedBy(String user) {
			this.lastUpdatedBy = user;
		}

		/**
		 * Returns lastUpdatedBy, so transform writes it as datalastupdatedby.
		 */
		public String getUpdatedBy() {
			return lastUpdatedBy;
		}

		public void setCreatedDate(String createddate) {
			this.createdDate = createddate;
		}

		public String getCreatedDate() {
			return createdDate;
		}

		public void setRevNo(String revNo){
			this.revNo=revNo;
		}

		public String getRevNo(){
			return revNo;
		}

		public void setRevText(String revText){
			this.revText=revText;
		}

		public String getRevText(){
			return revText;
		}

		public void setRevEvent(String revEvent){
			this.revEvent=revEvent;
		}

		public String getRevEvent(){
			return revEvent;
		}

		public void setUom(String uom){
			this.uom=uom;
		}

		public String getUom(){
			return uom;
		}

		@Override
		public String toString() {
			// Lists the quantities, unit, sequence, update date and object id only, not the key or
			// audit fields.
			return "ContractInventory [Debit Qty=" + debitQty + ",Credit Qty=" + creditQty + ",Aggregated Qty=" + aggQty
					+ ",Remaining Capacity=" + remCap + ",Uom" + uom+ ", Transaction Seq=" + tranSeq + ", Updated Date=" + updatedDate + ", Object Id=" + objectId + "]";
		}
	}
}
