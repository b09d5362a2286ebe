/*
 * Chooses between a group and a non-group alternative, either a query name or a layout, depending
 * on which of two object identifiers is filled in. The public getGroupObject and getObjLayout
 * entry points delegate to private decision methods that apply the same rule. The group choice
 * wins unless the group object is null or empty and the non-group object has text. The shorter
 * overloads pass null for the trailing group type.
 */
package com.ec.prod.co.screens.model.web;

import org.apache.log4j.Logger;

public class OperGroupObjValidation {
	
	private static Logger log = Logger.getLogger(OperGroupObjValidation.class);
	
	public static String getGroupObject(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJ_QUERY,
			String Non_GROUP_OBJ_QUERY, 
			String DATE, 
			String NAV_OBJECT_ID ,
			String NAV_CLASS_NAME,
			String CLASS,
			String NAV_PARENT_CLASS_NAME,
			String NAV_PARENT_OBJECT_ID) {
		return getGroupObject( 
				GROUP_OBJECT, 
				NON_GROUP_OBJECT, 
				 GROUP_OBJ_QUERY, 
				  Non_GROUP_OBJ_QUERY, 
					DATE , 
					NAV_OBJECT_ID, 
					NAV_CLASS_NAME, 
					CLASS, 
					NAV_PARENT_CLASS_NAME, 
					NAV_PARENT_OBJECT_ID, null);
	}
	
	public static String getGroupObject(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJ_QUERY,
			String Non_GROUP_OBJ_QUERY, 
			String DATE, 
			String NAV_OBJECT_ID ,
			String NAV_CLASS_NAME,
			String CLASS,
			String NAV_PARENT_CLASS_NAME,
			String NAV_PARENT_OBJECT_ID,
			String GROUP_TYPE) {
		
		GROUP_OBJ_QUERY = getQueryFileName(
				 GROUP_OBJECT, 
				 NON_GROUP_OBJECT, 
				 GROUP_OBJ_QUERY,
				  Non_GROUP_OBJ_QUERY,
				  GROUP_TYPE);
			
	
		return GROUP_OBJ_QUERY;
	}

	private static String getQueryFileName(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJ_QUERY,
			String Non_GROUP_OBJ_QUERY) {
		return getQueryFileName( GROUP_OBJECT, 
				 NON_GROUP_OBJECT, 
				 GROUP_OBJ_QUERY,
				  Non_GROUP_OBJ_QUERY, null);
	}
	
	private static String getQueryFileName(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJ_QUERY,
			String Non_GROUP_OBJ_QUERY,
			String GROUP_TYPE) {
		if (log.isDebugEnabled()) {
			log.debug("GROUP_OBJECT = " + GROUP_OBJECT);
		}
		// Example: GROUP_OBJECT "" with NON_GROUP_OBJECT "W1" returns Non_GROUP_OBJ_QUERY.
		// GROUP_OBJECT "G1" returns GROUP_OBJ_QUERY whatever the other holds. Both null or both
		// empty fall back to GROUP_OBJ_QUERY.
		if (GROUP_OBJECT == null || GROUP_OBJECT.equals("")) {
			if (NON_GROUP_OBJECT == null || NON_GROUP_OBJECT.equals("")) {
				// When both are empty strings this branch only adds a debug line, then returns the
				// same group query as the null case below.
				if ("".equals(GROUP_OBJECT) && "".equals(NON_GROUP_OBJECT)) {
					if (log.isDebugEnabled()) {
						log.debug("GROUP_OBJECT and NON_GROUP_OBJECT is not null");
					}
					return GROUP_OBJ_QUERY;
				}
				return GROUP_OBJ_QUERY;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("GROUP_OBJECT is null");
				}
				return Non_GROUP_OBJ_QUERY;
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("GROUP_OBJECT is not null");
			}
			return GROUP_OBJ_QUERY;
		}
	}
	public static String getObjLayout(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJECT_LAYOUT,
			String NON_GROUP_OBJECT_LAYOUT,
			String CLASS) {
		
		GROUP_OBJECT_LAYOUT = getCorrectLayout(
				 GROUP_OBJECT, 
				 NON_GROUP_OBJECT, 
				 GROUP_OBJECT_LAYOUT,
				  NON_GROUP_OBJECT_LAYOUT );
			
	
		return GROUP_OBJECT_LAYOUT;
	
	}
	private static String getCorrectLayout(
			String GROUP_OBJECT, 
			String NON_GROUP_OBJECT, 
			String GROUP_OBJECT_LAYOUT,
			String NON_GROUP_OBJECT_LAYOUT) {
		// Same rule as getQueryFileName: the non-group layout is returned only when the group
		// object is null or empty and the non-group object has text, so two blank identifiers
		// yield GROUP_OBJECT_LAYOUT.
		if (GROUP_OBJECT == null || GROUP_OBJECT.equals("")) {
			if (NON_GROUP_OBJECT == null || NON_GROUP_OBJECT.equals("")) {
				if ("".equals(GROUP_OBJECT) && "".equals(NON_GROUP_OBJECT)) {
					return GROUP_OBJECT_LAYOUT;
				}
				return GROUP_OBJECT_LAYOUT;
			} else {
				return NON_GROUP_OBJECT_LAYOUT;
			}
		} else {
			return GROUP_OBJECT_LAYOUT;
		}
	}	
}
