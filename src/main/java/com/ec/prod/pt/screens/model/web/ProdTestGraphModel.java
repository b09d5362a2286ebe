package com.ec.prod.pt.screens.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Retrieves the XY curve datapoints for the requested trace.
 * 
 * Arg node parameters:
 * test_no = database record number of the perf test
 * startdate = Start date
 * enddate = Optional End date
 * 
 *
 */
public class ProdTestGraphModel extends AbstractWebModel implements DocumentModel {

	private static final String DATA_CLASS 	= "PROD_TEST_GRAPH";
	private static final String DAYTIME_COL = "DAYTIME";
	private static final String DAYTIME_DATA_TYPE = "DATE";
	private static final String PARAM_DATA_TYPE = "NUMBER";

	
	Logger log = Logger.getLogger(ProdTestGraphModel.class.getName());
	
	/**
	 * Captured once when the model is created; later changes to the log level are not seen by code
	 * that reads this field.
	 */
	boolean isDebug = log.isDebugEnabled();

	private HashMap args = new HashMap();
	private List<Curve> curves = new ArrayList<Curve>();
	
	private int testNo; // Database ID of the Production Test record
	private Date fromDate; // Date parameter used to define the date of which to display the plot data
	private Date toDate; // Date parameter used to define the date of which to stop displaying the plot.
	
	
	int propertyCounter = 0;
		
	/**
	 * Uses toDocument() to convert the XML Document to a String
	 */
	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(toDocument());
			return xml;
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
	}
	
	/**
	 * Creates and validates all required ArgumentS. Constructs the SQL, and
	 * formats the data into a valid XML document.
	 * 
	 * @see com.ec.eccore.model.DocumentModel#toDocument()
	 */
	public Document toDocument() throws ViewEventException {	
	
		 // Order matters: setClassAttributes fills testNo and fromDate, which setCurves needs for
		 // its query and for each Curve's lookups. Only then can setXYData run with the date
		 // range.
		 try {
			setClassAttributes();
			
			setCurves();
			
			Iterator curveIt = curves.iterator();
			while (curveIt.hasNext()) { 
				Curve c = (Curve)curveIt.next();
				c.setXYData(fromDate, toDate);
			}
			return createReturnDoc();

		} catch (ViewEventException e) {
			throw new ViewEventException(e.getMessage(), e);
		}
	}

	private Document createReturnDoc() {
		Document xmlDoc = DocumentHelper.createDocument();
		Element dataNode = xmlDoc.addElement("data");

		// buildClassInfo must run before buildXYObjects: the latter removes each curve from this
		// same list as it goes, so after it returns the curves field is empty.
		buildClassInfo(dataNode, curves);
		buildXYObjects(dataNode, curves);
		
		if(isDebug) {
			try {
				log.debug("Result xml built by model:\r\n"+XMLFormatHelper.toXml(xmlDoc));
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		return xmlDoc;			
	}

	
	/**
	 * This method is used to generate the object blocks in the xml document using the list of curves.
	 * It is done this was as we need to take all the y values per x point to create an entire row
	 * The curve objects contain an xy data element which is an hashmap of DateTime keys and y values
	 */
	private void buildXYObjects(Element dataNode, List<Curve> curves) {
		if (log.isDebugEnabled()) {
			log.debug("Building xy object blocks for curves");
		}
		//Sorted map to make sure object blocks are in date order on the resulting xml document
		SortedMap<String, Map<String, String>> curveData = new TreeMap<String, Map<String,String>>();		
		List<String> paramList = new ArrayList<String>();
		Iterator curvesIt = curves.iterator();
		while (curvesIt.hasNext()) {
			Curve c= (Curve)curvesIt.next();
			paramList.add(c.parameter);
			
			Iterator xyit = c.xyData.keySet().iterator();
			while (xyit.hasNext()) {
				
				DateTime dt = (DateTime) xyit.next();				
				
				String x = "";
				try {
					x = DAOHelper.parseToIsoDate(dt.date, dt.time);					
				} catch (ParseException e) {
					log.error("Unable to parse datetime object with date: "+dt.date+" and time: "+dt.time);
					e.printStackTrace();
				}
				
				// A null y means the converted value was SQL NULL for that timestamp. It is
				// written as an empty datavalue, not dropped, so the x point still gets a row.
				String y = (c.xyData.get(dt) != null  ?  c.xyData.get(dt).toString() : "");
				
				@SuppressWarnings("unchecked")
				Map<String, String> yData = (curveData.containsKey(x) ? curveData.get(x) : new HashMap());
				
				// Curves are keyed by parameter name. Two curves with the same parameter overwrite
				// each other's y at a shared x.
				yData.put(c.parameter, y);
				
				curveData.put(x, yData);
			}
			
			//remove the curve xy data from memory.
			curvesIt.remove();
		}
		
		Iterator curveDataIt = curveData.keySet().iterator();
		while (curveDataIt.hasNext()) {
			String x = (String)curveDataIt.next();
			
			Element objectElement = dataNode.addElement("object");
			objectElement.addAttribute("name", ProdTestGraphModel.DATA_CLASS);
			
			addObjectProperty(objectElement, ProdTestGraphModel.DAYTIME_COL, x);
			
			
			Map<String, String> yData = curveData.get(x);
			
			// paramList keeps curve order, so every object lists its properties in the same order
			// as the class properties from buildClassInfo. A curve with no value at this x gets
			// "".
			Iterator<String> paramValit = paramList.iterator();
			while (paramValit.hasNext()) {
				String param = paramValit.next();
				String y = (yData.containsKey(param) ? yData.get(param) : "");
				
				addObjectProperty(objectElement, param, y);
			}

			
			//remove the row data from memory once written
			curveDataIt.remove();
		}

	}

	/**
	 * Need to add a property block for each of the curves xy data sets.
	 * 
	 * 
	 * @param dataNode
	 * @param curves
	 */
	private Element buildClassInfo(Element dataNode, List<Curve> curves) {
		if (log.isDebugEnabled()) {
			log.debug("Building class block for curve");
		}

		Element classElement = dataNode.addElement("class");
		classElement.addAttribute("name", ProdTestGraphModel.DATA_CLASS);
		// DAYTIME is the only required column and is flagged as the x axis. Every curve adds one
		// NUMBER column after it.
		Element p = addClassProperty(classElement, ProdTestGraphModel.DAYTIME_COL, ProdTestGraphModel.DAYTIME_DATA_TYPE, true, "", "dd", "Date");	
		
		//Tells the client that this column needs to be graphed on the x axis
		//Prevents client from hardcoding in the dvart of the js file
		p.addAttribute("graphxcolumn", "true"); 

		Iterator curvesIt = curves.iterator();

		while (curvesIt.hasNext()) {
			Curve c = (Curve)curvesIt.next();
			addClassProperty(classElement, c.parameter, ProdTestGraphModel.PARAM_DATA_TYPE, false, c.parameterUOM,  c.viewFormatMask, c.curveLabel);			
		}
		
		


		
		return dataNode;		
	}
	
	private Element addObjectProperty(Element objectElement, String name, String datavalue) {
		Element propertyElement = objectElement.addElement("property");
		propertyElement.addAttribute("name", name);
		propertyElement.addAttribute("datavalue", datavalue);

		return propertyElement;
	}
	
	private Element addClassProperty(Element classElement, String name, String datatype, boolean datarequired, String dataunit, String viewformatmask, String viewlabel) {

		Element propertyElement = classElement.addElement("property");		
		
		propertyElement.addAttribute("name", name)
		  			   .addAttribute("datatype", datatype)
		  			   .addAttribute("datarequired", (datarequired ? "true": "false"))
		  			   .addAttribute("dataunit", dataunit)
					   .addAttribute("viewformatmask", viewformatmask)
					   .addAttribute("viewlabel", viewlabel);

		return propertyElement;		
	}
	
	@SuppressWarnings("unchecked")
	private void setClassAttributes() throws ViewEventException {
		
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		String name = null;
		Object value = null;
		
		boolean isDebug = log.isDebugEnabled();
		
		// Argument names are lower-cased, so configuration names match test_no, startdate and
		// enddate regardless of case.
		Iterator i = getConfiguration().selectNodes("arg").iterator();

		while (i.hasNext()) {
			Element arg = (Element) i.next();
			name = arg.attributeValue("name").toLowerCase();
			value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
			args.put(name, value);
			if (isDebug)
				log.debug("Found arg '" + name + "'='" + value + "'. type is " + value.getClass().getName());
		}

		// A non-numeric test_no throws NumberFormatException, which is not caught here.
		testNo = Integer.parseInt(args.get("test_no").toString());
		
		String fd = args.get("startdate").toString();
		String td = args.get("enddate").toString();
		try {
			this.fromDate = DateHelper.toDate(fd);
			// An empty enddate means plot up to DateHelper.getNow().
			if(td == null || td.equals("")) {
				this.toDate = new Date(DateHelper.toDate(DateHelper.getNow()).getTime());
			} else {
				this.toDate = DateHelper.toDate(td);
			}
		} catch (ParseException e) {
			log.error(e);
			throw new ViewEventException("Problem parsing dates [" + fd + "] [" + td + "]");
		}	
		
	}
	
	/**
	 * For each plot parameter of the selected test, determine the name of the sampledataclass
	 * from which it originated.
	 */
	private void setCurves() throws ViewEventException {
		PreparedStatement pst = null;
		ResultSet	rs = null;
		Connection conn = null;
			
		try {
			conn = ConnectionFactory.getConnection();
			
			// Only curves flagged inc_plot = 'Y' are built, and only columns 1 (object_id) and 5
			// (parameter) are read.
			String sql = "SELECT object_id, range_max, range_min, nvl(autorange_ind,'N'), parameter FROM ptst_graph_define WHERE test_no = ? and inc_plot = 'Y'";		
			pst = conn.prepareStatement(sql);
			pst.setInt(1, this.testNo);
			
			if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+testNo+"]");
			
			rs = pst.executeQuery();

			if(rs == null) throw new ViewEventException("No plot parameters defined.\nPlease include a plot parameter.");
			
			// No matching rows means no curves. The document then has only the DAYTIME class
			// property and no object blocks.
			while(rs.next()) {
				String oid = rs.getString(1);
				String par = rs.getString(5);
				curves.add(new Curve(oid, par, this.fromDate));
			}
			
			
		} catch (SQLException e) {
			log.warn("setCurves", e);
			throw new ViewEventException(e.getMessage(),e);
		} catch (NamingException e) {
			log.warn("setCurves",e);
			throw new ViewEventException(e.getMessage(),e);
		} catch (ViewEventException e) {
			throw new ViewEventException(e.getMessage(),e);
		} finally {                 
			ConnectionFactory.cleanUp(conn, pst, rs);
		}		
	}

	/**
	 * Inner class to represent the curves contained with the graph
	 * Each curve model holds its own xy data
	 *
	 */
	private class Curve {
		public String parameter;
		public String objectId;
		public String curveLabel; // Used for which the plot appears on the chart. Uses concatenation of object nameand parameter label
		public String sampleDataClass=null; 
		public String parameterLabel;
		public String paramterUOMcode;
		public String parameterUOM;
		public String viewFormatMask;
		public HashMap xyData = new HashMap();
		
		/**
		 * Lookup order matters: sampleDataClass feeds the UOM code and the label queries, the UOM
		 * code feeds the unit label and format mask, and parameterLabel feeds the curve label.
		 * Each step opens its own connection, and a failed step only logs, leaving its field null
		 * for the steps after it.
		 */
		public Curve(String objId, String parameter, Date fromDate) {
			this.objectId = objId;
			this.parameter = parameter;
			// Find the names of any required properties from ecountent xml class data, such as UOM label and formatmask to plot correctly in client
			// This is done in this class to reduce the number of SQL executions required
			setSampleDataClass(fromDate);
			setParameterUOMcode();
			// Now determine properties for parameter of interest. Can only be done once the Sample Data class is known.
			setParameterUOM();
			setParameterLabel();
			setViewFormatMask();
			setCurveLabel(fromDate);				
		}
		
		
		public void setParameterLabel() {
			PreparedStatement pst = null;
			ResultSet rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				String sql = "SELECT EcDp_Class_Validation.getClassAttributeViewLabelHead(?,?) || ec_class_attr_presentation.label(?,?) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.sampleDataClass);
				pst.setString(2, this.parameter);
				pst.setString(3, this.sampleDataClass);
				pst.setString(4, this.parameter);
				
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.sampleDataClass+"] , ["+this.parameter+"] , ["+this.sampleDataClass+"] and ["+this.parameter+"]");
										
				rs = pst.executeQuery();
				// If several rows come back, the last one wins.
				while(rs.next()) {
					this.parameterLabel = rs.getString(1);
				}

				
			} catch (SQLException e) {
				log.warn("setParameterLabel",e);
			} catch (NamingException e) {
				log.warn("setParameterLabel",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
		}
		
		/**
		 * Through object Id we can retrieve the object name associated with the selected test
		 * @param fromDate 
		 */
		public void setCurveLabel(Date fromDate) {
			PreparedStatement pst = null;
			ResultSet rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				String sql = "SELECT ecdp_objects.GetObjName(?,?) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.objectId);
				pst.setDate(2, fromDate);
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.objectId+"] and ["+fromDate+"]");
										
				rs = pst.executeQuery();
				while(rs.next()) {
					this.curveLabel = rs.getString(1);
				}
				
				// If the query returned no row, curveLabel is still null here and the result reads
				// "null - " followed by the parameter label.
				this.curveLabel = this.curveLabel + " - " +this.parameterLabel;
				
			} catch (SQLException e) {
				log.warn("setCurveLabel" ,e);
			} catch (NamingException e) {
				log.warn("setCurveLabel",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}			
		}
		
		public void setSampleDataClass(Date d) { 
			PreparedStatement pst = null;
			ResultSet	rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();

				String sql = "SELECT ecdp_performance_test.getSampleDataClassName(?,?) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.objectId);
				pst.setDate(2, d);
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.objectId+"] and ["+DateHelper.toIsoDate(d)+"]");

				rs = pst.executeQuery();
				while(rs.next()) { 
					this.sampleDataClass = rs.getString(1);
				}
				
				if(!("".equals(this.sampleDataClass) ) && !(null == this.sampleDataClass)) {// Need NOT NULL construct for strings
					// We have a data class 
				} else{
					log.error("SampleDataClass is "+sampleDataClass +" curve trace cannot be plotted");

				}
				
			} catch (SQLException e) {
				log.warn("setSampleDataClass",e);
			} catch (NamingException e) {
				log.warn("setSampleDataClass",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
						
		}
		
		public void setParameterUOMcode() {
			PreparedStatement pst = null;
			ResultSet	rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				String sql = "SELECT ecdp_classmeta.getUOMCode(?,?) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.sampleDataClass);
				pst.setString(2, this.parameter);
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.sampleDataClass+"] and ["+this.parameter+"]");
										
				rs = pst.executeQuery();
				while(rs.next()) {
					this.paramterUOMcode = rs.getString(1);
				}

				
			} catch (SQLException e) {
				log.warn("setParameterUOMcode",e);
			} catch (NamingException e) {
				log.warn("setParameterUOMcode",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
			
		}
		
		public void setParameterUOM() {
			PreparedStatement pst = null;
			ResultSet	rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				String sql = "SELECT EcDp_Unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(?)) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.paramterUOMcode);
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.paramterUOMcode+"]");		
										
				rs = pst.executeQuery();
				
				while(rs.next()) {
					this.parameterUOM = rs.getString(1);
				}
				
			} catch (SQLException e) {
				log.warn("setParameterUOM",e);				
			} catch (NamingException e) {
				log.warn("setParameterUOM",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
			
		}
		
		public void setViewFormatMask() {
			
			PreparedStatement pst = null;
			ResultSet	rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				// Strips the key and terminator from the stored mask. For example,
				// "viewformatmask=#0.00;" becomes "#0.00".
				String sql = "SELECT REPLACE(REPLACE(NVL(ecdp_unit.GetViewFormatMask(?, null),''),'viewformatmask=', ''),';','') FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.paramterUOMcode);
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.paramterUOMcode+"]");

				rs = pst.executeQuery();
				
				while(rs.next()) {
					this.viewFormatMask = rs.getString(1);
				}
				
			} catch (SQLException e) {
				log.warn("setViewFormatMask",e);
			} catch (NamingException e) {
				log.warn("setViewFormatMask",e);
			} finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
		}
		
		public void setXYData(Date fromDate, Date toDate) {
			PreparedStatement pst = null;
			ResultSet rs = null;
			Connection conn = null;
			
			try {
				conn = ConnectionFactory.getConnection();
				
				// The parameter (a column) and sampleDataClass (the dv_ view suffix) are
				// identifiers, so they are concatenated into the SQL rather than bound. If
				// sampleDataClass is null the query names dv_null, the SQLException is logged, and
				// xyData stays empty.
				String sql = new StringBuilder ()
					.append("SELECT EcDp_Unit.convertValue(")
						.append(this.parameter)
						.append(", EcDp_Unit.GetUnitFromLogical(?), EcDp_Unit.GetViewUnitFromLogical(?),daytime) , daytime FROM dv_")
						.append(this.sampleDataClass)
					.append(" where daytime >= ")
					.append("to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')")
					.append(" and daytime < ")
					.append("to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')")
					.append(" and object_id = ? order by daytime asc")
					.toString();
									
				pst = conn.prepareStatement(sql);
				pst.setString(1, this.paramterUOMcode);
				pst.setString(2, this.paramterUOMcode);
				pst.setString(3,DateHelper.toIsoDate(fromDate));
				pst.setString(4,DateHelper.toIsoDate(toDate));
				pst.setString(5, this.objectId);
				
				if(isDebug) log.debug("About to execute the following query: "+sql+" replacing ? with ["+this.paramterUOMcode+"] and ["+this.paramterUOMcode+"] and ["+DateHelper.toIsoDate(fromDate)+"] and ["+DateHelper.toIsoDate(toDate)+"] and ["+this.objectId+"]");
								
				rs = pst.executeQuery();				
				
				while(rs.next()) {
					// Both reads use column 2 (daytime). java.sql.Date carries no time of day, so
					// the time is read separately to keep the full timestamp.
					Date d = rs.getDate(2);
					Time t = rs.getTime(2);
					DateTime dt = new DateTime(d,t);
					
					// getDouble returns 0 for SQL NULL, so wasNull is the only way to tell a real
					// zero from a missing value.
					double thevalue = rs.getDouble(1);
					
					 if(rs.wasNull()){
						if(isDebug) {
							log.debug("Retrieved Value : "+thevalue);
							log.debug("Result set is null, skip this point");
							log.debug("Found the following date: "+d+"] and time ["+t+"]");
							log.debug("Inserting x: "+ DAOHelper.parseToIsoDate(dt.date, dt.time) +" y: null into hashmap");
						}
					      // DateTime does not override equals or hashCode, so each row is its own
					      // key. Equal daytimes are merged only later, by their ISO string in
					      // buildXYObjects.
					      this.xyData.put(dt, null);

					}else {
						if(isDebug) {
							log.debug("Retrieved value : "+Double.toString(thevalue));						
							log.debug("Found the following date: "+d+"] and time ["+t+"]");
							log.debug("Inserting x: "+ DAOHelper.parseToIsoDate(dt.date, dt.time) +" y: "+ Double.toString(thevalue) +" into hashmap");
						}
						this.xyData.put(dt, thevalue);
					}				
				}	
				
			} catch (ParseException e) {
				log.error("Could not parse date to isoformat");
			} catch (SQLException e) {
				log.warn("setXYData sql exception",e);
			} catch (NamingException e) {
				log.warn("setXYData ",e);
			}  finally {                 
				ConnectionFactory.cleanUp(conn, pst, rs);
			}	
			}
		

	}
	
	/**
	 * Plain holder with identity equality; it is used only as a HashMap key in Curve.xyData.
	 */
	private class DateTime {
		public Date date;
		public Time time;
		
		public DateTime(Date d, Time t) {
			this.date = d;
			this.time = t;
		}
	}

}
