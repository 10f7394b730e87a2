/*
 * Static lookups of a class's display label in the CLASS table, matching the class name
 * case-insensitively. Both methods run the same query on a connection from ConnectionFactory and
 * release it in finally; the graph variant appends " Graph" to the label.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class TabDefaultValueHelper 
{
	private static Logger log = Logger.getLogger(TabDefaultValueHelper.class);
	private static final Category cat = Category.getInstance(TabDefaultValueHelper.class.getName());


	public static String getClassLabel(String className) throws NamingException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		// Stays empty when no row matches or the query fails, because an SQLException is only
		// logged at debug level.
		String classLabel = "";
		String sql = "";

		try
		{
			conn = ConnectionFactory.getConnection();
			sql = "SELECT label from CLASS where UPPER(class_name) = upper(?)";
			stmt = conn.prepareStatement(sql);
			// Bind values
			stmt.setString(1, className);
			// Execute query
			rset = stmt.executeQuery();

			// If several rows match, the loop overwrites the label each time and keeps the last
			// row's value.
			while (rset.next())
			{
				classLabel = rset.getString(1);
			}

		}catch (SQLException e) {
			cat.debug("sql failed: " + sql, e);
		}
		finally{
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
		return classLabel;

	}

	public static String getClassLabelGraph(String className) throws NamingException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		String classLabel = "";
		String sql = "";

		try
		{
			conn = ConnectionFactory.getConnection();
			sql = "SELECT label from CLASS where UPPER(class_name) = upper(?)";
			stmt = conn.prepareStatement(sql);
			// Bind values
			stmt.setString(1, className);
			// Execute query
			rset = stmt.executeQuery();

			while (rset.next())
			{
				classLabel = rset.getString(1);
			}

		}catch (SQLException e) {
			cat.debug("sql failed: " + sql, e);
		}
		finally{
			ConnectionFactory.cleanUp(conn, stmt, rset);
		}
		// Appended even when no label was found, giving " Graph" with a leading space; a label of
		// Pipeline gives "Pipeline Graph".
		return classLabel + " Graph";

	}

}
