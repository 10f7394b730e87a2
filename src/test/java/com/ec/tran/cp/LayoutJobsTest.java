package com.ec.tran.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ec.stub.HostTestCase;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class LayoutJobsTest extends HostTestCase {

    @Test
    public void fcManagerLayoutLabelsVisiblePropertiesOneRowUp() throws Exception {
        String out = run("com.ec.tran.cp.screens.model.web.FCManagerLayoutTransformer", xml("<data><class name='C'>"
                + "<property name='A' viewgroup='G' viewrow='3' viewcol='1'/>"
                + "<property name='B' viewrow='5' viewcol='2'/>"
                + "<property name='H' viewhidden='true' viewrow='1'/>"
                + "<label name='B' viewgroup='OLD' viewrow='9'/></class></data>"));
        Document doc = DocumentHelper.parseText(out);
        Element a = (Element) doc.selectSingleNode("//label[@name='A']");
        assertEquals("G", a.attributeValue("viewgroup"));
        assertEquals("2", a.attributeValue("viewrow"));
        Element b = (Element) doc.selectSingleNode("//label[@name='B']");
        assertNull(b.attributeValue("viewgroup"));
        assertEquals("4", b.attributeValue("viewrow"));
        assertNull(doc.selectSingleNode("//label[@name='H']"));
    }
}
