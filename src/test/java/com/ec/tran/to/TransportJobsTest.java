/*
 * Drives transport screen actions and a view servlet against the shared test database. Class setup
 * seeds the parcels TP1 and TP2 of cargo TC1, their document instructions, report definitions and
 * runables, and every test reads these rows. Report rows pile up across tests, so the document
 * tests compare counts before and after a run rather than totals. Most tests run classes by name
 * with an XML document or name=value arguments and check the returned text, which starts with a
 * status line. Settings go in as system properties and are cleared in finally blocks so later
 * tests see the defaults.
 */
package com.ec.tran.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.stub.HostTestCase;
import com.ec.stub.Runner;
import com.ec.tran.to.screens.model.web.PeriodToStringTransformer;
import com.ec.tran.to.screens.model.web.ViewClobModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransportJobsTest extends HostTestCase {
    private static final String EJB = "com.ec.tran.to.screens.model.ejb.";
    /**
     * Customise keys, which CustomiseView reads as system properties; the schedule test sets both
     * to Y for one run.
     */
    private static final String SCHEDULED = "/com/ec/tran/to/screens/cargo_document/scheduled";
    private static final String ALL_PARCELS = "/com/ec/tran/to/screens/cargo_document/allparcels";

    @BeforeClass
    public static void documents() throws Exception {
        // TP1 has two instructions, TBOL to TR1 and TCERT to TR2 (TBUYER), and TP2 has one, TCERT
        // to TR1. The report counts expected below follow from these rows.
        insert("objects", "TR1", Date.valueOf("2020-01-01"), null, "TAGENT", "Agent");
        insert("objects", "TR2", Date.valueOf("2020-01-01"), null, "TBUYER", "Buyer");
        insert("storage_lift_nomination", "TP1", "TC1", "S", null);
        insert("storage_lift_nomination", "TP2", "TC1", "S", null);
        insert("lift_doc_instruction", "TP1", "TR1", "TBOL", "FIRST_SECOND", 2);
        insert("lift_doc_instruction", "TP1", "TR2", "TCERT", "N", 1);
        insert("lift_doc_instruction", "TP2", "TR1", "TCERT", "Y", 0);
        insert("report_definition", 901, "TBOL");
        insert("report_definition", 902, "TCERT");
        insert("report_definition_param", 901, "JRXML", "bol.jrxml");
        insert("report_definition_param", 902, "JRXML", "cert.jrxml");
        // Links document TBOL to the set TEXPORT; a set with no such rows, like TNONE, yields no
        // documents.
        insert("ctrl_code_dependency", "CARGO_DOC_SET", "TEXPORT", "CARGO_DOC", "TBOL");
        insert("report_runable", 91, "TBOL", "TBOL");
        insert("report_runable", 92, "TCERT", "TCERT");
        // The schedule test finds its row by group FA_CARGO, the id seeded here for code CARGO.
        insert("functional_area", "CARGO", "FA_CARGO");
    }


    /**
     * ReportGenerator stores each parameter as name=value (type/subType), so PARCEL_NO TP1 appears
     * as "PARCEL_NO=TP1 (". The space in the pattern keeps TP1 from also matching a longer number
     * such as TP10.
     */
    private static int reports(int runable, String parcel) throws Exception {
        return Integer.parseInt(query("select count(*) from report where report_runable_no = ? and parameters like ?",
                runable, "%PARCEL_NO=" + parcel + " %"));
    }

    @Test
    public void periodsGoOutAsTextAndBackAsFractionsOfADay() throws Exception {
        // Runs the transformer, then the save action, on one document. The shown document comes
        // before the status line, and the saved one is the last XML declaration in the output.
        String out = run("com.ec.tran.to.screens.model.web.PeriodToStringTransformer," + EJB + "StringToPeriodTransformAction",
                xml("<data><class name='L'><property name='WAIT' datatype='NUMBER' viewformatmask='hh:mm'/></class>"
                        + "<object><property name='WAIT' datavalue='0.0625'/></object>"
                        + "<object><property name='WAIT' datavalue='-1.25'/></object></data>"));
        Document shown = DocumentHelper.parseText(out.substring(0, out.indexOf("status:")));
        // Values are fractions of a day: 0.0625 × 24 = 1.5 hours gives 01:30, and -1.25 × 24 = -30
        // hours gives -30:00, so hours are not wrapped at 24.
        assertEquals("01:30", ((Element) shown.selectSingleNode("/data/object[1]/property")).attributeValue("datavalue"));
        assertEquals("-30:00", ((Element) shown.selectSingleNode("/data/object[2]/property")).attributeValue("datavalue"));
        assertEquals("STRING", ((Element) shown.selectSingleNode("/data/class/property")).attributeValue("datatype"));
        Document saved = DocumentHelper.parseText(out.substring(out.lastIndexOf("<?xml")));
        assertEquals("0.0625", ((Element) saved.selectSingleNode("/data/object[1]/property")).attributeValue("datavalue"));
        assertEquals("-1.25", ((Element) saved.selectSingleNode("/data/object[2]/property")).attributeValue("datavalue"));
        assertEquals("NUMBER", ((Element) saved.selectSingleNode("/data/class/property")).attributeValue("datatype"));
        // Text not in hh:mm form, such as 1h, fails the save with status 2.
        assertTrue(run(EJB + "StringToPeriodTransformAction", xml("<data><class name='L'><property name='WAIT'/></class>"
                + "<object><property name='WAIT' datavalue='1h'/></object></data>")).startsWith("status: 2"));
        // a save after a restart, when the transformer's names are gone, still converts the marked period
        String shownDoc = run("com.ec.tran.to.screens.model.web.PeriodToStringTransformer",
                xml("<data><class name='L'><property name='LAYTIME' viewformatmask='hh:mm'/></class>"
                        + "<object><property name='LAYTIME' datavalue='0.0625'/></object></data>"));
        // Emptying this static collection leaves the action only what the shown document carries.
        // LAYTIME was given no datatype, yet it must still save as 0.0625.
        PeriodToStringTransformer.getPerioidProperties().clear();
        out = run(EJB + "StringToPeriodTransformAction", xml(shownDoc));
        saved = DocumentHelper.parseText(out.substring(out.lastIndexOf("<?xml")));
        assertEquals("0.0625", ((Element) saved.selectSingleNode("/data/object/property")).attributeValue("datavalue"));
    }

    @Test
    public void validateAnalysisNeedsComponentsAddingUpTo100() throws Exception {
        insert("cargo_analysis_component", 907, "C1", 95);
        insert("cargo_analysis_component", 907, "C2", 5);
        insert("cargo_analysis_component", 908, "C1", 90);
        // Analysis 907 sums to 95 + 5 = 100 and passes, while 908 sums to 90 and fails. The first
        // call names 907 through the component id 907$C1; the second uses an empty id and an
        // ANALYSIS_NO property.
        assertTrue(run(EJB + "ValidateAnalysis", xml("<data><object><id>907$C1</id></object></data>")).startsWith("status: 0"));
        assertTrue(run(EJB + "ValidateAnalysis", xml("<data><object><id/><property name='ANALYSIS_NO' datavalue='908'/></object></data>"))
                .startsWith("status: 2\ntext: ORA-20500: The components of analysis 908 add up to 90, not 100"));
    }

    @Test
    public void cargoDocumentsGenerateTheSelectedParcelsAtOnce() throws Exception {
        int bol = reports(91, "TP1");
        int cert = reports(92, "TP1");
        int other = reports(92, "TP2");
        String out = run(EJB + "CargoDocuments", xml("<data><object><property name='CARGO_NO' datavalue='TC1'/>"
                + "<property name='PARCEL_NO' datavalue='TP1'/></object></data>"), "buttonID=generate_docs");
        assertTrue(out.startsWith("status: 0"));
        // TP1's single TBOL instruction to TR1 accounts for all four new TBOL reports. Its single
        // TCERT instruction to TR2 accounts for the one new certificate, and the unselected TP2
        // stays unchanged.
        assertEquals(bol + 4, reports(91, "TP1"));
        assertEquals(cert + 1, reports(92, "TP1"));
        assertEquals(other, reports(92, "TP2"));
    }

    @Test
    public void cargoDocumentsScheduleAllParcelsOfTheCargo() throws Exception {
        System.setProperty(SCHEDULED, "Y");
        System.setProperty(ALL_PARCELS, "Y");
        try {
            assertTrue(run(EJB + "CargoDocuments", xml("<data><object><property name='CARGO_NO' datavalue='TC1'/></object></data>"),
                    "buttonID=generate_docs", "SaveArgs.CARGO_DOC_SET=TEXPORT").startsWith("status: 0"));
        } finally {
            System.clearProperty(SCHEDULED);
            System.clearProperty(ALL_PARCELS);
        }
        String args = query("select action_args from schedule where schedule_group = 'FA_CARGO' and action_args like '%TEXPORT%'");
        // CreateScheduleAction joins args with ';', and the parcel list is itself ';'-separated,
        // so the row may list TP1 and TP2 in either order.
        assertTrue(args, args.equals("CARGO_DOC_SET=TEXPORT;PARCEL_NO_LIST=TP1;TP2") || args.equals("CARGO_DOC_SET=TEXPORT;PARCEL_NO_LIST=TP2;TP1"));
    }

    @Test
    public void scheduledCargoDocGenerateFiltersBySetAndReceivers() throws Exception {
        int other = reports(92, "TP2");
        assertTrue(run(EJB + "CargoDocGenerate", "PARCEL_NO_LIST=TP2").startsWith("status: 0"));
        assertEquals(other + 1, reports(92, "TP2"));
        int before = reports(91, "TP1") + reports(92, "TP1");
        // TNONE links no documents, so TP1 gains no reports; only the counts are checked here.
        run(EJB + "CargoDocGenerate", "PARCEL_NO_LIST=TP1", "CARGO_DOC_SET=TNONE");
        assertEquals(before, reports(91, "TP1") + reports(92, "TP1"));
        // Limiting the receiver list to TBUYER (TR2) leaves only TP1's TCERT instruction, hence
        // before + 1.
        System.setProperty("/com/ec/tran/to/screens/cargo_document/receipt_list", "'TBUYER'");
        try {
            run(EJB + "CargoDocGenerate", "PARCEL_NO_LIST=TP1");
        } finally {
            System.clearProperty("/com/ec/tran/to/screens/cargo_document/receipt_list");
        }
        assertEquals(before + 1, reports(91, "TP1") + reports(92, "TP1"));
    }

    /**
     * Blank pages are enough, because the merge test checks only page counts.
     */
    private static byte[] pdf(int pages) throws Exception {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < pages; i++) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    @Test
    public void mergeAndDownloadJoinsReportsAndUploadedPdfs() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        OutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(pdf(2));
        gzip.close();
        insert("report", 9001, 91, "", "N", pdf(1));
        insert("report", 9002, 91, "", "Y", zipped.toByteArray());
        insert("cargo_document", 9003, "PDF", pdf(3));
        insert("cargo_document", 9004, "DOCX", pdf(1));
        File file = File.createTempFile("merge", ".pdf");
        file.deleteOnExit();
        System.setProperty("runner.out", file.getPath());
        try {
            // REPORTS lists number and flag pairs, N for report rows and Y for uploaded cargo
            // documents. 9001, the gzipped 9002 and 9003 give 1 + 2 + 3 = 6 pages, and the unknown
            // 9999 adds none.
            assertTrue(run(EJB + "MergeAndDownload", "REPORTS=9001,N,9002,N,9003,Y,9999,N").contains("content type: application/pdf"));
            PDDocument merged = PDDocument.load(file);
            assertEquals(6, merged.getNumberOfPages());
            merged.close();
            // With the DOCX upload listed, the merged file must hold just one page, although 9001,
            // 9004 and 9002 hold four between them.
            run(EJB + "MergeAndDownload", "REPORTS=9001,N,9004,Y,9002,N");
            merged = PDDocument.load(file);
            assertEquals(1, merged.getNumberOfPages());
            merged.close();
        } finally {
            System.clearProperty("runner.out");
        }
    }

    private static String get(int port, String query) throws Exception {
        // A non-200 body is read from the error stream, so a 500 answer still yields its status
        // code and text.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/view?" + query).openConnection();
        InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
        }
        return http.getResponseCode() + " " + out.toString("UTF-8");
    }

    @Test
    public void viewClobModelServesTheSailingMessageOnlyToLoggedInRequests() throws Exception {
        insert("sailing_advice_message", "TP1", "1", "Sailed 10:00");
        // Port 0 lets the server take any free port; the property is cleared right after start so
        // it affects only this server.
        System.setProperty("runner.port", "0");
        Server server = Runner.start(new ViewClobModel());
        System.clearProperty("runner.port");
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            assertEquals("200 Sailed 10:00", get(port, "PARCEL_NO=TP1&SAILING_MESSAGE_NO=1"));
            assertEquals("200 null", get(port, "PARCEL_NO=TP1&SAILING_MESSAGE_NO=9"));
            // ConnectionFactory opens this URL and fails, and the servlet still answers 200 with
            // an error text rather than an error status.
            System.setProperty("ec.db.url", "jdbc:none:nowhere");
            try {
                assertEquals("200 Unable to get database connection", get(port, "PARCEL_NO=TP1&SAILING_MESSAGE_NO=1"));
            } finally {
                System.clearProperty("ec.db.url");
            }
        } finally {
            server.stop();
        }
        // Served by a plain Jetty context instead of through Runner.start, the same request must
        // fail with status 500.
        Server bare = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ViewClobModel()), "/*");
        bare.setHandler(context);
        bare.start();
        try {
            assertTrue(get(((ServerConnector) bare.getConnectors()[0]).getLocalPort(), "PARCEL_NO=TP1&SAILING_MESSAGE_NO=1").startsWith("500 "));
        } finally {
            bare.stop();
        }
    }
}
