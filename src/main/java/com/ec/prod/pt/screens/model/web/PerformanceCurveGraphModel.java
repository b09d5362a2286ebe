package com.ec.prod.pt.screens.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PerformanceCurveGraphModel extends AbstractWebModel
	implements DocumentModel{
	static Logger log = Logger.getLogger(PerformanceCurveGraphModel.class.getName());
	static Logger slog = Logger.getLogger(PerformanceCurveGraphModel.class.getName());

	/**
	 * Keyed by Integer curve id. loadCurveData adds to it, and buildCurveXML empties it after use,
	 * so each load for another performance curve starts from an empty map.
	 */
	private HashMap curves=new HashMap(); //HashMap of CurveData -object

	private Connection conn=null;

	/**
	 * One curve row with its formula coefficients, its third-axis value z and the measured points,
	 * converted to screen units.
	 */
	private class CurveData{
		public int    curve_id=0;
		public double z=0.0;
		public double c3=0.0;
		public double c2=0.0;
		public double c1=0.0;
		public double c0=0.0;
		public String formula_type="";
		public ArrayList xy_values=new ArrayList(); //ArrayList of XYValue -object
	}

	private class XYValue{
		public double x;
		public double y;
	}

	public String toXml() throws ViewEventException{
		String xml=null;
		try{
			xml= XMLFormatHelper.toXml(this.toDocument());
		}catch (IOException e){
			throw new ViewEventException("Error parsing document",e);
		}
		return xml;
	}

	/**
	 * Each configured arg is resolved against the current view event and stored under its
	 * lowercased name. Both "curve_id" and "phase" must be present. A missing one fails on
	 * toString, and that failure is rethrown as a ViewEventException like any other error here.
	 */
	public Document toDocument ()throws ViewEventException{
		XMLResolveArgs xmlResolveArgs=new XMLResolveArgs();
		HashMap args=new HashMap();
		try{
				boolean isDebug=log.isDebugEnabled();
				for(Iterator i= getConfiguration().selectNodes("arg").iterator(); i.hasNext();){
					Element arg=(Element)i.next();
					// Lowercasing lets the lookups below use fixed lowercase keys whatever case
					// the configuration uses.
					String name=arg.attributeValue("name").toLowerCase();
					Object value=xmlResolveArgs.resolveArgumentValue(arg,getViewEvent());
					args.put(name,value);

					if (isDebug)log.debug("Found arg '"+name+"'='"+value+"'. type is "+value.getClass().getName());
				}

				int masterCurveId = Integer.parseInt(args.get("curve_id").toString());
				String phase = args.get("phase").toString();

				conn=ConnectionFactory.getConnection();
				// Returns 0 when the master curve id has no row, and the queries that follow then
				// find no data for it.
				int perfCurveId = this.getPerformanceCurveId(masterCurveId);
				String wellType = this.getWellType(perfCurveId);

				if (isDebug) log.debug("Ready to start building data, curveId="+masterCurveId+", perfCurveId="+perfCurveId+", phase="+phase+", well type="+wellType);
				  // Create the xml document
					Document xmlDoc =  DocumentHelper.createDocument();

					// Create element (root-element), add it to document and return it
					Element dataNode=xmlDoc.addElement("data");

				// Points from master curve
					this.buildPointsXML(perfCurveId, masterCurveId, dataNode);

				// Curve
					this.buildCurveXML(perfCurveId, dataNode, "curves", null);
				// Previous curve
				if (is2DCurve(perfCurveId)) {
					// Gives -1 when the database function returns null or no row comes back. That
					// value suppresses the grey previous-curve block.
					int prevPerfCurveId = getPreviousPerfCurveId(perfCurveId, phase);
					if (prevPerfCurveId != -1) {
				    this.buildCurveXML(prevPerfCurveId, dataNode, "prev_curve", "#999999");
					}
				}
				
				if (log.isDebugEnabled()) log.debug("Result xml built by model:\r\n"+XMLFormatHelper.toXml(xmlDoc));
				return xmlDoc;
		}catch (Exception e) {
			log.error("Got an exception: "+e.getMessage(),e);
			throw new ViewEventException(e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			ConnectionFactory.cleanUp(conn, null, null);
		}
	}

	/**
	 * Loads every curve of the performance curve but draws only the master curve's raw points. The
	 * class block gets graphlines="false", so these points are shown without connecting lines. The
	 * curves map is left filled, and the next loadCurveData replaces entries with the same ids.
	 */
	private void buildPointsXML(int perfCurveId, int masterCurveId, Element dataNode) {
		this.loadCurveData(perfCurveId);

		Element classBlock = this.buildClassInfo(perfCurveId, null);
		classBlock.addAttribute("graphlines","false");
		dataNode.add(classBlock);
		// First add the corresponding points
		this.addPointSeries(dataNode,"points",masterCurveId);

	}
	
	/**
	 * Draws sampled lines for every loaded curve under the series name given as name, for example
	 * "curves" or "prev_curve". A non-null color is passed on as graphlinecolor for x and y.
	 */
	private void buildCurveXML(int perfCurveId, Element dataNode, String name, String color) throws Exception {

		this.loadCurveData(perfCurveId);

		Element classBlock = this.buildClassInfo(perfCurveId, color);

		// graphshape="false" draws these series as lines without point markers, the opposite of
		// the block from buildPointsXML.
		classBlock.addAttribute("graphshape","false");
		// Overwrites the "points" name that buildClassInfo sets, so the series objects added below
		// match this block by name.
		classBlock.addAttribute("name",name);

		dataNode.add(classBlock);
		// Now add the points for the curves
		Iterator cit=this.curves.keySet().iterator();
		while (cit.hasNext()) {
			int curveId=((Integer)cit.next()).intValue();
			this.addCurveSeries(dataNode,name,curveId);
		}
		this.curves.clear(); // Clear to force a reload
	}

	/**
	 * Returns a class info block for the plug-in. The details are used for
	 * axis title, data series names etc.
	 */
	Element buildClassInfo(int perfCurveId, String color){
		if (log.isDebugEnabled()) log.debug("Reading class info for performance curve with id="+perfCurveId);
		String xlabel="";
		String xaxislabel="";
		String xserieslabel="";
		String ylabel="";
		String xunit="";
		String yunit="";
		String daytime="";
		String object_id="";
		TextResourceHelper trh=new TextResourceHelper();
		PreparedStatement pst=null;
		PreparedStatement pst1=null;
		ResultSet rs=null;
		ResultSet rs1=null;

		try{
			// The x axis values
			String sql="select to_char(pc.daytime,'yyyy-mm-dd') as daytime,cp.axis_label as label,ecdp_unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(cp.axis_unit)) as unit, pc.curve_object_id as object_id " +
					   "from curve_column_parameter cp,performance_curve pc " +
					   "where cp.axis_parameter(+)=pc.curve_parameter_code " +
					   "and cp.class_name = pc.class_name and pc.perf_curve_id=?";
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);
			rs=pst.executeQuery();
			if (rs.next()){
				daytime=rs.getString("daytime");
				xlabel=rs.getString("label");
				xunit=rs.getString("unit");
				object_id=rs.getString("object_id");
				// The dated series label is only built when the performance curve has a daytime.
				// Otherwise the x series and axis labels stay empty.
				if (daytime!=null){
					Object[] params={xlabel,daytime};
					String label="$1$ - Valid from $2$ ";
					xaxislabel=xlabel;
					xserieslabel=trh.doTranslation(label,params);
				}
				String unitLabel=trh.doTranslation(xunit);
				// A null translation keeps the untranslated unit.
				if (unitLabel!=null)xunit=unitLabel;
			}else{
				log.warn("Unable to load x label and UOM info for performance curve with id="+perfCurveId);
			}
			rs.close();
			pst.close();
			
			//If unit is empty in curve_column_parameter, get choke uom from the well, as for standard curves
			if(xunit==null){
				sql="select ecdp_unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(CHOKE_UOM)) as unit from ov_well where object_id = ? and daytime=(select max(daytime) from ov_well where object_id= ?)";
				pst1=conn.prepareStatement(sql);
				pst1.setString(1,object_id);
				pst1.setString(2,object_id);
				rs1=pst1.executeQuery();
				if (rs1.next()){
					xunit=rs1.getString("unit");	
				}
				rs1.close();
				pst1.close();
			}

			// The y axis values

			sql="select cp.axis_label as label,ecdp_unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(cp.axis_unit)) as unit " +
				"from curve_column_parameter cp " +
				"where cp.axis_parameter = DECODE(    (SELECT MIN(phase) FROM CURVE WHERE PERF_CURVE_ID=?) ,   EcDp_Phase.OIL,'STD_OIL_RATE' ,   EcDp_Phase.GAS,'STD_GAS_RATE' ,   EcDp_Phase.WATER,'WATER_RATE' ,   EcDp_Phase.LIQUID,'STD_LIQ_RATE' ,   NULL)";
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);

			rs=pst.executeQuery();
			if (rs.next()){
				ylabel=rs.getString("label");
				yunit=rs.getString("unit");
				String unitLabel=trh.doTranslation(yunit);
				if (unitLabel!=null)yunit=unitLabel;
			}else{
				log.warn("Unable to load y axis label and UOM info for performance curve with id="+perfCurveId);
			}
			rs.close();
			pst.close();

		}catch (Exception ex ) {
			// Log and continue with the labels loaded so far
			log.warn("Unable to load label and UOM info for performance curve with id="+perfCurveId);
		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
			ConnectionFactory.cleanUp(pst1,rs1);
		}

		Element classElement=DocumentHelper.createElement("class");
		classElement.addAttribute("name","points");
		if (color != null) {
			this.addProperty(classElement,"x",xunit,xserieslabel,xaxislabel,color);
			this.addProperty(classElement,"y",yunit,ylabel,ylabel,color);
		} else {
			this.addProperty(classElement,"x",xunit,xserieslabel,xaxislabel);
			this.addProperty(classElement,"y",yunit,ylabel,ylabel);
		}
		// The z property carries each point's third-axis value. It is marked for the other axis
		// and labelled "-".
		this.addProperty(classElement,"z","","","").addAttribute("graphotheraxis","true").addAttribute("graphlabel","-");
		return classElement;
	}

	/**
	 * Adds a NUMBER property with the unit and labels and returns it, so callers can chain further
	 * attributes.
	 */
	private Element addProperty(Element classElement, String name, String dataUnit, String serieslabel, String axisLabel) {
		Element propertyElement = classElement.addElement("property");
		propertyElement.addAttribute("name",name);
		propertyElement.addAttribute("datatype","NUMBER");
		propertyElement.addAttribute("dataunit",dataUnit);
		propertyElement.addAttribute("serieslabel",serieslabel);
		propertyElement.addAttribute("axislabel",axisLabel);
		return propertyElement;
	}

	private Element addProperty(Element classElement, String name, String dataUnit, String serieslabel, String axisLabel, String color) {
		Element propertyElement = this.addProperty(classElement,name,dataUnit,serieslabel,axisLabel);
		propertyElement.addAttribute("graphlinecolor",color);
		return propertyElement;
	}

	/**
	 * Returns null for an id that is not in the curves map.
	 */
	CurveData getCurveData(int curveId){
		return (CurveData)this.curves.get(new Integer(curveId));
	}

	/**
	 * Fills the curves map for one performance curve in four steps. It reads the x units, then the
	 * y units (database unit and screen unit), then one CurveData per curve row, then each curve's
	 * points converted from the database unit to the screen unit. The unit queries must run first
	 * because their results are bound into the point query.
	 */
	void loadCurveData(int perfCurveId){
		String xlabel="";
		String ylabel="";
		String xdbunit="";
		String xscreenunit="";
		String ydbunit="";
		String yscreenunit="";
		if (log.isDebugEnabled()) log.debug("Reading data for all curves on performance curve with id="+perfCurveId);
		new TextResourceHelper();

		PreparedStatement pst=null;
		ResultSet rs=null;
		try{
			// The x axis values
			String sql="select cp.axis_label as label,EcDp_Unit.GetUnitFromLogical(cp.axis_unit) as dbunit ,EcDp_Unit.GetViewUnitFromLogical(cp.axis_unit) as screenunit " +
					   "from curve_column_parameter cp,performance_curve pc " +
					   "where cp.axis_parameter(+)=pc.curve_parameter_code " +
					   "and cp.class_name = pc.class_name and pc.perf_curve_id=?";
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);

			if (log.isDebugEnabled()) log.debug("Executing query: "+sql+" replacing ? with ["+perfCurveId+"]");
			rs=pst.executeQuery();
			if (rs.next()){
				xdbunit=rs.getString("dbunit");
				xscreenunit=rs.getString("screenunit");
			}else{
				log.warn("Unable to load x label and UOM info for performance curve with id="+perfCurveId);
			}
			rs.close();
			pst.close();

			// The y axis values
			sql="select cp.axis_label as label,Ecdp_Unit.GetUnitFromLogical(cp.axis_unit) as dbunit, EcDp_Unit.GetViewUnitFromLogical(cp.axis_unit) as screenunit " +
				"from curve_column_parameter cp " +
				"where cp.axis_parameter = DECODE(    (SELECT MIN(phase) FROM CURVE WHERE PERF_CURVE_ID=?) ,   EcDp_Phase.OIL,'STD_OIL_RATE' ,   EcDp_Phase.GAS,'STD_GAS_RATE' ,   EcDp_Phase.WATER,'WATER_RATE' ,   EcDp_Phase.LIQUID,'STD_LIQ_RATE' ,   NULL)";
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);

			if (log.isDebugEnabled()) log.debug("Executing query: "+sql+" replacing ? with ["+perfCurveId+"]");
			rs=pst.executeQuery();
			if (rs.next()){
				ydbunit=rs.getString("dbunit");
				yscreenunit=rs.getString("screenunit");
			}else{
				log.warn("Unable to load y axis label and UOM info for performance curve with id="+perfCurveId);
			}
			rs.close();
			pst.close();

			// Next, load the formulas for all the curves
			sql="select c.curve_id,c.formula_type,c.z_value,c.c0,c.c1,c.c2, c.c3 from curve c where c.perf_curve_id=? order by z_value";
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);

			if (log.isDebugEnabled()) log.debug("Executing query: "+sql+" replacing ? with ["+perfCurveId+"]");
			rs=pst.executeQuery();
			// Load data for all curves
			while (rs.next()){
				CurveData res=new CurveData();
				res.curve_id=rs.getInt("curve_id");
				res.formula_type=rs.getString("formula_type");
				res.z=rs.getDouble("z_value");
				res.c0=rs.getDouble("c0");
				res.c1=rs.getDouble("c1");
				res.c2=rs.getDouble("c2");
				res.c3=rs.getDouble("c3");
				this.curves.put(new Integer(res.curve_id),res);
				if (log.isDebugEnabled()) log.debug("Added curve with id="+res.curve_id);
			}
			rs.close();
			pst.close();

			// Now load the points for all curves
			Iterator cit=this.curves.values().iterator();
			while(cit.hasNext()){
				CurveData res=(CurveData)cit.next();
				// When the x conversion yields null, the raw x_value is kept. A y value with no
				// conversion is read through getDouble, which gives 0 for SQL NULL.
				sql="select NVL(ecdp_unit.convertValue(x_value,?,?),x_value) as x_value, ecdp_unit.convertValue(y_value,?,?) as y_value " +
					"from curve_point where curve_id=?";
				pst=conn.prepareStatement(sql);
				pst.setString(1,xdbunit);
				pst.setString(2,xscreenunit);
				pst.setString(3,ydbunit);
				pst.setString(4,yscreenunit);
				pst.setInt(5,res.curve_id);
				rs=pst.executeQuery();
				while (rs.next()){
					XYValue p=new XYValue();
					p.x=rs.getDouble("x_value");
					p.y=rs.getDouble("y_value");
					res.xy_values.add(p);
				}
				rs.close();
				pst.close();
			}
		}catch (Exception ex ) {
			// Log and continue with the curves loaded so far
			log.warn("Failed to load curve data",ex);
		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
		}
	}

	/**
	 * Points with a negative x or y are dropped. This also removes every -1 that getYfromX returns
	 * when the database has no y for an x.
	 */
	void addPoint(Element dataDoc, String objectName, double x, double y, double z){
		if (x<0.0 || y<0.0){
			if (log.isDebugEnabled()) log.debug("Ignoring data point (" + x +" "+ y +" "+ z +")");
			return;	//don't add invalid points
		}
		if (log.isDebugEnabled()){
			 log.debug("Adding a new data point (" + x +" "+ y +" "+ z +")");
		 }
		Element objectElement=dataDoc.addElement("object");
		objectElement.addAttribute("name",objectName);
		objectElement.addElement("property").addAttribute("name","x").addAttribute("datavalue",Double.toString(x));
		objectElement.addElement("property").addAttribute("name","y").addAttribute("datavalue",Double.toString(y));
		objectElement.addElement("property").addAttribute("name","z").addAttribute("datavalue",Double.toString(z));
	}

	/**
	 * Emits every measured point of one curve unchanged, all tagged with the curve's z value.
	 */
	void addPointSeries(Element dataDoc,String objectName,int curveId){
		if (log.isDebugEnabled()) log.debug("Adding point series for curve with id="+curveId);
		CurveData cp=this.getCurveData(curveId);
		for (int i=0;i<cp.xy_values.size();i++){
			XYValue xy=(XYValue)cp.xy_values.get(i);
			this.addPoint(dataDoc,objectName,xy.x,xy.y,cp.z);
		}
	}

	/**
	 * Finds how far along x to draw the line, normally the x where y reaches zero, and then
	 * samples the curve from 0 to that xmax. Unknown formula types are logged and produce no
	 * series.
	 */
	void addCurveSeries(Element dataDoc,String objectName,int curveId) throws Exception{
		if (log.isDebugEnabled()) log.debug("Adding curve series for curve with id="+curveId);
		CurveData cp=this.getCurveData(curveId);
		double xmax=Double.NaN;
		XYValue xMaxPoint = this.getMaxXPoint(cp);
		double pointXMax = xMaxPoint==null?Double.NaN:xMaxPoint.x;
		if (cp.formula_type.equalsIgnoreCase("CURVE_POINT")){
			//For curve point, just use extrapolation based on the two last points for the max limit for x
			XYValue p1=this.getSecondHighestXPoint(cp, pointXMax);
			XYValue p2=xMaxPoint;
			if (p1!=null && p2 != null){
				double dx=p2.x-p1.x;
				double dy=p2.y-p1.y;
				if ((dy>0 || dy<0) && (dx<0 || dx>0)){
					xmax=p2.x-((p2.y*dx)/dy);
				}
			}
			if (log.isDebugEnabled()) log.debug("CURVE_POINTS formula type, using extrapolation => xmax="+xmax);
		} else if (cp.formula_type.equalsIgnoreCase("LINEAR") || 
				   cp.formula_type.equalsIgnoreCase("POLYNOM_2") ||
				   cp.formula_type.equalsIgnoreCase("POLYNOM_3")){
			if (cp.c3==0){
				if (cp.c2==0){
					if (cp.c1==0){
						// Constant function, use highest sampled value for x
						xmax=pointXMax;
						if (log.isDebugEnabled()) log.debug("Constant, using highest sample => xmax="+xmax);
					}else{
						// Root of c1*x+c0. For example, c0=100 and c1=-2 give xmax=50.
						xmax=(-cp.c0/cp.c1);
						if (log.isDebugEnabled()) log.debug("Linear with c1="+cp.c1+" and c0="+cp.c0+" => xmax="+xmax);
					}
				}else{
					// Use the 2nd degree polynomial to solve for x when y=0
					// b=(c1/c2) and c=(c0/c2) yields f(x)= x^2+bx+c the solutions are:
					double b=(cp.c1/cp.c2);
					// Dividing by c2 normalises the polynomial to x^2+bx+c, whose roots are
					// (-b±sqrt(b^2-4c))/2, with s1<=s2.
					double c=(cp.c0/cp.c2);
					double sqr=b*b-4*c;
					if (sqr<0){
						xmax=pointXMax;
						if (log.isDebugEnabled()) log.debug("Full 2nd degree polynomial with complex solution, c2="+cp.c2+" c1="+cp.c1+" c0="+cp.c0+" "+
							" =>  a=1 b="+b+" c="+c+" sqr="+sqr+"  =>  xmax="+xmax);
					}else{
						double s1=(-b-Math.sqrt(sqr))/2;
						double s2=(-b+Math.sqrt(sqr))/2;

						// Picks the first root at or beyond the highest measured x. For example,
						// c2=1, c1=-10 and c0=16 give b=-10, c=16, sqr=36, s1=2 and s2=8. With
						// pointXMax=5 the result is xmax=8.
						if (pointXMax<=s1){
							xmax=s1;
						}else if (pointXMax<=s2){
							xmax=s2;
						}else {
							// Max point is already on or past the zero parabole of the crossection, use last point
							xmax=pointXMax;
						}
						if (log.isDebugEnabled()) log.debug("Full 2nd degree polynomial, c2="+cp.c2+" c1="+cp.c1+" c0="+cp.c0+" "+
							" =>  a=1 b="+b+" c="+c+" sqr="+sqr+"  =>  s1="+s1+" s2="+s2+"  =>  xmax="+xmax);
					}
				}
			}
			else{
				// Third degree polynomials are not solved, use the highest sampled x
				xmax=pointXMax;
			}
		} else if (cp.formula_type.equalsIgnoreCase("INV_POLYNOM_2")){
			// For a 2nd degree polynom with negative c2-coefficient we find the max y, and it's x
			// For other cases we use c0
			xmax=cp.c0;
			// Here x is a parabola in y, x=c2*y^2+c1*y+c0. When c2 is negative, its vertex
			// y=-c1/(2*c2) gives the largest x. For example, c2=-1, c1=4 and c0=10 give y=2 and
			// x=14, which is above c0, so xmax=14.
			if (cp.c2<0){
				double yminmax=-cp.c1/(2*cp.c2);
				double xminmax=cp.c2*yminmax*yminmax+cp.c1*yminmax+cp.c0;
				if (yminmax>0 && xminmax>cp.c0){
					xmax=xminmax;
					if (log.isDebugEnabled()) log.debug("INV_POLYNOM_2 formula type, using xminmax => xmax="+xmax);
				}
			}
			if (xmax==cp.c0)if (log.isDebugEnabled()) log.debug("INV_POLYNOM_2 formula type, using c0 => xmax="+xmax);
		} else{
			log.warn("Unknown formula type '"+cp.formula_type+"'.");
			return;
		}
		// The line is never drawn shorter than the measured points. Any NaN or smaller xmax is
		// raised to the highest measured x. That is still NaN when the curve has no points, and
		// the next check then ends the method.
		if (Double.isNaN(xmax) || xmax < pointXMax) {
			log.debug("Invalid xmax, giving a final try for max x from points");
			xmax = pointXMax;
		}
		if (Double.isNaN(xmax) || xmax <= 0){
			log.info("Still have invalid xmax, not drawing graph");
			return;
		}
		// Produce 50 points for the line, always draw max too
		for (double x=0;x<xmax;x+=xmax/50){
			double y=this.getYfromX(curveId,x);
			this.addPoint(dataDoc,objectName,x,y,cp.z);
		}
		// Add the point for xmax
		this.addPoint(dataDoc,objectName,xmax,this.getYfromX(curveId,xmax),cp.z);
	}

	/**
	 * Returns the first point holding the largest x, or null when the curve has no points.
	 */
	XYValue getMaxXPoint(CurveData cp){
		double maxx=Double.NaN;
		XYValue ret=null;
		for (int i=0;i<cp.xy_values.size();i++){
			XYValue xy=(XYValue)cp.xy_values.get(i);
			if (Double.isNaN(maxx) || xy.x>maxx){
				maxx=xy.x;
				ret=xy;
			}
		}
		return ret;
	}

	/**
	 * Returns the point with the largest x strictly below maxx, so points sharing the maximum x
	 * are skipped. When maxx is NaN, no comparison succeeds and the result is null.
	 */
	XYValue getSecondHighestXPoint(CurveData cp, double maxx){
		double secondmaxx=Double.NaN;
		XYValue ret=null;
		for (int i=0;i<cp.xy_values.size();i++){
			XYValue xy=(XYValue)cp.xy_values.get(i);
			if (Double.isNaN(secondmaxx) || xy.x>secondmaxx){
				if (xy.x<maxx){
					secondmaxx=xy.x;
					ret=xy;
				}
			}
		}
		return ret;
	}

	/**
	 * Evaluates the curve in the database for one x. NVL turns a null result into -1, which
	 * addPoint then discards. NaN is returned only if no row comes back.
	 */
	double getYfromX(int curveId,double x) throws Exception{
		double y=Double.NaN;
		PreparedStatement pst=null;
		ResultSet rs=null;
		try{
			String sql="SELECT NVL(EcDp_Curve.getYfromXGraph(?,?),-1) from dual";

			pst=conn.prepareStatement(sql);
			pst.setInt(1,curveId);
			pst.setDouble(2,x);

			rs=pst.executeQuery();
			while (rs.next()){
				y=rs.getDouble(1);
			}
			rs.close();
			pst.close();
		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
		}
		return y;
	}

	int getPerformanceCurveId(int masterCurveId) throws Exception{
		PreparedStatement pst=null;
		ResultSet rs=null;
		try{
			pst=conn.prepareStatement("SELECT perf_curve_id FROM curve WHERE curve_id=?");
			pst.setInt(1,masterCurveId);
			rs=pst.executeQuery();
			if (!rs.next())return 0;
			return rs.getInt(1);
		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
		}
	}
	
	
	/**
	 * Asks the database for the performance curve before this one for the given phase. The result
	 * is -1 when there is none.
	 */
	int getPreviousPerfCurveId(int perfCurveId, String phase) throws Exception{
		PreparedStatement pst=null;
		ResultSet rs=null;
		int returnValue=-1;
		String sql="SELECT NVL(EcDp_Curve.getPreviousPerfCurve(?,?),-1) from dual";
		try{
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);
			pst.setString(2,phase);
			rs=pst.executeQuery();
			if (rs.next()){
				returnValue = rs.getInt(1);
			}
		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
			
		}
		log.debug("Sql "+sql+" ? --> " + perfCurveId+phase + " returned: "+returnValue);
		return returnValue;
		
	}
	

	/**
	 * True only when the performance curve has exactly one curve row. Zero or several rows give
	 * false.
	 */
	boolean is2DCurve(int perfCurveId) throws Exception{
		PreparedStatement pst=null;
		ResultSet rs=null;
		boolean result= false;
		int intresult=0;
		String sql = "SELECT count(*) FROM curve WHERE perf_curve_id=? ";
		try{
			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);
			rs=pst.executeQuery();
			if (rs.next()){
				intresult = rs.getInt(1);

				if (intresult == 1){
				  result = true;
				}
			}

		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
			
		}
		log.debug("Sql "+sql+" ? --> " + perfCurveId + " returned: "+intresult+" --> method returing " +result);
		return result;
	}
	
	/**
	 * Returns the well type of the curve's object at the performance curve's daytime, or "" when
	 * there is no row or the value is null.
	 */
	String getWellType(int perfCurveId) throws Exception{
		PreparedStatement pst=null;
		ResultSet rs=null;
		try{
			String sql ="select ec_well_version.well_type ("+
			"       curve_object_id, "+
			"       daytime "+

			") from performance_curve where perf_curve_id=?";

			pst=conn.prepareStatement(sql);
			pst.setInt(1,perfCurveId);

			log.debug("About to execute the following query "+sql+ "with perf_curve_id ["+perfCurveId+"]");
			rs=pst.executeQuery();
			if (rs.next()){
				String ret = rs.getString(1);

				return ret==null?"":ret;
			}

				return "";

		}finally{
			ConnectionFactory.cleanUp(null,pst,rs);
		}

	}

	/**
	 * @return	The subtitle text for the PerformanceCurve graph.
	 **/
	public static String getGraphSubtitle(String curveId) {

		Connection conn=null;
		PreparedStatement pst=null;
		ResultSet rs=null;
		String zlabel = "";
		String zunit = "";
		String pic = "";
		int perfCurveId = 0;
		String phase = "";

		try {

			conn = ConnectionFactory.getConnection();

			pst = conn.prepareStatement("select cp.axis_label as label" +
					", ecdp_unit.GetUnitLabel(EcDp_Unit.GetViewUnitFromLogical(cp.axis_unit)) as unit " +
					"from curve_column_parameter cp,performance_curve pc,curve c " +
					"where pc.perf_curve_id=c.perf_curve_id " +
					"and cp.axis_parameter(+)=pc.plane_intersect_code and c.curve_id=?");
			// The curve id is bound as a string and the database converts it. The outer join means
			// a row still comes back when no column parameter matches, and the null label and unit
			// then become "".
			pst.setString(1, curveId);
			rs = pst.executeQuery();
			if (rs.next()) {
				zlabel = (rs.getString(1)!=null)?rs.getString(1):"";
				zunit = (rs.getString(2)!=null)?rs.getString(2):"";
			}
			ConnectionFactory.cleanUp(null, pst, rs);
			pst = conn.prepareStatement("select perf_curve_id,phase from curve where curve_id = ?");
			pst.setString(1, curveId);
			rs = pst.executeQuery();
			if (rs.next()) {
				perfCurveId=rs.getInt(1);
				phase = rs.getString(2);
			}
			ConnectionFactory.cleanUp(null, pst, rs);
			log.debug("DEV perfCurveId " +perfCurveId);
			
			pst = conn.prepareStatement("select plane_intersect_code from performance_curve where perf_curve_id = ?");
			pst.setInt(1, perfCurveId);			
			rs = pst.executeQuery();
			if (rs.next()) {
				pic = rs.getString(1);
			}
			
			
			String title = "";
			if (pic != null && !pic.equals("NONE")) { //If plane_intersect_param is set, we have a third parameter for choke or liftcurves
				pst = conn.prepareStatement("select nvl(EcDp_Curve.getPreviousPerfCurve(?,?),-1) from dual");
				pst.setInt(1, perfCurveId);
				pst.setString(2, phase);

				TextResourceHelper trh=new TextResourceHelper();
				String unitLabel=trh.doTranslation(zunit);
				if (unitLabel!=null)zunit=unitLabel;
				// The unit in brackets is only appended when it is non-empty, so a missing unit
				// leaves only the label.
				String zlabelAndUom = zlabel + ((zunit.equals("")?"":" [" + zunit+"]"));
				Object[] params={zlabelAndUom};
				title = trh.doTranslation("Third axis parameter is $1$",params);
			}

			return title;


		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			return "";
		} finally {
			// Closes the connection and the last statement and result set, on every exit path.
			ConnectionFactory.cleanUp(conn, pst, rs);
		}

	}
	
}
