package com.ec.eccore.util.date;

import java.util.Calendar;

/**
 * Stand-in for the host framework's date helper.
 */
public class DateHelper {
    public static Calendar getCalendarInstance() {
        return Calendar.getInstance();
    }
}
