package com.ec.tran.cp.screens.model.transformer.util;

//TODO Alle konstanter som brukes flere steder kan legges til her
/**
 * Handles static constants used throughout transformer classes.
 * 
 */
public final class Constants {	

	public static final String AGGREGATE_LABEL_NAME = "AGGREGATE_LABEL"; 
	
	/**
	 * With generateId this gives "aggregate-" followed by a random UUID.
	 */
	public static final String AGGREGATE_ID_PREFIX = "aggregate-"; 
	
	/**
	 * This class holds constants only; instantiating it always fails.
	 */
	public Constants() throws InstantiationException {
	    // Being a checked exception, it forces any caller of new Constants() to handle the
	    // failure.
	    throw new InstantiationException("The constant class is a static class");
	} 
}
