package com.ec.prod.co.netscreens.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Model that copies the stored PDF report for one rule version to a file under the portal webapp.
 * It answers with a script that sends the browser to that file.
 */
public class NodeTypeReportModel extends AbstractWebModel implements DocumentModel
{
	private static final Logger log = Logger.getLogger(NodeTypeReportModel.class);
	
	private static final String tableName = "CALC_RULE_VERSION"; 
	private static final String blobCol = "CALC_RULE_DOCUMENT";
	private static final String className = "CALC_RULE";
	private static final String propName = "CALC_RULE_DOCUMENT";
	
	// Storage directory in the netscreens portal webapp folder.
	public static final String tempModule = "/com.ec.prod.co.netscreens";
	public static final String tempPath = "/node_type_reports/";
	
	// Counter just to make the names more distinct.
	private static int counter = 0;
	    
	public String toXml() throws ViewEventException {
		String xml = null;
		
		try {
			xml = XMLFormatHelper.toXml(toDocument());
		}
		catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		
		return xml;
	}
	
	/**
	 * Resolves the configured "arg" elements against the view event, then builds the redirect
	 * document from the $CODE$ and $DATE$ values. Any failure is logged and rethrown as
	 * ViewEventException, and the connection is released in every case.
	 */
	public Document toDocument() throws ViewEventException
	{
		Connection conn = null;
		Document returnDoc = null;
		
		try 
		{
			// Fetch the arguments.
			HashMap args = new HashMap();
		    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		    Iterator i = getConfiguration().selectNodes("arg").iterator();
		    while (i.hasNext()) {
		      Element param = (Element)i.next();
		      String key = param.attributeValue("name");
		      Object value = xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
		      args.put(key, value);
		      log.debug("Got arg " + key + "=" + value);
		    }
		    
		    // Load the database connection
			conn = ConnectionFactory.getConnection();
		    
			// Locate the arguments.
			String code = (String) args.get("$CODE$");
			// fetchBLOB reads this value as text in the pattern yyyy-mm-ddThh24:mi:ss, e.g.
			// 2010-03-01T00:00:00.
			String daytime = (String) args.get("$DATE$");
			
			// Get a pdf report from the stored blob data and return a
			// client-side html document that will display the pdf.
			returnDoc = getPdfReport(conn, code, daytime);
		}
		catch (Exception e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new ViewEventException(e.getMessage(),e);
		}
		finally {
			ConnectionFactory.cleanUp(conn, null, null);
		}
		
		return returnDoc;
	}
	
	/**
	 * Returns the digest as 32 lowercase hex digits. Each byte is masked to 0..255 and padded, so
	 * 0x0a becomes "0a" rather than "a". The text is encoded with the platform default charset.
	 */
	public static String makeMD5Hash( String text ) throws NoSuchAlgorithmException {
	   MessageDigest md = MessageDigest.getInstance( "MD5" );
	   byte[] digest = md.digest( text.getBytes() );
	   StringBuffer out = new StringBuffer( 32 );

	   for( int i = 0; i < digest.length; i++ ) {
	      String tmp = Integer.toHexString(digest[i] & 0xff);
	      if ( tmp.length() == 1 ) {
	         out.append( '0' );
	      }
	      out.append( tmp );
	   }
	   return out.toString( );
	}
	
	/* This method accesses the database BLOB with the node type report, given by
	 * it's key parameters, write it to a local file storage structure and return
	 * to the client a document with html that redirects the browser to display
	 * the local file in pdf format.
	 */
	public Document getPdfReport(Connection conn, String code, String daytime) throws Exception
	{
		
		String fileExtension = ".pdf";
		// The counter makes names differ when two calls see the same date string, since
		// Date.toString only resolves to whole seconds.
		counter++;
		
		// Create a file name base by MD5-hashing a magic key + date-time + counter.
		String date = (new java.util.Date()).toString();
		String cryptString = "SALT_PLACEHOLDER" + date + counter;
		String md5 = makeMD5Hash(cryptString);

		String componentName = this.getClass().getName();
		// Keeps only the simple class name as the file name prefix, e.g. NodeTypeReportModel.
		componentName = componentName.substring(componentName.lastIndexOf('.')+1);
		
		ServletContext servletContext = getViewEvent().getSession().getServletContext();	
		// Files go into the portal context if the container exposes it, otherwise into this
		// webapp's own context. fileURL is built from tempModule either way.
		ServletContext rootContext = servletContext.getContext(tempModule);
		
		if ( rootContext != null ) {
			log.debug("Found path");
			servletContext = rootContext;
		}
		else {			
			log.warn("Did not find " + tempModule);
		} 
		String path = servletContext.getRealPath(tempPath);
		String filePart = componentName + "-" + md5;
		String fileName = path + File.separator + filePart + fileExtension;
		// The disk path and the browser URL share filePart, e.g.
		// /com.ec.prod.co.netscreens/node_type_reports/NodeTypeReportModel-<32 hex digits>.pdf.
		String fileURL = tempModule + tempPath + filePart + fileExtension;
		String fileErrorUrl = tempModule + "/no_report.htm";
		
		log.debug("Saving to file " + fileName);
		log.debug("Returning reference " + fileURL);

		// Check if path exists, create it if not.
		File filePath = new File(path);
		// mkdir creates only the last directory level, so the context's real path must already
		// exist.
		if (!filePath.exists())
		{
			log.debug("Creating path: " + path);
			filePath.mkdir();
		}
	
		// Make local copy.
	    boolean reportOk = fetchBLOB(conn,code,daytime,fileName);

	    // Build a reference document and return it.
		Document document = DocumentHelper.createDocument();
		// Either branch returns one script element calling location.replace, which replaces the
		// current history entry instead of adding one.
		if (reportOk) {
			log.debug("Return OK: " + fileName);
			Element scriptElement = document.addElement("script");
			scriptElement.addAttribute("language", "JavaScript");	
			scriptElement.setText("location.replace(\"" + fileURL + "\");");
		} else {
			log.debug("No report fetched.");
			Element scriptElement = document.addElement("script");
			scriptElement.addAttribute("language", "JavaScript");	
			scriptElement.setText("location.replace(\"" + fileErrorUrl + "\");");			
		}
		return document;
	}
	    
	/* This method reads the report BLOB valid at the given date and writes it
	 * to a local file through a fixed size buffer. Returns true if any data
	 * was written.
	 */
	private boolean fetchBLOB(Connection conn, String code, String daytime, String fileName) throws SQLException, IOException 
	  {
		// Returns false without creating a file when no version matches, the column is null or
		// empty, or no Oracle result set can be obtained. The file is created only after a
		// non-empty BLOB is found. If several versions match, only the first row is used.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		OutputStream output = null;
		InputStream reader = null;
		boolean blobFetched = false;

		try {
			// Picks the version valid at daytime: it started at or before daytime and ends after
			// it. A null end_date is replaced by daytime plus one day, which is always later, so
			// open-ended versions match. The same string is bound to all three date placeholders.
			String getBLOBSql = 
				"SELECT " + blobCol + " FROM " + tableName + 
				" WHERE OBJECT_CODE=? " +
				" AND daytime<=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') " +
				" AND NVL(end_date,TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss')+1)>TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') ";
			
			log.debug("Trying to read BLOB data with: "+getBLOBSql);
			
			pstmt = conn.prepareStatement( getBLOBSql );
			pstmt.setString(1, code);
			pstmt.setString(2, daytime);
			pstmt.setString(3, daytime);
			pstmt.setString(4, daytime);
	
			rs = pstmt.executeQuery();
			
			if (!rs.next()) {
				log.debug("No record found!");
				return false;
			}
			
			log.debug("Resultset is of type " + rs.getClass().getName());
			
			OracleResultSet ors = null;
			ResultSet nrs = null;
			
			// Make the cast
	        try {
	            // unwrap reaches the Oracle driver's result set even when a pool wraps it. Failing
	            // to get one returns false instead of throwing.
	            nrs = rs.unwrap(OracleResultSet.class);
	            if ( nrs instanceof OracleResultSet ) {
	            	ors = (OracleResultSet) nrs;
	            } else {
	            	log.fatal("Not able to find Oracle resultset from resultset of type " + rs.getClass().getName());
	            	return false;
	            }
	        }
	        catch(SQLException e)
	        {
	        	log.fatal("Problems casting resultSet to OracleResultSet"+e.getMessage());
	        	return false;
	        }
	        		
			BLOB blob = (BLOB)ors.getBlob(blobCol);
			ors = null;
			
			// Check that a BLOB was pulled out of the database.
			if (blob == null) {
				log.debug("BLOB not initialised!");
				return false;
			}
			
			// Nothing to write if the BLOB is empty.
			if (blob.isEmptyLob()) {
				log.debug("Empty BLOB!");
				return false;
			}
			
			// Direct to file.
			log.debug("Trying to get a byte stream from the blob and write it to file.");

			reader = blob.getBinaryStream();
	    	// Copies in chunks of the BLOB's own buffer size until read returns zero or -1.
	    	int buflen = blob.getBufferSize();
	    	byte[] buffer = new byte[buflen];
    		int read = 0;		    	

			output = new FileOutputStream(fileName);
		    
    		// Process blob stream to file.
	    	while ((read = reader.read(buffer, 0, buflen)) > 0) {
	    		output.write(buffer, 0, read);
	    		blobFetched = true;
	    	}
	    	return blobFetched;
		}
		finally {
			// Each close is guarded on its own, so a failure closing one resource does not skip
			// the others.
			try { if (reader != null) reader.close(); } catch (Exception e) {};
			try { ConnectionFactory.cleanUp(null, pstmt, rs); } catch (Exception e) {};
			try { if (output != null) output.close(); } catch (Exception e) {};
		}
	  }
}
