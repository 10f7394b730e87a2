/*
 * Sums "h:m:s" strings in one TimeWrapper, carrying seconds into minutes and minutes into hours;
 * an empty list gives "00:00:00".
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import com.ec.tran.cp.screens.model.transformer.wrappers.TimeWrapper;

import java.util.List;

public class TimeSumAggregateFunction extends AggregateFunction {

	public String calculate(List<String> valueList) {
		TimeWrapper wrapper = new TimeWrapper();
		
		for (String time : valueList) {
			wrapper.addTime(time);
		}
		
		return wrapper.toString();
	}

}
