/*
 * Computes an hourly gas volume with the AGA routine for each object in the user-event document
 * and writes it back into a configured output property. execute reads the screen arguments and
 * returns early with status 0 unless the database reports the expected AGA method (and, for phase
 * GAS_LIFT, a gas-lifted well). For each object it runs a DAO query for the AGA3/AGA8 parameters
 * and converts pressures and temperatures through database unit functions. It then passes
 * everything to VolumeCalculation.AGA and stores the converted result with status "modify". init
 * must run before execute, because it sets the DAO and the state id that execute relies on.
 */
package com.ec.prod.pt.screens.model.ejb;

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
 * userEvent and screenArgXML are not declared here, so they come from AbstractBusinessAction;
 * super.init in init is what supplies userEvent.
 */
public class CalculateTdevAGAValuesAction extends AbstractBusinessAction {

	private static final Logger log = Logger
			.getLogger(CalculateTdevAGAValuesAction.class);

	
	/**
	 * Assigned only in init; if execute reaches the DAO call while this is still null, the
	 * NullPointerException is caught by the generic handler and rethrown as
	 * BusinessActionExecuteException.
	 */
	private DAO dao = null;

	
	// HOLDS INFORMATION ABOUT "UNITS" NEEDED BY AGA FUNCTIONS
	private String temp_unit;//temperature unit, i.e. F,C ...
	/**
	 * Read only by getPressureInPsi and getPressureInInchesOfAqua (temp_unit by
	 * getTemperatureInFahrenheit); while null or not starting with BAR (or not "C" for
	 * temperature), those helpers return the parsed input unchanged.
	 */
	private String static_press_unit;//static pressure unit i.e. PSI, BAR ...
	private String diff_press_unit;//differential pressure unit i.e. InAqua, BAR ...


	/**
	 * Copied from the user event in init and attached to the loaded query document as its
	 * functional object before each DAO query.
	 */
	protected String stateId;
	
	/**
	 * Perform the task specified.
	 * 
	 * @param transConn
	 *            transConn
	 * @return result
	 * @throws BusinessActionExecuteException if error
	 */

	public Object execute(Connection transConn)
			throws BusinessActionExecuteException {
		// The class metadata under /data/class in this document supplies the units for converting
		// the static pressure, differential pressure, flowing temperature and the output volume.
		Document userEventDoc = userEvent.getDocument();
		UserEventResponse response = new UserEventResponse();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		Map statementMap = new HashMap();
		// Set only when INFO logging is on, and read only by the matching INFO timing message
		// after the DAO call.
		long daoStartTime = 0;
		XMLFormatHelper result = new XMLFormatHelper();

		// Every argument defaults to an empty string, so an argument absent from the screen
		// configuration leaves "" rather than null; objectId can also be replaced per object by a
		// "$OBJECT_ID$" query argument.
		String objectId = "";
		String daytime = "";
		String agaMethodValue = "";
		String agaMethodColumn = "";
		String phase = "";
		String wellId = "";

		// AGA function
		double hours = 0;
		// These hold property names, not values; they are used to find the matching property
		// elements of each object, so a name left at "" finds no property.
		String staticPressAttrName = "";
		String diffPressAttrName = "";
		String flowingTempName = "";
		String specGravityName = "";
		String ovrSpecGravityName = "";
		String volOutAgaName = "";
		try {
			// GET ARGUMENTS
			Iterator argIterator = screenArgXML.elementIterator("arg");
			// Arguments are matched by their name attribute ignoring case; if a name occurs twice,
			// the later resolved value overwrites the earlier one.
			while (argIterator.hasNext()) {
				Element param = (Element) argIterator.next();
								
				if ("staticPress".equalsIgnoreCase(param.attributeValue("name"))) {
					staticPressAttrName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("diffPress".equalsIgnoreCase(param.attributeValue("name"))) {
					diffPressAttrName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("flowingTemp".equalsIgnoreCase(param.attributeValue("name"))) {
					flowingTempName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("specGravity".equalsIgnoreCase(param.attributeValue("name"))) {
					specGravityName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("overrideSpecGravity".equalsIgnoreCase(param.attributeValue("name"))) {
					ovrSpecGravityName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("volOutAga".equalsIgnoreCase(param.attributeValue("name"))) {
					volOutAgaName = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("objectId".equalsIgnoreCase(param.attributeValue("name"))) {
					objectId = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				} else if ("daytime".equalsIgnoreCase(param.attributeValue("name"))) {
					daytime = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				} else if ("agaMethodValue".equalsIgnoreCase(param.attributeValue("name"))) {
					agaMethodValue = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				} else if ("agaMethodColumn".equalsIgnoreCase(param.attributeValue("name"))) {
					agaMethodColumn = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("wellId".equalsIgnoreCase(param.attributeValue("name"))) {
					wellId = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}else if ("phase".equalsIgnoreCase(param.attributeValue("name"))) {
					phase = (String) xmlResolveArgs.resolveArgumentValue(param, userEvent);
					continue;
				}

				// Unrecognised arguments, including the "queryXml" argument handled in the second
				// pass, are only logged at DEBUG level.
				if (log.isDebugEnabled()) {
					log.debug("No arguments used: " + param.attributeValue("name"));
				}
				
			}//end of while loop on screenArgXML.elementIterator("arg")

			// Check that the AGA methodChoice is actually used
			if (!isAgaMethod(transConn,objectId,daytime,agaMethodColumn,agaMethodValue)) {
				// Status 0 marks an informational stop: the document is left untouched and no AGA
				// calculation runs.
				return stopAgaCalcAction(response, 0, "Configured method is not " + agaMethodValue + ", exiting the action.");
			}
			
			// The phase test is case-sensitive and only the exact value "GAS_LIFT" adds the well
			// production-method check; every other phase skips it.
			if (phase.equals("GAS_LIFT")){
				// Check that the GL methodChoice is actually used
				if (!isGLMethod(transConn,wellId,daytime)) {
					return stopAgaCalcAction(response, 0, "Well production method is not GAS LIFTED, exiting the action.");
				}} 
				
											
			// import query XML
			Iterator queryArgIterator = screenArgXML.elementIterator("arg");
			// Second pass over the same arguments; only "queryXml" entries are acted on, each one
			// triggering a full pass over all objects, and with none present the response is
			// returned without any calculation.
			while (queryArgIterator.hasNext()) {
				Element param = (Element) queryArgIterator.next();

				if ("queryXml".equalsIgnoreCase(param.attributeValue("name"))) {
					
					XMLFormatHelper queryXml = new XMLFormatHelper();
			        log.info("stateId = " + stateId);

					
					// The resolved argument value is the location from which the query document is
					// loaded.
					queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, userEvent), true);
					//Meta Data
					queryXml.addFunctionalObject(stateId);
					
					log.debug("Action xml doc: " + queryXml.toXml());

					Document eventXmlDoc = userEvent.getDocument();
					// Loop through the objects in the Document
					Iterator eventXmlIterator = eventXmlDoc.getRootElement().selectNodes(
							"/data/object").iterator();
					// Each /data/object element is handled independently; results written for
					// earlier objects stay in the document even if a later object stops the
					// action.
					while (eventXmlIterator.hasNext()) {

						Element objectElm = (Element) eventXmlIterator.next();

						// Get all the property nodes
						Element staticPress = (Element) objectElm.selectSingleNode("property[@name=\"" + staticPressAttrName + "\"]");
						// A property not present on the object yields null; only the output
						// property is checked below, so a missing pressure or temperature property
						// causes a NullPointerException when its datavalue is read, which the
						// generic handler rethrows.
						Element diffPress = (Element) objectElm.selectSingleNode("property[@name=\"" + diffPressAttrName + "\"]");
						Element flowingTemp = (Element) objectElm.selectSingleNode("property[@name=\"" + flowingTempName + "\"]");
						Element specGravity = (Element) objectElm.selectSingleNode("property[@name=\"" + specGravityName + "\"]");
						Element ovrSpecGravity = (Element) objectElm.selectSingleNode("property[@name=\"" + ovrSpecGravityName + "\"]");
						Element volOutAga = (Element) objectElm.selectSingleNode("property[@name=\"" + volOutAgaName + "\"]");

						if (volOutAga == null) {
							// Status 2 marks an error and ends the whole action at this object,
							// including any objects not yet processed.
							return stopAgaCalcAction(response, 2, "Missing AGA output attribute (" + volOutAgaName + ").");
						}

						// Resolve any arguments that call DAO
						Iterator retrieveArgIterator = param.selectNodes("arg").iterator();
						Map retrieveArguments = new HashMap();
		
						while (retrieveArgIterator.hasNext()) {
							Element arg = (Element) retrieveArgIterator.next();
		
							String name = arg.attributeValue("name");
							Object value = xmlResolveArgs.resolveArgumentValue(arg,userEvent,objectElm);
		
							// An argument named exactly "$OBJECT_ID$" also replaces objectId with
							// the resolved value, prefixed with "" so null becomes the text
							// "null".
							if (name.equals("$OBJECT_ID$")) {
								objectId = "" + value;
							}
		
							retrieveArguments.put(name, value);
							if (log.isDebugEnabled()) {
								log.debug("Resolving param: [" + name + "], old value [" +
										arg.attributeValue("value") + "] " +
										"with new value [" + value + "]");
							}
		
						} //end while reiterating through selectNodes("arg")
		
						queryXml.replaceArguments(retrieveArguments);
		
						// calling dao

						if (log.isDebugEnabled()) {
							log.debug("Calling DAO, with query:\n" + queryXml.toXml());
						}
						if (log.isInfoEnabled()) {
							log.info("Calling DAO");
							daoStartTime = System.currentTimeMillis();
						}
		
						// The same helper is reused for every object; setDocument replaces the
						// previous object's DAO result.
						result.setDocument(
								dao.getObjects(queryXml.getDocument(), null));
		
						if (log.isInfoEnabled()) {
							long totalTime = System.currentTimeMillis() - daoStartTime;
							log.info("DAO has returned [" + totalTime + "ms]");
						}
						if (log.isDebugEnabled()) {
							log.debug("DAO has returned: \n" + result.toXml());
						}

						// Get the data from the properties node
						String strStaticPress = staticPress.attributeValue("datavalue");
						String strDiffPress = diffPress.attributeValue("datavalue");
						String strFlowingTemp = flowingTemp.attributeValue("datavalue");
						String strSpecGravity = "";
						// An override with a non-empty value wins; for example override "0.65" and
						// stored gravity "0.70" give "0.65", and with no override and no gravity
						// property the value is "".
						if(ovrSpecGravity != null && !ovrSpecGravity.attributeValue("datavalue").equals("") ){
							strSpecGravity = ovrSpecGravity.attributeValue("datavalue");
						}else{
							strSpecGravity = (specGravity != null) ? specGravity.attributeValue("datavalue") : "";
						}

						// Variables for the AGA8 function

						String useAga8 = "";
						// All AGA inputs default to "", so any parameter the DAO result does not
						// return is passed to the calculation as an empty string.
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

						// Variables for the AGA3 function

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

						// ADDING DATA TO AGA3 AND AGA8 VARIABLES
						Iterator resultPropIterator = result.getDocument().selectNodes("/data/object/property").iterator();
						while (resultPropIterator.hasNext()) {
							
							Element objElem = (Element) resultPropIterator.next();
							if ("USE_AGA8_IND".equalsIgnoreCase(objElem.attributeValue("name"))) {
								useAga8 = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("GS_CALC_METHOD".equalsIgnoreCase(objElem.attributeValue("name"))) {
								method = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("GRGR".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Grgr = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("HV".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Hv = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("X1".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8X1 = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("X2".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8X2 = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("X3".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8X3 = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("X4".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8X4 = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("TB".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Tb = objElem.attributeValue("datavalue");
								// Temperatures TB, TGR, TD and TH are converted to R and pressures
								// PB, PGR, PD and PS to PSIA, taking the source unit from the
								// viewunit of the matching class property in the DAO result; TS is
								// converted later, only when RHOS has to be derived.
								if(!aga8Tb.equals(""))
									aga8Tb = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", daytime);
								continue;
				
							} else if ("PB".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Pb = objElem.attributeValue("datavalue");
				
								if(!aga8Pb.equals(""))
									aga8Pb = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", daytime);
								continue;
								
							} else if ("TGR".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Tgr = objElem.attributeValue("datavalue");
								if(!aga8Tgr.equals(""))
									aga8Tgr = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", daytime);
								continue;
								
							} else if ("PGR".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Pgr = objElem.attributeValue("datavalue");
				
								if(!aga8Pgr.equals(""))
									aga8Pgr = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", daytime);
								continue;
				
							} else if ("TD".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Td = objElem.attributeValue("datavalue");
				
								if(!aga8Td.equals(""))
									aga8Td = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", daytime);
								continue;
				
							} else if ("PD".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Pd = objElem.attributeValue("datavalue");
				
								if(!aga8Pd.equals(""))
									aga8Pd = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", daytime);
								continue;
								
							} else if ("TH".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga8Th = objElem.attributeValue("datavalue");
				
								if(!aga8Th.equals(""))
									aga8Th = getConvertedValue(transConn, result.getDocument(), objElem, null, "R", daytime);
								continue;
				
							} else if ("TS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Ts = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("PS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Ps = objElem.attributeValue("datavalue");
								if(!aga3Ps.equals(""))
									aga3Ps = getConvertedValue(transConn, result.getDocument(), objElem, null, "PSIA", daytime);
								continue;
							} else if ("RHOTP".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Rhotp = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("RHOS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Rhos = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("FPVS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Fpvs = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("NTAPS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Ntaps = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("MATORF".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Matorf = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("DO".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Do = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("TORF".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Torf = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("MATPIPE".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Matpipe = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("DM".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Dm = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("TPIPE".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Tpipe = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("VISC".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Visc = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("KFAC".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Kfac = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("IFLUID".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Ifluid = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("NPLOC".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Nploc = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("GRS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Grs = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("FACTR".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Factr = objElem.attributeValue("datavalue");
								continue;
				
							} else if ("ZAIRS".equalsIgnoreCase(objElem.attributeValue("name"))) {
								aga3Zairs = objElem.attributeValue("datavalue");
								continue;
							}

							// Property names outside the AGA3/AGA8 set are ignored apart from this
							// DEBUG message.
							if(log.isDebugEnabled()){
								log.debug("No arguments used: " + objElem.attributeValue("name"));
							}

						}//end of while loop
		
						//CONVERTING STATIC AND DIFFERENTIAL PRESSURE, AND FLOWING TEMPERATURE TO PREDETERMINED
						//DEFAULT UNITS (using getConvertedValue functions)
						hours = 1;						
						// Source units come from the viewunit of each property's class metadata in
						// the user-event document; if that metadata or unit is missing the value
						// passes through unconverted, and an empty datavalue becomes "".
						strStaticPress = getConvertedValue(transConn, userEventDoc, staticPress, null, "PSIA", daytime);
						strDiffPress = getConvertedValue(transConn, userEventDoc, diffPress, null, "INH2O", daytime);
						//strSpecGravity is not converted
						strFlowingTemp = getConvertedValue(transConn, userEventDoc, flowingTemp, null, "F", daytime);

						//Processing AGA algorithm
						//aga3Rhotp -> This is a calculated value
						if (aga3Rhotp.trim().equals("")) {
							// RHOTP is derived only when the DAO returned none; the flowing
							// temperature already in F is converted to R, and any empty input
							// makes the derived value "".
							aga3Rhotp = getDensityAtFlowCond(
									strStaticPress, 
									getConvertedValue(transConn, strFlowingTemp, "F", "R", daytime), 
									aga3Grs);
						}
		
						//aga3Rhos -> This is a calculated value
						if (aga3Rhos.trim().equals("")) {
							// RHOS is derived only when missing: TS goes from its viewunit to F
							// and then to R, and PS is already in PSIA; for example ps 14.73, ts
							// 519.67 and grs 0.6 give 14.73*28.9*0.6/(10.73*519.67), about 0.0458.
							aga3Rhos = getDensityAtStdCond(aga3Ps, getConvertedValue(transConn, getConvertedValue(transConn, result.getDocument(), "TS", aga3Ts, null, "F", daytime), "F", "R", daytime), aga3Grs);
						}
		
						// Get the volume
						double gasVolume = VolumeCalculation.AGA
										(response,
										hours, //1 hour period for every aga action
										useAga8,
										method,
										strStaticPress,
										strDiffPress,
										strFlowingTemp,
										strSpecGravity,
		
										// Variables for the AGA8 function
										aga8Grgr, aga8Hv, aga8X1, aga8X2,
										aga8X3, aga8X4, aga8Tb, aga8Pb,
										aga8Tgr, aga8Pgr, aga8Td, aga8Pd,
										aga8Th,
		
										// Variables for Aga3 function
										aga3Grs, aga3Visc, aga3Kfac,
										aga3Ifluid, aga3Zairs, aga3Fpvs,
										aga3Rhotp, aga3Rhos, aga3Ts, aga3Ps,
										aga3Ntaps, aga3Dm, aga3Matpipe,
										aga3Tpipe, aga3Nploc, aga3Factr,
										aga3Matorf, aga3Do, aga3Torf);
		
						// A result of -1 leaves the object and its output property unchanged; any
						// other value marks both with status "modify" so the modification is
						// visible on the returned document.
						if (gasVolume != -1) {
	 						objectElm.addAttribute("status", "modify");
							volOutAga.addAttribute("status", "modify");
							// The volume, taken as SM3PERHR, is converted to the dataunit (not the
							// viewunit) of the output property's class metadata, because
							// toUnitType "data" selects the dataunit.
							volOutAga.addAttribute("datavalue",
									getConvertedValue(transConn, userEventDoc, volOutAgaName, Double.toString(gasVolume), "SM3PERHR", null, "data", daytime));
	
						}
					}

				}

			}
			return response;

		} catch (org.apache.xerces.impl.xpath.regex.ParseException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			// A SQL failure is reported in the response with status 2 instead of being thrown;
			// line breaks are replaced by spaces so the message stays on a single line of response
			// text.
			String msg = e.getMessage();
			msg = msg.replace('\n',' ');
			msg = msg.replace('\r',' ');
			response.setStatusCode(2);
			response.setText(msg);
			return response;
		} catch (Exception e) {
			// Any other failure, including a NullPointerException from a missing property, is
			// logged and rethrown without its original stack trace.
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());

		} finally {
			// make sure all the opened Statements are closed
			Iterator stmtIt = statementMap.keySet().iterator();
			// Each entry in statementMap is closed through ConnectionFactory.cleanUp, even if the
			// processing above failed.
			while (stmtIt.hasNext()) {
				String stmt = (String) stmtIt.next();
				log.debug("Closing statement: " + stmt);
				ConnectionFactory.cleanUp((Statement) statementMap.get(stmt), null);
			}
		}
	}

	/**
	 * Stop the AGA calculating business action with stop signal
	 * @param response
	 * @param stopSignal 2 is error message, 0 is warning/information message
	 * @param message
	 * @return the response
	 */
	private Object stopAgaCalcAction(UserEventResponse response, int stopSignal, String message){
		// The same response object is returned, so the caller receives the status and text set
		// here.
		response.setStatusCode(stopSignal);
		response.setText(message);
		return response;
	}

	/**
	 * Check if the method of a given procedure column is same like the value provided
	 * @return boolean
	 * @throws SQLException
	 */

	private boolean isAgaMethod(Connection transConn,String objectId, String daytime, String methodColumn,String methodValue) throws SQLException{
		// The database function is named by the column argument, and the method is confirmed only
		// when its result equals methodValue exactly (case-sensitive); a null result, no row or a
		// logged SQLException all give false.
		boolean isAgaMethod = false;
		String sql = "";
		String configuredMethod = "";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		// the column is part of the SQL text, so only plain identifiers are accepted
		if (methodColumn == null || !methodColumn.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
			// A null column or one that is not a plain identifier returns false without querying,
			// which callers treat as "method not configured".
			return isAgaMethod;
		}
		try {
			// For column METHOD the text becomes SELECT ec_test_device_version.METHOD(?,
			// to_date(?, 'YYYY-MM-DD"T"HH24:MI:SS'),'<=') FROM DUAL, so daytime must use that
			// ISO-like pattern.
			sql = "SELECT ec_test_device_version."
				+ methodColumn
				+ "(?," 
				+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" 
				+ ",'<=') FROM DUAL";
			pstmt = transConn.prepareStatement(sql);
			pstmt.setString(1, objectId);
			pstmt.setString(2, daytime);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				configuredMethod = rs.getString(1);
				if(configuredMethod != null && configuredMethod.equals(methodValue)){
					isAgaMethod = true;
				}
			}			
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
	return isAgaMethod;
	}

	/**
	 * Returns the hours that it takes between the two dates
	 * @return double
	 */
	
	private double getHours(String startDate,String endDate){
		// Both values must be in the format XMLDateFormatter parses.
		Date start = XMLDateFormatter.xmlFormatToDate(startDate);
		Date end = XMLDateFormatter.xmlFormatToDate(endDate);

		long millisBetween = end.getTime() - start.getTime();
		// Millisecond difference over 3,600,000; two times 90 minutes apart give 5,400,000 /
		// 3,600,000 = 1.5, and an end before the start gives a negative value.
		double hours = millisBetween/3600000.0;
		if(log.isDebugEnabled()){
			log.debug("Hours: " + hours);
		}
		
		return hours;
	}
	
	/**
	 * Converts the temperature to Fahrenheit based in the configured unit
	 * @return double
	 */
	private double getTemperatureInFahrenheit(String temp){
		// Only the exact unit "C" is converted, for example 100 becomes 9/5*100+32 = 212; any
		// other unit or null returns the parsed number, and a non-numeric string throws
		// NumberFormatException.
		if(temp_unit != null && temp_unit.equals("C")){
			if(log.isDebugEnabled()){
				log.debug("Unit of temperature is " + temp_unit + " converting " + temp + " to Fahrenheit");
			}
			return (9D/5D*Double.valueOf(temp) + 32);
		}else{
			return Double.valueOf(temp);
		}
	}
	
	/**
	 * Converts the static pressure in PSI based in the unit configured
	 * @param press
	 * @return
	 */
	private double getPressureInPsi(String press){
		// Any unit starting with BAR is converted with the same factor, so 2 becomes 29.007548;
		// other units are returned as parsed.
		if(static_press_unit != null && !static_press_unit.equals("") && static_press_unit.startsWith("BAR")){
			if(log.isDebugEnabled()){
				log.debug("Unit of static pressure is " + static_press_unit + " converting " + press + " to PSI");
			}			
			return (Double.valueOf(press) * 14.503774D);
		}else{
			return Double.valueOf(press);
		}
	}

	/**
	 * Converts the differential pressure in inches of aqua based in the unit configured
	 * @param press
	 * @return
	 */
	
	private double getPressureInInchesOfAqua(String press){
		// Any unit starting with BAR is converted with the factor 401.4630787, so 1 becomes
		// 401.4630787 inches of water; other units are returned as parsed.
		if(diff_press_unit != null && !diff_press_unit.equals("") && diff_press_unit.startsWith("BAR")){
			if(log.isDebugEnabled()){
				log.debug("Unit of diff pressure is " + diff_press_unit + " converting " + press + " to InAqua");
			}			
			return (Double.valueOf(press) * 401.4630787D);
		}else{
			return Double.valueOf(press);
		}
	}
	
	/**
	 * The property's name is used to find its class metadata in the given document; a null
	 * fromUnit or toUnit is replaced by that metadata's viewunit before the value conversion runs.
	 */
	private String getConvertedValue(Connection transConn, Document usrEvt, Element propElem, String fromUnit, String toUnit, String daytime) {
		Element propClassElem = (Element) usrEvt.selectSingleNode("/data/class/property[@name=\"" + propElem.attributeValue("name") + "\"]");
		fromUnit = getConfiguredUnit(fromUnit, propClassElem);
		toUnit = getConfiguredUnit(toUnit, propClassElem);
		log.debug("fromUnit=" + fromUnit + " toUnit=" + toUnit + "propElem=" +propElem.attributeValue("name"));
		return getConvertedValue(transConn, propElem.attributeValue("datavalue"), fromUnit, toUnit, daytime);
	}
	
	/**
	 * Same as the element overload, but takes the name and value directly, so it can convert
	 * values that are not attributes of a document element.
	 */
	private String getConvertedValue(Connection transConn, Document usrEvt, String propName, String propValue, String fromUnit, String toUnit, String daytime) {
		Element propClassElem = (Element) usrEvt.selectSingleNode("/data/class/property[@name=\"" + propName + "\"]"); 
		fromUnit = getConfiguredUnit(fromUnit, propClassElem);
		toUnit = getConfiguredUnit(toUnit, propClassElem);
		return getConvertedValue(transConn, propValue, fromUnit, toUnit, daytime);
	}

	
	/**
	 * Core conversion: an empty value returns "", a missing unit returns the input unchanged, a
	 * SQL error is logged and returns "", and a SQL NULL result reads as 0 through getDouble and
	 * so returns "0.0".
	 */
	private String getConvertedValue(Connection transConn, String propValue, String fromUnit, String toUnit, String daytime) {
		String resultVal = "";
		String sql = "";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		if(propValue == null || propValue.equals(""))
			return resultVal;

		if(fromUnit == null || toUnit == null || fromUnit.equals("") || toUnit.equals("")){
			resultVal = propValue;
			return resultVal;
		}
		
		try {
			sql = "SELECT EcDp_Unit.convertValue(?, ?, ?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), NULL) FROM dual";
			log.debug("propValue= "+ propValue+" fromUnit= "+ fromUnit+" toUnit= "+ toUnit+" daytime= "+daytime);
			pstmt = transConn.prepareStatement(sql);
			pstmt.setString(1, propValue);
			// Units are upper-cased before the call, so the configured unit codes are compared in
			// upper case.
			pstmt.setString(2, fromUnit.toUpperCase());
			pstmt.setString(3, toUnit.toUpperCase());
			pstmt.setString(4, daytime);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				double val = rs.getDouble(1);
				resultVal = Double.toString(val);
			}			
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			return resultVal;
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		
		return resultVal;		

	}
	
	/**
	 * Converts via the attribute's own configuration rather than an explicit source unit; unlike
	 * the other overloads, a null value, class or attribute returns null, and the target unit is
	 * passed as given without upper-casing.
	 */
	private String getConvertedValue(Connection transConn, String propValue, String toUnit, String daytime, String className, String attributeName) {
		String resultVal = "";
		String sql = "";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		if(propValue == null || className == null || attributeName == null)
			return null;

		
		try {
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
			log.error("Got an exception: " + e.getMessage(), e);
			return resultVal;
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		
		return resultVal;		

	}

	/**
	 * Differs from the seven-argument overload only in toUnitType: "data" picks the dataunit for
	 * the target, and any other value picks the viewunit.
	 */
	private String getConvertedValue(Connection transConn, Document usrEvt, String propName, String propValue, String fromUnit, String toUnit, String toUnitType, String daytime) {
		Element propClassElem = (Element) usrEvt.selectSingleNode("/data/class/property[@name=\"" + propName + "\"]"); 
		fromUnit = getConfiguredUnit(fromUnit, propClassElem);
		toUnit = getConfiguredUnit(toUnit, propClassElem, toUnitType);
		log.debug("attrValue : "+propName+" dataValue : "+propValue+" fromUnit : "+fromUnit+" toUnit : "+toUnit);
		return getConvertedValue(transConn, propValue, fromUnit, toUnit, daytime);
	}
	
	
	/**
	 * An explicit unit always wins; only null falls back to the viewunit, and a missing metadata
	 * element gives "", which the conversion treats as "no conversion".
	 */
	private String getConfiguredUnit(String unit, Element classPropElem){
		if(unit == null){
			unit = (classPropElem != null)?classPropElem.attributeValue("viewunit"):"";
		}
		return unit;
	}
	
	/**
	 * Note that an explicit empty string is kept as is, which also means no conversion takes
	 * place.
	 */
	private String getConfiguredUnit(String unit, Element classPropElem, String unitType){
		if(unit == null){
			if(unitType != null && "data".equalsIgnoreCase(unitType)){
				unit = (classPropElem != null)?classPropElem.attributeValue("dataunit"):"";
			}else{
				unit = (classPropElem != null)?classPropElem.attributeValue("viewunit"):"";
			}
		}
		return unit;
	}

	/**
	 * Get a String value calculated using following formula:
	 *<pre>
	 * ps * 28.9 * grs / (10.73 * ts)
	 *</pre>
	 * <p>Where 
	 *<ul>PS, or Ps    double :	PS - Contract Pressure: Displays the pressure value in the specified unit for pressure.
	 *<li>TS, or ts     double :	TS - Contract Temperature : Displays the temperature value in the specified unit for temperature.
	 *<li>GRS, or grs   double :	GRS - Gas Gravity at Standard Conditions: Tracks the gravity of the gas sold.
	 *</ul>
	 * </p>
	 * @param ps
	 * <br>PS - Contract Pressure: Displays the pressure value in the specified unit for pressure.
	 * @param ts
	 * <br>TS - Contract Temperature : Displays the temperature value in the specified unit for temperature.
	 * @param grs
	 * <br>GRS - Gas Gravity at Standard Conditions: Tracks the gravity of the gas sold.
	 * @return String, empty if an input is missing or the calculation fails
	 * @see #getDensityAtFlowCond(String, String, String)
	 */
	private String getDensityAtStdCond(String ps, String ts, String grs)
	{
		// Any null or blank input returns ""; a parse failure is only logged as a warning and also
		// returns "".
		String result = "";
		if(ps != null && !ps.trim().equals("") && ts != null && !ts.trim().equals("") && grs != null && !grs.trim().equals("")){
			try{
				// The formula expects pressure in PSIA and temperature in R, which is why the
				// caller converts to those units first.
				Double RHOS = new Double(Double.parseDouble(ps) * 28.9 * Double.parseDouble(grs) / (10.73 * Double.parseDouble(ts)));
				result = RHOS.toString();
				if(log.isDebugEnabled()){log.debug("RHOS = " + ps + " * 28.9 * " + grs + " / (10.73 * " + ts + ")\n");}
				if(log.isDebugEnabled()){log.debug("RHOS = " + result);}
			}catch(Exception e){
				log.warn("Unable to calculate RHOS, thus return the input as output. Exception:\n" + e.getMessage());
			}
		}
		return (result);
	}

	/**
	 * Calculate and return RHOTP value using following formula:
	<pre> 
	  pf * 28.9 * grs / (10.73 * tf)
	  </pre>
	 * <P>Where 
	 * <ul>PF         double: 	PF - Pressure at Flow Conditions:	Displays the pressure value in the specified unit for pressure.
	 * <li>TF         double:	TF - Temperature at Flow Conditions:	Displays the temperature value in the specified unit for temperature.
	 *<li>GRS, or grs   double :	GRS - Gas Gravity at Standard Conditions: Tracks the gravity of the gas sold.
	 *</ul>
	 * </p>
	 * @param pf
	 * <br>PF - Pressure at Flow Conditions: Displays the pressure value in the specified unit for pressure.
	 * @param tf
	 * <br>TF - Temperature at Flow Conditions:	Displays the temperature value in the specified unit for temperature.
	 * @param grs
	 * <br>GRS - Gas Gravity at Standard Conditions:	Tracks the gravity of the gas sold.
	 * @return String, empty if an input is missing or the calculation fails
	 * @see #getDensityAtStdCond(String, String, String)
	 */
	private String getDensityAtFlowCond(String pf, String tf, String grs)
	{
		String result = "";
		if(pf != null && !pf.trim().equals("") && tf != null && !tf.trim().equals("") && grs != null && !grs.trim().equals("")){
			try{
				// Same arithmetic as RHOS, applied to flowing pressure and flowing temperature;
				// for example pf 100, tf 520 and grs 0.6 give 100*28.9*0.6/(10.73*520), about
				// 0.311.
				Double RHOTP =  new Double(Double.parseDouble(pf) * 28.9 * Double.parseDouble(grs) / (10.73 * Double.parseDouble(tf)));
				result = RHOTP.toString();
				if(log.isDebugEnabled()){log.debug("RHOTP = " + pf + " * 28.9 * " + grs + " / (10.73 * " + tf + ")\n");}
				if(log.isDebugEnabled()){log.debug("RHOTP = " + result);}
			}catch(Exception e){
				log.warn("Unable to calculate RHOTP, thus return the input as output. Exception:\n" + e.getMessage());
			}
		}
		return (result);
	}

	
	/**
	 * Set up the DAO and the state id for this action.
	 * 
	 * @param userEvent the user event
	 * @throws UnableToMakeBusinessAction if error
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		
		// The superclass is initialised first so that the user event is available to this class
		// before the DAO and state id are set.
		super.init(userEvent);
		try {
			log.debug("Initializing GenericDaoModel");
			dao = DAOUtil.getDAO();
		} catch (Exception e) {
			// Any failure obtaining the DAO aborts creation of the action, so execute never runs
			// without a DAO from this path.
			throw new UnableToMakeBusinessAction("Unable to create DAO object");
		}
		if(log.isDebugEnabled()){
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (java.io.IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
		// Read by execute when it attaches the functional object to each loaded query document.
		stateId = userEvent.getStateID();
	}
	
	
	/**
	 * The well counts as gas-lifted only when the production method valid at daytime is exactly
	 * "GL"; a null result, no row or a logged SQLException all give false.
	 */
	private boolean isGLMethod(Connection transConn,String wellId, String daytime) throws SQLException{
		boolean isGLMethod = false;
		String sql = "";
		String configuredMethod = "";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {			
			sql = "SELECT ec_well_version.prod_method(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') FROM DUAL";
			if(log.isDebugEnabled()){log.debug("isGLMethod= " + sql);}
			pstmt = transConn.prepareStatement(sql);
			pstmt.setString(1, wellId);
			pstmt.setString(2, daytime);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				configuredMethod = rs.getString(1);
				if(configuredMethod != null && configuredMethod.equals("GL")){
					isGLMethod = true;
				}
			}			
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		return isGLMethod;
	}	

}
