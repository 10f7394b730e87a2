/*
 * Averages numeric strings and returns null for an empty list.
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import java.util.List;

public class AvgAggregateFunction extends AggregateFunction {

	@Override
	public String calculate(List<String> valueList) {
		Double result = new Double(0);
		
		if (valueList.size() == 0) 
			return null;
		
		// calculate sum
		for (String value : valueList) {
			// Empty strings add nothing but still count in the divisor: ["4","","2"] gives 6/3 =
			// 2.0.
			if (!"".equals(value)) {
				Double val = Double.parseDouble(value);
				result += val;
			}
		}
		
		// divide by size
		result = result / valueList.size();
		
		return result.toString();
	}

}
