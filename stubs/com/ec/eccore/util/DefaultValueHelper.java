/* Stand-in for the EC framework's default values: each arg NAME=VALUE fills property NAME of the created objects where it is empty. */
package com.ec.eccore.util;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DefaultValueHelper {
    public static Document addDefaultValues(Document doc, Map args) {
        for (Iterator it = doc.selectNodes("/data/object[@status='create']").iterator(); it.hasNext();) {
            Element object = (Element) it.next();
            for (Iterator a = args.entrySet().iterator(); a.hasNext();) {
                Map.Entry entry = (Map.Entry) a.next();
                Element property = (Element) object.selectSingleNode("property[@name='" + entry.getKey() + "']");
                if (property != null && property.attributeValue("datavalue", "").length() == 0) {
                    property.addAttribute("datavalue", String.valueOf(entry.getValue()));
                }
            }
        }
        return doc;
    }
}
