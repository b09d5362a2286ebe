/*
 * Turns the navigation arguments in a ViewEvent's XML (the numbered CLASS_NAMEn, OBJECT_IDn and
 * OBJECT_NAMEn children of RetrieveArgs/nav) into a list of per-level class entries. From that
 * list it derives SQL filter text for group downtime rows, model argument strings and class name
 * lists. toLinkList builds the list and calls getObjectClassName once per non-empty object id to
 * decide which class an id belongs to. getValidParent resolves a class's nearest recorded parent
 * level. The produce methods share the formattedList field, built in the constructor or on their
 * first call and then reused, while getGroupSQL rebuilds its own list on every call.
 */
package com.ec.prod.pd.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class WellEqpmHelper {
    
    private static Logger log = Logger.getLogger(WellEqpmHelper.class);
    private ViewEvent viewEvent;
    /**
     * Cached result of toLinkList, shared by the produce methods; once built it is never
     * refreshed, so it reflects the ViewEvent as it was when first converted.
     */
    private List<GroupModelObjects> formattedList = null;
    
    /**
     * Prefix joined with OBJECT_IDn or OBJECT_NAMEn in toLinkList to read the values for level n.
     */
    private static final String xpathParentPath = "//RetrieveArgs/nav/";
    /**
     * Matches every nav child whose name starts with CLASS_NAME, including a bare CLASS_NAME
     * element, which toLinkList skips.
     */
    private static final XPath classSequenceXPath = DocumentHelper.createXPath("//RetrieveArgs/nav/*[starts-with(name(),'CLASS_NAME')]");
    private static final XPath lastClassNameXPath = DocumentHelper.createXPath("//RetrieveArgs/nav/NAV_CLASS_NAME");
    private static final XPath lastObjectIDXPath = DocumentHelper.createXPath("//RetrieveArgs/nav/NAV_OBJECT_ID");
    
    /**
     * One entry per class at one navigation level; a level listing several classes yields several
     * entries sharing the same SEQUENCE, OBJECT_ID and OBJECT_NAME source values.
     */
    private class GroupModelObjects {
        /**
         * Numeric suffix of the CLASS_NAMEn element the entry came from, so CLASS_NAME3 gives 3;
         * level 1 is treated as the top of the hierarchy.
         */
        private int SEQUENCE = 0;
        /**
         * Set only when the database reports this object's class as equal to CLASS_NAME (see
         * addToList); otherwise it stays blank.
         */
        private String OBJECT_ID = "";
        private String OBJECT_NAME = "";
        private String OBJECT_CLASS_NAME = "";
        private String CLASS_NAME = "";
        /**
         * Class name of an entry at SEQUENCE minus one, or blank for entries that had no previous
         * level.
         */
        private String PARENT_CLASS_NAME = "";
        
        private GroupModelObjects() {}
        
        private GroupModelObjects(int seq, String objId, String objName, String objClassName, String className, String parentClassName) {
            SEQUENCE = seq;
            OBJECT_ID = objId;
            OBJECT_NAME = objName;
            OBJECT_CLASS_NAME = objClassName;
            CLASS_NAME = className;
            PARENT_CLASS_NAME = parentClassName;
        }
        
        private boolean isTopLevel() {
            if (SEQUENCE == 1)
                return true;
            return false;
        }
    }

    
    /**
     * Construct WellEqpmHelper object without conversion of ViewEvent
     */
     public WellEqpmHelper(ViewEvent ve) {
         // formattedList stays null here, so the first produce call builds it from this ViewEvent.
         this.viewEvent = ve;
    }
    
    /**
     * Construct WellEqpmHelper object with flag to control whether to convert the ViewEvent or not
     * It is no need to repeatedly tranform ViewEvent to linked list. We can transform it once and use it more than once.
     * @param formatViewEvent TRUE=do the transformation and populate the linked list
     */
     public WellEqpmHelper(ViewEvent ve, boolean formatViewEvent) {
         this.viewEvent = ve; 
         // Converting up front lets later calls reuse one list instead of repeating the per-object
         // database lookups in toLinkList.
         if (formatViewEvent)
             formattedList = toLinkList(ve);
    }
    
     /**
     * Produces group model sql condition
     * This method is working with traversal ViewEvent.
     */
    public String getGroupSQL(String groupType, String date) {
        StringBuffer sql = new StringBuffer();
        StringBuffer objConditionSql = new StringBuffer();
        
        // store last navigate class name, used to generate the class condition.
        String lastChildClassName = lastClassNameXPath.selectSingleNode(viewEvent.getDocument()).getText();
        int lastChildIndex = 0;
        List gmPairs = toLinkList(viewEvent);
        
        // Finds the position of the first entry whose class equals the last navigated class,
        // ignoring case; if none matches, the index ends equal to the list size.
        for (Iterator iterator = gmPairs.iterator(); iterator.hasNext();) {
            GroupModelObjects gmoElem = (GroupModelObjects) iterator.next();
            if (gmoElem.CLASS_NAME.equalsIgnoreCase(lastChildClassName))
                break;
            lastChildIndex++;
            
        }
        // Get group model class's objects
        ArrayList<String> gmObjectList= new ArrayList<String>();
        // Collects distinct class names in list order, splitting any name that contains commas so
        // each part is listed once.
        for (Iterator iterator = gmPairs.iterator(); iterator.hasNext();) {
            GroupModelObjects gmElem = (GroupModelObjects) iterator.next();
            if (gmElem.CLASS_NAME.indexOf(",") > 0) {
                String[] multiElem = gmElem.CLASS_NAME.split(",");
                for(int i=0; i<multiElem.length; i++) {
                    if(!gmObjectList.contains(multiElem[i]))
                        gmObjectList.add(multiElem[i]);
                }
            } else {
                if(!gmObjectList.contains(gmElem.CLASS_NAME))
                    gmObjectList.add(gmElem.CLASS_NAME);
            }
        }

        // Generate object condition sql
        for (int i=0; i<gmObjectList.size(); i++) {
            int gmObjectIndex = 0;
            boolean isInList = false;
            GroupModelObjects gmElem = null;
            // Finds the first entry for this class; if none is found, gmElem is left holding the
            // last entry in the list and isInList stays false.
            for (Iterator iterator = gmPairs.iterator(); iterator.hasNext();) {
                gmElem = (GroupModelObjects) iterator.next();
                if (gmElem.CLASS_NAME.equalsIgnoreCase(gmObjectList.get(i))) {
                    isInList = true;
                    break;
                }
                gmObjectIndex++;
            }
            
            String parentObjId = "";
            String parentClassName = "";
            // Level-1 classes get no condition, since they have no parent level to filter by.
            if (!gmElem.isTopLevel()) {
                if (objConditionSql.length() > 0)
                    objConditionSql.append(" OR ");
                
                if (isInList) {
                    // The parent is the entry with the highest sequence among entries of this
                    // class's recorded parent classes, chosen without regard to whether it has an
                    // object id.
                    parentObjId = getValidParent(gmPairs, gmElem.CLASS_NAME, false).OBJECT_ID;
                    parentClassName = getValidParent(gmPairs, gmElem.CLASS_NAME, false).CLASS_NAME;
                } else {
                    // Without a matching entry, the entry for the last navigated class serves as
                    // the parent.
                    parentObjId = ((GroupModelObjects) gmPairs.get(lastChildIndex)).OBJECT_ID;
                    parentClassName = ((GroupModelObjects) gmPairs.get(lastChildIndex)).CLASS_NAME;
                }
                // Each condition keeps rows of this object type whose parent, resolved by
                // ecgp_group.findParentObjectId for the group type, parent class and date, equals
                // the selected parent object id; the date must be a date-time string with a
                // literal T between date and time.
                objConditionSql.append("(").
                                append("OBJECT_TYPE='"+quoteSql(gmObjectList.get(i))+"' AND ").
                                append("'"+quoteSql(parentObjId)+"'=ecgp_group.findParentObjectId('"+quoteSql(groupType)+"','"+quoteSql(parentClassName)+"','"+quoteSql(gmObjectList.get(i))+"',OBJECT_ID,to_date('"+quoteSql(date)+"','yyyy-mm-dd\"T\"hh24:mi:ss'))").
                                append(")");
            }
        }
        // With no conditions, 1=0 is used so the filter matches no rows instead of yielding an
        // empty pair of parentheses.
        sql.append("DOWNTIME_CLASS_TYPE='GROUP' AND (").append(objConditionSql.length() > 0 ? objConditionSql.toString() : "1=0").append(")");
        if (log.isDebugEnabled())
            log.debug("Object Condition SQL: \n" + sql.toString());
        return sql.toString();
    }
    
    /**
     * Produces group model sql condition
     * This method uses a class list as the source data to generate the group model sql.
     * @param excludeClass ':' separated list of classes left out of the condition
     */
    public String produceGroupSQL(String groupType, String date, String excludeClass) {
        StringBuffer sql = new StringBuffer();
        StringBuffer objConditionSql = new StringBuffer();
        List<String> excludeClassLst = null;
        boolean foundTopLevelObj = false;
        
        if (this.formattedList == null)
            this.formattedList = toLinkList(viewEvent);
        
        // Exclusion is case-sensitive and exact, so passing "A:B" skips only classes named A or B.
        if (excludeClass != null && !excludeClass.equals(""))
            excludeClassLst = Arrays.asList(excludeClass.split(":"));
        
        // Get group model class's objects
        ArrayList<String> groupModelObjClasses = getGroupModelClasses(this.formattedList);
        
        // Produces object condition sql
        for (Iterator<String> iterator = groupModelObjClasses.iterator(); iterator.hasNext();) {
            String className = iterator.next();
            boolean isTopLevel = false;
            boolean isInclude = true;
            if (excludeClassLst != null && excludeClassLst.contains(className))
                isInclude = false;
            // Only the first class equal to the first list entry's class counts as top level; that
            // class gets no condition.
            if (!foundTopLevelObj) {
                GroupModelObjects tmp = this.formattedList.get(0);
                if (tmp.CLASS_NAME.equalsIgnoreCase(className)) {
                    foundTopLevelObj = true;
                    isTopLevel = true;
                }
            }
            
            if (!isTopLevel) {
                String parentName = "";
                String parentObjectId = "";
                String tmpChildClassName = className;
                GroupModelObjects parentGmo = null;
                // walk up the parents until one with an object id is found, or past the top level
                while (parentObjectId.equals("")) {
                    parentGmo = getValidParent(this.formattedList, tmpChildClassName, false);
                    if (parentGmo == null)
                        break;
                    parentObjectId = parentGmo.OBJECT_ID;
                    if (parentObjectId.equals("")) {
                        tmpChildClassName = parentGmo.CLASS_NAME;
                    } else {
                        parentName = parentGmo.CLASS_NAME;
                    }
                }
                
                // Excluded classes are still resolved above but add nothing to the condition.
                if (isInclude) {
                    if (objConditionSql.length() > 0)
                        objConditionSql.append(" OR ");
                    
                    objConditionSql.append("(").
                            append("OBJECT_TYPE='"+quoteSql(className)+"' AND ").
                            append("'"+quoteSql(parentObjectId)+"'=ecgp_group.findParentObjectId('"+quoteSql(groupType)+"','"+quoteSql(parentName)+"','"+quoteSql(className)+"',OBJECT_ID,to_date('"+quoteSql(date)+"','yyyy-mm-dd\"T\"hh24:mi:ss'))").
                            append(")");
                }
            }
        }
        // Same 1=0 fallback as getGroupSQL, so excluding every class gives a filter that matches
        // nothing.
        sql.append("DOWNTIME_CLASS_TYPE='GROUP' AND (").append(objConditionSql.length() > 0 ? objConditionSql.toString() : "1=0").append(")");
        if (log.isDebugEnabled())
            log.debug("Object Condition SQL: \n" + sql.toString());
        return sql.toString();
    }
    
    /**
     * Produce group model class's parameter arguments for model caller
     * Note: user must provide the specific nav component name which the model being attached
     * @param navComponent e.g. 'NavigatePanel_wellOflPnl_wellNav.tree'
     */
    public String produceGroupModelArgs(String navComponent) {
        StringBuffer fullArgs = new StringBuffer();
        boolean foundTopLevelObj = false;
        
        if (this.formattedList == null)
            this.formattedList = toLinkList(viewEvent);
        ArrayList<String> groupModelObjClasses = getGroupModelClasses(this.formattedList);
        
        for (Iterator<String> iterator = groupModelObjClasses.iterator(); iterator.hasNext();) {
            String clsName = iterator.next();
            boolean isTopLevel = false;
            
            if (!foundTopLevelObj) {
                GroupModelObjects tmp = this.formattedList.get(0);
                if (tmp.CLASS_NAME.equalsIgnoreCase(clsName)) {
                    foundTopLevelObj = true;
                    isTopLevel = true;
                }
            }
            
            if (!isTopLevel) {
                // Passing true restricts the search to parent entries that carry an object id;
                // classes with no such parent add no argument.
                GroupModelObjects parentGmo = getValidParent(this.formattedList, clsName, true);
                if (parentGmo != null) {
                    if (fullArgs.length() > 0)
                        fullArgs.append("$");
                    // Builds one "$"-separated pair per class. For example, class B whose parent
                    // is at level 1, with navComponent X, gives
                    // RetrieveArg.PRT_ID_B=RetrieveArgs.X.OBJECT_ID1, pointing the model at the
                    // parent level's object id.
                    fullArgs.append("RetrieveArg.PRT_ID_").
                    append(clsName).
                    append("=").
                    append("RetrieveArgs.").
                    append(navComponent).append(".OBJECT_ID").
                    append(Integer.toString(parentGmo.SEQUENCE));
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug("Produced group model args :\n" + fullArgs.toString());
        return fullArgs.toString();
    }
    
    /**
     * Generates group model class list in CSV format, include top level class.
     */
    public String produceGroupModelClassesCSV(String separator) {
        boolean includeTopLevel = true;
        return produceGroupModelClassesCSV(separator, includeTopLevel);
    }
    
    /**
     * Joins the distinct class names in list order with the separator, for example "A;B;C" for
     * separator ";"; when includeTopLevel is false, every name equal (ignoring case) to the first
     * entry's class is left out, giving "B;C".
     */
    public String produceGroupModelClassesCSV(String separator, boolean includeTopLevel) {
        String csv = "";
        String className = "";
        if (this.formattedList == null)
            this.formattedList = toLinkList(viewEvent);
        ArrayList<String> classLst = getGroupModelClasses(this.formattedList);
        for (Iterator<String> iterator = classLst.iterator(); iterator.hasNext();) {
            className = iterator.next();
            if (!includeTopLevel) {
                if (!className.equalsIgnoreCase(this.formattedList.get(0).CLASS_NAME)) {
                    csv += (csv.length() > 0 ? separator : "");
                    csv += className;
                }
            } else {
                csv += (csv.length() > 0 ? separator : "");
                csv += className;
            }
        }
        return csv;
    }

    /**
     * Transform ViewEvent to linked list. class name and corresponding parent object id, name, class name  
     * @return List<GroupModelObjects>
     */
    private List<GroupModelObjects> toLinkList(ViewEvent ve) {
        // Levels are appended in the order the XPath returns the nav children, and each level
        // looks up its parent among entries already added, so the parent level must appear earlier
        // in the document.
        List<GroupModelObjects> gmPairs = Collections.synchronizedList(new LinkedList<GroupModelObjects>());
        String gmClassName = "";
        String gmParentClassName = "";
        int gmSequence = 0;
        String gmObjectId = "";
        String gmObjectName = "";
        String gmObjectClassName = "";
        List<Element> elemLst = classSequenceXPath.selectNodes(ve.getDocument());
        try {
            for (Iterator iter = elemLst.iterator(); iter.hasNext();) {
                Element innerElem = (Element) iter.next();
                String elemName = innerElem.getName();
                // The bare CLASS_NAME element has no level number and is skipped.
                if (!elemName.equals("CLASS_NAME")) {
                    gmSequence = Integer.parseInt(elemName.substring("CLASS_NAME".length()));
                    gmObjectId = 
                        ve.getDocument().selectSingleNode(xpathParentPath+"OBJECT_ID"+gmSequence).getText();
                    gmObjectName = 
                        ve.getDocument().selectSingleNode(xpathParentPath+"OBJECT_NAME"+gmSequence).getText();
                    
                    if (!gmObjectId.equals("")) {
                        // One database query per level with an id; its result decides in addToList
                        // which of the level's classes keeps the id.
                        gmObjectClassName = this.getObjectClassName(gmObjectId);
                    } else {
                        gmObjectClassName = "";
                    }
                        
                    
                    // Strips quotes and parentheses so a list such as ('A','B') becomes A,B and
                    // then splits into one entry per class.
                    String elemTxt = innerElem.getText().replace("'", "").replace("(", "").replace(")", "");
                    String[] elemTxts = elemTxt.split(",");
                    for (int i=0; i<elemTxts.length; i++) {
                        gmClassName = elemTxts[i];
                        ArrayList<GroupModelObjects> prtLst = getParent(gmPairs, gmSequence);
                        // When the previous level holds several entries, this class gets one entry
                        // for each parent whose class differs from its own. For example, if level
                        // 2 holds A and B, then C at level 3 is added twice, with parents A and B.
                        if (prtLst.size() > 1) {
                            for (Iterator iterator =prtLst.iterator(); iterator.hasNext();) {
                                GroupModelObjects prtGmo = (GroupModelObjects) iterator.next();
                                if (!prtGmo.CLASS_NAME.equalsIgnoreCase(gmClassName)) {
                                    gmParentClassName = prtGmo.CLASS_NAME;
                                    addToList(gmPairs, gmSequence, gmObjectId, gmObjectName, gmObjectClassName, gmClassName, gmParentClassName);    
                                }
                            }
                        } else if (prtLst.size() == 1) {
                            gmParentClassName = prtLst.get(0).CLASS_NAME;
                            addToList(gmPairs, gmSequence, gmObjectId, gmObjectName, gmObjectClassName, gmClassName, gmParentClassName);
                        } else {
                            // No entry exists at the previous level, as for level 1, so the parent
                            // class is left blank.
                            gmParentClassName = "";
                            addToList(gmPairs, gmSequence, gmObjectId, gmObjectName, gmObjectClassName, gmClassName, gmParentClassName);
                        }
                    }
                }
            }
        } catch (NamingException e) {
            log.error("Problem storing element in linkedlist.",e);
        }
        return gmPairs;
    }
    
    /**
     * Distinct names use case-sensitive comparison, so names differing only by case are both
     * listed.
     */
    private ArrayList<String> getGroupModelClasses(List<GroupModelObjects>linkList) {
        ArrayList<String> gmObjectList= new ArrayList<String>();
        for (Iterator<GroupModelObjects> iterator = linkList.iterator(); iterator.hasNext();) {
            GroupModelObjects gmo = iterator.next();
            if(!gmObjectList.contains(gmo.CLASS_NAME))
                gmObjectList.add(gmo.CLASS_NAME);
        }
        return gmObjectList;
    }
    
    /**
     * Returns every entry exactly one level above the given sequence, in list order; for level 1
     * it looks for level 0 and so returns an empty list.
     */
    private ArrayList<GroupModelObjects> getParent(List<GroupModelObjects>src, int childClassSequence) {
        GroupModelObjects gmo = null;
        ArrayList<GroupModelObjects> parentList = new ArrayList<GroupModelObjects>();
        for (Iterator iterator = src.iterator(); iterator.hasNext();) {
            gmo = (GroupModelObjects) iterator.next();
            if (gmo.SEQUENCE == childClassSequence-1)
                parentList.add(gmo);
        }
        return parentList;
    }
    
    /**
     * First gathers the parent class names recorded on every entry of the child class, then keys
     * matching parent entries by sequence and returns the one with the highest sequence, or null
     * if none match. Among entries sharing a sequence, the later one in the list wins. With
     * excludeNotNull true, parents with a blank OBJECT_ID are ignored.
     */
    private GroupModelObjects getValidParent(List<GroupModelObjects>src, String childClassName, boolean excludeNotNull) {
        Map<Integer, GroupModelObjects> parentMap = Collections.synchronizedMap(new TreeMap<Integer, GroupModelObjects>());
        Hashtable<String, GroupModelObjects> parentHash = new Hashtable<String, GroupModelObjects>();
        GroupModelObjects gmo = null;
        for (Iterator<GroupModelObjects> iterator = src.iterator(); iterator.hasNext();) {
            gmo = iterator.next();
            if (gmo.CLASS_NAME.equalsIgnoreCase(childClassName))
                parentHash.put(gmo.PARENT_CLASS_NAME, gmo);
        }
        for (Iterator<GroupModelObjects> iterator = src.iterator(); iterator.hasNext();) {
            gmo = iterator.next();
            if (excludeNotNull) {
                // This lookup of parent class names is case-sensitive, unlike the child class
                // match above.
                if (parentHash.containsKey(gmo.CLASS_NAME) && !gmo.OBJECT_ID.equals(""))
                    parentMap.put(gmo.SEQUENCE, gmo);
            } else {
                if (parentHash.containsKey(gmo.CLASS_NAME))
                    parentMap.put(gmo.SEQUENCE, gmo);
            }
        }
        TreeMap<Integer, GroupModelObjects> notNullParent = new TreeMap<Integer, GroupModelObjects>(parentMap);
        if (!notNullParent.isEmpty())
            gmo = notNullParent.get(notNullParent.lastKey());
        else
            gmo = null;
        return gmo;
    }
    
    private void addToList(List<GroupModelObjects> targetList, 
                           int seq, 
                           String objId, 
                           String objName, 
                           String objClassName, 
                           String className, 
                           String parentClassName) {
        GroupModelObjects newGmo;
        boolean isValid = false;
        // The level's object id is kept only on the entry whose class matches the object's actual
        // class, ignoring case; sibling classes at that level get a blank id and object class.
        if (objClassName.equalsIgnoreCase(className))
            isValid = true;
        
        if (isValid)
            newGmo = new GroupModelObjects(seq, objId, objName, objClassName, className, parentClassName);
        else
            newGmo = new GroupModelObjects(seq, "", objName, "", className, parentClassName);
        targetList.add(newGmo);
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String quoteSql(String value) {
        // A null value is passed through unchanged, and string concatenation then writes the text
        // null into the literal.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Asks the database for the class of an object through ecdp_objects.GetObjClassName, binding
     * the id as a parameter; it returns an empty string if there is no row or the query throws
     * SQLException, which is logged.
     */
    public String getObjectClassName(String objectID)throws NamingException{
        String sql="SELECT ecdp_objects.GetObjClassName(?) FROM DUAL";
        String objectClassName = "";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
    
           pstmt.setString(1, objectID);
            
            rset = pstmt.executeQuery();
            
            if (rset.next()) {
                objectClassName = rset.getString(1);
            }
        } catch (SQLException e) {
            log.error("SQL failed: "+sql, e);
        } finally {
            // Releases the connection, statement and result set whether or not the query
            // succeeded.
            ConnectionFactory.cleanUp(conn,pstmt,rset);
        }       
            return objectClassName;
    }
}
