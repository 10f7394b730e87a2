/*
 * Contract for reducing a list of string values to one string result.
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import java.util.List;

public interface IAggregateFunction {

	public String calculate(List<String> valueList);
	
}
