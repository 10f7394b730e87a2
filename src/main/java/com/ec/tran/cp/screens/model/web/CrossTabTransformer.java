/*
 * Pivots a flat list of instruction objects, one per receiver and document, into a grid for one
 * screen. The grid has either one row per receiver with a column group per document, or one row
 * per document with a column group per receiver. transform reads the receiver, document-set and
 * instruction objects under /insruction/data of the input and builds a new document. Its single
 * class element defines the generated columns, and one object per row holds cells that start with
 * defaults and are then overwritten from the matching instruction. The classType argument picks
 * the three source class names and the key that ties an instruction to a receiver: a parcel
 * number, or an object id plus template code. The alignment argument picks the layout, and nothing
 * but the logger outlives a call.
 */
package com.ec.tran.cp.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Transforms records from rows to columns so one record per receiver / doc is displayed
 * on one screen with default data etc
 * Three different flows for LIFTING_ACCOUNT, COMPANY and STANDARD
 */
public class CrossTabTransformer
implements IDocumentTransformer {

	/**
	 * Used only to dump the whole input and output XML at debug level.
	 */
	private Logger log = Logger.getLogger(CrossTabTransformer.class);

	/* (non-Javadoc)
	 * @see com.ec.eccore.util.transform.IDocumentTransformer#transform(org.dom4j.Document, java.util.Map, com.ec.eccore.controller.event.ViewEvent)
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		// Serialising the document happens only when debug logging is on; an IOException from the
		// formatter is printed to standard error and the transform carries on.
		if (log.isDebugEnabled()) {
			try {
				log.debug(XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Selects the source class names and the matching key below; a null value is handled the
		// same as STANDARD.
		String classInput = (String) args.get("classType");
		String classType = null;

		// The three class names belong to this call. Only a null classType, STANDARD,
		// LIFTING_ACCOUNT or COMPANY assigns them.
		String DOC_SET_CLASS = null;
		String RECEIVER_CLASS = null;
		String INSTRUCTION_CLASS = null;
		
		// The null test comes first so equals is never called on a null input; STANDARD is also
		// the default flow.
		if ((null==classInput) || (classInput.equals("STANDARD"))) {	
			DOC_SET_CLASS = "LIFTING_DOC_SET";
			RECEIVER_CLASS = "LIFTING_DOC_RECEIVER";
			INSTRUCTION_CLASS = "LIFT_DOC_INSTRUCTION";
			// Stored as the literal STANDARD even when the input was null, so the later classType
			// comparisons have a value to call equals on in this flow.
			classType = "STANDARD";
			
		} else if (classInput.equals("LIFTING_ACCOUNT")) {
			DOC_SET_CLASS = "LIFT_ACC_DOC_SET";
			RECEIVER_CLASS = "LIFT_ACC_RECEIVER_TEMP";
			INSTRUCTION_CLASS = "LIFT_ACC_DOC_INSTR_TEMP";
			classType = classInput;
			
		} else if (classInput.equals("COMPANY")) {
			DOC_SET_CLASS = "COMPANY_DOC_SET";
			RECEIVER_CLASS = "COMPANY_RECEIVER_TEMP";
			INSTRUCTION_CLASS = "COMPANY_DOC_INSTR_TEMP";
			classType = classInput;
		}

		// The output gets one class element named after the instruction class; its property
		// children are the column definitions, and every row object added to root later carries
		// the same name.
		Document dataOut = DocumentHelper.createDocument();
		Element root = dataOut.addElement("data");
		Element classEl = root.addElement("class");
		classEl.addAttribute("name", INSTRUCTION_CLASS);
		
		Element obj = null;
		Element objProp = null;		
		Element clProp = null;
		
		// A null or empty alignment selects RECEIVER_ROW; any value other than these and DOC_ROW
		// ends in the exception at the end of the method.
		String alignment = (String)args.get("alignment"); // RECEIVER_ROW or DOC_ROW

		if (alignment==null || alignment.equals("") || alignment.equals("RECEIVER_ROW")) {

			//create the columns
			//create the receiver ones
			clProp = classEl.addElement("property");
			// RECEIVER_ID carries the receiver key as a hidden column, while RECEIVER_ID_POPUP
			// shows the receiver name read only.
			clProp.addAttribute("name", "RECEIVER_ID");
			clProp.addAttribute("viewhidden", "true");
			clProp.addAttribute("datatype", "STRING");

			clProp = classEl.addElement("property");
			clProp.addAttribute("name", "RECEIVER_ID_POPUP");
	        clProp.addAttribute("datatype", "STRING");
	        clProp.addAttribute("vieweditable", "false");
	        
	        // Width and label of the receiver name column come from the receiver class definition
	        // in the input, so that property must exist there; dom4j's addAttribute does not write
	        // a null value, so a missing viewwidth leaves the column without one.
	        Element rcvrIdPopupElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +RECEIVER_CLASS+ 
	        		"']/property[@name='RECEIVER_ID_POPUP']");
		    String viewWidthRcvr = rcvrIdPopupElement.attributeValue("viewwidth");
		    clProp.addAttribute("viewwidth", viewWidthRcvr);

		    String labelRcvr = rcvrIdPopupElement.attributeValue("viewlabel");
		    clProp.addAttribute("viewlabel", labelRcvr);
	        
	        // class level vieweditable flags of the instruction class, used where the object has none
	        Element rcvrOrgElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +
	                 INSTRUCTION_CLASS+"']/property[@name='ORIGINAL']");
	        String rcvrOrgVieweditable = rcvrOrgElement.attributeValue("vieweditable");
	             
	        Element rcvrCopyElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +
	               INSTRUCTION_CLASS+"']/property[@name='COPIES']");
	        String rcvrCopyVieweditable = rcvrCopyElement.attributeValue("vieweditable");

	        // docs keeps the document codes in input order, which fixes both the column order and
	        // the order in which codes are joined into each row id.
	        ArrayList docs = new ArrayList();
	        Iterator it = data.selectNodes("/insruction/data/object[@name='" +DOC_SET_CLASS+"']").iterator();
			while (it.hasNext()) {
				Element element = (Element) it.next();
				
				Element docCode = (Element) element.selectSingleNode("property[@name='DOC_CODE']");
				Element docName = (Element) element.selectSingleNode("property[@name='CODE_TEXT']");

				docs.add(docCode.attributeValue("datavalue"));
	
				clProp = classEl.addElement("property");
				// Each document code yields a column group named from the code, e.g. code BOL1
				// gives BOL1_ORG, BOL1_ORG_POPUP, BOL1_COPY and BOL1_ID, all headed by the
				// document name.
				clProp.addAttribute("name", docCode.attributeValue("datavalue")+"_ORG");
				clProp.addAttribute("datatype", "STRING");
				clProp.addAttribute("viewlabel", "Org");
		        clProp.addAttribute("viewlabelhead", docName.attributeValue("datavalue"));

		        if ((docCode.attributeValue("datavalue")).startsWith("BOL")) {// BOL docs need a popup for ORG_POPUP
		        	// For BOL codes the raw ORG column is hidden and the visible ORG_POPUP column
		        	// picks a value from the code popup; the dependency writes the returned CODE
		        	// back into the hidden ORG column of the current row.
		        	clProp.addAttribute("viewhidden", "true");
		        	
		        	clProp = classEl.addElement("property");
		        	clProp.addAttribute("name", docCode.attributeValue("datavalue")+"_ORG_POPUP");
					clProp.addAttribute("datatype", "STRING");
					clProp.addAttribute("viewlabel", "Org");
			        clProp.addAttribute("viewlabelhead", docName.attributeValue("datavalue"));			        
					
		        	// The popup lists codes whose CODE_TYPE is CARGO_DOC_ORIGINAL and shows their
		        	// CODE_TEXT, translated and cached.
		        	clProp.addAttribute("PopupQueryURL", "/com.ec.frmw.co.screens/query/ec_code_popup.xml");
		        	clProp.addAttribute("PopupLayout","/com.ec.frmw.co.screens/layout/ec_code_popup.xml");
		        	clProp.addAttribute("PopupWhereColumn","CODE_TYPE");
		        	clProp.addAttribute("PopupWhereValue","CARGO_DOC_ORIGINAL");
		        	clProp.addAttribute("PopupWhereOperator","=");
		        	clProp.addAttribute("PopupReturnColumn","CODE_TEXT");
		        	clProp.addAttribute("PopupDependency","Screen.this.currentRow."+docCode.attributeValue("datavalue")+"_ORG=ReturnField.CODE");
	
		        	clProp.addAttribute("PopupWidth","250");
		        	clProp.addAttribute("PopupHeight","300");
		        	clProp.addAttribute("PopupCache","true");
		        	clProp.addAttribute("viewtranslate","true");
		        	clProp.addAttribute("viewwidth","100");
	
		        } else { //not a bol so select checkbox
		        	// Other documents show ORG directly as a checkbox and get no popup column at
		        	// all.
		        	clProp.addAttribute("viewtype", "checkbox");
		        }
	
				clProp = classEl.addElement("property");
				clProp.addAttribute("name", docCode.attributeValue("datavalue")+"_COPY");
				clProp.addAttribute("datatype", "INTEGER");
				clProp.addAttribute("viewlabel", "Copy");
		        clProp.addAttribute("viewlabelhead", docName.attributeValue("datavalue"));
		        clProp.addAttribute("viewwidth", "70");
	
				clProp = classEl.addElement("property");
				// The hidden _ID column holds the id of the matched instruction object and stays
				// empty when no instruction matches.
				clProp.addAttribute("name", docCode.attributeValue("datavalue")+"_ID");
				clProp.addAttribute("viewhidden", "true");
				clProp.addAttribute("datatype", "STRING");
	
			}
			
			//for each receiver create an object with the columns of every doc
			String parcelNo = null;
			// parcelNo, or objectId and templateCode, hold the current receiver's key for the
			// matching below; which of them is filled depends on classType.
			String objectId = null;
			String templateCode = null;
			Iterator itRec = data.selectNodes("/insruction/data/object[@name='" +RECEIVER_CLASS+"']").iterator();
			while (itRec.hasNext()) {
				Element element = (Element) itRec.next();
				
				// Every receiver object must carry RECEIVER_ID and RECEIVER_ID_POPUP, as their
				// elements are dereferenced without a null check.
				String recId = ((Element)element.selectSingleNode("property[@name='RECEIVER_ID']")).attributeValue("datavalue");
				String recName = ((Element)element.selectSingleNode("property[@name='RECEIVER_ID_POPUP']")).attributeValue("datavalue");
				
				if (classType.equals("STANDARD")) {
					parcelNo = ((Element)element.selectSingleNode("property[@name='PARCEL_NO']")).attributeValue("datavalue");
					
				} else if (classType.equals("LIFTING_ACCOUNT") || classType.equals("COMPANY")) {
					objectId = ((Element)element.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
					templateCode = ((Element)element.selectSingleNode("property[@name='TEMPLATE_CODE']")).attributeValue("datavalue");
				}
	
				// Each receiver becomes one row object; the row status is unchanged, while each
				// cell carries its own status.
				obj = root.addElement("object");
				obj.addAttribute("name", INSTRUCTION_CLASS);
				obj.addAttribute("status","unchanged");
				
				objProp = obj.addElement("property");
				objProp.addAttribute("name", "RECEIVER_ID");
				objProp.addAttribute("datavalue",recId);
	
				objProp = obj.addElement("property");
				objProp.addAttribute("name", "RECEIVER_ID_POPUP");
				objProp.addAttribute("datavalue",recName);
				
				// The id element is filled only after the document loop, once all codes have been
				// joined.
				Element idEl = obj.addElement("id");
				String ids = null;
				
				boolean first = true;// for row date and other system fields
				
				Iterator itDoc = docs.iterator();
				while (itDoc.hasNext()) {
					String code = (String) itDoc.next();
					// Builds the row id in document order, e.g. codes BOL1 and COO give BOL1$COO.
					ids = (ids==null)? code : ids+"$"+code;

					// Cells start as a new record with ORG set to N and empty copies and id; a
					// matching instruction below overwrites these, because dom4j's addAttribute
					// replaces an attribute of the same name.
					Element originalEl = obj.addElement("property");
					originalEl.addAttribute("name", code+"_ORG");
					originalEl.addAttribute("datavalue", "N");
					originalEl.addAttribute("status", "create");

					Element copyEl = obj.addElement("property");
					copyEl.addAttribute("name", code+"_COPY");
					copyEl.addAttribute("datavalue", "");
					copyEl.addAttribute("status", "create");

					Element instrIdEl = obj.addElement("property");
					instrIdEl.addAttribute("name", code+"_ID");
					instrIdEl.addAttribute("datavalue", "");
					instrIdEl.addAttribute("status", "create");

					Element orgPopupEl = null;
					// ORG_POPUP cells exist only for BOL codes, in step with the column
					// definitions built above.
					if (code.startsWith("BOL")) {
						orgPopupEl = obj.addElement("property");
						orgPopupEl.addAttribute("name", code+"_ORG_POPUP");
						orgPopupEl.addAttribute("status", "unchanged");
					}

					String instrParcelNo = null;
					String instrObjectId = null;
					String instrTemplateCode = null;
					
					// Every instruction object is scanned again for each receiver and document
					// pair, so work grows with receivers times documents times instructions; the
					// iterator variable from the document scan is reused, as that scan is
					// finished.
					it = data.selectNodes("/insruction/data/object[@name='" +INSTRUCTION_CLASS+"']").iterator();
					while (it.hasNext()) {
						Element instrEl = (Element) it.next();
						
						// Only the key fields for the current classType are read; the others stay
						// null.
						if (classType.equals("STANDARD")) {
							instrParcelNo = ((Element)instrEl.selectSingleNode("property[@name='PARCEL_NO']")).attributeValue("datavalue");
							
						} else if (classType.equals("LIFTING_ACCOUNT") || classType.equals("COMPANY")) {
							instrObjectId = ((Element)instrEl.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
							instrTemplateCode = ((Element)instrEl.selectSingleNode("property[@name='TEMPLATE_CODE']")).attributeValue("datavalue");
						}
						
						// COMPANY_CONTACT_ID is the instruction's receiver reference; ORIGINAL,
						// COPIES, COMPANY_CONTACT_ID and DOC_CODE must be present on every
						// instruction object, since their elements are used directly.
						String instrRecId = ((Element)instrEl.selectSingleNode("property[@name='COMPANY_CONTACT_ID']")).attributeValue("datavalue");
						String instrDoc = ((Element)instrEl.selectSingleNode("property[@name='DOC_CODE']")).attributeValue("datavalue");
						Element docOrg = (Element) instrEl.selectSingleNode("property[@name='ORIGINAL']");
						Element docCopy = (Element) instrEl.selectSingleNode("property[@name='COPIES']");
						String instrOrg = docOrg.attributeValue("datavalue");
						String instrCopy = docCopy.attributeValue("datavalue");

			            // if vieweditable attributes are not set into individual object elements (editable at object level) check to see if set at the whole objectClass level and apply:    

						String rcvrObjOrgVieweditable = null;
						// An object level vieweditable wins; when the object has none, the class
						// level flag read before the loops is used, e.g. no attribute on the
						// object and false on the class gives false.
						try {
							rcvrObjOrgVieweditable = docOrg.attributeValue("vieweditable");
							if (rcvrObjOrgVieweditable == null) {
								rcvrObjOrgVieweditable = rcvrOrgVieweditable;
							}
						} catch (NullPointerException e) {
							rcvrObjOrgVieweditable = rcvrOrgVieweditable;
						}
						
						String rcvrObjCopyVieweditable = null;
						try {
							rcvrObjCopyVieweditable = docCopy.attributeValue("vieweditable");
							if (rcvrObjCopyVieweditable == null) {
								rcvrObjCopyVieweditable = rcvrCopyVieweditable;
							}
						} catch (NullPointerException e) {
							rcvrObjCopyVieweditable = rcvrCopyVieweditable;
						}	

						// ORIGINAL_POPUP is optional on an instruction; a missing one gives null,
						// which is later written as an empty string.
						Element el = (Element)instrEl.selectSingleNode("property[@name='ORIGINAL_POPUP']");
						String codePopup = (el==null)? null : el.attributeValue("datavalue");

						// this match both receiver & doc

						if ( (((classType.equals("LIFTING_ACCOUNT")) && (instrObjectId.equals(objectId)) && (instrTemplateCode.equals(templateCode)))
								||	((classType.equals("COMPANY")) && (instrObjectId.equals(objectId)) && (instrTemplateCode.equals(templateCode)))
								||	((classType.equals("STANDARD")) && (instrParcelNo.equals(parcelNo)))) 
								&& instrRecId.equals(recId) && instrDoc.equals(code)
							) {
							
							// Reached only when the instruction matches the receiver key for
							// classType (parcel number for STANDARD, object id and template code
							// otherwise), the receiver id and the document code. The first match
							// in document order supplies the row's audit attributes, and
							// attributes the instruction lacks are not written.
							if (first) { //use system fields of first doc to display
								first = false;//on screen for row
								obj.addAttribute("datalastupdateddate", instrEl.attributeValue("datalastupdateddate"));
								obj.addAttribute("datarecordstatus", instrEl.attributeValue("datarecordstatus"));
								obj.addAttribute("datacreateddate", instrEl.attributeValue("datacreateddate"));
								obj.addAttribute("datacreatedby", instrEl.attributeValue("datacreatedby"));
								obj.addAttribute("datalastupdatedby", instrEl.attributeValue("datalastupdatedby"));
								obj.addAttribute("datarevno", instrEl.attributeValue("datarevno"));
								obj.addAttribute("datarevtext", instrEl.attributeValue("datarevtext"));
							}

							// The instruction's id element must exist; its text fills the hidden
							// _ID cell, and the cell is then marked as an existing record.
							String id = instrEl.element("id").getText();
							instrIdEl.addAttribute("datavalue",id);
							instrIdEl.addAttribute("status", "unchanged");
							originalEl.addAttribute("vieweditable", rcvrObjOrgVieweditable);
							copyEl.addAttribute("vieweditable", rcvrObjCopyVieweditable);
							// orgPopupEl is not null here, because instrDoc equals code and a
							// popup cell was created for every code starting with BOL.
							if (instrDoc.startsWith("BOL"))  {
								orgPopupEl.addAttribute("datavalue",(codePopup==null)?"":codePopup);
								orgPopupEl.addAttribute("vieweditable", rcvrObjOrgVieweditable);
							}
					    	// Null values become empty strings, so the cell keeps a datavalue
					    	// attribute instead of losing the default.
					    	originalEl.addAttribute("datavalue",(instrOrg==null)?"":instrOrg);
					    	copyEl.addAttribute("datavalue",(instrCopy==null)?"":instrCopy);

					    	originalEl.addAttribute("status", "unchanged");
							copyEl.addAttribute("status", "unchanged");
	
							// Both cells take the instruction's last update date as datadaytime.
							originalEl.addAttribute("datadaytime", instrEl.attributeValue("datalastupdateddate"));
							copyEl.addAttribute("datadaytime", instrEl.attributeValue("datalastupdateddate"));
							// Any later instruction with the same key, receiver and document is
							// ignored.
							break;// because there is one and only one
						}
					}
				} // end looping through each doc for one receiver
				
				// With no document-set objects the loop never runs and the row id is an empty
				// string.
				idEl.setText((ids==null)?"":ids);
				
			} // end looping through all receivers
			
		} else if (alignment.equals("DOC_ROW")) {
			
			// alignment is DOC_ROW
			
			clProp = classEl.addElement("property");
			// In DOC_ROW each row is a document: DOC_ID holds the hidden code, and DOC_ID_POPUP
			// shows the name with its width taken from the document-set class's DOC_CODE_POPUP
			// definition, which must exist.
			clProp.addAttribute("name", "DOC_ID");
			clProp.addAttribute("viewhidden", "true");
			clProp.addAttribute("datatype", "STRING");
			
	        clProp = classEl.addElement("property");
	        clProp.addAttribute("name", "DOC_ID_POPUP");
	        clProp.addAttribute("viewlabel", "Document");
	        clProp.addAttribute("datatype", "STRING");
	        clProp.addAttribute("vieweditable", "false");
	        Element docIdPopupElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +
	                                         DOC_SET_CLASS + "']/property[@name='DOC_CODE_POPUP']");
	        String viewWidthDoc = docIdPopupElement.attributeValue("viewwidth");
	        clProp.addAttribute("viewwidth", viewWidthDoc);
	
	        // class level vieweditable flags of the instruction class
	        Element docOrgElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +
	                                     INSTRUCTION_CLASS+"']/property[@name='ORIGINAL']");
	        String docOrgVieweditable = docOrgElement.attributeValue("vieweditable");
	
	        Element docCopyElement = (Element) data.selectSingleNode("/insruction/data/class[@name='" +
	        	 INSTRUCTION_CLASS+"']/property[@name='COPIES']");
	        String docCopyVieweditable = docCopyElement.attributeValue("vieweditable");
	
	        ArrayList recvs = new ArrayList();// entries of receiverColumn$RecId$...
	        // recIds joins all receiver ids in input order, e.g. R7 and R9 give R7$R9, and becomes
	        // the id text of every document row.
	        String recIds = null;
	
	        Iterator it = data.selectNodes("/insruction/data/object[@name='" +RECEIVER_CLASS+"']").iterator();
	        // Receivers are numbered from 1, so column names are positional, e.g. the second
	        // receiver's columns start with DOC_RECEIVER_2, while the real receiver id travels in
	        // the recvs entry.
	        int recvCount = 0;
	        while (it.hasNext()) {
				Element element = (Element) it.next();
				recvCount++;
	        	String recvString = "DOC_RECEIVER_"+recvCount;
	        	String recvName = ((Element)element.selectSingleNode("property[@name='RECEIVER_ID_POPUP']")).attributeValue("datavalue");
				String recId = ((Element)element.selectSingleNode("property[@name='RECEIVER_ID']")).attributeValue("datavalue");
				recIds = (recIds==null)? recId : recIds+"$"+recId;
				// Each entry packs the column prefix, receiver id and key, e.g.
				// DOC_RECEIVER_1$R7$P12 for STANDARD or DOC_RECEIVER_1$R7$OBJ$TPL otherwise; it is
				// split again for every document row.
				String recvEntry = recvString+"$"+recId;
				String recParcelNo = null;
				String recObjectId = null;
				String recTemplateCode = null;
				
				if (classType.equals("STANDARD")) {
					recParcelNo = ((Element)element.selectSingleNode("property[@name='PARCEL_NO']")).attributeValue("datavalue");
					recvEntry = recvEntry+"$"+recParcelNo;
					
				} else if (classType.equals("LIFTING_ACCOUNT") || classType.equals("COMPANY")) {
					recObjectId = ((Element)element.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
					recTemplateCode = ((Element)element.selectSingleNode("property[@name='TEMPLATE_CODE']")).attributeValue("datavalue");
					recvEntry = recvEntry+"$"+recObjectId+"$"+recTemplateCode;
				}
								
				recvs.add(recvEntry);
				
				//create the columns for each receiver
				clProp = classEl.addElement("property");
				// Unlike RECEIVER_ROW, ORG is always hidden and a visible ORG_POPUP column exists
				// for every receiver, because popup or checkbox depends on the document and is
				// therefore set on each cell.
				clProp.addAttribute("name", recvString+"_ORG");
				clProp.addAttribute("datatype", "STRING");
				clProp.addAttribute("viewlabel", "Org");
		        clProp.addAttribute("viewlabelhead", recvName);
				clProp.addAttribute("viewhidden", "true");
		        
			    clProp = classEl.addElement("property");
			    clProp.addAttribute("name", recvString+"_ORG_POPUP");
			    clProp.addAttribute("datatype", "STRING");
			    clProp.addAttribute("viewlabel", "Org");
			    clProp.addAttribute("viewlabelhead", recvName);
			    clProp.addAttribute("viewwidth", "100");

			    clProp = classEl.addElement("property");
			    clProp.addAttribute("name", recvString+"_COPY");
			    clProp.addAttribute("datatype", "INTEGER");
			    clProp.addAttribute("viewlabel", "Copy");
			    clProp.addAttribute("viewlabelhead", recvName);
			    clProp.addAttribute("viewwidth", "70");

			    clProp = classEl.addElement("property");
				clProp.addAttribute("name", recvString+"_ID");
				clProp.addAttribute("viewhidden", "true");
				clProp.addAttribute("datatype", "STRING");
			}
	        
	        
	        // Each document-set object becomes one row, in input order.
	        Iterator itDoc = data.selectNodes("/insruction/data/object[@name='" +DOC_SET_CLASS+"']").iterator();
			while (itDoc.hasNext()) {
				Element element = (Element) itDoc.next();
				
				// Every document-set object must carry DOC_CODE and CODE_TEXT, as their elements
				// are dereferenced directly.
				String docCode = ((Element)element.selectSingleNode("property[@name='DOC_CODE']")).attributeValue("datavalue");
				String docName = ((Element)element.selectSingleNode("property[@name='CODE_TEXT']")).attributeValue("datavalue");

				obj = root.addElement("object");
				obj.addAttribute("name", INSTRUCTION_CLASS);
				obj.addAttribute("status","unchanged");
				
				// The id text is set from recIds inside the receiver loop, so with no receivers it
				// stays empty.
				Element idEl = obj.addElement("id");
				
				objProp = obj.addElement("property");
				objProp.addAttribute("name", "DOC_ID");
				objProp.addAttribute("datavalue", docCode);
	
				objProp = obj.addElement("property");
				objProp.addAttribute("name", "DOC_ID_POPUP");
				objProp.addAttribute("datavalue", docName);
	
			    boolean first = true;// for row date and other system fields

				Iterator itRec = recvs.iterator();
				while (itRec.hasNext()) {

		            // the row id is the list of receiver ids
					idEl.setText(recIds);
					String recNext = (String)itRec.next();
	                // split takes a regex, so "$" must be escaped. A receiver value that contains
	                // "$" shifts the later fields. The limit -1 keeps trailing empty fields, so an
	                // empty parcel number or template code is still read below.
	                String[] recStrings = recNext.split("\\$", -1);
	                // Field 0 is the column prefix and field 1 the receiver id; field 2, or fields
	                // 2 and 3, hold the key for the current classType.
	                String docRecvString = recStrings[0];
	                String docRecId = recStrings[1];
					String docRecParcelNo = null;
					String docRecObjectId = null;
					String docRecTemplateCode = null;
					
					if (classType.equals("STANDARD")) {
						docRecParcelNo = recStrings[2];
						
					} else if (classType.equals("LIFTING_ACCOUNT") || classType.equals("COMPANY")) {
						docRecObjectId = recStrings[2];
						docRecTemplateCode = recStrings[3];
					}

	                // Cells start as a new record; a matching instruction below overwrites value,
	                // status and editability.
	                Element originalEl = obj.addElement("property");
	                originalEl.addAttribute("name", docRecvString + "_ORG");
	                originalEl.addAttribute("datavalue", "N");
	                originalEl.addAttribute("status", "create");
	
	                Element orgPopupEl = obj.addElement("property");
	                orgPopupEl.addAttribute("name", docRecvString + "_ORG_POPUP");
	                // Popup settings live on each cell here, since the column definitions are
	                // shared by rows of every document type.
	                if (docCode.startsWith("BOL")) {
	                    // BOL docs need a popup for ORG_POPUP
	                    orgPopupEl.addAttribute("PopupQueryURL", "/com.ec.frmw.co.screens/query/ec_code_popup.xml");
	                    orgPopupEl.addAttribute("PopupLayout", "/com.ec.frmw.co.screens/layout/ec_code_popup.xml");
	                    orgPopupEl.addAttribute("PopupWhereColumn", "CODE_TYPE");
	                    orgPopupEl.addAttribute("PopupWhereValue", "CARGO_DOC_ORIGINAL");
	                    orgPopupEl.addAttribute("PopupWhereOperator", "=");
	                    orgPopupEl.addAttribute("PopupReturnColumn", "CODE_TEXT");
	                    orgPopupEl.addAttribute("PopupDependency", "Screen.this.currentRow." + docRecvString + "_ORG=ReturnField.CODE");
	                    orgPopupEl.addAttribute("PopupWidth", "250");
	                    orgPopupEl.addAttribute("PopupHeight", "300");
	                    orgPopupEl.addAttribute("PopupCache", "true");
	                    orgPopupEl.addAttribute("viewtranslate", "true");
	                    orgPopupEl.addAttribute("viewwidth", "100");
	                    orgPopupEl.addAttribute("status", "unchanged");
	                } else { //not a bol
	                    // For other documents the popup cell is a checkbox, and the dependency
	                    // links the hidden ORG cell with the visible popup cell of the same
	                    // receiver.
	                    orgPopupEl.addAttribute("viewtype", "checkbox");
	                    originalEl.addAttribute("PopupDependency", "Screen.this.currentRow." + docRecvString + "_ORG_POPUP=Screen.this.currentRow." + docRecvString + "_ORG");
	                }
   
	                Element copyEl = obj.addElement("property");
	                copyEl.addAttribute("name", docRecvString + "_COPY");
	                copyEl.addAttribute("datavalue", "");
	                copyEl.addAttribute("status", "create");
	
	                Element instrIdEl = obj.addElement("property");
	                instrIdEl.addAttribute("name", docRecvString + "_ID");
	                instrIdEl.addAttribute("datavalue", "");
	                instrIdEl.addAttribute("status", "create");

					String instrParcelNo = null;
					String instrObjectId = null;
					String instrTemplateCode = null;
	                // As in the other layout, every instruction object is scanned for each
	                // document and receiver pair.
	                it = data.selectNodes("/insruction/data/object[@name='" + INSTRUCTION_CLASS + "']").
							 iterator();
	                while (it.hasNext()) {
	                    Element instrEl = (Element) it.next();
	
	                    if (classType.equals("STANDARD")) {
	                    	instrParcelNo = ((Element)instrEl.selectSingleNode("property[@name='PARCEL_NO']")).attributeValue("datavalue");
	                    	
	                    } else if (classType.equals("LIFTING_ACCOUNT") || classType.equals("COMPANY")) {
	        				instrObjectId = ((Element)instrEl.selectSingleNode("property[@name='OBJECT_ID']")).attributeValue("datavalue");
	        				instrTemplateCode = ((Element)instrEl.selectSingleNode("property[@name='TEMPLATE_CODE']")).attributeValue("datavalue");
	                    }
	                    
	                    String instrRecId = ((Element)instrEl.selectSingleNode("property[@name='COMPANY_CONTACT_ID']")).attributeValue("datavalue");
	                    String instrDoc = ((Element)instrEl.selectSingleNode("property[@name='DOC_CODE']")).attributeValue("datavalue");
	                    Element docOrg = (Element) instrEl.selectSingleNode("property[@name='ORIGINAL']");
	                    Element docCopy = (Element) instrEl.selectSingleNode("property[@name='COPIES']");
	                    String instrOrg = docOrg.attributeValue("datavalue");
	                    String instrCopy = docCopy.attributeValue("datavalue");
	
	                    String docObjOrgVieweditable = null;
	                    // Object level vieweditable first, the class level flag otherwise, as in
	                    // RECEIVER_ROW.
	                    try {
	                     docObjOrgVieweditable = docOrg.attributeValue("vieweditable");
	                     if (docObjOrgVieweditable == null) {
	                    	 docObjOrgVieweditable = docOrgVieweditable;
	                     }
	                    } catch (NullPointerException e) {
	        				docObjOrgVieweditable = docOrgVieweditable;
	        			}
	                    
	                    String docObjCopyVieweditable = null;
	                    try {
	                    	docObjCopyVieweditable = docCopy.attributeValue("vieweditable");
	                    	if (docObjCopyVieweditable == null) {
	                    		docObjCopyVieweditable = docCopyVieweditable;
	                    	}
	        			} catch (NullPointerException e) {
	        				docObjCopyVieweditable = docCopyVieweditable;
	        			}
	                    
	                    Element el = (Element) instrEl.selectSingleNode("property[@name='ORIGINAL_POPUP']");
	                    String codePopup = (el == null) ? null : el.attributeValue("datavalue");
	
	                    // this match both receiver & doc
	                    if ((((classType.equals("LIFTING_ACCOUNT")) && (instrObjectId.equals(docRecObjectId)) && (instrTemplateCode.equals(docRecTemplateCode)))
								||	((classType.equals("COMPANY")) && (instrObjectId.equals(docRecObjectId)) && (instrTemplateCode.equals(docRecTemplateCode)))
								||	((classType.equals("STANDARD")) && (instrParcelNo.equals(docRecParcelNo))))
							 && 
	                    		instrRecId.equals(docRecId) && instrDoc.equals(docCode)
							) {
	                    	
	                        // Reached only when the instruction's key, receiver id and document
	                        // code all match; the first match in receiver order supplies the row's
	                        // audit attributes.
	                        if (first) { //use system fields of first doc to display
	                            first = false;//on screen for row
	                            obj.addAttribute("datalastupdateddate",
	                                             instrEl.attributeValue("datalastupdateddate"));
	                            obj.addAttribute("datarecordstatus",
	                                             instrEl.attributeValue("datarecordstatus"));
	                            obj.addAttribute("datacreateddate",
	                                             instrEl.attributeValue("datacreateddate"));
	                            obj.addAttribute("datacreatedby",
	                                             instrEl.attributeValue("datacreatedby"));
	                            obj.addAttribute("datalastupdatedby",
	                                             instrEl.attributeValue("datalastupdatedby"));
	                            obj.addAttribute("datarevno", instrEl.attributeValue("datarevno"));
	                            obj.addAttribute("datarevtext", instrEl.attributeValue("datarevtext"));
	                        }
	
	                        String id = instrEl.element("id").getText();
	                        instrIdEl.addAttribute("datavalue", id);
	                        instrIdEl.addAttribute("status", "unchanged");
	
	                        // BOL rows show the popup code text in the visible cell, while other
	                        // rows show the ORIGINAL value there, since for them the popup cell is
	                        // the checkbox.
	                        if (instrDoc.startsWith("BOL")) {
	                            orgPopupEl.addAttribute("datavalue",(codePopup == null) ? "" : codePopup);
	                        } else {
	                            orgPopupEl.addAttribute("datavalue",(instrOrg == null) ? "" : instrOrg);
	                        }
	                        // The popup cell's editability follows the ORG flag.
	                        orgPopupEl.addAttribute("vieweditable", docObjOrgVieweditable);
	                        originalEl.addAttribute("datavalue", (instrOrg == null) ? "" : instrOrg);
	                        copyEl.addAttribute("datavalue", (instrCopy == null) ? "" : instrCopy);

	                        originalEl.addAttribute("vieweditable", docObjOrgVieweditable);
	                        copyEl.addAttribute("vieweditable", docObjCopyVieweditable);
	
	                        originalEl.addAttribute("status", "unchanged");
	                        copyEl.addAttribute("status", "unchanged");
	
	                        originalEl.addAttribute("datadaytime",
	                                                instrEl.attributeValue("datalastupdateddate"));
	                        copyEl.addAttribute("datadaytime",
	                                            instrEl.attributeValue("datalastupdateddate"));
	                        // Any later instruction with the same key, receiver and document is
	                        // ignored.
	                        break;// because there is one and only one
	                    }
	                }
				} // end looping through each receiver for one doc
			
			} // end looping through all docs
		
		} else {
			// Reached for any alignment other than null, empty, RECEIVER_ROW or DOC_ROW, and no
			// output is returned.
			throw new TransformerException("Incorrect screen URL input (must be either RECEIVER_ROW or DOC_ROW)");
		}

		// The generated document is logged the same way as the input.
		if (log.isDebugEnabled()) {
			try {
				log.debug(XMLFormatHelper.toXml(dataOut));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The input document is only read; the result is a separate document built by this call.
		return dataOut;
	}
}
