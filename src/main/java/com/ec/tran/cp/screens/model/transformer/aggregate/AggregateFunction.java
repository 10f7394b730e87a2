/*
 * Base for aggregate functions that gives each subclass a log4j logger named after ObjectGroup.
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

import com.ec.tran.cp.screens.model.transformer.ObjectGroup;

import org.apache.log4j.Logger;

public abstract class AggregateFunction implements IAggregateFunction {
	protected Logger logger = Logger.getLogger(ObjectGroup.class);
}
