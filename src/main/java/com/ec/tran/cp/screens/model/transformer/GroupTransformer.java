/*
 * Turns a data document into a grouped view with an aggregate row per group, using DataDocument to
 * read the settings and ObjectGroup to compute the results. The input is returned unchanged unless
 * the class declares both a label and a function. Otherwise the objects are split into groups,
 * each group is aggregated and copied into a new DataDocument, and a label column is added last.
 * Any failure is rethrown as TransformerException carrying the message.
 */
package com.ec.tran.cp.screens.model.transformer;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.tran.cp.screens.model.transformer.util.Utilities;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class GroupTransformer implements IDocumentTransformer {
    private Logger logger;
    
    public GroupTransformer() {
        this.logger = Logger.getLogger(GroupTransformer.class);
    }
    
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        try {
            this.logger.info("Running group transformation on data:\n" + Utilities.prettyPrint(data));
            String function = null;
            String label = null;
			DataDocument dataDocument = new DataDocument(data);
            
			function = dataDocument.getFunction();
			label = dataDocument.getLabel();

            if (label == null || function == null){
            	//without a function and a label there's no transformation
            	return data;
            }
            
            List<Element> groupAttributeList = dataDocument.getGroupPropertyList();
            List<Element> calcPropertyList = dataDocument.getCalcPropertyList();
            List<Element> objectList = dataDocument.getObjectList();
            
            // Only objects that Utilities.split places into a group reach the output, since the
            // new document starts with just the class element.
            List<ObjectGroup> objectGroupList = Utilities.split(groupAttributeList, objectList);
            for (ObjectGroup objectGroup : objectGroupList){
            	// Aggregation must come before add, because add copies the elements and later
            	// changes to the group would not be seen in the output.
            	objectGroup.aggregate(function, calcPropertyList);
            	dataDocument.add(objectGroup);
            }
            dataDocument.addAggregateLabelProperty(label);
            
            data = dataDocument;
            
            this.logger.info("Group translation performed successfully");
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Transformed data\n" + Utilities.prettyPrint(data));
            }
        } catch (Exception ex) {
            throw new TransformerException("Document transformation failed. " + ex.getMessage());
        }
        return data;
    }
}
