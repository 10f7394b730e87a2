/*
 * Generates cargo documents for one or more parcels by running report runnables. execute takes the
 * parcel numbers from the event's XML document in immediate (dialogue) mode. When the event
 * carries no document, it takes them from a semicolon-separated PARCEL_NO_LIST parameter and first
 * rebuilds that list into the same XML shape. Either way it calls generate once per PARCEL_NO
 * property. generate opens its own connection, queries the parcel's lift document instructions,
 * resolves each document code to a runnable through getRunnable on that connection, and asks
 * ReportGenerator for one report per original token and one per copy.
 */
package com.ec.tran.to.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.ReportGenerator;
import com.ec.frmw.report.screens.model.ejb.ReportParameter;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * generate Cargo Document
 */
public class CargoDocGenerate extends AbstractBusinessAction {

	@Override
	public Object execute(Connection conn)
			throws BusinessActionExecuteException {

		// This response is returned only when every parcel was generated without an exception; it
		// then carries status code 0 and empty text.
		UserEventResponse response = new UserEventResponse();

		// Check what type of request we have (scheduled or immediate)
		Document doc = userEvent.getDocument();
		
		String strParcelNoList = "";
		String docSet = "";

		// If doc is null, we have an scheduled request
		if (doc == null) {
			
			// In scheduled runs the input comes from the action arguments built by CargoDocuments:
			// a semicolon-separated parcel list and the document set.
			strParcelNoList = userEvent.getParameter("PARCEL_NO_LIST");		
			docSet = userEvent.getParameter("CARGO_DOC_SET");
			
			log.info("Generating a report for parcel_no(s)=" + strParcelNoList
					+ ". And document_set=" + docSet);

			// For compability with immediate mode
			String[] list = strParcelNoList.split(";");
			// The built XML has the same /data/object/property[@name='PARCEL_NO'] shape as the
			// dialogue document, so the loop below reads both modes alike; for example "101;102"
			// yields two properties with datavalue 101 and 102, while an empty list still splits
			// into one element and gives one property with an empty datavalue.
			String documentXml = "<data>\r\n    <object name='PARCELS'>\r\n";
			for (int i = 0; i < list.length; i++)
				documentXml+="        <property name='PARCEL_NO' datavalue='"
					+ escapeXml(list[i]) + "' />\r\n";
			documentXml+="    </object>\r\n</data>";
						
			// Create a new reportinstruction xml document
			try {
				log.debug("Newly created text:\n"+documentXml);
				// The text is parsed as XML, so each parcel number is escaped first; a quote or
				// ampersand in a value would otherwise break the attribute.
				doc = DocumentHelper.parseText(documentXml);
				log.debug("Newly created document:\n"+doc.asXML());
			} catch (DocumentException e) {
				log.info("Error creating the report instruction xml document",
						e);
			}
		} 

		else {
			// Run generate for immediate mode (dialogue)
			log.debug("Immediate mode...");
			log.debug("this.userEvent.getDocument:\n"+doc.asXML());
			
			// In dialogue mode the document set comes from the screen's save arguments instead of
			// CARGO_DOC_SET.
			docSet = userEvent.getParameter("SaveArgs.CARGO_DOC_SET");

		}

		// Generate the selected reports
		try {
			
			// Parcels are processed in document order, and the first exception stops the remaining
			// parcels; reports already produced for earlier parcels stay generated.
			Iterator it = doc.selectNodes("/data/object/property[@name='PARCEL_NO']")
			.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				String parcelNo = el.attributeValue("datavalue");
				log.debug("ParcelNo:"+parcelNo+" / DocSet:"+docSet);
				this.generate(conn, parcelNo, docSet);
			}
			
		} catch (ReportException e) {
			// Each checked failure from generate is logged and rethrown, wrapped in a
			// BusinessActionExecuteException whose message names the stage: report, database or
			// start of generation.
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to execute report", e);
		} catch (SQLException e) {
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to load or insert data in db", e);
		} catch (NamingException e) {
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to load or insert data in db", e);
		} catch (RemoteException e) {
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to execute report", e);
		} catch (CreateException e) {
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to execute report", e);
		} catch (CargoDocumentException e) {
			log.error("Got an exception" + e.getMessage());
			response.setStatusCode(2);
			throw new BusinessActionExecuteException(
					"Failed to start report generation", e);
		}

		response.setStatusCode(0);
		response.setText("");
		return response;

	}

	/**
	 * Generates the documents instructed for a parcel.
	 *
	 * @param conn
	 *            Connection
	 * @param parcelNo
	 *            Parcel number
	 * @param docSet
	 *            Cargo document set, may be empty
	 */
  private void generate(Connection conn, String parcelNo, String docSet)
      throws SQLException, NamingException, RemoteException, CreateException, CargoDocumentException, ReportException {

    // Returns one row per lift document instruction of the parcel that asks for at least one copy
    // or an original flag other than N. Each row is joined to the report definition whose template
    // code equals the doc code, and to that definition's JRXML parameter; a null original is read
    // as N.
    String sql = "select i.company_contact_id, i.doc_code, nvl(i.original, 'N') original, "
        + "i.copies copies, p.parameter_value from lift_doc_instruction i, report_definition d, report_definition_param p "
        + "where i.parcel_no = ? and (i.copies > 0 or i.original <> 'N') and i.doc_code = d.template_code and "
        + "d.report_definition_no = p.report_definition_no and p.parameter_name = 'JRXML'";

    // Adds a join on control code dependencies, so only document codes linked as code2 to the
    // given CARGO_DOC_SET code1 are returned; the set is the second bind parameter.
    String sql2 = "select i.company_contact_id, i.doc_code, nvl(i.original, 'N') original, "
        + "i.copies copies, p.parameter_value from lift_doc_instruction i, report_definition d, report_definition_param p, ctrl_code_dependency e "
        + "where i.parcel_no = ?  and (i.copies > 0 or i.original <> 'N') and i.doc_code = d.template_code and "
        + "d.report_definition_no = p.report_definition_no and p.parameter_name = 'JRXML' and i.doc_code = e.code2 and e.code_type1 = 'CARGO_DOC_SET' and e.code1 = ?";
		
    PreparedStatement pstmt = null;
		ResultSet rs = null;
		ReportGenerator report = new ReportGenerator();
	    // When the customised receiver list is configured, it narrows both queries by the object
	    // code of the company contact; a missing property leaves the list empty and the queries
	    // unchanged.
	    CustomiseView customiseView = CustomiseMgr.getCustomiseView();
	    String receipt_list = "";

	    try {
	      receipt_list = (String) customiseView
	          .getProperty("/com/ec/tran/to/screens/cargo_document/receipt_list").getValue();
	    } catch (FinderException e) {
	      //not found. do nothing
	    }
	    
		if(receipt_list!=null && receipt_list.length()>0){
			// The list is inserted as raw SQL inside IN (...), so the customised value has to be a
			// comma-separated list of SQL literals.
			sql = sql + " and ecdp_objects.GetObjCode(company_contact_id) in (" + receipt_list + ")";
			sql2 = sql2 + " and ecdp_objects.GetObjCode(company_contact_id) in (" + receipt_list + ")";
		}

		// The connection passed in is the caller's, so it is dropped here and the finally block
		// never closes it.
		conn = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("parcelNo: " + parcelNo + ", docSet: " + docSet);
			}
			
			// This fresh connection serves both queries and every getRunnable call, and the
			// finally block closes it.
			conn = ConnectionFactory.getConnection();

			// A null or empty docSet selects the unfiltered query; any other value is bound as
			// code1 of the dependency filter.
			if (docSet != null && !docSet.equals("")) {
				if (log.isDebugEnabled()) {
					log.debug("sql2: " + sql2);
				}
				pstmt = conn.prepareStatement(sql2);
				pstmt.setString(1, parcelNo); 
				pstmt.setString(2, docSet);
			} else {				
				if (log.isDebugEnabled()) {
					log.debug("sql1: " + sql);
				}
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, parcelNo);
			}
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				String docCode = rs.getString("DOC_CODE");
				String receiverId = rs.getString("company_contact_id");
				String org = rs.getString("original");
				BigDecimal copies = rs.getBigDecimal("copies");				
				if (log.isDebugEnabled()) {
					log.debug("docCode: " + docCode + ", receiverId: " + receiverId + ", org: " + org + ", copies: " + copies);
				}
				
				// A new parameter map is built for each instruction row; PARCEL_NO and RECEIVER_ID
				// stay fixed while ORIGINAL is overwritten before each generate call.
				HashMap<String, ReportParameter> values = new HashMap<String, ReportParameter>();
				ReportParameter param = new ReportParameter("PARCEL_NO", "BASIC_TYPE", "NUMBER", parcelNo);
				values.put("PARCEL_NO", param);
				param = new ReportParameter("RECEIVER_ID", "EC_OBJECT_TYPE", "MESSAGE_CONTACT", receiverId);
				values.put("RECEIVER_ID", param);	
				
				// Find the correct runable
				int runableNo = getRunnable(docCode, conn);
				
				// The original field from DB is a delimited list
				StringTokenizer st = new StringTokenizer(org, "_");
				String sToken = null;
				// The original column can hold several tokens joined by underscores. Only Y,
				// FIRST, SECOND and THIRD each trigger one report with that token as ORIGINAL, so
				// FIRST_SECOND produces two reports and N produces none.
				while (st.hasMoreTokens()) {
					sToken = st.nextToken();
					log.debug("Delimited original: "+sToken);
					if (sToken != null && (sToken.equals("Y") || sToken.equals("FIRST") || sToken.equals("SECOND") || sToken.equals("THIRD"))) {
						log.debug("Generate report for "+sToken);
						// Add original flag
						param = new ReportParameter("ORIGINAL", "BASIC_TYPE", "STRING", sToken);
						values.put("ORIGINAL", param);
						// Generate report
						report.generate(runableNo,null,userEvent,null,false,null,null,values);
					}
				}
				
				// The copies is an integer
				if (copies != null && copies.intValue() > 0){
					// Add original flag
					param = new ReportParameter("ORIGINAL", "BASIC_TYPE", "STRING", "N");
					// After the originals, ORIGINAL is set to N and the same runnable runs once
					// per copy; intValue drops any fraction, so copies of 2.7 give two reports.
					values.put("ORIGINAL", param);
					// Generate report
					for (int i = 0; i < copies.intValue(); i++) {
						report.generate(runableNo,null,userEvent,null,false,null,null,values);
					}						
				}	
			}
		} catch (SQLException e) {
			// SQL and naming errors are logged and rethrown unchanged for execute to wrap; other
			// exceptions pass straight through, and the finally block releases connection,
			// statement and result set in every case.
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			log.error("Report generation failed:", e);
			throw e;
		} finally {
			// release resources
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

	}
	
	/**
	 * Finds the correct runnable for the DOC_CODE. Throws an CargoDocumentException
	 * if no report runnable is found for the document code.
	 */
	private int getRunnable(String docCode, Connection conn)
			throws SQLException, CargoDocumentException {
		
		// The runnable no to return
		int runableNo = -1;

		// JDBC variables
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// The sql query
		String sql = "select report_runable_no from report_runable where rep_group_code = ? and name = ?";
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("sql: " + sql + ", rep_group_code: " + docCode + ", name: " + docCode);
			}
			
			pstmt = conn.prepareStatement(sql);
			// The document code is bound to both the report group code and the runnable name, so a
			// runnable is found only when both equal the doc code.
			pstmt.setString(1, docCode);
			pstmt.setString(2, docCode);
			rs = pstmt.executeQuery();		

			// Only the first matching row is used; when there is no row a CargoDocumentException
			// is thrown, so -1 is never returned.
			if (rs.next()) {
				runableNo =  rs.getInt(1);
				if (log.isDebugEnabled()) {
					log.debug("Runnable no = " + runableNo);
				}
			} else {
				throw new CargoDocumentException(
						"Missing row in table report_runable for document "+docCode);
			}
		} finally {
			// Release only result and prepared statement
			ConnectionFactory.cleanUp(pstmt, rs);
		}

		return runableNo;

	}

	/**
	 * Escapes a value for use inside an XML attribute.
	 */
	private static String escapeXml(String value) {
		// String.valueOf turns null into the text "null", so a null value is written as that
		// literal instead of failing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		// Each of the five XML special characters becomes its entity, so a'b & c turns into
		// a&apos;b &amp; c; all other characters are copied unchanged.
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

}
