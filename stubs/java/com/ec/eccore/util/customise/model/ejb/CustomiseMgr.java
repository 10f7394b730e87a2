package com.ec.eccore.util.customise.model.ejb;

import javax.naming.NamingException;

/**
 * Stand-in for the host framework's customisation manager. The customise values are settings:
 * system properties named by the key.
 */
public class CustomiseMgr {
    public static CustomiseView getCustomiseView() throws NamingException {
        return new CustomiseView();
    }
}
