/*
 * Fills in screen default values in place: for every property element under each /data/object, a
 * non-empty "DefaultValues.<property name>" argument replaces its datavalue attribute. The first
 * /data/class element names the class. When OBJECT_ID is empty and the class is
 * FCST_DP_DAY_STATUS, the delivery point id is first copied into the OBJECT_ID default, so that
 * later loop picks it up. Any exception, including a missing class element or missing argument, is
 * rethrown as TransformerException.
 */
package com.ec.tran.fc.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ForecastDefaultValuesTransformer implements IDocumentTransformer
{
  private static Logger log = Logger.getLogger(ForecastDefaultValuesTransformer.class.getName());

  public Document transform(Document data, Map args, ViewEvent viewEvent)
    throws TransformerException
  {
    log.info("ForecastDefaultValuesTransformer transform started");

    boolean isDebugEnabled = log.isDebugEnabled();

    if (isDebugEnabled) {
      // Dumps every argument at debug level, so the defaults actually offered can be checked
      // against the property names.
      Iterator keyIt = args.keySet().iterator();
      while (keyIt.hasNext()) {
        String key = (String)keyIt.next();
        log.debug("Found arg '" + key + "' value '" + args.get(key) + "'");
      }
    }

    try
    {
      int numChanged = 0;

      List classes = data.selectNodes("/data/class");
      // Only the first class element is read; with none, next() throws and the catch below wraps
      // it.
      String className = ((Element)classes.iterator().next()).attributeValue("name");
      if (isDebugEnabled) {
        log.debug("found class: " + className);
      }

      // Both arguments must be present, since toString() on a missing one throws.
      String objectId = args.get("DefaultValues.OBJECT_ID").toString();
      String deliveryPointId = args.get("DefaultValues.DELIVERY_POINT_ID").toString();

      // Example: OBJECT_ID "", DELIVERY_POINT_ID "DP1" and class "fcst_dp_day_status" (case is
      // ignored) make OBJECT_ID take "DP1".
      if ((objectId.length() == 0) && (deliveryPointId.length() > 0) && (className.equalsIgnoreCase("FCST_DP_DAY_STATUS")))
      {
        objectId = deliveryPointId;
        // Writing back into args is what lets the property loop give an OBJECT_ID property the
        // delivery point value.
        args.put("DefaultValues.OBJECT_ID", deliveryPointId);
        if (isDebugEnabled) {
          log.debug("setting DefaultValues.OBJECT_ID = DefaultValues.DELIVERY_POINT_ID (" + deliveryPointId + ")");
        }
      }

      List objects = data.selectNodes("/data/object");

      Iterator objectIt = objects.iterator();
      while (objectIt.hasNext()) {
        Element objectElement = (Element)objectIt.next();
        if (isDebugEnabled) {
          log.debug("found object: " + objectElement.attributeValue("name"));
        }

        List propList = objectElement.selectNodes("property");
        Iterator propIt = propList.iterator();
        while (propIt.hasNext()) {
          Element propElement = (Element)propIt.next();
          String propName = propElement.attributeValue("name");
          if (isDebugEnabled) {
            log.debug("Found property with name = '" + propName + "'");
          }

          Object defValueObj = args.get("DefaultValues." + propName);
          String defValue = defValueObj == null ? null : defValueObj.toString();
          // A null or empty default leaves the property's existing datavalue untouched.
          if ((defValue != null) && (defValue.length() > 0)) {
            propElement.addAttribute("datavalue", defValue);
            if (isDebugEnabled) {
              log.debug("Overwrote datavalue for property '" + propName + "' with value '" + defValue + "'");
            }
            numChanged++;
          }
        }
      }

      log.info("ForecastDefaultValuesTransformer transform completed, " + numChanged + " elements changed.");
    }
    catch (Exception ex)
    {
      throw new TransformerException("AddDefaultValuesTransformer transform failed, exception message is " + ex.getMessage(), ex);
    }

    // Returns the same document that was passed in, now modified.
    return data;
  }
}
