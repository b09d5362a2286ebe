package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Unchecked warnings are silenced because the curve store and point lists use raw HashMap and
 * ArrayList types and cast on every read.
 */
@SuppressWarnings("unchecked")
public class TrendTestResultGraphModel extends AbstractWebModel implements
		DocumentModel {

	private static final Logger log = Logger.getLogger(TrendTestResultGraphModel.class.getName());

	/**
	 * Known trend parameter codes, matched against the trend_parameter values read from
	 * trend_curve. Each one picks a fixed colour, axis label and sub unit in CurveProperty. Any
	 * other code falls through to a label lookup in the code table.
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

	/**
	 * Shut-in pressure parameters, handled like the rates but given their own colours and labels.
	 */
	private static final String CONST_WHP = "SI_WHP";
	private static final String CONST_BHP = "SI_BHP";



	/**
	 * Point types tell addPointSeries which CurveData list to plot: accepted analysed results, new
	 * analysed results, new results not in the analysis, or accepted results not in the analysis.
	 */
	private static final int POINT_ACTUAL = 1;
	private static final int POINT_NEW = 2;
	private static final int POINT_NEW_UNINC = 3;
	private static final int POINT_UNANALYSE = 4;

	/**
	 * Curve types tell addCurveSeries whether to emit the fitted curve itself or the curve shifted
	 * up or down by the high/low band percentage.
	 */
	private static final int CURVE_ACTUAL = 1;
	private static final int CURVE_HIGH = 2;
	private static final int CURVE_LOW = 3;


	/**
	 * Trend method value that makes addCurveSeries replay the accepted points instead of sampling
	 * the fitted equation.
	 */
	private static final String METHOD_ACTUAL = "ACTUAL";


	// Place holders to store values in while constructing the data to pass to the chart
	private HashMap curves = new HashMap();
	private Connection conn = null;
	int propertyCounter = 0;
	
	/**
	 * Anchor dates that loadCurveData stores and getXData reads back. x values are day offsets
	 * from NVL(mn_date1, mn_date2), so both must be set before any point is written.
	 */
	private String mn_date1;
	private String mn_date2;

	
	/**
	 * Everything known about one trend parameter's curve: the coefficients and band from the
	 * trend_curve row, plus five lists of XYValue points split by result status and analysis flag.
	 * Numeric fields default to zero when the database column is null.
	 */
	private class CurveData {
		public String curve_type = "";
		public String object_id = "";
		/**
		 * Coefficients passed unchanged to the database function EcDp_Well_Test_Curve.getYfromX,
		 * together with the trend method, to compute curve y values.
		 */
		public BigDecimal c1 = BigDecimal.ZERO;
		public BigDecimal c0 = BigDecimal.ZERO;
		/**
		 * Band width in percent: a band of 10 with a curve y of 200 puts the high curve at 220 and
		 * the low curve at 180. Zero or less means no band curves are drawn.
		 */
		public BigDecimal hilo_band = BigDecimal.ZERO;
		/**
		 * Upper limit for plotted values. When positive, it filters result rows in SQL and drops
		 * curve points above it; zero means no limit.
		 */
		public BigDecimal max_range = BigDecimal.ZERO;
		public String trend_parameter = "";
		public String trend_method = "";
		/**
		 * Accepted results that are in the trend analysis. They are the ACTUAL scatter series and
		 * also the line data for the ACTUAL trend method.
		 */
		public ArrayList xy_values = new ArrayList();
		public ArrayList xy_new_values = new ArrayList();
		public ArrayList xy_new_uninc_values = new ArrayList();
		public ArrayList xy_unAnalyse_values = new ArrayList();
		/**
		 * Every result in the segment whatever its status or flag. It is used only by
		 * getMaxXPoint, so the sampled curve spans as far as the furthest plotted point.
		 */
		public ArrayList xy_all_values = new ArrayList();

	}
	
	// Auxiliary class to hold X and Y data points
	private class XYValue {
		/**
		 * Fractional days after the anchor date, as produced by Oracle date subtraction: a result
		 * 12 hours after the anchor has x 0.5.
		 */
		public BigDecimal x;
		public BigDecimal y;
	}
	
	// Auxiliary class to hold X and Y proerties of the chart
	private class CurveProperty {
		public String dataClass = null;
		public String trendParameter = null;
		public String trendMethod = null;

		
		/**
		 * Line colour written as graphlinecolor. It stays null for unknown trend parameters, in
		 * which case no colour attribute is written.
		 */
		public String colorCode = null;
		// Class name of the element
		public String elementClass = null;
		// To which catagory does it belong to
		public String subUnitOf = null;
		/**
		 * The x axis is always a date, so the label and unit are fixed here and only the y side
		 * varies per parameter.
		 */
		public String xLabel = "Time";
		public String xUnit = "days";
		public String yLabel = null;
		public String yUnitType = null;
		public String type = null;
		public String yUnit = null;
		/**
		 * Only the value matching the builder in use matters: curveType is read by buildCurveXML
		 * and pointType by buildPointsXML. Zero selects neither case, and no points are written.
		 */
		public int curveType = 0;
		public int pointType = 0;
		/**
		 * Upper y limit for curve sampling. Point series are built with zero here, and curve
		 * series with the trend_curve max_range.
		 */
		public BigDecimal maxRange = BigDecimal.ZERO;


		// default filler chart settings
		public CurveProperty(String elementClass, String dataClass, String trendParameter, String trendMethod, BigDecimal maxRange) {

			this.trendParameter = trendParameter;
			this.trendMethod = trendMethod;
			this.maxRange = maxRange;
			// The parameter code is prefixed so class names stay unique across parameters:
			// NET_OIL_RATE_ADJ with POINTS gives NET_OIL_RATE_ADJ_POINTS. The same string names
			// every object row of the series.
			this.elementClass = trendParameter +"_"+ elementClass;
			this.dataClass = dataClass;

			// The chain is an exact, case-sensitive string match. A code not listed here gets no
			// colour, and subUnitOf stays null, so addProperty writes the sub unit as
			// sub_unit_null.
			if (this.trendParameter.equals(CONST_OIL)) {
				this.colorCode = "#FF0000";
				this.yLabel = "Oil Rate";
				this.subUnitOf = "oil_rate";

			} else if (this.trendParameter.equals(CONST_GAS)) {
				this.colorCode = "#7FFF00";
				this.yLabel = "Gas Rate";
				this.subUnitOf = "gas_rate";
			} else if (this.trendParameter.equals(CONST_COND)) {
				this.colorCode = "#FFA500";
				this.yLabel = "Condensate Rate";
				this.subUnitOf = "cond_rate";
			} else if (this.trendParameter.equals(CONST_WAT)) {
				this.colorCode = "#0000FF";
				this.yLabel = "Water Rate";
				this.subUnitOf = "wat_rate";
			} else if (this.trendParameter.equals(CONST_GOR)) {
				this.colorCode = "#008000";
				this.yLabel = "GOR Rate";
				this.subUnitOf = "gor_rate";
			} else if (this.trendParameter.equals(CONST_WATCUT)) {
				this.colorCode = "#00FFFF";
				this.yLabel = "Watercut Rate";
				this.subUnitOf = "wc_rate";
			} else if (this.trendParameter.equals(CONST_CGR)) {
				this.colorCode = "#FF00FF";
				this.yLabel = "CGR Rate";
				this.subUnitOf = "cgr_rate";
			} else if (this.trendParameter.equals(CONST_WGR)) {
				this.colorCode = "#ADD8E6";
				this.yLabel = "WGR Rate";
				this.subUnitOf = "wgr_rate";
			} else if (this.trendParameter.equals(CONST_LIQUID)) {
				this.colorCode = "#0000A0";
				this.yLabel = "Liquid Rate";
				this.subUnitOf = "liq_rate";
			} else if (this.trendParameter.equals(CONST_WHP)) {
				this.colorCode = "#FFFF00";
				this.yLabel = "SI WH Press";
				this.subUnitOf = "siwh_rate";
			} else if (this.trendParameter.equals(CONST_BHP)) {
				this.colorCode = "#D4A017";
				this.yLabel = "SI BH Press";
				this.subUnitOf = "sibh_rate";
			} else {
				// For an unlisted parameter the y label comes from the code table through
				// ec_prosty_codes.code_text. On no row or any error, yLabel stays null and only a
				// warning is logged; construction still succeeds.
				PreparedStatement pst = null;
				ResultSet rs = null;

				try {
					String sql = "select ec_prosty_codes.code_text(?, 'TREND_PARAMETER') from dual";
					pst = conn.prepareStatement(sql);
					pst.setString(1,this.trendParameter);
	
					rs = pst.executeQuery();
					
					if (rs.next()) {
						this.yLabel = rs.getString(1);
					} else {
						log.warn("Unable to get y label");
					}
						
					rs.close();
					pst.close();
				} catch (Exception ex) {
					log.warn("Unable to load label and UOM info");
				} finally {
					// Closes statement and result set only; passing null for the connection keeps
					// the shared conn open for later series.
					ConnectionFactory.cleanUp(null, pst, rs);
				}
			}

            // set the UOM convertion parameters
            this.yUnitType = getUnitType(dataClass, this.trendParameter);
            // yUnitType is the logical unit code from the class metadata. buildClassInfo later
            // turns it into a display unit label for the y axis.
            log.debug("The yUnitType : " + this.yUnitType);

		}

	}



	public TrendTestResultGraphModel() {
	}

	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		return xml;
	}

	/**
	 * Entry point that builds the whole chart document. The order is fixed: read arguments, open
	 * conn, load all curve data, then write series per trend parameter, and finally release conn
	 * in the finally block. Any exception, including a missing argument, is logged and rethrown as
	 * a ViewEventException.
	 */
	public Document toDocument() throws ViewEventException {

		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		HashMap args = new HashMap();

		try {

			boolean isDebug = log.isDebugEnabled();

			// Each arg element of the view configuration is resolved against the current view
			// event. Names are lowercased, so the lookups below must use lowercase keys.
			Iterator i = getConfiguration().selectNodes("arg").iterator();

			while (i.hasNext()) {
				Element arg = (Element) i.next();
				String name = arg.attributeValue("name").toLowerCase();
				Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
				args.put(name, value);
				// value.getClass() is evaluated only in debug mode, where a null resolved value
				// would throw.
				if (isDebug)log.debug("Found arg '" + name + "'='" + value +"'. type is "+ value.getClass().getName());
			}

			// All five arguments are required: a missing one makes toString throw a
			// NullPointerException, which the outer catch turns into a ViewEventException. Dates
			// must be in yyyy-MM-dd'T'HH:mm:ss form because every query parses them with that
			// mask.
			String object_id = args.get("object_id").toString();
			String cur_date = args.get("date").toString();
			String from_date = args.get("fromdate").toString();
			String to_date = args.get("todate").toString();
			String dataClass = args.get("data_class").toString();
			
			// Stored in the field so the helper methods can share this single connection for the
			// rest of the build.
			conn = ConnectionFactory.getConnection();

			if (isDebug)log.debug(
					"Ready to start building data," 
					+ " object_id="+ object_id
					+ ", cur_date=" + cur_date
					+ ", from_date=" + from_date
					+ ", to_date=" + to_date
					+ ", data_class=" + dataClass
					);


			Document xmlDoc = DocumentHelper.createDocument();
			Element dataNode = xmlDoc.addElement("data");


			// define some place holders
			CurveProperty curveProp = null;

			// setup data for all curves
			loadCurveData(object_id, cur_date, from_date, to_date, dataClass);

			// iterate through all curves
			Iterator cit = curves.values().iterator();
			// HashMap iteration order is unspecified, so the order of parameter blocks in the
			// output can vary between runs. Each parameter yields seven class blocks in the fixed
			// order shown.
			while (cit.hasNext()) {

				// load those parsed information
				CurveData res = (CurveData) cit.next();
				String trendParameter = res.trend_parameter;
				String trendMethod = res.trend_method;
				BigDecimal maxRange = res.max_range;

				// Plot the points
				curveProp = new CurveProperty("POINTS", dataClass, trendParameter, trendMethod, BigDecimal.ZERO);
				// Accepted analysed results are drawn as a scatter in the parameter's own colour
				// and label.
				curveProp.pointType = POINT_ACTUAL;
				curveProp.type = "scatter";
				buildPointsXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				// Type is not set here, so this series carries a null chart type attribute, unlike
				// the other three point series.
				curveProp = new CurveProperty("NEW_POINTS", dataClass, trendParameter, trendMethod, BigDecimal.ZERO);
				curveProp.colorCode = "#FF00FF";
				curveProp.yLabel = "New and Analysed";
				curveProp.pointType = POINT_NEW;
				buildPointsXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				curveProp = new CurveProperty("NEW_UNANALYSE_POINTS", dataClass, trendParameter, trendMethod, BigDecimal.ZERO);
				curveProp.colorCode = "#FFFF00";
				curveProp.yLabel = "New and Unanalysed";
				curveProp.pointType = POINT_NEW_UNINC;
				curveProp.type = "scatter";
				buildPointsXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				curveProp = new CurveProperty("UNANALYSE_POINTS", dataClass, trendParameter, trendMethod, BigDecimal.ZERO);
				curveProp.colorCode = "#808080";
				// The label is built from the default label set in the constructor, e.g.
				// Unanalysed Oil Rate.
				curveProp.yLabel = "Unanalysed " + curveProp.yLabel;
				curveProp.pointType = POINT_UNANALYSE;
				curveProp.type = "scatter";
				buildPointsXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				// Plot the curve
				curveProp = new CurveProperty("CURVE", dataClass, trendParameter, trendMethod, maxRange);
				// Only the fitted curve keeps the parameter colour; the two band curves below are
				// grey.
				curveProp.yLabel = "Curve " + curveProp.yLabel;
				curveProp.type = "line";
				curveProp.curveType = CURVE_ACTUAL;
				buildCurveXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				// The high and low bands share colour and max range; only curveType differs, which
				// decides whether the band is added to or subtracted from the curve.
				curveProp = new CurveProperty("HIGH_CURVES", dataClass, trendParameter ,trendMethod, maxRange);
				curveProp.colorCode = "#C0C0C0";
				curveProp.yLabel = "High Band " + curveProp.yLabel;
				curveProp.type = "line";
				curveProp.curveType = CURVE_HIGH;
				buildCurveXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);

				curveProp = new CurveProperty("LOW_CURVES", dataClass, trendParameter ,trendMethod, maxRange);
				curveProp.colorCode = "#C0C0C0";
				curveProp.yLabel = "Low Band " + curveProp.yLabel;
				curveProp.type = "line";
				curveProp.curveType = CURVE_LOW;
				buildCurveXML(object_id, cur_date, from_date, to_date, dataNode, curveProp);
			}

			if (log.isDebugEnabled()) log.debug("Result xml built by model:\r\n"+ XMLFormatHelper.toXml(xmlDoc));
			return xmlDoc;
		} catch (Exception e) {
			log.error("Got an exception: "+ e.getMessage(), e);
			throw new ViewEventException(e.getMessage(), e);
		} finally {
			// Releases the shared connection on both success and failure. conn stays set to the
			// closed connection afterwards.
			ConnectionFactory.cleanUp(conn, null, null);
		}
	}

	/**
	 * Adds an point element to the dataNode Element
	 * @param dataNode	Model data node
	 */
	private void buildPointsXML(String object_id, String cur_date, String from_date,
			String to_date, Element dataNode, CurveProperty curveProp) {

        // The class block, with its axis definitions, is added before the object rows, so the
        // class description precedes its data in the document.
        Element classBlock = buildClassInfo(curveProp);
        // Turns off line drawing so the series renders as separate points.
        classBlock.addAttribute("graphlines", "false");
        dataNode.add(classBlock);

        // add actual data points
        addPointSeries(dataNode, curveProp.elementClass, curveProp.trendParameter, curveProp.pointType);
    }

	/**
	 * Adds an curve to the dataNode Element
	 * @param dataNode	Model data node with curve data
	 */
    private void buildCurveXML(String object_id, String cur_date, String from_date,
            String to_date, Element dataNode, CurveProperty curveProp) throws Exception {

        // Curve series are added the same way as points, but with shape markers turned off instead
        // of lines, so they render as plain lines.
        Element classBlock = buildClassInfo(curveProp);
        classBlock.addAttribute("graphshape", "false");
        dataNode.add(classBlock);

        // add curve data points
        addCurveSeries(dataNode, curveProp.elementClass, curveProp.trendParameter, curveProp.curveType, curveProp.trendMethod, curveProp.maxRange);
    }

	/**
	 * Method to add class name, label, specific graph coloring
	 * @param curveProp	CurveProperty the bean with information
	 * @return class model element with graph details
	 */
	Element buildClassInfo(CurveProperty curveProp) {

		// Looks up the display unit for the y axis and then builds the class element with one x
		// and one y property. On lookup failure yUnit keeps its previous value, and the element is
		// still built.
		if (log.isDebugEnabled()) log.debug("Reading class info for curve_type = "+ curveProp.trendParameter);

		TextResourceHelper trh = new TextResourceHelper();
		PreparedStatement pst = null;
		ResultSet rs = null;
		
	    
	    try {
			// Logical unit code to view unit to printable label, done in one round trip on the
			// shared connection.
			String sql = "select EcDp_Unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(?)) as unit from dual";
			pst = conn.prepareStatement(sql);
			pst.setString(1, curveProp.yUnitType);
			
			rs = pst.executeQuery();
			
			if (rs.next()) {
				curveProp.yUnit = rs.getString("unit");
		        // The unit label is passed through the text resource translation, and the
		        // translation is used only when one is returned.
		        String unitLabel = trh.doTranslation(curveProp.yUnit);
		        if (unitLabel!=null) curveProp.yUnit = unitLabel;
			} else {
				log.warn("Unable to load x label and UOM info");
			}
				
			rs.close();
			pst.close();
		} catch (Exception ex) {
			log.warn("Unable to load label and UOM info");
		} finally {
			// Closes statement and result set only; the shared connection must stay open for the
			// caller.
			ConnectionFactory.cleanUp(null, pst, rs);
		}
	    

		// Elements setup
        Element classElement = DocumentHelper.createElement("class");
        // The class name must equal the object name used by addPoint in addPointSeries or
        // addCurveSeries, since that is how rows are tied to their class.
        classElement.addAttribute("name", curveProp.elementClass);

        //xAxis setup
        Element property = addProperty(classElement,"x", curveProp.xUnit, curveProp.xLabel, curveProp);
        // x values are stored as day offsets but written as ISO date strings by getXData, hence
        // the DATE data type.
        property.addAttribute("datatype","DATE");

		//yAxis setup
        property = addProperty(classElement,"y", curveProp.yUnit, curveProp.yLabel, curveProp);
        property.addAttribute("datatype","NUMBER");


		return classElement;
	}

	/**
	 * Method to add axis properties
	 * @param classElement model element to which property to be added
	 * @param propName property name
	 * @param propDataUnit property unit
	 * @param propViewLabel property label
	 * @param curveProp CurveProperty the bean with information
	 * @return property model element with axis details
	 */
	private Element addProperty(Element classElement, String propName,
			String propDataUnit, String propViewLabel, CurveProperty curveProp) {

		Element propertyElement = classElement.addElement("property");
		propertyElement.addAttribute("name", propName);
		propertyElement.addAttribute("dataunit", propDataUnit);
		propertyElement.addAttribute("axislabel", propViewLabel);
		propertyElement.addAttribute("type", curveProp.type);
		// Calls getPhase once per property, so each class block costs two extra queries on their
		// own connections.
		propertyElement.addAttribute("phase", getPhase(curveProp.trendParameter));
		// subUnitOf is prefixed to form the sub unit name, e.g. sub_unit_oil_rate for oil.
		propertyElement.addAttribute("graphsubunit", "sub_unit_"+curveProp.subUnitOf);

		// Unknown parameters have no colour, and the attribute is then left out.
		if (curveProp.colorCode != null) {
			propertyElement.addAttribute("graphlinecolor", curveProp.colorCode);
		}

		return propertyElement;
	}


	/**
	 * Returns the translated code text of a TREND_PARAMETER code from the active entries. It gives
	 * null for a null or empty code, an empty string when no row matches or on error, and the last
	 * row's text if several match. It opens its own connection, so it does not depend on conn.
	 */
	private String getPhase(String trendParameter) {
		String sql = "select code_text from (select ecdp_language.translate(CODE_TEXT, 'no') CODE_TEXT, CODE, SORT_ORDER, CODE_TYPE, " +
				"record_status, to_char(last_updated_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') last_updated_date from TV_EC_CODES_POPUP where CODE_TYPE = 'TREND_PARAMETER' and IS_ACTIVE = 'Y' order by SORT_ORDER ASC, CODE_TEXT ASC) where code=?";
		String phaseName = "";
		if (trendParameter==null || trendParameter.equals("")) return null;
		// Try-with-resources closes the statement and this local connection, which shadows the
		// shared conn field.
		try(Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pst = conn.prepareStatement(sql);
				) {

			pst.setString(1, trendParameter);

			try(ResultSet rs = pst.executeQuery()){
				while(rs.next()) {
				phaseName = rs.getString(1);
				}}
			catch(SQLException e) {
			e.printStackTrace();
			} catch (Exception e) {
			e.printStackTrace();
			}
			}
		catch (SQLException e) {
		e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		  }
		return phaseName;
	}

	/** Get the curve possibly for given rate from the store
	 * 
	 * @param curve_type whether oil, gas, water etc
	 * @return The requested curve data
	 */
	CurveData getCurveData(String curve_type) {
		// Returns null for a parameter not loaded by loadCurveData. The callers only ask for keys
		// taken from the curves map itself.
		return (CurveData) curves.get(curve_type);
	}
	
	
	/** Function to load all the curve information
	 * @param object_id Curve object
	 * @param cur_date 	Current date
	 * @param from_date 	Beginning calendar date for the curve
	 * @param to_date	Ending calendar date for the curve
	 * @param dataClass	Data class
	 */
	void loadCurveData(String object_id, String cur_date, String from_date, String to_date, String dataClass) {

		if (log.isDebugEnabled()) log.debug("Reading data for all curves");

		String C0_sql = "C0";
		String C1_sql = "C1";
		String HiloBand_sql = "HIGHLOW_BAND";
		int row_count = 0;
		String min_date_1 = null;
		String max_date_1 = null;
		String min_date_2 = null;
		String sql;

		PreparedStatement pst = null;
		ResultSet rs = null;
		try {

            log.debug("Object Id = " + object_id);
            log.debug("Current Date = " + cur_date);
            log.debug("From Date = " + from_date);
            log.debug("To Date = " + to_date);

            // Getting MIN date 1
			 sql = "SELECT TO_CHAR(MAX(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as min_daytime_1" +
            " from pwel_result, ptst_result" +
            " WHERE pwel_result.result_no = ptst_result.result_no" +
            " AND pwel_result.OBJECT_ID = ?" +
            "AND pwel_result.TREND_RESET_IND = 'Y'" +
            " AND ptst_result.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";

			// min_date_1 is the latest trend reset at or before cur_date. It is null when there is
			// none, and NVL in later queries then falls back to from_date or min_date_2.
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, cur_date);

			rs = pst.executeQuery();
			if (rs.next()) {
				min_date_1 = rs.getString("min_daytime_1");
			} else {
				log.warn("Unable to retrieve min date 1 for the segment");
			}

			rs.close();
			pst.close();

			// Saved for getXData, which must rebuild dates from the same anchor used to compute x
			// here.
			mn_date1 = min_date_1;
			log.debug("Min Date 1 :" + min_date_1);

            // Getting MIN date 2
			sql = "SELECT TO_CHAR(MIN(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as min_daytime_2"
                + " from pwel_result, ptst_result"
				+ " WHERE pwel_result.result_no = ptst_result.result_no"
				+ " AND pwel_result.OBJECT_ID = ?"
                + " AND ptst_result.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') AND ptst_result.DAYTIME >= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";

			// min_date_2 is the earliest result between from_date and cur_date. It is the fallback
			// anchor when no reset precedes cur_date.
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, cur_date);
			pst.setString(3, from_date);

			rs = pst.executeQuery();
			if (rs.next()) {
				min_date_2 = rs.getString("min_daytime_2");
			} else {
				log.warn("Unable to retrieve min date 2 for the segment");
			}

			rs.close();
			pst.close();
			mn_date2 = min_date_2;
			log.debug("Min Date 2 :" + min_date_2);

            // Getting MAX date 1
			 sql = "SELECT TO_CHAR(MIN(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as max_daytime_1" +
            " from pwel_result, ptst_result" +
            " WHERE pwel_result.result_no = ptst_result.result_no" +
            " AND pwel_result.OBJECT_ID = ?" +
            "AND pwel_result.TREND_RESET_IND = 'Y'" +
            " AND ptst_result.DAYTIME > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";

			// max_date_1 is the first trend reset strictly after cur_date, which closes the
			// segment. When null, the segment runs up to to_date.
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, cur_date);
			rs = pst.executeQuery();
			if (rs.next()) {
				max_date_1 = rs.getString("max_daytime_1");
			} else {
				log.warn("Unable to retrieve max date 1 for the segment");
			}

			rs.close();
			pst.close();
			log.debug("Max Date 1 :" + max_date_1);

            // Getting row_count of the segment
	    sql = "select COUNT(*) as row_count from pwel_result, ptst_result"
		      + " WHERE pwel_result.result_no = ptst_result.result_no"
		      + " AND pwel_result.OBJECT_ID = ?"
		      + " AND pwel_result.trend_analysis_ind = 'Y'"
		      + " AND ptst_result.DAYTIME >= NVL(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))"
		      + " AND ptst_result.DAYTIME < NVL(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))"
		      + " AND ptst_result.DAYTIME BETWEEN to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
		      + " order by ptst_result.DAYTIME DESC";

			// Counts analysed results in the segment [NVL(min_date_1, from_date), NVL(max_date_1,
			// to_date)), further clipped to from_date..to_date. Binding order must match the
			// placeholders: object, segment start pair, segment end pair, window.
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, min_date_1);
			pst.setString(3, from_date);
			pst.setString(4, max_date_1);
			pst.setString(5, to_date);
			pst.setString(6, from_date);
			pst.setString(7, to_date);
			rs = pst.executeQuery();
			if (rs.next()) {
				row_count = rs.getInt("row_count");
			} else {
				log.warn("Unable to retrieve row count for the segment");
			}

			rs.close();
			pst.close();
			log.debug("Row count : " + row_count);

			// Verify that there are enough rows in the xy table to calculate a trend
			if (row_count < 2) {
				// Fewer than two analysed rows means no trend can be drawn. The exception is
				// caught at the end of this method, so curves stays empty and the chart has no
				// series.
				throw new Exception("Too little distinct data rows to draw trend.");
			}





			// Query to retrieve the trend_curve data
			sql = "select " + C0_sql + " as c0" + ", " + C1_sql + " as c1"
					+ ", " + HiloBand_sql + " as highlow_band"
					+ ", trend_parameter, trend_method, max_range from trend_curve"
					+ " where object_id = ?"
					+ " and daytime between " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " and " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ " and inc_plot = 'Y'" + " order by created_date";


			// Only trend_curve rows flagged for plotting with a daytime inside the window are
			// read, oldest created first.
			pst = conn.prepareStatement(sql);
			pst.setString(1, object_id);
			pst.setString(2, from_date);
			pst.setString(3, to_date);
			rs = pst.executeQuery();

			// Rows are keyed by trend_parameter, so for a parameter with several rows the last one
			// created replaces the earlier ones in the map.
			while (rs.next()) {

				CurveData res = new CurveData();

				String trendParameter = rs.getString("trend_parameter");

				// Null coefficients, band and max range become zero. A zero band then suppresses
				// the band curves, and a zero max range means no limit.
				res.c0 = (rs.getBigDecimal("c0")==null)?BigDecimal.ZERO:rs.getBigDecimal("c0");
				res.c1 = (rs.getBigDecimal("c1")==null)?BigDecimal.ZERO:rs.getBigDecimal("c1");
				res.hilo_band = (rs.getBigDecimal("highlow_band")==null)?BigDecimal.ZERO:rs.getBigDecimal("highlow_band");

				res.trend_parameter = trendParameter;
				res.trend_method = rs.getString("trend_method");
				res.max_range = (rs.getBigDecimal("max_range")==null)?BigDecimal.ZERO:rs.getBigDecimal("max_range");


				// trend_parameter doubles as a pwel_result column name in the point queries below,
				// so each key must be a valid column of that table.
				curves.put(trendParameter, res);
				if (log.isDebugEnabled()) log.debug("Retrieved "+ C0_sql +"="+res.c0 +" "+ C1_sql +"="+res.c1);
			}
			rs.close();
			pst.close();



			// Pick up the data rates for the well test
			Iterator cit = curves.values().iterator();
			// Each parameter runs five queries over the same segment and window. They differ only
			// in the status and analysis flag filters, which decide which list a row goes to.
			while (cit.hasNext()) {


				CurveData res = (CurveData) cit.next();
				String rate = res.trend_parameter;
				BigDecimal maxRange = res.max_range;

				// Query to retrieve the ALL values.

				sql = "select pwel_result."+ rate + " as y_value"
					+ ", (ptst_result.daytime - "
					+ "nvl("
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ","
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")) as x_value"
					+ " from pwel_result, ptst_result WHERE pwel_result.result_no = ptst_result.result_no"
					+ " AND pwel_result.OBJECT_ID = ?"
					+ " AND ptst_result.DAYTIME >= NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
					+ " AND ptst_result.DAYTIME < NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
    				+ " AND ptst_result.DAYTIME BETWEEN " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ ((maxRange != null && maxRange.compareTo(BigDecimal.ZERO) == 1) ? " AND pwel_result."+rate+" <= "+maxRange : "")
					+ " order by ptst_result.DAYTIME DESC";

				// x is daytime minus NVL(min_date_1, min_date_2) in days, so the first two
				// bindings fix the anchor. It must match mn_date1/mn_date2, or getXData would map
				// offsets back to the wrong dates.
				pst = conn.prepareStatement(sql);
				pst.setString(1, min_date_1);
				pst.setString(2, min_date_2);
				pst.setString(3, object_id);
				pst.setString(4, min_date_1);
				pst.setString(5, from_date);
				pst.setString(6, max_date_1);
				pst.setString(7, to_date);
				pst.setString(8, from_date);
				pst.setString(9, to_date);

				rs = pst.executeQuery();


				while (rs.next()) {
					XYValue p = new XYValue();
					// Null days or rates become zero rather than skipping the row, so such results
					// appear at the anchor date or at zero on the chart.
					BigDecimal xVal = (rs.getBigDecimal("x_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("x_value");
					BigDecimal yVal = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
	                // The unit code and the parsed to_date are recomputed for every row. The
	                // conversion uses to_date as its effective date, so all points share one date
	                // for conversion purposes.
	                String unit = getUnitType(dataClass, rate);
	                String viewFormatMask = "yyyy-MM-dd'T'HH:mm:ss";
	                SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
	                // A to_date not matching the mask makes parse throw, which ends the whole load
	                // through the outer catch.
	                java.util.Date theDate = dateFormatMask.parse(to_date);
	                p.x = xVal;
                    // Converts from the database unit to the view unit. A null result here is
                    // stored as is and later fails in compareTo when the point is written or used
                    // for the maximum.
                    p.y = getUOMConvert(yVal, theDate, unit);

                    res.xy_all_values.add(p);

					if (log.isDebugEnabled()) log.debug("Got points X ="+ p.x + " Y ="+ p.y);
				}

				rs.close();
				pst.close();



				// Query to retrieve the ACTUAL values.

				sql = "select pwel_result."+ rate + " as y_value"
					+ ", (ptst_result.daytime - "
					+ "nvl("
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ","
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")) as x_value"
					+ " from pwel_result, ptst_result WHERE pwel_result.result_no = ptst_result.result_no"
					+ " AND pwel_result.OBJECT_ID = ?"
					+ " AND pwel_result.trend_analysis_ind = 'Y'"
					+ " AND nvl(ptst_result.STATUS,'NEW') = 'ACCEPTED'"
					+ " AND ptst_result.DAYTIME >= NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
					+ " AND ptst_result.DAYTIME < NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
    				+ " AND ptst_result.DAYTIME BETWEEN " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ ((maxRange != null && maxRange.compareTo(BigDecimal.ZERO) == 1) ? " AND pwel_result."+rate+" <= "+maxRange : "")
					+ " order by ptst_result.DAYTIME DESC";

				// Accepted results that are in the trend analysis (a null status counts as NEW, so
				// it is excluded). These feed the ACTUAL scatter and ACTUAL-method lines.
				pst = conn.prepareStatement(sql);
				pst.setString(1, min_date_1);
				pst.setString(2, min_date_2);
				pst.setString(3, object_id);
				pst.setString(4, min_date_1);
				pst.setString(5, from_date);
				pst.setString(6, max_date_1);
				pst.setString(7, to_date);
				pst.setString(8, from_date);
				pst.setString(9, to_date);

				rs = pst.executeQuery();


				while (rs.next()) {
					XYValue p = new XYValue();
					BigDecimal xVal = (rs.getBigDecimal("x_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("x_value");
					BigDecimal yVal = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
	                String unit = getUnitType(dataClass, rate);
	                String viewFormatMask = "yyyy-MM-dd'T'HH:mm:ss";
	                SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
	                java.util.Date theDate = dateFormatMask.parse(to_date);
	                p.x = xVal;
                    p.y = getUOMConvert(yVal, theDate, unit);

                    res.xy_values.add(p);

					if (log.isDebugEnabled()) log.debug("Got points X ="+ p.x + " Y ="+ p.y);
				}

				rs.close();
				pst.close();


				// Query to retrieve the NEW analyzed values.

				sql = "select pwel_result."+ rate + " as y_value"
					+ ", (ptst_result.daytime - "
					+ "nvl("
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ","
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")) as x_value"
					+ " from pwel_result, ptst_result WHERE pwel_result.result_no = ptst_result.result_no"
					+ " AND pwel_result.OBJECT_ID = ?"
					+ " AND pwel_result.trend_analysis_ind = 'Y'"
					+ " AND nvl(ptst_result.STATUS,'NEW') = 'NEW'"
					+ " AND ptst_result.DAYTIME >= NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
					+ " AND ptst_result.DAYTIME < NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
    				+ " AND ptst_result.DAYTIME BETWEEN " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ ((maxRange != null && maxRange.compareTo(BigDecimal.ZERO) == 1) ? " AND pwel_result."+rate+" <= "+maxRange : "")
					+ " order by ptst_result.DAYTIME DESC";

				// Results still NEW (or with no status) that are in the trend analysis.
				pst = conn.prepareStatement(sql);
				pst.setString(1, min_date_1);
				pst.setString(2, min_date_2);
				pst.setString(3, object_id);
				pst.setString(4, min_date_1);
				pst.setString(5, from_date);
				pst.setString(6, max_date_1);
				pst.setString(7, to_date);
				pst.setString(8, from_date);
				pst.setString(9, to_date);

				rs = pst.executeQuery();


				while (rs.next()) {
					XYValue p = new XYValue();
					BigDecimal xVal = (rs.getBigDecimal("x_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("x_value");
					BigDecimal yVal = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
	                String unit = getUnitType(dataClass, rate);
	                String viewFormatMask = "yyyy-MM-dd'T'HH:mm:ss";
	                SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
	                java.util.Date theDate = dateFormatMask.parse(to_date);
	                p.x = xVal;
                    p.y = getUOMConvert(yVal, theDate, unit);

                    res.xy_new_values.add(p);

					if (log.isDebugEnabled()) log.debug("Got points X ="+ p.x + " Y ="+ p.y);
				}

				rs.close();
				pst.close();


				// Query to retrieve the NEW un-analyzed values.

				sql = "select pwel_result."+ rate + " as y_value"
					+ ", (ptst_result.daytime - "
					+ "nvl("
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ","
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")) as x_value"
					+ " from pwel_result, ptst_result WHERE pwel_result.result_no = ptst_result.result_no"
					+ " AND pwel_result.OBJECT_ID = ?"
					+ " AND nvl(pwel_result.trend_analysis_ind,'N') = 'N'"
					+ " AND nvl(ptst_result.STATUS,'NEW') = 'NEW'"
					+ " AND ptst_result.DAYTIME >= NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
					+ " AND ptst_result.DAYTIME < NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
    				+ " AND ptst_result.DAYTIME BETWEEN " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ ((maxRange != null && maxRange.compareTo(BigDecimal.ZERO) == 1) ? " AND pwel_result."+rate+" <= "+maxRange : "")
					+ " order by ptst_result.DAYTIME DESC";

				// Results still NEW that are not in the analysis; a null analysis flag counts as
				// not included.
				pst = conn.prepareStatement(sql);
				pst.setString(1, min_date_1);
				pst.setString(2, min_date_2);
				pst.setString(3, object_id);
				pst.setString(4, min_date_1);
				pst.setString(5, from_date);
				pst.setString(6, max_date_1);
				pst.setString(7, to_date);
				pst.setString(8, from_date);
				pst.setString(9, to_date);

				rs = pst.executeQuery();


				while (rs.next()) {
					XYValue p = new XYValue();

	                BigDecimal xVal = (rs.getBigDecimal("x_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("x_value");
					BigDecimal yVal = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
	                String unit = getUnitType(dataClass, rate);
	                String viewFormatMask = "yyyy-MM-dd'T'HH:mm:ss";
	                SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
	                java.util.Date theDate = dateFormatMask.parse(to_date);
	                p.x = xVal;
                    p.y = getUOMConvert(yVal, theDate, unit);

                    res.xy_new_uninc_values.add(p);

					if (log.isDebugEnabled()) log.debug("Got points X ="+ p.x + " Y ="+ p.y);
				}

				rs.close();
				pst.close();


				// Query to retrieve the Accepted unanalyze test results

				sql = "select pwel_result."+ rate + " as y_value"
					+ ", (ptst_result.daytime - "
					+ "nvl("
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ","
					+ "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")) as x_value"
					+ " from pwel_result, ptst_result WHERE pwel_result.result_no = ptst_result.result_no"
					+ " AND pwel_result.OBJECT_ID = ?"
					+ " AND nvl(pwel_result.trend_analysis_ind,'N') = 'N'"
					+ " AND nvl(ptst_result.STATUS,'NEW') = 'ACCEPTED'"
					+ " AND ptst_result.DAYTIME >= NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
					+ " AND ptst_result.DAYTIME < NVL(" +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + "," +
                    "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + ")"
    				+ " AND ptst_result.DAYTIME BETWEEN " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" + " AND " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')"
					+ ((maxRange != null && maxRange.compareTo(BigDecimal.ZERO) == 1) ? " AND pwel_result."+rate+" <= "+maxRange : "")
					+ " order by ptst_result.DAYTIME DESC";

				// Accepted results that are not in the trend analysis, plotted as the grey
				// unanalysed scatter.
				pst = conn.prepareStatement(sql);
				pst.setString(1, min_date_1);
				pst.setString(2, min_date_2);
				pst.setString(3, object_id);
				pst.setString(4, min_date_1);
				pst.setString(5, from_date);
				pst.setString(6, max_date_1);
				pst.setString(7, to_date);
				pst.setString(8, from_date);
				pst.setString(9, to_date);

				rs = pst.executeQuery();


				while (rs.next()) {
					XYValue p = new XYValue();

	                BigDecimal xVal = (rs.getBigDecimal("x_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("x_value");
					BigDecimal yVal = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
	                String unit = getUnitType(dataClass, rate);
	                String viewFormatMask = "yyyy-MM-dd'T'HH:mm:ss";
	                SimpleDateFormat dateFormatMask = new SimpleDateFormat(viewFormatMask);
	                java.util.Date theDate = dateFormatMask.parse(to_date);
	                p.x = xVal;
                    p.y = getUOMConvert(yVal, theDate, unit);

                    res.xy_unAnalyse_values.add(p);

					if (log.isDebugEnabled()) log.debug("Got points X ="+ p.x + " Y ="+ p.y);
				}

				rs.close();
				pst.close();

			}


		} catch (Exception ex) {
			log.warn("Failed to load data", ex);
		} finally {
			ConnectionFactory.cleanUp(null, pst, rs);
		}




	}

	/**
	 * Add a new point if x and y are greater than 0.
	 * @param dataDoc
	 * @param objectName
	 * @param x
	 * @param y
	 */
	void addPoint(Element dataDoc, String objectName, BigDecimal x, BigDecimal y) {

		// Values smaller than 0 are not plotted
		if (x.compareTo(BigDecimal.ZERO) != -1 && y.compareTo(BigDecimal.ZERO) != -1) {
			// Negative x or y are dropped, while zero is kept. Curve y values of -1, returned when
			// the database function yields null, are never plotted because of this check.
			if (log.isDebugEnabled()) log.debug("Adding a new data point ("+ x +" "+ y +")");

			// The day offset is turned back into an ISO timestamp through a database query, one
			// query per plotted point.
			String xval = getXData(x);
			Element objectElement = dataDoc.addElement("object");
			objectElement.addAttribute("name", objectName);
			objectElement.addElement("property").addAttribute("name", "x").addAttribute("datavalue", xval);
			objectElement.addElement("property").addAttribute("name", "y").addAttribute("datavalue", y.toString());
		} else {
			if (log.isDebugEnabled()) log.debug("Ignoring data point ("+ x +" "+ y +")");
		}
	}

	/** Retrieve X value for the given number of days after first daytime
	 * @param x number of days
	 * @return the date of the point as an ISO string
	 */
	String getXData(BigDecimal x) {

		PreparedStatement pst = null;
		ResultSet rs = null;
		Connection conn = null;
		String x_val = "";

		try {
			// Uses its own connection rather than the shared conn.
			conn = ConnectionFactory.getConnection();

			// Adds x days to NVL(mn_date1, mn_date2), undoing the subtraction in loadCurveData: an
			// anchor at midnight with x 1.25 gives the next day at 06:00:00.
			String sql = "select to_char((nvl(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))+"
					+ " ?)," + "'YYYY-MM-DD\"T\"HH24:MI:SS') as x_value from dual";
			
			pst = conn.prepareStatement(sql);
			pst.setString(1, mn_date1);
			pst.setString(2, mn_date2);
			pst.setBigDecimal(3, x);

			rs = pst.executeQuery();
			if (rs.next()) {
				x_val = rs.getString("x_value");
				if (log.isDebugEnabled())log.debug("Query "+sql+ " ? --> ["+ mn_date1 +
						                        "], ? --> [" + mn_date2  +
						                        "] and [" + x +
						                        "] has returned: " + x_val);
			}

			rs.close();
			pst.close();

		}

		catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
		}

		// Returns an empty string when the query yields no row or fails, so the point is written
		// with an empty x value.
		return x_val;
	}

	/**
	 * Add point series which are the actual data points
	 * @param dataDoc		Model data node
	 * @param objectName	Name of the array
	 * @param trendParameter	Trend parameter parameter (oil - NET_OIL_RATE_ADJ, Gas - GAS_RATE_ADJ, water - TOT_WATER_RATE_ADJ etc)
	 */
	void addPointSeries(Element dataDoc, String objectName, String trendParameter, int pointType) {
		if (log.isDebugEnabled()) log.debug("Adding point series for trend parameter = "+ trendParameter +" points");

		 // Place holders for curve data
		CurveData cp = getCurveData(trendParameter);
		XYValue xy;

		// Picks one of the four lists filled by loadCurveData and writes every point of it through
		// addPoint, which drops negative values.
		switch (pointType) {
        case POINT_ACTUAL:
   			for (int i = 0; i < cp.xy_values.size(); i++) {
                xy = (XYValue) cp.xy_values.get(i);
                addPoint(dataDoc, objectName, xy.x, xy.y);
            }
            break;
        case POINT_NEW:
   			for (int i = 0; i < cp.xy_new_values.size(); i++) {
                xy = (XYValue) cp.xy_new_values.get(i);
                addPoint(dataDoc, objectName, xy.x, xy.y);
            }
            break;
        case POINT_NEW_UNINC:
   			for (int i = 0; i < cp.xy_new_uninc_values.size(); i++) {
                xy = (XYValue) cp.xy_new_uninc_values.get(i);
                addPoint(dataDoc, objectName, xy.x, xy.y);
            }
            break;
        case POINT_UNANALYSE:
   			for (int i = 0; i < cp.xy_unAnalyse_values.size(); i++) {
                xy = (XYValue) cp.xy_unAnalyse_values.get(i);
                addPoint(dataDoc, objectName, xy.x, xy.y);
            }
            break;
        // Any other point type, including the default 0, writes no points.
        default:
        }


	}


	/**
	 * Add all points for the given curve, using 50 steps along the X axis
	 * @param dataDoc		Model data node
	 * @param objectName	Name of the array
	 * @param trendParameter	trendParameter parameter
	 * @param curveType		 this is one of CURVE_ACTUAL, CURVE_HIGH or CURVE_LOW values
	 * @param trendMethod	trend method
	 */
	void addCurveSeries(Element dataDoc, String objectName, String trendParameter, int curveType, String trendMethod, BigDecimal maxRange) throws Exception {

		if (log.isDebugEnabled()) log.debug("Adding curve series for curve for " + trendParameter +" curve");

		// Place holders for curve data
		CurveData cp = getCurveData(trendParameter);

		// For the ACTUAL method the accepted points are replayed as the line for every curve type,
		// so the high and low series repeat the same points and no band is applied.
		if (trendMethod != null && trendMethod.equals(METHOD_ACTUAL)) {
			XYValue xy;
			for (int i = 0; i < cp.xy_values.size(); i++) {
				xy = (XYValue) cp.xy_values.get(i);
				addPoint(dataDoc, objectName, xy.x, xy.y);
			}
		} else {

			// Variables
			BigDecimal xmax = null;
			BigDecimal diff;
			BigDecimal x, y;

			// Sampling count for fitted curves: the x range from 0 to xmax is split into 50 equal
			// steps, plus a final point exactly at xmax.
			int max_data_points = 50;

	        // Fetch the maximum X point
	        XYValue xMaxPoint = getMaxXPoint(cp);
	        // No results at all in the segment means no x range, so nothing is drawn.
	        if (xMaxPoint == null) {
	            log.info("Probably no points to draw. Stop adding curve series.");
	            return;
	        }
	        // Get the maximum value for X axis
            xmax = xMaxPoint.x;
            // A maximum x of zero or less, such as a single result at the anchor date, gives no
            // range to sample.
            if (xmax == null || xmax.compareTo(BigDecimal.ZERO) != 1) {
            	log.info("Invalid xmax = "+ xmax +", not drawing graph");
            	return;
            }

            diff = BigDecimal.ZERO;
            y = BigDecimal.ZERO;



   			// Check if supporting data exists
   			boolean hiloExist = (cp.hilo_band != null && cp.hilo_band.compareTo(BigDecimal.ZERO) == 1);
   			boolean maxExist = (cp.max_range != null && cp.max_range.compareTo(BigDecimal.ZERO) == 1);
   			// Dividing by 50 always gives an exact decimal, so divide needs no rounding mode. With
   			// xmax 100 the step is 2.
   			BigDecimal inc = xmax.divide(new BigDecimal(max_data_points));

   			// Samples x = 0, inc, 2*inc ... while strictly below xmax. With xmax 100 that is 0, 2,
   			// ..., 98, which is 50 points, and the point at 100 is added after the loop.
   			for (x = BigDecimal.ZERO; x.compareTo(xmax) == -1; ) {

   				// Each sample is one database call to the curve function on the shared conn. A
   				// null result comes back as -1 and is later dropped by addPoint.
   				y = getYfromX(x, cp.c0, cp.c1, trendMethod);

   				// Skip points above the max range
   				if (!maxExist || y.compareTo(maxRange) != 1) {

   					// The band is the percentage of the curve value at this x, so the band widens
   					// as y grows: band 10 and y 50 give 5.
   					diff = cp.hilo_band.divide(new BigDecimal("100")).multiply(y);

	   				switch (curveType) {
	   					case CURVE_ACTUAL:
	   						addPoint(dataDoc, objectName, x, y);
	   						break;
	   					case CURVE_HIGH:
	   			   			if (hiloExist) {
	   			   				addPoint(dataDoc, objectName, x, y.add(diff));
	   			   			}
	   						break;
	   					case CURVE_LOW:
	   			   			if (hiloExist) {
	   			   				addPoint(dataDoc, objectName, x, y.subtract(diff));
	   			   			}
	   						break;
	   				}
   				}

	   			// Incrementing at the end of the loop keeps samples skipped by the max range check
	   			// on the same grid.
	   			x = x.add(inc);
   			}


   			// Also lets make sure that we always add the last point to the graph
			y = getYfromX(xmax, cp.c0, cp.c1, trendMethod);
			// The final point repeats the same max range, band and curve type logic at exactly
			// xmax, so the line ends at the last plotted result rather than at 49 steps.
			if (!maxExist || y.compareTo(maxRange) != 1) {

				diff = cp.hilo_band.divide(new BigDecimal("100")).multiply(y);
				switch (curveType) {
					case CURVE_ACTUAL:
						addPoint(dataDoc, objectName, xmax, y);
						break;
					case CURVE_HIGH:
			   			if (hiloExist) {
			   				addPoint(dataDoc, objectName, xmax, y.add(diff));
			   			}
						break;
					case CURVE_LOW:
			   			if (hiloExist) {
			   				addPoint(dataDoc, objectName, xmax, y.subtract(diff));
			   			}
						break;
				}
			}
		}
	}

	/**
	 * Function to fetch the maximum X point from the given Curve data. This function
	 * compare BigDecimal values as oposed to comparing String values
	 * @param cp the curve data
	 * @return maximum XYValue or null if empty XYValue list
	 */
	XYValue getMaxXPoint(CurveData cp) {

		BigDecimal maxX = null;
		XYValue ret = null;
		XYValue xy;
		
		// Use ALL Points so that curve stays within points
		for (int i = 0; i < cp.xy_all_values.size(); i++) {
            xy = (XYValue) cp.xy_all_values.get(i);
            // Strict greater-than keeps the first point among equal maxima. BigDecimal comparison
            // orders values numerically, so 10 ranks above 9.5.
            if (maxX == null || xy.x.compareTo(maxX) == 1) {
                maxX = xy.x;
                ret = xy;
            }
        }
		return ret;
	}

    /**
     * Looks up the logical unit code for a parameter of the given data class through
     * ecdp_classmeta.getUOMCode, on its own connection. It returns the last row's code, or null
     * when there is no row or the query fails.
     */
    String getUnitType(String dataClass, String trendParameter) {

        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        String yUnitType = null;

        try {

            conn = ConnectionFactory.getConnection();

            String sql =
                "SELECT ecdp_classmeta.getUOMCode(?,?) as uom_code"
                    + " FROM dual";

            pst = conn.prepareStatement(sql);
            pst.setString(1, dataClass);
            pst.setString(2, trendParameter);

            if(log.isDebugEnabled()) log.debug("About to execute the following query: "+ sql +" replacing ? with ["+ dataClass +"] and ["+ trendParameter +"]");

            rs = pst.executeQuery();

            while (rs.next()){
                yUnitType = rs.getString("uom_code");
            }



        }

        catch (SQLException e) {
        e.printStackTrace();
        } catch (NamingException e) {
        e.printStackTrace();
        } finally {
           ConnectionFactory.cleanUp(conn, pst, rs);
       }

        return yUnitType;
   }

    /**
     * Converts a value from the database unit to the view unit of a logical unit, on its own
     * connection. When either unit resolves to empty the value comes back unchanged, and a null
     * conversion result becomes zero. It returns null if the lookups or the conversion throw an
     * SQL or naming exception.
     */
    BigDecimal getUOMConvert(BigDecimal val,java.util.Date todate, String unit) {

        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection conn = null;
        BigDecimal convertedValue = null;
        String dbUomUnit = null;
        String viewUomUnit = null;

        try {

            conn = ConnectionFactory.getConnection();

            pst = conn.prepareStatement("SELECT EcDp_Unit.GetUnitFromLogical(?) as db_UOM_unit FROM dual");
            pst.setString(1, unit);

            rs = pst.executeQuery();
            if (rs.next()) {
                dbUomUnit = rs.getString("db_UOM_unit");
                dbUomUnit = (dbUomUnit == null) ? "" : dbUomUnit;
            }

            // Statement and result set are closed before reuse so that only the connection carries
            // over to the next query.
            ConnectionFactory.cleanUp(null, pst, rs);

            pst = conn.prepareStatement("SELECT EcDp_Unit.GetViewUnitFromLogical(?) as view_UOM_unit FROM dual");
            pst.setString(1, unit);

            rs = pst.executeQuery();
            if (rs.next()) {
                viewUomUnit = rs.getString("view_UOM_unit");
                viewUomUnit = (viewUomUnit == null) ? "" : viewUomUnit;
            }

            ConnectionFactory.cleanUp(null, pst, rs);

            // Conversion happens only when both units are known; otherwise the stored value is
            // assumed to already be in display units.
            if (!dbUomUnit.equals("") && !viewUomUnit.equals("")) {
                String sql =
                    "SELECT EcDp_Unit.convertValue(?,?,?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) FROM dual";
                pst = conn.prepareStatement(sql);
                pst.setBigDecimal(1, val);
                pst.setString(2, dbUomUnit);
                pst.setString(3, viewUomUnit);
                pst.setString(4, DateHelper.toIsoDate(todate));
                log.debug("About to execute the following query: " + sql +
                          " replacing ? with [" + val + "] and [ from_unit = " +
                          dbUomUnit + "] and [ to_unit = " + viewUomUnit +
                          "] and [" + DateHelper.toIsoDate(todate) + "]");
                rs = pst.executeQuery();

                // The date of the conversion is passed so the database function can apply the
                // conversion valid at that time.
                while (rs.next()) {
                    convertedValue =
                            (rs.getBigDecimal(1) == null) ? BigDecimal.ZERO :
                            rs.getBigDecimal(1);
                }
            } else {
                convertedValue = val;
            }
        }

        catch (SQLException e) {
        e.printStackTrace();
        } catch (NamingException e) {
        e.printStackTrace();
        } finally {
           ConnectionFactory.cleanUp(conn, pst, rs);
       }

        return convertedValue;
   }

	/**
	 * Retrieve y value from trend curve for given X value
	 * @param x
	 * @param c0
	 * @param c1
	 * @return y value calculated from c0 and c1 equation parameters
	 * @throws Exception
	 */
	BigDecimal getYfromX(BigDecimal x, BigDecimal c0, BigDecimal c1, String trendMethod) throws Exception {

        BigDecimal y = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {

        	// The curve equation is evaluated in the database from x, the two coefficients and the
        	// method. NVL turns a null result into -1, which addPoint then filters out.
        	String sql = "SELECT NVL(EcDp_Well_Test_Curve.getYfromX(?,?,?,?),-1) as y_value from dual";

            pst = conn.prepareStatement(sql);
            pst.setBigDecimal(1, x);
            pst.setBigDecimal(2, c0);
            pst.setBigDecimal(3, c1);
            pst.setString(4, trendMethod);

            if(log.isDebugEnabled()) log.debug("About to execute the following query: "+ sql +" replacing ? with ["+ x +"] and ["+ c0 +"] and ["+ c1 +"] and ["+ trendMethod +"]");

            rs = pst.executeQuery();

            while (rs.next()){
                y = (rs.getBigDecimal("y_value")==null)?BigDecimal.ZERO:rs.getBigDecimal("y_value");
            }

            rs.close();
            pst.close();

        }  finally {
           ConnectionFactory.cleanUp(null, pst, rs);
       }

        return y;
    }

	public static String getGraphTitle(String object_id, String cur_date, String from_date, String to_date) {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String wellname = "";
		String trend_segment_min_date = "";
		String trend_segment_max_date = "";
		String min_date = null;
		String max_date = null;
		String min_date_2 = null;
		String max_date_2 = null;
		
		try {

			conn = ConnectionFactory.getConnection();

            //Get Element Name from object_id
			pst = conn.prepareStatement("select EcDp_objects.getObjName(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) as well_name from dual");
			pst.setString(1, object_id);
			pst.setString(2, cur_date);

			rs = pst.executeQuery();

			// A missing name becomes an empty string so the title still formats.
			if (rs.next()) {
				wellname = rs.getString("well_name");
				wellname = (wellname == null) ? "" : wellname;
			}

			ConnectionFactory.cleanUp(null, pst, rs);

			//Get Min Date from ptst_result.daytime
            pst = conn
                        .prepareStatement("SELECT TO_CHAR(MAX(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as min_daytime" +
                                          " from pwel_result, ptst_result" +
                                          " WHERE pwel_result.result_no = ptst_result.result_no" +
                                          " AND pwel_result.OBJECT_ID = ?" +
                                          " AND pwel_result.trend_analysis_ind = 'Y'" +
                                          " AND pwel_result.TREND_RESET_IND = 'Y'" +
                                          " AND ptst_result.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");
			// Segment start: the latest analysed result at or before cur_date that also resets the
			// trend. When null, the earliest analysed result between from_date and cur_date is
			// used below.
			pst.setString(1, object_id);
			pst.setString(2, cur_date);

			rs = pst.executeQuery();

			if (rs.next()) {
				min_date = rs.getString("min_daytime");
				log.debug("Min date : " + min_date);
			}

			ConnectionFactory.cleanUp(null, pst, rs);

            // Get Min Date 2
            pst = conn
                        .prepareStatement("SELECT TO_CHAR(MIN(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as min_daytime_2" +
                                          " from pwel_result, ptst_result" +
                                          " WHERE pwel_result.result_no = ptst_result.result_no" +
                                          " AND pwel_result.OBJECT_ID = ?" +
                                          " AND pwel_result.trend_analysis_ind = 'Y'" +
                                          " AND ptst_result.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') AND ptst_result.DAYTIME >= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");
			pst.setString(1, object_id);
			pst.setString(2, cur_date);
			pst.setString(3, from_date);
            rs = pst.executeQuery();

			if (rs.next()) {
				min_date_2 = rs.getString("min_daytime_2");
                log.debug("Min date 2 : " + min_date_2);
			}

			ConnectionFactory.cleanUp(null, pst, rs);

			//Get Max Date from ptst_result.daytime
            pst = conn
                        .prepareStatement("SELECT TO_CHAR(MAX(ptst_result.daytime), 'YYYY-MM-DD\"T\"HH24:MI:SS') as max_daytime" +
                                          " from pwel_result, ptst_result" +
                                          " WHERE pwel_result.result_no = ptst_result.result_no" +
                                          " AND pwel_result.OBJECT_ID = ?" +
                                          " AND pwel_result.trend_analysis_ind = 'Y'" +
                                          " AND ptst_result.DAYTIME <" +
                                          "(SELECT MIN(ptst_result.DAYTIME)" +
                                          " from pwel_result, ptst_result" +
                                          " WHERE pwel_result.result_no = ptst_result.result_no" +
                                          " AND pwel_result.OBJECT_ID = ?" +
                                          " AND pwel_result.trend_analysis_ind = 'Y'" +
                                          " AND pwel_result.TREND_RESET_IND = 'Y'" +
                                          " AND ptst_result.DAYTIME > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
                                          ")");
			// Segment end: the latest analysed result before the next reset after cur_date.
			// object_id is bound twice because the subquery repeats the object filter.
			pst.setString(1, object_id);
            pst.setString(2, object_id);
            pst.setString(3, cur_date);

			rs = pst.executeQuery();

			if (rs.next()) {

				max_date = rs.getString("max_daytime");
				log.debug("Max date : " + max_date);
			}
			ConnectionFactory.cleanUp(null, pst, rs);

            // Get Max Date 2
            pst = conn
                        .prepareStatement("SELECT TO_CHAR(MAX(ptst_result.DAYTIME), 'YYYY-MM-DD\"T\"HH24:MI:SS') as max_daytime_2" +
                                          " from pwel_result, ptst_result" +
                                          " WHERE pwel_result.result_no = ptst_result.result_no" +
                                          " AND pwel_result.OBJECT_ID = ?" +
                                          " AND pwel_result.trend_analysis_ind = 'Y'" +
                                          " AND ptst_result.daytime >= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
                                          " AND ptst_result.DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')");
			// Fallback end: the latest analysed result between cur_date and to_date, used when no
			// later reset exists.
			pst.setString(1, object_id);
			pst.setString(2, cur_date);
			pst.setString(3, to_date);
            rs = pst.executeQuery();

            if (rs.next()) {
                    max_date_2 = rs.getString("max_daytime_2");
                    log.debug("Max date 2 : " + max_date_2);
            }

			ConnectionFactory.cleanUp(null, pst, rs);


            // A reset date takes priority over the window-based fallback for each end of the
            // segment.
            if (min_date == null) {
                trend_segment_min_date = min_date_2;
            } else {
                trend_segment_min_date = min_date;
            }

            if (max_date == null) {
                trend_segment_max_date = max_date_2;
            } else {
                trend_segment_max_date = max_date;
            }

			log.debug("Trend Segment Min Date : " + trend_segment_min_date);
			log.debug("Trend Segment Max Date : " + trend_segment_max_date);

			ConnectionFactory.cleanUp(null, pst, rs);


			TextResourceHelper trh = new TextResourceHelper();
			// $1$, $2$ and $3$ are placeholders that doTranslation fills from params in order:
			// well name, segment start, segment end.
			String title = "Well Test Trend Curve for well <b>$1$</b>,";
			Object[] params = {wellname, trend_segment_min_date, trend_segment_max_date};
			title += "<br/> For trend segment from $2$ ";

			// The end clause is left out only when both the reset-based and the fallback end dates
			// are null.
			if (trend_segment_max_date != null) {
				title += "to $3$.";
			}

			params = new Object[]{wellname, trend_segment_min_date, trend_segment_max_date};
			return trh.doTranslation(title, params);

		} catch (Exception ex) {
			log.error("Exception while running getGraphTitle: \n" + ex.getMessage());
		} finally {
			ConnectionFactory.cleanUp(conn, pst, rs);
        }
		// Reached only after an exception, so callers get an empty title instead of an error.
		return "";

    }

}
