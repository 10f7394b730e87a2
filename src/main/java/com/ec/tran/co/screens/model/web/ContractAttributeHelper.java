package com.ec.tran.co.screens.model.web;

/**
 * Helper class for choosing the query file names and the class name of the 
 * contract attribute screenlets, depending on whether a dimension is given.
 */
public class ContractAttributeHelper {
	
	/**
	 * Returns dimensionSql when a dimension is given, otherwise nonDimensionSql. The remaining
	 * arguments do not affect the choice.
	 */
	public static String getContractAttrDimensionQueryFileName(String dimension, 
															   String dimensionSql, 
															   String nonDimensionSql, 
															   String NAV_DATE, String OBJECT_ID, String ACCESS_COLUMN, String OBJECT_EC_CODE) {
		
		return getQueryFileName(dimension, dimensionSql, nonDimensionSql);
	}
	
	public static String getContractAttrValuesDimensionQueryFileName(String dimension, 
																	 String dimensionSql, 
																	 String nonDimensionSql, 
																	 String OBJECT_ID, String OBJECT_EC_CODE, String ATTRIBUTE_NAME, 
																	 String ACCESS_COLUMN) {
		
		return getQueryFileName(dimension, dimensionSql, nonDimensionSql);
	}
	
	
	/**
	 * Null and "" both count as no dimension. A blank such as " " counts as a dimension.
	 */
	private static String getQueryFileName(String dimension, 
											String dimensionSql, 
											String nonDimensionSql) {
		//--------------------------------------------------------------------------
		// set the sql based on the type of dimension
		//--------------------------------------------------------------------------
		if(dimension!=null && !dimension.equals("")) 
			return dimensionSql;
		else 
			return nonDimensionSql;
	}
	
	/**
	 * Uses the same rule as getQueryFileName: CNTR_ATTR_DIMENSION for a non-empty dimension,
	 * otherwise CONTRACT_ATTRIBUTE.
	 */
	public String getContractClass(String dimension) {
		
		//--------------------------------------------------------------------------
		// set the class based on the dimension type
		//--------------------------------------------------------------------------		
		if(dimension!=null && !dimension.equals("")) 
			return "CNTR_ATTR_DIMENSION";
		else 
			return "CONTRACT_ATTRIBUTE";
	}
	
	
}
