package com.ec.tran.to.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Turns duration properties masked as hh:mm into text, rewriting each stored day fraction as a
 * signed h:mm string with hours padded to two digits.
 */
public class PeriodToStringTransformer implements IDocumentTransformer {
	/**
	 * Creates a log4j instance.
	 */
	private static Logger log = Logger.getLogger(PeriodToStringTransformer.class);

	/**
	 * Names gathered here are kept across calls to transform, so each call converts object
	 * properties for every name collected so far. Calls on several threads may add and read it
	 * at once.
	 */
	protected static Set perioidProperties = ConcurrentHashMap.newKeySet();

	/**
	 * This will transform the data
	 *
	 * @param data
	 * 		The data document that will be transformed
	 * @param args
	 * 		The extra map of arguments provided to the transformer
	 * @throws TransformerException
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		try {
			Iterator it;
			Element propertyElm;

			// These properties are retyped as STRING so their new text values are not read back as
			// numbers.
			it = data.selectNodes("/data/class/property[@viewformatmask='hh:mm']").iterator();
			while (it.hasNext()) {
				propertyElm = (Element) it.next();
				perioidProperties.add(propertyElm.attributeValue("name"));
				propertyElm.addAttribute("datatype", "STRING");
				// Remove viewformatmask, and mark the property so that a save converts it back
				// even where this set is empty:
				propertyElm.addAttribute("viewformatmask", null);
				propertyElm.addAttribute("periodformat", "hh:mm");
				log.debug("Property: " + propertyElm.attributeValue("name"));
			}




			for (Iterator nameIt = perioidProperties.iterator(); nameIt.hasNext();) {
				String propertyName = (String) nameIt.next();

				it = data.selectNodes("/data/object/property[@name='" + propertyName + "']").iterator();
				while (it.hasNext()) {
					propertyElm = (Element) it.next();
					String dataValue = propertyElm.attributeValue("datavalue");
					if (dataValue != null && dataValue.length() > 0) {
						// The stored value is a fraction of a day, so 0.0625 gives 1.5 hours,
						// shown as "01:30".
						double period = Double.parseDouble(dataValue) * 24.0D;
						boolean isNegative = period < 0.0D;
						if (isNegative) {
							period = -period;
						}
						// The sign is removed first so the cast truncates toward zero on a
						// positive number.
						int hours = (int) period;
						int minutes = (int) Math.round((period - hours) * 60.0D);
						// Rounding can reach 60, as with 1.9999 hours, so a full hour is carried
						// over.
						if (minutes == 60) {
							hours++;
							minutes = 0;
						}
						String minutesString = String.valueOf(minutes);
						if (minutesString.length() < 2) {
							minutesString = "0" + minutesString;
						}
						String stringValue = hours + ":" + minutesString;
						int stringValueLen = stringValue.length();
						// Pads to five characters, turning "1:30" into "01:30". Hundred-hour
						// values are left longer.
						if (stringValueLen < 5)
							stringValue = "00000".substring(0, 5 - stringValueLen) + stringValue;

						// The sign goes in front after padding, so -0.0625 gives "-01:30".
						if (isNegative)
							stringValue = "-" + stringValue;
						propertyElm.addAttribute("datavalue", stringValue);
					}
				}
			}

		} catch (Exception e) {
			log.error("Got an error formatting durations: " + e.getMessage(), e);
			throw new TransformerException(e.getMessage());
		}

		return data;
	}

	public static Set getPerioidProperties() {
		return perioidProperties;
	}
}
