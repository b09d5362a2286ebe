/*
 * Runs a monthly composite-analysis stored procedure for each stream record the user selected on
 * the screen, then returns a response carrying any failure. init must run first because it stores
 * the event document that execute walks. execute reads the recordStatus screen argument to decide
 * whether records with STATUS OK are skipped. It then pulls OBJECT_ID, STREAM_PHASE and DAYTIME
 * from each remaining record, marks the record with a status attribute, and calls the procedure on
 * the caller's connection.
 */
package com.ec.prod.po.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The execute() method calculates the monthly composite analysis for the selected records.
 *
 */
public class CalcMthAnalysisCompositeAction extends AbstractBusinessAction 
{
/**
 * Debug output of the event document goes through this category, while the procedure helper logs
 * through log below.
 */
private Category cat = Category.getInstance(CalcMthAnalysisCompositeAction.class.getName());
    private static final Logger log = Logger.getLogger (CalcMthAnalysisCompositeAction.class);
    /**
     * Set by init from the user event; execute reads the selected records from it and adds a
     * status attribute to each one, so init has to run before execute.
     */
    protected Document eventDoc = null;
    
    /**
     * Screen-argument value that turns on filtering: when recordStatus resolves to it, records
     * whose STATUS equals OK_STATUS are skipped instead of recalculated.
     */
    private static final String PROCESS_ALL = "PROCESS_ALL";
    private static final String OK_STATUS = "OK";

    /**
     * Execute method
     * @param conn database connection
     *
     * @return UserEventResponse
     */ 
    public Object execute(Connection conn)  throws BusinessActionExecuteException 
     {
        UserEventResponse response = new UserEventResponse();
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        // Every processed record gets this value in its status attribute, and nothing inside
        // execute changes it.
        String sObjStatus = "unchanged";
        boolean toProcessNotApproved = false;
        String recordStatus = null;

        try 
        {
                // User selected records
                Iterator it = eventDoc.selectNodes("/data/object").iterator();

                // Screen Arguments
               Iterator argIt = screenArgXML.elementIterator("arg");

               // Scans all screen arguments. If several are named recordStatus (case-insensitive),
               // the last one resolved wins. With none, recordStatus stays null and no record is
               // filtered out.
               while (argIt.hasNext()) {

	                // Resolve Screen Argument
	                Element param = (Element) argIt.next();

	                if ("recordStatus".equalsIgnoreCase(param.attributeValue("name"))) {
                        recordStatus = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
	 	            }
		       }

		       // For example, "process_all" matches case-insensitively, so a record with STATUS
		       // "ok" is then skipped. Any other value, or null, processes every record.
		       if (PROCESS_ALL.equalsIgnoreCase(recordStatus)) {
			        toProcessNotApproved = true;
		       }
	           
	           //
               // Process one by one
               // 

               while (it.hasNext()) {
                  Element objectElement = (Element)it.next();

	              // Get Status
             	  Element obj_status_elem =
                		(Element)objectElement.selectSingleNode("property[@name=\"STATUS\"]");
                  // A missing property yields an empty string rather than null, so the procedure
                  // can receive empty text for id, phase or daytime; the three lookups below
                  // follow the same rule.
                  String sRecordStatus = obj_status_elem == null ? "" : obj_status_elem.attributeValue("datavalue");
		          if (toProcessNotApproved && OK_STATUS.equalsIgnoreCase(sRecordStatus)) {
				       continue;
		          }

                  // Get DAYTIME
             	  Element obj_daytime_elem =
                		(Element)objectElement.selectSingleNode("property[@name=\"DAYTIME\"]");
                  // DAYTIME has to be in the yyyy-mm-dd"T"hh24:mi:ss form, such as
                  // 2011-01-01T06:00:00, because the call converts it with to_date using that
                  // mask.
                  String sDaytime = obj_daytime_elem == null ? "" : obj_daytime_elem.attributeValue("datavalue");
                
                  // Get PHASE
             	   Element obj_phase_elem =
                		(Element)objectElement.selectSingleNode("property[@name=\"STREAM_PHASE\"]");
                  String sPhase = obj_phase_elem == null ? "" : obj_phase_elem.attributeValue("datavalue");
                  
                  // Get OBJECT_ID
             	  Element obj_id_elem =
                		(Element)objectElement.selectSingleNode("property[@name=\"OBJECT_ID\"]");
                  String sObjID = obj_id_elem == null ? "" : obj_id_elem.attributeValue("datavalue");
                
                  // Set new status to update user selected records
            	  objectElement.addAttribute("status", sObjStatus);
                  
            	  // Runs on the caller's connection. An SQLException here leaves the loop, so
            	  // later records are not processed, while the calls already made for earlier
            	  // records have run.
            	  calcMthAnalysisComposite(conn, sObjID, sPhase, sDaytime);
               }//End while

               //debug code
               cat.debug("XML after API calcaulations " + XMLFormatHelper.toXml(eventDoc));
               
   			}
	       catch (SQLException e) 
        	   {
		             // All three failure types map to status code 2 with the exception message as
		             // the response text; the response is returned rather than the exception
		             // thrown.
		             response.setStatusCode(2); 
		             response.setText(e.getMessage());
		             e.printStackTrace();
	            } 
	       catch (NumberFormatException e) 
	       	 {
		            response.setStatusCode(2); 
		            response.setText(e.getMessage());
		            e.printStackTrace();
	        	} 
	       catch (IOException e) 
	       	 {
		            response.setStatusCode(2); 
		            response.setText(e.getMessage());
		            e.printStackTrace();
	       	 }

	       return response;
     } // end of execute()

    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);
        // Captured here because execute works on this document. With debug on, a document that
        // cannot be serialized makes init fail with UnableToMakeBusinessAction.
        eventDoc = userEvent.getDocument();

        if (cat.isDebugEnabled()) {
            try {
                cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }
    }

   /**
     * This method executes the SP
     * @param conn DB connection
     * @param objId object id
     * @param phase product phase
     * @param daytime daytime
     */
    private void calcMthAnalysisComposite(Connection conn, String objId, String phase, String daytime) throws SQLException 
    {
        CallableStatement cstmt    = null;
        String              sql    = "";
        
         try 
        {
        	 if(log.isDebugEnabled()) {
                 log.debug("Checking parameters for composite analysis SQL: " + sql
                        + ", object id: " + objId + ", phase: " + phase + ", daytime: " + daytime);
        	}      
        	 
           // Execute the SP
           cstmt = conn.prepareCall("{call EcBp_Stream_Analysis.calcMthComposite(?, ?, to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) }");
           
           // Set input parameters
           cstmt.setString(1, objId);
           // Parameters are bound in the order the procedure call lists them: object id, phase,
           // then the daytime text that to_date parses.
           cstmt.setString(2, phase);
           cstmt.setString(3, daytime);
           
           // No result is read; the call is made only for its effect in the database.
           cstmt.executeQuery();  
         } catch (SQLException e) {
        	 log.error("sql failed: " + sql, e);
              throw e;
         } 
         finally 
         {
              // Only the statement is released; the connection belongs to execute's caller and
              // stays open for the next record.
              ConnectionFactory.cleanUp(cstmt, null);
         }
  }//End calcMthAnalysisComposite
}
