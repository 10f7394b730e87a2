/*
 * Looks up a forecast row by object id and returns its start date, or its end date shifted by a
 * number of days, as a "yyyy-MM-dd'T'HH:mm:ss" string. Each call opens a connection for the
 * session's system name and releases it in finally. SQL, naming and parse errors are printed and
 * the method returns null.
 */
package com.ec.tran.fc.screens.model.web;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ForecastHelper
{
  private static Logger log = Logger.getLogger(ForecastHelper.class.getName());

  public static String getForecastStartDate(String forecastId)
  {
    Connection conn = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    String ret = null;
    String systemName = ECSessionContext.getSystemName();

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    try
    {
      conn = ConnectionFactory.getConnection(systemName);
      // The to_char mask produces the same layout as the SimpleDateFormat pattern, so the parse
      // below accepts it.
      String sql = "select to_char(start_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') from forecast where object_id = ?";

      pStmt = conn.prepareStatement(sql);
      pStmt.setString(1, forecastId);
      rs = pStmt.executeQuery();
      rs.next();
      String dbDateString = rs.getString(1);

      Date dbDate = df.parse(dbDateString);
      // Parsing and then formatting again yields the string in exactly the pattern's layout.
      ret = df.format(dbDate);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    catch (NamingException e) {
      e.printStackTrace();
    }
    catch (ParseException e) {
      e.printStackTrace();
    }
    finally
    {
      // Runs on success and on every caught failure, so connection, statement and result set are
      // always released.
      ConnectionFactory.cleanUp(conn, pStmt, rs);
    }
    return ret;
  }

  public static String getForecastEndDate(String forecastId, int offset)
  {
    Connection conn = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    String ret = null;
    String systemName = ECSessionContext.getSystemName();

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    try
    {
      conn = ConnectionFactory.getConnection(systemName);
      String sql = "select to_char(end_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') from forecast where object_id = ?";

      pStmt = conn.prepareStatement(sql);
      pStmt.setString(1, forecastId);
      rs = pStmt.executeQuery();
      rs.next();
      String dbDateString = rs.getString(1);

      Date dbDate = df.parse(dbDateString);
      Calendar offsetdate = DateHelper.getCalendarInstance();
      offsetdate.setTime(dbDate);
      // Shifts by whole calendar days and keeps the time of day. An offset of -1 gives the
      // previous day, with month and year rollover handled by Calendar, and 0 returns the stored
      // end date unchanged.
      offsetdate.add(Calendar.DATE, offset);
      ret = df.format(offsetdate.getTime());
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    catch (NamingException e) {
      e.printStackTrace();
    }
    catch (ParseException e) {
      e.printStackTrace();
    }
    finally
    {
      ConnectionFactory.cleanUp(conn, pStmt, rs);
    }
    return ret;
  }
}
