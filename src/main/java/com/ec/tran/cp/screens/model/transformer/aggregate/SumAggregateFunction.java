/*
 * Sums numeric strings into a Double string. Every value is checked first, and any value that does
 * not parse makes the result an empty string.
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import java.util.List;

public class SumAggregateFunction extends AggregateFunction {

	public String calculate(List<String> valueList) {
		// Validation runs before summing so the parses in the summing pass cannot fail; ["1","x"]
		// logs "x" at debug level and returns "".
		if (!valueListIsValid(valueList))
			return "";
		return getStringValueFromValueList(valueList);
	}

	private String getStringValueFromValueList(List<String> valueList) {
		// An empty list gives "0.0"; ["1.5","2"] gives "3.5".
		if (valueList == null || valueList.size() == 0)
			return "0.0";

		Double result = null;
		if (!valueList.isEmpty()) {

			double d = 0.0;

			for (String value : valueList) {
				Double val = Double.parseDouble(value);
				d += val;
			}
			result = new Double(d);
		}
		return result.toString();
	}

	private boolean valueListIsValid(List<String> valueList) {
		for (String stringValue : valueList) {
			try {
				Double.parseDouble(stringValue);
			} catch (Exception e) {
				logger.debug("Could not calculate valuelist. The list contains illegal data: "
								+ stringValue);
				return false;
			}
		}
		return true;
	}

}
