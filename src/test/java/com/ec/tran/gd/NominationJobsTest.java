/*
 * Drives the nomination screens end to end. Matrix transformers pivot one object per nomination
 * into a grid keyed by day or by point, and save actions turn an edited grid back into one object
 * per changed cell. Alongside them are helper, unit, cycle and totals transformers, plus
 * validation actions for allocations, cargo status, capacity requests and point shares. The
 * class-wide setup registers the key attributes of GD_NOM and GD_INV, which show up in the
 * trending key, the sorting and the matrix cell ids. Tests insert rows, run a job, then inspect
 * the XML or the "status:" text it prints.
 */
package com.ec.tran.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.stub.HostTestCase;

import java.sql.Date;
import java.sql.Timestamp;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class NominationJobsTest extends HostTestCase {
    private static final String WEB = "com.ec.tran.gd.screens.model.web.";
    private static final String EJB = "com.ec.tran.gd.screens.model.ejb.";
    private static final String DAY1 = "2026-01-01T00:00:00";
    private static final String DAY2 = "2026-01-02T00:00:00";

    /**
     * GD_INV's four rows, numbered 1 to 4, list DAYTIME, CONTRACT_ID, LOCATION_ID and
     * INVENTORY_TYPE, the same order as the parts of the inventory cell id asserted later.
     */
    @BeforeClass
    public static void data() throws Exception {
        insert("class_attribute", "GD_NOM", "OBJECT_ID", "Y", 1);
        insert("class_attribute", "GD_NOM", "DAYTIME", "Y", 2);
        insert("class_attribute", "GD_NOM", "NOM_CYCLE_CODE", "Y", 3);
        insert("class_attribute", "GD_INV", "DAYTIME", "Y", 1);
        insert("class_attribute", "GD_INV", "CONTRACT_ID", "Y", 2);
        insert("class_attribute", "GD_INV", "LOCATION_ID", "Y", 3);
        insert("class_attribute", "GD_INV", "INVENTORY_TYPE", "Y", 4);
    }

    /**
     * dom4j returns null when nothing matches, and the cast keeps it null, which the assertNull
     * checks rely on.
     */
    private static Element property(Document doc, String xpath) {
        return (Element) doc.selectSingleNode(xpath);
    }

    /**
     * Throws NullPointerException when the XPath matches nothing, so tests that expect absence use
     * property instead.
     */
    private static String value(Document doc, String xpath) {
        return property(doc, xpath).attributeValue("datavalue");
    }

    /**
     * Drops whatever the action printed before the XML declaration so the rest parses; without a
     * declaration indexOf gives -1 and substring throws.
     */
    private static Document afterAction(String output) throws Exception {
        return DocumentHelper.parseText(output.substring(output.indexOf("<?xml")));
    }

    /**
     * The label goes into OBJECT_ID_POPUP and becomes the point's column label. The seq value is
     * the NOMINATION_SEQ that row and cell ids are built from.
     */
    private static String nomination(String point, String label, String day, String qty, int sort, int daySort, int seq) {
        return "<object datalastupdateddate='" + day + "'><property name='OBJECT_ID' datavalue='" + point + "'/>"
                + "<property name='OBJECT_ID_POPUP' datavalue='" + label + "'/><property name='DAYTIME' datavalue='" + day + "'/>"
                + "<property name='NOM_CYCLE_CODE' datavalue='C1'/><property name='NOM_QTY' datavalue='" + qty + "'/>"
                + "<property name='SORT_ORDER' datavalue='" + sort + "'/><property name='DAYTIME_SORT_ORDER' datavalue='" + daySort + "'/>"
                + "<property name='NOMINATION_SEQ' datavalue='" + seq + "'/></object>";
    }

    /**
     * NOM_QTY's datarequired flag is copied to each generated quantity column, such as NOM_QTY_NP2
     * and NOM_QTY_2026-01-02.
     */
    private static final String NOM_CLASS = "<class name='GD_NOM'><property name='OBJECT_ID' datatype='STRING' viewlabel='Point'/>"
            + "<property name='NOM_CYCLE_CODE' datatype='STRING' viewlabel='Cycle'/><property name='NOM_QTY' datatype='NUMBER' dataunit='SM3' datarequired='true'/></class>";

    @Test
    public void nominationMatrixGoesOutByDayAndBack() throws Exception {
        // DAY1 holds NP1 (seq 1) and NP2 (seq 2), while DAY2 holds only NP1 (seq 3), so the DAY2
        // row lacks an NP2 nomination.
        String input = "<data>" + NOM_CLASS + nomination("NP1", "Entry", DAY1, "100", 1, 1, 1)
                + nomination("NP2", "Exit", DAY1, "60", 2, 1, 2) + nomination("NP1", "Entry", DAY2, "80", 1, 2, 3) + "</data>";
        // With DAYTIME_ROW each day becomes a row and each point a column named NOM_QTY_ plus the
        // point id, labelled with the point's popup text.
        Document grid = DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(input), "CLASS=GD_NOM", "QTY=NOM_QTY",
                "alignment=DAYTIME_ROW"));
        assertEquals("Exit", property(grid, "/data/class/property[@name='NOM_QTY_NP2']").attributeValue("viewlabel"));
        assertEquals("true", property(grid, "/data/class/property[@name='NOM_QTY_NP2']").attributeValue("datarequired"));
        // The first row's id joins its cells' sequences, each followed by "$": seq 1 for NP1 and
        // seq 2 for NP2 give "1$2$".
        assertEquals("1$2$", property(grid, "/data/object[1]").elementText("id"));
        // points with no sort order each keep their cell
        Document unsorted = DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(input.replaceAll("'SORT_ORDER' datavalue='.'",
                "'SORT_ORDER' datavalue=''")), "CLASS=GD_NOM", "QTY=NOM_QTY", "alignment=DAYTIME_ROW"));
        // With every SORT_ORDER blank, the value 60 still lands in NP2's own column on the first
        // row.
        assertEquals("60", value(unsorted, "/data/object[1]/property[@name='NOM_QTY_NP2']"));
        // The DAY2 row has no NP2 nomination, so that cell gets id 0 and an empty value.
        Element gap = property(grid, "/data/object[2]/property[@name='NOM_QTY_NP2']");
        assertEquals("0", gap.attributeValue("id"));
        assertEquals("", gap.attributeValue("datavalue"));
        // The new datavalue with status modify marks the edit; the save action below returns only
        // this marked cell.
        Element changed = property(grid, "/data/object[1]/property[@name='NOM_QTY_NP1']");
        changed.addAttribute("datavalue", "110");
        changed.addAttribute("status", "modify");

        // The save action unpivots the grid. Only the modified cell comes back, as one object with
        // id 1 (its NOMINATION_SEQ), NOM_QTY 110 and status modify.
        Document back = afterAction(run(EJB + "NominationMatrixSaveAction", xml(grid.asXML()), "RetrieveArgs.QTY=NOM_QTY",
                "RetrieveArgs.CLASS=GD_NOM"));
        assertEquals(1, back.selectNodes("/data/object").size());
        assertEquals("1", property(back, "/data/object").elementText("id"));
        assertEquals("110", value(back, "/data/object/property[@name='NOM_QTY']"));
        assertEquals("modify", property(back, "/data/object").attributeValue("status"));
    }

    @Test
    public void nominationMatrixByPointUsesTheTrendingKey() throws Exception {
        // The same nominations in another order. With NOMPNT_ROW each point becomes a row and each
        // day a column named NOM_QTY_ plus the date part of DAYTIME.
        String input = "<data>" + NOM_CLASS + nomination("NP1", "Entry", DAY1, "100", 1, 1, 1)
                + nomination("NP1", "Entry", DAY2, "80", 1, 2, 3) + nomination("NP2", "Exit", DAY1, "60", 2, 1, 2) + "</data>";
        Document grid = DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(input), "CLASS=GD_NOM", "QTY=NOM_QTY",
                "alignment=NOMPNT_ROW"));
        assertEquals("true", property(grid, "/data/class/property[@name='NOM_QTY_2026-01-02']").attributeValue("datarequired"));
        // Each point row keeps its cycle code C1, and OBJECT_ID shows the popup label Entry
        // instead of NP1.
        assertEquals("C1", value(grid, "/data/object[1]/property[@name='NOM_CYCLE_CODE']"));
        assertEquals("Entry", value(grid, "/data/object[1]/property[@name='OBJECT_ID']"));
        assertEquals("80", value(grid, "/data/object[1]/property[@name='NOM_QTY_2026-01-02']"));
        // NP2 has no DAY2 nomination, so its 2026-01-02 cell is empty.
        assertEquals("", value(grid, "/data/object[2]/property[@name='NOM_QTY_2026-01-02']"));
        // a cycle label with a ';' or an empty one stays on the cycle column
        String labelled = input.replace("<property name='NOM_CYCLE_CODE' datavalue='C1'/>",
                "<property name='NOM_CYCLE_CODE' datavalue='C1'/><property name='NOM_CYCLE_CODE_POPUP' datavalue='Day;ahead'/>");
        // When a NOM_CYCLE_CODE_POPUP property is present, its text replaces C1 in the row's cycle
        // column.
        grid = DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(labelled), "CLASS=GD_NOM", "QTY=NOM_QTY", "alignment=NOMPNT_ROW"));
        assertEquals("Day;ahead", value(grid, "/data/object[1]/property[@name='NOM_CYCLE_CODE']"));
        grid = DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(labelled.replace("Day;ahead", "")), "CLASS=GD_NOM",
                "QTY=NOM_QTY", "alignment=NOMPNT_ROW"));
        // An empty popup gives an empty cycle cell rather than falling back to C1.
        assertEquals("", value(grid, "/data/object[1]/property[@name='NOM_CYCLE_CODE']"));
        // Without a QTY argument the transformer returns a root with no child elements.
        assertEquals(0, DocumentHelper.parseText(run(WEB + "NominationMatrixTransformer", xml(input), "CLASS=GD_NOM"))
                .getRootElement().elements().size());
    }

    @Test
    public void nominationHelperSortsByTheClassKey() throws Exception {
        // The trending key joins the GD_NOM key attributes other than DAYTIME with ':'. GD_NO_KEYS
        // has no key rows and falls back to OBJECT_ID.
        assertEquals("OBJECT_ID:NOM_CYCLE_CODE", run(WEB + "NominationHelper.getTrendingUniqueKey", "GD_NOM").trim());
        // For NOMPNT_ROW the matrix sorts by the same attributes, comma-separated.
        assertEquals("OBJECT_ID,NOM_CYCLE_CODE", run(WEB + "NominationHelper.getMatrixSorting", "GD_NOM", "NOMPNT_ROW").trim());
        assertEquals("OBJECT_ID", run(WEB + "NominationHelper.getTrendingUniqueKey", "GD_NO_KEYS").trim());
        // The sum sorting for DAYTIME_ROW is OBJECT_ID alone, and an unknown alignment prints
        // "null".
        assertEquals("OBJECT_ID", run(WEB + "NominationHelper.getMatrixSumSorting", "GD_NOM", "DAYTIME_ROW").trim());
        assertEquals("null", run(WEB + "NominationHelper.getMatrixSumSorting", "GD_NOM", "OTHER").trim());
    }

    /**
     * Every inventory object shares contract GC and location GL, so rows differ only in day,
     * INVENTORY_TYPE, TRANSACTION_SEQ and quantities.
     */
    private static String inventory(String day, String type, int seq, String debit, String credit) {
        return "<object><property name='DAYTIME' datavalue='" + day + "'/><property name='CONTRACT_ID' datavalue='GC'/>"
                + "<property name='CONTRACT_ID_POPUP' datavalue='Contract'/><property name='LOCATION_ID' datavalue='GL'/>"
                + "<property name='LOCATION_ID_POPUP' datavalue='Location'/><property name='OBJECT_ID' datavalue='O'/>"
                + "<property name='INVENTORY_TYPE' datavalue='" + type + "'/><property name='TRANSACTION_SEQ' datavalue='" + seq + "'/>"
                + "<property name='UOM_POPUP' datavalue='kSm3'/><property name='DEBIT_QTY' datavalue='" + debit + "'/>"
                + "<property name='CREDIT_QTY' datavalue='" + credit + "'/><property name='REM_CAP' datavalue='9'/></object>";
    }

    @Test
    public void contractInventoryMatrixGoesOutAndBack() throws Exception {
        // The GLP code's text, "Line pack", becomes the column group heading. The presentation
        // rows give DEBIT_QTY and CREDIT_QTY their labels and a format mask for debit only.
        insert("prosty_codes", "GLP", "CNTR_INV_TYPE", "Line pack");
        insert("class_attr_presentation", "GD_INV", "DEBIT_QTY", "Debit", "viewwidth=70;viewformatmask=#,##0.00;vieweditable=true");
        insert("class_attr_presentation", "GD_INV", "CREDIT_QTY", "Credit", "viewwidth=60;vieweditable=false");
        // DAY1 holds GLP (seq 11) and GST (seq 12), while DAY2 holds only GLP (seq 13). Each
        // column is a quantity attribute suffixed with the inventory type.
        String input = "<data><class name='GD_INV'><property name='REM_CAP' viewhidden='true'/><property name='UOM_POPUP'/></class>"
                + inventory(DAY1, "GLP", 11, "10", "4") + inventory(DAY1, "GST", 12, "7", "1") + inventory(DAY2, "GLP", 13, "3", "2") + "</data>";
        Document grid = DocumentHelper.parseText(run(WEB + "ContractInvMatrixTransformer", xml(input)));
        Element debit = property(grid, "/data/class/property[@name='DEBIT_QTY_GLP']");
        assertEquals("Line pack", debit.attributeValue("viewlabelhead"));
        assertEquals("Debit", debit.attributeValue("viewlabel"));
        assertEquals("#,##0.00", debit.attributeValue("viewformatmask"));
        // The credit presentation has no viewformatmask entry, so its typed column gets none.
        assertNull(property(grid, "/data/class/property[@name='CREDIT_QTY_GLP']").attributeValue("viewformatmask"));
        // The class-level viewhidden on REM_CAP is copied to the typed column REM_CAP_GST.
        assertEquals("true", property(grid, "/data/class/property[@name='REM_CAP_GST']").attributeValue("viewhidden"));
        // The DAY2 row id, 13$13$13$0$0$0$, repeats seq 13 for three cells from its GLP object and
        // writes 0 for three cells where no GST object exists.
        assertEquals("13$13$13$0$0$0$", property(grid, "/data/object[2]").elementText("id"));
        Element cell = property(grid, "/data/object[1]/property[@name='DEBIT_QTY_GST']");
        // A cell id joins the GD_INV key values with '$' in the order registered in data().
        assertEquals("2026-01-01T00:00:00$GC$GL$GST", cell.attributeValue("id"));
        cell.addAttribute("datavalue", "8");
        cell.addAttribute("status", "modify");

        // Saving returns only the edited GST object, with the new debit 8 and its unchanged credit
        // 1.
        Document back = afterAction(run(EJB + "ContractInvMatrixSaveAction", xml(grid.asXML())));
        assertEquals(1, back.selectNodes("/data/object").size());
        assertEquals("8", value(back, "/data/object/property[@name='DEBIT_QTY']"));
        assertEquals("1", value(back, "/data/object/property[@name='CREDIT_QTY']"));
    }

    @Test
    public void totalsAddReceiptsDeliveriesAndImbalancePerDay() throws Exception {
        insert("system_days", Date.valueOf("2026-01-01"));
        insert("system_days", Date.valueOf("2026-01-02"));
        // Nomination 901 is a C1 receipt with quantities 100 and 90, 902 a C1 delivery of 60, both
        // on day 1, and 903 a C2 receipt of 10 on day 2.
        insert("nomination", 901, "NP1", "GC", Date.valueOf("2026-01-01"), "C1", "RECEIPT", 100, 90);
        insert("nomination", 902, "NP2", "GC", Date.valueOf("2026-01-01"), "C1", "DELIVERY", 60, 60);
        insert("nomination", 903, "NP1", "GC", Date.valueOf("2026-01-02"), "C2", "RECEIPT", 10, 10);
        String grid = xml("<data><class name='G'/><object><property name='DAYTIME' datavalue='" + DAY1 + "'/></object>"
                + "<object><property name='DAYTIME' datavalue='" + DAY2 + "'/></object>"
                + "<object><property name='DAYTIME' datavalue='2026-01-03T00:00:00'/></object></data>");
        // Index 6 holds the cycle filter and index 5 the QTY argument; the later steps overwrite
        // these slots and rerun.
        String[] nav = {WEB + "NominationMatrixTotalsTransformer", grid, "RetrieveArgs.nav.FROMDATE=" + DAY1,
                "RetrieveArgs.nav.TODATE=" + DAY2, "RetrieveArgs.nav.NAV_OBJECT_ID=GC", "RetrieveArgs.QTY=NOM_QTY", "RetrieveArgs.nav.NOM_CYCLE_CODE=C1"};
        Document out = DocumentHelper.parseText(run(nav));
        // With QTY=NOM_QTY the receipt counts 100, not 90.
        assertEquals("100", value(out, "/data/object[1]/property[@name='TOT_REC_QTY']"));
        assertEquals("60", value(out, "/data/object[1]/property[@name='TOT_DEL_QTY']"));
        // Imbalance is receipts minus deliveries: 100 - 60 = 40.
        assertEquals("40", value(out, "/data/object[1]/property[@name='IMBALANCE_QTY']"));
        // Day 2's only nomination is cycle C2, which the C1 filter excludes, so its receipts total
        // 0.
        assertEquals("0", value(out, "/data/object[2]/property[@name='TOT_REC_QTY']"));
        // Day 3 lies outside FROMDATE to TODATE and gets no totals property.
        assertNull(property(out, "/data/object[3]/property[@name='TOT_REC_QTY']"));
        // Swapping the cycle argument for the alignment removes the C1 filter, so day 2 now totals
        // the C2 receipt of 10.
        nav[6] = "alignment=DAYTIME_ROW";
        assertEquals("10", value(DocumentHelper.parseText(run(nav)), "/data/object[2]/property[@name='TOT_REC_QTY']"));
        nav[5] = "RetrieveArgs.QTY=";
        // An empty QTY argument leaves no TOT_REC_QTY anywhere.
        assertNull(DocumentHelper.parseText(run(nav)).selectSingleNode("//property[@name='TOT_REC_QTY']"));
    }

    /**
     * Two properties without units, so a test can see which ones the ATTRIBUTES argument touches.
     */
    private static final String UNITS = "<data><class name='U'><property name='QTY'/><property name='QTY2'/></class></data>";

    @Test
    public void nomPointUomTakesTheVersionValidAtTheDay() throws Exception {
        insert("nomination_point", "GNP", "GC", "GDP");
        // The first version runs from 2020-01-01 to 2026-01-01 with SM3, and the second is
        // open-ended from 2026-01-01 with MSM3; DAYTIME picks which applies.
        insert("nompnt_version", "GNP", Date.valueOf("2020-01-01"), Date.valueOf("2026-01-01"), "P", "SM3", "GJ");
        insert("nompnt_version", "GNP", Date.valueOf("2026-01-01"), null, "P", "MSM3", "MJ");
        Document out = DocumentHelper.parseText(run(WEB + "NomPointUomTransformer", xml(UNITS), "CONTRACT_ID=GC",
                "DELIVERY_POINT_ID=GDP", "DAYTIME=2025-06-01T00:00:00", "ATTRIBUTES=QTY2"));
        // 2025-06-01 falls in the first version, so QTY2 gets SM3, while QTY, which is not listed
        // in ATTRIBUTES, stays without a unit.
        assertEquals("SM3", property(out, "//property[@name='QTY2']").attributeValue("dataunit"));
        assertNull(property(out, "//property[@name='QTY']").attributeValue("dataunit"));
        out = DocumentHelper.parseText(run(WEB + "NomPointUomTransformer", xml(UNITS), "CONTRACT_ID=GC",
                "DELIVERY_POINT_ID=GDP", "DAYTIME=2026-06-01T00:00:00", "ATTRIBUTES=QTY"));
        // 2026-06-01 falls in the open-ended version and gives MSM3.
        assertEquals("MSM3", property(out, "//property[@name='QTY']").attributeValue("dataunit"));
    }

    @Test
    public void objectUnitReadsTheOwnerClassUnitColumn() throws Exception {
        // The lower-case OWNER_CLASS pipeline still resolves to the ov_pipeline row, whose
        // ENERGY_UOM column holds GWH.
        insert("ov_pipeline", "GPL", Date.valueOf("2020-01-01"), null, "MSM3", "GWH");
        insert("iv_nomination_location", "GLOC", Date.valueOf("2020-01-01"), null, "KSM3");
        String[] args = {WEB + "ObjectUnitTranformer", xml(UNITS), "OWNER_CLASS=pipeline", "OBJECT_ID=GPL",
                "DAYTIME=2026-06-01T00:00:00", "UOM_COLUMN=ENERGY_UOM", "ATTRIBUTES=QTY"};
        assertEquals("GWH", property(DocumentHelper.parseText(run(args)), "//property[@name='QTY']").attributeValue("dataunit"));
        // The other owner class reads the iv_nomination_location row through its UOM column,
        // giving KSM3.
        args[2] = "OWNER_CLASS=NOMINATION_LOCATION";
        args[3] = "OBJECT_ID=GLOC";
        args[5] = "UOM_COLUMN=UOM";
        assertEquals("KSM3", property(DocumentHelper.parseText(run(args)), "//property[@name='QTY']").attributeValue("dataunit"));
        // UOM_COLUMN=NAME yields no dataunit.
        args[5] = "UOM_COLUMN=NAME";
        assertNull(property(DocumentHelper.parseText(run(args)), "//property[@name='QTY']").attributeValue("dataunit"));
    }

    @Test
    public void nominationCycleFillsTheCurrentCycleOrHidesThePopup() throws Exception {
        // Cycle GDA covers 00:00 to 06:00 and GID covers 06:00 to the next midnight, so the row's
        // DATE of 08:00 falls in GID.
        insert("nomination_cycle", "GDA", "Day ahead", Timestamp.valueOf("2000-01-01 00:00:00"), Timestamp.valueOf("2000-01-01 06:00:00"));
        insert("nomination_cycle", "GID", "Intraday", Timestamp.valueOf("2000-01-01 06:00:00"), Timestamp.valueOf("2000-01-02 00:00:00"));
        String nav = xml("<data><class name='N'><property name='NOM_CYCLE_CODE'/><property name='NOM_CYCLE_POPUP' viewhidden='true'/></class>"
                + "<object><property name='DATE' datavalue='2000-01-01T08:00:00'/><property name='NOM_CYCLE_CODE'/><property name='NOM_CYCLE_POPUP'/></object></data>");
        Document out = DocumentHelper.parseText(run(WEB + "NominationCycleTransformer", nav, "NOMINATION_CYCLE=true"));
        assertEquals("GID", value(out, "/data/object/property[@name='NOM_CYCLE_CODE']"));
        assertEquals("Intraday", value(out, "/data/object/property[@name='NOM_CYCLE_POPUP']"));
        // NOMINATION_CYCLE=true also unhides the popup column that the input marked hidden.
        assertEquals("false", property(out, "/data/class/property[@name='NOM_CYCLE_POPUP']").attributeValue("viewhidden"));
        // An explicit cycle code in RetrieveArgs wins over the time lookup.
        out = DocumentHelper.parseText(run(WEB + "NominationCycleTransformer", nav, "NOMINATION_CYCLE=true", "RetrieveArgs.NOM_CYCLE_CODE=GDA"));
        assertEquals("GDA", value(out, "/data/object/property[@name='NOM_CYCLE_CODE']"));
        out = DocumentHelper.parseText(run(WEB + "NominationCycleTransformer", nav, "NOMINATION_CYCLE=false"));
        // With NOMINATION_CYCLE=false the popup column is hidden.
        assertEquals("true", property(out, "/data/class/property[@name='NOM_CYCLE_POPUP']").attributeValue("viewhidden"));
    }

    /**
     * A single row on 2026-01-01, for jobs that read each object's datadaytime.
     */
    private static final String ROWS = "<data><object datadaytime='2026-01-01T00:00:00'/></data>";

    @Test
    public void validateAllocationNeedsAValidRunOfTheJob() throws Exception {
        // Job 7 of network GNET is valid from 2020-01-01 with no end date.
        insert("calc_disp_job", "GNET", "7", Date.valueOf("2020-01-01"), null, null);
        String[] args = {WEB + "ValidateAllocationAction", xml(ROWS), "RetrieveArgs.nav.FROMDATE=" + DAY1, "RetrieveArgs.nav.TODATE=" + DAY2,
                "RetrieveArgs.nav.ALLOC_NETWORK_OBJECT_ID=GNET", "RetrieveArgs.nav.ALLOC_JOB=7"};
        assertTrue(run(args).startsWith("status: 0"));
        args[5] = "RetrieveArgs.nav.ALLOC_JOB=8";
        // No row exists for job 8, so the run fails with ORA-20301.
        assertTrue(run(args).startsWith("status: 2\ntext: ORA-20301: Job 8 of calculation network GNET cannot run"));
        // A TODATE earlier than FROMDATE fails with ORA-20300 even though job 8 is still set, so
        // the date check comes first.
        args[3] = "RetrieveArgs.nav.TODATE=2025-01-01T00:00:00";
        assertTrue(run(args).startsWith("status: 2\ntext: ORA-20300:"));
    }

    @Test
    public void aggregateRequestQtySumsTheRequestsWhenThereAreRows() throws Exception {
        insert("cntr_cap_request", 901, "GC", Date.valueOf("2026-01-01"), "GL", "FIRM", 40);
        insert("cntr_cap_request", 902, "GC", Date.valueOf("2026-01-01"), "GL", "FIRM", 25);
        // Two FIRM requests of 40 and 25 match the row's day, contract and location; the OTHER
        // request of 5 is excluded by CNTR_CAP_TYPE.
        insert("cntr_cap_request", 903, "GC", Date.valueOf("2026-01-01"), "GL", "OTHER", 5);
        String[] args = {WEB + "AggregateRequestQty", xml(ROWS), "RetrieveArgs.contract_capacity_req.OBJECT_ID=GC",
                "RetrieveArgs.contract_capacity_req.OPER_LOCATION_ID=GL", "RetrieveArgs.contract_capacity_req.CNTR_CAP_TYPE=FIRM"};
        assertTrue(run(args).startsWith("status: 0"));
        // 40 + 25 = 65 is stored in cntr_cap_request_aggr.
        assertEquals("65", query("select aggregated_qty from cntr_cap_request_aggr where object_id = 'GC'"));
        // An object without datadaytime makes the action fail with status 2.
        args[1] = xml("<data><object/></data>");
        assertTrue(run(args).startsWith("status: 2\ntext: "));
    }

    @Test
    public void validateCargoAllocationChecksStatusAgainstAccessLevel() throws Exception {
        insert("cargo_transport", "GCG1", "Cargo", "GTENT");
        insert("cargo_transport", "GCG2", "Cargo", "GAPPR");
        // GCG1 maps to status T, and GCG2 to A, whose code text is "Approved".
        insert("cargo_status_mapping", "GTENT", "T");
        insert("cargo_status_mapping", "GAPPR", "A");
        insert("prosty_codes", "A", "TRAN_CARGO_STATUS", "Approved");
        System.setProperty("runner.accessLevel", "50");
        try {
            assertTrue(run(WEB + "ValidateCargoAllocationAction", xml("<data/>"), "RetrieveArgs.cargo_status.CARGO_NO=GCG1",
                    "RetrieveArgs.cargo_status.STATUS=T").startsWith("status: 0"));
            // At access level 50 an Approved cargo is refused, and the message uses the code text.
            assertTrue(run(WEB + "ValidateCargoAllocationAction", xml("<data/>"), "RetrieveArgs.cargo_status.CARGO_NO=GCG2",
                    "RetrieveArgs.cargo_status.STATUS=A").startsWith("status: 2\ntext: Calculation cannot run when Cargo Status is Approved"));
            System.setProperty("runner.accessLevel", "60");
            // At access level 60 the same Approved cargo passes.
            assertTrue(run(WEB + "ValidateCargoAllocationAction", xml("<data/>"), "RetrieveArgs.cargo_status.CARGO_NO=GCG2",
                    "RetrieveArgs.cargo_status.STATUS=A").startsWith("status: 0"));
        } finally {
            System.clearProperty("runner.accessLevel");
        }
    }

    @Test
    public void validateShareNeedsPointSharesAddingUpTo100() throws Exception {
        insert("nompnt_share", "GNP1", "C1", Date.valueOf("2020-01-01"), null, 70);
        // C1's 70 has no end date, while C2's 30 ends on 2026-01-01. On 2025-06-01 both apply and
        // sum to 100.
        insert("nompnt_share", "GNP1", "C2", Date.valueOf("2020-01-01"), Date.valueOf("2026-01-01"), 30);
        String[] args = {WEB + "ValidateShare", xml("<data><object datadaytime='2025-06-01T00:00:00'/></data>"),
                "RetrieveArgs.PeriodNominationPointShare.OBJECT_ID=GNP1"};
        assertTrue(run(args).startsWith("status: 0"));
        args[1] = xml(ROWS);
        // On 2026-01-01 only C1 counts, so the sum is 70 and ORA-20400 reports it.
        assertTrue(run(args).startsWith("status: 2\ntext: ORA-20400: The shares of nomination point GNP1 add up to 70, not 100"));
        args[1] = xml("<data/>");
        // A document with no objects passes.
        assertTrue(run(args).startsWith("status: 0"));
    }
}
