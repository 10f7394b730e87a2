package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.UserEvent;

import org.dom4j.Element;

/**
 * Stand-in for the host framework's resolver of screen action arguments: an arg's value is its
 * value attribute.
 */
public class XMLResolveArgs {
    public XMLResolveArgs() {
    }

    public Object resolveArgumentValue(Element arg, UserEvent userEvent) {
        return arg.attributeValue("value");
    }
}
