package com.ec.eccore.controller.event;

/**
 * Stand-in for the host framework's answer to a business action: a status code and a text.
 */
public class UserEventResponse {
    private int statusCode;
    private String text;

    public UserEventResponse() {
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getText() {
        return text;
    }
}
