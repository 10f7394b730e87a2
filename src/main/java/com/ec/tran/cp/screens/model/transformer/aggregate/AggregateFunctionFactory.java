/*
 * Picks an aggregate function from an operation name and its calc property element, through one
 * shared factory instance.
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class AggregateFunctionFactory {

	private static final AggregateFunctionFactory factory = new AggregateFunctionFactory();
	
	public static AggregateFunctionFactory self() {
		return factory;
	}
	
	/**
	 * Each call returns a new instance. "sum" gives the time summer only when the element's
	 * viewcolsumtype attribute is "time", and the numeric summer otherwise. Any other operation,
	 * including null, throws AggregateException.
	 */
	public IAggregateFunction get(String operation, Element calcProperty) throws AggregateException {
		if ("sum".equals(operation)) {
			Attribute viewcolsumtypeAttribute = calcProperty.attribute("viewcolsumtype");
			if(viewcolsumtypeAttribute != null && viewcolsumtypeAttribute.getText().equals("time")) {
				return new TimeSumAggregateFunction();
			} else {
				return new SumAggregateFunction();
			}
		} else if ("avg".equals(operation)) {
			return new AvgAggregateFunction();
		}
		throw new AggregateException("Unable to find aggregate function for operation " + operation);
	}
}
