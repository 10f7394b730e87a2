/*
 * Runs the cargo-planning transformers on small XML documents and checks the attributes of what
 * they return, mostly through value. The cases are layout labels, group aggregate rows, navigator
 * property renaming (including one UpdateModelTransformer instance reused on two screens),
 * per-account entitlement columns, forecast comparison, and the class names that
 * ForecastManagerUtil picks. Most tests go through run with a temporary document path. The reuse
 * test builds ViewEvent and argument maps itself and calls transform directly.
 */
package com.ec.tran.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.stub.HostTestCase;
import com.ec.tran.cp.screens.model.web.UpdateModelTransformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class TransformerJobsTest extends HostTestCase {
    private static final String WEB = "com.ec.tran.cp.screens.model.web.";

    /**
     * Gives null both when nothing matches and when the element has no datavalue, so assertNull
     * cannot tell those cases apart.
     */
    private static String value(Document doc, String xpath) {
        Element el = (Element) doc.selectSingleNode(xpath);
        return el == null ? null : el.attributeValue("datavalue");
    }

    @Test
    public void fcManagerLayoutLabelsVisiblePropertiesOneRowUp() throws Exception {
        // Label rows come from visible properties only. The existing label B has group OLD and row
        // 9, and the label the transformer writes for B must not keep them.
        Document doc = DocumentHelper.parseText(run(WEB + "FCManagerLayoutTransformer", xml("<data><class name='C'>"
                + "<property name='A' viewgroup='G' viewrow='3' viewcol='1'/>"
                + "<property name='B' viewrow='5' viewcol='2'/>"
                + "<property name='H' viewhidden='true' viewrow='1'/>"
                + "<label name='B' viewgroup='OLD' viewrow='9'/></class></data>")));
        Element a = (Element) doc.selectSingleNode("//label[@name='A']");
        assertEquals("G", a.attributeValue("viewgroup"));
        // A label sits one row above its property: A at row 3 gives 2, and B at row 5 gives 4.
        assertEquals("2", a.attributeValue("viewrow"));
        Element b = (Element) doc.selectSingleNode("//label[@name='B']");
        // B has no viewgroup, so its label ends up with none.
        assertNull(b.attributeValue("viewgroup"));
        assertEquals("4", b.attributeValue("viewrow"));
        // A hidden property gets no label.
        assertNull(doc.selectSingleNode("//label[@name='H']"));
    }

    /**
     * S is the grouping key. Q is aggregated with the function and label filled into the two %s
     * slots, and D is summed as a time.
     */
    private static final String GROUP_CLASS = "<class name='L'><property name='S' viewcolgroupkey='true'/>"
            + "<property name='Q' viewcolsumfunc='true' viewcolfunction='%s' viewcollabel='%s'/>"
            + "<property name='D' viewcolsumfunc='true' viewcolsumtype='time'/></class>";

    private static String groupObject(String id, String s, String q, String d) {
        return "<object><id>" + id + "</id><property name='S' datavalue='" + s + "'/><property name='Q' datavalue='"
                + q + "'/><property name='D' datavalue='" + d + "'/></object>";
    }

    @Test
    public void groupAddsOneAggregateRowPerGroup() throws Exception {
        // Rows 1 and 3 fall in S1 and row 2 in S2.
        String objects = groupObject("1", "S1", "10.5", "01:40:30") + groupObject("2", "S2", "7", "00:10:00")
                + groupObject("3", "S1", "4", "00:20:45");
        Document doc = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.transformer.GroupTransformer",
                xml("<data>" + String.format(GROUP_CLASS, "sum", "Total") + objects + "</data>")));
        List rows = doc.selectNodes("/data/object");
        // Three input rows plus one aggregate per group makes five. The order is S1's rows, S1's
        // aggregate, S2's row, then S2's aggregate.
        assertEquals(5, rows.size());
        Element firstAggregate = (Element) rows.get(2);
        assertTrue(firstAggregate.elementText("id").startsWith("aggregate-"));
        assertEquals("14.5", value(doc, "/data/object[3]/property[@name='Q']"));
        // Q is 10.5 + 4 = 14.5. D is 01:40:30 + 00:20:45 = 02:01:15, with the seconds carrying
        // into minutes and the minutes into hours.
        assertEquals("02:01:15", value(doc, "/data/object[3]/property[@name='D']"));
        assertEquals("Total", value(doc, "/data/object[3]/property[@name='AGGREGATE_LABEL']"));
        // Ordinary rows also get an AGGREGATE_LABEL cell, left empty.
        assertEquals("", value(doc, "/data/object[1]/property[@name='AGGREGATE_LABEL']"));
        // A single value of 7 comes out as "7.0".
        assertEquals("7.0", value(doc, "/data/object[5]/property[@name='Q']"));
    }

    @Test
    public void groupAveragesAndLeavesUnlabelledInputAlone() throws Exception {
        // The middle Q is empty. The average of 2 and 4 is 3.0, so the empty value is skipped
        // rather than counted as zero, which would give 2.0.
        String objects = groupObject("1", "S1", "2", "00:00:01") + groupObject("2", "S1", "", "00:00:02")
                + groupObject("3", "S1", "4", "00:00:03");
        Document doc = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.transformer.GroupTransformer",
                xml("<data>" + String.format(GROUP_CLASS, "avg", "Mean").replace("<property name='D' viewcolsumfunc='true'",
                        "<property name='D'") + objects + "</data>")));
        assertEquals("3.0", value(doc, "/data/object[4]/property[@name='Q']"));
        // An empty viewcollabel means no aggregate rows and no AGGREGATE_LABEL cells, so the three
        // rows pass through unchanged.
        String plain = "<data>" + String.format(GROUP_CLASS, "sum", "") + objects + "</data>";
        Document same = DocumentHelper.parseText(run("com.ec.tran.cp.screens.model.transformer.GroupTransformer", xml(plain)));
        assertEquals(3, same.selectNodes("/data/object").size());
        assertNull(same.selectSingleNode("//property[@name='AGGREGATE_LABEL']"));
    }

    @Test
    public void unknownAggregateFunctionFailsTheTransform() throws Exception {
        try {
            // Functions other than sum and avg, here "max", make the whole transform fail.
            run("com.ec.tran.cp.screens.model.transformer.GroupTransformer", xml("<data>"
                    + String.format(GROUP_CLASS, "max", "Top") + groupObject("1", "S", "1", "00:00:01") + "</data>"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Document transformation failed."));
        }
    }

    @Test
    public void updateModelRenamesNavigatorProperties() throws Exception {
        Document doc = DocumentHelper.parseText(run(WEB + "UpdateModelTransformer", xml("<data><class name='N'>"
                + "<property name='QTY' viewlabel='Quantity'/><property name='DATE' viewlabel='Date'/></class>"
                + "<object><property name='QTY' datavalue='1'/><property name='DATE' datavalue='d'/></object></data>"),
                "PROPERTY1=QTY", "PROPERTY2=DATE", "NAVVALUE=2"));
        // Each named property gets the suffix _nxt, and NAVVALUE is appended to its label after a
        // space: "Quantity" becomes "Quantity 2".
        assertEquals("Quantity 2", ((Element) doc.selectSingleNode("/data/class/property[@name='QTY_nxt']")).attributeValue("viewlabel"));
        // Object data moves with the renamed property.
        assertEquals("d", value(doc, "/data/object/property[@name='DATE_nxt']"));

        // the same transformer on the next screen renames only that screen's names
        UpdateModelTransformer transformer = new UpdateModelTransformer();
        Map<String, String> args = new HashMap<String, String>();
        args.put("PROPERTY1", "QTY");
        args.put("PROPERTY2", "DATE");
        transformer.transform(DocumentHelper.parseText("<data><class name='N'><property name='QTY'/><property name='DATE'/></class></data>"),
                args, new ViewEvent(args));
        args.put("PROPERTY1", "RATE");
        args.put("PROPERTY2", "SPEED");
        doc = transformer.transform(DocumentHelper.parseText("<data><class name='N'><property name='RATE'/><property name='SPEED'/></class></data>"),
                args, new ViewEvent(args));
        // Two renamed properties on the second screen show that the reused instance followed the
        // new PROPERTY1 and PROPERTY2 values.
        assertEquals(2, doc.selectNodes("/data/class/property[contains(@name, '_nxt')]").size());
    }

    @Test
    public void dailyEntitlementAddsAColumnPerLiftingAccount() throws Exception {
        // Unit CPU belongs to storage CP_STOR, and the new columns take it as dataunit.
        insert("ctrl_unit", "CPU", "Cp unit");
        insert("product_meas_setup", "CP_STOR", "CPU", null, null);
        String day1 = "2026-01-01T00:00:00";
        // Only the second storage day has account rows. Accounts A and B become columns numbered
        // in row order, so B is LA2.
        Document doc = DocumentHelper.parseText(run(WEB + "DailyEntitlementTransformer", xml("<entitlement>"
                + "<data><class name='STOR_DAY_ENTITLEMENT'/><object><property name='DAYTIME' datavalue='2025-12-31T00:00:00'/></object></data>"
                + "<data><class name='STOR_DAY_ENTITLEMENT'/><object><property name='DAYTIME' datavalue='" + day1 + "'/></object></data>"
                + "<data><class name='LIFT_ACC_DAY_ENTITLEMENT'/>"
                + "<object><property name='DAYTIME' datavalue='" + day1 + "'/><property name='LIFTING_ACCOUNT_POPUP' datavalue='A'/><property name='CLOSING_BALANCE' datavalue='60'/></object>"
                + "<object><property name='DAYTIME' datavalue='" + day1 + "'/><property name='LIFTING_ACCOUNT_POPUP' datavalue='B'/><property name='CLOSING_BALANCE' datavalue='40'/></object>"
                + "</data></entitlement>"), "RetrieveArgs.nav.NAV_OBJECT_ID=CP_STOR"));
        Element la2 = (Element) doc.selectSingleNode("/data/class/property[@name='LA2']");
        assertEquals("B", la2.attributeValue("viewlabel"));
        assertEquals("CPU", la2.attributeValue("dataunit"));
        // B's closing balance of 40 is written on the storage-day row under LA2.
        assertEquals("40", value(doc, "/data/object/property[@name='LA2']"));
    }

    @Test
    public void forecastManagerComparesAndInsertsParcels() throws Exception {
        // The code text here becomes the verificationText on a compared property whose value
        // differs.
        insert("prosty_codes", "CMP_ATT", "FCST_VERIFICATION_TEXT", "Compared value changed");
        String cls = "<property name='PARCEL_NO' datatype='STRING'/><property name='CMP_ATT' datatype='NUMBER' viewlabel='Qty'/>";
        // forecast 2 drops P2 and adds P7, which carries forecast 2's id; its P1 has an attribute forecast 1's lacks
        String out = run(WEB + "ForecastManagerTransformer", xml("<compare>"
                + "<data><class name='F1C'>" + cls + "</class>"
                + "<object name='F1C'><id>S$F1$P1</id><property name='PARCEL_NO' datavalue='P1'/><property name='FORECAST_CODE' datavalue='FC'/>"
                + "<property name='FORECAST_ID' datavalue='F1'/><property name='CMP_ATT' datavalue='100'/></object>"
                + "<object name='F1C'><id>S$F1$P2</id><property name='PARCEL_NO' datavalue='P2'/><property name='FORECAST_CODE' datavalue='FC'/>"
                + "<property name='FORECAST_ID' datavalue='F1'/><property name='CMP_ATT' datavalue='50'/></object></data>"
                + "<data><class name='F2C'>" + cls + "</class>"
                + "<object name='F2C'><id>S$P1</id><property name='PARCEL_NO' datavalue='P1'/><property name='CMP_ATT' datavalue='120'/>"
                + "<property name='NEW_ATT' datavalue='9'/></object>"
                + "<object name='F2C'><id>S$F2$P7</id><property name='PARCEL_NO' datavalue='P7'/><property name='FORECAST_ID' datavalue='F2'/>"
                + "<property name='CMP_ATT' datavalue='70'/></object>"
                + "</data></compare>"), "CLASS_FORECAST1=F1C", "CLASS_FORECAST2=F2C", "RetrieveArgs.fcst_list.STORAGE_ID=NONE");
        Document doc = DocumentHelper.parseText(out);
        // P1 keeps forecast 1's 100 in CMP_ATT and gains forecast 2's 120 in CMP_ATT_COMPARE.
        assertEquals("120", value(doc, "/data/object[1]/property[@name='CMP_ATT_COMPARE']"));
        Element changed = (Element) doc.selectSingleNode("/data/object[1]/property[@name='CMP_ATT']");
        assertEquals("Compared value changed", changed.attributeValue("verificationText"));
        // P7 exists only in forecast 2. It is added third, with its id and FORECAST_ID rewritten
        // to F1, its value only in the compare column, and CMP_ATT absent.
        assertEquals("S$F1$P7", ((Element) doc.selectSingleNode("/data/object[3]")).elementText("id"));
        assertEquals("F1", value(doc, "/data/object[3]/property[@name='FORECAST_ID']"));
        assertEquals("70", value(doc, "/data/object[3]/property[@name='CMP_ATT_COMPARE']"));
        assertNull(value(doc, "/data/object[3]/property[@name='CMP_ATT']"));
    }

    @Test
    public void forecastManagerUtilPicksTheClassCase() throws Exception {
        // An empty flag with "true" gives CLASS_DAY, while "Y" with "false" gives
        // CLASS_LA_SUB_DAY.
        assertEquals("CLASS_DAY", run(WEB + "ForecastManagerUtil.getClassCase", "", "true").trim());
        assertEquals("CLASS_LA_SUB_DAY", run(WEB + "ForecastManagerUtil.getClassCase", "Y", "false").trim());
        assertEquals("CLASS_ACTUAL", run(WEB + "ForecastManagerUtil.getClassForecast", "false", "true").trim());
        // Both flags true give a null result, which prints as the text "null".
        assertEquals("null", run(WEB + "ForecastManagerUtil.getStorage", "true", "true").trim());
    }
}
