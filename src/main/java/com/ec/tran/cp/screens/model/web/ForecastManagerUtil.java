/*
 * Maps pairs of string flags for the forecast manager screen to class or storage keys, returning
 * null for any combination not listed.
 */
package com.ec.tran.cp.screens.model.web;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * ForecastManagerUtil
 *
 * Contains utility functions for various helper classes within ForecastManager screen
 */
public class ForecastManagerUtil {
    private static Logger log=Logger.getLogger(ForecastManagerUtil.class);
    private static Category cat=Category.getInstance(ForecastManagerUtil.class.getName());

    public ForecastManagerUtil() {
        super();
    }

    /**
     * Both arguments must be non-null, since equals is called on them. lifting_account true gives
     * CLASS_DAY and false gives CLASS_LA_DAY, with sub_daily N or empty counting as daily;
     * sub_daily Y turns these into CLASS_SUB_DAY and CLASS_LA_SUB_DAY. Any other lifting_account
     * value gives null.
     */
    public static String getClassCase(String sub_daily, String lifting_account) {
        cat.debug("getClassCase starting, sub_daily='" + sub_daily + "', lifting_account='" + lifting_account + "'");
        String retVal = null;
        if (lifting_account.equals("true") && (sub_daily.equals("N") || sub_daily.equals("")))
            retVal = "CLASS_DAY";
        else if (lifting_account.equals("true") && sub_daily.equals("Y"))
            retVal = "CLASS_SUB_DAY";
        else if (lifting_account.equals("false") && (sub_daily.equals("N") || sub_daily.equals("")))
            retVal = "CLASS_LA_DAY";
        else if (lifting_account.equals("false") && sub_daily.equals("Y"))
            retVal = "CLASS_LA_SUB_DAY";
        cat.debug("Found class case to be '" + retVal + "'");
        return retVal;
    }

    /**
     * Only original false yields a key: forecast true gives CLASS_ACTUAL, forecast false gives
     * CLASS_FORECAST, and original true gives null.
     */
    public static String getClassForecast(String original, String forecast) {
        cat.debug("getClassForecast starting, original='" + original + "', forecast='" + forecast + "'");
        String retVal = null;
        if (forecast.equals("true") && original.equals("false"))
            retVal = "CLASS_ACTUAL";
        else if (forecast.equals("false") && original.equals("false"))
            retVal = "CLASS_FORECAST";
        cat.debug("Found class case to be '" + retVal + "'");
        return retVal;
    }

    /**
     * Same pattern for storage: originalStorage must be false, and forecastStorage true or false
     * picks STORAGE_ACTUAL or STORAGE_FORECAST.
     */
    public static String getStorage(String originalStorage, String forecastStorage) {
        cat.debug("getStorage starting, originalStorage='" + originalStorage + "', forecastStorage='" + forecastStorage + "'");
        String retVal = null;
        if (originalStorage.equals("false") && forecastStorage.equals("true"))
            retVal = "STORAGE_ACTUAL";
        else if (originalStorage.equals("false") && forecastStorage.equals("false"))
            retVal = "STORAGE_FORECAST";
        cat.debug("Found class case to be '" + retVal + "'");
        return retVal;
    }
}
