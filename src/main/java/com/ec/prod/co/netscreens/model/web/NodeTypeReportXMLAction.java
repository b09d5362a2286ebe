/*
 * Takes the objects in a user event's document and stores each one's base64-encoded calc rule
 * document as binary data in the BLOB column of the matching CALC_RULE_VERSION row. execute walks
 * every /data/object element, reads its id and its CALC_RULE_DOCUMENT property, and hands both to
 * storeBLOB. storeBLOB splits the id into object code and version time, makes sure the row has a
 * BLOB to write to, locks the row, empties the BLOB and streams the decoded bytes into it. It uses
 * the caller's connection when that is open; otherwise it opens its own and closes it at the end.
 */
package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import cryptix.util.mime.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class NodeTypeReportXMLAction extends AbstractBusinessAction
{
	private static final Logger log = Logger.getLogger(NodeTypeReportXMLAction.class);
	
	private static final String tableName = "CALC_RULE_VERSION"; 
	private static final String blobCol = "CALC_RULE_DOCUMENT";
	private static final String className = "CALC_RULE";
	private static final String propName = "CALC_RULE_DOCUMENT";
	
	public Object execute(Connection transConn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		Connection conn = null;
		// Set only when this method opened the connection, so the finally block never closes a
		// transaction connection that belongs to the caller.
		boolean ownsConnection = false;

		try {
	    
		    // Load the database connection
			if ( transConn == null || transConn.isClosed() ) {
				conn = ConnectionFactory.getConnection();
				ownsConnection = true;
			} else {
				conn = transConn;
			}
					
		    Document inDoc = userEvent.getDocument();

		    // The path is absolute, so it selects data/object elements from the document root,
		    // whichever element it is called on.
		    Iterator objectIterator = inDoc.getRootElement().selectNodes("/data/object").iterator();
		    while (objectIterator.hasNext()) {
		      Element objectElm = (Element)objectIterator.next();

		      Element idElm = (Element)objectElm.selectSingleNode("id");
		      Element propElm = (Element)objectElm.selectSingleNode("property[@name='" + propName + "']");
		      
		      // Use the returned blob to load into DB
		      if (idElm != null && propElm != null) {
		        // The id text must hold code and time joined by '$'; a missing datavalue arrives
		        // as null, which storeBLOB treats as an empty document.
		        storeBLOB(conn,idElm.getText(), propElm.attributeValue("datavalue"));
		      } else {
		       	log.warn("Missing id and/or property.");
		      }
		      
		    }
		}
		catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			// Line breaks are blanked so the message the client gets is a single line.
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');
			// An SQL failure stops the loop at that object and is reported as status 2 with the
			// message instead of being thrown; rows written for earlier objects are not undone
			// here.
			response.setStatusCode(2);
			response.setText(msg);
			return response;
		}
		catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		}
		finally
		{
			if (ownsConnection) {
				ConnectionFactory.cleanUp(conn, null, null);
			}
		}
				
		return response;
	  }


	/* This method decodes the base64 encoded pdf stored in clobVal and 
	 * writes it to a blob identified by the idVal.
	 * 
	 */
	private void storeBLOB(Connection conn, String idVal, String clobVal) throws SQLException, IOException{
		
		PreparedStatement pstmt = null;
		PreparedStatement pstmtUpd = null;
		ResultSet rs = null;
		Base64InputStream base64decoder = null;
		OutputStream writer = null;

		try {
			
			// With an empty string the decoder yields no bytes, so the BLOB is left trimmed to
			// zero length.
			if (clobVal == null) {
				clobVal = ""; 
			}
			
			log.debug("Decode and store data in " + tableName + "." + blobCol + " where id=" + idVal);
			
			String code = null;
			String date = null;
			
			// Get the values from the id:s
			int splitPos = idVal.indexOf("$");
			// The id is split at its first '$': "ABC$T1" gives code "ABC" and date "T1"; an id
			// without '$' is rejected.
			if (splitPos >= 0) {						
				code = idVal.substring(0,splitPos);
				date = idVal.substring(splitPos+1);
			} else {
				throw new SQLException("Invalid or missing object ID ('" + idVal + "').");			
			}
			
			log.debug("Data from id: code='" + code + "', date='" + date + "'.");
			
			// a version that has no document yet gets an empty BLOB to write to
			pstmtUpd = conn.prepareStatement("UPDATE " + tableName + " SET " + blobCol + "=EMPTY_BLOB()" +
				" WHERE OBJECT_CODE=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') AND " + blobCol + " IS NULL");
			// The same code and date also key the SELECT below, so both statements touch the same
			// row.
			pstmtUpd.setString(1, code);
			pstmtUpd.setString(2, date);
			// Rows that already hold a document are left alone, because of the IS NULL condition;
			// the update only makes sure the SELECT below finds a BLOB rather than null.
			pstmtUpd.executeUpdate();
			
			// FOR UPDATE locks the row, so its BLOB can be written in place through the locator
			// that the query returns.
			String getBLOBSql = 
				"SELECT " + blobCol + " FROM " + tableName + 
				" WHERE OBJECT_CODE=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') FOR UPDATE";
			
			log.debug("Using sql "+getBLOBSql);
			
			pstmt = conn.prepareStatement( getBLOBSql );
			pstmt.setString(1, code);
			pstmt.setString(2, date);
	
			rs = pstmt.executeQuery();
			
			if (!rs.next()) {
				throw new SQLException("Couldn't find record for update.");
			}	
			
			OracleResultSet ors = null;
			ResultSet nrs = null;
			
			// Make the cast
	        try {
	            // Unwrapping gives access to the Oracle BLOB type, whose trim and buffer-size
	            // calls are used below.
	            nrs = rs.unwrap(OracleResultSet.class);
	            if ( nrs instanceof OracleResultSet ) {
	            	ors = (OracleResultSet) nrs;
	            } else {
	            	log.fatal("Not able to find Oracle resultset from resultset of type " + rs.getClass().getName());
	            	throw new SQLException("Not able to find Oracle resultset from resultset of type " + rs.getClass().getName());
	            }
	        }
	        catch(SQLException e)
	        {
	        	log.fatal("Problems casting resultSet to OracleResultSet"+e.getMessage());
	        	throw e;
	        }
	        		
			BLOB blob = (BLOB)ors.getBlob(blobCol);
	    	// Clearing the old content first stops a shorter new document from leaving trailing
	    	// bytes of the previous one.
	    	blob.trim(0);

	    	// Decode and store the binary stream.
			// We decode the base64 encoded document and insert
			// the underlying binary data rather than inserting
			// the encoded data directly into the blob. 
			
			ByteArrayInputStream bin = new ByteArrayInputStream( clobVal.getBytes());
			// Decoding happens as bytes are read, so the encoded text is never turned into a whole
			// decoded array.
			base64decoder = new Base64InputStream(bin);

			writer = blob.getBinaryOutputStream();
	    	// The copy buffer is sized to the LOB's preferred chunk size.
	    	int buflen = blob.getBufferSize();
	    	byte[] buffer = new byte[buflen];
    		int read = 0;		    	
    		
	    	// Copying stops when the decoder returns zero or -1.
	    	while ((read = base64decoder.read(buffer, 0, buflen)) > 0) {
	    		writer.write(buffer, 0, read);
	    	}
	    	writer.flush();
	    	
	    	log.debug("Data stored to BLOB with no errors.");
	    	
		}
		finally {
			try { if (writer != null) writer.close(); } catch (Exception e) {};
			try { if (base64decoder != null) base64decoder.close(); } catch (Exception e) {};			
			try { ConnectionFactory.cleanUp(null, pstmt, rs); } catch (Exception e) {};
			// The update statement is closed on its own because the cleanup above only covers the
			// select statement and its result set.
			try { ConnectionFactory.cleanUp(null, pstmtUpd, null); } catch (Exception e) {};
		}
	  }
}
