/*
 * Lays out the property elements of the first class element under data as side-by-side section
 * groups, each with a label column and a value column. Each visible property is routed by its
 * viewlabelhead into one of six buckets. The first property of a bucket creates a group element
 * through createGroupElement. Every visible property then gets viewrow, viewcol and viewgroup
 * attributes plus a matching label element. Hidden properties are placed on row 1 with no label,
 * and the document is modified in place and returned.
 */
package com.ec.prod.po.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 This transformer is used for the TWO COLUMNS OF PROPERTIES forms,
 sets the rows, columns and section groups for the properties and their labels.
 */
public class TruckTicketFormTransformer implements IDocumentTransformer {
    private final Logger log = Logger.getLogger(getClass());

    public Document transform(Document data, Map args,
                              ViewEvent viewEvent)
            throws TransformerException {

        // Only the first class element is used; group and label elements are added to this same
        // element while its properties are walked.
        Element classElement =
            (Element)data.selectSingleNode("data/class");
        List properties = classElement.selectNodes("property");

        // Per-property working values: propertyRow and labelRow always receive the same row, and
        // labelCol holds the bucket's label number, from which viewgroup is derived.
        int propertyRow = 1;
        int labelRow = 1;
        int propertyCol = 1;
        int labelCol = 1;

        // One next-row counter per bucket (General, Volume, Scale, Impurities, Calculated, other),
        // each starting at 2, below the row 1 that group elements and hidden properties use.
        int row1 = 2;
        int row2 = 2;
        int row3 = 2;
        int row4 = 2;
        int row5 = 2;
        int row6 = 2;

        // col grows by two for each new bucket; labelNo also grows by two for each new bucket
        // except General, which always uses label 1.
        int col = 0;
        int labelNo = 1;

        int colGen = 0;
        int colVol = 0;
        int colScale = 0;
        int colImp = 0;
        int colCalc = 0;
        int colOthers = 0;

        int labelGen = 0;
        int labelVol = 0;
        int labelScale = 0;
        int labelImp = 0;
        int labelCalc = 0;
        int labelOthers = 0;

        // Each flag turns true on the first property of its bucket, so that bucket's group is
        // created only once.
        boolean flagGen = false;
        boolean flagVol = false;
        boolean flagScale = false;
        boolean flagImp = false;
        boolean flagCalc = false;
        boolean flagOthers = false;

        // Index in the class element's content where the next group is inserted; because
        // createGroupElement returns it incremented, groups stay at the front in first-seen order.
        int posGroup = 0;

        Iterator it = properties.iterator();
        // Starting column for hidden properties. It counts down so each hidden property gets its
        // own viewcol: with 12 properties, the first hidden one gets 12 and the next gets 11.
        int size = properties.size();
        while (it.hasNext()) {
            Element property = (Element)it.next();
            String section = property.attributeValue("viewlabelhead");
            String hidden = property.attributeValue("viewhidden");
            String propName = property.attributeValue("name");
            log.debug("viewlabelhead = " + section);

            // Only the value "true", ignoring case, hides a property; hidden properties get no
            // viewgroup and no label element.
            if (hidden != null && hidden.equalsIgnoreCase("true")) {
                log.debug("Non-visible element: " + propName);
                property.addAttribute("viewrow", "1").addAttribute("viewcol",
                                                                   "" + (size--));
                continue;
            }

            // Section names are matched exactly and case-sensitively, so any other name, including
            // a differently cased one, falls into the shared last bucket.
            if (section.equals("General")) {
                if (!flagGen) {
                    flagGen = true;
                    col += 2;
                    colGen = col;
                    labelGen = 1;
                    // Example with General seen first: col becomes 2, so the group gets viewgroup
                    // 1 and viewsubgroup 2, and General properties get viewgroup labelCol + 1 = 2.
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colGen;
                propertyRow = row1;
                labelRow = row1;
                labelCol = 1;
                row1++;
            } else if (section.equals("Volume")) {
                if (!flagVol) {
                    // Example with Volume as the second new bucket: labelNo is 3 and col is 4, so
                    // the group gets viewgroup 3 and viewsubgroup 4, and Volume properties get
                    // viewgroup 3 + 1 = 4.
                    labelNo += 2;
                    flagVol = true;
                    col += 2;
                    colVol = col;
                    labelVol = labelNo;
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colVol;
                propertyRow = row2;
                labelRow = row2;
                labelCol = labelVol;
                row2++;
            } else if (section.equals("Scale")) {
                if (!flagScale) {
                    labelNo += 2;
                    flagScale = true;
                    col += 2;
                    colScale = col;
                    labelScale = labelNo;
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colScale;
                propertyRow = row3;
                labelRow = row3;
                labelCol = labelScale;
                row3++;
            } else if (section.equals("Impurities")) {
                if (!flagImp) {
                    labelNo += 2;
                    flagImp = true;
                    col += 2;
                    colImp = col;
                    labelImp = labelNo;
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colImp;
                propertyRow = row4;
                labelRow = row4;
                labelCol = labelImp;
                row4++;
            } else if (section.equals("Calculated")) {
                if (!flagCalc) {
                    labelNo += 2;
                    flagCalc = true;
                    col += 2;
                    colCalc = col;
                    labelCalc = labelNo;
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colCalc;
                propertyRow = row5;
                labelRow = row5;
                labelCol = labelCalc;
                row5++;
            } else {
                // All unlisted section names share this one bucket, and its group is labelled with
                // the first such name seen.
                if (!flagOthers) {
                    labelNo += 2;
                    flagOthers = true;
                    col += 2;
                    colOthers = col;
                    labelOthers = labelNo;
                    posGroup =
                            createGroupElement(section, col - 1, classElement, posGroup);
                }
                propertyCol = colOthers;
                propertyRow = row6;
                labelRow = row6;
                labelCol = labelOthers;
                row6++;
            }

            // The property always goes in viewcol 2 and its label in viewcol 1 on the same row;
            // both get viewgroup labelCol + 1, so they share a subgroup.
            property.addAttribute("viewrow", "" + propertyRow).addAttribute("viewcol",
                                                                            "2").addAttribute("viewgroup",
                                                                                              "" +
                                                                                              (labelCol +
                                                                                               1));
            // Labels are appended at the end of the class element's content, after the properties,
            // while groups stay at the front.
            classElement.addElement("label").addAttribute("name",
                                                          propName).addAttribute("viewrow",
                                                                         "" +
                                                                         propertyRow).addAttribute("viewcol",
                                                                                                 "1").addAttribute("viewgroup",
                                                                                                                   "" +
                                                                                                                   (labelCol +
                                                                                                                    1));

        }

        // The formatted document is only logged; an IOException while formatting is logged and
        // does not stop the transform.
        try {
            log.debug("After transform: \n" +
                      XMLFormatHelper.toXml(data));
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        return data;
    }

    /**
     * Builds one group spanning two columns, with viewgroup and viewcol set to col and
     * viewsubgroup set to col + 1, then inserts it into the class element's content at posGroup.
     */
    private int createGroupElement(String section, int col,
                                   Element classElement, int posGroup) {
        Element group =
            DocumentHelper.createElement("group").addAttribute("viewgrouplabel",
                                                           section).addAttribute("viewgroup",
                                                                                 "" +
                                                                                 col).addAttribute("viewsubgroup",
                                                                                                   "" +
                                                                                                   (col +
                                                                                                    1)).addAttribute("viewrow",
                                                                                                                     "1").addAttribute("viewcol",
                                                                                                                                       "" +
                                                                                                                                       col).addAttribute("viewcolspan",
                                                                                                                                                         "2").addAttribute("viewalign",
                                                                                                                                                                           "top");

        // dom4j's content() is the element's backed child list, so adding to it inserts the group
        // into the element; posGroup++ inserts at the current index and returns the next one.
        List classElements = classElement.content();
        classElements.add(posGroup++, group);

        return posGroup;
    }

}
