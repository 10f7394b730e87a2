/*
 * toXml renders the whole document pretty-printed, starting with its XML declaration.
 */
package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the host framework's XML formatting helper.
 */
public class XMLFormatHelper {
    public static String toXml(Document doc) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(doc);
        writer.close();
        return out.toString();
    }
}
