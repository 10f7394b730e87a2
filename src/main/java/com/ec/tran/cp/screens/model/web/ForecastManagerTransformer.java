/*
 * Builds a comparison document from a /compare document holding two forecasts. If the first data
 * element's class matches CLASS_FORECAST1, that data element is moved into a new document. The
 * other forecast's attribute properties become read-only _COMPARE columns on that class. Each
 * forecast 1 object gets _COMPARE values from the forecast 2 object with the same PARCEL_NO, and
 * changed values are flagged showStopper with text from getVerificationText. Forecast 2 parcels
 * with no forecast 1 match are then moved in as forecast 1 objects with blanked attributes.
 */
package com.ec.tran.cp.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.tran.co.screens.model.web.NominatedUnitTransformer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ForecastManagerTransformer implements IDocumentTransformer
{
  private static Logger log=Logger.getLogger(ForecastManagerTransformer.class);

  /**
   * Class names of the two forecasts. transform replaces each only when its argument is present,
   * so a value from an earlier call on the same instance stays in force, and each is null until
   * first supplied.
   */
  private String CLASS_FORECAST1 = null;
  private String CLASS_FORECAST2 = null;

  public Document transform(Document data, Map args, ViewEvent viewEvent ) throws TransformerException {
    if (log.isDebugEnabled()) {
      try {
        log.debug(XMLFormatHelper.toXml(data));
      } catch(IOException e) {
        e.printStackTrace();
      }
    }

    String forecast1Class = (String) args.get("CLASS_FORECAST1");
    if (forecast1Class != null) {
      CLASS_FORECAST1 = forecast1Class;
    }
    String forecast2Class = (String) args.get("CLASS_FORECAST2");
    if (forecast2Class != null) {
      CLASS_FORECAST2 = forecast2Class;
    }

    log.debug("forecast1Class: " + forecast1Class + ", forecast2Class: " + forecast2Class);

    Document dataOut = DocumentHelper.createDocument();
    Element forecast1ClassElement = null;

    // add the class data from CLASS_FORECAST1 to new document
    Iterator it = data.selectNodes("/compare/data/class").iterator();
    // Only the first class element is checked. If its name, compared ignoring case, is not
    // CLASS_FORECAST1, nothing is moved and forecast1ClassElement stays null; a null field also
    // fails the check, since equalsIgnoreCase(null) is false.
    if (it.hasNext()) {
      Element element = (Element) it.next();
      String className = element.attributeValue("name");
      if (className.equalsIgnoreCase(CLASS_FORECAST1)) {
        forecast1ClassElement = element;
        // The whole parent data element, objects included, becomes dataOut's root. After the
        // detach, paths under /compare in data reach only the data elements left behind.
        Element dataEl = element.getParent();
        dataEl.detach();
        dataOut.add(dataEl);
      }
    }
    String nomUnit = null;
    try {
      // Failures here abort the whole transform, unlike the verification text lookups further
      // down.
      nomUnit = NominatedUnitTransformer.getStorageUnit(viewEvent.getParameter("RetrieveArgs.fcst_list.STORAGE_ID"));
    } catch (SQLException e) {
      throw new TransformerException("Error retreiving nominated unit", e);
    } catch (NamingException e) {
      throw new TransformerException("Error retreiving nominated unit", e);
    }

    // This reads the class elements still left in data, so it picks up forecast 2's attribute
    // definitions.
    List list = data.selectNodes("/compare/data/class/property" +
        "[ends-with(@name, '_ATT') or ends-with(@name, '_ATT_POPUP')]");
    Element element = null;
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      element = (Element) iter.next();
      // For example, a forecast 2 property QTY_ATT of datatype NUMBER gives QTY_ATT_COMPARE with
      // dataunit set to the nominated unit; other datatypes get an empty unit.
      Element newElement = (Element) element.clone();
      newElement.addAttribute("name", element.attributeValue("name") + "_COMPARE");
      newElement.addAttribute("viewlabel", element.attributeValue("viewlabel"));
      newElement.addAttribute("vieweditable", "false");
      newElement.addAttribute("dataunit", element.attributeValue("datatype").equals("NUMBER") ? nomUnit:"");
      // This tests the CLASS_FORECAST2 field, so a class remembered from an earlier call counts.
      newElement.addAttribute("viewlabelhead", "FCST_MAN_NOM_SCHED_ACT".equals(CLASS_FORECAST2)?
    		  "Original Cargo Info" : "Original Forecast Cargo Info");
      forecast1ClassElement.add(newElement);
    }
    // set "New Cargo Info" as view label head for the forecast 1 attributes
    list = forecast1ClassElement.selectNodes("property"
        + "[ends-with(@name, '_ATT') or ends-with(@name, '_ATT_POPUP')]");
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      element = (Element) iter.next();
      element.addAttribute("viewlabelhead", "New Cargo Info");
      element.addAttribute("dataunit", element.attributeValue("datatype").equals("NUMBER") ? nomUnit:"");
      element.addAttribute("vieweditable", "false");
    }

    // Objects come from dataOut, so each is a forecast 1 object; objects without a PARCEL_NO
    // property are left untouched.
    List objects = dataOut.selectNodes("/data/object");
    for (it = objects.iterator(); it.hasNext();) {
      element = (Element) it.next();
      Element parcelNoPropertyElement = (Element) element.selectSingleNode("property[@name='PARCEL_NO']");
      if (parcelNoPropertyElement != null) {
        String parcelNo = parcelNoPropertyElement.attributeValue("datavalue");
        Element originalParcelNoElement = (Element) data.selectSingleNode(
            "/compare/data/object[@name='" + CLASS_FORECAST2
            + "']/property[@name='PARCEL_NO' and @datavalue='" + parcelNo + "']");
        if (originalParcelNoElement != null) {
          // ok we have original data
          Element originalParent = originalParcelNoElement.getParent();
          if (originalParent != null) {
            Element parent = parcelNoPropertyElement.getParent();
            // This uses contains rather than ends-with, so every property with _ATT anywhere in
            // its name is compared.
            for (Iterator iter = originalParcelNoElement.getParent().selectNodes(
                "property[contains(@name,'_ATT')]").iterator(); iter.hasNext();)
            {
              Element sourceElement = (Element) iter.next();
              if (sourceElement != null) {
                // This looks up the forecast 1 property of the same name. The _COMPARE sibling
                // added next has a different name, so the lookup at source finds the same element.
                Element newSource = (Element)parent.selectSingleNode("property[@name='" + sourceElement.attributeValue("name") + "']");
                Element newProperty = parent.addElement("property");
                newProperty.addAttribute("name", sourceElement.attributeValue("name")+ "_COMPARE");
                newProperty.addAttribute("datavalue", sourceElement.attributeValue("datavalue"));
                newProperty.addAttribute("datadaytime", sourceElement.attributeValue("datadaytime"));

                Element source= (Element)parent.selectSingleNode("property[@name='" + sourceElement.attributeValue("name") + "']");
                // A forecast 1 object without this property has no new value to compare.
                String newValue = source == null ? null : source.attributeValue("datavalue");
                String originalValue = sourceElement.attributeValue("datavalue");
                // Values are compared ignoring case, and only when both exist. 100 against 120
                // flags the forecast 1 property, ABC against abc does not, and a missing value on
                // either side flags nothing.
                if ( newValue!=null&&originalValue!=null&&!newValue.equalsIgnoreCase(originalValue)){
                	String attributeName = sourceElement.attributeValue("name");
                	if ( newSource!=null && attributeName!=null){
                		newSource.addAttribute("verificationStatus", "showStopper");
                    	// A failed text lookup is printed and skipped, which leaves the property
                    	// flagged without verificationText.
                    	try {
        					newSource.addAttribute("verificationText", getVerificationText(attributeName));
        				} catch (SQLException e) {
        					e.printStackTrace();
        				} catch (NamingException e) {
        					e.printStackTrace();
        				}
                	}

                }


                // The _COMPARE property is marked unchanged whether the values differ or not; only
                // the forecast 1 property carries the flag.
                newProperty.addAttribute("status", "unchanged");
              }
            }
          }
        } else {
          // parcel has no original data
          Element parent = parcelNoPropertyElement.getParent();
          // With no forecast 2 match, each attribute still gets a _COMPARE partner, but with an
          // empty value.
          list = parent.selectNodes("property" +
              "[ends-with(@name, '_ATT') or ends-with(@name, '_ATT_POPUP')]");
          element = null;
          for (Iterator iter = list.iterator(); iter.hasNext();) {
            element = (Element) iter.next();
            Element newProperty = parent.addElement("property");
            newProperty.addAttribute("name", element.attributeValue("name")+ "_COMPARE");
            newProperty.addAttribute("datavalue", "");
            newProperty.addAttribute("datadaytime", element.attributeValue("datadaytime"));
            newProperty.addAttribute("status", "unchanged");
          }
        }
      }
    }

    /***** check parcels for insertion *****/
    List objectListForeCast2 =data.selectNodes("/compare/data/object");
    // This list is read before the loop below adds objects to dataOut. Its first entry is the
    // sample whose class name, forecast code and forecast id are copied onto inserted parcels.
    List<Node> objectListForeCast1 = dataOut.selectNodes("/data/object");

    // The insertion pass runs whenever forecast 2 has objects, so an unmatched forecast 2 parcel
    // is added even when the two forecasts have the same number of objects.
    if(!objectListForeCast2.isEmpty()){
    	for (Iterator iter = objectListForeCast2.iterator(); iter .hasNext();) {
    		Element extraElement = (Element) iter.next();
    		Element parcelNoForecast2 = (Element)extraElement.selectSingleNode("property[@name='PARCEL_NO']");
    		String parcelNo = parcelNoForecast2.attributeValue("datavalue");

    		// This is checked live against dataOut. A parcel moved in earlier in this loop
    		// therefore counts as a match whenever its copied class name equals CLASS_FORECAST1.
    		Element parcelNoForecast1 =(Element)dataOut.selectSingleNode(
                      "/data/object[@name='" + CLASS_FORECAST1
                      + "']/property[@name='PARCEL_NO' and @datavalue='" + parcelNo + "']");

    		// A parcel already in forecast 1 is skipped. With no forecast 1 objects there is no
    		// sample to copy, so nothing is inserted.
    		if( parcelNoForecast1!=null ||objectListForeCast1.isEmpty()){
    			continue;
           }
    		Element sampleObject =(Element)objectListForeCast1.get(0);

    		// set name like sample object
    		String className = sampleObject.attributeValue("name");
    		extraElement.addAttribute("name", className);
    		// set parcel info like for sample object
    		Element toUpdateForecastCode =(Element)extraElement.selectSingleNode("property[@name='FORECAST_CODE']");
    		if(toUpdateForecastCode==null){
    			toUpdateForecastCode = extraElement.addElement("property");
    			toUpdateForecastCode.addAttribute("name", "FORECAST_CODE");
    			// The parcel's own PARCEL_NO property gives the datadaytime.
    			toUpdateForecastCode.addAttribute("datadaytime", parcelNoForecast2.attributeValue("datadaytime"));
    			toUpdateForecastCode.addAttribute("status", "unchanged");
    		}
    		Element forecastCode =(Element)sampleObject.selectSingleNode("property[@name='FORECAST_CODE']");
    		toUpdateForecastCode.addAttribute("datavalue", forecastCode.attributeValue("datavalue"));

    		String foreCastId= "";
    		Element toUpdateForecastId =(Element)extraElement.selectSingleNode("property[@name='FORECAST_ID']");
    		if(toUpdateForecastId==null){
    			toUpdateForecastId = extraElement.addElement("property");
    			toUpdateForecastId.addAttribute("name", "FORECAST_ID");
    			toUpdateForecastId.addAttribute("datadaytime", parcelNoForecast2.attributeValue("datadaytime"));
    			toUpdateForecastId.addAttribute("status", "unchanged");
    		}
    		Element forecastId =(Element)sampleObject.selectSingleNode("property[@name='FORECAST_ID']");
    		// The parcel moves into forecast 1, so its id takes forecast 1's id as well.
    		foreCastId= forecastId.attributeValue("datavalue");
    		toUpdateForecastId.addAttribute("datavalue", foreCastId);

    		// copy "_ATT" values into "_COMPARE" properties, clear the originals and flag them
            for (Iterator iter2 = extraElement.selectNodes("property[contains(@name,'_ATT')]").iterator(); iter2 .hasNext();) {
        		Element originalParcelAtt = (Element) iter2.next();
        		Element newProperty = extraElement.addElement("property");
        		newProperty.addAttribute("name", originalParcelAtt.attributeValue("name")+ "_COMPARE");
        		newProperty.addAttribute("datavalue", originalParcelAtt.attributeValue("datavalue"));
        		newProperty.addAttribute("datadaytime", originalParcelAtt.attributeValue("datadaytime"));
        		newProperty.addAttribute("status", "unchanged");

        		// In dom4j a null value removes the datavalue attribute rather than storing an
        		// empty string.
        		originalParcelAtt.addAttribute("datavalue", null);
        		originalParcelAtt.addAttribute("verificationStatus", "showStopper");

        		String attributeName =originalParcelAtt.attributeValue("name");
        		try {
					originalParcelAtt.addAttribute("verificationText", getVerificationText(attributeName));
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (NamingException e) {
					e.printStackTrace();
				}

        	}

    		Element idElement = (Element) extraElement.selectSingleNode("id");
    		String idValue = idElement.getText();
    		// The id is dollar-separated. For example, X$F2$17 with forecast 1 id F1 and parcel 17
    		// becomes X$F1$17, and tokens after the first are replaced.
    		StringTokenizer t = new StringTokenizer(idValue, "$");
    		// first value doesn't matter.
    		String idToUpdate = t.nextToken() + "$" + foreCastId + "$" + parcelNo;
    		idElement.setText(idToUpdate);

    		// The detach must come first, because dom4j will not add a node that still has a
    		// parent.
    		extraElement.detach();
    		dataOut.getRootElement().add(extraElement);
    	}
    }

    return dataOut;
  }

  /**
   * Runs the database function with the attribute name bound and returns the first column of the
   * first row, or null when no row comes back. SQL errors are logged and rethrown, and the
   * connection, statement and result set are released in every case.
   */
  public static String getVerificationText(String attName) throws SQLException, NamingException {
	    String sql = "select ue_Stor_Fcst_Lift_Nom.getVerificationText(?) from dual";
	    String msg = null;
	    PreparedStatement pstmt = null;
	    Connection conn = null;
	    ResultSet rs = null;

	    try {
	      if (log.isDebugEnabled()) {
	        log.debug("sql: " + sql + ", attName: " + attName);
	      }
	      conn = ConnectionFactory.getConnection();
	      pstmt = conn.prepareStatement(sql);
	      pstmt.setString(1, attName);

	      rs = pstmt.executeQuery();
	      if (rs.next()) {
	        msg = rs.getString(1);
	      }
	    } catch(SQLException e) {
	      log.error("sql failed: " + sql, e);
	      throw e;
	    } catch(NamingException e) {
	      throw e;
	    } finally {
	      ConnectionFactory.cleanUp(conn, pstmt, rs);
	    }
	    return msg;
	  }
}
