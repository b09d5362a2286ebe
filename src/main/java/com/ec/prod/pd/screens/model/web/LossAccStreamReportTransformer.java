/*
 * Turns a report document that has one object per stream into one that has one column per stream.
 * The input's NUMBER property definitions become rows, and each /data/object becomes a column
 * named by its OBJECT_CODE value. transform first collects each stream's values keyed by property
 * name, then emits one object per NUMBER property with a cell for every stream. The input document
 * is only read; a new document is built and returned.
 */
package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LossAccStreamReportTransformer implements IDocumentTransformer  {
	
	private Logger log = Logger.getLogger(LossAccStreamReportTransformer.class);

	public LossAccStreamReportTransformer() {
	}

	/**
	 * Transposes the document: every NUMBER property becomes a row and
	 * every stream object becomes a column of the new document.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)throws TransformerException {
		if (log.isDebugEnabled()) {
			try {
				log.debug("XML before transforming/n" + XMLFormatHelper.toXml(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The output class DEF_LOSS_STRM_DAY_REPORT starts with a NUMBERS string column, which
		// holds each row's label.
		Document dataOut = DocumentHelper.createDocument();
		Element root = dataOut.addElement("data");
		Element classEl = root.addElement("class");
		classEl.addAttribute("name","DEF_LOSS_STRM_DAY_REPORT");
		Element newPropEl = classEl.addElement("property");
		newPropEl.addAttribute("name", "NUMBERS");
		newPropEl.addAttribute("datatype", "STRING");
		newPropEl.addAttribute("viewlabel", "");
		newPropEl.addAttribute("vieweditable", "false");
		newPropEl.addAttribute("viewwidth", "150");
		newPropEl.addAttribute("viewtype", "label");
		
		// Only the keys of rowNames are used later, to choose which properties to copy from each
		// object; row labels are built again, with units, in the second pass.
		Iterator itNumbers = data.selectNodes("/data/class/property[@datatype='NUMBER']").iterator();
		Map<String, String> rowNames = new HashMap<String, String>();
		while (itNumbers.hasNext()){
			Element numEl = (Element)itNumbers.next();
			String numberName = numEl.attributeValue("name");
			String label = numEl.attributeValue("viewlabel");
			if (numEl.attributeValue("viewlabelhead") != null) label = numEl.attributeValue("viewlabelhead") + " " + label;
			rowNames.put(numberName,label);
		}
		Iterator it = data.selectNodes("/data/object").iterator();
		Map<String, Map> streamValues = new HashMap<String, Map>();
		while (it.hasNext()){
			Element dataObjectEl = (Element)it.next();
			Element propCodeEl = (Element)dataObjectEl.selectSingleNode("property[@name='OBJECT_CODE']");
			Element propNameEl = (Element)dataObjectEl.selectSingleNode("property[@name='OBJECT_ID_POPUP']");
			Element propUOMEl = (Element)dataObjectEl.selectSingleNode("property[@name='UOM']");
			String streamCode = propCodeEl.attributeValue("datavalue");
			
			// Adds one column definition per input object, labelled by its OBJECT_ID_POPUP value
			// and with its UOM value as dataunit. Each object is expected to carry OBJECT_CODE,
			// OBJECT_ID_POPUP, UOM and every NUMBER property.
			newPropEl = classEl.addElement("property");
			newPropEl.addAttribute("name", streamCode);
			newPropEl.addAttribute("datatype", "NUMBER");
			newPropEl.addAttribute("viewlabel", propNameEl.attributeValue("datavalue"));
			newPropEl.addAttribute("vieweditable", "false");
			newPropEl.addAttribute("viewformatmask", "###,###,##0.0");
			newPropEl.addAttribute("viewwidth", "70");
			newPropEl.addAttribute("viewtype", "label");
			newPropEl.addAttribute("dataunit", propUOMEl.attributeValue("datavalue"));
			
			Map<String, String> values = new HashMap<String, String>();
			Iterator itKey = rowNames.keySet().iterator();
			while (itKey.hasNext()){
				String numberName = (String)itKey.next();
				Element el = (Element)dataObjectEl.selectSingleNode("property[@name='" + numberName + "']");
				
				values.put(numberName, el.attributeValue("datavalue"));
			}
			streamValues.put(streamCode, values);
		}
		// A second pass over the same NUMBER properties, in document order, emits one output row
		// for each.
		itNumbers = data.selectNodes("/data/class/property[@datatype='NUMBER']").iterator();
		while (itNumbers.hasNext()){
			Element numEl = (Element)itNumbers.next();
			String numberName = numEl.attributeValue("name");
			String label = numEl.attributeValue("viewlabel");
			if (numEl.attributeValue("viewlabelhead") != null) label = numEl.attributeValue("viewlabelhead") + " " + label;
			// Example: viewlabelhead Oil, viewlabel Loss and viewlabeluom Sm3 give the row label
			// Oil Loss [Sm3]. Without a head the label is Loss [Sm3].
			if (numEl.attributeValue("viewlabeluom") != null) label = label + " [" + numEl.attributeValue("viewlabeluom") + "]";
			
			Element objectEl = root.addElement("object");
			objectEl.addAttribute("name","DEF_LOSS_STRM_DAY_REPORT");
			objectEl.addAttribute("status","unchanged");
			newPropEl = objectEl.addElement("property");
			newPropEl.addAttribute("name", "NUMBERS");
			newPropEl.addAttribute("datavalue", label);
			newPropEl.addAttribute("status","unchanged");
			
			// Cells are added in HashMap key order, not in column-definition order, so each cell
			// is matched to its column by its name attribute.
			Iterator itKey = streamValues.keySet().iterator();
			while (itKey.hasNext()){
				String streamCode = (String)itKey.next();
				newPropEl = objectEl.addElement("property");
				newPropEl.addAttribute("name", streamCode);
				newPropEl.addAttribute("status","unchanged");
				newPropEl.addAttribute("datavalue", (String)(streamValues.get(streamCode).get(numberName)));
			}
		}

		return dataOut;		
	}
}
