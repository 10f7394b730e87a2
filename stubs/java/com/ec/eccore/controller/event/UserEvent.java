package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

/**
 * Stand-in for the host framework's user event: the document a screen saves, its parameters and
 * the user's access level.
 */
public class UserEvent {
    private final Map<String, String> parameters = new HashMap<String, String>();
    private Document document;
    private Integer accessLevel;

    public UserEvent(Document document, Map<String, String> parameters, Integer accessLevel) {
        this.document = document;
        this.parameters.putAll(parameters);
        this.accessLevel = accessLevel;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map getParmeters() {
        return parameters;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }
}
