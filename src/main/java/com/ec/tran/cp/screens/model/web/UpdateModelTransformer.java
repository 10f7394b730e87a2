/*
 * Edits the given document in place and returns it. For each of two property names taken from the
 * arguments, the class property and every object property of that name gain an _nxt suffix, and
 * the class property's label gets the navigator value appended.
 */
package com.ec.tran.cp.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * UpdateModelTransformer  Renames the configured navigator properties with a "_nxt" suffix
 * and appends the navigator value to their view labels.
 */
public class UpdateModelTransformer implements IDocumentTransformer {

    private static final XPath classXPath =  DocumentHelper.createXPath("/data/class");
    

    public Document transform(Document data, Map<String, String> args, ViewEvent viewEvent) 
    	throws TransformerException {
    
    	try {
    		// The names belong to this call: PROPERTY1 and PROPERTY2.
    		List<String> properties = new ArrayList<String>();
    		properties.add(args.get("PROPERTY1"));
    		properties.add(args.get("PROPERTY2"));
    		String navigatorValue = args.get("NAVVALUE");
    		
    		for (String propertyName:properties) {
    			
    			// Both lookups use the original name. For example, QTY labelled Quantity with
    			// NAVVALUE 2 becomes QTY_nxt labelled Quantity 2.
    			Element classElement = (Element)data.selectSingleNode("/data/class/property[@name='" + propertyName + "']");
    			Iterator objects = data.selectNodes("/data/object/property[@name='" + propertyName + "']").iterator();
    			classElement.addAttribute("name", propertyName.concat("_nxt"));
    			classElement.addAttribute("viewlabel", classElement.valueOf("@viewlabel") + " " + navigatorValue);    			
    			
    			while (objects.hasNext()) {
        			Element objectProperty = (Element) objects.next();
        			objectProperty.addAttribute("name", propertyName.concat("_nxt"));
        		}
    		}
    		
            return data;
    	} catch (Exception ex) {
    		throw new TransformerException("Transforming navigator's properties failed, exception message is " + ex.getMessage(), ex);
    	}
        
	}
}
