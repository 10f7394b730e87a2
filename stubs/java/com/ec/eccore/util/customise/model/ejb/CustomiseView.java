package com.ec.eccore.util.customise.model.ejb;

import javax.ejb.FinderException;

/**
 * Stand-in for the host framework's customisation view: reads the system property named by the
 * key, and a key with no setting is not found.
 */
public class CustomiseView {
    public CustomiseProperty getProperty(String key) throws FinderException {
        String value = System.getProperty(key);
        if (value == null) {
            throw new FinderException("No customise value for " + key);
        }
        return new CustomiseProperty(value);
    }
}
