/*
 * Builds dom4j "sql" elements for finder screens to apply. Each one carries a WHERE text with ?
 * placeholders, plus "bindvar" children that hold the values for those placeholders in the same
 * order. getColumnsforCompare turns a pipe-separated column list into a case-insensitive LIKE
 * search across those columns. getObjectPartition and getEquipmentObjectPartition query
 * CLASS_RELATION and the role-based partition tables for the session user's roles, and turn the
 * partition rows into IN / NOT IN conditions. getObjectPartition falls back to 1=1 when nothing
 * restricts the user. Each query opens its own connection and releases it in a finally block, so
 * no connection is held from one query to the next.
 */
package com.ec.prod.co.screens.model.web;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FinderScreenHelper {

    private static Logger log = Logger.getLogger(FinderScreenHelper.class);

    /**
     * Returns a one-element list holding the sql element for a free-text search. The column list
     * is the text CtrlPropertyMetaHelper returns for the given screen type.
     */
    public static List<Element> getColumnsforCompare(String FinderScreenType,String SearchString) throws SQLException,NamingException {
        List<Element> returnList = new ArrayList<Element>();
        String attr_text = CtrlPropertyMetaHelper
                .getCtrlProperty(FinderScreenType);
        localDebug("Before Split on Control Property Text = [" + attr_text + "]");
        Element el = SplitCtrlPropText(attr_text,SearchString,FinderScreenType);
        returnList.add(el);
        localDebug("After Split on Control Property Text = [" + el.asXML() + "]");
        return returnList;
    }

    /**
     * Turns a pipe-separated column list into OR-joined UPPER(col) like ? terms and adds one
     * searchstring bindvar per term, so placeholders and bindvars match in count and order.
     * Example: "NAME|CODE" gives "UPPER(NAME) like ? OR UPPER(CODE) like ?" with two bindvars
     * "%text%".
     */
    private static Element SplitCtrlPropText(String attr_text,String SearchString,String finderScreenType) {
        Element sqlElement = DocumentHelper.createElement("sql");
        String Text= "";
        String reformatText = "";
        String reformattedText = "";
        String StrVal = "";
        int StringLen = 0;

        Text = attr_text.trim();
        String[] SplitText = Text.split("\\|");
        for (int i = 0; i < SplitText.length; i++) {
        	
            // For the truck ticket finder the search compares FROM_OBJECT_NAME and TO_OBJECT_NAME
            // in place of OBJECT_ID and TO_OBJECT_ID.
            if (finderScreenType.equals("FINDER_TRUCK_TICKET") && SplitText[i].equals("OBJECT_ID")) {
            	reformatText =  reformatText + " UPPER(" + "FROM_OBJECT_NAME"+ ") like ? OR";
            	addSearchBindVar(SearchString,sqlElement);
			 } else if (finderScreenType.equals("FINDER_TRUCK_TICKET") && SplitText[i].equals("TO_OBJECT_ID")) {
				 reformatText =  reformatText + " UPPER(" + "TO_OBJECT_NAME"+ ") like ? OR";
	            	addSearchBindVar(SearchString,sqlElement);
			 } else {
				 reformatText =  reformatText + " UPPER(" + SplitText[i] + ") like ? OR";
					addSearchBindVar(SearchString,sqlElement);
			 }
        }
        
        // Strips the leading space and the trailing " OR" left by the loop. The loop always runs
        // at least once, because split returns at least one element, so the text is always long
        // enough for these substring calls.
        StringLen = reformatText.length();
        StrVal = reformatText.substring(StringLen - 2, StringLen);
        if (StrVal.equals("OR"))
        {
            reformattedText = reformatText.substring(1, StringLen - 3);
        }
        sqlElement.addElement("where").setText(reformattedText);

        return sqlElement;

    }

    /**
     * Appends a bindvar child holding a literal value. Callers must add bindvars in the same order
     * as the matching ? marks appear in the where text.
     */
    private static void addBindVar(String bindVar, Element whereElement)
    {
        Element bElement = whereElement.addElement("bindvar");
        bElement.addAttribute("name","bindvar");
        bElement.setText(bindVar);
    }
    /**
     * Wraps the search text in % on both sides so LIKE matches it anywhere in the column, e.g.
     * "ab" becomes "%ab%".
     */
    private static void addSearchBindVar(String SearchString, Element whereElement)
    {
        
        Element bElement = whereElement.addElement("bindvar");
       
        bElement.addAttribute("name","searchstring");
        bElement.setText("%" + SearchString + "%");
        
    }

    /**
     * Limits the finder for ObjectType to the partition rules of the user's roles in four steps.
     * It collects every class reachable upward through CLASS_RELATION, then loads the partition
     * rows for those classes and roles. It then maps IN / NOT IN rows to column names per group
     * type, and finally writes the conditions. If any step finds nothing, the clause is 1=1.
     */
    public List<Element> getObjectPartition(String ObjectType) throws SQLException, NamingException{
    	
    	String sql = "";
    	String objectInUsed = "";
    	StringBuffer reformattedText = new StringBuffer();
    	String roles = "";
    	String tempClassNameInString = "";
    	String completeClassNames = "";
    	Set<String> tempClassNames = new HashSet<String>(); 
    	Set<String> classNames = new HashSet<String>();
    	List<ValueData> objectPartition = new ArrayList<ValueData>();
    	List<String> availableGroupType = new ArrayList<String>();
    	List<String> objectParams = new ArrayList<String>();
    	Map<String, List<ValueData>> allProperties = new HashMap<String, List<ValueData>>();
    	
    	List<Element> returnList = new ArrayList<Element>();
        Element sqlElement = DocumentHelper.createElement("sql");
        
    	PreparedStatement pstmt = null;
    	Connection conn = null;
    	ResultSet rs = null;
    	
    	// EQUIPMENT and TANK_FINDER_OBJECTS use inline SQL with no parameter, so objectParams
    	// stays empty and bindValues binds nothing. Any other type is bound as a single value.
    	if (ObjectType.equals("EQUIPMENT")) {
    		objectInUsed = "(SELECT DISTINCT CLASS_NAME FROM IV_EQUIPMENT)";
    	} else if (ObjectType.equals("TANK_FINDER_OBJECTS")){
    		objectInUsed = "('TANK','CHEM_TANK')"; 
    	} else {
    		objectInUsed = "(?)";
    		objectParams.add(ObjectType);
    	}
    	
    	// First level: classes that point to the target classes through an enabled relation that
    	// has a group type.
    	sql = "SELECT DISTINCT FROM_CLASS_NAME FROM CLASS_RELATION WHERE GROUP_TYPE IS NOT NULL "
    			+"AND NVL(DISABLED_IND, 'N') = 'N' AND TO_CLASS_NAME IN "+objectInUsed;
    	
    	try {
			localDebug("Executing SQL to get the list of class name: " + sql);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			bindValues(pstmt, 1, objectParams);

			rs = pstmt.executeQuery();

			// Both sets get the first level. tempClassNames is the frontier for the walk below,
			// and classNames is the running total.
			while (rs.next()) {
				tempClassNames.add(rs.getString(1));
				classNames.add(rs.getString(1));
			}

		} catch (SQLException sqle) {
			log.error("sql failed: " + sql, sqle);
			throw sqle;
		} catch (NamingException ne) {
			throw ne;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
    	
    	// walk up the class relation hierarchy until no new parent classes are found
    	while (!tempClassNames.isEmpty()) {
    		
    		localDebug("Have found the TEMP class names: " + tempClassNames);
    		
    		tempClassNameInString = "";
        	
	    	// The set is copied to a list so that the placeholder count and the bind order come
	    	// from one fixed sequence.
	    	List<String> tempClassList = new ArrayList<String>(tempClassNames);
	    	tempClassNameInString = placeholders(tempClassList.size());
	    	
	    	sql = "SELECT DISTINCT FROM_CLASS_NAME FROM CLASS_RELATION WHERE GROUP_TYPE IS NOT NULL "
	                + "AND NVL(DISABLED_IND, 'N') = 'N' AND TO_CLASS_NAME IN ("+tempClassNameInString+")";
	        
	    	try {
	    		
	        	localDebug("Executing SQL to get the full class name hierarchy : " + sql);
	        	conn = ConnectionFactory.getConnection();     
	            pstmt = conn.prepareStatement(sql);
	            bindValues(pstmt, 1, tempClassList);

	            rs = pstmt.executeQuery();
	            
	            // Only names not seen before become the next frontier, so each class is queried
	            // once and the walk ends even if the relations form a cycle.
	            tempClassNames.clear();
	            while (rs.next()) {           
	          		if (!classNames.contains(rs.getString(1))) {
	          			tempClassNames.add(rs.getString(1));
	          		}
	          		classNames.add(rs.getString(1));
	            }
	            
	        } catch (SQLException sqle) {
	          	log.error("sql failed: " + sql, sqle);
	            throw sqle;
	        } catch (NamingException ne) {
	            throw ne;
	        } finally {
	          	ConnectionFactory.cleanUp(conn, pstmt, rs);
	        }
	    	
    	}
    	
    	// The role query runs only when at least one class was found. Otherwise the clause falls
    	// through to 1=1.
    	if (!classNames.isEmpty()) {
    		
    		localDebug("Have found the following COMPLETE class name: " + classNames);
    		
    		// The placeholders are written roles first, then classes, and bindValues binds both
    		// sets in that same order.
    		completeClassNames = placeholders(classNames.size());
    		List<String> roleParams = new ArrayList<String>();
    		
    		// Role objects are bound by their toString value.
    		Set userRoles = ECSessionContext.getUserRoles();
    		localDebug("Have found the following roles: " + userRoles);

	    	Iterator iterator1 = userRoles.iterator();
	    	while(iterator1.hasNext()){
	    			roleParams.add(iterator1.next().toString());
	    		    		
	    	}
	    	roles = placeholders(roleParams.size());
	    	

	        sql = "select b.class_name, a.operator, a.attribute_text"
		        	+" from t_basis_object_partition a, t_Basis_Access b"
		            +" where a.t_basis_access_id = b.t_basis_access_id"
		            +" and b.role_id IN ("+roles+") "
		            +"and b.class_name in ("+completeClassNames+")";
	        
	        try {
	        	localDebug("Executing getObjectPartition SQL: " + sql);
	        			conn = ConnectionFactory.getConnection();
	            pstmt = conn.prepareStatement(sql);
	            // bindValues returns the next free index. For example, two roles bound from index
	            // 1 return 3, where the class names start.
	            int paramIndex = bindValues(pstmt, 1, roleParams);
	            bindValues(pstmt, paramIndex, classNames);

	            rs = pstmt.executeQuery();

	            while (rs.next()) {
	            	localDebug("className: "+rs.getString(1)+" ,operator:"+rs.getString(2)+" ,attributeText: "+rs.getString(3));
	            	// Here property holds the class name; it is passed later as from_class_name.
	            	objectPartition.add(new ValueData(rs.getString(1),rs.getString(2),rs.getString(3)));
	            }
	            
	        } catch (SQLException sqle) {
	            log.error("sql failed: " + sql, sqle);
	            throw sqle;
	        } catch (NamingException ne) {
	            throw ne;
	        } finally {
	            ConnectionFactory.cleanUp(conn, pstmt, rs);
	        }
	        
	    	if (!objectPartition.isEmpty()){
	    		localDebug("objectPartition.size() : "+objectPartition.size());
	    		
	    		// Same filter as the first-level query, but returning the group types; it reuses
	    		// objectInUsed and objectParams.
	    		sql = "SELECT DISTINCT GROUP_TYPE FROM CLASS_RELATION WHERE GROUP_TYPE IS NOT NULL "
		                + "AND NVL(DISABLED_IND, 'N') = 'N' AND TO_CLASS_NAME IN "+objectInUsed;
		        
		        try {
		        	localDebug("Executing SQL to find the available Group Type: " + sql);
		        			conn = ConnectionFactory.getConnection();        
		            pstmt = conn.prepareStatement(sql);
		            bindValues(pstmt, 1, objectParams);
		          	
		            rs = pstmt.executeQuery();

		            while (rs.next()) {          	
		          			availableGroupType.add(rs.getString(1)); 
		                
		            }
		
		        } catch (SQLException sqle) {
		          	log.error("sql failed: " + sql, sqle);
		            throw sqle;
		        } catch (NamingException ne) {
		            throw ne;
		        } finally {
		          	ConnectionFactory.cleanUp(conn, pstmt, rs);
		        }
		        
		        if (!availableGroupType.isEmpty()){
		        	
		        	// For each group type, collects one entry per property name found for each IN
		        	// / NOT IN partition row. Rows with other operators add nothing.
		        	for (int j=0;j<availableGroupType.size();j++){
		        		List<ValueData> properties = new ArrayList<ValueData>();
			        	for (int i=0;i<objectPartition.size();i++){
			    	    	if (objectPartition.get(i).getOperator().equals("IN") || objectPartition.get(i).getOperator().equals("NOT IN")){
			        		
			            		// The property name is the relation's role_name with _ID appended.
			            		// It is taken from relations of this group type whose from class
			            		// is the partition row's class.
			            		sql = "SELECT distinct role_name || '_ID' FROM CLASS_RELATION WHERE GROUP_TYPE IS NOT NULL "
			        		                + "AND NVL(DISABLED_IND, 'N') = 'N' AND GROUP_TYPE = ? "
			        		                + "AND from_class_name = ?";
			        		    
			        		    try {
			        		    	localDebug("Executing SQL to find property name: " + sql);
			        		    			conn = ConnectionFactory.getConnection();        
			        		        pstmt = conn.prepareStatement(sql);
			        		        pstmt.setString(1, availableGroupType.get(j));
			        		        pstmt.setString(2, objectPartition.get(i).getProperty());
			              	
			        		        rs = pstmt.executeQuery();
			
			        		        while (rs.next()) {          	
			              			localDebug("property: "+rs.getString(1)+" ,operator:"+objectPartition.get(i).getOperator()+" ,attributeText: "+objectPartition.get(i).getAttributeText());
			              			properties.add(new ValueData(rs.getString(1),objectPartition.get(i).getOperator(),objectPartition.get(i).getAttributeText()));	              		    	 
			            	
			        		        }
			        		
			        		    } catch (SQLException sqle) {
			        		      	log.error("sql failed: " + sql, sqle);
			        		        throw sqle;
			        		    } catch (NamingException ne) {
			        		        throw ne;
			        		    } finally {
			        		      	ConnectionFactory.cleanUp(conn, pstmt, rs);
			        		    }
			        	
			            	}
			        	}
			    	
			        	// Group types with no matching property are left out of the map, so every
			        	// list in the map is non-empty.
			        	if (!properties.isEmpty()){
			        		allProperties.put(availableGroupType.get(j), properties);
		        		}
		        			    	
		        	}
		        			        	
		    	}
		        if (!allProperties.isEmpty()){
        		
        			// HashMap key order is not fixed, so group blocks may come in any order. Each
        			// block's bindvars are added as its text is written, which keeps them aligned.
        			Set keys = allProperties.keySet();
        			localDebug("keys found : "+keys);
        			
        			Iterator iterator2 = keys.iterator();
        			
    		    	while(iterator2.hasNext()){
    		    		
    		    		String key = iterator2.next().toString();
    		    		List<ValueData> properties = allProperties.get(key);
    		    		// Each group type becomes one parenthesised block, and blocks are joined
    		    		// with OR.
    		    		reformattedText.append("(");
    		    		
    		    		if (!properties.isEmpty()){
            			
    		    			for (int i=0;i<properties.size();i++){
    		    				localDebug("Group type : "+key+" ,property : "+properties.get(i).getProperty()+" ,operator : "+properties.get(i).getOperator()+" ,attributeText : "+properties.get(i).getAttributeText());
    		    				reformattedText.append(" "+properties.get(i).getProperty()+" "+properties.get(i).getOperator()+" (");
    		    				
    		    				// Attribute text such as ('A','B') loses its brackets and quotes
    		    				// and is split on commas into A and B. Each value gets its own ?
    		    				// and bindvar.
    		    				String[] SplitText = properties.get(i).getAttributeText().replace("(", "").replace(")", "").replace("'", "").split(",");
    		    				
    		    				for (int j = 0; j < SplitText.length; j++) {
    		    					
    		    					reformattedText.append("?");
    		    					addBindVar(SplitText[j],sqlElement);
    		    					
    		    					if (j<SplitText.length-1){
    		    						reformattedText.append(", ");        						
    		    					}
    		    				}
    		    				reformattedText.append(")");
    		    				
    		    				// Terms inside a block are joined with AND when either neighbour
    		    				// is NOT IN, else with OR. Example: X IN, Y IN, Z NOT IN gives "(
    		    				// X IN (?) OR Y IN (?) AND Z NOT IN (?) )".
    		    				if (properties.size()-i!=1){
    		    					if (properties.get(i).getOperator().equals("NOT IN") || properties.get(i+1).getOperator().equals("NOT IN")){
    		    						reformattedText.append(" AND");
    		    					} else {
    		    						reformattedText.append(" OR");
    		    					}
    		    				} else {
    		    					reformattedText.append(" )");
    		    				}
    		    			}
    		    			
    		    			 // The OR between blocks is written only when another group type
    		    			 // follows, so no trailing OR remains.
    		    			 if (iterator2.hasNext()){
               	        		reformattedText.append(" OR ");
    		    			 }
            	        
    	        		
    		    		}
    			    		
    		    	}
    	        	
    		    	localDebug("return reformatted text: "+reformattedText.toString());
    		    	
	    	    } else {
	    		 	localDebug("Properties list is empty");
	    	         }
    		    
    		  } else {
    			  localDebug("Object partition list is empty");
	    	      }
    		  
	    	
    	} else {
    		localDebug("Class name list is empty");
    	}
		        		        
    	// 1=1 keeps the where text valid when no partition applies, leaving the finder
    	// unrestricted.
    	if(reformattedText==null || reformattedText.length() <=0 ){
    		reformattedText.append("1=1");
    	}
        
        // The where element is added after all the bindvars of the sql element.
        sqlElement.addElement("where").setText(reformattedText.toString());
        
        returnList.add(sqlElement);
        
        return returnList;
        
    }
    
    /**
     * Builds the equipment finder where clause. Classes that have a partition rule other than ALL
     * for the user's roles are limited to the listed object ids. Equipment classes with no such
     * rule are allowed in full.
     */
    public List<Element> getEquipmentObjectPartition() throws SQLException, NamingException {
    	
    	String sql = "";
    	List<ValueData> equipmentPartition = new ArrayList<ValueData>();
    	Set<String> inClassName = new HashSet<String>();
    	Set<String> notInClassName = new HashSet<String>();
    	StringBuffer reformattedText = new StringBuffer();

		Set userRoles = ECSessionContext.getUserRoles();
		localDebug("Have found the following roles: " + userRoles);
		Iterator iterator1 = userRoles.iterator();
		List<String> roleParams = new ArrayList<String>();
		while (iterator1.hasNext()) {
			roleParams.add(iterator1.next().toString());
		}
		String roles = placeholders(roleParams.size());
    	
    	List<Element> returnList = new ArrayList<Element>();
        Element sqlElement = DocumentHelper.createElement("sql");
    	PreparedStatement pstmt = null;
    	Connection conn = null;
    	ResultSet rs = null;
    	
    	sql = "select b.class_name, a.operator, a.attribute_text"
    			+" from t_basis_object_partition a, t_basis_access b"
    			+" where a.t_basis_access_id = b.t_basis_access_id"
    			+" and a.operator != 'ALL'"
			    +" and b.role_id IN ("+roles+") "
			    +"and b.class_name IN (SELECT DISTINCT TO_CLASS_NAME FROM CLASS_RELATION "
			    +"WHERE GROUP_TYPE IS NOT NULL AND NVL(DISABLED_IND, 'N') = 'N' "
			    +"AND TO_CLASS_NAME IN (SELECT DISTINCT CLASS_NAME FROM EQUIPMENT))";
    	
    	try {
			localDebug("Executing SQL to get the equipment partition: " + sql);
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			bindValues(pstmt, 1, roleParams);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				equipmentPartition.add(new ValueData(rs.getString(1),rs.getString(2),rs.getString(3)));
			}

		} catch (SQLException sqle) {
			log.error("sql failed: " + sql, sqle);
			throw sqle;
		} catch (NamingException ne) {
			throw ne;
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
    	
    	// With no partition rows, the where text inlines every equipment class linked through an
    	// enabled relation that has a group type, so no bindvar is needed.
    	if (equipmentPartition.isEmpty()){
    		localDebug("There are no equipment partition!");
   		 	reformattedText.append("CLASS_NAME IN (SELECT DISTINCT TO_CLASS_NAME FROM CLASS_RELATION ") 
                	 .append("WHERE GROUP_TYPE IS NOT NULL AND NVL(DISABLED_IND, 'N') = 'N' ")
                	 .append("AND TO_CLASS_NAME IN(SELECT DISTINCT CLASS_NAME FROM EQUIPMENT)) ");
    	} else {
   		 	for (int i=0; i<equipmentPartition.size(); i++){
	        	localDebug("equipment partition size : "+equipmentPartition.size());
	        	// Here property is the class name. The set drops duplicates when a class has
	        	// several rules.
	        	notInClassName.add(equipmentPartition.get(i).getProperty());
   		 	}
	        
	        String notInClassNameInString = placeholders(notInClassName.size());
	    	
	        // Finds the equipment classes that have no partition rule, so they can be added
	        // without restriction.
	        sql = "SELECT DISTINCT TO_CLASS_NAME FROM CLASS_RELATION "
            	  +"WHERE GROUP_TYPE IS NOT NULL AND NVL(DISABLED_IND, 'N') = 'N' "
            	  +"AND TO_CLASS_NAME IN (SELECT DISTINCT CLASS_NAME FROM EQUIPMENT) "
            	  +"AND TO_CLASS_NAME NOT IN ("+notInClassNameInString+") ";
        
	        try {
	        	localDebug("Executing SQL to get the equipment className: " + sql);
	        	conn = ConnectionFactory.getConnection();        
	            pstmt = conn.prepareStatement(sql);
	            bindValues(pstmt, 1, notInClassName);

	            rs = pstmt.executeQuery();

	            while (rs.next()) {           
	          		inClassName.add(rs.getString(1));
	            }
	
	        } catch (SQLException sqle) {
	          	log.error("sql failed: " + sql, sqle);
	            throw sqle;
	        } catch (NamingException ne) {
	            throw ne;
	        } finally {
	          	ConnectionFactory.cleanUp(conn, pstmt, rs);
	        }
   		 	
	        // Writes one term per partition row, "class_name = ? and object_id OP (?, ...)". The
	        // class is bound first, then each value, and terms are joined by or.
	        for (int i=0; i<equipmentPartition.size(); i++){
    		 	
   		 		reformattedText.append("class_name = ? "
   		 				+ "and object_id "+equipmentPartition.get(i).getOperator()+" (");
   		 		addBindVar(equipmentPartition.get(i).getProperty(),sqlElement);

   		 		String[] SplitText = equipmentPartition.get(i).getAttributeText().replace("(", "").replace(")", "").replace("'", "").split(",");
	    		
	    		for (int j = 0; j < SplitText.length; j++) {
	    					
	    			reformattedText.append("?");
	    			addBindVar(SplitText[j],sqlElement);
	    					
	    			if (j<SplitText.length-1){
	    				reformattedText.append(", ");        						
	    			}
	    		}
	    		reformattedText.append(")");
	    				
	    		// No or follows the last term; the or before the unrestricted classes is written
	    		// separately.
	    		if (equipmentPartition.size()-i!=1){
	    			reformattedText.append("or ");    	    			
   		 		}
	    		
	    				
   		 	}
	        
	        // Unrestricted classes are ORed on at the end. Their bindvars come after all partition
	        // bindvars, matching the text order.
	        if(!inClassName.isEmpty()){
	        	String inClassNameInString = "";
	        	Iterator inClass = inClassName.iterator();
	 	    	while(inClass.hasNext()){
	 	    		inClassNameInString += "?";	
	 	    		addBindVar(inClass.next().toString(),sqlElement);
	 	    		if(inClass.hasNext()){
	 	    			inClassNameInString += ",";
	 	    		}
	 	    	}
	 	    	reformattedText.append("or class_name in ("+inClassNameInString+")");
	        }
   		 	
    	}
    	
    	if(reformattedText==null || reformattedText.length() <=0 ){
    		reformattedText.append("1=1");
    	}
                
        sqlElement.addElement("where").setText(reformattedText.toString());
        
        returnList.add(sqlElement);
        
        return returnList;
        
    }    

    /**
     * Holds one row of three strings. property carries a class name or a property name, depending
     * on the query that filled it.
     */
    private class ValueData {
        
        String property = null;
        String operator = null;
        String attributeText = null;

        ValueData(String property, String operator, String attributeText) {
				this.property = property;
				this.operator = operator;
				this.attributeText = attributeText;
        }

        String getProperty() {
            return property;
        }

        String getOperator() {
            return operator;
        }
        String getAttributeText() {
            return attributeText;
        }

    }
    
    /**
     * Maps an object type to a view name. Any type not listed gets TV_TRUCK_TICKET_FINDER, and
     * objectType must not be null.
     */
    public String getObjectClass(String objectType) {
    	String resultClass = null;
    	if (objectType.equals("STREAM")) {
    		resultClass = "OV_STREAM";
    	} else if(objectType.equals("WELL")) {
    		resultClass = "OV_WELL";
    	} else if(objectType.equals("TANK")) {
    		resultClass = "OV_TANK";        		
    	} else if(objectType.equals("EXTERNAL_LOCATION")) {
    		resultClass = "OV_EXTERNAL_LOCATION";        		
    	} else {
    		resultClass = "TV_TRUCK_TICKET_FINDER";
    	}
    	return resultClass;
    }

    /**
     * Logs only when debug is enabled; callers still build the message string first.
     */
    private static void localDebug(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    /**
     * Returns count comma-separated ? marks, e.g. 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Binds each value as a string, starting at startIndex and in iteration order, and returns the
     * next free index so that calls can be chained.
     */
    private static int bindValues(PreparedStatement pstmt, int startIndex, Iterable<String> values) throws SQLException {
        int index = startIndex;
        for (String value : values) {
            pstmt.setString(index++, value);
        }
        return index;
    }



}
