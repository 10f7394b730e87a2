/*
 * toString yields name=value (type/subType), the text that ReportGenerator stores for a report.
 */
package com.ec.frmw.report.screens.model.ejb;

/**
 * Stand-in for the host framework's report parameter.
 */
public class ReportParameter {
    private final String name;
    private final String type;
    private final String subType;
    private final String value;

    public ReportParameter(String name, String type, String subType, String value) {
        this.name = name;
        this.type = type;
        this.subType = subType;
        this.value = value;
    }

    public String toString() {
        return name + "=" + value + " (" + type + "/" + subType + ")";
    }
}
