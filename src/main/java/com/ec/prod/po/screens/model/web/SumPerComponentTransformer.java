/*
 * Looks up the view format mask stored for one attribute of class STRM_MTH_PC_CP_STATUS and writes
 * it onto the matching sum property of every class element in the document. transform takes the
 * attribute name from args and passes it to getClassViewFormatMask, which reads the mask from the
 * presentation table. updatePres then copies that mask into the SUM_WT or SUM_VOL property. Any
 * failure on this path ends as a TransformerException.
 */
package com.ec.prod.po.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This class transforms the document to use the view format mask of the class
 * attribute presentation for the component sums.
 * 
 * 
 */
public class SumPerComponentTransformer
        implements
            IDocumentTransformer {

    // a logging category
    private Logger log = Logger.getLogger(SumPerComponentTransformer.class);
    /**
     * Compiled once and shared by all instances; it matches every class element directly under the
     * data root.
     */
    private static final XPath classXPath = DocumentHelper
            .createXPath("/data/class");
    private static String className = "STRM_MTH_PC_CP_STATUS";
    /**
     * Compared ignoring case in updatePres: WT_FRAC selects the SUM_WT property and VOL_FRAC
     * selects the SUM_VOL property.
     */
    private static String WT_FRAC = "WT_FRAC";
    private static String VOL_FRAC = "VOL_FRAC";

    /**
     * Transforms the document to set the view format mask of the sum property
     * 
     * @param data
     *            the document to transform.
     * @param args
     *            Additional information that may be passed in.
     * @param viewEvent
     *            ViewEvent being processed.
     * @return transformed Document.
     * 
     */
    public Document transform(Document data, Map args, ViewEvent viewEvent)
            throws TransformerException {
        try {
            // The same attribute name is both the database lookup key and the switch that picks
            // which sum property gets updated.
            String attrName = (String) args.get("attrName");
            String classVfm = null;
            classVfm = this.getClassViewFormatMask(this.className, attrName);
            this.updatePres(data, attrName, classVfm);
            return data;
        } catch (Exception e) {
            log.error("Error in SumPerComponentTransformer", e);
            throw new TransformerException(
                    "Error in SumPerComponentTransformer", e);
        }

    }

    /**
     * Returns the text after '=' in the viewformatmask entry of the attribute's static
     * presentation syntax, or null when no row matches.
     */
    private String getClassViewFormatMask(String className, String attrName)
            throws SQLException, NamingException, ParseException {
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        String sql = null;
        String classVfm = null;
        try {
            conn = ConnectionFactory.getConnection();
            sql = "";
            // The nested selects cut one entry out of a ';'-separated list. For
            // "viewwidth=100;viewformatmask=#,##0.00;viewalign=right", firstno is 15 and the ';'
            // after it gives lastno 23. That makes firsttolast "viewformatmask=#,##0.00", and the
            // outer substr returns "#,##0.00". When no ';' follows the entry, decode maps -1 to
            // the full length, so the rest of the string is taken.
            sql = "select substr(firsttolast, instr(firsttolast, \'=\') + 1) from ( select static_presentation_syntax, substr(static_presentation_syntax, firstno, decode(lastno, -1, length(static_presentation_syntax), lastno)) firsttolast from ( select static_presentation_syntax, firstno, (instr(substr(static_presentation_syntax, firstno),\';\') - 1) lastno from ( select static_presentation_syntax, instr(static_presentation_syntax, \'viewformatmask\') firstno from class_attr_presentation where class_name = ? and attribute_name = ? ) ) ) ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, className);
            pstmt.setString(2, attrName);
            rs = pstmt.executeQuery();
            // Only the first row is read.
            if (rs.next()) {
                classVfm = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("sql failed", e);
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            // Called on both the success and the failure path, so the connection, statement and
            // result set are handed back either way.
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
        return classVfm;
    }

    private void updatePres(Document data, String attrName, String classVfm) {
        Element classElement = null;
        Element vfmElement = null;
        String vfmValue = null;
        Iterator iter = null;
        iter = classXPath.selectNodes(data).iterator();
        while (iter.hasNext()) {
            classElement = (Element) iter.next();
            vfmElement = null;
            vfmValue = null;
            if (this.WT_FRAC.equalsIgnoreCase(attrName)) {
                vfmElement = (Element) classElement
                        .selectSingleNode("property[@name=\'SUM_WT\']");
            }
            if (this.VOL_FRAC.equalsIgnoreCase(attrName)) {
                vfmElement = (Element) classElement
                        .selectSingleNode("property[@name=\'SUM_VOL\']");
            }
            vfmValue = vfmElement.attributeValue("viewformatmask");
            // The comparison ignores case, so the attribute is rewritten only when the stored mask
            // differs by more than letter case.
            if (!vfmValue.equalsIgnoreCase(classVfm)) {
                vfmElement.addAttribute("viewformatmask", classVfm);
            }
        }
    }
}
