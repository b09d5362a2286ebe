/*
 * Saves edited calculation-rule definitions from the user event document back to the database.
 * execute takes each /data/object element's id text and the datavalue of its CALC_RULE_DEFINITION
 * property and passes them to storeCLOB. storeCLOB splits the id into code and date, reads the
 * name from the XML with getNameFromXml, updates name and last updater in OV_CALC_RULE, then locks
 * the matching CALC_RULE_VERSION row and overwrites its CLOB. All statements share one connection:
 * the caller's if it is open, otherwise one opened and closed here.
 */
package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This action saves the "node-type" XML document, contained in the user event
 * input, to the database.
 * 
 * The XML data is stored to CLOB.
 */
public class NodeTypeDefinitionXMLAction extends AbstractBusinessAction {
	
	private static final Logger log = Logger.getLogger(NodeTypeDefinitionXMLAction.class);
	private static final String tableName = "CALC_RULE_VERSION";
	private static final String clobCol = "CALC_RULE_DEFINITION";
	private static final String className = "CALC_RULE";
	/**
	 * Name of the property element whose datavalue attribute carries the node-type XML; it is also
	 * spliced into the XPath predicate in execute.
	 */
	private static final String propName = "CALC_RULE_DEFINITION";

	public Object execute( Connection transConn ) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		Connection conn = null;
		// True only when this method opened the connection itself; the finally block closes that
		// one and leaves a caller's transaction connection open for the caller.
		boolean ownsConnection = false;
		try { 

			if ( transConn == null || transConn.isClosed() ) {
				conn = ConnectionFactory.getConnection();
				ownsConnection = true;
			} else {
				conn = transConn;
			}
			
			Document inDoc = userEvent.getDocument();
			// Objects are stored one after another on the same connection, so when a later object
			// fails, statements already run for earlier objects are not undone here.
			Iterator objectIterator = inDoc.getRootElement().selectNodes("/data/object").iterator();
			
			while( objectIterator.hasNext() ) {
				Element objectElm = (Element)objectIterator.next();
				Element idElm = (Element)objectElm.selectSingleNode("id");
				Element propElm = (Element)objectElm.selectSingleNode("property[@name='"+propName+"']");
				if ( idElm != null && propElm != null ) {
					// A missing datavalue arrives as null; storeCLOB turns it into an empty
					// string, which yields no name and so fails with the missing 'Name' error.
					storeCLOB( conn, idElm.getText(), propElm.attributeValue("datavalue") );
				} else {
					log.warn("Missing id and/or property.");
				}
			}
			
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			// Line breaks are replaced by spaces so the error text set on the response is a single
			// line.
			String msg = e.getMessage();
			msg = msg.replace('\n',' ');
			msg = msg.replace('\r',' ');
			response.setStatusCode( 2 ); //error
			response.setText( msg );
			return response;
		} catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} finally {
			if ( ownsConnection ) {
				ConnectionFactory.cleanUp(conn, null, null);
			}
		}
		return response;
	}	
	
	/**
	 * idVal must hold code and date joined by '$', the form NodeTypeDefinitionXMLModel builds;
	 * every failure here surfaces as SQLException, which execute turns into an error response.
	 */
	private void storeCLOB(Connection conn, String idVal, String clobVal) throws SQLException, IOException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmtUpd = null;
		ResultSet rs = null;
		Writer writer = null;

		try {
			if (clobVal == null) clobVal = "";

			log.debug("Storing " + clobVal.length() + " chars of data in " + tableName + "." + clobCol + " where id=" + idVal);

			//update rule name using the id value's code and date and the name from XML
			
			String code = null;
			String date = null;
			
			// Split at the first '$': 'R1$2005-01-01T00:00:00' gives code 'R1' and date
			// '2005-01-01T00:00:00'; any later '$' stays in the date.
			int splitPos = idVal.indexOf("$");
			if (splitPos<0) {
				throw new SQLException("Invalid or missing object ID ('"+idVal+"').");
			}
			code = idVal.substring(0,splitPos);
			date = idVal.substring(splitPos+1);
			
			log.debug("Data from id: code='"+code+"', date='"+date+"'.");

			String newName = getNameFromXml(clobVal);
			if (newName == null || newName.length()==0) {
				throw new SQLException("Missing mandatory key field 'Name'.");
			}
			log.debug("New data from xml: newName='"+newName+"'.");
			
			String userName = ECSessionContext.getUserId();
			
			log.debug("Current user is '"+userName+"'");
			
			String updSql = "UPDATE OV_CALC_RULE SET name=?,last_updated_by=? WHERE code=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
			pstmtUpd = conn.prepareStatement(updSql);
			pstmtUpd.setString(1,newName);
			pstmtUpd.setString(2,userName);
			pstmtUpd.setString(3,code);
			pstmtUpd.setString(4,date);
			pstmtUpd.executeUpdate();
			log.debug("Non-CLOB fields updated.");
			
			//lock the CLOB row and write the new data to it
			String getCLOBSql = "SELECT " + clobCol + " FROM " + tableName + " WHERE OBJECT_CODE=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') FOR UPDATE";
			log.debug("Using sql " + getCLOBSql);

			pstmt = conn.prepareStatement( getCLOBSql );
			pstmt.setString(1, code);
			pstmt.setString(2, date);
			rs = pstmt.executeQuery();
			if (rs.next()) {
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


				CLOB clob = (CLOB)ors.getClob(clobCol);

				// Truncating to zero first means old content longer than the new text cannot
				// survive past its end.
				clob.trim(0);
				writer = clob.getCharacterOutputStream();
				writer.write(clobVal);
				writer.flush();
				log.debug("Data stored to CLOB with no errors.");

			} else {
				throw new SQLException("Couldn't find record for update.");
			}
			
		} finally {
			// Each close sits in its own try so one failing close neither skips the others nor
			// replaces an exception already thrown.
			try { if (writer != null) writer.close();      } catch (Exception ex) { }
			try { ConnectionFactory.cleanUp(null, pstmt, rs); } catch (Exception ex) { }
			try { ConnectionFactory.cleanUp(null, pstmtUpd, null);  } catch (Exception ex) { }
		}
	}

	private String getNameFromXml( String xml ) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(xml));
			// The path is relative to the document, so the root element must be node-type; if name
			// is absent, getText throws, the catch logs it and null is returned.
			Element nameElm = (Element)doc.selectSingleNode("node-type/name");
			return nameElm.getText();
		} catch (Exception ex) {
			log.error("Not able to parse name from node-type xml.",ex);
		}
		return null;
	}
}
