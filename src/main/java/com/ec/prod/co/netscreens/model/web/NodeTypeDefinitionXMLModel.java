package com.ec.prod.co.netscreens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOSecurity;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class implements DocumentModel interface. It reads the node type
 * definition from the database and converts it to XML for
 * Mediators and View Processing
 */
public class NodeTypeDefinitionXMLModel extends AbstractWebModel implements DocumentModel {
	
	private Logger log = Logger.getLogger(NodeTypeDefinitionXMLModel.class);
	private static final String tableName = "CALC_RULE_VERSION";
	private static final String clobCol = "CALC_RULE_DEFINITION";
	private static final String className = "CALC_RULE";
	private static final String propName = "CALC_RULE_DEFINITION";


	/*
	 * (non-Javadoc)
	 * @see com.ec.eccore.model.IWebModel#toXml()
	 */
	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			// Builds a fresh document on every call, so each call queries the database again.
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document",e);
		}
		return xml;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.eccore.model.DocumentModel#toDocument()
	 */
	public Document toDocument() throws ViewEventException {
		log.info("toDocument is called");
		XMLFormatHelper result = new XMLFormatHelper();
		result.createDocument();

		Connection conn = null;

		try {
			HashMap args = new HashMap();

			//Resolve arguments from configuration
			XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
			// Each configured arg element becomes an entry keyed by its name attribute, with its
			// value resolved against the current view event; the keys $CODE$, $DATE$ and
			// $IS_SYSTEM_CODE$ are read below.
			Iterator i = getConfiguration().selectNodes("arg").iterator();
			while (i.hasNext()) {
				Element param = (Element) i.next();
				String key = param.attributeValue("name");
				Object value = xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
				args.put(key,value);
				log.debug("Got arg " + key + "=" + value);
			}


			//check if the user has access to this view:
			int accessLevel = getAccessLevel();
			log.debug("Access level to the node type editor is " + accessLevel);
			// Below 10 the empty document is returned before a connection is opened, so no
			// database work happens.
			if (accessLevel < 10) {
				log.info("User has access level 0, returning empty document.");
				return result.getDocument();
			}

			conn = ConnectionFactory.getConnection();

			String code = (String) args.get("$CODE$");
			String date = (String) args.get("$DATE$");
			String isSystemCode = (String) args.get("$IS_SYSTEM_CODE$");

			//find actual daytime for this CODE/DAY
			String startDate = findStartDate(conn, code, date);

			//prepare ID field
			String id = code + "$" + startDate;

			// Reads with the start date rather than the requested date, because getCLOB matches
			// DAYTIME exactly.
			String xml = getCLOB( conn, code, startDate );

			if ( xml == null ) 
			{
				// An empty string keeps the datavalue attribute present even when no definition is
				// stored.
				xml = "";
			}


			Element classElm = result.createClass(className);
			Element classPropElm = DocumentHelper.createElement("property");
			classPropElm.addAttribute("name", propName);
			// Levels from 10 to 19 get the property but read-only: level 15 passes the check above
			// and is flagged here, while 20 and above stay editable unless the code is a system
			// code.
			if (accessLevel < 20) {
				log.debug("User only has read-only access, adding vieweditable=false");
				classPropElm.addAttribute("vieweditable", "false");
			}		
			if (isSystemCode != null && isSystemCode.equals("Y")) {
				log.debug("Code is system defined and is read-onlym adding vieweditable=false");
				classPropElm.addAttribute("vieweditable", "false");
			}
			classElm.add(classPropElm);
			
			Element objElm = result.createObject(className,null);
			Element objIdElm = DocumentHelper.createElement("id");
			objIdElm.setText(id);
			objElm.add(objIdElm);
			Element objPropElm = DocumentHelper.createElement("property");
			objPropElm.addAttribute("name",propName);
			// The whole definition XML is held as this attribute's string value, which the action
			// reads back from the same attribute when saving.
			objPropElm.addAttribute("datavalue",xml);
			objElm.add(objPropElm);
		} catch (Exception e) {

			log.error("Got an exception: " + e.getMessage(), e);
			throw new ViewEventException(e.getMessage(),e);
		} finally {
			ConnectionFactory.cleanUp(conn, null, null);
		}

		return result.getDocument();
	}

	/**
	 * Returns the current user's access level for the current view.
	 */
	int getAccessLevel() throws NamingException, CreateException, RemoteException, FinderException {
		String viewId = getViewEvent().getViewID();
		log.debug("Current view id=" + viewId);
		DAOSecurity security = new DAOSecurity(viewId);
		return security.getAccessLevel();
	}

	/**
	 * Finds out the start date of the "version" row pointed for given CODE and DAY.
	 * Returns null if no such row exists.
	 */
	String findStartDate(Connection conn, String code, String date) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			log.debug("Trying to find actual daytime for node type with CODE='" + code + "' valid @ " + date);

			// A row is valid at the date when daytime <= date < end_date; a null end_date becomes
			// date plus one day, so open-ended rows always match. Example: daytime 2005-01-01, no
			// end_date, date 2006-03-01T00:00:00 gives 2006-03-02 > 2006-03-01, so
			// '2005-01-01T00:00:00' is returned in the same T format used for ids.
			String sql = "SELECT TO_CHAR(daytime,'yyyy-mm-dd\"T\"hh24:mi:ss') FROM "+tableName+
				" WHERE OBJECT_CODE=? AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')"+
				" AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,code);
			// The same date fills three placeholders: the upper bound on daytime, the base for the
			// null end_date default, and the value compared against end_date.
			pstmt.setString(2,date);
			pstmt.setString(3,date);
			pstmt.setString(4,date);
			rs = pstmt.executeQuery();
			// Only the first row returned is used.
			if (rs.next()) {
				String startDate = rs.getString(1);
				log.debug("Actual start date is " + startDate);
				return startDate;
			} else {
				log.debug("No record found, can't get start date!");
				return null;
			}
		} finally {
			try { ConnectionFactory.cleanUp(null, pstmt, rs); } catch( Exception e ) { }
		}
	}

	/**
	 * Reads the CLOB definition for the given code and daytime.
	 * Returns null if no row is found or the CLOB is not set.
	 */
	String getCLOB(Connection conn, String code, String daytime) throws SQLException, IOException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Reader reader = null;

		try { 
			log.debug("Trying to read CLOB data from " + tableName + "." + clobCol + " where code=" + code + " and DAYTIME=" + daytime);
			String getCLOBSql = "SELECT " + clobCol + " FROM " + tableName + " WHERE OBJECT_CODE=? AND DAYTIME=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
			pstmt = conn.prepareStatement(getCLOBSql);
			pstmt.setString(1,code);
			pstmt.setString(2,daytime);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// reading CLOB through a stream (java.io.*) it is possible to read
				// data that are larger
				
				log.debug("Connection is of type " + conn.getClass().getName());
				log.debug("Resultset is of type " + rs.getClass().getName());

				// ResultSet.unwrap is used to get the underlying Oracle result set.

				OracleResultSet ors = null;
				ResultSet nrs = null;
				try {				
					nrs = rs.unwrap (OracleResultSet.class);
					if ( nrs instanceof OracleResultSet ) {
						ors = (OracleResultSet)nrs; 
					} else {
						log.fatal("Not able to find Oracle resultset from resultset of type "+ rs.getClass().getName());
						throw new SQLException("Not able to find Oracle resultset from resultset of type "+ rs.getClass().getName());
					}
				} catch( SQLException e ) {
					log.fatal("Problems casting resultSet to OracleResultSet" + e.getMessage());
					throw e;
				}
				
				CLOB clob = (CLOB) ors.getClob( clobCol );
				ors = null;
				if (clob == null) {
					log.debug("CLOB not initialised!");
					return null;
				} else {
					reader = clob.getCharacterStream();
					// Reads in chunks of the CLOB's buffer size until read reports end of stream
					// with -1, so definitions of any length are assembled in memory.
					int buflen = clob.getBufferSize();
					char[] buffer = new char[buflen];
					int read = 0;
					StringBuffer data = new StringBuffer();
					while ((read = reader.read(buffer,0,buflen))>0) {
						data.append(buffer,0,read);
					}
					log.debug("Loaded " + data.length() + " chars of data from " + tableName + "." + clobCol);
					return data.toString();
				}
			} else {
				log.debug("No record found!");
				return null;
			}
		} finally {
			// Reader and statement are closed quietly so a close failure cannot hide the result or
			// an earlier exception.
			try { if (reader != null) reader.close(); } catch( Exception e ) { }
			try { ConnectionFactory.cleanUp(null, pstmt, rs); } catch( Exception e ) { }
		}		
	}
}
