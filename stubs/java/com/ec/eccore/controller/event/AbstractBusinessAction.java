package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Stand-in for the host framework's base business action: keeps the user event and the screen
 * arguments (the action element of the screen configuration).
 */
public abstract class AbstractBusinessAction implements BusinessAction {
    protected Logger log = Logger.getLogger(getClass());
    protected Category cat = log;
    protected UserEvent userEvent;
    protected Element screenArgXML;

    public AbstractBusinessAction() {
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.userEvent = userEvent;
    }

    public void setScreenArgXML(Element screenArgXML) {
        this.screenArgXML = screenArgXML;
    }
}
