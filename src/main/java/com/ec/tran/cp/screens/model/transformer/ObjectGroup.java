/*
 * Holds the objects that share one value of a grouping property, together with an extra aggregate
 * object that receives computed results. The aggregate object is made from a copy of the first
 * object added. Aggregate then fills each calculated property of that object from the group's
 * values, using a function that AggregateFunctionFactory picks by operation name. Callers add all
 * objects first, then call aggregate, then read getObjectList.
 */
package com.ec.tran.cp.screens.model.transformer;

import com.ec.tran.cp.screens.model.transformer.aggregate.AggregateException;
import com.ec.tran.cp.screens.model.transformer.aggregate.AggregateFunctionFactory;
import com.ec.tran.cp.screens.model.transformer.aggregate.IAggregateFunction;
import com.ec.tran.cp.screens.model.transformer.util.Constants;
import com.ec.tran.cp.screens.model.transformer.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ObjectGroup {
	private String groupPropertyName;
	private String groupPropertyDataValue;
	private List<Element> objectList;
	/**
	 * Created when the first object is added; null while the group is empty.
	 */
	private Element aggregateObject; 
	private Logger logger;
	
	public ObjectGroup(String groupPropertyName, String groupPropertyDataValue){
		this.groupPropertyName = groupPropertyName;
		this.groupPropertyDataValue = groupPropertyDataValue;
		this.objectList = new ArrayList<Element>();
		this.logger = Logger.getLogger(ObjectGroup.class);
	}
	
	public String getGroupPropertyName(){
		return this.groupPropertyName;
	}
	
	public String getGroupPropertyDataValue(){
		return this.groupPropertyDataValue;
	}
	
	public List<Element> getObjectList(){
		return objectList;
	}
	
	public void addObject(Element object) {
		// Objects go to the front so the aggregate object, appended once at the end, stays last:
		// adding A then B gives [B, A, aggregate].
		this.objectList.add(0,object);
		if (objectList.size() == 1){
			this.addAggregateObject();
		}
	}
	
	public void aggregate(String operation, List<Element> calcPropertyList) throws AggregateException{
		
		try {
			// An empty group is left as is, which also means there is no aggregate object to write
			// into.
			if (!this.objectList.isEmpty()){
				//iterate over properties to be aggregated
				for (Element calcProperty : calcPropertyList){
					//extract value list
					ArrayList<String> valueList = getValueList(calcProperty);
					//perform calculation
					String aggregateResult = calculate(operation, valueList, calcProperty);
					//set data value
					setDataValue(aggregateResult, calcProperty);
				}
			} 
		} catch (Exception ex){
			// Failures from the helpers, already AggregateExceptions, are wrapped again with this
			// group's description.
			throw new AggregateException(ex, "Aggregation failed for " + this);
		}	
	}
	
	private void setDataValue(String dataValue, Element calcProperty) throws AggregateException{
		try {
			String attributeName = calcProperty.attributeValue("name");
			// The aggregate object's property of the same name receives the result; if that
			// property is missing, addAttribute fails on null and is reported as
			// AggregateException.
			Element aggregateProperty = (Element) this.aggregateObject.selectSingleNode("property[@name='" + attributeName + "']");
			aggregateProperty.addAttribute("datavalue", dataValue);
			if (this.logger.isDebugEnabled()) {
				this.logger
						.debug("Data value of aggregate object for property " + attributeName + " set to " + dataValue);
			}
		} catch (Exception ex) {
			throw new AggregateException(ex, "Failed to set data value");
		}
	}
	
	private String calculate(String operation, ArrayList<String> valueList, Element calcProperty) throws AggregateException{
		String result = null;
		try {
			IAggregateFunction aggregateFunction = AggregateFunctionFactory.self().get(operation, calcProperty);
			result = aggregateFunction.calculate(valueList);
			if (this.logger.isDebugEnabled()) {
                this.logger
                    .debug("Aggregation with operation " + operation + " returned " + result + ".");
            }
		} catch (Exception ex){
			throw new AggregateException(ex, "Calculation failed. " + this);
		}
		return result;
	}
	
	private ArrayList<String> getValueList(Element calcProperty) throws AggregateException{
		ArrayList<String> valueList = new ArrayList<String>();
		
		try {
			String attributeName = calcProperty.attributeValue("name");
			// The aggregate object is in this list too, but its datavalue for this property is
			// still empty, so the empty-string check keeps it out of the values along with blank
			// entries.
			for (Element object : this.objectList){
				Element valueProperty = (Element) object.selectSingleNode("property[@name='" + attributeName + "']");
				String stringValue = valueProperty.attributeValue("datavalue");
				if (!"".equals(stringValue)){
					valueList.add(stringValue);
				}
			}
		} catch (Exception ex){
			throw new AggregateException(ex, "Unable to extract value list. " + this);
		} 
		if (this.logger.isDebugEnabled()) {
            this.logger.debug("Got the following values for aggregation: " + valueList);
        }
		return valueList;
	}

	@SuppressWarnings("unchecked")
    private void addAggregateObject(){
		// The copy keeps the structure of the first object but gets a newly generated id built
		// from the aggregate prefix.
		Element objectElement = this.objectList.get(0).createCopy();
		Element idElement = objectElement.element("id");
		String id = Utilities.generateId(Constants.AGGREGATE_ID_PREFIX);
		idElement.setText(id);
		
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		attributeMap.put("datavalue", "");
		attributeMap.put("vieweditable", "false");
		attributeMap.put("datarequired", "false");
		Utilities.setAttributesOfAllProperties(objectElement, attributeMap);
		
		this.aggregateObject = objectElement;
		this.objectList.add(this.aggregateObject);
	}
	
	public String toString(){
		// The object count includes the aggregate object, so a group holding two objects reports
		// 3.
		return "[objectGroup: groupPropertyName=" + this.groupPropertyName + "; groupPropertyDataValue=" + this.groupPropertyDataValue + "; # of objects: " + this.objectList.size() + "]"; 
	}
}
