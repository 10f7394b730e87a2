package com.ec.frmw.report.screens.exception;

/**
 * Stand-in for the host framework's report failure.
 */
public class ReportException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
