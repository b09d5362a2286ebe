/*
 * Checks whether a PVT calculation may run for the result number in the event document. When the
 * PTST_RESULT row has STATUS 'ACCEPTED' and USE_CALC 'Y', the response gets status 2 and a message
 * refusing the calculation. execute reads RESULT_NO from the document stored by init and queries
 * on the connection handed to it, which it leaves open for the caller. SQL and other errors also
 * produce a status-2 response with the error message.
 */
package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CheckPVTStatus extends AbstractBusinessAction {

  protected UserEvent userEvent;
  private static final Logger log = Logger.getLogger(CheckPVTStatus.class);
  Document eventXmlDoc = null;
  private Connection conn = null;

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    UserEventResponse response = new UserEventResponse();
    PreparedStatement stmt = null, pstmt = null;
    CallableStatement cstmt = null;
    ResultSet rs = null;
 
    try {
    	      
      String xPathExpRstNo = "/data/object/property[@name=\"RESULT_NO\"]";
      // Only the first RESULT_NO property is used; a missing one makes attributeValue throw, which
      // the generic handler reports as status 2.
      Element result_no_class_property = (Element) eventXmlDoc.selectSingleNode(xPathExpRstNo);
      String result_no = result_no_class_property.attributeValue("datavalue");
      
      String statement = " SELECT STATUS, USE_CALC FROM PTST_RESULT WHERE RESULT_NO = ?";
      log.debug("Status: " + statement);
      pstmt = conn.prepareStatement(statement);
      pstmt.setString(1, result_no);
      pstmt.execute();

      rs = pstmt.executeQuery();
      String chkStatus,chkUseCalc;
      // Only the first matching row counts; with no row the response is returned without text or
      // status set here.
      if(rs.next()) {
    	  chkStatus = rs.getString("STATUS");
    	  chkUseCalc = rs.getString("USE_CALC");
    	  log.debug("STATUS:" + chkStatus);
    	  log.debug("Use Calc:" + chkUseCalc);
    	  
    	  // Both conditions must hold; an accepted result with USE_CALC other than 'Y' may still
    	  // be calculated.
    	  if ("ACCEPTED".equals(chkStatus) && "Y".equals(chkUseCalc) ) {
    		  response.setText("Calculate PVT is not allowed for " + result_no + " as the record has Status = Accepted and Use in Alloc = Y");
    		  response.setStatusCode(2);
    	  }

      }
      // Closed here and set to null, so on the normal path the finally block hands null references
      // to cleanUp.
      rs.close(); rs = null;
      pstmt.close(); pstmt = null;
    	 

    } catch(SQLException sqle) {
      String msg = sqle.getMessage();
      response.setStatusCode(2);
      response.setText(msg);
      sqle.printStackTrace();
      return response;
    } catch(Exception e) {
      String msg = null;
      if(e.getCause() == null) {
        msg = e.getMessage();
      } else {
        msg = e.getCause().getMessage();
      }
      response.setStatusCode(2);
      response.setText(msg);
      e.printStackTrace();
      return response;
    } finally {
      ConnectionFactory.cleanUp(pstmt, rs);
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
   * Reads the value of the screen argument with the given name. When its valuetype is
   * "requestParam", a non-empty value is taken as the name of a request parameter, and that
   * parameter's value is returned instead. A missing argument or value yields "" rather than null.
   */
  private String getParam(String name) throws ParseException {
    Element argElement = (Element) screenArgXML.selectSingleNode("arg[@name='" + name + "']");
    String value = null;

    // a "requestParam" value names the request parameter to read the value from
    if(argElement != null) {
      value = argElement.attributeValue("value");
      String type = argElement.attributeValue("valuetype");
      if(type != null && type.equals("requestParam")) {
        if(value != null && !value.equals("")) {
          value = userEvent.getParameter(value);
        }
      }
    }
    return (value == null ? "" : value);
  }
  
}
