package com.ec.eccore.util.customise.model.ejb;

/**
 * Stand-in for one customise value of the host framework.
 */
public class CustomiseProperty {
    private final String value;

    public CustomiseProperty(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getValueString() {
        return value;
    }
}
