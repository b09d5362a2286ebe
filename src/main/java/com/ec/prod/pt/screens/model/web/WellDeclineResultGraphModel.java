package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLDateFormatter;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WellDeclineResultGraphModel extends AbstractWebModel implements DocumentModel {
	static Logger log = Logger.getLogger(WellDeclineResultGraphModel.class.getName());
	static Logger slog = Logger.getLogger(WellDeclineResultGraphModel.class.getName());
	/**
	 * Trend parameter codes; CurveProperty compares the trend_parameter argument against these to
	 * pick line colour and y-axis label, and the same string is passed unchanged to the database
	 * functions.
	 */
	private static final String CONST_OIL = "NET_OIL_RATE_ADJ";
	private static final String CONST_GAS = "GAS_RATE_ADJ";
	private static final String CONST_COND = "NET_COND_RATE_ADJ";
	private static final String CONST_WAT = "TOT_WATER_RATE_ADJ";
	private static final String CONST_GOR = "GOR";
	private static final String CONST_WATCUT = "WATERCUT_PCT";
	private static final String CONST_CGR = "CGR";
	private static final String CONST_WGR = "WGR";
	private static final String CONST_LIQUID = "LIQUID_RATE_ADJ";
	private static final String CONST_WHP = "SI_WHP";
	private static final String CONST_BHP = "SI_BHP";
	
	private static final int POINT_ACTUAL = 1;

	private static final int CURVE_ACTUAL = 1;
	private static final int CURVE_HIGH = 2;
	private static final int CURVE_LOW = 3;

	/**
	 * Maps a trend parameter string to its CurveData; loadCurveData writes entries and
	 * getCurveData reads them, so loading for a parameter must happen before any series for it is
	 * built.
	 */
	private HashMap curves = new HashMap();

	private Connection conn = null;
	
	int propertyCounter = 0;

	// holds the coefficients and points of a curve
	private class CurveData {

		// Curve data 
		public String curve_type = "";
		public String object_id = "";
		/**
		 * c0 holds the initial rate qi; addCurveSeries overwrites the default 0 with the database
		 * production rate before sampling.
		 */
		public double c1 = 0;
		public double c0 = 0;
		public double hilo_band = 0;
		/**
		 * Point list that addPointSeries plots; an entry created by loadCurveData starts with this
		 * list empty.
		 */
		public ArrayList xy_values = new ArrayList();
		public ArrayList xy_all_values = new ArrayList();	
	}

	// a single x/y point
	private class XYValue {
		public double x;
		public double y;		
	}

	/**
	 * Axis labels, units, colour and sub-unit for one graphed class; the constructor derives
	 * colour, y label and the logical y unit type from the trend parameter and data class.
	 */
	private class CurveProperty { 
		public String dataClass = null;
		public String trendParameter = null;
		public String trendMethod = null;
		public double declineFactor = 0;
		public String colorCode = null;
		public String elementClass = null;
		public String subUnitOf = null;

		public String xLabel = "Time";
		public String xUnit = "days";
		public String yLabel = "Equation";
		public String yUnitType = null;
		public String yUnit = null;
		public int curveType = 0;
		public int pointType = 0;

		/**
		 * trendParameter and dataClass must be non-null because equals is called on them. A
		 * parameter matching none of the codes keeps colorCode null and yLabel "Equation", so
		 * addProperty writes no line colour. The unit type lookup runs its own database query and
		 * connection.
		 */
		public CurveProperty(String elementClass,String trendParameter,String trendMethod,double declineFactor,String dataClass)
		{
			this.trendParameter = trendParameter;
			this.trendMethod = trendMethod;
			this.declineFactor = declineFactor;
			this.elementClass = elementClass;
			this.dataClass = dataClass;
			if(this.trendParameter.equals(CONST_OIL))
			{
				this.colorCode = "#FF0000";
				this.yLabel = "Oil Rate";
			}
			else if(this.trendParameter.equals(CONST_GAS))
			{
				this.colorCode = "#7FFF00";
				this.yLabel = "Gas Rate";
			}
			else if(this.trendParameter.equals(CONST_COND))
			{
				this.colorCode = "#FFA500";
				this.yLabel = "Condensate Rate";
			}
			else if(this.trendParameter.equals(CONST_WAT))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "Water Rate";
			}
			else if(this.trendParameter.equals(CONST_GOR))
			{
				this.colorCode = "#7FFF00";
				this.yLabel = "GOR Rate";
			}
			else if(this.trendParameter.equals(CONST_WATCUT))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "Watercut Rate";
			}
			else if(this.trendParameter.equals(CONST_CGR))
			{
				this.colorCode = "#FFA500";
				this.yLabel = "CGR Rate";
			}
			else if(this.trendParameter.equals(CONST_WGR))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "WGR Rate";
			}
			else if(this.trendParameter.equals(CONST_LIQUID))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "Liquid Rate";
			}
			else if(this.trendParameter.equals(CONST_WHP))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "SI WH Press";
			}
			else if(this.trendParameter.equals(CONST_BHP))
			{
				this.colorCode = "#0000FF";
				this.yLabel = "SI BH Press";
			}
			// For the WELL_DECLINE class the y unit type is the description of the trend method
			// code under code type WELL_TREND_METHOD; any other class uses the class metadata UOM
			// of the attribute named by the trend parameter.
			if (this.dataClass.equals("WELL_DECLINE"))
			{
				yUnitType = getEquationUnitType(this.trendMethod);
				log.debug("The yUnitType : " + yUnitType);
			}
			else
			{
				yUnitType = getUnitType(this.dataClass, this.trendParameter);
				log.debug("The yUnitType : " + yUnitType);
			}
		}
	}

	/**
	 * @see com.ec.eccore.view.web.IWebModel#toXml()
	 */
	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(this.toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		return xml;
	}

	/**
	 * @see com.ec.eccore.model.DocumentModel#toDocument()
	 */

	public org.dom4j.Document toDocument() throws ViewEventException {
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		HashMap args = new HashMap();
		try 
		{
			boolean isDebug = log.isDebugEnabled();
			// resolve the configured arguments
			List nodes = getConfiguration().selectNodes("arg");
			Iterator iter = nodes.iterator();
			while (iter.hasNext()) {
				Element arg = (Element)iter.next();
				// Names are lower-cased, so a configured arg named "Object_ID" is found under the
				// key "object_id" below.
				String name = arg.attributeValue("name").toLowerCase();
				Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
				args.put(name,value);
				if (isDebug) {
					log.debug("Found arg '"+name+"'='"+value+"'. type is " + value.getClass().getName());
				}
			}

			// Each of these arguments must be configured and resolve to non-null, otherwise
			// toString throws NullPointerException, which the catch below wraps into
			// ViewEventException; decline_factor must also parse as a double.
			String object_id = args.get("object_id").toString();
			String cur_date = args.get("date").toString();
			String from_date = args.get("fromdate").toString();
			String to_date = args.get("todate").toString();
			String trendParameter = args.get("trend_parameter").toString();
			String trendMethod = args.get("trend_method").toString();
			double declineFactor = Double.parseDouble(args.get("decline_factor").toString());
			String dataClass = args.get("data_class").toString();
			
			// Must be opened before buildCurveXML, because buildClassInfo and getYfromX use this
			// field connection.
			conn = ConnectionFactory.getConnection();
			
			if (isDebug) {
				log.debug("Ready to start building data, object_id="+object_id+", cur_date="+cur_date+", from_date="+from_date+", to_date="+to_date+", trend_parameter="+trendParameter+", data_class="+dataClass);
			}

			Document xmlDoc = DocumentHelper.createDocument();
			Element dataNode = xmlDoc.addElement("data");
			
			CurveProperty curveProp = null;
			
			// Has to run before buildCurveXML: addCurveSeries reads the CurveData stored here and
			// would get null without it.
			loadCurveData(object_id,cur_date,from_date,to_date,trendParameter,dataClass);
			
			// "CURVE" becomes the class name in the class block and the object name of every
			// plotted point.
			curveProp = new CurveProperty("CURVE",trendParameter,trendMethod,declineFactor,dataClass);
			curveProp.curveType = CURVE_ACTUAL;
			curveProp.subUnitOf = "POINTS";


			// add the points	
			buildCurveXML(object_id,cur_date,from_date,to_date,dataNode,curveProp);

			if (log.isDebugEnabled()) {
				log.debug("Result xml built by model:\r\n" + XMLFormatHelper.toXml(xmlDoc));
			}
			return xmlDoc;
		}
		catch (Exception e) {
			log.error("Got an exception: "+e.getMessage(),e);
			throw new ViewEventException(e.getMessage(),e);
		}finally{

			// Closes the shared connection on both the success and the exception path.
			ConnectionFactory.cleanUp(conn,null,null);
		}
	}

	/** Adds the class info and the point series for the given curve property **/
	private void buildPointsXML(String object_id, String cur_date, String from_date, String to_date, Element dataNode, CurveProperty curveProp) 
	{

		// Same class block as a curve, but with graphlines set to false; the points come from the
		// stored xy_values list.
		Element classBlock = buildClassInfo(curveProp);
		classBlock.addAttribute("graphlines","false");
		dataNode.add(classBlock);
		
		addPointSeries(dataNode, curveProp.elementClass, curveProp.trendParameter, curveProp.pointType);
	}
	
	private void buildCurveXML(String object_id, String cur_date, String from_date, String to_date, Element dataNode, CurveProperty curveProp) throws Exception
	{
		Element classBlock = buildClassInfo(curveProp);
		// graphshape false marks the block as a line; its 50 sampled points follow as object
		// elements on dataNode.
		classBlock.addAttribute("graphshape","false");
		dataNode.add(classBlock);
		addCurveSeries(dataNode, curveProp.elementClass, curveProp.trendParameter, curveProp.curveType, curveProp.trendMethod, curveProp.declineFactor, object_id, cur_date);
	}

	

	// Builds the class info element... 
	Element buildClassInfo(CurveProperty curveProp) {
		if (log.isDebugEnabled()) {
			log.debug("Reading class info for curve_type = " + curveProp.trendParameter);
		}
		TextResourceHelper trh = new TextResourceHelper();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Converts the logical y unit type to its view unit label, then replaces it with the
			// translated text when the translation is non-null. If there is no row or any
			// exception occurs, yUnit keeps its previous value (null at first) and the class
			// element is still built.
			String sql = "select EcDp_Unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(?)) as unit from dual";
			pst = conn.prepareStatement(sql);
			pst.setString(1, curveProp.yUnitType);
			rs = pst.executeQuery();
			if (rs.next()){
				curveProp.yUnit = rs.getString("unit");
				String unitLabel = trh.doTranslation(curveProp.yUnit); 
				if (unitLabel != null) {
					curveProp.yUnit = unitLabel;
				}
			} else {
				log.warn("Unable to load x label and UOM info");
			}
			rs.close();
			pst.close();
		} catch (Exception ex) {
			log.warn("Unable to load label and UOM info");
		} finally {					
			ConnectionFactory.cleanUp(null,pst, rs);
		}

		Element classElement = DocumentHelper.createElement("class");
		classElement.addAttribute("name", curveProp.elementClass);
		// The x axis always uses the fixed Time/days label and unit from CurveProperty.
		addProperty(classElement, "x", curveProp.xUnit, curveProp.xLabel, curveProp);
		addProperty(classElement, "y", curveProp.yUnit, curveProp.yLabel, curveProp);		
		
		return classElement;
	}
	
	// Add a property element 
	private Element addProperty(Element classElement, String propName, String propDataUnit, String propViewLabel,CurveProperty curveProp) 
	{
		Element propertyElement = classElement.addElement("property");
		propertyElement.addAttribute("name", propName);
		propertyElement.addAttribute("datatype", "NUMBER");
		propertyElement.addAttribute("dataunit", propDataUnit);
		propertyElement.addAttribute("axislabel", propViewLabel);
		propertyElement.addAttribute("graphsubunit", "sub_unit_" + curveProp.subUnitOf);
		if (curveProp.colorCode != null) {
			propertyElement.addAttribute("graphlinecolor", curveProp.colorCode);
		}
		return propertyElement;
	}

	CurveData getCurveData(String curve_type)
	{
		// Returns null when nothing was loaded for this key.
		return (CurveData)curves.get(curve_type);
	}
	
	// Stores default curve data for the trend parameter
	void loadCurveData(String object_id, String cur_date, String from_date, String to_date, String trendParameter, String dataClass)
	{		
		if (log.isDebugEnabled()) {
			log.debug("Reading data for all curves on curve_type = " + trendParameter);
		}
		
		String C0_sql = "C0";
		String C1_sql = "C1";
		String HiloBand_sql = "HIGHLOW_BAND";
		String rate = trendParameter;
	
		int row_count = 0;

		PreparedStatement pst = null;
		ResultSet rs = null;
		
		try{		

			log.debug("Object Id = " + object_id);
			log.debug("Current Date = " + cur_date);
			log.debug("From Date = " + from_date);
			log.debug("To Date = " + to_date);

			CurveData res1 = new CurveData();
			res1.hilo_band = 21;
			res1.c0 = 0;
			res1.c1 = 0;
			curves.put(trendParameter, res1);
		} catch (Exception ex) {
			log.warn("Failed to load data", ex);				
		} finally {					
			ConnectionFactory.cleanUp(null,pst, rs);
		}
	}

	// Function to add a point to a dataset
	void addPoint(Element dataDoc, String objectName, double x, double y)
	{
		// Negative points are dropped. The database queries turn a null result into -1 through
		// NVL, so a missing rate or y value never reaches the document.
		if (x < 0 || y < 0) {
			if (log.isDebugEnabled()) {
				log.debug("Ignoring data point ("+x+" "+y+")");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Adding a new data point ("+x+" "+y+")");
			}
			// Each point becomes an object element holding two property children named x and y,
			// with the values written as Double.toString text.
			Element objectElement = dataDoc.addElement("object");
			objectElement.addAttribute("name", objectName);
			objectElement.addElement("property").addAttribute("name", "x").addAttribute("datavalue", Double.toString(x));
			objectElement.addElement("property").addAttribute("name", "y").addAttribute("datavalue", Double.toString(y));
		}
	}

	void addPointSeries(Element dataDoc,String objectName, String trendParameter, int pointType)
	{
		if (log.isDebugEnabled()) {
			log.debug("Adding point series for trend parameter = " + trendParameter + " points");
		}
		// cp is null unless loadCurveData ran for the same trend parameter.
		CurveData cp = getCurveData(trendParameter);
		for(int i =0; i< cp.xy_values.size();i++)
		{
			XYValue xy = (XYValue)cp.xy_values.get(i);
			addPoint(dataDoc,objectName, xy.x, xy.y);
		}
	}

	/**
	 * Fetches qi (and the curve exponent for hyperbolic decline), then samples the decline curve
	 * over 100 x units and adds each non-negative point as an object under dataDoc.
	 */
	void addCurveSeries(Element dataDoc,String objectName, String trendParameter, int curveType, String trendMethod, double declineFactor, String object_id, String cur_date) throws Exception
	{
		double cur_Exp = 0;
		if (log.isDebugEnabled()) {
			log.debug("Adding curve series for curve for " + trendParameter + " curve");
		}
		CurveData cp = getCurveData(trendParameter);
		
		double xmax = Double.NaN;
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			// The rate at cur_date becomes qi in cp.c0; a null rate comes back as -1. With no row,
			// c0 keeps the 0 from loadCurveData.
			String sql = "SELECT NVL(EcDp_Well_Decline.getProductionRate(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?),-1) as qi_value from dual";
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, cur_date);
			pst.setString(3, trendParameter);
			log.debug("About to execute the following query to get production rate: " + sql + " replacing ? with [" + object_id + "] and [" + cur_date + "] and [" + trendParameter + "]");
			rs = pst.executeQuery();
			while(rs.next()){
				cp.c0 = rs.getDouble("qi_value");
			}
		} catch (SQLException e) {
			throw e;
		} catch (NamingException e) {
			throw e;
		}finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}
		
		// Sampling span of 100 x units, matching the "till 100 days" wording in getGraphTitle.
		xmax = 100;
		double y = 0;
		
		// Only the hyperbolic method needs the exponent; other methods pass 0, and a null exponent
		// comes back as -1.
		if(trendMethod.equalsIgnoreCase("HYPERBOLIC"))
		{
			try {
				conn = ConnectionFactory.getConnection();
				String sql = "SELECT NVL(EcDp_Well_Decline.getCurveExp(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?),-1) as curveExp_value from dual";
				pst = conn.prepareStatement(sql);
				pst.setString(1, object_id);
				pst.setString(2, cur_date);
				pst.setString(3, trendParameter);
				log.debug("About to execute the following query to get curve exp for hyperbolic: " + sql + " replacing ? with [" + object_id + "] and [" + cur_date + "] and [" + trendParameter + "]");
				rs = pst.executeQuery();
				while(rs.next()){
					cur_Exp = rs.getDouble("curveExp_value");
				}
			} catch (SQLException e) {
				throw e;
			} catch (NamingException e) {
				throw e;
			}finally {
				ConnectionFactory.cleanUp(conn, pst, rs);
			}
		}
		// The step is 100 / 50 = 2, so x takes the values 0, 2, ..., 98: 50 points, with 100
		// excluded. Each point costs one database call.
		for(double x = 0; x < xmax; x += xmax/50)
		{
			y = getYfromX(x, cp.c0, declineFactor, trendMethod,cur_Exp);
			addPoint(dataDoc, objectName, x, y);
		}
	}
	
	/**
	 * Returns uom_code from the last row read, or null when there is no row or a SQL or naming
	 * error occurs. Errors are only printed to stderr, so the CurveProperty constructor carries on
	 * with a null unit type.
	 */
	String getUnitType(String dataClass, String trendParameter)
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		String yUnitType = null;
		try{		
			conn = ConnectionFactory.getConnection();
			String sql = "SELECT ecdp_classmeta.getUOMCode(?,?) as uom_code FROM dual";
			pst = conn.prepareStatement(sql);
			pst.setString(1, dataClass);
			pst.setString(2, trendParameter);
			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + sql + " replacing ? with [" + dataClass + "] and [" + trendParameter + "]");
			}
			rs = pst.executeQuery();
			while (rs.next()){
				yUnitType = rs.getString("uom_code");
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}finally{

			ConnectionFactory.cleanUp(conn,pst, rs);	
		}
		return yUnitType;
	}

	
	/**
	 * Reads the description of the trend method code as the unit type. It returns null on no row
	 * or failure; errors are logged and not thrown.
	 */
	String getEquationUnitType(String trendMethod)
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		String yUnitType = null;
		String sql = null;
		try{		
			conn = ConnectionFactory.getConnection();
			sql = "SELECT ec_prosty_codes.DESCRIPTION(?,?) as uom_code FROM dual";
			pst = conn.prepareStatement(sql);
			pst.setString(1, trendMethod);
			pst.setString(2, "WELL_TREND_METHOD");
			if (log.isDebugEnabled()) {
				log.debug("About to execute the following query: " + sql + " replacing ? with [" + trendMethod + "] and WELL_TREND_METHOD ");
			}
			rs = pst.executeQuery();
			while (rs.next()){
				yUnitType = rs.getString("uom_code");
			} 
		} catch (SQLException e) {
			log.error("SQL failed: " + sql, e);
		} catch (NamingException e) {
			log.error("Naming Exception: ", e);
		}
		finally{

			ConnectionFactory.cleanUp(conn,pst, rs);	
		}
		return yUnitType;
	}

	
	/**
	 * Converts val from the database unit to the view unit of a logical unit at todate, using
	 * three queries on one connection. It returns val unchanged when either unit comes back blank,
	 * and NaN when the conversion yields no row or a SQL or naming error occurs.
	 */
	double getUOMConvert(double val, Date todate, String unit)
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		double convertedValue = Double.NaN;
		String dbUomUnit = null;
		String viewUomUnit = null;
		try {
			conn = ConnectionFactory.getConnection();
			pst = conn.prepareStatement("SELECT EcDp_Unit.GetUnitFromLogical(?) as db_UOM_unit FROM dual");
			pst.setString(1,unit);
			rs = pst.executeQuery();
			if (rs.next()){
				dbUomUnit = rs.getString("db_UOM_unit");
				dbUomUnit = dbUomUnit==null?"":dbUomUnit;
			}
			// Closes only the statement and result set, so the same connection can serve the next
			// query.
			ConnectionFactory.cleanUp(null, pst, rs);
			pst = conn.prepareStatement("SELECT EcDp_Unit.GetViewUnitFromLogical(?) as view_UOM_unit FROM dual");
			pst.setString(1,unit);
			rs = pst.executeQuery();
			if (rs.next()){
				viewUomUnit = rs.getString("view_UOM_unit");
				viewUomUnit = viewUomUnit==null?"":viewUomUnit;
			}
			ConnectionFactory.cleanUp(null, pst, rs);
				
			if(dbUomUnit.equals("") || viewUomUnit.equals(""))
				convertedValue = val;
			else
			{
				String sql = "SELECT EcDp_Unit.convertValue(?,?,?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) FROM dual";
				pst = conn.prepareStatement(sql);
				pst.setDouble(1,val);
				pst.setString(2,dbUomUnit);
				pst.setString(3,viewUomUnit);
				pst.setString(4,DateHelper.toIsoDate(todate));
				log.debug("About to execute the following query: " + sql + " replacing ? with [" + val + "] and [ from_unit = " + dbUomUnit + "] and [ to_unit = " + viewUomUnit + "] and [" + DateHelper.toIsoDate(todate) + "]");
				rs = pst.executeQuery();
				while (rs.next()){
					convertedValue = rs.getDouble(1);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}
		return convertedValue;
	}
	
	double getYfromX(double x, double qi, double declineFactor, String trendMethod,
			double curveExp) throws Exception
	{
		// Evaluates the decline curve at x in the database
		double y = Double.NaN;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT NVL(EcDp_Well_Decline.getYfromX(?,?,?,?,?),-1) as y_value from dual";
			pst = conn.prepareStatement(sql);
			pst.setDouble(1,x);
			pst.setDouble(2,qi);
			pst.setDouble(3,declineFactor);
			pst.setString(4,trendMethod);
			pst.setDouble(5,curveExp);
			log.debug("About to execute the following query: " + sql + " replacing ? with [" + x + "] and [" + qi + "] and [" + declineFactor + "] and [" + trendMethod + "] and [" + curveExp + "]");
			rs = pst.executeQuery();
			while (rs.next()){
				y = rs.getDouble("y_value");
			}
			rs.close();
			pst.close();
		}
		finally 
		{
			ConnectionFactory.cleanUp(null, pst, rs);
		}
		return y;
	}

	/**
	 * Static and independent of the instance, with its own connection. It builds an HTML title in
	 * which the translation helper replaces $1$ with the well name and $2$ with the trend
	 * parameter. Any exception, including a cur_date that cannot be parsed, gives an empty string.
	 */
	public static String getGraphTitle(String object_id, String cur_date,  String trendParameter){
		
		Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        try{
        	String wellname = "";
            conn = ConnectionFactory.getConnection();
            pst = conn.prepareStatement("select EcDp_objects.getObjName(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) as well_name from dual");
            pst.setString(1,object_id);   
            pst.setString(2,cur_date);  
            rs = pst.executeQuery();
            if (rs.next()){
                wellname = rs.getString("well_name");
                wellname = wellname==null?"":wellname;
            }
            // The statement is released here; the connection itself is closed in the finally
            // block.
            ConnectionFactory.cleanUp(null, pst, rs);
            
            TextResourceHelper trh = new TextResourceHelper();
            
            String trendParameterName = "";
            String title = "<br/> Well Decline Curves for well <b>$1$</b>"; 
        	Object[] params = {wellname, trendParameterName};
        	
            title += "<br/> For trend parameter = <b>$2$</b>";
            SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd");
            // cur_date must be in the XML date format that XMLDateFormatter parses; it is shown as
            // yyyy-MM-dd.
            title += "<br/> From <b>" + sdf.format(XMLDateFormatter.xmlFormatToDate(cur_date)) + "</b> till 100 days";
        	params = new Object[]{wellname, trendParameter};

        	return trh.doTranslation(title, params); 
        }
            catch (Exception ex) {
        	log.error("Exception while running getGraphTitle: \n"+ex.getMessage());
    		return "";
    	} finally {
    		ConnectionFactory.cleanUp(conn, pst, rs);
    	}
	}
	
	
}
