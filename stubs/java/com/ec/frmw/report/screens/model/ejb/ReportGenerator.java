package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Stand-in for the host framework's report generator. The report renderer is not rebuilt: each
 * call stores one row in the report table (the runable number, the parameters as text, gzip_ind
 * N, and as content a blank one-page PDF), so that generated documents can be merged and
 * downloaded.
 */
public class ReportGenerator {

    public void generate(int runableNo, Object format, UserEvent userEvent, Object schedule, boolean async,
            Object reportName, Object owner, HashMap<String, ReportParameter> values) throws ReportException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            PDDocument doc = new PDDocument();
            doc.addPage(new PDPage());
            doc.save(pdf);
            doc.close();
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement("insert into report (report_no, report_runable_no, parameters, gzip_ind, "
                    + "report_content) values (report_seq.nextval, ?, ?, 'N', ?)");
            pstmt.setInt(1, runableNo);
            pstmt.setString(2, new TreeMap<String, ReportParameter>(values).values().toString());
            byte[] bytes = pdf.toByteArray();
            pstmt.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new ReportException("Generating report " + runableNo + " failed", e);
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, null);
        }
    }
}
