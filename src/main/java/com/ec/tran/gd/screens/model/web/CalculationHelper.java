/*
 * Looks up the run number of the newest alloc_job_log entry for a job on a given daytime, filtered
 * by context, calculation collection and time span. It opens and releases its own connection per
 * call and returns null when no row matches.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class CalculationHelper {
	private static Logger log = Logger.getLogger(CalculationHelper.class);

	public static String getLatestRunNo(String daytime, String allocNetworkId, String jobNo, String context, String timeSpan)
	throws SQLException, NamingException {
		// The subquery picks the newest timestamp using only job_no and daytime, so a row is
		// returned only if that newest entry also matches the context, collection and time span.
		String sql = "select run_no from alloc_job_log a where a.context = ? and a.calc_collection_id = ? and a.time_span = ? and a.job_no = ? and a.timestamp = (select max(timestamp) from alloc_job_log b where b.job_no = a.job_no and b.daytime = to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";

		String runNo = null;
		
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled())
				log.debug("sql: " + sql + "-- daytime: " + daytime + ", allocNetworkId: " + allocNetworkId + ", jobNo: "
						+ jobNo + ", context: " + context + ", timeSpan: " + timeSpan);

			conn = ConnectionFactory.getConnection();
			
			pstmt = conn.prepareStatement(sql);
			
			pstmt.setString(1, context);
			pstmt.setString(2, allocNetworkId);
			pstmt.setString(3, timeSpan);
			// A null or non-numeric jobNo throws NumberFormatException here, which is not caught
			// but still passes through the finally cleanup.
			pstmt.setInt(4, new Integer(jobNo).intValue());
			pstmt.setString(5, daytime);
	
			rs = pstmt.executeQuery();
	
			// Only the first row is read, so when several rows share the newest timestamp the
			// database's ordering decides the result.
			if (rs.next()) {
				runNo = new Integer(rs.getInt(1)).toString();
			}
		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw e;
		} catch (NamingException e) {
			throw e;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		if (log.isDebugEnabled())
			log.debug("run no = " + runNo);

		return runNo;
	}
}
