/*
 * Computes AGA gas volumes for the objects in a user event and writes each result into the
 * matching strm_event row. init obtains the DAO and the event's state id. execute then maps screen
 * arguments to property names and runs a queryXml template through the DAO for every /data/object
 * to fetch that object's AGA parameters. It converts pressures, temperatures and the final volume
 * through database unit-conversion functions, calls VolumeCalculation.AGA, and updates grs_vol.
 * The getConvertedValue overloads fill in missing units from the event's /data/class/property
 * metadata before querying the database.
 */
package com.ec.prod.bs.aga.model.ejb;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLDateFormatter;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.prod.bs.aga.VolumeCalculation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xerces.impl.xpath.regex.ParseException;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business action driven by the framework: init must run before execute, because execute depends
 * on the dao and stateId that init stores.
 */
public class CalculateAGAValuesAction extends AbstractBusinessAction
{
    private static final Logger log = Logger.getLogger(CalculateAGAValuesAction.class);

	/**
	 * Assigned in init through DAOUtil; execute calls getObjects on it once per processed object.
	 */
	private DAO dao = null;
	/**
	 * These three unit fields are filled at the start of execute from the viewunit of the
	 * FLOW_TEMP, STATIC_PRESS and DIFF_PRESS class properties, and are read by the Fahrenheit, psi
	 * and inches-of-water helpers further down.
	 */
	private String temp_unit;
	private String static_press_unit;
	private String diff_press_unit;

	/**
	 * Taken from the user event in init and added to every query template as its functional
	 * object.
	 */
	protected String stateId;

    /**
     * Returns the response with no status set when every object is processed, status 2 with a
     * message when a volume attribute is missing or an SQL error occurs, and throws
     * BusinessActionExecuteException for any other failure.
     */
    public Object execute(Connection transConn) throws BusinessActionExecuteException
    {
    	UserEventResponse response = new UserEventResponse();
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        Map statementMap = new HashMap();
        // Set only when info logging is enabled; the elapsed-time log uses it under the same
        // condition, so the two always match.
        long daoStartTime = 0;
        XMLFormatHelper result = new XMLFormatHelper();
        
        // Shared across all objects in the loop below; it changes only when an argument named
        // $OBJECT_ID$ is resolved, so an object whose arguments lack it is updated with the
        // previous object's id.
        String objectId = "";
    	// Each of these holds a property name taken from a screen argument, not a value; they stay
    	// empty when the matching argument is absent, and the property lookups then match nothing.
    	String startDateName = "";
    	String endDateName = "";
    	String staticPressAttrName = "";
    	String diffPressAttrName = "";
    	String flowingTempName = "";
    	String specGravityName = "";
    	String volumeName = "";
    	
        try
        {
        	// get all metadata for objects into document
        	Document eventXmlDocFetchUnit = userEvent.getDocument();
        	
            // get temperature unit from event document
        	Element temp_class_property=(Element)eventXmlDocFetchUnit.selectSingleNode("/data/class/property[@name=\"FLOW_TEMP\"]");
        	// The event document must contain a class property named FLOW_TEMP; without one the
        	// element is null, and the failure is wrapped in BusinessActionExecuteException by the
        	// general catch.
        	temp_unit = temp_class_property.attributeValue("viewunit");
               	
        	if (log.isDebugEnabled()) {
                log.debug("Temp Unit: " + temp_unit);
            }

        	// get static pressure unit from event document
        	Element stat_press_class_property=(Element)eventXmlDocFetchUnit.selectSingleNode("/data/class/property[@name=\"STATIC_PRESS\"]");
        	static_press_unit = stat_press_class_property.attributeValue("viewunit");
               	
        	if (log.isDebugEnabled()) {
                log.debug("Static press Unit: " + static_press_unit);
            }

        	// get diff pressure unit from event document
        	Element diff_press_class_property=(Element)eventXmlDocFetchUnit.selectSingleNode("/data/class/property[@name=\"DIFF_PRESS\"]");
        	diff_press_unit = diff_press_class_property.attributeValue("viewunit");
               	
        	if (log.isDebugEnabled()) {
                log.debug("Diff press Unit: " + diff_press_unit);
            }

        	// Argument names are matched case-insensitively, and a repeated name overwrites the
        	// earlier value. Unknown names are only logged.
        	Iterator argIterator = screenArgXML.elementIterator("arg");
            
            while (argIterator.hasNext())
            {
                Element param = (Element) argIterator.next();
                
                if("startDate".equalsIgnoreCase(param.attributeValue("name")))
                {
                	startDateName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("endDate".equalsIgnoreCase(param.attributeValue("name")))
                {
                	endDateName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("staticPress".equalsIgnoreCase(param.attributeValue("name")))
                {
                	staticPressAttrName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("diffPress".equalsIgnoreCase(param.attributeValue("name")))
                {
                	diffPressAttrName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("flowingTemp".equalsIgnoreCase(param.attributeValue("name")))
                {
                	flowingTempName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("specGravity".equalsIgnoreCase(param.attributeValue("name")))
                {
                	specGravityName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else if ("volume".equalsIgnoreCase(param.attributeValue("name")))
                {
                	volumeName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
                }
                else
                {
                    if (log.isDebugEnabled()) {
                        log.debug("No arguments used: " + param.attributeValue("name"));
                    }
                }
            }

            // A second pass over the same arguments. Every argument named queryXml runs the full
            // per-object calculation, so two such arguments process all objects twice.
            Iterator queryArgIterator = screenArgXML.elementIterator("arg");
            
            while (queryArgIterator.hasNext())
            {
                Element param = (Element) queryArgIterator.next();
            	if ("queryXml".equalsIgnoreCase(param.attributeValue("name")))
            	{
	            	// One template is built per queryXml argument and reused for every object; its
	            	// arguments are replaced again for each object before the DAO call.
	            	XMLFormatHelper queryXml = new XMLFormatHelper();		            

	            	if(log.isInfoEnabled()) {
	            		
	            	    log.info("stateId = " + stateId);
	            	}
		    		
	            	// The resolved argument value is treated as the URL of the query XML to load.
	            	queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, userEvent), true);
		    		queryXml.addFunctionalObject(stateId);

		    		if(log.isDebugEnabled()) {
		    			
		    			log.debug("Action xml doc: " + queryXml.toXml());
		    		}

        			Document eventXmlDoc = userEvent.getDocument();
                    	
                	// The absolute path selects every object in the event, whatever context node
                	// selectNodes is called on.
                	Iterator eventXmlIterator = eventXmlDoc.getRootElement().selectNodes("/data/object").iterator();
                	
                	// Process objects and calculate aga for each object
        			while (eventXmlIterator.hasNext()) 
        			{
        				// get object element 
        				Element objectElm = (Element) eventXmlIterator.next();

        				// Get property elements corresponding to user input values
        				Element startDate = (Element) objectElm.selectSingleNode("property[@name=\"" + startDateName + "\"]");
        				Element endDate = (Element) objectElm.selectSingleNode("property[@name=\"" + endDateName + "\"]");
        				Element staticPress = (Element) objectElm.selectSingleNode("property[@name=\"" + staticPressAttrName + "\"]");
        				Element diffPress = (Element) objectElm.selectSingleNode("property[@name=\"" + diffPressAttrName + "\"]");
        				Element flowingTemp = (Element) objectElm.selectSingleNode("property[@name=\"" + flowingTempName + "\"]");
        				Element specGravity = (Element) objectElm.selectSingleNode("property[@name=\"" + specGravityName + "\"]");
        				Element volume = (Element) objectElm.selectSingleNode("property[@name=\"" + volumeName + "\"]");

        				// A missing output attribute ends the whole action with status 2. Objects
        				// not yet reached are skipped, while updates already executed on transConn
        				// for earlier objects are left as they are.
        				if (volume == null){
        					return stopAgaCalcAction(response, 2, "Missing AGA output attribute (" + volumeName + ").");
        				}
        					
        			
				        // The child arg elements of the queryXml argument are resolved against the
				        // current object element, so the values differ from object to object.
				        Iterator argNodeIterator = param.selectNodes("arg").iterator();
				        Map retrieveArguments = new HashMap();

				        while (argNodeIterator.hasNext())
				        {
				            Element arg = (Element) argNodeIterator.next();
				            String name = arg.attributeValue("name");
				            
				            Object value = xmlResolveArgs.resolveArgumentValue(arg, userEvent, objectElm);
				
				            // The object id comes from the query arguments rather than from the
				            // event object. It is later used as the key in the strm_event update.
				            if (name.equals("$OBJECT_ID$"))
				            {
				                objectId = "" + value;
				            }
				            
				            retrieveArguments.put(name, value);
				            
				            if (log.isDebugEnabled())
				                log.debug("Resolving param: [" + name + "], old value [" + arg.attributeValue("value")
				                        + "] with new value [" + value + "]");
				        }
				        
				        // Fills the template placeholders with this object's resolved values
				        // before the DAO runs the query.
				        queryXml.replaceArguments(retrieveArguments);
				        
				        if (log.isDebugEnabled())
				            log.debug("Calling DAO, with query:\n" + queryXml.toXml());
				
				        if (log.isInfoEnabled())
				        {
				            log.info("Calling DAO");
				            daoStartTime = System.currentTimeMillis();
				        }
				        
				        // The shared result helper receives the new document, so only the current
				        // object's query result is visible below.
				        result.setDocument(dao.getObjects(queryXml.getDocument(), null));
				        if (log.isInfoEnabled())
				        {
				            long totalTime = (System.currentTimeMillis() - daoStartTime);
				            log.info("DAO has returned [" + totalTime + "ms]");
				        }
				        
				        if (log.isDebugEnabled())
				            log.debug("DAO has returned: \n" + result.toXml());
				        
				        // get values from input form

				        String strStaticPress = staticPress.attributeValue("datavalue");
				        // Raw data values as entered. Pressures and temperature are converted
				        // further down, while specific gravity is passed on unconverted.
				        String strDiffPress = diffPress.attributeValue("datavalue");
				        String strFlowingTemp = flowingTemp.attributeValue("datavalue");
				        String strSpecGravity = specGravity.attributeValue("datavalue");

				        // retrieved values from query

				    	String useAga8 = "";
				    	// Parameters that the query does not return keep the empty string and are
				    	// handed to VolumeCalculation.AGA as such.
				    	String method = "";
				    	String aga8Grgr = "";
				    	String aga8Hv = "";
				    	String aga8X1 = "";
				    	String aga8X2 = "";
				    	String aga8X3 = "";
				    	String aga8X4 = "";
				    	String aga8Tb = "";
				    	String aga8Pb = "";
				    	String aga8Tgr = "";
				    	String aga8Pgr = "";
				    	String aga8Td = "";
				    	String aga8Pd = "";
				    	String aga8Th = "";
				    	String aga3Ts = "";
				    	String aga3Ps = "";
				    	String aga3Rhotp = "";
				    	String aga3Rhos = "";
				    	String aga3Fpvs = "";
				    	String aga3Ntaps = "";
				    	String aga3Matorf = "";
				    	String aga3Do = "";
				    	String aga3Torf = "";
				    	String aga3Matpipe = "";
				    	String aga3Dm = "";
				    	String aga3Tpipe = "";
				    	String aga3Visc = "";
				    	String aga3Kfac = "";
				    	String aga3Ifluid = "";
				    	String aga3Nploc = "";
				    	String aga3Grs = "";
				    	String aga3Factr = "";
				    	String aga3Zairs = "";
				  
						// Walks the properties of every object in the query result. If several
						// objects return the same property name, the last one wins.
						Iterator queryXmlIterator = result.getDocument().selectNodes("/data/object/property").iterator();
				        
						while (queryXmlIterator.hasNext())
				        {
				            Element objElem = (Element) queryXmlIterator.next();
		                	
		                	if ("USE_AGA8_IND".equalsIgnoreCase(objElem.attributeValue("name")))
		                		useAga8 = 	objElem.attributeValue("datavalue");
		                	else if ("GS_CALC_METHOD".equalsIgnoreCase(objElem.attributeValue("name")))
		                		method = 	objElem.attributeValue("datavalue");
		                	else if ("GRGR".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8Grgr = 	objElem.attributeValue("datavalue");
		                	else if ("HV".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8Hv = 	objElem.attributeValue("datavalue");
		                	else if ("X1".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8X1 = 	objElem.attributeValue("datavalue");
		                	else if ("X2".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8X2 = 	objElem.attributeValue("datavalue");
		                	else if ("X3".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8X3 = 	objElem.attributeValue("datavalue");
		                	else if ("X4".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga8X4 = 	objElem.attributeValue("datavalue");
		                	else if ("TB".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		// Base and reference temperatures (TB, TGR, TD, TH) are converted
		                		// from the viewunit that the query result's class metadata gives
		                		// for that property to unit code R. The start date is used as the
		                		// conversion date, and empty values skip conversion.
		                		aga8Tb = 	objElem.attributeValue("datavalue");
		                		if (!aga8Tb.equals("")) {
		                			aga8Tb = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                		
		                	}
		                	else if ("PB".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		// Pressure parameters (PB, PGR, PD, PS) follow the same pattern as
		                		// the temperatures but convert to PSIA.
		                		aga8Pb = 	objElem.attributeValue("datavalue");
		                		if (!aga8Pb.equals("")) {
		                			aga8Pb = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("TGR".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga8Tgr = 	objElem.attributeValue("datavalue");
		                		if (!aga8Tgr.equals("")) {
		                			aga8Tgr = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("PGR".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga8Pgr = 	objElem.attributeValue("datavalue");
		                		if (!aga8Pgr.equals("")) {
		                			aga8Pgr = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("TD".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga8Td = 	objElem.attributeValue("datavalue");
		                		if (!aga8Td.equals("")) {
		                			aga8Td = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("PD".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga8Pd = 	objElem.attributeValue("datavalue");
		                		if (!aga8Pd.equals("")) {
		                			aga8Pd = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("TH".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga8Th = 	objElem.attributeValue("datavalue");
		                		if (!aga8Th.equals("")) {
		                			aga8Th = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("TS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Ts = 	objElem.attributeValue("datavalue");
		                	else if ("PS".equalsIgnoreCase(objElem.attributeValue("name")))
		                	{
		                		aga3Ps = 	objElem.attributeValue("datavalue");
		                		if (!aga3Ps.equals("")) {
		                			aga3Ps = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", 
		                					startDate.attributeValue("datavalue"));
		                		}
		                	}
		                	else if ("RHOTP".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Rhotp = objElem.attributeValue("datavalue");
		                	else if ("RHOS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Rhos = 	objElem.attributeValue("datavalue");
		                	else if ("FPVS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Fpvs = 	objElem.attributeValue("datavalue");
		                	else if ("NTAPS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Ntaps = objElem.attributeValue("datavalue");
		                	else if ("MATORF".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Matorf = objElem.attributeValue("datavalue");		                		
		                	else if ("DO".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Do = 	objElem.attributeValue("datavalue");
		                	else if ("TORF".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Torf = objElem.attributeValue("datavalue");
		                	else if ("MATPIPE".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Matpipe = objElem.attributeValue("datavalue");
		                	else if ("DM".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Dm = 	objElem.attributeValue("datavalue");
		                	else if ("TPIPE".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Tpipe = objElem.attributeValue("datavalue");
		                	else if ("VISC".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Visc = 	objElem.attributeValue("datavalue");
		                	else if ("KFAC".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Kfac = 	objElem.attributeValue("datavalue");
		                	else if ("IFLUID".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Ifluid = objElem.attributeValue("datavalue");
		                	else if ("NPLOC".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Nploc = objElem.attributeValue("datavalue");
		                	else if ("GRS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Grs =	objElem.attributeValue("datavalue");
		                	else if ("FACTR".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Factr = 	objElem.attributeValue("datavalue");
		                	else if ("ZAIRS".equalsIgnoreCase(objElem.attributeValue("name")))
		                		aga3Zairs = objElem.attributeValue("datavalue");
		                	else
		                	{
		                		// Returned properties that the calculation does not use are
		                		// ignored apart from this debug line.
		                		if (log.isDebugEnabled()) {
		                			log.debug("No arguments used: " + objElem.attributeValue("name"));
		                		}
					        }
				        }

				        // calculate time span
				        double hours = getHours(startDate.attributeValue("datavalue"), endDate.attributeValue("datavalue"));

				        // convert to correct units required by aga calculation
				        strStaticPress = getConvertedValue(transConn, eventXmlDocFetchUnit, staticPress, null, "PSIA", startDate.attributeValue("datavalue"));
				        // Like static pressure above, differential pressure and flowing
				        // temperature are converted from their viewunit in the event metadata to
				        // INH2O and F. Empty inputs come back as "", and a missing unit returns
				        // the value unconverted.
				        strDiffPress = getConvertedValue(transConn, eventXmlDocFetchUnit, diffPress, null, "INH2O", startDate.attributeValue("datavalue"));
				        strFlowingTemp = getConvertedValue(transConn, eventXmlDocFetchUnit, flowingTemp, null, "F", startDate.attributeValue("datavalue"));
				        
			            // These calls are not wrapped in isDebugEnabled, so the strings are built
			            // on every pass; log4j still drops them when debug is off.
			            log.debug("strStaticPress: " + strStaticPress);
			            log.debug("strDiffPress: " + strDiffPress);
			            log.debug("strFlowingTemp: " + strFlowingTemp);
			            log.debug("strSpecGravity: " + strSpecGravity);
			            log.debug("hours: " + hours);

			            // calculate aga volume
		                double gasVolume = VolumeCalculation.AGA(response, hours, useAga8,method, strStaticPress, strDiffPress,strFlowingTemp, strSpecGravity, 
		                		aga8Grgr,aga8Hv,aga8X1,aga8X2,aga8X3,aga8X4,aga8Tb,aga8Pb,aga8Tgr,aga8Pgr, aga8Td,aga8Pd,aga8Th,
		                		aga3Grs,aga3Visc,aga3Kfac,aga3Ifluid,aga3Zairs,aga3Fpvs,aga3Rhotp,aga3Rhos,aga3Ts,aga3Ps,aga3Ntaps,
		                		aga3Dm,aga3Matpipe,aga3Tpipe,aga3Nploc,aga3Factr,aga3Matorf,aga3Do,aga3Torf); 


		                // A result of exactly -1.0 from VolumeCalculation.AGA means no volume is
		                // written for this object, and the loop moves on to the next.
		                if (gasVolume != -1.0) { 
			                // The volume is converted by treating the computed figure as SM3 and
			                // converting it to the volume property's dataunit, the unit the update
			                // stores. For example, a dataunit of SM3 would convert SM3 to SM3 and
			                // leave the number unchanged.
			                String strVolume = Double.toString(gasVolume);
		                	// convert volume to SM3 before saving

		                	strVolume = getConvertedValue(transConn, eventXmlDocFetchUnit, volume.attributeValue("name"), strVolume, "SM3", null, "data", startDate.attributeValue("datavalue"));
		                
			                log.debug("strVolume: " + strVolume);

				        	// Writes the converted volume into the strm_event row keyed by object
				        	// id and start date. The analysis_method argument does not appear in
				        	// the SQL.
				        	updateDataClass(transConn, objectId, startDate.attributeValue("datavalue"), "analysis_method", strVolume);
		                	
		                }
				
        			}
            	 }
        	 }
        }
        catch(ParseException e)
        {
            // Parse failures are logged and rethrown as BusinessActionExecuteException with only
            // the message.
            log.error("Got an exception: " + e.getMessage(), e);
            throw new BusinessActionExecuteException(e.getMessage());
        }
        catch (SQLException e)
        {
            // Unlike other failures, SQL errors are reported through the response rather than
            // thrown: the message has CR and LF turned into spaces so it fits on one line, and the
            // status is set to 2.
            log.error("Got an exception: " + e.getMessage(), e);
            
            String msg = e.getMessage();
            msg = msg.replace('\n',' ');
            msg = msg.replace('\r',' ');
        	        
            response.setStatusCode(2);
            response.setText(msg);
        }
        catch (Exception e)
        {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new BusinessActionExecuteException(e.getMessage());
        }
        finally
        {
            // Closes each statement registered in statementMap, whichever path execute takes out
            // of the try block.
            Iterator stmtIt = statementMap.keySet().iterator();
            while (stmtIt.hasNext())
            {
                String stmt = (String) stmtIt.next();
                log.debug("Closing statement: "+ stmt);
                ConnectionFactory.cleanUp((Statement) statementMap.get(stmt), null);                
            }
        }

        return response;
    }
    
    /**
     * Sets the status code and message on the given response and returns that same object, so the
     * caller can return it directly.
     */
    private Object stopAgaCalcAction(UserEventResponse response, int stopSignal, String message) {
		
        response.setStatusCode(stopSignal); 
        response.setText(message);
        
        return response;
	}

    
    /**
     * Updates grs_vol for the PERIOD_GAS_STREAM_DATA_AGA event of one object at one time. All
     * values are bound as strings, and the database converts them.
     */
    private void updateDataClass(Connection transConn, String object_id, String daytime, String analysis_type, String volume ) throws SQLException
    {
    	ResultSet rs = null;
        PreparedStatement pstmt = null;
        
        try
        {
        	// The daytime string must match YYYY-MM-DDTHH24:MI:SS exactly, with a literal T, or
        	// to_date raises an SQL error.
        	String sql = "update strm_event set grs_vol = ? where object_id = ? and daytime = to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') and event_type = 'PERIOD_GAS_STREAM_DATA_AGA'";
           	pstmt = transConn.prepareStatement(sql);
            pstmt.setString(1, volume);
            pstmt.setString(2, object_id);
            pstmt.setString(3, daytime);

            if (log.isDebugEnabled()) {
                log.debug("Updating volume: " + sql);
                log.debug("object_id: " + object_id);
                log.debug("daytime: " + daytime);
                log.debug("volume: " + volume);
            }

            // A count of zero, meaning no matching event row, is only logged; it is not treated as
            // an error.
            int rowCount = pstmt.executeUpdate();
            if (log.isDebugEnabled()) {
	            log.debug("returning rows: " + rowCount);
            }
        }
        catch (SQLException e) {
            log.error("Got an exception: " + e.getMessage(), e);
            
            String msg = e.getMessage();
            msg = msg.replace('\n',' ');
            msg = msg.replace('\r',' ');

            // The original exception is rethrown unchanged, so execute's SQLException handler
            // turns it into a status 2 response.
            throw e;
        }
        finally {
            // Closes the statement in both the normal and the exception path; rs is never assigned
            // here and stays null.
            ConnectionFactory.cleanUp(pstmt, rs);            
        }        
    }
        
	// Calculate the number of hours between 2 dates
	private double getHours(String startDate, String endDate) {
		
		// Both strings are parsed with the XML date format, the same format the start date carries
		// into the SQL conversions.
		Date start = XMLDateFormatter.xmlFormatToDate(startDate);
		Date end = XMLDateFormatter.xmlFormatToDate(endDate);
		
		// The result is negative when the end date lies before the start date, and nothing here
		// rejects that.
		long millisBetween = end.getTime() - start.getTime();
		
		// Divides milliseconds by 3,600,000. For example, a span from 00:00 to 06:30 is 23,400,000
		// ms, which gives 6.5 hours.
		double hours = ((double)millisBetween)/(1000*3600);
		
		if (log.isDebugEnabled()) {
            log.debug("Hours: " + hours);
        }
		return hours;
	}
	
	// Convert temperature to Fahrenheit if the configured unit is Celsius
	private double getTemperatureInFahrenheit(String temp)
	{

		// The comparison is exact and case-sensitive, so only the unit string "C" is converted;
		// every other unit returns the value as given.
		if (this.temp_unit.equals("C")){
			if (log.isDebugEnabled()) {
	            log.debug("Unit of temperature is " + this.temp_unit + " converting " + temp + " to Fahrenheit");
	        }
			// For example, 20 C becomes 1.8 × 20 + 32 = 68 F.
			return (1.8 * Double.valueOf(temp)) + 32.0;
		}
		else
		{
			return Double.valueOf(temp);
		}	
	}

	// Convert static pressure to psi
	private double getPressureInPsi(String press)
	{
		// If unit of pressure is BAR then convert it to psi
		// else return default value

		if (static_press_unit.startsWith("BAR")){
			// Any unit code beginning with BAR is converted. For example, 2 is multiplied by
			// 14.503774 to give 29.007548 psi.
			if (log.isDebugEnabled()) {
	            log.debug("Unit of static pressure is " + static_press_unit + " converting " + press + " to PSI");
	        }

			// 1 BAR = 14.503774 PSI
			return Double.valueOf(press) * 14.503774;
		}
		else
		{
			return Double.valueOf(press);
		}	

	}

	// Convert differential pressure to inches of aqua
	private double getPressureInInchesOfAqua(String press)
	{
		// If unit of pressure is BAR then convert it to inches of aqua
		// else return default value

		if (diff_press_unit.startsWith("BAR")){
			// Any unit code beginning with BAR is converted. For example, 0.5 is multiplied by
			// 401.4630787 to give about 200.73 inches of water.
			if (log.isDebugEnabled()) {
	            log.debug("Unit of diff pressure is " + diff_press_unit + " converting " + press + " to InAqua");
	        }

			// 1 BAR = 401.463 INAqua
			return Double.valueOf(press) * 401.4630787;

		}
		else
		{
			return Double.valueOf(press);
		}	
	}
	
	// get value converted from configured fromUnit to toUnit
    private String getConvertedValue(Connection transConn, Document usrEvt, Element propElem, String fromUnit, String toUnit, String daytime) throws SQLException {
        // Looks up the class metadata for the element's own property name in the given document. A
        // null fromUnit or toUnit is replaced by that property's viewunit, and the element's
        // datavalue is then converted by the five-argument overload.
        Element propClassElem = (Element)usrEvt.selectSingleNode("/data/class/property[@name=\""+propElem.attributeValue("name")+"\"]");
        // if from unit not present, then get configured unit from the event xml
        fromUnit = getConfiguredUnit(fromUnit, propClassElem);
        // if toUnit not present, then get configured unit from the event xml
        toUnit = getConfiguredUnit(toUnit, propClassElem);
    
        log.debug("attrValue : " + propElem.attributeValue("name") + " dataValue : " + propElem.attributeValue("datavalue")
                + " fromUnit : " + fromUnit + " toUnit : " + toUnit);
        // get converted value
        return getConvertedValue(transConn, propElem.attributeValue("datavalue"), fromUnit, toUnit, daytime);
    }    

	// get value converted from configured fromUnit to toUnit
    private String getConvertedValue(Connection transConn, Document usrEvt, String propName, String propValue, String fromUnit, String toUnit, String daytime) throws SQLException {
        // Same as the element variant but takes the property name and value directly, so a
        // computed value that lives in no element can be converted.
        Element propClassElem = (Element)usrEvt.selectSingleNode("/data/class/property[@name=\""+propName+"\"]");
        fromUnit = getConfiguredUnit(fromUnit, propClassElem);
        toUnit = getConfiguredUnit(toUnit, propClassElem);
        return getConvertedValue(transConn, propValue, fromUnit, toUnit, daytime); 
    }    
    
    /**
     * Central conversion. It returns "" for a null or empty value, returns the value unchanged
     * when either unit is null or empty, and otherwise asks the database function
     * EcDp_Unit.convertValue.
     */
    private String getConvertedValue(Connection transConn, String propValue, String fromUnit, String toUnit, String daytime) throws SQLException
    {
        String sql = "";
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String resultVal = "";
        
    	if(propValue!=null && !propValue.equals("")) {
    		if(fromUnit!=null && toUnit!=null && !fromUnit.equals("") && !toUnit.equals("")) {
	        	try {
	        		// The final NULL argument is passed to the database function as is. Selecting
	        		// from dual yields exactly one row for the scalar result.
	        		sql = "SELECT EcDp_Unit.convertValue(?, ?, ?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), NULL) FROM dual";
	                log.debug("propValue= "+ propValue + " fromUnit= "+ fromUnit + " toUnit= " + toUnit + " daytime= " + daytime);
	                pstmt = transConn.prepareStatement(sql);
	         
	                pstmt.setString(1, propValue);
	                // Units are upper-cased before binding, so lower-case unit codes from metadata
	                // still match.
	                pstmt.setString(2, fromUnit.toUpperCase());
	                pstmt.setString(3, toUnit.toUpperCase());
	                pstmt.setString(4, daytime);
	        
	                rs = pstmt.executeQuery();
	                // If the query returns no row, the result stays "".
	                if (rs.next()) {
	                    // JDBC getDouble returns 0 for SQL NULL, so a NULL conversion result
	                    // becomes "0.0"; otherwise the value is formatted by Double.toString.
	                    double val = rs.getDouble(1);
	                    resultVal = Double.toString(val);

	                }

	        	} catch (SQLException e) {
	            	log.error("Got an exception: "+e.getMessage(), e);
	            	throw e;
	            } finally {
	                ConnectionFactory.cleanUp(pstmt, rs);
	            }
    		} else {
    			resultVal = propValue;
    		}
        } 
        log.debug("resultVal: " + resultVal);
    	return resultVal;
        
    }    
    
    /**
     * Converts through EcDp_Unit.convertAttributeToUnit using a class and attribute name instead
     * of explicit units. It returns null if the value, class name or attribute name is null, and
     * "" if the query yields no row.
     */
    private String getConvertedValue(Connection transConn, String propValue, String toUnit, String daytime, String className, String attributeName) throws SQLException
    {
        String sql = "";
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String resultVal = "";
        
        if(propValue==null || className == null || attributeName == null) {
        	
        	return null;
        } 
    	try {
    		// The daytime must use the same YYYY-MM-DDTHH24:MI:SS layout as the other conversions.
    		sql = "SELECT EcDp_Unit.convertAttributeToUnit(?, ?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, NULL) FROM dual";
             pstmt = transConn.prepareStatement(sql);
     
             pstmt.setString(1, propValue);
             pstmt.setString(2, toUnit);
             pstmt.setString(3, daytime);
             pstmt.setString(4, className);
             pstmt.setString(5, attributeName);
    
            rs = pstmt.executeQuery();
            if (rs.next()) {
                double val = rs.getDouble(1);
                resultVal = Double.toString(val);

            }

    	} catch (SQLException e) {
        	log.error("Got an exception: "+e.getMessage(), e);
        	throw e;
        } finally {
            ConnectionFactory.cleanUp(pstmt, rs);
        }
    	return resultVal;
        
    }   

    private String getConvertedValue(Connection transConn, Document usrEvt, String propName, String propValue, String fromUnit, String toUnit,
            String toUnitType, String daytime) throws SQLException {
        // Unlike the other metadata overloads, toUnitType chooses between dataunit ("data",
        // case-insensitive) and viewunit for a missing toUnit; fromUnit still falls back to
        // viewunit.
        Element propClassElem = (Element)usrEvt.selectSingleNode("/data/class/property[@name=\""+propName+"\"]");
        // if from unit not present, then get configured unit from the event xml
        fromUnit = getConfiguredUnit(fromUnit, propClassElem);
        // if toUnit not present, then get configured unit from the event xml - viewunit or dataunit based on toUnitType
        toUnit = getConfiguredUnit(toUnit, propClassElem,toUnitType);
        // Unit resolution happens before this log line, so it shows the units actually sent to the
        // database.
        log.debug("attrValue : " + propName + " dataValue : " + propValue
                + " fromUnit : " + fromUnit + " toUnit : " + toUnit);
        // get converted value
        return getConvertedValue(transConn, propValue, fromUnit, toUnit, daytime);     
    }
    
    /**
     * Only a null unit triggers the lookup, so an empty string passed in stays empty. A missing
     * class property gives "", and a missing viewunit attribute gives null; both make the
     * conversion return the value unchanged.
     */
    private String getConfiguredUnit(String unit, Element classPropElem) {
        if(unit == null) // if unit not present, then get configured unit from the event xml
        {
            unit = classPropElem!=null? classPropElem.attributeValue("viewunit"):"";
        }
        return unit;
    }
    
    /**
     * A null unitType, or any value other than "data", falls back to viewunit.
     */
    private String getConfiguredUnit(String unit, Element classPropElem, String unitType) {
        if(unit == null) // if unit not present, then get configured unit from the event xml
        {
            if(unitType!=null && "data".equalsIgnoreCase(unitType))
            {
                unit = classPropElem!=null? classPropElem.attributeValue("dataunit"):"";
            }else
            {
                unit = classPropElem!=null? classPropElem.attributeValue("viewunit"):"";
            }
        }
        return unit;
    }
    
    public CalculateAGAValuesAction()
    {
        super();
        
    }
    
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction
    {
        // Framework initialisation runs first, so userEvent is available to the statements below.
        super.init(userEvent);
        
        try {
        	log.debug("Initializing GenericDaoModel");
        	// Any failure while creating the DAO becomes UnableToMakeBusinessAction, which carries
        	// a fixed message and not the cause.
        	dao = DAOUtil.getDAO(); 
        } catch ( Exception e ) {
        	throw new UnableToMakeBusinessAction("Unable to create DAO object");
        }
           
        if (log.isDebugEnabled())
            try {
                // Serialising the event is done only for debug logging, but an IOException here
                // still aborts init.
                log.debug("UserEvent xml = "+ XMLFormatHelper.toXml(userEvent.getDocument()));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }

        // Stored so that execute can attach it to each query template.
        this.stateId = userEvent.getStateID();
        
    }
}
