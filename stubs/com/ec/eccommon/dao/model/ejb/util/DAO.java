/*
 * Stand-in for the EC framework's generic data access object. One plain rule maps a class to its relation:
 * class X is stored in DV_X (see relation). An object's <id> is its OBJECT_ID.
 * changeObjects applies a <data> document's create/modify/delete objects; getObjects runs a query document
 * (<data><query><fromdate/><todate/></query><class name="X"/><object name="X"><property name="P" operator="="
 * value="V"/><sql><where>...</where></sql></object><sort><property name="P" order="asc"/></sort></data>).
 * A filter property may give its value as datavalue instead of value; a <sort name="X"> applies to class X only.
 * A <query> window (<fromdate>, <todate>) gives the versioned relations (columns DAYTIME and END_DATE) only the rows
 * valid in it: DAYTIME <= todate and END_DATE null or after fromdate. <recordstatus> is not read.
 * The result's class properties carry the dataunit and viewunit of their measurement type (CLASS_ATTRIBUTE.UOM_CODE).
 */
package com.ec.eccommon.dao.model.ejb.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.util.sql.ConnectionFactory;

public class DAO {

    public static String relation(String className) {
        return "DV_" + className.toUpperCase();
    }

    public Document changeObjects(Document doc, Connection conn) throws DAOException {
        try {
            for (Iterator it = doc.getRootElement().elementIterator("object"); it.hasNext();) {
                Element object = (Element) it.next();
                String status = object.attributeValue("status", "unchanged");
                List<String> names = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                for (Iterator p = object.elementIterator("property"); p.hasNext();) {
                    Element property = (Element) p.next();
                    names.add(property.attributeValue("name"));
                    values.add(property.attributeValue("datavalue"));
                }
                String table = relation(object.attributeValue("name"));
                String id = object.elementText("id");
                String sql;
                if ("create".equals(status)) {
                    sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                            + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
                } else if ("modify".equals(status)) {
                    sql = "UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE OBJECT_ID = ?";
                    values.add(id);
                } else if ("delete".equals(status)) {
                    sql = "DELETE FROM " + table + " WHERE OBJECT_ID = ?";
                    values.clear();
                    values.add(id);
                } else {
                    continue;
                }
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i);
                        ps.setString(i + 1, value == null || value.length() == 0 ? null : value);
                    }
                    ps.executeUpdate();
                }
            }
            return doc;
        } catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
    }

    public Document getObjects(Document query, Connection conn) throws DAOException {
        Connection c = conn;
        try {
            if (c == null) {
                c = ConnectionFactory.getConnection();
            }
            Document result = DocumentHelper.createDocument();
            Element data = result.addElement("data");
            Element root = query.getRootElement();
            for (Iterator it = root.elementIterator("class"); it.hasNext();) {
                String className = ((Element) it.next()).attributeValue("name");
                Element filter = (Element) root.selectSingleNode("object[@name='" + className + "']");
                Element sort = (Element) root.selectSingleNode("sort[@name='" + className + "']");
                if (sort == null) {
                    sort = (Element) root.selectSingleNode("sort[not(@name)]");
                }
                readClass(c, className, filter, sort, root.element("query"), data);
            }
            return result;
        } catch (Exception e) {
            throw new DAOException(e.getMessage());
        } finally {
            if (conn == null) {
                ConnectionFactory.cleanUp(c, null, null);
            }
        }
    }

    private void readClass(Connection conn, String className, Element filter, Element sort, Element window,
            Element data) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + relation(className) + " WHERE 1=1");
        List<String> binds = new ArrayList<String>();
        if (filter != null) {
            for (Iterator p = filter.elementIterator("property"); p.hasNext();) {
                Element property = (Element) p.next();
                sql.append(" AND ").append(property.attributeValue("name")).append(' ')
                        .append(property.attributeValue("operator", "=")).append(" ?");
                binds.add(property.attributeValue("value", property.attributeValue("datavalue")));
            }
            for (Iterator w = filter.selectNodes("sql/where").iterator(); w.hasNext();) {
                sql.append(" AND (").append(((Element) w.next()).getText()).append(')');
            }
            for (Iterator b = filter.selectNodes("sql/bindvar").iterator(); b.hasNext();) {
                binds.add(((Element) b.next()).getText());
            }
        }
        if (window != null && versioned(conn, relation(className))) {
            sql.append(" AND DAYTIME <= ? AND (END_DATE IS NULL OR END_DATE > ?)");
            binds.add(window.elementText("todate"));
            binds.add(window.elementText("fromdate"));
        }
        if (sort != null && sort.elements("property").size() > 0) {
            List<String> order = new ArrayList<String>();
            for (Iterator s = sort.elementIterator("property"); s.hasNext();) {
                Element property = (Element) s.next();
                order.add(property.attributeValue("name") + " " + property.attributeValue("order", "asc"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < binds.size(); i++) {
                ps.setString(i + 1, binds.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Element classElm = data.addElement("class").addAttribute("name", className);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    classElm.addElement("property").addAttribute("name", meta.getColumnName(i))
                            .addAttribute("datatype", datatype(meta.getColumnType(i)));
                }
                addUnits(conn, className, classElm);
                while (rs.next()) {
                    Element object = data.addElement("object").addAttribute("name", className)
                            .addAttribute("status", "unchanged");
                    Element id = object.addElement("id");
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String value = isoValue(rs, i, meta.getColumnType(i));
                        if ("OBJECT_ID".equals(meta.getColumnName(i))) {
                            id.setText(value);
                        }
                        object.addElement("property").addAttribute("name", meta.getColumnName(i))
                                .addAttribute("datavalue", value);
                    }
                }
            }
        }
    }

    /**
     * Gives the class properties that have a measurement type (CLASS_ATTRIBUTE.UOM_CODE) their dataunit and viewunit,
     * the CTRL_UOM_SETUP units of that type with DB_UNIT_IND / VIEW_UNIT_IND = 'Y'. Values are returned as stored.
     */
    private static void addUnits(Connection conn, String className, Element classElm) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT ca.ATTRIBUTE_NAME, db.UNIT, vw.UNIT"
                + " FROM CLASS_ATTRIBUTE ca LEFT JOIN CTRL_UOM_SETUP db ON db.MEASUREMENT_TYPE = ca.UOM_CODE"
                + " AND db.DB_UNIT_IND = 'Y' LEFT JOIN CTRL_UOM_SETUP vw ON vw.MEASUREMENT_TYPE = ca.UOM_CODE"
                + " AND vw.VIEW_UNIT_IND = 'Y' WHERE ca.CLASS_NAME = ? AND ca.UOM_CODE IS NOT NULL")) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element property = (Element) classElm.selectSingleNode("property[@name='" + rs.getString(1) + "']");
                    if (property != null && rs.getString(2) != null) {
                        property.addAttribute("dataunit", rs.getString(2));
                    }
                    if (property != null && rs.getString(3) != null) {
                        property.addAttribute("viewunit", rs.getString(3));
                    }
                }
            }
        }
    }

    private static boolean versioned(Connection conn, String table) throws SQLException {
        int found = 0;
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
            while (rs.next()) {
                if ("DAYTIME".equals(rs.getString("COLUMN_NAME")) || "END_DATE".equals(rs.getString("COLUMN_NAME"))) {
                    found++;
                }
            }
        }
        return found == 2;
    }

    private static String datatype(int sqlType) {
        switch (sqlType) {
        case Types.DATE:
        case Types.TIMESTAMP:
            return "DATE";
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return "NUMBER";
        default:
            return "STRING";
        }
    }

    private static String isoValue(ResultSet rs, int column, int sqlType) throws SQLException {
        if ("DATE".equals(datatype(sqlType))) {
            java.sql.Timestamp ts = rs.getTimestamp(column);
            return ts == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(ts);
        }
        if ("NUMBER".equals(datatype(sqlType))) {
            java.math.BigDecimal number = rs.getBigDecimal(column);
            return number == null ? "" : number.stripTrailingZeros().toPlainString();
        }
        String value = rs.getString(column);
        return value == null ? "" : value;
    }
}
