/*
 * Hides numeric properties in a dom4j class document unless their names are allowed. The allowed
 * names are the colon-separated exclude argument plus the code1 values of ctrl_code_dependency
 * rows matching codeType1, codeType2 and code2 passed through EcDp_Objects.GetObjCode. Every
 * NUMBER property whose name is not allowed gets viewhidden="true". Names in the include argument
 * that are not allowed are hidden too, whatever their datatype, and the document is changed in
 * place and returned.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class HideAttributeTransformer implements IDocumentTransformer {
	private final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Collects the numeric attributes to keep from the code dependency table and the exclude list.
	 * Numeric elements not in that list get a viewhidden attribute.
	 */
	public Document transform(Document data, Map args,
			ViewEvent viewEvent) throws TransformerException {
		String sql = "SELECT code1 FROM ctrl_code_dependency WHERE code_type1 = ? AND code_type2 = ? AND code2 = EcDp_Objects.GetObjCode(?)";
		String codeType1 = (String) args.get("codeType1");
		String codeType2 = (String) args.get("codeType2");
		String code2 = (String) args.get("code2");
		List<String> attrList = new ArrayList<String>();
		if (args.get("exclude") != null) {			
			// exclude is split on ':' and copied into a modifiable list, because database values
			// are appended to it below.
			attrList = new ArrayList<String>(Arrays.asList(args.get("exclude").toString().split(":")));
		}

		try {
			try (Connection conn = ConnectionFactory.getConnection(); 
				PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setString(1, codeType1);
				stmt.setString(2, codeType2);
				stmt.setString(3, code2);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						String value = rs.getString(1);
						// Null and empty codes are skipped.
						if (value != null && !value.equals("")) {
							attrList.add(value);
						}
					}
				}
			}
		} catch (NamingException e) {
			// Both failures are wrapped in TransformerException, keeping the cause.
			log.debug("sql failed: " + sql, e);
			throw new TransformerException("HideAttributeTransformer transform failed, exception message is " + e.getMessage(), e);
		} catch (java.sql.SQLException ess) {
			log.debug("sql failed: " + sql, ess);
			throw new TransformerException("HideAttributeTransformer transform failed, exception message is " + ess.getMessage(), ess);
		}		
		// Checks only property elements under /data/class with datatype NUMBER; the name
		// comparison is exact and case-sensitive.
		List<Element> classElements = data.selectNodes("/data/class/property[@datatype='NUMBER']");
		Iterator<Element> ienum = classElements.iterator();
		while (ienum.hasNext()) {
			boolean foundAttr = false;
			Element element = ienum.next();
			Iterator<String> aienum = attrList.iterator();
			while (aienum.hasNext()) {
				String attr = aienum.next();
				if (element.attributeValue("name").equals(attr)) {
					foundAttr = true;
				}
			}
			if (!foundAttr) {
				element.addAttribute("viewhidden", "true");
			}
		}
		
		if (args.get("include") != null) {
			// Include names that are already allowed are removed first, so include hides only
			// names not in the allowed list.
			List<String> includeList = new ArrayList<String>(Arrays.asList(((String) args.get("include")).split(":")));
			includeList.removeAll(attrList);			
			Iterator<String> ienum1 = includeList.iterator();
			while (ienum1.hasNext()) {
				String attr = ienum1.next();
				if (data.selectSingleNode("/data/class/property[@name='" + attr + "']") != null) {
					((Element) data.selectSingleNode("/data/class/property[@name='" + attr + "']")).addAttribute("viewhidden", "true");
				}
			}
		}
		
		// Dumps the result at debug level. A formatting IOException is only logged, and the
		// document is still returned.
		try {
			log.debug("After transform: \n" + XMLFormatHelper.toXml(data));
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		return data;
	}

}
