/*
 * Exercises two forecast screen jobs through the host test harness. The first is a default-values
 * transformer that fills the properties of each object from "DefaultValues." arguments. The second
 * is a pair of helper methods that read a forecast's start and end dates from a row inserted into
 * the forecast table. Each test passes a class or "Class.method" name plus its arguments to run,
 * then checks the printed text or the parsed XML.
 */
package com.ec.tran.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ec.stub.HostTestCase;

import java.sql.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ForecastJobsTest extends HostTestCase {
    private static final String WEB = "com.ec.tran.fc.screens.model.web.";

    @Test
    public void defaultValuesFillTheObjectsAndTheDeliveryPoint() throws Exception {
        // OBJECT_ID has an empty datavalue, FORECAST_ID has none at all, and STATUS already holds
        // OPEN, so the assertions can tell filled properties from kept ones.
        String doc = xml("<data><class name='FCST_DP_DAY_STATUS'/><object><property name='OBJECT_ID' datavalue=''/>"
                + "<property name='FORECAST_ID'/><property name='STATUS' datavalue='OPEN'/></object></data>");
        // OBJECT_ID gets an empty default, yet DP7 is expected below, so an empty OBJECT_ID
        // default is filled from DELIVERY_POINT_ID. The empty STATUS default leaves OPEN in place.
        Document out = DocumentHelper.parseText(run(WEB + "ForecastDefaultValuesTransformer", doc, "DefaultValues.OBJECT_ID=",
                "DefaultValues.DELIVERY_POINT_ID=DP7", "DefaultValues.FORECAST_ID=F1", "DefaultValues.STATUS="));
        assertEquals("DP7", ((Element) out.selectSingleNode("//property[@name='OBJECT_ID']")).attributeValue("datavalue"));
        assertEquals("F1", ((Element) out.selectSingleNode("//property[@name='FORECAST_ID']")).attributeValue("datavalue"));
        assertEquals("OPEN", ((Element) out.selectSingleNode("//property[@name='STATUS']")).attributeValue("datavalue"));
        try {
            // A run given only OBJECT_ID=X must throw, with a message starting with the
            // AddDefaultValuesTransformer prefix.
            run(WEB + "ForecastDefaultValuesTransformer", doc, "DefaultValues.OBJECT_ID=X");
            fail();
        } catch (Exception e) {
            assertEquals(true, e.getMessage().startsWith("AddDefaultValuesTransformer transform failed"));
        }
    }

    @Test
    public void forecastDatesComeFromTheForecast() throws Exception {
        insert("forecast", "FFC1", Date.valueOf("2026-01-01"), Date.valueOf("2026-03-31"));
        assertEquals("2026-01-01T00:00:00", run(WEB + "ForecastHelper.getForecastStartDate", "FFC1").trim());
        // The extra argument shifts the end date by days: 2026-03-31 with -2 gives 2026-03-29.
        assertEquals("2026-03-29T00:00:00", run(WEB + "ForecastHelper.getForecastEndDate", "FFC1", "-2").trim());
        // An unknown forecast id prints "null" rather than throwing.
        assertEquals("null", run(WEB + "ForecastHelper.getForecastEndDate", "NONE", "1").trim());
    }
}
