/*
 * Converts hh:mm duration values in the request document into fractions of a day. The property
 * names come from the transformer and from class properties marked with periodformat hh:mm. For
 * each name, the class definition is retyped as NUMBER and every object value is rewritten in
 * place. A malformed value stops the conversion and is reported on the response.
 */
package com.ec.tran.to.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.tran.to.screens.model.web.PeriodToStringTransformer;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class StringToPeriodTransformAction extends AbstractBusinessAction {

	private static Logger log = Logger.getLogger(StringToPeriodTransformAction.class);

	/**
	 * return UserEventResponse
	 */
	@Override
	public Object execute(Connection connection)
			throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		Document data = userEvent.getDocument();
		try {
			// The names the transformer gathered, and those it marked in this document, which
			// still arrive after a restart or on another server.
			Set names = new HashSet(PeriodToStringTransformer.getPerioidProperties());
			for (Iterator it = data.selectNodes("/data/class/property[@periodformat='hh:mm']")
					.iterator(); it.hasNext();) {
				names.add(((Element) it.next()).attributeValue("name"));
			}
			for (Iterator nameIt = names.iterator(); nameIt.hasNext();) {
				String propertyName = (String) nameIt.next();
				for (Iterator it = data.selectNodes(
						"/data/class/property[@name='" + propertyName + "']")
						.iterator(); it.hasNext();) {
					Element propertyElm = (Element) it.next();
					propertyElm.addAttribute("datatype", "NUMBER");
				}

				for (Iterator it = data.selectNodes(
						"/data/object/property[@name='" + propertyName + "']")
						.iterator(); it.hasNext();) {
					Element propertyElm = (Element) it.next();
					String dataValue = propertyElm.attributeValue("datavalue");
					if (dataValue == null || dataValue.length() <= 0) {
						continue;
					}
					// The colon becomes a decimal point, and the fraction times 100 gives minutes.
					// So "2:30" becomes 2.30, that is 2 hours and about 30 minutes (floating
					// point), and 2/24 + 30/1440 ≈ 0.1042 days. "2:5" reads as 50 minutes. A
					// leading minus is stripped and reapplied, so "-1:15" gives about -0.0521.
					dataValue = dataValue.replace(':', '.');
					double tmp = Double.parseDouble(dataValue);
					boolean isNegative = tmp < 0;
					if (isNegative) {
					    tmp = - tmp;
					}
					int hours = (int) tmp;
					double minutes = (tmp - hours) * 100; 
					double duration = hours / 24.0 + (minutes / 60.0) / 24;
					if (isNegative) {
					    duration = - duration;
					}
					
					log.debug(propertyName + " : " + hours + " hrs, " + minutes + " min, " +
							duration + " days");
					propertyElm.addAttribute("datavalue", String.valueOf(duration));
				}
			}
		} catch (NumberFormatException e) {
			log.error("Number format is wrong: " + e.getMessage(), e);
			response.setStatusCode(2);
			response.setText(e.getMessage());
		}

		return response;
	}

}
