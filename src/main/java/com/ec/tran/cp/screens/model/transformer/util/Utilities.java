package com.ec.tran.cp.screens.model.transformer.util;

import com.ec.tran.cp.screens.model.transformer.ObjectGroup;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

//TODO Alle rutiner som bare kan anvendes innen transformer packagen, skal ikke gjore tilgjengelig for andre.
public class Utilities {
	
	/**
	 * Sets every map entry as an attribute on each direct "property" child. An existing attribute
	 * of the same name is overwritten; an empty map changes nothing.
	 */
	public static void setAttributesOfAllProperties(Element element, Map<String,String> map) {
		@SuppressWarnings("unchecked")
		List<Element> propertyList = element.elements("property");

		for (Element property : propertyList) {
			for (Map.Entry<String,String> entry : map.entrySet()) {
				property.addAttribute(entry.getKey(), entry.getValue());
				
			}
		}
		
	}
	
	/**
	 * Generates an id based on Java UUID, concat it with given prefix to avoid overwriting other
	 * ids.
	 * 
	 * @return a uuid prepended by the prefix
	 */
	public static String generateId(String prefix) {
		// A null prefix returns the bare UUID.
		String id = UUID.randomUUID().toString();
		if (prefix != null) {
			id = prefix + id;
		}

		return id;
	}
	
	/**
	 * Transforms a document to a pretty printed string.
	 * 
	 * @param data
	 *            the document to transform to string
	 * @return the string representation of the document
	 * @throws Exception
	 *             when unable to write to string
	 */
	public static String prettyPrint(Document data) throws Exception {
		OutputFormat format = OutputFormat.createPrettyPrint();
		Writer out = new StringWriter();

		XMLWriter writer = new XMLWriter(out, format);
		writer.write(data);

		return out.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static List<ObjectGroup> split(
			List<Element> groupPropertyList, List<Element> objectList) {

		// With no group properties, every object goes into one group named "none" with value
		// "none". An empty objectList still gives one empty group.
		if (groupPropertyList.size() == 0) {
			return createSingleGroupList(objectList);
		}

		// Several group properties are keyed by joined strings, e.g. names "A$B" and data values
		// "1$x".
		String groupPropertyName = concatAttributeValue(groupPropertyList,
				"name");
		List<ObjectGroup> objectGroupList = new ArrayList<ObjectGroup>();
		
		for (Element object : objectList) {
			/* Selects the object's properties matching the group properties */
			List<Element> objectPropertyList = getPropertyListFromObject(
					groupPropertyList, object);

			// Objects whose joined data values are equal share a group, and groups keep the order
			// in which their first object was seen.
			String groupPropertyDataValue = concatAttributeValue(
					objectPropertyList, "datavalue");

			boolean objectGroupExists = false;

			// Keys are unique, because a group is created only when no match exists, so at most
			// one group takes the object.
			for (ObjectGroup objectGroup : objectGroupList) {
				if (objectGroup.getGroupPropertyDataValue().equals(
						groupPropertyDataValue)) {
					objectGroup.addObject(object);
					objectGroupExists = true;
				}
			}

			if (!objectGroupExists) {
				ObjectGroup objectGroup = new ObjectGroup(groupPropertyName,
						groupPropertyDataValue);
				objectGroup.addObject(object);
				objectGroupList.add(objectGroup);
			}
		}

		return objectGroupList;
	}

	private static List<ObjectGroup> createSingleGroupList(
			List<Element> objectList) {

		List<ObjectGroup> objectGroupList = new ArrayList<ObjectGroup>();

		ObjectGroup objectGroup = new ObjectGroup("none", "none");
		for (Element object : objectList) {
			objectGroup.addObject(object);
		}

		objectGroupList.add(objectGroup);

		return objectGroupList;
	}

	/**
	 * Collects, for each property in propertyList, the object's property
	 * with the same name.
	 * 
	 * @param propertyList
	 *            Is a list of properties defining the group the object is
	 *            splitted into.
	 * @param object
	 *            The object whose properties are selected.
	 * @return A list of the object's properties, in the order of propertyList.
	 */
	private static List<Element> getPropertyListFromObject(
			List<Element> propertyList, Element object) {

		List<Element> objectPropertyList = new ArrayList<Element>();

		for (Element propertyElement : propertyList) {
			String propertyName = propertyElement.attributeValue("name");
			// propertyName is placed inside a single-quoted XPath literal, so it must not contain
			// a single quote. The result list keeps the order of propertyList.
			Element objectPropertyElement = (Element) object
					.selectSingleNode("property[@name='" + propertyName + "']");
			objectPropertyList.add(objectPropertyElement);
		}

		return objectPropertyList;
	}

	private static String concatAttributeValue(List<Element> propertyList,
			String attributeName) {
		// Values are joined with "$" between them and none at the end. An empty list gives "", and
		// a missing attribute appends the text "null".
		final String DELIMITER = "$";

		String result = "";

		Iterator<Element> i = propertyList.iterator();
		while (i.hasNext()) {
			Element propertyElement = i.next();
			result = result
					+ propertyElement.attributeValue(attributeName);

			if (i.hasNext()) {
				result = result + DELIMITER;
			}
		}

		return result;
	}

	/**
	 * Single-property form: groups are keyed by the raw datavalue with no "$" joining. Every
	 * object must have the named property.
	 */
	@SuppressWarnings("unchecked")
	public static List<ObjectGroup> split(Element groupProperty,
			List<Element> objectList) {
		
		String groupPropertyName = groupProperty.attributeValue("name");
		
		List<ObjectGroup> objectGroupList = new ArrayList<ObjectGroup>();

		for (Element object : objectList) {
			
			Element propertyElement = (Element) object.selectSingleNode("property[@name='" + groupPropertyName + "']");
			
			String groupPropertyDataValue = propertyElement.attributeValue("datavalue");

			boolean objectGroupExists = false;

			for (ObjectGroup objectGroup : objectGroupList) {
				if (objectGroup.getGroupPropertyDataValue().equals(
						groupPropertyDataValue)) {
					objectGroup.addObject(object);
					objectGroupExists = true;
				}
			}

			if (!objectGroupExists) {
				ObjectGroup objectGroup = new ObjectGroup(groupPropertyName,
						groupPropertyDataValue);
				objectGroup.addObject(object);
				objectGroupList.add(objectGroup);
			}
		}

		return objectGroupList;
	}
}
