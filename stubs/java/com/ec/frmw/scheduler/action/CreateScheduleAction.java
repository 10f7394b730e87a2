/*
 * execute inserts one schedule row on the caller's connection. Name, group and description come
 * from the arg elements (null if absent); action name and args come from the nested action, joined
 * as name=value with ';'. Success answers status 0, and getFunctionalAreaId returns null for an
 * unknown code.
 */
package com.ec.frmw.scheduler.action;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.dom4j.Element;

/**
 * Stand-in for the host framework's schedule creation action. The scheduler itself is not
 * rebuilt: execute records the schedule given by the screen arguments (name, group, description,
 * and the nested action's name and arguments) in the table schedule.
 */
public class CreateScheduleAction extends AbstractBusinessAction {

    public String getFunctionalAreaId(String code) throws NamingException, SQLException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement("select functional_area_id from functional_area where code = ?");
            pstmt.setString(1, code);
            rs = pstmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        Element action = screenArgXML.element("action");
        StringBuilder args = new StringBuilder();
        for (Iterator it = action.elementIterator("arg"); it.hasNext();) {
            Element arg = (Element) it.next();
            args.append(args.length() == 0 ? "" : ";").append(arg.attributeValue("name")).append('=')
                    .append(arg.attributeValue("value"));
        }
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement("insert into schedule (schedule_no, name, schedule_group, description, "
                    + "action_name, action_args) values (schedule_seq.nextval, ?, ?, ?, ?, ?)");
            pstmt.setString(1, argument("name"));
            pstmt.setString(2, argument("group"));
            pstmt.setString(3, argument("description"));
            pstmt.setString(4, action.attributeValue("name"));
            pstmt.setString(5, args.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new BusinessActionExecuteException("Recording the schedule failed", e);
        } finally {
            ConnectionFactory.cleanUp(pstmt, null);
        }
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        return response;
    }

    private String argument(String name) {
        Element arg = (Element) screenArgXML.selectSingleNode("arg[@name='" + name + "']");
        return arg == null ? null : arg.attributeValue("value");
    }
}
