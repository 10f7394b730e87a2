/*
 * Builds a new dom4j document whose root holds a copy of the source document's data/class element,
 * while keeping the source for queries about properties and objects. The constructor takes the
 * aggregate label and function from the first class properties that declare viewcollabel and
 * viewcolfunction, and the list getters select group keys, aggregated properties and objects from
 * the source. Grouped objects are copied in through add, and addAggregateLabelProperty then
 * inserts a label column into the class and into every object already under the new root.
 */
package com.ec.tran.cp.screens.model.transformer;

import com.ec.tran.cp.screens.model.transformer.util.Constants;
import com.ec.tran.cp.screens.model.transformer.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;

public class DataDocument extends DefaultDocument {
    private static final long serialVersionUID = -57076886359701929L;
	/**
	 * Source document; all queries read from it, while the new content lives under this document's
	 * own root.
	 */
	private Document data;
    private String label;
    private String function;
    private Logger logger;
	
    
    
	public DataDocument(Document data){
		this.logger = Logger.getLogger(DataDocument.class);
		this.data = data;
        Element rootElement = DocumentHelper.createElement("data");
        // The source must contain data/class; otherwise selectSingleNode returns null and
        // createCopy fails with a NullPointerException.
        Element classElement = ((Element) data.selectSingleNode("data/class")).createCopy();
        setLabel(classElement);
        setFunction(classElement);
        // Properties are made read-only only on the copied class, and only when both a label and a
        // function were found; the source class is left unchanged.
        if (getLabel() != null && getFunction() != null) {
            setViewEditable(classElement, "false");
        }
        rootElement.add(classElement);
        setRootElement(rootElement);
	}
	
	public String getLabel(){
		return this.label;
	}
    
    private void setLabel(Element elem){
    	label = null;
		// The first property with a non-empty viewcollabel attribute wins; if none has one, label
		// stays null.
		for (Element prop: (List<Element>) elem.selectNodes("property")){
			Node node = prop.selectSingleNode("@viewcollabel");
			if (node != null && !"".equals(node.getText())){
				label = node.getText();
				break;
			}
		}
	}	
    
    public String getFunction(){
		return this.function;
	}
    
    private void setFunction(Element elem){
    	function = null;
		// Same rule as setLabel, using viewcolfunction; null when no property declares one.
		for (Element prop: (List<Element>) elem.selectNodes("property")){
			Node node = prop.selectSingleNode("@viewcolfunction");
			if (node != null && !"".equals(node.getText())){
				function = node.getText();
				break;
			}
		}
	}	
	
	public List<Element> getGroupPropertyList(){
    	List<Element> groupAttributeList = new ArrayList<Element>();
        try {
            // Any exception during selection is only logged at debug level, and the empty list
            // created above is returned.
            groupAttributeList = (List<Element>) this.data.selectNodes("data/class/property[@viewcolgroupkey='true']");
        } catch (Exception ex) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Unable to extract group properties. " + ex.getMessage());
            }
        }
        if (!groupAttributeList.isEmpty()) {
            if (this.logger.isDebugEnabled()) {
                this.logger
                        .debug("Found the following properties to group on: " + groupAttributeList);
            }
        } else 
            if (this.logger.isDebugEnabled()) {
                this.logger
                        .debug("No attributes to group on. Please add element 'viewcolgroupkey=true' to the presentation syntax of at least one attribute of the referenced class.");
            }
		return groupAttributeList;
	}
	
	public List<Element> getCalcPropertyList(){
		List<Element> calcPropertyList = new ArrayList<Element>();
        try {
        	
            // Properties flagged viewcolsumfunc='true' are the ones whose values get aggregated;
            // an empty result is logged but is not an error.
            calcPropertyList = (List<Element>) this.data.selectNodes("data/class/property[@viewcolsumfunc='true']");
            if (calcPropertyList.isEmpty()) {
                this.logger.debug("No properties marked for aggregation. Please add element 'viewcolsumfunc=true' to the presentation syntax of at least one numerical attribute of the referenced class.");
            } else {
                if (logger.isDebugEnabled()) {
                	logger.debug("Found the following properties for aggregation: "
                        + calcPropertyList);
                }
            }
        } catch (Exception ex) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Unable to extract aggregation properties. " + ex.getMessage());
            }
        }
		return calcPropertyList;
	}
	
	public List<Element> getObjectList(){
		List<Element> objectList = new ArrayList<Element>();
        try {
            // Objects are read from the source document, not from the new root, so these are the
            // original elements rather than copies.
            objectList = (List<Element>) this.data.selectNodes("data/object");
            if (this.logger.isDebugEnabled()) {
                if (objectList.isEmpty()) {
                    this.logger.debug("No objects in data document.");
                } else {
                    this.logger.debug("Found " + objectList.size()
                            + " objects in data document.");
                }
            }
        } catch (Exception ex) {
            this.logger.debug("Unable to extract objects. " + ex.getMessage());
        }
		return objectList;
	}
	
	public void add(ObjectGroup objectGroup){
		List<Element> objectList = objectGroup.getObjectList();
		Element root = this.getRootElement();
		for (Element object : objectList){
			// Copies are added, so values set on the group's elements after this call do not reach
			// this document; the group's aggregate object is copied along with the others.
			root.add(object.createCopy());
		}
	}
	
	public List<Element> sortObjects(Node groupProperty){
		Logger logger = Logger.getLogger(Utilities.class);
		List<Element> sortedObjectList = new ArrayList<Element>();
		try {
			Node groupPropertyNode = groupProperty.selectSingleNode("@name");
			String groupName = groupPropertyNode.getText();
		    // The second argument sorts the matching property nodes by their datavalue; their
		    // parents are then collected in that order, so objects lacking the group property are
		    // left out.
		    List<Node> sortedPropertyList = this.data.selectNodes("data/object/property[@name='"+groupName+"']", "@datavalue");
		    for (Node n : sortedPropertyList){
		    	sortedObjectList.add(n.getParent());
		    }
		    if (logger.isDebugEnabled()) {
		    	logger.debug("Data document sorted on the following attribute name: " + groupName + ".");
		    }
		} catch (Exception ex) {
		    if (logger.isDebugEnabled()) {
		    	logger.debug("Unable to sort data document. " + ex.getMessage() + ". Group property: "
		                + groupProperty);
		    }
		}
		return sortedObjectList;
	}
	
	public void addAggregateLabelProperty(String label) {
        addLabelPropertyToClassElement(label);
        addLabelPropertyToObjectElements(label);
    }
	
	@SuppressWarnings("unchecked")
    private void addLabelPropertyToObjectElements(String label) {
        // Selects from this document, so only objects copied in through add receive a label
        // column, not the source objects.
        List<Node> objectList = selectNodes("data/object");
        for (Node object : objectList) {
            addLabelProperty(object, label);
        }
    }
	
	private void addLabelProperty(Node object, String label) {
        Element objectElement = (Element) object;
        Element propertyLabel = getPropertyLabel();
        Element idElement = (Element) objectElement.selectSingleNode("id");
        String idValue = idElement.getText();
        propertyLabel.addAttribute("viewtype", "label");
        // Only objects whose id text contains "aggregate" show the label; every other object gets
        // an empty datavalue so the column stays blank for it.
        if (idValue.contains("aggregate")) {
            propertyLabel.addAttribute("datavalue", label);
        } else {
            propertyLabel.addAttribute("datavalue", "");
        }
        insertLabelProperty(objectElement, propertyLabel);
    }
	
	private void addLabelPropertyToClassElement(String label) {
        Element classElement = (Element) selectSingleNode("data/class");
        Element propertyElement = getPropertyLabel();
        insertLabelProperty(classElement, propertyElement);
    }
	
	@SuppressWarnings("unchecked")
    private void insertLabelProperty(Element ecObject, Element labelElement) {
        List<Element> list = ecObject.elements();
        // The label is placed second among the child elements; all children are then removed and
        // re-added in list order, so the element ends with the label right after its first child.
        // An element with no child elements fails here with IndexOutOfBoundsException.
        list.add(1, labelElement);
        for (Element e : (List<Element>) ecObject.elements()) {
            ecObject.remove(e);
        }
        for (Element e : list) {
            ecObject.add(e);
        }
    }
	
	
    @SuppressWarnings("unchecked")
    private void setViewEditable(Element elem, String editable) {
        for (Element prop : (List<Element>) elem.selectNodes("property")) {
            prop.addAttribute("vieweditable", editable);
        }
    }
    
    private Element getPropertyLabel() {
        // A new element is built on each call, so every object receives its own label property
        // rather than a shared node.
        Element propertyElement = DocumentHelper.createElement("property");
        propertyElement.addAttribute("name", Constants.AGGREGATE_LABEL_NAME);
        propertyElement.addAttribute("datatype", "STRING");
        propertyElement.addAttribute("datarequired", "false");
        propertyElement.addAttribute("viewlabel", "");
        propertyElement.addAttribute("vieweditable", "false");
        return propertyElement;
    }
}
