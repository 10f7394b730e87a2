/*
 * Builds a daily entitlement view. The storage class's data element is moved out of the input and
 * becomes the output root. One numeric column is added per distinct lifting account, and each
 * storage row receives each account's closing balance on the row's date. Class names come from
 * args and override the defaults, and the storage unit looked up for the navigator object becomes
 * the unit of the new columns. The input document is changed, because the storage data element is
 * detached from it.
 */
package com.ec.tran.cp.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.tran.co.screens.model.web.NominatedUnitTransformer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DailyEntitlementTransformer implements IDocumentTransformer {

    private Logger log = Logger.getLogger(DailyEntitlementTransformer.class);

    /**
     * Defaults for the class names; transform overwrites these fields from args, so an override
     * stays on this instance for later calls.
     */
    private String CLASS_STORAGE = "STOR_DAY_ENTITLEMENT";
    private String CLASS_LA = "LIFT_ACC_DAY_ENTITLEMENT";

    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

        // Dumps the whole input XML at debug level; a serialization failure is only printed and
        // does not stop the transform.
        if (log.isDebugEnabled()) {
            try {
                log.debug(XMLFormatHelper.toXml(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String storClass = (String) args.get("CLASS_STORAGE");
        if (storClass != null) CLASS_STORAGE = storClass;
        String laClass = (String) args.get("CLASS_LA");
        if (laClass != null) CLASS_LA = laClass;

        log.debug("storClass: " + storClass + ", laClass: " + laClass);

        Document dataOut = DocumentHelper.createDocument();

        Element liftAccData = null;
        Element storClassElement = null;
        // Scans every class under /entitlement/data, matching names case-insensitively. The
        // storage class supplies the output root and the lifting account class's parent is kept as
        // the source of balances.
        Iterator it = data.selectNodes("/entitlement/data/class").iterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();

            String className = element.attributeValue("name");
            if (className.equalsIgnoreCase(CLASS_STORAGE)) {
                storClassElement = element;

                Element dataEl = element.getParent();
                // The element is moved rather than copied. It must be detached first, because
                // dom4j rejects adding a node that still has a parent. A later match replaces the
                // root set by an earlier one.
                dataEl.detach();
                dataOut.setRootElement(dataEl);
            } else if (className.equalsIgnoreCase(CLASS_LA)) {
                // A later matching lifting account class replaces an earlier one.
                liftAccData = element.getParent();
            }
        }

        // get the nominated storage unit id

        String nomUnit = null;
        // Storage unit of the navigator object, set as dataunit on each added column; SQL and
        // naming failures become TransformerException.
        try {
            nomUnit = NominatedUnitTransformer.getStorageUnit(viewEvent
                    .getParameter("RetrieveArgs.nav.NAV_OBJECT_ID"));
        } catch (SQLException e) {
            throw new TransformerException("Error retreiving nominated unit", e);
        } catch (NamingException e) {
            throw new TransformerException("Error retreiving nominated unit", e);
        }

        // find all lifting accounts and create properties

        HashMap accounts = new HashMap();
        // Runs on the input after the detach, so objects under the storage data element no longer
        // match this path.
        it = data.selectNodes("/entitlement/data/object/property[@name='LIFTING_ACCOUNT_POPUP']")
                .iterator();
        int i = 0;
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String name = element.attributeValue("datavalue");

            // Each distinct account name gets a column in first-seen order. Accounts A, B, A yield
            // LA1 for A and LA2 for B, each added to the storage class as a read-only number
            // property labelled with the account name.
            if (!accounts.containsKey(name)) {
                i += 1;
                accounts.put(name, "LA" + i);

                Element la = storClassElement.addElement("property");
                la.addAttribute("name", "LA" + i);
                la.addAttribute("datatype", "NUMBER");
                la.addAttribute("viewlabel", name);
                la.addAttribute("vieweditable", "false");
                la.addAttribute("viewtype", "label");
                la.addAttribute("viewwidth", "70");
                la.addAttribute("viewformatmask", "#,###,##0");
                la.addAttribute("dataunit", nomUnit);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Returned Lifting Accounts:" + accounts.keySet());
        }
        // groups lifting transactions by date and adds the lifting account
        // transaction as properties
        it = dataOut.selectNodes("/data/object/property[@name='DAYTIME']").iterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String date = element.attributeValue("datavalue");
            Element storObj = element.getParent();

            // Matches any property of a lifting account object whose datavalue equals the row's
            // date, adding one column value for each matching property; the date is inserted
            // between quotes in the XPath.
            Iterator it2 = liftAccData.selectNodes("object/property[@datavalue='" + date + "']")
                    .iterator();
            while (it2.hasNext()) {
                Element prop = (Element) it2.next();

                Element obj = prop.getParent();
                // The account name maps back to its LAn column through the accounts map. The
                // closing balance becomes the column's datavalue, and a null balance gives the
                // string "null".
                String name = ((Element) obj
                        .selectSingleNode("property[@name='LIFTING_ACCOUNT_POPUP']"))
                        .attributeValue("datavalue");
                String balance = ((Element) obj.selectSingleNode("property[@name='CLOSING_BALANCE']"))
                        .attributeValue("datavalue");

                Element laProp = storObj.addElement("property");
                laProp.addAttribute("name", (String) accounts.get(name));
                laProp.addAttribute("datavalue", "" + balance);
                laProp.addAttribute("status", "unchanged");

            }
        }

        // The output holds only the storage data element, now extended with the account columns
        // and their values.
        return dataOut;
    }

}
