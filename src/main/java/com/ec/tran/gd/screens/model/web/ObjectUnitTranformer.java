package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 *
 * This class gets the document of newly created or edited object and then updates the UOM
 * element values, because the daytime can be changed or forwarded correct UOM will be returned
 */
public class ObjectUnitTranformer implements IDocumentTransformer
{
	
	private Logger log = Logger.getLogger(ObjectUnitTranformer.class);
	private static final String OBJECT_ID = "OBJECT_ID";
	private static final String OWNER_CLASS = "OWNER_CLASS";
	private static final String DAYTIME = "DAYTIME";
	private static final String UOM_COLUMN = "UOM_COLUMN";
	private static final String ATTRIBUTES = "ATTRIBUTES";
	private static final String PIPELINE = "PIPELINE";
	private static final String NOMINATION_LOCATION = "NOMINATION_LOCATION";
	private static final String NOMINATION_POINT = "NOMINATION_POINT";
	private static final String UOM = "UOM";
	private static final XPath classXPath = DocumentHelper.createXPath("/data/class");

	/**
	 * 
	 * Method to transform DOM document in class data node
	 * 
	 * @param data XML response
	 * @param args Map of args
	 * 
	 * @return Transformed document	
	 * 
	 * @throws TransformerException
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException
	{
		
		String objectId = (String)args.get(OBJECT_ID);
		String ownerClass = (String)args.get(OWNER_CLASS);
		String dayTime = (String)args.get(DAYTIME);
		String uomColumn = (String)args.get(UOM_COLUMN);
		
		log.debug("Object Id: "+ objectId +" Owner Class:"+ ownerClass +" Daytime:"+ dayTime +" Uom Column:"+ uomColumn);

		// All four args must be present; if any one is missing the document is returned unchanged
		// and only a warning is logged.
		if(objectId != null && ownerClass != null && dayTime != null && uomColumn != null)
		{
			String unit = null;
			try 
			{
				// the column name is put into the sql, so it must be a plain identifier
				if(uomColumn.toLowerCase().contains(UOM.toLowerCase()) && uomColumn.matches("\\w+"))
				{
					// A column such as VOLUME_UOM passes the check above. A name without UOM only
					// logs a warning and leaves unit null.
					unit = getObjectUom(objectId, ownerClass, dayTime, uomColumn);
				}
				else
				{
					log.warn("Wrong Uom column");
				}
			}			
			catch (Exception e) 
			{
				// Any failure in the lookup, whether from SQL or naming, aborts the transform
				// instead of returning the document unchanged.
				throw new TransformerException("Error retreiving Object Uom Unit", e);
			}
			
			log.debug("unit: "+ unit);

			String attributes = (String)args.get(ATTRIBUTES);

			// A null or empty unit leaves the document untouched.
			if(unit != null && !unit.equals("")) 
			{
				if(log.isDebugEnabled())
					log.debug("unit: " + unit);
				updateUnit(data, unit, attributes);
			}
			else
				log.warn("Could not find a unit on class");
		}
		else
		{
			log.warn("Miss the Object Id or Owner Class or Daytime or Uom Column");
		}
		
		return data;
	}    		


	/**
	 * 
	 * Method for setting the unit on the listed properties in document
	 * 
	 * @param	data			-	Document where the unit should be added
	 * @param	unit			-	The unit that should be added
	 * @param	attr			-	Semicolon separated list of property names
	 */
	@SuppressWarnings("unchecked")
	private void updateUnit(Document data, String unit, String attr)
	{
		// The ATTRIBUTES arg is split on ';'. StringTokenizer skips empty tokens, so "QTY;;RATE"
		// gives [QTY, RATE], and a missing arg gives none.
		ArrayList attributes = new ArrayList();	
		StringTokenizer to = new StringTokenizer(attr == null ? "" : attr,";");
		while(to.hasMoreElements())
			attributes.add(to.nextElement());
		log.debug(attributes);
		
		// Expects one /data/class element, and only its direct property children are considered.
		Element classElement = (Element) classXPath.selectSingleNode(data);

		List properties = classElement.selectNodes("property");
		Iterator it = properties.iterator();

		while(it.hasNext()) 
		{
			Element property = (Element) it.next();
			String name = property.attributeValue("name");
			log.debug(name);
			// Matching is exact and case-sensitive. A property already carrying dataunit gets its
			// value replaced.
			if(attributes.contains(name))
				property.addAttribute("dataunit",unit);
		}
	}


	/**
	 * 
	 * @param objectId
	 * @param ownerClass
	 * @param dayTime
	 * @param uomColumn
	 * @return
	 */
	private String getObjectUom(String objectId, String ownerClass, String dayTime, String uomColumn) throws SQLException, NamingException 
	{
		String sql = null;

		// The owner class picks the view and is compared ignoring case.
		if(ownerClass.equalsIgnoreCase(PIPELINE))
		{
			// Selects the row valid at the daytime: it started on or before it, and END_DATE is
			// either open or later. Daytime text must fit the YYYY-MM-DD"T"HH24:MI:SS mask, with a
			// literal T.
			sql =  "select " + uomColumn
				+ " from OV_PIPELINE where OBJECT_ID = ? and DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and "
				+ "(END_DATE is null or nvl(END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
		}
		else if(ownerClass.equalsIgnoreCase(NOMINATION_LOCATION))
		{
			sql =  "select " + uomColumn
				+ " from IV_NOMINATION_LOCATION where OBJECT_ID = ? and DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and "
				+ "(END_DATE is null or nvl(END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
		}
		else if(ownerClass.equalsIgnoreCase(NOMINATION_POINT))
		{
			sql =  "select " + uomColumn
				+ " from OV_NOMINATION_POINT where OBJECT_ID = ? and DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and "
				+ "(END_DATE is null or nvl(END_DATE, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
		}
		else
		{
			log.debug("Owner Class not found");
			return null;
		}
		String unit = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try 
		{
			if(log.isDebugEnabled())
				log.debug("unit sql: " + sql + ", object id: " + objectId);

			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, objectId);
			// The same daytime is bound to all three date placeholders.
			pstmt.setString(2, dayTime);
			pstmt.setString(3, dayTime);
			pstmt.setString(4, dayTime);
			rs = pstmt.executeQuery();
			// Only the first row is read, and a null column gives a null unit.
			if(rs.next())
				unit = rs.getString(1); 
		}
		catch (SQLException e) 
		{
			log.error("sql failed: " + sql, e);
			throw e;
		}
		catch (NamingException e) 
		{
			throw e;
		}
		finally 
		{
			// Runs on both success and failure, so the connection from ConnectionFactory is always
			// handed back.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		return unit;
	}
}
