/*
 * Runs the contract-attribute screen jobs end to end and checks the XML they print. Each test
 * builds a screen document, and transform writes it to a temporary file, puts the job name and
 * that path ahead of the key=value arguments, runs the job and parses its output. The class setup
 * inserts rows that the tests share: units, code texts, two versions of one company object,
 * contract CO_C1 on template CO_T1 and seven template attributes. Almost every expected value
 * below comes from those rows. Rows a single test inserts are not removed afterwards.
 */
package com.ec.tran.co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.stub.HostTestCase;

import java.sql.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContractJobsTest extends HostTestCase {
    /**
     * Prepended to a class name, or to a Class.method name, to form the first argument that the
     * runner gets.
     */
    private static final String WEB = "com.ec.tran.co.screens.model.web.";

    /**
     * Runs once before every test in the class. The seven attribute rows mix attribute_type
     * (VALUE, EC_CODE, OBJECT, USER_EXIT), dimension_type (CO_DIM on SHARE, FLAG and NOTE only)
     * and tran_code (EDIT, PROTECTED, NONE), and each test depends on one of these mixes.
     */
    @BeforeClass
    public static void template() throws Exception {
        // Unit code KSM3 has the label "kSm3", which the nominated-unit test expects in brackets
        // on the first attribute list.
        insert("ctrl_unit", "KSM3", "kSm3");
        // Storage CO_STOR has KSM3 and MT in its two unit columns and null in the third. The tests
        // expect [kSm3], [MT] and no label for ATTRIBUTES, ATTRIBUTES2 and ATTRIBUTES3, in that
        // order.
        insert("product_meas_setup", "CO_STOR", "KSM3", "MT", null);
        // Mask code N2 gives "#,##0.00". Both MAX_QTY and SHARE name N2 in format_mask, and the
        // tests expect the expanded mask on both.
        insert("prosty_codes", "N2", "CNTR_FORMAT_MASK", "#,##0.00");
        // Code CIF in code set CO_TERMS supplies the popup text that the TERMS attribute shows.
        insert("prosty_codes", "CIF", "CO_TERMS", "Cost insurance freight");
        // The first version of company object CO_CMP has a closed span and the name Acme Ltd. The
        // second version has a null end and the name Acme Energy. The SELLER check uses a daytime
        // inside the first span, so it expects Acme Ltd.
        insert("objects", "CO_CMP", Date.valueOf("2020-01-01"), Date.valueOf("2025-01-01"), "ACME", "Acme Ltd");
        insert("objects", "CO_CMP", Date.valueOf("2025-01-01"), null, "ACME", "Acme Energy");
        // This row ties contract CO_C1 to template CO_T1, and CO_T1 owns the attribute rows below.
        insert("contract", "CO_C1", "CO_T1");
        // Dimension type CO_DIM has the label "Company", which the dim transformer is expected to
        // put on DIM_CODE without any argument naming it.
        insert("cntr_attr_dim_type", "CO_DIM", "Company", "OBJECT", "COMPANY");
        // Passing "table (columns)" as the table name makes insert emit a column-listed statement,
        // because it only appends " values (?,...)". Here that gives thirteen markers, one for
        // each column below.
        String[] cols = {"template_code", "attribute_name", "attribute_type", "attribute_syntax", "dimension_type",
                "time_span", "data_type", "label", "uom", "is_mandatory", "format_mask", "sort_order", "tran_code"};
        // MAX_QTY is the only mandatory attribute. It is an undimensioned editable NUMBER with
        // mask N2 and unit SM3.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "MAX_QTY", "VALUE", null, null, "DAY",
                "NUMBER", "Max quantity", "SM3", "Y", "N2", 2, "EDIT");
        // TERMS is a PROTECTED code attribute over code set CO_TERMS. The tests expect its DAYTIME
        // and ACCESS_VAL to come out non-editable.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "TERMS", "EC_CODE", "CO_TERMS", null,
                "MTH", "STRING", "Terms", null, "N", null, 1, "PROTECTED");
        // SELLER is an OBJECT attribute of class COMPANY, so its popup is expected to resolve an
        // object id to the object's name.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "SELLER", "OBJECT", "COMPANY", null,
                "DAY", "STRING", "Seller", null, "N", null, 3, "EDIT");
        // EXIT is the USER_EXIT attribute. The single-attribute transformer is expected to rename
        // the screen class to "empty" for it.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "EXIT", "USER_EXIT", null, null,
                "DAY", "STRING", "Exit", null, "N", null, 9, "EDIT");
        // SHARE is a dimensioned NUMBER with unit PCT and mask N2. Its sort order is 5, so its
        // matrix row comes after FLAG.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "SHARE", "VALUE", null, "CO_DIM",
                "DAY", "NUMBER", "Share", "PCT", "N", "N2", 5, "EDIT");
        // FLAG is a dimensioned PROTECTED BOOLEAN with sort order 4, so it heads the generated
        // matrix rows.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "FLAG", "VALUE", null, "CO_DIM",
                "DAY", "BOOLEAN", "Flag", null, "N", null, 4, "PROTECTED");
        // NOTE is the only dimensioned attribute with tran_code NONE. The matrix tests expect no
        // row for it, so they count two generated rows, not three.
        insert("cntr_template_attribute (" + String.join(",", cols) + ")", "CO_T1", "NOTE", "VALUE", null, "CO_DIM",
                "DAY", "STRING", "Note", null, "N", null, 6, "NONE");
    }

    /**
     * selectSingleNode returns the first match, or null when nothing matches.
     */
    private static Element property(Document doc, String xpath) {
        return (Element) doc.selectSingleNode(xpath);
    }

    /**
     * The argument array is the job plus the document path plus the extras. For example, four
     * extra arguments make an array of six, copied in from index 2. The output must be exactly one
     * XML document for parseText to accept it.
     */
    private static Document transform(String job, String doc, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = WEB + job;
        all[1] = xml(doc);
        System.arraycopy(args, 0, all, 2, args.length);
        return DocumentHelper.parseText(run(all));
    }

    /**
     * Action jobs print status lines before the document. Cutting at "<?xml" drops those lines. If
     * no declaration is printed, indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private static Document afterAction(String output) throws Exception {
        return DocumentHelper.parseText(output.substring(output.indexOf("<?xml")));
    }

    @Test
    public void nominatedUnitLabelsTheListedProperties() throws Exception {
        // Q is listed in ATTRIBUTES but is not checked; O, which shares that list, stands for it.
        String doc = "<data><class name='S'><property name='Q'/><property name='Q2'/><property name='Q3'/><property name='O'/></class></data>";
        // ATTRIBUTES separates names with ';', so "Q;O" gives both properties the first unit of
        // CO_STOR.
        Document out = transform("NominatedUnitTransformer", doc, "STORAGE_ID=CO_STOR", "ATTRIBUTES=Q;O", "ATTRIBUTES2=Q2", "ATTRIBUTES3=Q3");
        assertEquals("[kSm3]", property(out, "//property[@name='O']").attributeValue("viewlabeluom"));
        assertEquals("[MT]", property(out, "//property[@name='Q2']").attributeValue("viewlabeluom"));
        assertNull(property(out, "//property[@name='Q3']").attributeValue("viewlabeluom"));
        // Without STORAGE_ID there is no storage row to read, and Q gets no unit label.
        assertNull(property(transform("NominatedUnitTransformer", doc, "ATTRIBUTES=Q"), "//property[@name='Q']").attributeValue("viewlabeluom"));
        // This names a method rather than a transformer. With storage CO_STOR and index "1", its
        // printed result is MT, the same unit that ATTRIBUTES2 gets.
        assertEquals("MT", run(WEB + "NominatedUnitTransformer.getStorageUnit", "CO_STOR", "1").trim());
    }

    /**
     * Holds one existing row with id "old". The insert transformer replaces it, giving two rows,
     * while the record job keeps it and appends, giving three.
     */
    private static final String MATRIX = "<data><class name='M'><property name='OBJECT_ID'/><property name='DAYTIME'/>"
            + "<property name='ATTRIBUTE_ID'/><property name='ATTRIBUTE_SORT_ORDER'/><property name='ATTRIBUTE_LABEL'/><property name='VALUE'/></class>"
            + "<object name='M'><id>old</id></object></data>";

    @Test
    public void simpleCrossTabInsertMakesACreateRowPerEditableAttribute() throws Exception {
        Document out = transform("SimpleCrossTabInsertTransformer", MATRIX, "OBJECT_ID=CO_C1", "DAYTIME=2026-01-01T00:00:00",
                "DIMENSION=CO_DIM", "ACCESS_COLUMN=TRAN_CODE");
        List rows = out.selectNodes("/data/object");
        // The two rows are FLAG then SHARE, in sort order 4 then 5. Undimensioned and NONE
        // attributes get no row.
        assertEquals(2, rows.size());
        assertEquals("FLAG", property(out, "/data/object[1]/property[@name='ATTRIBUTE_ID']").attributeValue("datavalue"));
        // FLAG's VALUE has no datavalue attribute at all, while SHARE's has an empty one. The null
        // and "" asserts pin that difference.
        assertNull(property(out, "/data/object[1]/property[@name='VALUE']").attributeValue("datavalue"));
        assertEquals("5", property(out, "/data/object[2]/property[@name='ATTRIBUTE_SORT_ORDER']").attributeValue("datavalue"));
        assertEquals("", property(out, "/data/object[2]/property[@name='VALUE']").attributeValue("datavalue"));
        assertEquals("create", ((Element) rows.get(1)).attributeValue("status"));
    }

    @Test
    public void matrixRecordAddsAnUnchangedRowPerAttribute() throws Exception {
        Document out = transform("ContractAttributeMatrixRecord", MATRIX, "OBJECT_ID=CO_C1", "DAYTIME=2026-01-01T00:00:00",
                "DIMENSION=CO_DIM", "ACCESS_COLUMN=TRAN_CODE");
        assertEquals(3, out.selectNodes("/data/object").size());
        assertEquals("Share", property(out, "/data/object[3]/property[@name='ATTRIBUTE_LABEL']").attributeValue("datavalue"));
        // Without OBJECT_ID, DAYTIME and ACCESS_COLUMN no rows are appended, so only the original
        // object is left.
        assertEquals(1, transform("ContractAttributeMatrixRecord", MATRIX, "DIMENSION=CO_DIM").selectNodes("/data/object").size());
    }

    @Test
    public void attributeValueTypesRowsAndAddsAccess() throws Exception {
        // The three %s slots are the attribute name, the value and the dimension type. Every row
        // claims a NUMBER type and a "#,##0" mask.
        String row = "<object><property name='ATTRIBUTE_NAME' datavalue='%s'/><property name='ATTRIBUTE_VALUE' datavalue='%s'/>"
                + "<property name='ATTRIBUTE_TYPE' datavalue='VALUE'/><property name='DATA_TYPE' datavalue='NUMBER'/>"
                + "<property name='FORMAT_MASK' datavalue='#,##0'/><property name='DIMENSION_TYPE' datavalue='%s'/></object>";
        // Two undimensioned rows (MAX_QTY, TERMS) and one row dimensioned by CO_DIM (SHARE). The
        // access column is given in lower case.
        Document out = transform("ContractAttributeValueTransformer", "<data><class name='A'/>" + String.format(row, "MAX_QTY", "1", "")
                + String.format(row, "TERMS", "2", "") + String.format(row, "SHARE", "3", "CO_DIM") + "</data>",
                "RetrieveArgs.nav.NAV_OBJECT_ID=CO_C1", "RetrieveArgs.ACCESS_COLUMN=tran_code");
        // The row's own "#,##0" mask wins over the template's N2 for an undimensioned row.
        assertEquals("#,##0", property(out, "/data/object[1]/property[@name='ATTRIBUTE_VALUE']").attributeValue("viewformatmask"));
        // For the dimensioned SHARE row the value becomes STRING with no mask, even though the row
        // says NUMBER.
        assertEquals("STRING", property(out, "/data/object[3]/property[@name='ATTRIBUTE_VALUE']").attributeValue("datatype"));
        assertNull(property(out, "/data/object[3]/property[@name='ATTRIBUTE_VALUE']").attributeValue("viewformatmask"));
        assertEquals("EDIT", property(out, "/data/object[1]/property[@name='ACCESS_VAL']").attributeValue("datavalue"));
        // TERMS is PROTECTED in the template, so its ACCESS_VAL is expected not to be editable.
        assertEquals("false", property(out, "/data/object[2]/property[@name='ACCESS_VAL']").attributeValue("vieweditable"));
        // When ACCESS_COLUMN names a different column, the same MAX_QTY row is expected to get no
        // ACCESS_VAL value.
        out = transform("ContractAttributeValueTransformer", "<data><class name='A'/>" + String.format(row, "MAX_QTY", "1", "") + "</data>",
                "RetrieveArgs.nav.NAV_OBJECT_ID=CO_C1", "RetrieveArgs.ACCESS_COLUMN=PASSWORD");
        assertNull(property(out, "/data/object/property[@name='ACCESS_VAL']").attributeValue("datavalue"));
    }

    /**
     * The two %s slots are DAYTIME and the string value. ATTRIBUTE_NUMBER and ATTRIBUTE_DATE
     * appear only in the class, so the transformer decides which ones show.
     */
    private static final String SINGLE = "<data><class name='C'><property name='DAYTIME'/><property name='ATTRIBUTE_STRING'/>"
            + "<property name='ATTRIBUTE_STRING_POPUP'/><property name='ATTRIBUTE_NUMBER'/><property name='ATTRIBUTE_DATE'/></class>"
            + "<object><property name='DAYTIME' datavalue='%s'/><property name='ATTRIBUTE_STRING' datavalue='%s'/>"
            + "<property name='ATTRIBUTE_STRING_POPUP'/></object></data>";

    @Test
    public void attributeShapesTheValueByTheTemplateRow() throws Exception {
        // The daytime falls inside the first CO_CMP version, so the popup gives "Acme Ltd" and not
        // the later name.
        Document out = transform("ContractAttributeTransformer", String.format(SINGLE, "2021-01-01T00:00:00", "CO_CMP"),
                "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=SELLER", "ACCESS_COLUMN=TRAN_CODE");
        assertEquals("Acme Ltd", property(out, "/data/object/property[@name='ATTRIBUTE_STRING_POPUP']").attributeValue("datavalue"));
        // A STRING attribute hides the number column.
        assertEquals("true", property(out, "/data/class/property[@name='ATTRIBUTE_NUMBER']").attributeValue("viewhidden"));
        assertEquals("yyyy-MM-dd", property(out, "/data/class/property[@name='DAYTIME']").attributeValue("viewformatmask"));

        // Code CIF resolves to its code text. Because TERMS is PROTECTED, DAYTIME is expected to
        // be non-editable.
        out = transform("ContractAttributeTransformer", String.format(SINGLE, "2026-01-01T00:00:00", "CIF"),
                "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=TERMS", "ACCESS_COLUMN=TRAN_CODE");
        assertEquals("Cost insurance freight", property(out, "/data/object/property[@name='ATTRIBUTE_STRING_POPUP']").attributeValue("datavalue"));
        assertEquals("false", property(out, "/data/class/property[@name='DAYTIME']").attributeValue("vieweditable"));

        // For MAX_QTY, mask code N2 expands to "#,##0.00", is_mandatory Y gives datarequired true,
        // and uom SM3 gives dataunit.
        out = transform("ContractAttributeTransformer", String.format(SINGLE, "2026-01-01T00:00:00", "5"),
                "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=MAX_QTY", "ACCESS_COLUMN=TRAN_CODE");
        Element number = property(out, "/data/class/property[@name='ATTRIBUTE_NUMBER']");
        assertEquals("#,##0.00", number.attributeValue("viewformatmask"));
        assertEquals("true", number.attributeValue("datarequired"));
        assertEquals("SM3", number.attributeValue("dataunit"));

        out = transform("ContractAttributeTransformer", String.format(SINGLE, "2026-01-01T00:00:00", "x"),
                "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=EXIT", "ACCESS_COLUMN=TRAN_CODE");
        // The USER_EXIT attribute renames the class to "empty" rather than shaping its properties.
        assertEquals("empty", property(out, "/data/class").attributeValue("name"));

        // an attribute with no template row leaves the screen as it is
        out = transform("ContractAttributeTransformer", String.format(SINGLE, "2026-01-01T00:00:00", "x"),
                "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=NO_SUCH", "ACCESS_COLUMN=TRAN_CODE");
        assertNull(property(out, "/data/class/property[@name='ATTRIBUTE_NUMBER']").attributeValue("viewhidden"));
    }

    @Test
    public void matrixTypesBreakColumnsAndDropsRowsWithoutObject() throws Exception {
        // Break prefix B joins attribute names, so B_SHARE and B_FLAG map to SHARE and FLAG. The
        // second object has an empty OBJECT_ID.
        Document out = transform("ContractAttributeMatrixTransformer", "<data><class name='M'><property name='OBJECT_ID'/>"
                + "<property name='DIM_CODE'/><property name='DIM_CODE_POPUP'/><property name='B_SHARE'/><property name='B_FLAG'/></class>"
                + "<object><property name='OBJECT_ID' datavalue='CO_C1'/><property name='B_SHARE' datavalue='12'/><property name='B_FLAG' datavalue=''/></object>"
                + "<object><property name='OBJECT_ID' datavalue=''/><property name='B_SHARE' datavalue='7'/></object></data>",
                "BREAK_ATTRIBUTE=B", "OBJECT_ID=CO_C1", "DIM_LABEL=Company");
        // The object with an empty OBJECT_ID is dropped, which leaves one.
        assertEquals(1, out.selectNodes("/data/object").size());
        Element share = property(out, "/data/object/property[@name='B_SHARE']");
        assertEquals("#,##0.00", share.attributeValue("viewformatmask"));
        // B_SHARE takes SHARE's N2 mask and PCT unit from the template.
        assertEquals("PCT", share.attributeValue("dataunit"));
        // The empty BOOLEAN value of B_FLAG is expected to be filled with "N".
        assertEquals("N", property(out, "/data/object/property[@name='B_FLAG']").attributeValue("datavalue"));
        // DIM_CODE is labelled from the DIM_LABEL argument.
        assertEquals("Company", property(out, "/data/class/property[@name='DIM_CODE']").attributeValue("viewlabel"));
    }

    @Test
    public void dimShapesTheValueAndLabelsTheDimension() throws Exception {
        String doc = "<data><class name='D'><property name='DIM_CODE'/><property name='DIM_CODE_POPUP'/>"
                + "<property name='ATTRIBUTE_VALUE' viewhidden='true'/></class></data>";
        // FLAG is a dimensioned, PROTECTED BOOLEAN. Its value property starts hidden in the input.
        Document out = transform("ContractAttributeDimTransformer", doc, "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=FLAG", "ACCESS_COLUMN=TRAN_CODE");
        Element value = property(out, "/data/class/property[@name='ATTRIBUTE_VALUE']");
        assertEquals("false", value.attributeValue("viewhidden"));
        assertEquals("BOOLEAN", value.attributeValue("datatype"));
        assertEquals("false", value.attributeValue("vieweditable"));
        // No DIM_LABEL is passed here, so "Company" comes from the CO_DIM dimension row.
        assertEquals("Company", property(out, "/data/class/property[@name='DIM_CODE']").attributeValue("viewlabel"));
        // an attribute with no template row leaves the screen as it is
        out = transform("ContractAttributeDimTransformer", doc, "OBJECT_ID=CO_C1", "ATTRIBUTE_NAME=NONE", "ACCESS_COLUMN=TRAN_CODE");
        assertEquals("true", property(out, "/data/class/property[@name='ATTRIBUTE_VALUE']").attributeValue("viewhidden"));
    }

    @Test
    public void helperChoosesByDimension() throws Exception {
        // A non-empty dimension type (CO_DIM) picks the first file name. The remaining four
        // arguments are passed but not varied.
        assertEquals("dim.xml", run(WEB + "ContractAttributeHelper.getContractAttrDimensionQueryFileName",
                "CO_DIM", "dim.xml", "plain.xml", "d", "o", "a", "c").trim());
        // An empty dimension type picks the second file name.
        assertEquals("plain.xml", run(WEB + "ContractAttributeHelper.getContractAttrValuesDimensionQueryFileName",
                "", "dim.xml", "plain.xml", "o", "c", "a", "x").trim());
        // A single blank argument is expected to give CNTR_ATTR_DIMENSION.
        assertEquals("CNTR_ATTR_DIMENSION", run(WEB + "ContractAttributeHelper.getContractClass", " ").trim());
    }

    @Test
    public void simpleCrossTabInsertActionSplitsCellsByScreenArgument() throws Exception {
        // Break prefix BRK makes BRK_A and BRK_B cells of one create row. The id 'i1' on BRK_A is
        // what the first output row must keep.
        String doc = xml("<data><class name='V'/><object status='create'><property name='OBJECT_ID' datavalue='CO_C1'/>"
                + "<property name='BRK_A' datavalue='12' id='i1'/><property name='BRK_B'/></object>"
                + "<object status='modify'><property name='BRK_A' datavalue='3'/></object></data>");
        // The screen arguments reach the runner only through this system property, which names an
        // XML file. The finally block clears it so that later runs and tests do not see it.
        System.setProperty("runner.screenArgs", xml("<action><arg name='break_attribute' value='BRK'/></action>"));
        Document out;
        try {
            out = afterAction(run(WEB + "SimpleCrossTabInsertAction", doc));
        } finally {
            System.clearProperty("runner.screenArgs");
        }
        // The create row splits into one object per BRK cell: A first, carrying id i1 and status
        // create, then B with BRK_ID B and status unchanged.
        assertEquals(2, out.selectNodes("/data/object").size());
        assertEquals("create", property(out, "/data/object[1]").attributeValue("status"));
        assertEquals("i1", property(out, "/data/object[1]").elementText("id"));
        assertEquals("B", property(out, "/data/object[2]/property[@name='BRK_ID']").attributeValue("datavalue"));
        assertEquals("unchanged", property(out, "/data/object[2]").attributeValue("status"));
        // A second run after the property is cleared still gives two objects.
        assertEquals(2, afterAction(run(WEB + "SimpleCrossTabInsertAction", doc)).selectNodes("/data/object").size());
    }

    @Test
    public void validateEquityNeedsSharesAddingUpTo100() throws Exception {
        // P1 (60) has no end, P2 (40) ends where P3 (30) starts. At the earlier daytime 60 + 40 =
        // 100, and at the later one 60 + 30 = 90.
        insert("contract_party_share", "CO_C1", "P1", "SELLER", Date.valueOf("2020-01-01"), null, 60);
        insert("contract_party_share", "CO_C1", "P2", "SELLER", Date.valueOf("2020-01-01"), Date.valueOf("2025-01-01"), 40);
        insert("contract_party_share", "CO_C1", "P3", "SELLER", Date.valueOf("2025-01-01"), null, 30);
        String job = WEB + "ValidateEquityBusinessAction";
        String at2021 = xml("<data><object><property name='DAYTIME' datavalue='2021-01-01T00:00:00'/></object></data>");
        // Here the daytime is given as a datadaytime attribute on the object rather than as a
        // DAYTIME property.
        String at2026 = xml("<data><object datadaytime='2026-01-01T00:00:00'/></data>");
        // Success prints "status: 0". The failing run prints "status: 2" and then a text line with
        // the 90 total.
        assertTrue(run(job, at2021, "RetrieveArgs.nav.NAV_OBJECT_ID=CO_C1", "RetrieveArgs.nav.PARTY_ROLE=SELLER").startsWith("status: 0"));
        assertTrue(run(job, at2026, "RetrieveArgs.nav.NAV_OBJECT_ID=CO_C1", "RetrieveArgs.nav.PARTY_ROLE=SELLER")
                .startsWith("status: 2\ntext: ORA-20100: The SELLER shares of contract CO_C1 add up to 90, not 100"));
        // A document without objects is expected to pass.
        assertTrue(run(job, xml("<data/>"), "RetrieveArgs.nav.NAV_OBJECT_ID=CO_C1", "RetrieveArgs.nav.PARTY_ROLE=SELLER").startsWith("status: 0"));
    }
}
