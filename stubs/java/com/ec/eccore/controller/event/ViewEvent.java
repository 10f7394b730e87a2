package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's view event: the parameters of a screen request.
 */
public class ViewEvent {
    private final Map<String, String> parameters = new HashMap<String, String>();

    public ViewEvent(Map<String, String> parameters) {
        this.parameters.putAll(parameters);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
