package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Adds group-model retrieve arguments to the PopupDependency attributes of object and object-type
 * properties.
 */
public class PopulateGroupModelWellEqmTransformer implements
		IDocumentTransformer {

	private Category cat = Category.getInstance(PopulateGroupModelWellEqmTransformer.class.getName());
	private static final String[] attrObjectsArr = {"OBJECT_ID", "OBJECT_ID_POPUP"};
	private static final String[] attrObjectsTypeArr = {"OBJECT_TYPE", "OBJECT_TYPE_POPUP"};
	private static final String xpathParentPath = "//RetrieveArgs/nav/";
	private static final XPath classSequenceXPath = DocumentHelper.createXPath("//RetrieveArgs/nav/*[starts-with(name(),'CLASS_NAME')]");

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
		try {
			WellEqpmHelper eqpmHelp = new WellEqpmHelper(viewEvent, true);
			String groupModelArgs = eqpmHelp.produceGroupModelArgs("nav");
			String csvGroupModel = eqpmHelp.produceGroupModelClassesCSV(",", false);

			// Only /data/class properties change. The input document is modified in place and
			// returned.
			appendGroupModelValues(data, groupModelArgs, csvGroupModel, "class");

			return data;
		} catch (Exception e) {
			throw new TransformerException("PopulateGroupModelWellEqmTransformer transform failed, exception message is "
					+ e.getMessage(), e);
		}
	}

	// append the needed attributes and values, considering the existence of
	// other attr values 
	private void appendGroupModelValues(Document data, String groupModelArgs,
			String groupModelHierarchyArgs, String nodeType) {
		// PopupDependency of the object properties
		String fullXpath = "", existingAttrValue = "";
		for (int i = 0; i < attrObjectsArr.length; i++) {
			fullXpath = "/data/" + nodeType + "/property[@name='" + attrObjectsArr[i] + "']";
			List lst = data.selectNodes(fullXpath);
			Iterator iter = lst.iterator();
			while (iter.hasNext()) {
				Element prop = (Element) iter.next();
				if (prop != null) {
					existingAttrValue = prop.attributeValue("PopupDependency");
					// Only properties that already have a PopupDependency change. A '$' separator
					// is added unless one is already trailing, so "A=B" becomes "A=B$" plus the
					// new args. Each run appends again.
					if (existingAttrValue != null) {
						if (!existingAttrValue.endsWith("$")) {
							existingAttrValue = existingAttrValue + "$";
						}
						existingAttrValue = existingAttrValue + groupModelArgs;
						prop.addAttribute("PopupDependency", existingAttrValue);
					}
				}
			}
		}
		// PopupDependency of the object type properties
		for (int i = 0; i < attrObjectsTypeArr.length; i++) {
			fullXpath = "/data/" + nodeType + "/property[@name='"
					+ attrObjectsTypeArr[i] + "']";
			List lst = data.selectNodes(fullXpath);
			Iterator iter = lst.iterator();
			while (iter.hasNext()) {
				Element prop = (Element) iter.next();
				if (prop != null) {
					existingAttrValue = prop.attributeValue("PopupDependency");
					if (existingAttrValue != null) {
						if (!existingAttrValue.endsWith("$")) {
							existingAttrValue = existingAttrValue + "$";
						}
						// For example, a csv of "WELL,EQPM" appends
						// "RetrieveArg.OBJECT_TYPES=WELL,EQPM".
						existingAttrValue = existingAttrValue
								+ "RetrieveArg.OBJECT_TYPES" + "="
								+ groupModelHierarchyArgs;
						prop.addAttribute("PopupDependency", existingAttrValue);
					}
				}
			}
		}

	}

	// construct the argument strings for group model values
	private String produceGroupModelValuesArgs(
			Hashtable<String, String> groupModelPairs) {
		// Full String of arguments to be passed
		StringBuffer fullArgs = new StringBuffer();

		// Temporary variables
		String key = "";
		String[] val = new String[0];

		// Component variables for the CLASS_NAME properties of each class in
		// the hierarchy
		String valClassName = "";
		String valObjectID = "";
		String valActualClassName = "";
		int valSequence = 0;

		// Iterate to the whole keyset of the hashtable
		Iterator iter = groupModelPairs.keySet().iterator();
		// Hashtable order is unspecified, so the order of the appended segments can vary between
		// runs.
		while (iter.hasNext()) {
			// Reset to empty-string for every iteration
			valClassName = "";
			valActualClassName = "";
			valObjectID = "";

			// Get the name of the key
			key = (String) iter.next();

			// Extract each part of the classname tokenized with a colon ':'
			val = groupModelPairs.get(key).split(":");
			// Values look like "datavalue:actualClass:objectId". Missing parts stay empty and
			// extra parts are ignored. split drops trailing empties, so "X:Y:" yields no object
			// id.
			for (int i = 0; i < val.length; i++) {
				switch (i) {
				// The value of CLASS_NAME property's attribute 'datavalue'
				case 0:
					valClassName = val[0];
					break;

				// Actual class name
				case 1:
					valActualClassName = val[1];
					break;

				// Object ID of the class
				case 2:
					valObjectID = val[2];
					break;
				default:
					break;
				}
			}

			// Skip sequence 1, which is the top-most level of the class hierarchy
			if (cat.isDebugEnabled())
				cat.debug("Object ID(" + key + ") Seq:" + key.substring(9));
			// Keys must be "OBJECT_ID" followed by a number. For example, "OBJECT_ID3" gives
			// sequence 3; any other key makes parseInt throw.
			valSequence = Integer.parseInt(key.substring(9));
			if (valSequence != 1) {

				// Object ID of this level is set: link it to the previous level
				if (!valObjectID.equals("")) {
					// For sequence 3 and class WELL this appends
					// "RetrieveArg.PRT_ID_WELL=RetrieveArgs.nav.OBJECT_ID2$".
					fullArgs
							.append("RetrieveArg.PRT_ID_"
									+ valActualClassName
									+ "=RetrieveArgs.nav.OBJECT_ID"
									+ (valSequence - 1) + "$");
				}
				// If 'valObjectID' property is empty
				else {
					// Get the previous level's value to check its validity

					val = groupModelPairs.get("OBJECT_ID" + (valSequence - 1))
							.split(":");

					// If the array contains 3 elements, then its 'valid'
					// since previous level's OBJECT_ID must be set
					if (val.length == 3) {
						fullArgs.append("RetrieveArg.PRT_ID_"
								+ valActualClassName + "=RetrieveArgs.nav.OBJECT_ID"
								+ (valSequence - 1) + "$");
					}
				}
			}
		}

		// Clean up the $ before returning, only if fullArgs is not empty
		if (fullArgs.length() > 0) {

			// Check if there is a dollar sign at the end of the String and remove it
			if (fullArgs.lastIndexOf("$") == fullArgs.length() - 1) {
				// Only the final '$' is removed; inner separators stay.
				fullArgs.deleteCharAt(fullArgs.lastIndexOf("$"));
			}

			if (cat.isDebugEnabled())
				cat.debug("Final:" + fullArgs.toString());
		}

		return fullArgs.toString();
	}

	/**
	 * Joins, with commas, the CLASS_NAME datavalues of every sequence above 1, stripped of
	 * parentheses. Returns an empty string when none qualify.
	 */
	private String produceGroupModelHierarchyArgs(
			Hashtable<String, String> groupModelPairs) throws NamingException {
		// Full String of arguments to be passed
		StringBuffer fullArgs = new StringBuffer();
		String cleanFullArgs = "";

		// Temporary variables
		String key = "";
		String[] val = new String[0];

		// Component variables for the CLASS_NAME properties  of each class in the hierarchy
		String valClassName = "";
		int valSequence = 0;

		// Iterate to the whole keyset of the hashtable
		Iterator iter = groupModelPairs.keySet().iterator();
		while (iter.hasNext()) {
			//Reset to empty-string for every iteration
			valClassName = "";

			// Get the name of the key
			key = (String) iter.next();

			// Extract each part of the classname tokenized with a colon ':'
			val = groupModelPairs.get(key).split(":");
			for (int i = 0; i < val.length; i++) {
				switch (i) {

				//The value of CLASS_NAME property's attribute 'datavalue'
				case 0:
					valClassName = val[0];
					break;
				default:
					break;
				}
			}

			// Skip sequence 1, which is the top-most level of the class hierarchy
			if (cat.isDebugEnabled())
				cat.debug("Object ID(" + key + ") Seq:" + key.substring(9));
			valSequence = Integer.parseInt(key.substring(9));
			if (valSequence != 1) {
				// For example, "(WELL)" becomes "WELL".
				valClassName = valClassName.replace("(", "").replace(")", "");
				fullArgs.append(valClassName).append(",");
			}
		}

		// Clean up the trailing comma before returning, only if fullArgs is not empty
		if (fullArgs.length() > 0) {
			//Check if there is a comma at the end and remove it
			if (fullArgs.lastIndexOf(",") == fullArgs.length() - 1) {
				fullArgs.deleteCharAt(fullArgs.lastIndexOf(","));
			}

			//Remove invalid single quote ' inside the returned string
			cleanFullArgs = fullArgs.toString().replace("'", "");

			if (cat.isDebugEnabled())
				cat.debug("Final:" + cleanFullArgs);
		}

		return cleanFullArgs;
	}
}
