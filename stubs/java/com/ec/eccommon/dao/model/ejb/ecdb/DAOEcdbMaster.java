package com.ec.eccommon.dao.model.ejb.ecdb;

import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

/**
 * Stand-in for the host framework's data access master: the XPath of a data document's classes.
 */
public class DAOEcdbMaster {
    public static XPath dataClassXPath = DocumentHelper.createXPath("/data/class");
}
