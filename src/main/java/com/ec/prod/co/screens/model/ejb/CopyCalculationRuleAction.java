/*
 * Copies a calculation rule version under a new code and name, or rewrites it in place when the
 * code is unchanged. execute reads the selected row's key and the new code and name from the user
 * event XML, loads the stored calc_rule_definition CLOB, parses it with dom4j and rewrites its
 * calc-context, code and name children. It then writes the XML into either the existing row
 * (updateCLOB) or a newly inserted rule (storeCLOB), copies the generic columns with
 * updateGenericColumns and finally calls aclRefreshObj. All of these steps share the one
 * connection chosen at the start of execute.
 */
package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This business action receives the calc_rule_version record select by the
 * user in the maintainable screen as well as his/her choice for the new
 * calculation rule code and name. It then retrives the actual data from the
 * selected record in the database and creates a new rule using the new code
 * and name while copying all other information from the old rule.
 */
public class CopyCalculationRuleAction extends AbstractBusinessAction {
 
	private static final Logger log = Logger.getLogger(CopyCalculationRuleAction.class);
	/**
	 * Holds retrieve arguments.
	 */
	protected Map retrieveArguments;

	/**
	 * Copies the selected calculation rule using the new code and name.
	 * 
	 * @param transConn
	 * @throws BusinessActionExecuteException
	 */
	public Object execute(Connection transConn) throws BusinessActionExecuteException {
		log.debug("Start the execute function");

		Connection conn = null;
		// A usable connection passed in by the caller is reused and never closed here. Only a
		// connection fetched from ConnectionFactory is marked as owned, and only that one is
		// closed in the finally blocks below.
		boolean ownsConnection = false;
		UserEventResponse response = new UserEventResponse();

		String oldCode = null;
		String oldDayTime = null;
		String dayTime = null;
		String newCode = null;
		String newName = null;
		String calcContext = null;
		String endDate = null;

		String selectSql = null;

		PreparedStatement selectStmt = null;
	
		Document clobDoc = null;
		ResultSet rs = null;

		try {
			
			log.debug("Getting connection");
			//first get the specified calculation rule from the database
			if(transConn != null && !transConn.isClosed()){
				conn = transConn;
				log.debug("Database Connection aquired");
			}
			else {
				conn = ConnectionFactory.getConnection();
				ownsConnection = true;
			}

			// extract parameters from xml data passed to business action
			Document inDoc = userEvent.getDocument();
			log.debug("Document retrieved");

			// Reads the source row's key (CODE, DAYTIME), END_DATE and CALC_CONTEXT_CODE from
			// RetrieveArgs/table, and each of these four children must be present. If several
			// table elements exist, the values of the last one win.
			Iterator objectIterator = inDoc.getRootElement().selectNodes("RetrieveArgs/table").iterator();
			while (objectIterator.hasNext()) {
				// there should be only one object element
				Element objectElm = (Element) objectIterator.next();
				Element codeElm = (Element) objectElm.selectSingleNode("CODE");
				oldCode = (String) codeElm.getData();

				Element daytimeElm = (Element) objectElm.selectSingleNode("DAYTIME");
				oldDayTime = (String) daytimeElm.getData();

				Element endDateElm = (Element) objectElm.selectSingleNode("END_DATE");
				endDate = (String) endDateElm.getData();

				Element calcContextElm = (Element) objectElm.selectSingleNode("CALC_CONTEXT_CODE");
				calcContext = (String) calcContextElm.getData();
				log.debug("Document elements resolved");
			}

			// The new code and name come from the _1 and _2 children of obj/_1/datavalue. If no
			// such element exists, newCode stays null, and the later oldCode.equals(newCode) test
			// chooses storeCLOB.
			objectIterator = inDoc.getRootElement().selectNodes("obj/_1/datavalue").iterator();
			while (objectIterator.hasNext()) {
				// there should be only one object element
				Element objectElm = (Element) objectIterator.next();
				Element codeElm = (Element) objectElm.selectSingleNode("_1");
				newCode = (String) codeElm.getData();

				Element nameElm = (Element) objectElm.selectSingleNode("_2");
				newName = (String) nameElm.getData();
			
			}

			// DAYTIME arrives as text in the form year-month-dayThour:minute:second, so to_date
			// with the quoted literal "T" turns it back into a date that matches the row key. Only
			// calc_rule_definition is read from the result. The end date and context used later
			// come from the event XML.
			selectSql = "Select end_date, calc_rule_definition, calc_context_id ";
			selectSql = selectSql + "from calc_rule_version t ";
			selectSql = selectSql + "where t.object_code = ? and t.Daytime = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
			
			selectStmt =  conn.prepareStatement(selectSql);
			selectStmt.setString(1, oldCode);
			selectStmt.setString(2, oldDayTime);
			log.debug("The followin sql has been created" + selectSql);
			rs = selectStmt.executeQuery();
			log.debug("query executed");
			// A missing row is raised as SQLException, which the catch below turns into status 2
			// with a retrieval failure text.
			if (rs.next()) {
				try {
					CLOB clobData = (CLOB)rs.getClob("calc_rule_definition");
					log.debug("Calc_rule_definition is read");
					Reader reader = clobData.getCharacterStream();
					SAXReader sax = new SAXReader();
					// External general and parameter entities and external DTD loading are
					// switched off, so parsing the stored definition reads only the CLOB text.
					sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
					sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					clobDoc = sax.read(reader);
					
				} catch (Exception e){
					// Any CLOB or parse failure becomes BusinessActionExecuteException, which the
					// catches below do not handle, so it leaves execute directly. The inner
					// finally closes the statement and result set, and the outer finally closes an
					// owned connection because clobDoc is still null.
					log.debug("Reading clob failed", e);
					throw new BusinessActionExecuteException("Reading calculation rule from source failed");
				} finally {
					ConnectionFactory.cleanUp(selectStmt, rs);
				}
			}
			else {
				// meaning that rs.next() was false
				throw new SQLException("Couldn't find record to copy.");
			}
			// Only direct children of the definition's root are examined, and names are compared
			// ignoring case. Children with any other name keep the old rule's content, and that is
			// what makes the result a copy.
			Element root = clobDoc.getRootElement();
			Iterator i = root.elementIterator();
			while(i.hasNext())
			{
				Element element = (Element) i.next();
				if (element.getName().equalsIgnoreCase("calc-context")) {
					log.debug("clob old " + element.getName() + " "+ element.getData()); 
					element.setText(calcContext);
					log.debug("clob new " + element.getName() + " "+ element.getData());
				}else if (element.getName().equalsIgnoreCase("code")) {
					log.debug("clob old " + element.getName() + " "+ element.getData()); 
					element.setText(newCode);
					log.debug("clob new " + element.getName() + " "+ element.getData());
				}else if (element.getName().equalsIgnoreCase("name")) {
					log.debug("clob old " + element.getName() + " "+ element.getData()); 
					element.setText(newName);
					log.debug("clob new " + element.getName() + " "+ element.getData());
				}
			}

		} catch (SQLException e1) {
			log.debug("Failed to retrieve original CLOB information from database");
			// Status code 2 marks failure in the returned response. On success, execute returns
			// the response without setting a status.
			response.setStatusCode(2);
			response.setText("Failed to retrieve original CLOB information from database");
			return response;
		} catch (NamingException e2) {
			log.debug("Failed to lookup database connection");
			response.setStatusCode(2);
			response.setText("Failed to lookup database connection");
			return response;
		} finally {
			// the copy ends here unless the original rule was read
			if (ownsConnection && clobDoc == null) {
				// An owned connection is closed here only when no document was read, because the
				// write phase below still needs it. In every other case the second finally closes
				// it.
				ConnectionFactory.cleanUp(conn, null, null);
			}
		}

		// When the code is unchanged, the source row itself is overwritten. Otherwise a new rule
		// is inserted with the old daytime as its start date. Either way the target row is keyed
		// by newCode and oldDayTime, which updateGenericColumns and aclRefreshObj then rely on.
		try {

			// if new pk similar to selectedPk call updateCLOB else call
			// storeCLOB()
			if (oldCode.equals(newCode)) {
				updateCLOB(conn, newCode, oldDayTime, clobDoc.asXML());
			} else {
				storeCLOB(conn, newCode, oldDayTime, newName, endDate, calcContext, clobDoc.asXML());
			}
			updateGenericColumns(conn, oldCode, newCode, oldDayTime);
			aclRefreshObj(conn, newCode);
		} catch (IOException e) {
			// An IOException from a CLOB writer or an SQLException from any of the four calls
			// yields status 2 with the exception message, and the remaining calls in the sequence
			// are skipped.
			log.debug("storeCLOB failed");
			response.setStatusCode(2);
			response.setText(e.getMessage());
		} catch (SQLException e) {
			log.debug("storeCLOB failed");
			response.setStatusCode(2);
			response.setText(e.getMessage());
		} finally {
			if (ownsConnection) {
				ConnectionFactory.cleanUp(conn, null, null);
			}
		}
		return response;
	}

	/**
	 * When debug logging is on, the whole user event document is serialised to the log. A
	 * formatting failure then aborts creation of the action with UnableToMakeBusinessAction.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
	}

	/**
	 * Overwrites the definition CLOB of the row identified by code and dayTime. SELECT ... FOR
	 * UPDATE locks the row so that its CLOB locator can be written through directly, with no
	 * UPDATE statement.
	 */
	private void updateCLOB(Connection conn, String code, String dayTime, String clobVal) throws SQLException, IOException {

		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Writer writer = null;

		log.debug("Trying to store updated Clob");
		try {
			String getCLOBSql = "SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE object_code=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') FOR UPDATE";
			log.debug("Using sql " + getCLOBSql);
			pStmt = conn.prepareStatement(getCLOBSql);
			pStmt.setString(1, code);
			pStmt.setString(2, dayTime);

			rs = pStmt.executeQuery();

			if (rs.next()) {
				CLOB clob = (CLOB) rs.getClob("CALC_RULE_DEFINITION");
				// Truncating to zero first matters when the new text is shorter. Writing 300
				// characters over a 500-character CLOB would otherwise leave the last 200 old
				// characters behind.
				clob.trim(0);
				writer = clob.getCharacterOutputStream();
				writer.write(clobVal);

				writer.flush();
				log.debug("Data stored to CLOB with no errors.");
			} else {
				throw new SQLException("Couldn't find record for update.");
			}
		} finally {

			// Failures while closing the writer are swallowed, so they cannot replace an exception
			// thrown by the write itself.
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
			}
			try {
				ConnectionFactory.cleanUp(null, pStmt, rs);
			} catch (Exception e) {
			}
			try {
				ConnectionFactory.cleanUp(null, pStmt, null);
			} catch (Exception ex) {
				log.debug("Failed to clean up prepared statement");
			}
		}
	}

	/**
	 * Copies the 40 generic columns from the source row (oldCode, oldDayTime) onto the target row
	 * (newCode, oldDayTime) in two statements. A select first reads them all as strings into
	 * record, then one update binds them back.
	 */
	private void updateGenericColumns(Connection conn, String oldCode, 
						String newCode, String oldDayTime) throws SQLException, IOException {

		log.debug("Trying to store updated Sql");

		Map<String, String> record = new HashMap<String, String>();
		String[] arrayGD = { "TEXT_1","TEXT_2","TEXT_3","TEXT_4","TEXT_5",
			"TEXT_6","TEXT_7","TEXT_8","TEXT_9","TEXT_10",
			"TEXT_11","TEXT_12","TEXT_13","TEXT_14","TEXT_15",
			"TEXT_16","TEXT_17","TEXT_18","TEXT_19","TEXT_20",
			"VALUE_1","VALUE_2","VALUE_3","VALUE_4","VALUE_5",
			"VALUE_6","VALUE_7","VALUE_8","VALUE_9","VALUE_10",
			"DATE_1","DATE_2","DATE_3","DATE_4","DATE_5",
			"REF_OBJECT_ID_1","REF_OBJECT_ID_2","REF_OBJECT_ID_3","REF_OBJECT_ID_4","REF_OBJECT_ID_5"};
		
		String selectSql = "SELECT ";
		for (int i = 0; i < arrayGD.length; i++) {
			// DATE_ columns are read through to_char with an alias equal to the column name, so
			// rs.getString(name) below returns text. Only the first column has no leading comma,
			// which gives SELECT TEXT_1,TEXT_2,...,to_char(DATE_1, ...) AS DATE_1,...
			if (arrayGD[i].startsWith("DATE_")) {
				selectSql += (i > 0 ? "," : "") + "to_char("+arrayGD[i]+", 'YYYY-MM-DD\"T\"HH24:MI:SS') AS "+ arrayGD[i] ;
			} else {
				selectSql += (i > 0 ? "," : "") +  arrayGD[i];
			}
		}
		selectSql += 
			" FROM CALC_RULE_VERSION WHERE OBJECT_CODE = ? " +
			"AND DAYTIME = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";

		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try {
			pStmt = conn.prepareStatement(selectSql);
			pStmt.setString(1, oldCode);
			pStmt.setString(2, oldDayTime);
			rs = pStmt.executeQuery();
			
			// If no source row is found, record stays empty, every get below returns null, and the
			// update sets all 40 columns to null.
			if (rs.next()) {
				for (int i = 0; i < arrayGD.length; i++) {
					record.put(arrayGD[i], rs.getString(arrayGD[i]));					
				}
			}
		
		} finally {
			ConnectionFactory.cleanUp(null, pStmt, rs);
		}
		
		String updateSql = "UPDATE CALC_RULE_VERSION SET ";
		for (int i = 0; i < arrayGD.length; i++) {
			// A non-null date wraps its placeholder in to_date to reverse the to_char above. A
			// null date uses a plain placeholder, so a null string is bound and the column becomes
			// null.
			if (arrayGD[i].startsWith("DATE_") && (record.get(arrayGD[i]) != null)) {
				updateSql += (i > 0 ? "," : "") + 
						arrayGD[i] + "=to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			} else {
				updateSql += (i > 0 ? "," : "") + 
						arrayGD[i] + "=?";
			}
		}
		updateSql += 
			" WHERE OBJECT_CODE = ? " +
			"AND DAYTIME = to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS')";
		
		
		PreparedStatement pStmt1 = null;
		try {
			
			log.debug("Using sql " + updateSql);
			pStmt1 = conn.prepareStatement(updateSql);
			// Placeholders 1 to 40 follow the order of arrayGD. Placeholder 41 is the target code
			// and 42 the shared daytime, matching the WHERE clause.
			for (int i = 0; i < arrayGD.length; i++) {
				pStmt1.setString(i+1, record.get(arrayGD[i]));					
			}
			pStmt1.setString(arrayGD.length + 1, newCode);
			pStmt1.setString(arrayGD.length + 2, oldDayTime);
			
			int rowCnt = pStmt1.executeUpdate();

			// Exactly one row must change. A count of zero means the target row was not found.
			if (rowCnt != 1) {
				throw new BusinessActionExecuteException("Failed to update generic calc_rule_version columns.");
				}
		
		} finally {
			ConnectionFactory.cleanUp(null, pStmt1,null );
		}
		

	}
	/**
	 * Creates the new rule by inserting code, start date, name and context code into ov_calc_rule.
	 * It then looks up the calc_rule_version row with the new code and the old daytime, locks it,
	 * and writes the rewritten definition into its CLOB as updateCLOB does. If no such row exists
	 * after the insert, SQLException is raised.
	 */
	private void storeCLOB(Connection conn, String newCode, String dayTime, String newName, String endDate, String contextCode, String clobVal)
			throws SQLException, IOException {
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Writer writer = null;

		log.debug("Trying to store updated Clob");
		try {
			
			String sql = "insert into ov_calc_rule(code,object_start_date, name, calc_context_code) ";
			sql += "values(?,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss'),?,?)";
			
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, newCode);
			pStmt.setString(2, dayTime);
			pStmt.setString(3, newName);
			pStmt.setString(4, contextCode);
			pStmt.executeUpdate();
			// The insert statement is closed before pStmt is reused for the select, because the
			// finally closes only the statement held last in pStmt.
			pStmt.close();
			
			String getCLOBSql = "SELECT CALC_RULE_DEFINITION FROM CALC_RULE_VERSION WHERE object_code=? AND daytime=TO_DATE(?,'yyyy-mm-dd\"T\"hh24:mi:ss') FOR UPDATE";
			log.debug("Using sql " + getCLOBSql);
			pStmt = conn.prepareStatement(getCLOBSql);
			pStmt.setString(1, newCode);
			pStmt.setString(2, dayTime);

			rs = pStmt.executeQuery();

			if (rs.next()) {
				CLOB clob = (CLOB) rs.getClob("CALC_RULE_DEFINITION");
				clob.trim(0);
				writer = clob.getCharacterOutputStream();
				writer.write(clobVal);

				writer.flush();
				log.debug("Data stored to CLOB with no errors.");
			} else {
				throw new SQLException("Couldn't find record for update.");
			}

		} finally {

			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
			}

			ConnectionFactory.cleanUp(null, pStmt, rs);
		}
	}
    /**
     * Refreshes the access control list for the given calculation rule
     * when access control is enabled for the CALC_RULE class.
     * 
     * @param conn
     * @param newCode
     * @throws SQLException 
     */
	private void aclRefreshObj(Connection conn, String newCode) throws SQLException {

		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String access_ctrl_ind = null;
		
		
		log.debug("Start ACLRefreshObj()");
		

		try{
				sql = null;
				// NVL maps a null indicator to N, so only an explicit Y, in any case, triggers the
				// refresh below.
				sql = "select NVL(ec_class.access_control_ind('CALC_RULE'),'N') from dual";
				pstmt = conn.prepareStatement(sql);
				log.debug("The followin sql has been created"+ sql);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					access_ctrl_ind = rs.getString(1);}
				rs.close();
				pstmt.close();

		}
		catch (SQLException e) {
			log.error("sql failed: "+sql,e);
			throw e;
		} 
		finally{
			ConnectionFactory.cleanUp(null, pstmt, rs);
		}
		if ("Y".equalsIgnoreCase(access_ctrl_ind)){

			CallableStatement cstmt = null;
			UserEventResponse response = new UserEventResponse();
			try {
				
					sql = null;
					// The object id is resolved inside the database from the new code, and the
					// refresh runs for the CALC_RULE class with the INSERTING mode literal.
					sql = "call EcDp_Acl.RefreshObject("+"ecdp_objects.GetObjIDFromCode('CALC_RULE',?)"
						+", 'CALC_RULE', '"+"INSERTING"+"')";
					cstmt = conn.prepareCall("{"+sql+"}");
					cstmt.setString(1, newCode);
					log.debug("The followin sql has been created"+ sql);
					cstmt.execute();
					cstmt.close();
					response.setStatusCode(0);
			} 
			 catch (SQLException e) {
				log.error("sql failed: "+sql,e);
				throw e;
			} finally {
				ConnectionFactory.cleanUp(cstmt, rs);

			}  			
		}		
	}
}
