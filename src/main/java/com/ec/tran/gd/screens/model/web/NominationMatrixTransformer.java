/*
 * Pivots a flat list of nomination records in a dom4j document into a matrix document for a grid.
 * The result has one row object per date, or per key combination, and one quantity column per
 * nomination point or per day. transform reads the class name, quantity field and alignment from
 * the argument map and walks every /data/object once to fill three sorted maps: row key to a set
 * of Nomination cells, padded sort key to a NominationDefinition column, and row key to its
 * display labels. It then writes a class element describing the columns and one object element per
 * row. Nomination and NominationDefinition hold one cell and one column, and NominationComparator
 * orders the cells inside each row.
 */
package com.ec.tran.gd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class NominationMatrixTransformer implements IDocumentTransformer
{
	/**
	 * Debug output is guarded by isDebugEnabled, so row keys and the serialized result are only
	 * built when debug logging is on.
	 */
	private Logger log = Logger.getLogger(NominationMatrixTransformer.class); 
	
	
	/**
	 * Compiled once and shared by all calls; the class element's property children supply the
	 * column metadata copied into the output.
	 */
	private static final XPath classXPath    = DocumentHelper.createXPath( "/data/class" );
    /**
     * Selects every object element in document order, and that order decides grouping, because
     * each record is compared only with the one before it.
     */
    private static final XPath objectXPath  = DocumentHelper.createXPath( "/data/object" );
	  
	/**
	 * Constructor
	 */
	public NominationMatrixTransformer()
	{

	}

   
    /* (non-Javadoc)
	 * @see com.ec.eccore.util.transform.IDocumentTransformer#transform(org.dom4j.Document, java.util.Map, com.ec.eccore.controller.event.ViewEvent)
	 */
    public Document transform( Document data, Map args, ViewEvent viewEvent )
    {
    	// Empty strings mean "not given"; if CLASS or QTY stays empty the method skips all work
    	// and returns a bare data element.
    	String qtyFieldName = "";
    	String dataClassName = "";
    	String alignment = ""; //DAYTIME_ROW, NOMPNT_ROW
    	
    	if (args.containsKey("CLASS")) {
    		dataClassName = (String)args.get("CLASS");
    	}
    	
    	if (args.containsKey("QTY")) {
    		qtyFieldName = (String)args.get("QTY");
    	}
    	
    	if (args.containsKey("alignment")) {
    		alignment = (String)args.get("alignment");
    	}
    	
    	// An absent alignment key leaves the value empty, which matches neither branch below; such
    	// a call yields a class element with no properties and no objects.
    	if (alignment == null)
    		alignment = "DAYTIME_ROW";
    	
    	if (!"".equals(dataClassName) && !"".equals(qtyFieldName))
    	{
    		Document newData = DocumentHelper.createDocument();
    	
    		Element root  = newData.addElement( "data" );
	    	// Points at the set for the current row key; it is replaced whenever the key changes
	    	// and filled by each following record until then.
	    	SortedSet<Nomination> setNominations = null;
	    	// TreeMap keyed by the row key text, so output rows come out in string order of the
	    	// date or joined key, not in input order.
	    	SortedMap<String,Set<Nomination>> mapNominations = new TreeMap<String,Set<Nomination>>();
	    	// Iteration order of this map is the left-to-right order of the quantity columns, both
	    	// in the class element and for the empty filler cells added to each row.
	    	SortedMap<String,NominationDefinition> mapNomDef = new TreeMap<String,NominationDefinition>();
	    	// Only filled in NOMPNT_ROW mode; for DAYTIME_ROW it stays empty and the later lookup
	    	// gives null, which that branch never reads.
	    	Map<String,List<String>> mapKeyLabels = new TreeMap<String,List<String>>();
	    	
	    	Element eleProp = null;
	    	
	    	//data rows	    	
	    	Iterator itObj = objectXPath.selectNodes(data).iterator();
	    	Element eleClass = (Element)classXPath.selectSingleNode(data);
	    	
	    	// Used when the helper throws; a key may name several properties joined by colons,
	    	// such as A:B, and it is split again at each later step so the parts stay aligned by
	    	// position.
	    	String uniqueKey = "OBJECT_ID";
	    	
			try {
				// The result is only used in NOMPNT_ROW mode, where it is split on colons into the
				// properties that identify a row.
				uniqueKey = NominationHelper.getTrendingUniqueKey(dataClassName);
			} catch (Exception e) {	
				e.printStackTrace();
			}
	    	
	    	// Daytime rows: one output row per DAYTIME value, with one column per OBJECT_ID.
	    	if (alignment.equals("DAYTIME_ROW")) {
	    	
		    	String tmpDate = "";
		    	String prevDate = "";
		    	
		    	while (itObj.hasNext())
		    	{
		    		// Each object must carry DAYTIME, SORT_ORDER, NOMINATION_SEQ, OBJECT_ID,
		    		// OBJECT_ID_POPUP and the quantity property; selectSingleNode returns null for
		    		// a missing one and the following valueOf call throws.
		    		Element eleObj = (Element)itObj.next();
		    		Nomination nom = new Nomination();
		    		
		    		//add record with unique daytime
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='DAYTIME']");
		    		// Grouping compares only with the previous record, case-insensitively, so the
		    		// records of one date must be contiguous. If a date reappears after another
		    		// date, a new set replaces the earlier one under the same key and those cells
		    		// are lost.
		    		tmpDate = eleProp.valueOf("@datavalue");
		    		
		    		if (!tmpDate.equalsIgnoreCase(prevDate))
		    		{
		    			if (log.isDebugEnabled()) {
		    				log.debug("Adding date = " + tmpDate + " to rows");
		    			}
		    			prevDate = tmpDate;
		    			// The set orders by sort order, then by column name. Only a second
		    			// nomination for the same column with the same sort order is not added.
		    			setNominations = new TreeSet<Nomination>(new NominationComparator());
		    			mapNominations.put(tmpDate, setNominations);
		    		}
		    		
		    		//Collect nomination data to the set		
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='" + qtyFieldName + "']");
		    		String value = eleProp.valueOf("@datavalue");
		    		nom.setQty(value);
		    		
		    		
		    		value = eleProp.valueOf("@verificationStatus");
		    		nom.setVerificationStatus(value);

		    		value = eleProp.valueOf("@verificationText");
		    		nom.setVerificationText(value);
		    		
		    		value = eleProp.valueOf("@vieweditable");
		    		nom.setViewEditable(value);
		    		
		    		//sort order
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='SORT_ORDER']");
		    		value = eleProp.valueOf("@datavalue");
		    		
		    		int sortOrder = 999999999; //make sure that we have sort order by insertion date
		    		
		    		// A non-numeric value makes the Integer constructor throw, and nothing here
		    		// catches it. An empty value keeps 999999999, which puts the cell after every
		    		// numbered one, sorted by column name.
		    		if (value != null && value.length() > 0) 
		    			sortOrder = new Integer(value).intValue();
		    		
		    		nom.setSortOrder(sortOrder);
		    		
		    		//nomination id
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='NOMINATION_SEQ']");
		    		value = eleProp.valueOf("@datavalue");
		    		nom.setSeqNo(value);
		    		
		    		//nomination point name - since transformer to nompnt_rows this name
		    		//will be used for insertion under appropriate date
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='OBJECT_ID']");
		    		// The OBJECT_ID value becomes the column suffix: quantity field QTY and object
		    		// P7 give the output column QTY_P7.
		    		String objectId = eleProp.valueOf("@datavalue");
		    		nom.setColName(objectId);
		    		
		    		
		    		// Audit values are read from attributes of the object element itself, not from
		    		// properties, and are copied onto the cell unchanged.
		    		String lastUpdatedBy = eleObj.valueOf("@datalastupdatedby");
					nom.setLastUpdatedBy(lastUpdatedBy);

					String recordstatus = eleObj.valueOf("@datarecordstatus");
					nom.setRecordStatus(recordstatus);

					String createdBy = eleObj.valueOf("@datacreatedby");
					nom.setCreatedBy(createdBy);

					String createdDate = eleObj.valueOf("@datacreateddate");
					nom.setCreatedDate(createdDate);

					String revNo = eleObj.valueOf("@datarevno");
					nom.setRevNo(revNo);

					String revText = eleObj.valueOf("@datarevtext");
					nom.setRevText(revText);

					String revEvent = eleObj.valueOf("@datarevevent");
					nom.setRevEvent(revEvent);
					
		    		//create definition for only unique nom pnt (column) - property value set at the later stage
		    		//for the given time interval
		    		if (!mapNomDef.containsKey(qtyFieldName + "_" + objectId))
		    		{
		    			// Definitions are keyed by sort order: order 5 becomes 000000005, which
		    			// TreeMap places before 000000012, and a missing order becomes 999999999
		    			// followed by the popup label, so unordered columns follow the numbered
		    			// ones by label. A later record with the same key overwrites the earlier
		    			// definition.
		    			NominationDefinition nomDef = new NominationDefinition();
		    			//take qty datatype DOUBLE/STRING
		    			eleProp = (Element)eleClass.selectSingleNode("property[@name='" + qtyFieldName + "']");
		    			
		    			nomDef.setDataRequired(eleProp.valueOf("@datarequired"));
		    			nomDef.setDataType(eleProp.valueOf("@datatype"));
		    			nomDef.setDataUnit(eleProp.valueOf("@dataunit"));
		    			nomDef.setColName(objectId);
		    			nomDef.setSortOrder(sortOrder);
		    			nomDef.setViewFormatmask(eleProp.valueOf("@viewformatmask"));
		    			
		    			String popupName = "OBJECT_ID_POPUP";
		    			nomDef.setViewLabel(eleObj.selectSingleNode("property[@name='" + popupName + "']").valueOf("@datavalue"));
		    			
		    			nomDef.setViewWidth(eleProp.valueOf("@viewwidth"));
		    			nomDef.setColSum(eleProp.valueOf("@viewcolsumfunc"));
		    			
		    			//set map definition
		    			if (sortOrder == 999999999)
		    				mapNomDef.put("" + sortOrder + nomDef.getViewLabel(), nomDef);
		    			else
		    				mapNomDef.put("" + String.format("%09d", sortOrder), nomDef);
		    			
		    		}
		    		
		    		// This one value fills both datadaytime and datalastupdateddate on the output
		    		// cell.
		    		value = eleObj.valueOf("@datalastupdateddate");
		    		nom.setUpdatedDate(value);
		    		
		    		// The TreeSet drops a cell whose sort order and column name equal those of a
		    		// cell already in the row, so the first record for that pair is the one kept.
		    		setNominations.add(nom);
		    		
		    	}
	    	} else if (alignment.equals("NOMPNT_ROW")) {
	    	
		    	// Nomination point rows: one row per distinct combination of the key property
		    	// values, with one column per day.
		    	String tmpKey = "";
		    	String prevKey = "";
		    	// Created for each record's first key part but stored only when the row key
		    	// changes, so a row keeps the labels of its first record.
		    	List<String> tmpKeyLabels = null;
		    	
		    	while (itObj.hasNext())
		    	{
		    		Element eleObj = (Element)itObj.next();
		    		Nomination nom = new Nomination();
		    		
		    		//get the nom point columns and daytime
		    		tmpKey = "";
		    		// Joins key values with colons and writes an empty value as null: values A and
		    		// empty give row key A:null. Each label comes from the matching _POPUP
		    		// property when the record has one, else from the raw value, so it may also be
		    		// null.
		    		List<String> keyList = Arrays.asList(uniqueKey.split(":"));
		    		Iterator iter = keyList.iterator(); 
		    		while (iter.hasNext()) {
		    			String key = (String)iter.next();
		    			
		    			eleProp = (Element)eleObj.selectSingleNode("property[@name='" + key + "']");
			    		String keyValue = eleProp.valueOf("@datavalue");
			    		
			    		if (keyValue.equals("")) keyValue = "null";

			    		eleProp = (Element)eleObj.selectSingleNode("property[@name='" + key + "_POPUP']");
			    		String keyLabel ="";
			    		
			    		if (eleProp != null ) {
			    			keyLabel = eleProp.valueOf("@datavalue");
			    		} else {
			    			keyLabel = keyValue;
			    		}
			    		
			    		// keyValue is never empty here, so tmpKey is empty only on the first key
			    		// part, which starts a new label list.
			    		if (tmpKey.equals(""))
			    		{
			    			tmpKey = keyValue;
			    			tmpKeyLabels = new ArrayList<String>();
			    			tmpKeyLabels.add(keyLabel);
			    		} else {
			    			tmpKey = tmpKey + ":" + keyValue;
			    			tmpKeyLabels.add(keyLabel);
			    		}
		    		}
		    		
		    		// Same contiguity rule as the daytime branch: a key that reappears after
		    		// another key replaces its earlier set.
		    		if (!tmpKey.equalsIgnoreCase(prevKey))
		    		{
		    			if (log.isDebugEnabled()) {
		    				log.debug("Adding key = " + tmpKey + " to rows");
		    			}
		    			prevKey = tmpKey;
		    			setNominations = new TreeSet<Nomination>(new NominationComparator());
		    			mapNominations.put(tmpKey, setNominations);
		    			mapKeyLabels.put(tmpKey,tmpKeyLabels);
		    		}
		    		
		    		//Collect nomination data to the set		
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='" + qtyFieldName + "']");
		    		String value = eleProp.valueOf("@datavalue");
		    		nom.setQty(value);
		    		
		    		value = eleProp.valueOf("@verificationStatus");
		    		nom.setVerificationStatus(value);

		    		value = eleProp.valueOf("@verificationText");
		    		nom.setVerificationText(value);
		    		
		    		value = eleProp.valueOf("@vieweditable");
		    		nom.setViewEditable(value);
		    		
		    		//sort order
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='DAYTIME_SORT_ORDER']");
		    		value = eleProp.valueOf("@datavalue");
		    		
		    		int sortOrder = 999999999; //make sure that we have sort order by insertion date
		    		
		    		if (value != null && value.length() > 0) 
		    			sortOrder = new Integer(value).intValue();
		    		
		    		nom.setSortOrder(sortOrder);
		    		
		    		//nomination id
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='NOMINATION_SEQ']");
		    		value = eleProp.valueOf("@datavalue");
		    		nom.setSeqNo(value);
		    		
		    		//date part of the daytime is used as the column name
		    		eleProp = (Element)eleObj.selectSingleNode("property[@name='DAYTIME']");
		    		String daytime = eleProp.valueOf("@datavalue");
		    		
		    		// Keeps the text before the first T, so a timestamp becomes its date part; a
		    		// value with no T, or one starting with T, is kept whole.
		    		if (daytime.indexOf("T") > 0) {
		    			daytime = daytime.substring(0,daytime.indexOf("T"));
		    		} 
		    		
		    		nom.setColName(daytime);
		    		
		    		String lastUpdatedBy = eleObj.valueOf("@datalastupdatedby");
					nom.setLastUpdatedBy(lastUpdatedBy);

					String recordstatus = eleObj.valueOf("@datarecordstatus");
					nom.setRecordStatus(recordstatus);

					String createdBy = eleObj.valueOf("@datacreatedby");
					nom.setCreatedBy(createdBy);

					String createdDate = eleObj.valueOf("@datacreateddate");
					nom.setCreatedDate(createdDate);

					String revNo = eleObj.valueOf("@datarevno");
					nom.setRevNo(revNo);

					String revText = eleObj.valueOf("@datarevtext");
					nom.setRevText(revText);

					String revEvent = eleObj.valueOf("@datarevevent");
					nom.setRevEvent(revEvent);
					
		    		//create definition for only unique day (column) - property value set at the later stage
		    		if (!mapNomDef.containsKey("" + sortOrder + "_" + daytime))
		    		{
		    			NominationDefinition nomDef = new NominationDefinition();
		    			//take qty datatype DOUBLE/STRING
		    			eleProp = (Element)eleClass.selectSingleNode("property[@name='" + qtyFieldName + "']");
		    			
		    			nomDef.setDataRequired(eleProp.valueOf("@datarequired"));
		    			nomDef.setDataType(eleProp.valueOf("@datatype"));
		    			nomDef.setDataUnit(eleProp.valueOf("@dataunit"));
		    			nomDef.setColName(daytime);
		    			nomDef.setSortOrder(sortOrder);
		    			nomDef.setViewFormatmask(eleProp.valueOf("@viewformatmask"));
		    			nomDef.setColSum(eleProp.valueOf("@viewcolsumfunc"));
		    			
		    			//set day column name
		    			String label =eleObj.selectSingleNode("property[@name='DAYTIME']").valueOf("@datavalue");
		    			if (label.indexOf("T") > 0) {
		    				label = label.substring(0,label.indexOf("T"));
		    			}
		    			nomDef.setViewLabel(label);
		    			nomDef.setViewWidth(eleProp.valueOf("@viewwidth"));
		    			
		    			//set map definition
		    			if (sortOrder == 999999999)
		    				mapNomDef.put("" + sortOrder + nomDef.getViewLabel(), nomDef);
		    			else
		    				mapNomDef.put("" + String.format("%09d", sortOrder), nomDef);
		    		}
		    		
		    		value = eleObj.valueOf("@datalastupdateddate");
		    		nom.setUpdatedDate(value);
		    		
		    		setNominations.add(nom);
		    	}
	    	}
	    	
	    	//data definition
	    	Element cls  = root.addElement( "class" );
	    	cls.addAttribute("name", dataClassName);
    		
    		// Daytime rows get one fixed, read-only DAYTIME key column with a yyyy-MM-dd mask and
    		// a width of 81.
    		if (alignment.equals("DAYTIME_ROW")) {
    			
    			eleProp = cls.addElement("property");
	    		eleProp.addAttribute("name", "DAYTIME");
	    		eleProp.addAttribute("datatype", "DATE");
	    		eleProp.addAttribute("viewformatmask", "yyyy-MM-dd");
	    		eleProp.addAttribute("viewlabel", "Daytime");
	    		eleProp.addAttribute("vieweditable", "false");
	    		eleProp.addAttribute("viewwidth", "81");
	    		eleProp.addAttribute("datarequired", "false");
	    		
    		} else if (alignment.equals("NOMPNT_ROW")) {
    		
    			// Each key part becomes a read-only column copied from the class property of the
    			// same name, which must exist; mask and width are copied only when non-empty.
    			List<String> keyList = Arrays.asList(uniqueKey.split(":"));
    			
    			Iterator iter = keyList.iterator(); 
    			while (iter.hasNext()) {
    				String key = (String)iter.next();
    				Element keyProp = (Element)eleClass.selectSingleNode("property[@name='" + key + "']");
    				
    				eleProp = cls.addElement("property");
    	    		eleProp.addAttribute("name", key);
    	    		eleProp.addAttribute("datatype", keyProp.valueOf("@datatype"));
    	    		
    	    		if (!keyProp.valueOf("@viewformatmask").equals("")) {  
    	    			eleProp.addAttribute("viewformatmask", keyProp.valueOf("@viewformatmask"));
    	    		}
    	    		
    	    		eleProp.addAttribute("viewlabel", keyProp.valueOf("@viewlabel"));
    	    		eleProp.addAttribute("vieweditable", "false");
    	    		
    	    		if (!keyProp.valueOf("@viewwidth").equals("")) {  
    	    			eleProp.addAttribute("viewwidth", keyProp.valueOf("@viewwidth"));
    	    		}
    	    		
    	    		// viewhidden is written only when the key property has one. If the class also
    	    		// has a _POPUP property for the key, that property's value is used instead,
    	    		// and nothing is written when it is empty.
    	    		if (!keyProp.valueOf("@viewhidden").equals("")) {  
    	    			
    	    			//For new LayOut first we have to get the viewhidden property for the same property with _POPUP
    	    			Element keyPropPopup = (Element)eleClass.selectSingleNode("property[@name='" + key + "_POPUP']");
    	    			if (keyPropPopup != null) {
    	    				if (!keyPropPopup.valueOf("@viewhidden").equals("")) {  
    	    					eleProp.addAttribute("viewhidden", keyPropPopup.valueOf("@viewhidden"));
    	    				}
    	    			} else {		
    	    				eleProp.addAttribute("viewhidden", keyProp.valueOf("@viewhidden"));
    	    			}
    	    		}
    	    		
    	    		eleProp.addAttribute("datarequired", "false");
    				
    			}
    		}
    		
    		
    		// One editable column per definition, named quantity field plus underscore plus column
    		// name; row cells are matched to columns by exactly this name.
    		Iterator<Map.Entry<String,NominationDefinition>> it = mapNomDef.entrySet().iterator();
    		while (it.hasNext())
    		{
    			Map.Entry<String,NominationDefinition> entry = it.next();
    			NominationDefinition nomDef = entry.getValue();
   		
	    		eleProp = cls.addElement("property");
	    		eleProp.addAttribute("name", qtyFieldName + "_" + nomDef.getColName() );
	    		eleProp.addAttribute("datatype", nomDef.getDataType());
	    		eleProp.addAttribute("dataunit", nomDef.getDataUnit());
	    		eleProp.addAttribute("datarequired", nomDef.getDataRequired()); //indicate if populated
	    		eleProp.addAttribute("viewformatmask", nomDef.getViewFormatmask());
	    		eleProp.addAttribute("viewlabel", nomDef.getViewLabel());
	    		eleProp.addAttribute("viewwidth", nomDef.getViewWidth());
	    		eleProp.addAttribute("viewcolsumfunc", nomDef.getColSum()); //indicate if populated
	    		eleProp.addAttribute("vieweditable", "true");

    	    }
    		
    	    		
    		// One object per row key, written in the row map's sorted key order.
    		Iterator<Map.Entry<String,Set<Nomination>>> itMapNominations = mapNominations.entrySet().iterator();   		
    		
    		while (itMapNominations.hasNext())
    		{
    			Map.Entry<String,Set<Nomination>> entry = itMapNominations.next();
	    		Element obj = root.addElement( "object" );
	    		obj.addAttribute("name", dataClassName);
	    		obj.addAttribute("status", "unchanged");

	    		String nomKey = entry.getKey();
	    		List<String> nomKeyLabels = mapKeyLabels.get(nomKey);
	    		// Collects each cell's sequence number followed by $, then a 0 for each column the
	    		// row lacks: cells 11 and 12 plus one missing column give 11$12$0$.
	    		StringBuffer id = new StringBuffer();


	    		Set<Nomination> noms = entry.getValue();
	    		
	    		if (log.isDebugEnabled()) {
		    		log.debug("Adding object " + nomKey + ", labels = " + nomKeyLabels);
	    		}
	    		
	    		// The row key here is the DAYTIME value as read, not cut to its date part.
	    		if (alignment.equals("DAYTIME_ROW")) {
	    			eleProp = obj.addElement("property");
		    		eleProp.addAttribute("name", "DAYTIME");
		    		eleProp.addAttribute("datavalue", nomKey);
		    		eleProp.addAttribute("status", "unchanged");
	    		} else if (alignment.equals("NOMPNT_ROW")) {
	    			// Labels are taken by position in the key; the null placeholder is turned back
	    			// into an empty string so absent key values show blank.
	    			List<String> keyList = Arrays.asList(uniqueKey.split(":"));
	    			List<String> tmpKeyList = Arrays.asList(nomKey.split(":"));
	    			
	    			int i = 0;
	    			
	    			Iterator iter = keyList.iterator(); 
	    			while (iter.hasNext()) {
	    				String key = (String)iter.next();    		

	    				eleProp = obj.addElement("property"); 
	    		    	eleProp.addAttribute("name",key);
	    		    	
	    		    	String keyLabel = nomKeyLabels.get(i);
	    		    	if (keyLabel.equals("null")) keyLabel = "";
	    		    	eleProp.addAttribute("datavalue", keyLabel);
	    		    	eleProp.addAttribute("status", "unchanged");    		
	    		    	
	    		    	i++;
	    			}
	    		}
	    		
	    		
	    		// Cells are written in comparator order, sort order then column name, which can
	    		// differ from the order of the class columns.
	    		for (Nomination nomination : noms ) {
	    		    	
	    			eleProp = obj.addElement("property");
		    		eleProp.addAttribute("name", qtyFieldName + "_" + nomination.getColName());
		    		eleProp.addAttribute("datavalue", nomination.getQty());
		    		eleProp.addAttribute("status", "unchanged");
		    		eleProp.addAttribute("datadaytime", nomination.getUpdatedDate());
		    		eleProp.addAttribute("verificationStatus", nomination.getVerificationStatus());
		    		eleProp.addAttribute("verificationText", nomination.getVerificationText());
		    		eleProp.addAttribute("vieweditable", nomination.getViewEditable());
		    		eleProp.addAttribute("id",nomination.getSeqNo());
		    		eleProp.addAttribute("datalastupdateddate", nomination.getUpdatedDate());
		    		eleProp.addAttribute("datalastupdatedby",nomination.getLastUpdatedBy());
		    		eleProp.addAttribute("datacreatedby",nomination.getCreatedBy());
		    		eleProp.addAttribute("datacreateddate", nomination.getCreatedDate());
		    		eleProp.addAttribute("datarevno", nomination.getRevNo());
		    		eleProp.addAttribute("datarevtext", nomination.getRevText());
		    		eleProp.addAttribute("datarevevent", nomination.getRevEvent());
		    		eleProp.addAttribute("datarecordstatus", nomination.getRecordStatus());
		    		
		    		id.append(nomination.getSeqNo()).append("$");
	    		}
	    		
	    		//make sure that all properties are included - others will have seq 0
	    		boolean found = false;
	    		Iterator<Map.Entry<String,NominationDefinition>> itDef = mapNomDef.entrySet().iterator();
	    		while (itDef.hasNext())    		
	    		{
	    			Map.Entry<String,NominationDefinition> defEntry = itDef.next();
	    			NominationDefinition nomDef = defEntry.getValue();
	    			
	    			List propertyList = obj.selectNodes("property");
	    			Iterator iter = propertyList.iterator(); 
	    			while (iter.hasNext()) {
	    				Element propElement = (Element)iter.next();
	    				String propName = propElement.attributeValue("name");
	    				
	    				if (propName.equalsIgnoreCase(qtyFieldName + "_" + nomDef.getColName()))
	    				{
	    					found = true;
	    					break;
	    				}
	    				
	    			}
	    			
	    			if (!found) {
		    			eleProp = obj.addElement("property");
		    			eleProp.addAttribute("name",qtyFieldName + "_" + nomDef.getColName());
		    			eleProp.addAttribute("datavalue", "");
		    			eleProp.addAttribute("status", "unchanged");
		    			eleProp.addAttribute("datadaytime","");
		    	
		    			eleProp.addAttribute("verificationStatus","");
		    			eleProp.addAttribute("verificationText","");
		    			eleProp.addAttribute("vieweditable","false");
			    		eleProp.addAttribute("id","0");
			    		id.append("0").append("$");
	    			}
	    			found = false;
	    		}
	    		
    			Element eleId = obj.addElement("id");
    			eleId.addText(id.toString());
    		}
    		
    		// The whole document is serialized only under debug; an IOException from formatting is
    		// printed and the document is still returned.
    		if (log.isDebugEnabled()) {
	    		try {
					log.debug(XMLFormatHelper.toXml(newData));
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
					
    		return newData;
    	
    	} else {
    		
    		// Returned when CLASS or QTY is empty: a document holding only an empty data root.
    		Document doc = DocumentHelper.createDocument();
    		doc.addElement("data");
    		
    		log.debug("Class or Qty fieldname not properly set, returning empty data xml");
    		return doc;
    	}
    }

    /**
     * Inner class
     *
     */
    class Nomination
    {


    	/**
    	 * Compared first by NominationComparator; 999999999 marks a record with no sort order
    	 * given.
    	 */
    	private int sortOrder;
    	/**
    	 * NOMINATION_SEQ value, written as the cell's id attribute and into the row's id string.
    	 */
    	private String seqNo;
    	/**
    	 * OBJECT_ID in daytime rows, the date part of DAYTIME in nomination point rows; it is the
    	 * comparator's tie-breaker and the suffix of the output property name.
    	 */
    	private String colName;
    	private String updatedDate;
    	private String qty;
    	private String viewEditable;
    	private String verificationStatus;
    	private String verificationText;
    	private String viewFormatMask;
    	private String recordStatus;
    	private String createdBy;
    	private String createdDate;
    	private String lastUpdatedBy;
    	private String revNo;
    	private String revText;
    	private String revEvent;
    	
    	public int getSortOrder() {
			return sortOrder;
		}
    	
		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}
		
		public String getSeqNo() {
			return seqNo;
		}
		public void setSeqNo(String seqNo) {
			this.seqNo = seqNo;
		}

		

		public String getUpdatedDate() {
			return updatedDate;
		}

		public void setUpdatedDate(String updatedDate) {
			this.updatedDate = updatedDate;
		}

		public String getQty() {
			return qty;
		}

		public void setQty(String qty) {
			this.qty = qty;
		}

		public String getColName() {
			return colName;
		}

		public void setColName(String colName) {
			this.colName = colName;
		}

		public String getViewEditable() {
			return viewEditable;
		}

		public void setViewEditable(String viewEditable) {
			this.viewEditable = viewEditable;
		}

		public String getVerificationStatus() {
			return verificationStatus;
		}

		public void setVerificationStatus(String verificationStatus) {
			this.verificationStatus = verificationStatus;
		}

		public String getVerificationText() {
			return verificationText;
		}

		public void setVerificationText(String verificationText) {
			this.verificationText = verificationText;
		}

		public String getViewFormatMask() {
			return viewFormatMask;
		}

		public void setViewFormatMask(String viewFormatMask) {
			this.viewFormatMask = viewFormatMask;
		}
		
		public void setRecordStatus(String recordstatus){
			this.recordStatus = recordstatus;
		}
		
		public String getRecordStatus(){
			return this.recordStatus;
		}
		
		public void setCreatedBy(String createdby){
			this.createdBy = createdby;
		}
		
		public String getCreatedBy(){
			return this.createdBy;
		}
		
		public void setLastUpdatedBy(String user){
			this.lastUpdatedBy = user;
		}
		
		public String getLastUpdatedBy(){
			return this.lastUpdatedBy;
		}
		
		public void setCreatedDate(String createddate){
			this.createdDate = createddate;
		}
		
		public String getCreatedDate(){
			return this.createdDate;
		}
		
		public void setRevNo(String revNo){
			this.revNo = revNo;
		}
		
		public String getRevNo(){
			return this.revNo;
		}
		
		public void setRevText(String revText){
			this.revText = revText;
		}
		
		public String getRevText(){
			return this.revText;
		}
		
		public void setRevEvent(String revEvent){
			this.revEvent = revEvent;
		}
		
		public String getRevEvent(){
			return this.revEvent;
		}

		@Override
		public String toString() {
			return "Nomination [qty=" + qty + ", seqNo=" + seqNo + ", sortOrder=" + sortOrder + ", updatedDate=" + updatedDate + ", colName=" + colName +"]";
		}

    }
    
    
    /**
     * Inner class
     *
     */
    public class NominationDefinition
    {

    	/**
    	 * Read only by the comparator; the column order in the output comes from the definition
    	 * map's padded key, not from this field.
    	 */
    	private int sortOrder;
    	/**
    	 * Used both to name the class column and to match each row's cells to it, so it must equal
    	 * the cells' colName.
    	 */
    	private String colName;
    	private String dataType;
    	private String dataUnit;
    	private String viewFormatmask;
    	private String viewLabel;
    	private String viewWidth;
    	private String viewColSum;
    	private String dataRequired;
		
        public int getSortOrder() {
			return sortOrder;
		}
        
		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}
		
		public String getColName() {
			return colName;
		}

		public void setColName(String colName) {
			this.colName = colName;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getDataUnit() {
			return dataUnit;
		}

		public void setDataUnit(String dataUnit) {
			this.dataUnit = dataUnit;
		}

		public String getViewFormatmask() {
			return viewFormatmask;
		}

		public void setViewFormatmask(String viewFormatmask) {
			this.viewFormatmask = viewFormatmask;
		}

		public String getViewLabel() {
			return viewLabel;
		}

		public void setViewLabel(String viewLabel) {
			this.viewLabel = viewLabel;
		}

		public String getViewWidth() {
			return viewWidth;
		}

		public void setViewWidth(String viewWidth) {
			this.viewWidth = viewWidth;
		}

		public String getColSum() {
			return viewColSum;
		}

		public void setColSum(String viewColSum) {
			this.viewColSum = viewColSum;
		}

		public String getDataRequired() {
			return dataRequired;
		}

		public void setDataRequired(String dataRequired) {
			this.dataRequired = dataRequired;
		}

		@Override
		public String toString() {
			return "NominationDefinition [dataRequired=" + dataRequired
					+ ", dataType=" + dataType + ", dataUnit=" + dataUnit
					+ ", colName=" + colName + ", sortOrder=" + sortOrder
					+ ", viewFormatmask=" + viewFormatmask + ", viewLabel="
					+ viewLabel + ", viewWidth=" + viewWidth + ", viewColSum="
					+ viewColSum + "]";
		}
		
    }
    
    /**
     * 
     * Comparator for the set of nomination entries
     *
     */
    public static class NominationComparator implements Comparator { 

    	/**
    	 * {@inheritDoc}
    	 */
	    @Override
	    public int compare(Object nom1, Object nom2) 
	      {
	    	
	    // sortOrder is compared first. Nominations with equal sort orders are ordered by column
	    // name, so each column keeps its own cell in a TreeSet. Both arguments are assumed to be of
	    // the same type, and objects of any other type all compare equal.
	    if (nom1 instanceof Nomination) { 
 		      if (((Nomination) nom1).getSortOrder() > ((Nomination) nom2).getSortOrder()) {
 		         return 1;
 		      }
 		      else if (((Nomination) nom1).getSortOrder() < ((Nomination) nom2).getSortOrder()) {
 		         return -1;
 		      }
 		      else {
 		         // Ties break on column name with case-sensitive String.compareTo: with equal sort
 		         // order, column B sorts before column a, because uppercase letters come first.
 		         return ((Nomination) nom1).getColName().compareTo(((Nomination) nom2).getColName());
 		      }
 		      
 	    } else if (nom1 instanceof NominationDefinition) {
 	    
 	    	// Definitions compare by sort order alone, so two with the same order count as equal
 	    	// and a sorted set would keep only one.
 	    	if (((NominationDefinition) nom1).getSortOrder() > ((NominationDefinition) nom2).getSortOrder()) {
 		         return 1;
 		      }
 		      else if (((NominationDefinition) nom1).getSortOrder() < ((NominationDefinition) nom2).getSortOrder()) {
 		         return -1;
 		      }
 		      else {
 		         return 0;
 		      }
 	    } else {
 	    
 	    	return 0;	
 	    }
	    
	      }
  	} 	//end inner comparator class


}
