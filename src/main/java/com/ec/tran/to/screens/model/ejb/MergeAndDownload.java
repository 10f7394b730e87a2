/*
 * Builds one PDF from several stored documents for download. init keeps the request parameters,
 * and getInputStream parses the REPORTS parameter from them, so init must run first.
 * getInputStream then calls merge, which reads each document's bytes from the database and appends
 * its pages to a new PDDocument, and saves the result into memory to return as a stream. Numeric
 * tokens name records, and Y/N tokens, paired with them by position, choose the table each record
 * comes from.
 */
package com.ec.tran.to.screens.model.ejb;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFMergerUtility;

public class MergeAndDownload extends AbstractDownloadContent {
    static final Logger log = Logger.getLogger(MergeAndDownload.class);
    /**
     * Holds the map given to init; only its REPORTS entry is read.
     */
    Map parameterMap;

    public void init(Map parameterMap) {
        this.parameterMap = parameterMap;
    }

    public InputStream getInputStream() {
        String reportsParam = (String) parameterMap.get("REPORTS");
        if (log.isDebugEnabled()) {
            log.debug("Merging selected documents: " + reportsParam);
        }
        // Splits REPORTS on commas. Y and N tokens go to uploads in order, and all other tokens
        // are parsed as integers into reports, so "101,N,205,Y" yields reports [101, 205] and
        // uploads [N, Y], which merge pairs by position. A token that is neither Y, N nor an
        // integer throws NumberFormatException out of this method.
        StringTokenizer tokenizer = new StringTokenizer(reportsParam, ",");
        ArrayList reports = new ArrayList();
        ArrayList uploads = new ArrayList();
        while (tokenizer.hasMoreElements()) {
            String reportNo = tokenizer.nextToken();
            if (reportNo.equals("Y") || reportNo.equals("N"))
                uploads.add(reportNo);
            else
                reports.add(new Integer(reportNo));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        PDDocument resultDoc = null;
        // With no numeric tokens nothing is merged and null is returned. Null is also returned
        // when any exception below is caught, since in is set only after a successful save.
        if (reports.size() > 0) {
            try {
                resultDoc = merge(reports, uploads);
                resultDoc.save(out);
                in = new ByteArrayInputStream(out.toByteArray());
            } catch (SQLException e) {
                log.error("Error reading the pdf from db", e);
            } catch (COSVisitorException e) {
                log.error("", e);
            } catch (IOException e) {
                log.error("", e);
            } catch (NamingException e) {
                log.error("", e);
            } finally {
                // The merged document and the buffer are closed whether saving succeeded or not;
                // bytes already copied into in are unaffected.
                try {
                    if (resultDoc != null) resultDoc.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    log.error("Not able close stream " + e.getMessage());
                }
                
            }
        }
        
        return in;
    }

    /**
     * Returns a new document with the pages of each listed record in order, read over its own
     * connection. Flag Y reads cargo_document.document after a format check, and any other flag
     * reads report.report_content. The loop stops when either list runs out, so unpaired entries
     * are ignored.
     */
    private PDDocument merge(ArrayList reports, ArrayList uploads) throws SQLException,
            NamingException, IOException {
        PreparedStatement pstmt = null,formatPstmt = null;
        Connection conn = null;
        ResultSet rs = null,formatRs = null;
        String supportedFormat = "PDF";
        InputStream reader = null;
        PDDocument inputDoc = null;
        PDDocument resultDoc = null;
        PDFMergerUtility merger = new PDFMergerUtility();
       
        String sql = "select report_content, gzip_ind from report where report_no = ?";
        String uploadSQL = "select document from cargo_document where cargo_document_no = ?";
        String formatSQL = "select format from cargo_document where cargo_document_no = ?";
        try {
            Iterator it = reports.iterator();
            Iterator up = uploads.iterator();
            resultDoc = new PDDocument();
            conn = ConnectionFactory.getConnection();
            while (it.hasNext() && up.hasNext()) {
                Integer reportNo = (Integer) it.next();
                String upload = (String) up.next();
                // Uploaded documents have their stored format checked first. A format other than
                // PDF (compared ignoring case) ends the whole merge and returns the pages merged
                // so far. With no format row, the document is still read.
                if (upload.equals("Y")) {
                    formatPstmt = conn.prepareStatement(formatSQL);
                    formatPstmt.setLong(1, reportNo.longValue());
                    formatRs = formatPstmt.executeQuery();
                    String format = null;
                    if (formatRs.next()){
                        	format = formatRs.getString("FORMAT");
                        	if (!format.equalsIgnoreCase(supportedFormat)) {
                        	    ConnectionFactory.cleanUp(formatPstmt, formatRs);
                        	    formatRs = null;
                        	    formatPstmt = null;
                        		return resultDoc;
                        	}
                    }
                    // Released before the document query. The variables are nulled so the finally
                    // block's cleanUp gets null rather than objects already released.
                    ConnectionFactory.cleanUp(formatPstmt, formatRs);
                    formatRs = null;
                    formatPstmt = null;

                    pstmt = conn.prepareStatement(uploadSQL);
                    if (log.isDebugEnabled()) log.debug("sql: " + uploadSQL + ", reportNo: " + reportNo);
                } else {
                    pstmt = conn.prepareStatement(sql);
                    if (log.isDebugEnabled()) log.debug("sql: " + sql + ", reportNo: " + reportNo);
                }
                pstmt.setLong(1, reportNo.longValue());
                rs = pstmt.executeQuery();
                // A number with no matching row is skipped without error.
                if (rs.next()) {
                    BLOB blob = null;
                    if (upload.equals("Y")) {
                        blob = (BLOB) rs.getBlob("DOCUMENT");
                        reader = blob.getBinaryStream();
                    } else {
                        String gzipped = rs.getString("GZIP_IND");
                        blob = (BLOB) rs.getBlob("REPORT_CONTENT");
                        // A GZIP_IND of Y, in any case, means the report bytes are inflated while
                        // being read; any other value, including null, is read as is.
                        if ("Y".equalsIgnoreCase(gzipped)) {
                            reader = new GZIPInputStream(blob.getBinaryStream());
                        } else {
                            reader = blob.getBinaryStream();
                        }
                    }
                    inputDoc = PDDocument.load(reader);
                    int pageCount = -1;
                    // A failed append is logged and the loop goes on with the next record;
                    // pageCount then stays -1 in the debug log.
                    try {
                        pageCount = mergeDoc(inputDoc, resultDoc, merger);
                    } catch (IOException e) {
                        log.error("Faied to merge:"+e.getMessage());
                    }finally{
                        try{
                            if(inputDoc != null) inputDoc.close();
                        }catch(IOException ioe){
                            log.error("Unable to close inputDoc: "+ioe.getMessage());
                        }
                    }
                    if(log.isDebugEnabled()) {
                        log.debug("Merged " + pageCount + " pages.");
                    }
                    // Nulled after closing so the outer finally does not close the same stream
                    // twice.
                    reader.close();
                    reader = null;
                }
                ConnectionFactory.cleanUp(pstmt, rs);
                rs = null;
                pstmt = null;
            }
        } catch (SQLException e) {
            log.debug("SQLException at line#164" + e);
            throw e;
        } catch (IOException e) {
            log.debug("IOException at line#166" + e);
            throw e;
        } catch (NamingException e) {
            log.debug("NamingException at line#170" + e);
            throw e;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if(inputDoc != null){
                    inputDoc.close();
                }
            } catch (IOException e) {
               log.warn("Not able close output stream. "+e.getMessage());
            }
            // Releases any statement and result set still open when the loop ends early or fails,
            // together with the connection.
            ConnectionFactory.cleanUp(formatPstmt, formatRs);
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return resultDoc;
    }

    /**
     * The page count is read before appendDocument copies the source's content into dest.
     */
    private int mergeDoc(PDDocument source, PDDocument dest, PDFMergerUtility merger)
            throws IOException {
        int pageCount = source.getNumberOfPages();
        merger.appendDocument(dest, source);
        return pageCount;
    }

    /**
     * Copies pages one by one with importPage, taking them by index from the catalog's page list.
     */
    private int mergeDoc(PDDocument source, PDDocument dest)
            throws IOException {
        int pageCount = source.getNumberOfPages();
        List pages = source.getDocumentCatalog().getAllPages();
        for (int i = 0; i < pageCount; ++i) {
            PDPage page = (PDPage) pages.get(i);
            dest.importPage(page);
        }
        return pageCount;
    }

    public String getContentDisposition() {
        return "attachment;filename=Merge.pdf";
    }

    public String getContentType() {
        return "application/pdf";
    }

}
