/*
 * Checks three general helpers. Class labels are looked up regardless of case, and a "Graph"
 * variant appends that word. The latest allocation run number is chosen for a given day, network,
 * job, context and type. An action hands the document to a class named by a system property. Rows
 * are inserted before each run and the printed output is compared.
 */
package com.ec.tran.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.stub.HostTestCase;

import java.sql.Date;
import java.sql.Timestamp;

import org.junit.Test;

public class HelperJobsTest extends HostTestCase {
    private static final String HELPERS = "com.ec.tran.gd.screens.model.web.";

    @Test
    public void classLabelIgnoresCaseAndGraphAppends() throws Exception {
        insert("class", "TEST_LABEL_CLASS", "Test Label");
        assertEquals("Test Label", run(HELPERS + "TabDefaultValueHelper.getClassLabel", "test_label_class").trim());
        assertEquals("Test Label Graph", run(HELPERS + "TabDefaultValueHelper.getClassLabelGraph", "TEST_LABEL_CLASS").trim());
        // An unknown class gives an empty label, so only " Graph" remains once the newline is
        // removed.
        assertEquals(" Graph", run(HELPERS + "TabDefaultValueHelper.getClassLabelGraph", "NO_SUCH_CLASS").replace("\n", ""));
    }

    @Test
    public void latestRunNoIsTheNewestOfTheDayAndMustMatchNetwork() throws Exception {
        Date day = Date.valueOf("2025-03-01");
        insert("alloc_job_log", 901, "CTX", "NETA", "DAY", 77, day, Timestamp.valueOf("2025-03-02 10:00:00"));
        insert("alloc_job_log", 902, "CTX", "NETA", "DAY", 77, day, Timestamp.valueOf("2025-03-03 10:00:00"));
        // Runs 901 and 902 share the day 2025-03-01, and 902 wins with the later timestamp. Run
        // 903 has the newest timestamp but a different day, so it is never picked for 2025-03-01.
        insert("alloc_job_log", 903, "CTX", "NETA", "DAY", 77, Date.valueOf("2025-03-02"), Timestamp.valueOf("2025-03-09 10:00:00"));
        String getLatestRunNo = HELPERS + "CalculationHelper.getLatestRunNo";
        assertEquals("902", run(getLatestRunNo, "2025-03-01T00:00:00", "NETA", "77", "CTX", "DAY").trim());
        // The same lookup for network NETB matches no row and prints "null".
        assertEquals("null", run(getLatestRunNo, "2025-03-01T00:00:00", "NETB", "77", "CTX", "DAY").trim());
    }

    @Test
    public void sendOutNomMessageDelegatesToTheConfiguredClass() throws Exception {
        String key = "/com/ec/tran/gd/screens/send_output_nom/java_class";
        String doc = xml("<data/>");
        // With the property unset, the action reports status 2 and names the missing key.
        assertTrue(run(HELPERS + "SendOutNomMessageAction", doc).contains("status: 2\ntext: " + key + " has no value"));
        // The finally block clears this key so later tests again see it unset.
        System.setProperty(key, HELPERS + "SendOutNomMessageDummy");
        try {
            assertTrue(run(HELPERS + "SendOutNomMessageAction", doc).contains("text: No message sent."));
        } finally {
            System.clearProperty(key);
        }
    }
}
