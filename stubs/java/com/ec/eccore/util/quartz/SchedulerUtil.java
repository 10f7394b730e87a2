package com.ec.eccore.util.quartz;

import java.util.Date;

/**
 * Stand-in for the host framework's scheduler helper: the host's "now".
 */
public class SchedulerUtil {
    public static Date ECNowDate() {
        return new Date();
    }
}
