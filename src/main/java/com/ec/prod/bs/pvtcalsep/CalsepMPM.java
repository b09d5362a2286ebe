/*
 * Runs one PVT calculation for a result number and stores what it returns. getFlowRates reads
 * stream ids with hydrocarbon masses, and getXMLFluids reads an XML fluid for each stream. The
 * fluids are mass-mixed when there are several, getMPMInput adds the stored setup for the result,
 * and MPMCalculation runs on that input. writeResult then inserts the output into pvtsim_rate,
 * pvtsim_prop and pvtsim_comp, or updates them when the rate row already exists. The user-exit
 * procedure is called next, and only then is the output's error code checked. Readers and
 * callUserExit each open and release their own connection, while the insert and update helpers
 * share the one writeResult opened.
 */
package com.ec.prod.bs.pvtcalsep;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.prod.bs.pvtcalsep.container.CalsepMPMDllException;
import com.ec.prod.bs.pvtcalsep.container.ExportConditions;
import com.ec.prod.bs.pvtcalsep.container.MPMCalculation;
import com.ec.prod.bs.pvtcalsep.container.MPMInput;
import com.ec.prod.bs.pvtcalsep.container.MPMOutput;
import com.ec.prod.bs.pvtcalsep.container.MixCalculation;
import com.ec.prod.bs.pvtcalsep.container.MixInput;
import com.ec.prod.bs.pvtcalsep.container.MultiPhaseMeter;
import com.ec.prod.bs.pvtcalsep.container.Reservoir;
import com.ec.prod.bs.pvtcalsep.container.StandardConditions;
import com.ec.prod.bs.pvtcalsep.container.SurfaceSeparation;
import com.ec.prod.bs.pvtcalsep.container.TestSeparator;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Has no instance fields besides the static logger, so each PVTCalculation call depends only on
 * its arguments and on the rows it reads, and one instance can serve any number of results in
 * turn.
 */
public class CalsepMPM {

	static Logger log = Logger.getLogger(CalsepMPM.class);

	public static final int PVTSIM_PROP_TABLE = 1, PVTSIM_COMP_TABLE = 2;
	
	public CalsepMPM(){
	}
	
	/**
	 * Drives the whole run in a fixed order: read flow rates, read fluids, mix, build input,
	 * calculate, store, call the user exit, then check the error code. daytime must match the
	 * pattern year-month-day, a literal T, then 24-hour time, because every query turns it into a
	 * date with that to_date mask. resultNo must parse as an integer because getFlowRates binds it
	 * with setInt. Any exception from a step stops the later steps; for example, a failed insert
	 * means the user exit is never called.
	 */
	public void PVTCalculation(String objectId, String className, String daytime, String resultNo, String userId) throws Exception{
		// streamIds and hcmasses are filled side by side by getFlowRates, so entry i of one list
		// belongs to the same row as entry i of the other.
		List<String> streamIds = new ArrayList<String>();
		List<Double> hcmasses = new ArrayList<Double>();
        // Starts empty and is replaced in both branches below, either by the mix result or by the
        // single fluid.
        String xmlFluidResult = new String();
        if(log.isInfoEnabled())
			log.info("CalsepMPM.PVTCalculation() called with: objectId=["+objectId+"], className=["+className+"], daytime=["+daytime+"], resultNo=["+resultNo+"], userId=["+userId+"]");        

        //Get xmlFluid information for mixInput
        MixInput mixInput = new MixInput();
        MixCalculation mixCalculation = new MixCalculation();
        // Mass mixing is chosen because the flow rates passed in are the HC_MASS values, not
        // volumes.
        mixInput.setMixType(MixInput.MassMix);

        //set flowrates from ecbp_well_pvtsim_calsep.CalcFluidQualityMix
        this.getFlowRates(resultNo, streamIds, hcmasses);
		// An entry is null wherever HC_MASS was NULL in the row, since getDoubleOrNothing keeps
		// NULL apart from zero.
		mixInput.setFlowRates(hcmasses);

		//set XMLFluids from strm_reference_value
		mixInput.setXMLFluids(this.getXMLFluids(streamIds, daytime));

		if((mixInput.getXMLFluids() == null) || (mixInput.getXMLFluids().size() == 0)) {
				throw new Exception("XMLFluids are not set."); 
		}
			
		// Mixing is used only when two or more fluids came back. With exactly one stream fluid,
		// that XML text goes straight into the MPM input and MixCalculation is never run.
		if(mixInput.getXMLFluids().size() > 1){
			if(log.isInfoEnabled()){
	           	log.info("\n\r---------------\n\r----MixInput---\n\r---------------" + mixInput.toString() +"\n\r---------------");
	        }        	
			//if more than 1 xmlFluid, mix and get result
			xmlFluidResult = mixCalculation.run(mixInput);
		} else {
			xmlFluidResult = mixInput.getXMLFluids().get(0);
		}
	
		if(log.isInfoEnabled()){
			log.info("\n\r---------------\n\r----XmlFluidResult---\n\r---------------" + xmlFluidResult +"\n\r---------------");
        }
		// An empty fluid string ends the run here, before the setup row is read and before
		// anything is written for this result.
		if (xmlFluidResult.length() == 0)
		{
			if (log.isInfoEnabled())
				log.info("MixCalculation for resultNo " + resultNo + " returned an empty String");
			throw new Exception("MixCalculation for resultNo " + resultNo + " returned an empty String"); 
		}
			
		if(log.isDebugEnabled()) 
			log.debug("Ready to run mpmCalculation for resultNo: "+resultNo);

		// Builds the calculator input from the stored setup row for resultNo. It adds the
		// injection-gas composition as of daytime when the setup row names an injection-gas
		// stream.
		MPMInput mpmInput = getMPMInput(xmlFluidResult, objectId, resultNo, daytime);

//	    run calculation
        MPMCalculation mpmCalculation = new MPMCalculation();
        if(log.isInfoEnabled()){
           	log.info("\n\r---------------\n\r----MPMInput---\n\r---------------" + mpmInput.toString() +"\n\r---------------");
        }

        //Call the Calsep method
        MPMOutput mpmOutput = mpmCalculation.run(mpmInput);
		if(log.isInfoEnabled()){
	        log.info("\n\r---------------\n\r---MPMOutput---\n\r---------------" + mpmOutput.toString() +"\n\r---------------");
			log.info(mpmOutput.toString());
        }
        
		//Write ecresults
		this.writeResult(objectId, daytime, resultNo, mpmOutput);
		
		//Call user exit
		this.callUserExit(objectId, daytime, resultNo);
		
		//Chek for error returned by the Calsep method
		if(mpmOutput.getErrorCode() > 0){
			throw new CalsepMPMDllException("Error calling external Calsep method MPMCalculation.Run(): ErrorCode=["+mpmOutput.getErrorCode()+"] ErrorTxt=["+mpmOutput.getErrorText()+"]");

		}
	}

	/**
	 * Appends one stream id and one hydrocarbon mass per row of the CalcFluidQualityMix table
	 * function, in the order the rows come back. It adds to the caller's lists without clearing
	 * them, so the caller must pass empty lists. When no rows come back, both lists stay empty,
	 * and getXMLFluids then throws.
	 */
	private void getFlowRates(String resultNo, List<String> streamIDs, List<Double> hcMasses) throws SQLException, NamingException
 {
		String sql = "select QSTRM_ID, HC_MASS from table(ecbp_well_pvtsim_calsep.CalcFluidQualityMix(?))";
		ResultSet rs = null;
        Connection conn = ConnectionFactory.getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try
		{
			// The string is parsed here; for example "42" is bound as 42, while "42a" throws
			// NumberFormatException before the query runs.
			pstmt.setInt(1, new Integer(resultNo));

			if(log.isDebugEnabled())
				log.debug("Ready to run sql to get flowrates. SQL: "+sql);

			rs = pstmt.executeQuery();
			while (rs.next()){
				streamIDs.add(rs.getString("QSTRM_ID"));
				// A NULL mass is added as null, so the list stays the same length as the id list.
				hcMasses.add(getDoubleOrNothing(rs, "HC_MASS"));
				if(log.isDebugEnabled())
					log.debug("QSTRM_ID: "+rs.getString("QSTRM_ID")+" - HC_MASS: "+getDoubleOrNothing(rs, "HC_MASS"));
			}

		}
		finally
 {
			// Releases the connection, statement and result set whether the query worked or threw.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}   				

    }
	
	/**
	 * Runs one query per stream and collects the XML fluid text of each stream that has one,
	 * passing daytime and the '<=' argument to ec_strm_reference_value.xmlfluid. The result keeps
	 * the order of streamIds, minus streams with no fluid. If no stream yields a fluid, including
	 * when streamIds is empty, it throws SQLException, so callers never get an empty list back.
	 */
	private List<String> getXMLFluids(List<String> streamIds, String daytime) throws SQLException, NamingException 
 {
		String q_marks = "";
		String value = null;
        List<String> returnList = new ArrayList<String>();
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		String streamId = "";
		try
 {
			conn =  ConnectionFactory.getConnection();
				// The statement is prepared again for each stream and released at the end of each
				// pass, so only the last pass's statement and result set are still held when the
				// finally block runs.
				for(int i=0; i<streamIds.size(); ++i)	{
					streamId = streamIds.get(i).toString();
					// The date mask reads daytime as year-month-day, a literal T, then hours,
					// minutes and seconds on a 24-hour clock; the escaped quotes put the T into
					// the mask as literal text.
					String sql = "select ec_strm_reference_value.xmlfluid(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),'<=') as XMLFluid from dual";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, streamId);
					pstmt.setString(2, daytime);
	
					if(log.isDebugEnabled())
						log.debug("Ready to run sql to get XML for streamId: "+streamId+", daytime: "+daytime+". SQL: "+sql);
				
					rs = pstmt.executeQuery();
					while (rs.next()){
						Clob clob = rs.getClob("XMLFluid");
						// wasNull is checked after getClob so that a NULL fluid adds no entry,
						// rather than failing when the CLOB is read.
						if (! (rs.wasNull())) {
							// CLOB positions start at 1, so this reads the whole value as one
							// string; the cast to int limits a single fluid to what an int length
							// can hold.
							value = clob.getSubString(1, (int) clob.length());
							returnList.add(value);
						}
					} //end while rs.next(). (Iteration over resultSet)
					// Releases this stream's statement and result set before the next stream's
					// statement replaces them.
					ConnectionFactory.cleanUp(pstmt, rs);
				} //end for (...) (Iteration over streams)

		// Checked after all streams have run, so one stream with a fluid is enough to avoid the
		// error. The message lists every requested stream id.
		if (returnList.size() < 1) {
				throw new SQLException("No XMLFluid found in STRM_REFERENCE_VALUE table for streamId's: " + Arrays.toString(streamIds.toArray()));
				}
		}
		finally
 {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}   
		return returnList;
	}

	/**
	 * Builds the calculator input from three reads. The first read gets the K-factor column names
	 * from the class metadata. The second reads the DV_PVT_SIM row for the result, with those
	 * K-factor columns added to its select list. The third, only when that row names an
	 * injection-gas stream, reads that stream's latest gas composition. The XML fluid is set
	 * first, and each nested input object is created just before its fields are filled from the
	 * row.
	 */
	private MPMInput getMPMInput(String xmlFluidResult, String object_id, String result_no, String daytime) throws SQLException, NamingException 
 {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		//Create mpmInput
		MPMInput mpmInput = new MPMInput();
		// Stays null unless the setup row has RES_INJGAS_STREAM_ID set, and that null decides
		// whether the composition query runs.
		String injGasStreamId = null; //Place holder for Reservoir.Injection_gas_stream_id if available
        List<String> kFactor_list = new ArrayList<String>();
		mpmInput.setXmlFluid(xmlFluidResult);
		if (log.isDebugEnabled())
			log.debug("Getting K-factor names from TABLE user_tab_columns...");
		// Picks the PVT_SIM attributes whose names start with SRF_KFACTORS and that are neither
		// disabled nor report-only, treating a NULL flag as 'N'. It orders them by presentation
		// sort order. That order fixes both the column order in the next select and the index of
		// each value in the K-factor array.
		String sqlStmtKF = "select ca.attribute_name from class_attribute ca INNER JOIN CLASS_ATTR_PRESENTATION cap ON ca.class_name = cap.class_name AND ca.attribute_name = cap.attribute_name " +
				   "where ca.class_name = 'PVT_SIM' and ca.attribute_name like 'SRF_KFACTORS%' and NVL(ca.disabled_ind,'N') = 'N' and NVL(ca.report_only_ind,'N') = 'N' order by cap.sort_order";
		conn =  ConnectionFactory.getConnection();
		pstmt = conn.prepareStatement(sqlStmtKF);
		rs = pstmt.executeQuery();
		while (rs.next())
 {
			kFactor_list.add(rs.getString(1));
		}
		// The metadata connection is released here, before the setup query opens a new one.
		ConnectionFactory.cleanUp(conn, pstmt, rs);
		if (log.isDebugEnabled())
			log.debug(" --- Done getting Kfactors, found " + kFactor_list.size());
		try
 {
			if (log.isDebugEnabled())
				log.debug("Getting values from DV_PVT_SIM...");
			StringBuffer buffStmt = new StringBuffer();
			// The select uses distinct, so identical duplicate rows collapse into one; only the
			// first row returned is used further down.
			buffStmt.append("select distinct FIELDMODE, UNITTYPE, EXP_GAS_SHRINK_FACTOR, EXP_PRESSURE, EXP_TEMPERATURE, MPM_OILFLOWRATE, ");
			buffStmt.append("MPM_GASFLOWRATE, MPM_TEMPERATURE, MPM_PRESSURE, MPM_OIL_CORR_FACTOR, MPM_GAS_CORR_FACTOR, MPM_COMP_ADJ_SWITCH, ");  
			buffStmt.append("MPM_DEF_PNLX_CORR_FACT, MPM_PSD_PNLX_CORR_FACT, STC_ELECTRICAL_COND, STC_COND_TEMPERATURE, TST_GAS_FLOW_RATE, ");
			buffStmt.append("TST_OIL_FLOW_RATE, TST_MEASURED_GAS_DENS, TST_MEASURED_OIL_DENS, TST_PRESSURE, TST_TEMPERATURE, SRF_SEPARATION_MODE, ");
			buffStmt.append("SRF_INLET_FLOW_RATE, SRF_WATER_SAT_SWITCH, SRF_GAS_SAT_PRESS, SRF_GAS_SAT_TEMP, SRF_OIL_SAT_PRESS, SRF_OIL_SAT_TEMP, ");
			// Each K-factor name is copied into the SQL text, not bound as a parameter, so every
			// name must be a real column of DV_PVT_SIM. For names X and Y the list reads "...,
			// SRF_OIL_SAT_TEMP, X, Y, SRF_PRESSURE_1, ..."; with no names the list goes straight
			// from SRF_OIL_SAT_TEMP to SRF_PRESSURE_1.
			for (int c=0; c < kFactor_list.size(); c++)
 {
				buffStmt.append(kFactor_list.get(c) + ", ");
			}
			buffStmt.append("SRF_PRESSURE_1, SRF_PRESSURE_2, SRF_PRESSURE_3, SRF_PRESSURE_4, SRF_PRESSURE_5, SRF_PRESSURE_6, SRF_PRESSURE_7, SRF_PRESSURE_8, ");
			buffStmt.append("SRF_TEMPERATURE_1, SRF_TEMPERATURE_2, SRF_TEMPERATURE_3, SRF_TEMPERATURE_4, SRF_TEMPERATURE_5, SRF_TEMPERATURE_6, SRF_TEMPERATURE_7, ");
			buffStmt.append("SRF_TEMPERATURE_8, RES_GAS_INJ_SWITCH, RES_MAX_PRESSURE, RES_MIN_PRESSURE, RES_PRESSURE, RES_TEMPERATURE, TST_MATCH_TOL_ON_DENS, ");
			buffStmt.append("TST_MATCH_TOL_ON_GOR, TST_COMP_ADJ_SWITCH, TST_OIL_DENS_CORR_SWITCH, TST_GAS_DENS_CORR_SWITCH, RES_INJGAS_STREAM_ID ");
			buffStmt.append(" from DV_PVT_SIM where result_no = ?");
			String sqlStmt = buffStmt.toString();
			if (log.isDebugEnabled())
				log.debug(" --- PVTSIM SQL is " + sqlStmt);
			conn =  ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sqlStmt);
			pstmt.setString(1, result_no);
			rs = pstmt.executeQuery();
			if(log.isDebugEnabled())
				log.debug(" --- Making mpm-input from resultset ");
			// A missing setup row is logged as a warning and raised as SQLException; the finally
			// block still releases the connection.
			if (rs.next()){
				// getInt returns 0 for a NULL column, so a missing field mode or unit type reaches
				// the calculator as 0, not as null.
				mpmInput.setFieldMode(rs.getInt("FIELDMODE"));
				mpmInput.setUnitType(rs.getInt("UNITTYPE"));

				//Contruct object ExportConditions
				mpmInput.setExportConditions(new ExportConditions());
				// Measured values go through getDoubleOrNothing, so a NULL column stays null in
				// the input instead of becoming 0.0.
				mpmInput.getExportConditions().setGasShrinkageFactor(this.getDoubleOrNothing(rs, "EXP_GAS_SHRINK_FACTOR"));
				mpmInput.getExportConditions().setPressure(this.getDoubleOrNothing(rs, "EXP_PRESSURE"));
				mpmInput.getExportConditions().setTemperature(this.getDoubleOrNothing(rs, "EXP_TEMPERATURE"));

				//Contruct object MultiPhaseMeter
				mpmInput.setMultiPhaseMeter(new MultiPhaseMeter());
				mpmInput.getMultiPhaseMeter().setOilFlowRate(this.getDoubleOrNothing(rs, "MPM_OILFLOWRATE"));
				mpmInput.getMultiPhaseMeter().setGasFlowRate(this.getDoubleOrNothing(rs, "MPM_GASFLOWRATE"));
				mpmInput.getMultiPhaseMeter().setTemperature(this.getDoubleOrNothing(rs, "MPM_TEMPERATURE"));                                                       
				mpmInput.getMultiPhaseMeter().setPressure(this.getDoubleOrNothing(rs, "MPM_PRESSURE"));
				mpmInput.getMultiPhaseMeter().setOilCorrectionFactor(this.getDoubleOrNothing(rs, "MPM_OIL_CORR_FACTOR"));
				mpmInput.getMultiPhaseMeter().setGasCorrectionFactor(this.getDoubleOrNothing(rs, "MPM_GAS_CORR_FACTOR"));
				// Yes/no switches become integers: "y" or "Y" gives 1, while "N", any other text,
				// or NULL gives 0, because equalsIgnoreCase returns false for a null argument.
				mpmInput.getMultiPhaseMeter().setCompositionAdjustmentSwitch(("y".equalsIgnoreCase(rs.getString("MPM_COMP_ADJ_SWITCH")) ? 1 : 0));
				mpmInput.getMultiPhaseMeter().setDefinedPenelouxCorrectionFactor(this.getDoubleOrNothing(rs, "MPM_DEF_PNLX_CORR_FACT"));
				mpmInput.getMultiPhaseMeter().setPseudoPenelouxCorrectionFactor(this.getDoubleOrNothing(rs, "MPM_PSD_PNLX_CORR_FACT"));

				//Contruct object StandardConditions
				mpmInput.setStandardConditions(new StandardConditions());
				mpmInput.getStandardConditions().setElectricalConductivity(this.getDoubleOrNothing(rs, "STC_ELECTRICAL_COND"));
				mpmInput.getStandardConditions().setConductivityTemperature(this.getDoubleOrNothing(rs, "STC_COND_TEMPERATURE"));

				//Contruct object TestSeparator
				mpmInput.setTestSeparator(new TestSeparator());
				mpmInput.getTestSeparator().setGasFlowRate(this.getDoubleOrNothing(rs, "TST_GAS_FLOW_RATE"));
				mpmInput.getTestSeparator().setOilFlowRate(this.getDoubleOrNothing(rs, "TST_OIL_FLOW_RATE"));
				mpmInput.getTestSeparator().setMeasuredGasDensity(this.getDoubleOrNothing(rs, "TST_MEASURED_GAS_DENS"));
				mpmInput.getTestSeparator().setMeasuredOilDensity(this.getDoubleOrNothing(rs, "TST_MEASURED_OIL_DENS"));
				mpmInput.getTestSeparator().setPressure(this.getDoubleOrNothing(rs, "TST_PRESSURE"));
				mpmInput.getTestSeparator().setTemperature(this.getDoubleOrNothing(rs, "TST_TEMPERATURE"));

				//Contruct object SurfaceSeparation
				mpmInput.setSurfaceSeparation(new SurfaceSeparation());
				// Read with getInt, so a NULL separation mode arrives as 0.
				mpmInput.getSurfaceSeparation().setSeparationMode(rs.getInt("SRF_SEPARATION_MODE"));
				mpmInput.getSurfaceSeparation().setInletFlowRate(this.getDoubleOrNothing(rs, "SRF_INLET_FLOW_RATE"));
				mpmInput.getSurfaceSeparation().setWaterSaturationSwitch(("y".equalsIgnoreCase(rs.getString("SRF_WATER_SAT_SWITCH")) ? 1 : 0));
				mpmInput.getSurfaceSeparation().setGasSaturationPressure(this.getDoubleOrNothing(rs, "SRF_GAS_SAT_PRESS"));
				mpmInput.getSurfaceSeparation().setGasSaturationTemperature(this.getDoubleOrNothing(rs, "SRF_GAS_SAT_TEMP"));
				mpmInput.getSurfaceSeparation().setOilSaturationPressure(this.getDoubleOrNothing(rs, "SRF_OIL_SAT_PRESS"));
				mpmInput.getSurfaceSeparation().setOilSaturationTemperature(this.getDoubleOrNothing(rs, "SRF_OIL_SAT_TEMP"));

				// The array has exactly one slot per K-factor column found in the metadata, in
				// metadata order; with no matching attributes it is empty. NULL values stay as
				// null entries.
				Double[] kfactors = new Double[kFactor_list.size()];
				for (int c=0; c < kFactor_list.size(); c++)
 {
					kfactors[c] = this.getDoubleOrNothing(rs, kFactor_list.get(c));
				}
				mpmInput.getSurfaceSeparation().setKfactors(kfactors);

				// Eight separator-stage pressures, with SRF_PRESSURE_1 at index 0; a NULL stage
				// stays null, so the array length is always eight.
				Double[] pressures = {this.getDoubleOrNothing(rs, "SRF_PRESSURE_1"), getDoubleOrNothing(rs, "SRF_PRESSURE_2"), this.getDoubleOrNothing(rs, "SRF_PRESSURE_3"), this.getDoubleOrNothing(rs, "SRF_PRESSURE_4"),
						this.getDoubleOrNothing(rs, "SRF_PRESSURE_5"), this.getDoubleOrNothing(rs, "SRF_PRESSURE_6"), this.getDoubleOrNothing(rs, "SRF_PRESSURE_7"), this.getDoubleOrNothing(rs, "SRF_PRESSURE_8")}; 
				mpmInput.getSurfaceSeparation().setPressures(pressures);

				// Eight stage temperatures, indexed the same way as the pressures, so index i of
				// both arrays describes the same stage.
				Double[] temperatures = {this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_1"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_2"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_3"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_4"), 
						this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_5"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_6"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_7"), this.getDoubleOrNothing(rs, "SRF_TEMPERATURE_8")};
				mpmInput.getSurfaceSeparation().setTemperatures(temperatures);

				//Contruct object Reservoir
				mpmInput.setReservoir(new Reservoir());
				// This switch is read as a number with getInt, unlike the Y/N switches above, so
				// NULL gives 0.
				mpmInput.getReservoir().setGasInjectionSwitch(rs.getInt("RES_GAS_INJ_SWITCH"));
				mpmInput.getReservoir().setMaxPressure(this.getDoubleOrNothing(rs, "RES_MAX_PRESSURE"));
				mpmInput.getReservoir().setMinPressure(this.getDoubleOrNothing(rs, "RES_MIN_PRESSURE"));
				mpmInput.getReservoir().setPressure(this.getDoubleOrNothing(rs, "RES_PRESSURE"));
				mpmInput.getReservoir().setTemperature(this.getDoubleOrNothing(rs, "RES_TEMPERATURE"));

				//MiscellaneousInputParameters
				mpmInput.getTestSeparator().setMatchToleranceOnDensity(this.getDoubleOrNothing(rs, "TST_MATCH_TOL_ON_DENS"));
				mpmInput.getTestSeparator().setMatchToleranceOnGOR(this.getDoubleOrNothing(rs, "TST_MATCH_TOL_ON_GOR"));
				mpmInput.getTestSeparator().setCompositionAdjustmentSwitch(("y".equalsIgnoreCase(rs.getString("TST_COMP_ADJ_SWITCH")) ? 1 : 0));
				mpmInput.getTestSeparator().setGasDensityCorrectionSwitch(("y".equalsIgnoreCase(rs.getString("TST_GAS_DENS_CORR_SWITCH")) ? 1 : 0));
				mpmInput.getTestSeparator().setOilDensityCorrectionSwitch(("y".equalsIgnoreCase(rs.getString("TST_OIL_DENS_CORR_SWITCH")) ? 1 : 0));
				
				// Saved in a local variable because the result set is closed in the finally block
				// before the composition query runs.
				injGasStreamId = rs.getString("RES_INJGAS_STREAM_ID");

			}else{
				log.warn("No data found for Calsep calculation.");
				throw new SQLException("No data found for Calsep calculation.");
			}
		}
		finally
 {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}   
		// The composition is read only when a stream id was stored; otherwise the injection gas is
		// left as Reservoir provides it.
		if (injGasStreamId != null){
			try
 {
				if (log.isDebugEnabled())
					log.debug("Getting values from FLUID_ANALYSIS_COMPONENT...");
				//MPMInput.Reservoir.InjectionGas.Components(i)
				String sqlStmt = "select COMPONENT_NO, WT_PCT, MOL_PCT from FLUID_ANALYSIS_COMPONENT fac " +
				"where fac.analysis_no = (ecdp_fluid_analysis.getLastAnalysisNumber (?, 'STRM_GAS_COMP','SPOT', to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')))";
				conn =  ConnectionFactory.getConnection();
				pstmt = conn.prepareStatement(sqlStmt);
				pstmt.setString(1, injGasStreamId);
				pstmt.setString(2, daytime);
				rs = pstmt.executeQuery();
				List<Double> molPct = new ArrayList<Double>();
				Double d;
				// Rows whose MOL_PCT is NULL are dropped, so five rows with one NULL give a
				// four-entry array.
				while(rs.next()){
					d = this.getDoubleOrNothing(rs, "MOL_PCT");
					if (d != null){
						molPct.add(d);
					}
				}
				if (molPct.size() > 0) {
					//Convert the collected mole percentages to an array
					mpmInput.getReservoir().getInjectionGas().setComponents(molPct.toArray(new Double[0]));
				} else {
					// No usable mole percentages is only a warning: the input is still returned
					// and the calculation still runs.
					log.warn("No data found for MPMInput.Reservoir.InjectionGas.Components(i).");
				}
			}
			finally
 {
				ConnectionFactory.cleanUp(conn, pstmt, rs);
			}   
		}
		if(log.isDebugEnabled())
			log.debug("...done retrieving all MPMInput values.");  		        	
		return mpmInput;
	}

	/**
	 * Inserts the rate row, then the property rows and the component rows, all on one connection.
	 * Any SQLException with error code 1, the Oracle code for a unique-key violation, from any of
	 * the three inserts switches to the update path. That path updates the rate, property and
	 * component rows for the same key. Other SQL errors are logged and rethrown; non-SQL
	 * exceptions pass through unchanged.
	 */
	private void writeResult(String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws Exception{
		PreparedStatement insertPstmt = null;
        Connection conn = null;
		//if record exist - update instead
		StringBuffer insert = new StringBuffer();
		insert.append("insert into pvtsim_rate (");
		insert.append("OBJECT_ID, DAYTIME, RESULT_NO, STD_GAS_MRATE, STD_GAS_VRATE, STD_OIL_MRATE, STD_OIL_VRATE, EXP_GAS_VRATE, ");
		insert.append("EXP_GOR, EXP_OIL_VRATE,PSEP_GAS_MRATE, PSEP_OIL_MRATE, PSEP_SAT_WIG_MRATE, PSEP_SAT_WIO_MRATE, MPM_DEF_PNLX_CFACT, ");
		insert.append("MPM_GAS_CFACT, MPM_OIL_CFACT, MPM_PSD_PNLX_CFACT, TSEP_CAL_TOT_MRATE, TSEP_DEF_PNLX_CFACT, TSEP_PSD_PNLX_CFACT, ");
		insert.append("TSEP_SIM_MATCH_FACT, TSEP_CAL_MATCH_FACT, TSEP_TOT_SAT_WAT_MRATE, ERROR_NO, ERROR_MESSAGE");
		// Twenty-six placeholders in column order: the second wraps daytime in to_date, the third
		// takes resultNo, and 4 to 26 take the output values and the error fields.
		insert.append(") values (?,(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try
 {
			conn =  ConnectionFactory.getConnection();
			insertPstmt = conn.prepareStatement(insert.toString());
			insertPstmt.setString(1,objectId);
			insertPstmt.setString(2,daytime);
			insertPstmt.setString(3,resultNo);
			// setValue binds a null rate as SQL NULL rather than failing on unboxing; positions
			// follow the column list above, so a new column needs both a name and a matching index
			// here.
			this.setValue(insertPstmt, mpmOutput.getStandardConditions().getGas().getMassflowrate(),4 );
			this.setValue(insertPstmt, mpmOutput.getStandardConditions().getGas().getVolumeflowrate(),5 );
			this.setValue(insertPstmt, mpmOutput.getStandardConditions().getOil().getMassflowrate(),6 );
			this.setValue(insertPstmt, mpmOutput.getStandardConditions().getOil().getVolumeflowrate(),7 );
			this.setValue(insertPstmt, mpmOutput.getExportConditions().getGas().getVolumeflowrate(),8 );
			this.setValue(insertPstmt, mpmOutput.getExportConditions().getGor(),9 );
			this.setValue(insertPstmt, mpmOutput.getExportConditions().getOil().getVolumeflowrate(),10 );
			this.setValue(insertPstmt, mpmOutput.getSurfaceSeparation().getGas().getMassflowrate(),11 );
			this.setValue(insertPstmt, mpmOutput.getSurfaceSeparation().getOil().getMassflowrate(),12 );
			this.setValue(insertPstmt, mpmOutput.getSurfaceSeparation().getSaturatedWaterInGasFlowRate(),13 );
			this.setValue(insertPstmt, mpmOutput.getSurfaceSeparation().getSaturatedWaterInOilFlowRate(),14 );
			this.setValue(insertPstmt, mpmOutput.getMultiPhaseMeter().getDefinedPenelouxCorrectionFactor(),15 );
			this.setValue(insertPstmt, mpmOutput.getMultiPhaseMeter().getGasCorrectionFactor(),16 );
			this.setValue(insertPstmt, mpmOutput.getMultiPhaseMeter().getOilCorrectionFactor(),17 );
			this.setValue(insertPstmt, mpmOutput.getMultiPhaseMeter().getPseudoPenelouxCorrectionFactor(),18 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getCalibration().getTotal().getMassflowrate(),19 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getDefinedPenelouxCorrectionFactor(),20 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getPseudoPenelouxCorrectionFactor(),21 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getSimulation().getMatchFactor(),22 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getCalibration().getMatchFactor(),23 );
			this.setValue(insertPstmt, mpmOutput.getTestSeparator().getTotalSaturatedWaterFlowRate(),24 );
			// The error code is an int, so it is bound directly; the error text may be null and
			// goes through the String overload.
			insertPstmt.setInt(25,mpmOutput.getErrorCode());
			this.setValue(insertPstmt, mpmOutput.getErrorText(),26);
			insertPstmt.executeQuery();
        	//Close PreparedStatement
        	ConnectionFactory.cleanUp(null, insertPstmt, null);
			this.insertProperties(conn,objectId,daytime,resultNo,mpmOutput);
			this.insertComponents(conn,objectId,daytime,resultNo,mpmOutput);
		}
		catch (SQLException ex)
 {
			// Code 1 means a row with this key already exists, so the same output is written with
			// updates instead.
			if (ex.getErrorCode() == 1){
				if (log.isInfoEnabled())
					log.info("Record exist, updating values instead for record:"+objectId+", "+daytime+", "+resultNo+".");
				// The catch block runs before finally, so conn is still open for the three update
				// methods.
				this.updateRate(conn, objectId, daytime, resultNo,mpmOutput);
				this.updateProperties(conn, objectId, daytime, resultNo, mpmOutput);
				this.updateComponents(conn, objectId, daytime, resultNo, mpmOutput);
			}else{
				//Log error
				log.error("ERROR: Could not update table pvtsim_rate: "+ex.getMessage(),ex);
				throw ex;
			}
		}
		finally
 {
			// conn is null only when getConnection itself failed, and then there is nothing to
			// release.
			if (conn != null)
				ConnectionFactory.cleanUp(conn, insertPstmt, null);
		}   
	}

	/**
	 * Calls UE_PVT_CALSEP.postExecute with the object id, the raw daytime string and the result
	 * number on its own connection, which is released even when the call throws.
	 */
	private void callUserExit(String objectId, String daytime, String resultNo) throws SQLException, NamingException{
		Connection conn = null;
		CallableStatement callStmt = null;
		try
 {
			conn =  ConnectionFactory.getConnection();
			callStmt = conn.prepareCall("{CALL UE_PVT_CALSEP.postExecute(?,?,?)}");
			callStmt.setString(1, objectId);
			callStmt.setString(2, daytime);
			callStmt.setString(3, resultNo);
			callStmt.execute();
		}
		finally
 {
			ConnectionFactory.cleanUp(conn, callStmt, null);
		}   
	}

	/**
	 * Overwrites the 21 value columns and the error fields of the pvtsim_rate row matching object
	 * id, daytime and result number on the caller's connection. It does not close that connection.
	 * An update that matches no row changes nothing and raises no error.
	 */
	private void updateRate(Connection conn, String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws SQLException, NamingException 
 {
		ResultSet rs = null;
		PreparedStatement updatePstmt = null;
		StringBuffer update = new StringBuffer();
		update.append("update pvtsim_rate set ");
		update.append("STD_GAS_MRATE =?, STD_GAS_VRATE =?, STD_OIL_MRATE =?, STD_OIL_VRATE =?, EXP_GAS_VRATE =?, EXP_GOR =?, ");
		update.append("EXP_OIL_VRATE =?, PSEP_GAS_MRATE =?, PSEP_OIL_MRATE =?, PSEP_SAT_WIG_MRATE =?, PSEP_SAT_WIO_MRATE =?, ");
		update.append("MPM_DEF_PNLX_CFACT =?, MPM_GAS_CFACT =?, MPM_OIL_CFACT =?, MPM_PSD_PNLX_CFACT =?, TSEP_CAL_TOT_MRATE =?, ");
		update.append("TSEP_DEF_PNLX_CFACT =?, TSEP_PSD_PNLX_CFACT =?, TSEP_SIM_MATCH_FACT =?, ");
		update.append("TSEP_CAL_MATCH_FACT =?, TSEP_TOT_SAT_WAT_MRATE =?, ");
		update.append("ERROR_NO =?, ERROR_MESSAGE =? ");
		// The key comes last, so the bindings for object id, daytime and result number are 24, 25
		// and 26, after the 23 SET values.
		update.append(" where OBJECT_ID=? AND DAYTIME=(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) AND RESULT_NO=?");
		try
 {
			updatePstmt = conn.prepareStatement(update.toString());
			this.setValue(updatePstmt, mpmOutput.getStandardConditions().getGas().getMassflowrate(),1);
			this.setValue(updatePstmt, mpmOutput.getStandardConditions().getGas().getVolumeflowrate(),2);
			this.setValue(updatePstmt, mpmOutput.getStandardConditions().getOil().getMassflowrate(),3);
			this.setValue(updatePstmt, mpmOutput.getStandardConditions().getOil().getVolumeflowrate(),4);
			this.setValue(updatePstmt, mpmOutput.getExportConditions().getGas().getVolumeflowrate(),5);
			this.setValue(updatePstmt, mpmOutput.getExportConditions().getGor(),6);
			this.setValue(updatePstmt, mpmOutput.getExportConditions().getOil().getVolumeflowrate(),7);
			this.setValue(updatePstmt, mpmOutput.getSurfaceSeparation().getGas().getMassflowrate(),8);
			this.setValue(updatePstmt, mpmOutput.getSurfaceSeparation().getOil().getMassflowrate(),9);
			this.setValue(updatePstmt, mpmOutput.getSurfaceSeparation().getSaturatedWaterInGasFlowRate(),10);
			this.setValue(updatePstmt, mpmOutput.getSurfaceSeparation().getSaturatedWaterInOilFlowRate(),11);
			this.setValue(updatePstmt, mpmOutput.getMultiPhaseMeter().getDefinedPenelouxCorrectionFactor(),12);
			this.setValue(updatePstmt, mpmOutput.getMultiPhaseMeter().getGasCorrectionFactor(),13);
			this.setValue(updatePstmt, mpmOutput.getMultiPhaseMeter().getOilCorrectionFactor(),14);
			this.setValue(updatePstmt, mpmOutput.getMultiPhaseMeter().getPseudoPenelouxCorrectionFactor(),15);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getCalibration().getTotal().getMassflowrate(),16);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getDefinedPenelouxCorrectionFactor(),17);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getPseudoPenelouxCorrectionFactor(),18);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getSimulation().getMatchFactor(),19);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getCalibration().getMatchFactor(),20);
			this.setValue(updatePstmt, mpmOutput.getTestSeparator().getTotalSaturatedWaterFlowRate(),21);
			updatePstmt.setInt(22,mpmOutput.getErrorCode());
			updatePstmt.setString(23,mpmOutput.getErrorText());
			updatePstmt.setString(24,objectId);
			updatePstmt.setString(25,daytime);
			updatePstmt.setString(26,resultNo);
			// Errors here are logged, then rethrown to writeResult, which does not catch them
			// again because they come from inside its catch block.
			rs = updatePstmt.executeQuery();
		}catch (SQLException ex)
 {
			//Log error
			log.error("ERROR: Could not update table pvtsim_rate: "+ex.getMessage(),ex);
			throw ex;
		}
		finally
 {
			ConnectionFactory.cleanUp(null, updatePstmt, rs);
		}   
		
	}

	/**
	 * Adds one pvtsim_prop row per phase, for 21 phases, and sends them in one batch on the
	 * caller's connection. CODE holds the text label of the phase, and PROPNO_01 to PROPNO_18 hold
	 * its property values. A phase whose property list is null gets no row, and with every list
	 * null the batch is empty.
	 */
	private void insertProperties(Connection conn, String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws Exception 
 {
		PreparedStatement stmt = null;
		try
 {
			StringBuffer properties_insert = new StringBuffer();
			properties_insert.append("insert into pvtsim_prop (");
			properties_insert.append("OBJECT_ID, DAYTIME, RESULT_NO, CODE, ");
			properties_insert.append("PROPNO_01, PROPNO_02, PROPNO_03, PROPNO_04, PROPNO_05, PROPNO_06, PROPNO_07, PROPNO_08, PROPNO_09, ");
			properties_insert.append("PROPNO_10, PROPNO_11, PROPNO_12, PROPNO_13, PROPNO_14, PROPNO_15, PROPNO_16, PROPNO_17, PROPNO_18 ");
			// Twenty-two placeholders: four key values and 18 property values. setInsertPstmt
			// reads this count to know how far to pad.
			properties_insert.append(") values (?,(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(properties_insert.toString());
			if (log.isDebugEnabled())
				log.debug("Insert properties: "+properties_insert.toString());
			//Add all property sets (per phase) to batch
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Gas",mpmOutput.getExportConditions().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Oil",mpmOutput.getExportConditions().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Water",mpmOutput.getExportConditions().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Gas",mpmOutput.getMultiPhaseMeter().getCalibration().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Oil",mpmOutput.getMultiPhaseMeter().getCalibration().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Water",mpmOutput.getMultiPhaseMeter().getCalibration().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Gas",mpmOutput.getMultiPhaseMeter().getSimulation().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Oil",mpmOutput.getMultiPhaseMeter().getSimulation().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Water",mpmOutput.getMultiPhaseMeter().getSimulation().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Gas",mpmOutput.getStandardConditions().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Oil",mpmOutput.getStandardConditions().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Water",mpmOutput.getStandardConditions().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Gas",mpmOutput.getSurfaceSeparation().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Oil",mpmOutput.getSurfaceSeparation().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Water",mpmOutput.getSurfaceSeparation().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Gas",mpmOutput.getTestSeparator().getCalibration().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Oil",mpmOutput.getTestSeparator().getCalibration().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Water",mpmOutput.getTestSeparator().getCalibration().getWater().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Gas",mpmOutput.getTestSeparator().getSimulation().getGas().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Oil",mpmOutput.getTestSeparator().getSimulation().getOil().getProperties());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Water",mpmOutput.getTestSeparator().getSimulation().getWater().getProperties());                                                                                                                                            
			// Sends all collected rows at once; a duplicate key in any of them fails the batch
			// with an SQLException that writeResult checks for code 1.
			stmt.executeBatch();
		}
		finally
 {
			ConnectionFactory.cleanUp(null, stmt, null);
		}   
	}

	/**
	 * Adds one pvtsim_comp row per composition, for 26 of them: three codes per condition, four
	 * where a Total exists, and one for the closest reservoir composition. All go in one batch on
	 * the caller's connection. Each row holds up to 22 component values, and null lists are
	 * skipped.
	 */
	private void insertComponents(Connection conn, String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws Exception 
 {
		PreparedStatement stmt = null;
		try
 {
			StringBuffer components_insert = new StringBuffer();
			components_insert.append("insert into pvtsim_comp (");
			components_insert.append("OBJECT_ID, DAYTIME, RESULT_NO, CODE, ");
			components_insert.append("COMPNO_01, COMPNO_02, COMPNO_03, COMPNO_04, COMPNO_05, COMPNO_06, COMPNO_07, COMPNO_08, COMPNO_09, ");
			components_insert.append("COMPNO_10, COMPNO_11, COMPNO_12, COMPNO_13, COMPNO_14, COMPNO_15, COMPNO_16, COMPNO_17, COMPNO_18, ");
			components_insert.append("COMPNO_19, COMPNO_20, COMPNO_21, COMPNO_22 ");
			// Twenty-six placeholders, four key values and 22 components, so padding in
			// setInsertPstmt runs up to position 26 here, against 22 for properties.
			components_insert.append(") values (?,(to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(components_insert.toString());
			//Add all component sets (per phase) to batch
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Gas",mpmOutput.getExportConditions().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Oil",mpmOutput.getExportConditions().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Water",mpmOutput.getExportConditions().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Gas",mpmOutput.getMultiPhaseMeter().getCalibration().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Oil",mpmOutput.getMultiPhaseMeter().getCalibration().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Water",mpmOutput.getMultiPhaseMeter().getCalibration().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Total",mpmOutput.getMultiPhaseMeter().getCalibration().getTotal().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Gas",mpmOutput.getMultiPhaseMeter().getSimulation().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Oil",mpmOutput.getMultiPhaseMeter().getSimulation().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Water",mpmOutput.getMultiPhaseMeter().getSimulation().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Total",mpmOutput.getMultiPhaseMeter().getSimulation().getTotal().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Gas",mpmOutput.getStandardConditions().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Oil",mpmOutput.getStandardConditions().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Water",mpmOutput.getStandardConditions().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Gas",mpmOutput.getSurfaceSeparation().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Oil",mpmOutput.getSurfaceSeparation().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Water",mpmOutput.getSurfaceSeparation().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Gas",mpmOutput.getTestSeparator().getCalibration().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Oil",mpmOutput.getTestSeparator().getCalibration().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Water",mpmOutput.getTestSeparator().getCalibration().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Total",mpmOutput.getTestSeparator().getCalibration().getTotal().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Gas",mpmOutput.getTestSeparator().getSimulation().getGas().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Oil",mpmOutput.getTestSeparator().getSimulation().getOil().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Water",mpmOutput.getTestSeparator().getSimulation().getWater().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Total",mpmOutput.getTestSeparator().getSimulation().getTotal().getMpmCompositionComponents());
			this.setInsertPstmt(stmt, objectId,daytime, resultNo,"MPMOutput.Reservoir.ClosestReservoirCompositionComponent",mpmOutput.getReservoir().getClosestReservoirCompositionComponent());
			stmt.executeBatch();
		}
		finally
 {
			ConnectionFactory.cleanUp(null, stmt, null);
		}   
	}

	/**
	 * Updates the 21 property rows, matching on object id, daytime, result number and CODE. A
	 * phase whose row was never inserted, for example because its list was null on the first run,
	 * stays missing, since an update does not create rows.
	 */
	private void updateProperties(Connection conn, String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws Exception 
 {
		PreparedStatement stmt = null;
		try
 {
			StringBuffer properties_update = new StringBuffer();
			properties_update.append("update pvtsim_prop set ");
			properties_update.append("PROPNO_01=?, PROPNO_02=?, PROPNO_03=?, PROPNO_04=?, PROPNO_05=?, PROPNO_06=?, PROPNO_07=?, PROPNO_08=?, PROPNO_09=?, ");
			properties_update.append("PROPNO_10=?, PROPNO_11=?, PROPNO_12=?, PROPNO_13=?, PROPNO_14=?, PROPNO_15=?, PROPNO_16=?, PROPNO_17=?, PROPNO_18=? ");
			properties_update.append(" where OBJECT_ID = ? AND DAYTIME = (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) AND RESULT_NO = ? AND CODE = ?");
			stmt = conn.prepareStatement(properties_update.toString());
			//Add all property sets (per phase) to batch
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Gas",mpmOutput.getExportConditions().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Oil",mpmOutput.getExportConditions().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Water",mpmOutput.getExportConditions().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Gas",mpmOutput.getMultiPhaseMeter().getCalibration().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Oil",mpmOutput.getMultiPhaseMeter().getCalibration().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Water",mpmOutput.getMultiPhaseMeter().getCalibration().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Gas",mpmOutput.getMultiPhaseMeter().getSimulation().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Oil",mpmOutput.getMultiPhaseMeter().getSimulation().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Water",mpmOutput.getMultiPhaseMeter().getSimulation().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Gas",mpmOutput.getStandardConditions().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Oil",mpmOutput.getStandardConditions().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Water",mpmOutput.getStandardConditions().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Gas",mpmOutput.getSurfaceSeparation().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Oil",mpmOutput.getSurfaceSeparation().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Water",mpmOutput.getSurfaceSeparation().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Gas",mpmOutput.getTestSeparator().getCalibration().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Oil",mpmOutput.getTestSeparator().getCalibration().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Water",mpmOutput.getTestSeparator().getCalibration().getWater().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Gas",mpmOutput.getTestSeparator().getSimulation().getGas().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Oil",mpmOutput.getTestSeparator().getSimulation().getOil().getProperties());
			this.setPropertyUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Water",mpmOutput.getTestSeparator().getSimulation().getWater().getProperties());                                                                                                                                            
			// Runs every queued update at once; phases with null lists were never added to the
			// batch.
			stmt.executeBatch();
		}
		finally
 {
			ConnectionFactory.cleanUp(null, stmt, null);
		}   
	}
	
	/**
	 * Updates component rows for the same 26 codes used by insertComponents, matching on the
	 * four-part key that includes CODE.
	 */
	private void updateComponents(Connection conn, String objectId, String daytime, String resultNo, MPMOutput mpmOutput) throws Exception 
 {
		PreparedStatement stmt = null;
		try
 {
			StringBuffer components_update = new StringBuffer();
			components_update.append("update pvtsim_comp set ");
			components_update.append("COMPNO_01=?, COMPNO_02=?, COMPNO_03=?, COMPNO_04=?, COMPNO_05=?, COMPNO_06=?, COMPNO_07=?, COMPNO_08=?, COMPNO_09=?, ");
			components_update.append("COMPNO_10=?, COMPNO_11=?, COMPNO_12=?, COMPNO_13=?, COMPNO_14=?, COMPNO_15=?, COMPNO_16=?, COMPNO_17=?, COMPNO_18=?, ");
			components_update.append("COMPNO_19=?, COMPNO_20=?, COMPNO_21=?, COMPNO_22=? ");
			components_update.append(" where OBJECT_ID = ? AND DAYTIME = (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) AND RESULT_NO = ? AND CODE = ?");
			stmt = conn.prepareStatement(components_update.toString());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Gas",mpmOutput.getExportConditions().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Oil",mpmOutput.getExportConditions().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.ExportCondition.Water",mpmOutput.getExportConditions().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Gas",mpmOutput.getMultiPhaseMeter().getCalibration().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Oil",mpmOutput.getMultiPhaseMeter().getCalibration().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Water",mpmOutput.getMultiPhaseMeter().getCalibration().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Calibration.Total",mpmOutput.getMultiPhaseMeter().getCalibration().getTotal().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Gas",mpmOutput.getMultiPhaseMeter().getSimulation().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Oil",mpmOutput.getMultiPhaseMeter().getSimulation().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Water",mpmOutput.getMultiPhaseMeter().getSimulation().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.MultiPhaseMeter.Simulation.Total",mpmOutput.getMultiPhaseMeter().getSimulation().getTotal().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Gas",mpmOutput.getStandardConditions().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Oil",mpmOutput.getStandardConditions().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.StandardConditions.Water",mpmOutput.getStandardConditions().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Gas",mpmOutput.getSurfaceSeparation().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Oil",mpmOutput.getSurfaceSeparation().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.SurfaceSeparation.Water",mpmOutput.getSurfaceSeparation().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Gas",mpmOutput.getTestSeparator().getCalibration().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Oil",mpmOutput.getTestSeparator().getCalibration().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Water",mpmOutput.getTestSeparator().getCalibration().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Calibration.Total",mpmOutput.getTestSeparator().getCalibration().getTotal().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Gas",mpmOutput.getTestSeparator().getSimulation().getGas().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Oil",mpmOutput.getTestSeparator().getSimulation().getOil().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Water",mpmOutput.getTestSeparator().getSimulation().getWater().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.TestSeparator.Simulation.Total",mpmOutput.getTestSeparator().getSimulation().getTotal().getMpmCompositionComponents());
			this.setComponentUpdatePstmt(stmt, objectId,daytime, resultNo,"MPMOutput.Reservoir.ClosestReservoirCompositionComponent",mpmOutput.getReservoir().getClosestReservoirCompositionComponent());
			stmt.executeBatch();
		}
		finally
 {
			ConnectionFactory.cleanUp(null, stmt, null);
		}   
	}

	
	/**
	 * Binds a possibly null Double: a value is set as a double, and null becomes SQL NULL typed as
	 * DOUBLE, so a missing result is stored as NULL, not as 0.
	 */
	private void setValue (PreparedStatement stmt, Double dbl, int counter) throws SQLException{
		if (dbl != null){
			stmt.setDouble(counter,dbl);
		}else{
			stmt.setNull(counter,java.sql.Types.DOUBLE);
		}
	}
	
	/**
	 * String counterpart of the method above; null is bound as SQL NULL typed as CHAR.
	 */
	private void setValue (PreparedStatement stmt, String str, int counter) throws SQLException{
		if (str != null){
			stmt.setString(counter,str);
		}else{
			stmt.setNull(counter,java.sql.Types.CHAR);
		}
	}
  
  	/**
  	 * Queues one insert row shared by the property and component tables. Key values go in
  	 * positions 1 to 4 and list values from position 5. The rest, up to the statement's own
  	 * parameter count, is filled with -1, so the same method serves 22 and 26 placeholders. For
  	 * example, 15 properties fill 5 to 19 and put -1 in 20 to 22. Entries must not be null, since
  	 * each is unboxed for setDouble. The list must also not be longer than the statement has
  	 * columns: 18 for properties, 22 for components.
  	 */
  	private void setInsertPstmt(PreparedStatement stmt, String objectId, String daytime, String resultNo, String name, List<Double> elementList) throws SQLException{
		if(log.isDebugEnabled()) log.debug("========================================================================================");
		if(elementList != null){ //skip if null
			stmt.setString(1,objectId);
			if(log.isDebugEnabled()) log.debug("1. ObjectId: "+objectId);
			stmt.setString(2,daytime);
			if(log.isDebugEnabled()) log.debug("2. Daytime: "+daytime);
			stmt.setString(3,resultNo);
			if(log.isDebugEnabled()) log.debug("3. ResultNo: "+resultNo);
			stmt.setString(4,name);
			if(log.isDebugEnabled()) log.debug("4. Name: "+name);
			for (int i=0; i<elementList.size(); i++){
				stmt.setDouble(i+5,elementList.get(i));
				if(log.isDebugEnabled()) log.debug((i+5)+". Element "+(i+1)+": "+elementList.get(i));
			}
			//missing elements are written as -1
			for (int i=elementList.size()+5; i<=stmt.getParameterMetaData().getParameterCount(); i++){
				stmt.setDouble(i,-1);
			}
			// A null list returns before this point, so no row is queued for that phase.
			stmt.addBatch();
		} 
	}
  
  
	/**
	 * Queues one property update, with the 18 values in positions 1 to 18 and the key in 19 to 22.
	 * Short lists are padded with -1; for example 16 values fill 1 to 16 and put -1 in 17 and 18.
	 * The list must hold at most 18 non-null entries, because those positions come before the key.
	 */
	private void setPropertyUpdatePstmt(PreparedStatement stmt, String objectId, String daytime, String resultNo, String name, List<Double> elementList) throws SQLException{
		if(elementList != null){ //skip if null
			for (int i=0; i<elementList.size(); i++){
				stmt.setDouble(i+1,elementList.get(i));
			}
			//missing properties are written as -1
			for (int i=elementList.size(); i<18; i++){
				stmt.setDouble(i+1,-1);
			}

			stmt.setString(19,objectId);
			stmt.setString(20,daytime);
			stmt.setString(21,resultNo);
			stmt.setString(22,name);
			stmt.addBatch();
		} 
	}
  
	/**
	 * Queues one component update by walking all 22 value positions and taking the list entry when
	 * one exists, else -1. So 20 entries leave -1 in positions 21 and 22, and any entry past the
	 * 22nd is ignored. The key is bound last, in 23 to 26.
	 */
	private void setComponentUpdatePstmt(PreparedStatement stmt, String objectId, String daytime, String resultNo, String name, List<Double> elementList) throws SQLException{
		if(elementList != null){ //skip if null
                  //missing components are written as -1
                  for (int i=0; i<22; i++){
                          if(elementList.size()>=i+1)
                             stmt.setDouble(i+1,elementList.get(i));
                          else   
                             stmt.setDouble(i+1,-1);
		  }
                  
                  stmt.setString(23,objectId);
			stmt.setString(24,daytime);
			stmt.setString(25,resultNo);
			stmt.setString(26,name);
			stmt.addBatch();
		} 
	}
  
 	/**
	 * Retrives a double value from the ResultSet rs. If the value is null, null is returned instead.
	 * 
	 * @param rs ResultSet that is inspected.
	 * @param columnName Column which should be retrived and if null, null is returned.
	 * @return null or the value at columnName.
	 * @throws SQLException
	 */
	private Double getDoubleOrNothing(ResultSet rs, String columnName) throws SQLException{
		// getDouble returns 0.0 for a NULL column, so wasNull must be checked straight after it on
		// the same column to tell a stored zero from a missing value.
		double d = rs.getDouble(columnName);
		if (!rs.wasNull()){return d;}
		return null;
	}

}
