/*
 * Runs a PVT calculation for the well test result described by the event document. execute reads
 * the first DAYTIME, RESULT_NO and TEST_DEVICE_ID properties from the document captured by init,
 * so init must run first. className then uses those values to find the well on the result, its
 * well test method at that time and the Java class mapped to that method. That class is loaded and
 * instantiated by reflection, and its PVTCalculation method is called. A failure is reported as a
 * status-2 response carrying the error message.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CalculateStdAdjValuesAction extends AbstractBusinessAction {

  protected UserEvent userEvent;
  private static final Logger log = Logger.getLogger(CalculateStdAdjValuesAction.class);
  Document eventXmlDoc = null;
  private Connection conn = null;

  public Object execute(Connection conn) throws BusinessActionExecuteException {

    UserEventResponse response = new UserEventResponse();
    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    String className = null;

    try {
      // get the daytime argument from the xml document
      String xPathExpDaytime = "/data/object/property[@name=\"DAYTIME\"]";
      // If a property is absent, selectSingleNode yields null and the toString call below throws,
      // which the generic handler turns into a status-2 response.
      Element daytime_class_property = (Element) eventXmlDoc.selectSingleNode(xPathExpDaytime);
      log.debug("daytime_class_property: " + daytime_class_property.toString());
      String daytime = daytime_class_property.attributeValue("datavalue");
      log.debug("daytime: " + daytime);

      // get the result no argument from the xml document
      String xPathExpRstNo = "/data/object/property[@name=\"RESULT_NO\"]";
      Element result_no_class_property = (Element) eventXmlDoc.selectSingleNode(xPathExpRstNo);
      log.debug("result_no_class_property: " + result_no_class_property.toString());
      String result_no = result_no_class_property.attributeValue("datavalue");
      log.debug("result_no: " + result_no);

      // get the test device id argument from the xml document
      String xPathExpDeviceId = "/data/object/property[@name=\"TEST_DEVICE_ID\"]";
      Element device_id_class_property = (Element) eventXmlDoc.selectSingleNode(xPathExpDeviceId);
      log.debug("object_id_class_property: " + device_id_class_property.toString());
      String device_id = device_id_class_property.attributeValue("datavalue");
      log.debug("object_id: " + device_id);

      className = className(result_no, daytime);
      // The resolved class must be on the classpath and have a public no-argument constructor.
      Class cls = Class.forName(className);
      Object object = cls.newInstance();
      // getMethod only matches a public PVTCalculation taking exactly five String parameters, in
      // the order of methodArgs below.
      Class[] methodTypes = {String.class, String.class, String.class, String.class, String.class};
      Object[] methodArgs = {device_id, "PVT_PT_EQPM_VALUES", daytime, result_no,
          ECSessionContext.getUserId()};
      Method method = cls.getMethod("PVTCalculation", methodTypes);
      method.invoke(object, methodArgs);
    } catch(SQLException sqle) {
      String msg = sqle.getMessage();
      response.setStatusCode(2);
      response.setText(msg);
    } catch(Exception e) {
      // Exceptions thrown inside the invoked method arrive wrapped, so the cause's message is
      // preferred because it carries the real error text.
      String msg = null;
      if(e.getCause() == null) {
        msg = e.getMessage();
      } else {
        msg = e.getCause().getMessage();
      }
      log.error("msg --------------------------------:" + msg, e);
      response.setStatusCode(2);
      response.setText(msg);
    }
    return response;
  }

  /**
   * Method to initialize the user Event - event xml Document.
   * 
   * @param userEvent
   * @throws UnableToMakeBusinessAction
   */
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    super.init(userEvent);
    this.eventXmlDoc = userEvent.getDocument();
  }

  /**
   * Resolves the calculation class through a sequence of database calls on a connection from
   * ConnectionFactory, not the one passed to execute: a lock check on the result number, the well
   * on that result, the well's test method at daytime, and the alternate code of that method. A
   * SQLException is rethrown with its message only. Other exceptions are logged and the value held
   * so far is returned, which is null if the failure came before the code lookup.
   */
  public String className(String resultNo, String daytime) throws SQLException, Exception {

    PreparedStatement pstmt = null;
    CallableStatement cstmt = null;
    ResultSet rs = null;
    String className = null;
    String wellId = null;
    String method = null;
    try {
      conn = ConnectionFactory.getConnection();
      
      // check calling lock function        
      cstmt = conn.prepareCall("{call EcDp_Performance_Lock.CheckResultNoLock(to_number(?))}");
      // The result number is bound as text and converted by to_number in the call; an error raised
      // by the lock check ends the lookup and reaches execute's SQLException handler.
      cstmt.setString(1, resultNo);
      log.debug("resultNo " + resultNo );
      rs = cstmt.executeQuery();
      if(rs != null) {
          rs.close();
      }
      cstmt.close();
      	
      String statement = " SELECT OBJECT_ID FROM tv_active_result_well WHERE RESULT_NO = ?";
      log.debug("Statment: " + statement);
      pstmt = conn.prepareStatement(statement);
      pstmt.setString(1, resultNo);
      pstmt.execute();

      rs = pstmt.getResultSet();
      // When several rows match, the last one read wins; with none, wellId stays null and is
      // passed on as such.
      while(rs.next()) {
        wellId = rs.getString("OBJECT_ID");
      }

      if(rs != null) {
        rs.close();
      }
      
      // daytime must fit the format mask: a date, a literal T and a 24-hour time. The '<='
      // argument is passed to the function along with the well and the date.
      cstmt = conn.prepareCall("{? = call ec_well_version.well_test_method(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=')}");      
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.setString(2, wellId);
      log.debug("wellId " + wellId );
      cstmt.setString(3, daytime);
      log.debug("daytime " + daytime );
      rs = cstmt.executeQuery();
      log.debug("daytime to_date('"+ daytime + "', 'YYYY-MM-DD\"T\"HH24:MI:SS')" );
      method = cstmt.getString(1);
      log.debug("method " + method );
      if(rs != null) {
    	  rs.close();
      }
      cstmt.close();     

      cstmt = conn.prepareCall("{? = call ec_prosty_codes.alt_code(?,'WELL_TEST_METHOD')}");
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.setString(2, method);
      rs = cstmt.executeQuery();
      className = cstmt.getString(1);
      log.debug("className " + className );
      // A method with no alternate code, either null or empty, falls back to the no-shrink
      // calculation class.
      if(className == null || "".equals(className)) {
        className = "com.ec.prod.bs.pvt.EcBsNoShrink";
      }
      log.debug("className " + className );
		if(rs != null) {
		  rs.close();
		}
      

    } catch(SQLException sqle) {
      String msg = sqle.getMessage();
      log.debug("Catch in SQLException " + msg);
      throw new SQLException(msg);
    } catch(Exception e) {
      log.info("Not able to find shrinkage type for well " + wellId + e.getMessage(), e);
    } finally {
      if(pstmt != null) {
        pstmt.close();
      }
      if(cstmt != null) {
        cstmt.close();
      }
      // Only the connection is given to cleanUp here, since the statements were closed just above.
      ConnectionFactory.cleanUp(conn, null, null);
    }
    return className;
  }
}
