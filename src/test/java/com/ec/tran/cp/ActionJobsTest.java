/*
 * Runs the cargo-planning action jobs and the cross-tab transformer, and checks both the printed
 * documents and the database rows the jobs write. Action output begins with a status line
 * ("status: 0", or "status: 2" followed by a "text:" line), and document cuts it off before
 * parsing the XML. Most tests insert their own rows, run a job, then use query to read the result
 * back. One test also builds DocumentInstructionAction objects directly, calling init and then
 * execute, to check that a second instance set up in between does not change the first one's
 * class.
 */
package com.ec.tran.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.stub.HostTestCase;
import com.ec.tran.cp.screens.model.ejb.DocumentInstructionAction;

import java.sql.Date;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ActionJobsTest extends HostTestCase {
    private static final String EJB = "com.ec.tran.cp.screens.model.ejb.";


    /**
     * Keeps only the part from the XML declaration on. Without one, substring(-1) throws
     * StringIndexOutOfBoundsException.
     */
    private static Document document(String output) throws Exception {
        return DocumentHelper.parseText(output.substring(output.indexOf("<?xml")));
    }

    /**
     * Three data blocks: a document set (BOL1, CERT), receivers R1 and R2 both on parcel P1, and
     * one existing instruction I1 for R1 and BOL1 with two copies. The ORIGINAL and COPIES class
     * properties are non-editable.
     */
    private static final String INSTRUCTIONS = "<insruction>"
            + "<data><class name='LIFTING_DOC_SET'><property name='DOC_CODE_POPUP' viewwidth='120'/></class>"
            + "<object name='LIFTING_DOC_SET'><property name='DOC_CODE' datavalue='BOL1'/><property name='CODE_TEXT' datavalue='Bill'/></object>"
            + "<object name='LIFTING_DOC_SET'><property name='DOC_CODE' datavalue='CERT'/><property name='CODE_TEXT' datavalue='Cert'/></object></data>"
            + "<data><class name='LIFTING_DOC_RECEIVER'><property name='RECEIVER_ID_POPUP' viewwidth='150' viewlabel='Receiver'/></class>"
            + "<object name='LIFTING_DOC_RECEIVER'><property name='RECEIVER_ID' datavalue='R1'/><property name='RECEIVER_ID_POPUP' datavalue='One'/><property name='PARCEL_NO' datavalue='P1'/></object>"
            + "<object name='LIFTING_DOC_RECEIVER'><property name='RECEIVER_ID' datavalue='R2'/><property name='RECEIVER_ID_POPUP' datavalue='Two'/><property name='PARCEL_NO' datavalue='P1'/></object></data>"
            + "<data><class name='LIFT_DOC_INSTRUCTION'><property name='ORIGINAL' vieweditable='false'/><property name='COPIES' vieweditable='false'/></class>"
            + "<object name='LIFT_DOC_INSTRUCTION' datalastupdateddate='2026-01-05T10:00:00'><id>I1</id><property name='PARCEL_NO' datavalue='P1'/>"
            + "<property name='COMPANY_CONTACT_ID' datavalue='R1'/><property name='DOC_CODE' datavalue='BOL1'/>"
            + "<property name='ORIGINAL' datavalue='FIRST'/><property name='COPIES' datavalue='2'/></object></data></insruction>";

    @Test
    public void documentInstructionGridGoesOutAndBack() throws Exception {
        // The default alignment gives one row per receiver. A row's id joins the document codes
        // with '$' in set order, giving "BOL1$CERT".
        Document grid = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.web.CrossTabTransformer", xml(INSTRUCTIONS)));
        Element row1 = (Element) grid.selectSingleNode("/data/object[property[@name='RECEIVER_ID']/@datavalue='R1']");
        assertEquals("BOL1$CERT", row1.elementText("id"));
        // Each document column has an _ID cell holding the existing instruction id, so the BOL1
        // cell maps back to I1.
        assertEquals("I1", ((Element) row1.selectSingleNode("property[@name='BOL1_ID']")).attributeValue("datavalue"));
        // The row and the copy cell are marked as a screen edit would mark them. Without the
        // status flags the change is not expected to be written back.
        row1.addAttribute("status", "modify");
        Element copies = (Element) row1.selectSingleNode("property[@name='BOL1_COPY']");
        copies.addAttribute("datavalue", "3");
        copies.addAttribute("status", "modify");

        // The parcel argument supplies PARCEL_NO for instructions that have to be created.
        Document back = document(run(EJB + "DocumentInstructionAction", xml(grid.asXML()), "RetrieveArgs.nominations.PARCEL_NO=P1"));
        Element modified = (Element) back.selectSingleNode("/data/object[id='I1']");
        assertEquals("modify", modified.attributeValue("status"));
        assertEquals("3", ((Element) modified.selectSingleNode("property[@name='COPIES']")).attributeValue("datavalue"));
        Element created = (Element) back.selectSingleNode("/data/object[@status='create']");
        assertEquals("P1", ((Element) created.selectSingleNode("property[@name='PARCEL_NO']")).attributeValue("datavalue"));
        assertEquals("CERT", ((Element) created.selectSingleNode("property[@name='DOC_CODE']")).attributeValue("datavalue"));
        // I1 comes back modified with 3 copies. R1's empty CERT cell becomes a create for parcel
        // P1, which makes two objects.
        assertEquals(2, back.selectNodes("/data/object").size());

        // a second screen's action set up before this one runs keeps its class to itself
        UserEvent event = new UserEvent(grid, new HashMap<String, String>(), null);
        DocumentInstructionAction first = new DocumentInstructionAction();
        first.init(event);
        new DocumentInstructionAction().init(new UserEvent(DocumentHelper.parseText(
                "<data><class name='LIFT_ACC_DOC_INSTR_TEMP'/></data>"), new HashMap<String, String>(), null));
        first.execute(null);
        assertEquals("LIFT_DOC_INSTRUCTION", ((Element) event.getDocument().selectSingleNode("/data/class")).attributeValue("name"));
    }

    @Test
    public void documentInstructionGridByDocumentAndUnknownAlignment() throws Exception {
        // DOC_ROW turns the grid: one row per document, with an id joining receiver ids, "R1$R2".
        // The columns are DOC_RECEIVER_n_*.
        Document grid = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.web.CrossTabTransformer", xml(INSTRUCTIONS),
                "alignment=DOC_ROW"));
        assertEquals("R1$R2", ((Element) grid.selectSingleNode("/data/object[1]")).elementText("id"));
        assertEquals("I1", ((Element) grid.selectSingleNode("/data/object[1]/property[@name='DOC_RECEIVER_1_ID']")).attributeValue("datavalue"));
        // The non-editable ORIGINAL and COPIES class settings carry over to each receiver's ORG
        // and COPY cells.
        assertEquals("false", ((Element) grid.selectSingleNode("/data/object[1]/property[@name='DOC_RECEIVER_1_ORG']")).attributeValue("vieweditable"));
        assertEquals("false", ((Element) grid.selectSingleNode("/data/object[1]/property[@name='DOC_RECEIVER_1_COPY']")).attributeValue("vieweditable"));
        // a receiver with an empty parcel number still gets its row
        grid = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.web.CrossTabTransformer", xml(INSTRUCTIONS
                .replace("datavalue='Two'/><property name='PARCEL_NO' datavalue='P1'", "datavalue='Two'/><property name='PARCEL_NO' datavalue=''")),
                "alignment=DOC_ROW"));
        // With R2's parcel blank, its ID cell is still there but empty.
        assertEquals("", ((Element) grid.selectSingleNode("/data/object[1]/property[@name='DOC_RECEIVER_2_ID']")).attributeValue("datavalue"));
        // fail() throws AssertionError, an Error and not an Exception, so the catch cannot swallow
        // it if no exception is thrown.
        try {
            run("com.ec.tran.cp.screens.model.web.CrossTabTransformer", xml(INSTRUCTIONS), "alignment=SIDEWAYS");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Incorrect screen URL input"));
        }
    }

    @Test
    public void moveCargoMovesTheCargoesPickedFromSelectedRows() throws Exception {
        // Three nominations in forecast MF, with cargoes MC1 to MC3 on the same firm date.
        insert("stor_fcst_lift_nom", "MF", "MP1", "S", "MC1", Date.valueOf("2026-01-10"));
        insert("stor_fcst_lift_nom", "MF", "MP2", "S", "MC2", Date.valueOf("2026-01-10"));
        insert("stor_fcst_lift_nom", "MF", "MP3", "S", "MC3", Date.valueOf("2026-01-10"));
        // Index 1 takes the second '$' field of each selected key: "a$MC1" gives MC1 and "b$MC2"
        // gives MC2, while "c" has no second field. OFFSET moves the firm date by 3 days.
        String out = run(EJB + "MoveCargoAction", "CARGO_NO_INDEX=1", "selected_rows_key=a$MC1,b$MC2,c", "OFFSET=3", "FORECAST_ID=MF");
        assertTrue(out.startsWith("status: 0"));
        assertEquals("2026-01-13", query("select to_char(nom_firm_date, 'YYYY-MM-DD') from stor_fcst_lift_nom where parcel_no = 'MP2'"));
        // MP3's cargo was not among the selected keys, so its date stays put.
        assertEquals("2026-01-10", query("select to_char(nom_firm_date, 'YYYY-MM-DD') from stor_fcst_lift_nom where parcel_no = 'MP3'"));
        // CARGO_NO names the cargo directly. OFFSET -2 moves MP3 two days earlier.
        out = run(EJB + "MoveCargoAction", "CARGO_NO=MC3", "OFFSET=-2", "FORECAST_ID=MF");
        assertEquals("2026-01-08", query("select to_char(nom_firm_date, 'YYYY-MM-DD') from stor_fcst_lift_nom where parcel_no = 'MP3'"));
        // A cargo with no nomination makes the SQL action fail with status 2.
        out = run(EJB + "MoveCargoAction", "CARGO_NO=NOPE", "OFFSET=1", "FORECAST_ID=MF");
        assertTrue(out.startsWith("status: 2\ntext: SQL Action failed"));
    }

    @Test
    public void modifyDeletedNominationKeepsReplicatedParcels() throws Exception {
        insert("storage_lift_nomination", "DP1", "DC1", "S", null);
        // Both objects are removals. Only DP1 has a nomination row.
        Document doc = document(run(EJB + "ModifyDeletedNomination", xml("<data><class name='N'/>"
                + "<object status='remove'><property name='PARCEL_NO' datavalue='DP1'/><property name='DELETED_IND' datavalue='N'/></object>"
                + "<object status='remove'><property name='PARCEL_NO' datavalue='DP9'/><property name='DELETED_IND' datavalue='N'/></object>"
                + "</data>")));
        // DP1 becomes a modify with DELETED_IND set to Y instead of being removed. DP9, which has
        // no row, stays a removal.
        assertEquals("modify", ((Element) doc.selectSingleNode("/data/object[1]")).attributeValue("status"));
        assertEquals("Y", ((Element) doc.selectSingleNode("/data/object[1]/property[@name='DELETED_IND']")).attributeValue("datavalue"));
        assertEquals("remove", ((Element) doc.selectSingleNode("/data/object[2]")).attributeValue("status"));
    }

    @Test
    public void fcManagerUndoUpdatesOrRenamesRowsMissingFromTheView() throws Exception {
        insert("stor_fcst_lift_nom", "UF", "UP1", "US", null, null);
        insert("dv_fcst_man_nom_sched_act", "US", "UP5", "N");
        // Ids are storage$forecast$parcel. UP5 exists only in the act view table and UP1 only in
        // stor_fcst_lift_nom.
        String objects = "<object status='modify'><id>US$UF$UP5</id><property name='UNDO_IND' datavalue='Y'/></object>"
                + "<object status='modify'><id>US$UF$UP1</id><property name='UNDO_IND' datavalue='Y'/></object>";
        Document doc = document(run(EJB + "FCManagerUndoAction", xml("<data><class name='FCST_MAN_NOM_SCHED'/>" + objects + "</data>")));
        // UP5's undo flag is written to the act view table, and one object is left in the output.
        assertEquals("Y", query("select undo_ind from dv_fcst_man_nom_sched_act where parcel_no = 'UP5'"));
        assertEquals(1, doc.selectNodes("/data/object").size());

        doc = document(run(EJB + "FCManagerUndoAction", xml("<data><class name='FCST_MAN_NOM_SCHED'/>"
                + "<object status='modify'><id>US$UF$UP6</id><property name='UNDO_IND' datavalue='Y'/></object></data>")));
        // UP6 is in neither table, so the class gets the _ACT suffix and the forecast field drops
        // out of the id: "US$UF$UP6" becomes "US$UP6".
        assertEquals("FCST_MAN_NOM_SCHED_ACT", ((Element) doc.selectSingleNode("/data/class")).attributeValue("name"));
        assertEquals("US$UP6", ((Element) doc.selectSingleNode("/data/object")).elementText("id"));

        String out = run(EJB + "FCManagerUndoAction", xml("<data><class name='NO_SUCH'/>"
                + "<object status='modify'><id>US$UF$UP6</id></object></data>"));
        // The error shows that the table is derived by prefixing the class with DV_.
        assertTrue(out.startsWith("status: 2\ntext: Table \"DV_NO_SUCH\" not found"));

        // a failed object is still reported when a later one succeeds
        insert("dv_fcst_man_nom_sched_act", "US", "UP7", "N");
        // "YES" overflows UNDO_IND, but the next object is valid. The run must still end with
        // status 2 and the first error.
        out = run(EJB + "FCManagerUndoAction", xml("<data><class name='FCST_MAN_NOM_SCHED'/>"
                + "<object status='modify'><id>US$UF$UP5</id><property name='UNDO_IND' datavalue='YES'/></object>"
                + "<object status='modify'><id>US$UF$UP7</id><property name='UNDO_IND' datavalue='Y'/></object></data>"));
        assertTrue(out.startsWith("status: 2\ntext: Value too long"));
    }

    @Test
    public void genericCargoActionRecordsTheActionOrFails() throws Exception {
        // Only cargo GC1 exists, so GC9 below is unknown.
        insert("cargo_transport", "GC1", "Cargo", "T");
        // itemID is stored as item_id in cargo_action_log against the cargo and parcel.
        assertTrue(run(EJB + "GenericCargoAction", "itemID=LOAD", "CARGO_NO=GC1", "PARCEL_NO=GP1", "PARAMETER=x").startsWith("status: 0"));
        assertEquals("LOAD", query("select item_id from cargo_action_log where cargo_no = 'GC1' and parcel_no = 'GP1'"));
        String out = run(EJB + "GenericCargoAction", "itemID=LOAD", "CARGO_NO=GC9");
        assertTrue(out.startsWith("status: 2\ntext: SQL Action failed\n<br>ORA-20002: Unknown cargo GC9"));
        // A failed action leaves no log row.
        assertNull(query("select item_id from cargo_action_log where cargo_no = 'GC9'"));
    }
}
