/*
 * Runs a database validation for a cargo analysis. execute finds the analysis number in the
 * request objects. validateAnalysis then passes it to the stored procedure
 * ue_validate_analysis.validate, on a connection from ConnectionFactory rather than the one passed
 * to execute. Errors raised by the procedure come back as response text with status 2 instead of
 * as exceptions.
 */
package com.ec.tran.to.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ValidateAnalysis extends AbstractBusinessAction {

    private static Logger log = Logger.getLogger(ValidateAnalysis.class);

    @Override
    public Object execute(Connection connection)
            throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        Document data = userEvent.getDocument();
        int analysNo = 0;
        try {
            // Each object's number overwrites analysNo, so only the last object's number is
            // validated; with no objects, the procedure is called with 0.
            List<Element> objects = data.selectNodes("/data/object");
            Iterator<Element> objIter = objects.iterator();
            while(objIter.hasNext()){
                Element objElem = objIter.next();
                Element idElem = (Element)objElem.selectSingleNode("id");
                String id=idElem.getText();
                String keyValue = null;
                try{
                    // Existing rows carry an id from which ANALYSIS_NO is derived. A DAOException
                    // fails the action.
                    if((id != null) && (id.length()>0)){
                        keyValue = DAOHelper.getKeyPropertyValueFromId("CARGO_ANALYSIS_COMPONENT","ANALYSIS_NO",id);
                    }
                }catch(DAOException daoe){
                    daoe.printStackTrace();
                    throw new BusinessActionExecuteException("Invalid id " + id, daoe);
                }
                // When no key can be derived from the id, the object is treated as new and its
                // ANALYSIS_NO property supplies the number. A non-numeric value throws
                // NumberFormatException out of execute.
                if((keyValue != null) && (keyValue.length()>0)){
                    analysNo = Integer.parseInt(keyValue);
                }else{  //Insert operation
                    idElem = (Element)objElem.selectSingleNode("property[@name='ANALYSIS_NO']");
                    id = idElem.attributeValue("datavalue");
                    analysNo = Integer.parseInt(id);
                }
            }
            validateAnalysis(analysNo,response);
        } catch (SQLException e) {
            e.printStackTrace();
            response.setStatusCode(2);
            response.setText(e.getMessage());
        } catch (NamingException e) {
            e.printStackTrace();
            response.setStatusCode(2);
            response.setText(e.getMessage());
        }
        
        return response;
    }

    private void validateAnalysis(int analysNo, UserEventResponse response)
            throws SQLException, NamingException {
        log.debug("Got analysis no "+analysNo);
        String sql = "{call ue_validate_analysis.validate(?)}";
        CallableStatement cstmt = null;
        Connection conn = null;
        try {
            conn = ConnectionFactory.getConnection();
            cstmt = conn.prepareCall(sql);
            cstmt.setInt(1, analysNo);
            cstmt.execute();
        } catch (SQLException e) {
            response.setText(e.getMessage());
            response.setStatusCode(2);
            log.warn("Warning: " + e.getMessage(), e);
        } catch (NamingException e) {
            // Naming errors propagate to execute, which reports them with status 2.
            throw e;
        } finally {
            // Runs on every path, releasing the connection and statement this method opened.
            ConnectionFactory.cleanUp(conn, cstmt, null);
        }
    }

}
