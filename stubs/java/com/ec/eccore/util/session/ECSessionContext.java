package com.ec.eccore.util.session;

/**
 * Stand-in for the host framework's session context: the system name is the setting ec.system.
 */
public class ECSessionContext {
    public static String getSystemName() {
        return System.getProperty("ec.system", "EC");
    }
}
