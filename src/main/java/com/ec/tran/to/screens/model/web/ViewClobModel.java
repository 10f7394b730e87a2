/*
 * Serves one stored sailing advice message as plain text. A request must carry a REQUEST_EVENT
 * attribute or it is refused; otherwise the parcel and sailing message numbers from its parameters
 * select a row, whose character large object readClob reads whole into a string that doGet prints.
 * doPost delegates to doGet. readClob is static and opens and releases its own connection. SQL,
 * naming and read errors from readClob are answered with short plain text messages.
 */
package com.ec.tran.to.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ViewClobModel extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(ViewClobModel.class);
	
	public final static String PARCEL_NO = "PARCEL_NO";
	public final static String SAILING_MESSAGE_NO = "SAILING_MESSAGE_NO";
	
	/**
	 * Log the HTTP Parametres
	 * @param req - the HTTP request
	 */
	@SuppressWarnings("unchecked")
	protected void logHTTPParametres(HttpServletRequest req) {
		
		if (log.isDebugEnabled()){
			log.debug("--- Request Parametres Begin ---");
		}
		
		Enumeration<String> enumeration = req.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String name = enumeration.nextElement();
			String value = req.getParameter(name);
			if (log.isDebugEnabled()){
				log.debug("\t" + name +": " + value);
			}
		}
		
		if (log.isDebugEnabled()){
			log.debug("--- Request Parametres End ---");
		}
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// The check reads a request attribute, not a parameter, so only a request that has had
		// this attribute set before reaching this servlet gets past it.
		if(req.getAttribute("REQUEST_EVENT") == null){
			throw new SecurityException("Access denied.");
		}
		
		PrintWriter write = null;
		try {	
			String parcelNo = req.getParameter(PARCEL_NO);
			String sailingMessageNo = req.getParameter(SAILING_MESSAGE_NO);
			
			res.setContentType("text/plain");
			write = res.getWriter();
			// Null means no row matched. An empty string means the row's message was null. A
			// lookup error reaches the catch blocks below.
			String message = readClob(parcelNo,sailingMessageNo);
			
			if(log.isDebugEnabled()){
				log.debug("Sailing advice message: " + message);
			}
			
			// PrintWriter.print writes the text "null" for a null string, so a request matching no
			// row gets that word as its body.
			write.print(message);
		} catch (SQLException e) {
			write.print("Unable to get database connection");
		} catch (IOException e) {
			write.print("Unable to read file from database");
		} catch (NamingException e) {
			write.print("Unable to load database driver");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// POST requests take exactly the same path, including the attribute check.
		doGet(req, res);
	}
	
	public static String readClob(String parcelNo, String sailingMessageNo) throws SQLException,NamingException,IOException {	
		
		String content = null;
		String query = "SELECT message FROM sailing_advice_message WHERE parcel_no = ? AND sailing_message_no = ? ";
		
		Reader readerClob = null;
		Clob clob = null;
		PreparedStatement stmnt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			
			conn = ConnectionFactory.getConnection();
			stmnt = conn.prepareStatement(query);
			
			stmnt.setString(1, parcelNo);
			stmnt.setString(2, sailingMessageNo);
			
			if(log.isDebugEnabled()){
				log.debug("Fetching sailing advice message based on sql: " + query);
				log.debug("Parameter 1 - parcel_no: " + parcelNo );
				log.debug("Parameter 2 - sailing_message_no: " +  sailingMessageNo);
			}
			
			rs = stmnt.executeQuery();
			
			// Only the first matching row is read; with no row, content stays null.
			if(rs.next()){
				clob = rs.getClob(1);
					
				if (clob != null) {
					readerClob = clob.getCharacterStream();
					// The message is copied in chunks of 4096 characters until read returns -1; a
					// 10000-character message takes reads of 4096, 4096 and 1808.
					char[] charBuf = new char[4096];
					int readLen = 0;
					StringWriter w = new StringWriter();
					while ((readLen = readerClob.read(charBuf)) >= 0)
						w.write(charBuf, 0, readLen);

					content = w.toString();
				} else {
					// This return still runs the finally block below, so the statement, result set
					// and connection are released.
					return "";
				}
			}
		} catch (SQLException e) {
			// errors go to the caller, which answers with its message for each kind
			throw e;
		} catch (NamingException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			try{
				if (readerClob != null) {
					readerClob.close();
				}
			}catch (IOException ex) {
				log.error("Unable to read file");
				ex.printStackTrace();
			} finally{
				ConnectionFactory.cleanUp(conn,stmnt,rs);			
			}
		}
		return content;
	}
}
