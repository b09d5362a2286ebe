/*
 * Runs one multiphase-meter calculation on an external COM component through j-Interop, turning a
 * Java MPMInput into an MPMOutput. run opens three authenticated DCOM sessions from settings under
 * one application key, creates calculation, input and output COM objects and gets a dispatch
 * handle for each. It copies every non-null input value onto the input object's sub-objects, then
 * calls Run with the input and output objects as arguments. getResultFromCalsep and getPhaseOutput
 * then walk the output object's tree into Java output objects, throwing if the component reported
 * a non-zero error number. The sessions are destroyed in a finally block, so they are released on
 * success and failure alike.
 */
package com.ec.prod.bs.pvtcalsep.container;

import com.ec.eccore.util.JInteropHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * Holds no instance fields: every session, server and dispatch handle is a local of run, so each
 * call builds and tears down its own COM objects. The calls on JISystem in run change static
 * library settings that apply to the whole process.
 */
public class MPMCalculation
{
	/**
	 * Shared class logger. Most per-step messages are guarded by isDebugEnabled, so the extra COM
	 * property reads done only for logging happen only at debug level.
	 */
	static Logger log = Logger.getLogger(MPMCalculation.class);

	/**
	 * Key passed to JInteropHelper to look up the j-Interop log level, domain, user and password
	 * used for all three sessions.
	 */
	private final static String JInteropApplication = "calsep";

	/**
	 * COM programmatic identifiers resolved through JIProgId when the servers are created in run.
	 * The calculation object's Run method is called with instances of the other two classes.
	 */
	private final static String progId_MPMCalculation = "CalsepMPM.MPMCalculation";
	private final static String progId_MPMInput = "CalsepMPM.MPMInput";
	private final static String progId_MPMOutput = "CalsepMPM.MPMOutput";
	
	public MPMCalculation()
	{
	}
		
	/**
	 * Builds the three COM objects, fills the input tree, runs the calculation and maps the output
	 * tree back to Java. Any failure in setup, in the puts or in Run propagates to the caller
	 * without a return value, since there is no catch block. The sessions are still destroyed on
	 * the way out.
	 */
	public MPMOutput run(MPMInput mpmInput) throws Exception
	{	
		// Stays null until getResultFromCalsep succeeds. If that call throws, the method exits
		// through the exception and this value is never returned.
		MPMOutput mpmOutput = null;
		
		// Declared outside the try block so the finally block can reach them. A session never
		// created because an earlier step threw is still null when the finally loop passes it to
		// destroySession.
		JISession	calculationSession = null;
		JISession	inputSession = null;
		JISession	outputSession = null;

		try {
			IJIDispatch	mpmCalDispatch;
			IJIDispatch mpmInputDispatch;
			IJIDispatch mpmOutputDispatch;

			// JISystem is static, so this log level and the auto-registration flag below apply to
			// every j-Interop use in the JVM, not only this call. Level.parse throws
			// IllegalArgumentException if the configured text is not a recognised
			// java.util.logging level name, before any session exists.
			JISystem.getLogger().setLevel(Level.parse(JInteropHelper.getLogLevel(JInteropApplication)));
			JISystem.setAutoRegisteration(true);

			String domain = JInteropHelper.getDomain(JInteropApplication);
			String user = JInteropHelper.getUser(JInteropApplication);
			// The same domain, user and password are used for all three sessions below.
			String pswrd = JInteropHelper.getClearTextPassword(JInteropApplication);

			//Create JISession's passing on the Domain\Username, Password
			calculationSession = JISession.createSession(domain, user, pswrd);
			// One session is created per COM server rather than one shared session. Each is closed
			// on its own in the finally block.
			inputSession = JISession.createSession(domain, user, pswrd);
			outputSession = JISession.createSession(domain, user, pswrd);
			// Session security and NTLMv2 are switched on for each session here, before the
			// servers below are built on them, so every connection these sessions make uses the
			// same settings.
			calculationSession.useSessionSecurity(true);
			calculationSession.useNTLMv2(true);
			inputSession.useSessionSecurity(true);
			inputSession.useNTLMv2(true);
			outputSession.useSessionSecurity(true);
			outputSession.useNTLMv2(true);
			
			//Create JIComServer's passing on the JISession and progId_... (COM component)
			JIComServer mpmOutputSrv = new JIComServer(JIProgId.valueOf(progId_MPMOutput), outputSession);
			JIComServer mpmInputSrv = new JIComServer(JIProgId.valueOf(progId_MPMInput), inputSession);
			JIComServer mpmCalculationSrv = new JIComServer(JIProgId.valueOf(progId_MPMCalculation), calculationSession);
			
			//Create the COM object instances from the JIComServer's
			IJIComObject mpmCalculationObj = mpmCalculationSrv.createInstance();
			IJIComObject mpmInputObj = mpmInputSrv.createInstance();
			IJIComObject mpmOutputObj = mpmOutputSrv.createInstance();
			
			//Obtain the IDispatch interface
			mpmCalDispatch = (IJIDispatch) JIObjectFactory.narrowObject(mpmCalculationObj.queryInterface("00020400-0000-0000-c000-000000000046"));
			mpmInputDispatch = (IJIDispatch) JIObjectFactory.narrowObject(mpmInputObj.queryInterface("00020400-0000-0000-c000-000000000046"));
			mpmOutputDispatch = (IJIDispatch) JIObjectFactory.narrowObject(mpmOutputObj.queryInterface("00020400-0000-0000-c000-000000000046"));

			//Acquire levels 2
			JIVariant expCondVariant = mpmInputDispatch.get("ExportConditions");
			JIVariant multiPhMtrInputVariant = mpmInputDispatch.get("MultiPhaseMeter");
			JIVariant reservoirInputVariant = mpmInputDispatch.get("Reservoir");
			JIVariant standardCondsInputVariant = mpmInputDispatch.get("StandardConditions");
			JIVariant surfaceSepInputVariant = mpmInputDispatch.get("SurfaceSeparation");
			JIVariant testSeparatorInputVariant = mpmInputDispatch.get("TestSeparator");
			
			//Create input data sub objects (level 2)
			//Interface IDispatch
			IJIDispatch expCondInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(expCondVariant.getObjectAsComObject());
			IJIDispatch multiPhMtrInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(multiPhMtrInputVariant.getObjectAsComObject());
			IJIDispatch reservoirInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(reservoirInputVariant.getObjectAsComObject());
			IJIDispatch standardCondsInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(standardCondsInputVariant.getObjectAsComObject());
			IJIDispatch surfaceSepInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(surfaceSepInputVariant.getObjectAsComObject());
			IJIDispatch testSeparatorInputDispatch = (IJIDispatch)JIObjectFactory.narrowObject(testSeparatorInputVariant.getObjectAsComObject());

			//Acquire levels 3
			JIVariant mpmCompositionVariant = reservoirInputDispatch.get("InjectionGas");
			
			//Level 3 input data objects (composition)
			IJIDispatch mpmCompositionDispatch = (IJIDispatch) JIObjectFactory.narrowObject(mpmCompositionVariant.getObjectAsComObject());
			
			// Start filling data and calculate
			if (log.isDebugEnabled())
				log.debug("Setting values on CalsepMPM object [MPMInput]...");
			
			//Variants of inputs
			mpmInputDispatch.put("FieldMode", new JIVariant(mpmInput.getFieldMode()));
			mpmInputDispatch.put("UnitType", new JIVariant(mpmInput.getUnitType()));
			if (mpmInput.getXmlFluid() != null)
				mpmInputDispatch.put("XMLFluid", new JIVariant(mpmInput.getXmlFluid()));

			// Every section below follows one rule: skip the whole section when it is null, and
			// within it skip each value that is null. Any property not put keeps whatever the
			// component already holds, so null means leave unchanged rather than clear.
			if (mpmInput.getExportConditions() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [ExportConditions]...");
				if (mpmInput.getExportConditions().getPressure() != null) expCondInputDispatch.put("Pressure", new JIVariant(mpmInput.getExportConditions().getPressure()));
				if (mpmInput.getExportConditions().getTemperature() != null) expCondInputDispatch.put("Temperature", new JIVariant(mpmInput.getExportConditions().getTemperature()));
				if (mpmInput.getExportConditions().getGasShrinkageFactor() != null) expCondInputDispatch.put("GasShrinkageFactor", new JIVariant(mpmInput.getExportConditions().getGasShrinkageFactor()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("ExportConditions are NULL - not setting this for Calsep");
			}

			if (mpmInput.getMultiPhaseMeter() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [MultiPhaseMeter]...");
				if (mpmInput.getMultiPhaseMeter().getOilFlowRate() != null) multiPhMtrInputDispatch.put("OilFlowRate", new JIVariant(mpmInput.getMultiPhaseMeter().getOilFlowRate()));
				if (mpmInput.getMultiPhaseMeter().getGasFlowRate() != null) multiPhMtrInputDispatch.put("GasFlowRate", new JIVariant(mpmInput.getMultiPhaseMeter().getGasFlowRate()));
				if (mpmInput.getMultiPhaseMeter().getPressure() != null) multiPhMtrInputDispatch.put("Pressure", new JIVariant(mpmInput.getMultiPhaseMeter().getPressure()));
				if (mpmInput.getMultiPhaseMeter().getTemperature() != null) multiPhMtrInputDispatch.put("Temperature", new JIVariant(mpmInput.getMultiPhaseMeter().getTemperature()));
				if (mpmInput.getMultiPhaseMeter().getOilCorrectionFactor() != null) multiPhMtrInputDispatch.put("OilCorrectionFactor", new JIVariant(mpmInput.getMultiPhaseMeter().getOilCorrectionFactor()));
				if (mpmInput.getMultiPhaseMeter().getGasCorrectionFactor() != null) multiPhMtrInputDispatch.put("GasCorrectionFactor", new JIVariant(mpmInput.getMultiPhaseMeter().getGasCorrectionFactor()));
				// The composition adjustment switch is sent with no null check, unlike the numeric
				// values around it.
				multiPhMtrInputDispatch.put("CompositionAdjustmentSwitch", new JIVariant(mpmInput.getMultiPhaseMeter().getCompositionAdjustmentSwitch()));
				if (mpmInput.getMultiPhaseMeter().getDefinedPenelouxCorrectionFactor() != null) multiPhMtrInputDispatch.put("DefinedPenelouxCorrectionFactor", new JIVariant(mpmInput.getMultiPhaseMeter().getDefinedPenelouxCorrectionFactor()));
				if (mpmInput.getMultiPhaseMeter().getPseudoPenelouxCorrectionFactor() != null) multiPhMtrInputDispatch.put("PseudoPenelouxCorrectionFactor", new JIVariant(mpmInput.getMultiPhaseMeter().getPseudoPenelouxCorrectionFactor()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("MultiPhaseMeter is NULL - not setting this for Calsep");
			}

			if (mpmInput.getReservoir() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [Reservoir]...");
				// The gas injection switch is always sent when a reservoir section exists. Min,
				// max, pressure and temperature are sent only when set.
				reservoirInputDispatch.put("GasInjectionSwitch", new JIVariant(mpmInput.getReservoir().getGasInjectionSwitch()));
				if (mpmInput.getReservoir().getMaxPressure() != null) reservoirInputDispatch.put("MaximumPressure", new JIVariant(mpmInput.getReservoir().getMaxPressure()));
				if (mpmInput.getReservoir().getMinPressure() != null) reservoirInputDispatch.put("MinimumPressure", new JIVariant(mpmInput.getReservoir().getMinPressure()));
				if (mpmInput.getReservoir().getPressure() != null) reservoirInputDispatch.put("Pressure", new JIVariant(mpmInput.getReservoir().getPressure()));
				if (mpmInput.getReservoir().getTemperature() != null) reservoirInputDispatch.put("Temperature", new JIVariant(mpmInput.getReservoir().getTemperature()));
				if (mpmInput.getReservoir().getInjectionGas() != null) 
				{		
					if (log.isDebugEnabled())
						log.debug("Setting components on CalsepMPM object [Reservoir]...");
					// Components are written only if both the injection gas object and its
					// component array are non-null. An empty array writes nothing.
					if (mpmInput.getReservoir().getInjectionGas().getComponents() != null)
					{
						Double[] componentList = mpmInput.getReservoir().getInjectionGas().getComponents();
						// Indices sent to the component run from 1 while the Java array runs from
						// 0. For components {0.7, 0.3} this makes two puts: ("Component", 1, 0.7)
						// and ("Component", 2, 0.3).
						for (int i = 1; i<=componentList.length;i++)
						{
							// An indexed property put takes the index variant first and the value
							// variant second. Swapping them would store values under wrong
							// indices.
							Object[] params = new Object[] { new JIVariant(i), new JIVariant(componentList[i-1]) };
							mpmCompositionDispatch.put("Component", params);
						}
					}
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("Reservoir InjectionGas is NULL - not setting this for Calsep");
				}
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("Reservoir is NULL - not setting this for Calsep");
			}

			// Only conductivity and its reference temperature are sent for standard conditions,
			// each when non-null.
			if (mpmInput.getStandardConditions() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [StandardConditions]...");
				if (mpmInput.getStandardConditions().getElectricalConductivity() != null) standardCondsInputDispatch.put("ElectricalConductivity", new JIVariant(mpmInput.getStandardConditions().getElectricalConductivity()));
				if (mpmInput.getStandardConditions().getConductivityTemperature() != null) standardCondsInputDispatch.put("ConductivityTemperature", new JIVariant(mpmInput.getStandardConditions().getConductivityTemperature()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("StandardConditions are NULL - not setting this for Calsep");
			}

			if (mpmInput.getSurfaceSeparation() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [SurfaceSeparation]...");
				if (mpmInput.getSurfaceSeparation().getGasSaturationPressure() != null) surfaceSepInputDispatch.put("GasSaturationPressure", new JIVariant(mpmInput.getSurfaceSeparation().getGasSaturationPressure()));
				if (mpmInput.getSurfaceSeparation().getGasSaturationTemperature() != null) surfaceSepInputDispatch.put("GasSaturationTemperature", new JIVariant(mpmInput.getSurfaceSeparation().getGasSaturationTemperature()));
				if (mpmInput.getSurfaceSeparation().getInletFlowRate() != null) surfaceSepInputDispatch.put("InletFlowRate", new JIVariant(mpmInput.getSurfaceSeparation().getInletFlowRate()));
				if (mpmInput.getSurfaceSeparation().getOilSaturationPressure() != null) surfaceSepInputDispatch.put("OilSaturationPressure", new JIVariant(mpmInput.getSurfaceSeparation().getOilSaturationPressure()));
				if (mpmInput.getSurfaceSeparation().getOilSaturationTemperature() != null) surfaceSepInputDispatch.put("OilSaturationTemperature", new JIVariant(mpmInput.getSurfaceSeparation().getOilSaturationTemperature()));
				// Separation mode and the water saturation switch are always sent when a surface
				// separation section exists. The saturation values and inlet flow rate are sent
				// only when non-null.
				surfaceSepInputDispatch.put("SeparationMode", new JIVariant(mpmInput.getSurfaceSeparation().getSeparationMode()));
				surfaceSepInputDispatch.put("WaterSaturationSwitch", new JIVariant(mpmInput.getSurfaceSeparation().getWaterSaturationSwitch()));
				if (mpmInput.getSurfaceSeparation().getKfactors() != null)
				{
					// Reading SizeKFactors is an extra COM round trip that happens only at debug
					// level. It reports the size the component holds, not the length of the Java
					// array.
					if (log.isDebugEnabled())
					{
						log.debug("Setting values on CalsepMPM object [SurfaceSeparation.Kfactors]...");
						log.debug("Size: "+surfaceSepInputDispatch.get("SizeKFactors").getObjectAsShort());
					}
					Double[] kFactors = mpmInput.getSurfaceSeparation().getKfactors();
					// Writes k-factors with the same 1-based indexing as components. For three
					// k-factors, indices 1, 2 and 3 receive kFactors[0], kFactors[1] and
					// kFactors[2].
					for (int i = 1; i<=kFactors.length;i++)
					{
						Object[] params = new Object[] { new JIVariant(i), new JIVariant(kFactors[i-1]) };
						surfaceSepInputDispatch.put("Kfactors", params);
					}
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("SurfaceSeparation Kfactors are NULL - not setting this for Calsep");
				}
				// Pressures and temperatures are written as separate indexed properties with the
				// same 1-based loop. In the debug output both report one shared size property,
				// SizeSeparatorPressuresTemperatures.
				if (mpmInput.getSurfaceSeparation().getPressures() != null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Setting Pressures values:" + mpmInput.getSurfaceSeparation().getPressures());
						log.debug("Size: "+surfaceSepInputDispatch.get("SizeSeparatorPressuresTemperatures").getObjectAsShort());
					}
					Double[] pressures = mpmInput.getSurfaceSeparation().getPressures();
					for (int i = 1; i<=pressures.length;i++)
					{
						Object[] params = new Object[] { new JIVariant(i), new JIVariant(pressures[i-1]) };
						surfaceSepInputDispatch.put("Pressures", params);
					}
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("SurfaceSeparation Pressures are NULL - not setting this for Calsep");
				}
				if (mpmInput.getSurfaceSeparation().getTemperatures() != null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Setting Temperatures values:" + mpmInput.getSurfaceSeparation().getTemperatures());
						log.debug("Size: "+surfaceSepInputDispatch.get("SizeSeparatorPressuresTemperatures").getObjectAsShort());
					}
					Double[] temp = mpmInput.getSurfaceSeparation().getTemperatures();
					for (int i = 1; i<=temp.length;i++)
					{
						Object[] params = new Object[] { new JIVariant(i), new JIVariant(temp[i-1]) };
						surfaceSepInputDispatch.put("Temperatures", params);
					}
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("SurfaceSeparation Temperatures are NULL - not setting this for Calsep");
				}
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("SurfaceSeparation is NULL - not setting this for Calsep");
			}

			// The three test separator switches are always sent when the section exists. Flow
			// rates, pressure, temperature, measured densities and tolerances are sent only when
			// non-null.
			if (mpmInput.getTestSeparator() != null) 
			{
				if (log.isDebugEnabled())
					log.debug("Setting values on CalsepMPM object [TestSeparator]...");
				if (mpmInput.getTestSeparator().getGasFlowRate() != null) testSeparatorInputDispatch.put("GasFlowRate", new JIVariant(mpmInput.getTestSeparator().getGasFlowRate()));
				if (mpmInput.getTestSeparator().getOilFlowRate() != null) testSeparatorInputDispatch.put("OilFlowRate", new JIVariant(mpmInput.getTestSeparator().getOilFlowRate()));
				if (mpmInput.getTestSeparator().getPressure() != null) testSeparatorInputDispatch.put("Pressure", new JIVariant(mpmInput.getTestSeparator().getPressure()));
				if (mpmInput.getTestSeparator().getTemperature() != null) testSeparatorInputDispatch.put("Temperature", new JIVariant(mpmInput.getTestSeparator().getTemperature()));
				if (mpmInput.getTestSeparator().getMeasuredGasDensity() != null) testSeparatorInputDispatch.put("MeasuredGasDensity", new JIVariant(mpmInput.getTestSeparator().getMeasuredGasDensity()));
				if (mpmInput.getTestSeparator().getMeasuredOilDensity() != null) testSeparatorInputDispatch.put("MeasuredOilDensity", new JIVariant(mpmInput.getTestSeparator().getMeasuredOilDensity()));
				if (mpmInput.getTestSeparator().getMatchToleranceOnDensity() != null) testSeparatorInputDispatch.put("MatchToleranceOnDensity", new JIVariant(mpmInput.getTestSeparator().getMatchToleranceOnDensity()));
				if (mpmInput.getTestSeparator().getMatchToleranceOnGOR() != null) testSeparatorInputDispatch.put("MatchToleranceOnGOR", new JIVariant(mpmInput.getTestSeparator().getMatchToleranceOnGOR()));
				testSeparatorInputDispatch.put("CompositionAdjustmentSwitch", new JIVariant(mpmInput.getTestSeparator().getCompositionAdjustmentSwitch()));
				testSeparatorInputDispatch.put("OilDensityCorrectionSwitch", new JIVariant(mpmInput.getTestSeparator().getOilDensityCorrectionSwitch()));
				testSeparatorInputDispatch.put("GasDensityCorrectionSwitch", new JIVariant(mpmInput.getTestSeparator().getGasDensityCorrectionSwitch()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("TestSeparator is NULL - not setting this for Calsep");
			}
			
			if (log.isDebugEnabled())
				log.debug("mpmCalDispatch.Run()...");

			// The dispatch objects themselves go as arguments, so Run reads the input object
			// filled above and writes its results into the output object created earlier, not into
			// a return value.
			Object[] params = new Object[] { mpmInputDispatch, mpmOutputDispatch };
			
			/**
			 * Call to Calsep dll - 2 parameters passed: input and output. The error is fetched from the output object afterwards.
			 */	
			long startTime = System.currentTimeMillis();
			mpmCalDispatch.callMethod("Run", params);
			displayTimelapse("MPMCalculation.Run()", startTime);
			
			//Check for errors
			JIVariant error = mpmOutputDispatch.get("Error");
			IJIDispatch errorDispatch = (IJIDispatch) JIObjectFactory.narrowObject(error.getObjectAsComObject());
			int errorCode = errorDispatch.get("Number").getObjectAsInt();
			String errorText = errorDispatch.get("Text").getObjectAsString2();
			
			//Fetch data from ouput object
			mpmOutput = getResultFromCalsep(mpmOutputDispatch);
			if(errorCode>0){
				mpmOutput.setErrorCode(errorCode);
				mpmOutput.setErrorText(errorText);
			}else{
				if (log.isInfoEnabled())
					log.info("Call to external Calsep DLL method MPMCalculation.Run() returned sucessfully.");
			}
		} 
		finally 
		{
			// Each session is destroyed in its own try block, so a JIException on one is logged
			// and the remaining sessions are still destroyed. Other exception types are not caught
			// here.
			for (JISession session : new JISession[] { calculationSession, inputSession, outputSession })
			{
				try 
				{
					JISession.destroySession(session);
				} 
				catch (JIException e) 
				{
					log.error("ERROR: Problem closing JISessions: " + e.getMessage(), e);
				}
			}
			if (log.isDebugEnabled())
				log.debug("...end of callMPMCalculation.");
		}
		// Reached only when no exception was thrown, so the value is the output built by
		// getResultFromCalsep.
		return mpmOutput;
	}

	/**
	 * Checks the output object's error first, then reads up to six sections into one MPMOutput. A
	 * section whose handle is null is left unset on the result instead of failing. Every leaf read
	 * is a separate COM property get, so a missing property or a type mismatch surfaces as a
	 * JIException.
	 */
	private MPMOutput getResultFromCalsep(IJIDispatch mpmOutputDispatch) throws JIException, CalsepMPMDllException
	{
		JIVariant outError = mpmOutputDispatch.get("Error");
		IJIDispatch outErrorDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outError.getObjectAsComObject());

		// Any non-zero number, negative or positive, counts as a failure. The text is read only in
		// that case, logged and wrapped into the thrown exception, so no partial output is
		// returned.
		int ERR_Number = outErrorDispatch.get("Number").getObjectAsInt();
		if (ERR_Number != 0) {
			String ERR_Text = outErrorDispatch.get("Text").getObjectAsString2();
			log.error("Error caught from Calsep. Error number: "+ERR_Number + " - Error text:"+ERR_Text);
			throw new CalsepMPMDllException("Error number: "+ERR_Number + " - Error text:"+ERR_Text);
		}

		// phaseOutput is only a scratch variable. Each assignment below holds a new object
		// returned by getPhaseOutput, so no two sections share one PhaseOutput.
		MPMOutput mpmOutput = new MPMOutput();
		PhaseOutput phaseOutput = null;
		
		// All six section handles are fetched up front. Each is then null-checked before its
		// fields are read.
		JIVariant outTestSep = mpmOutputDispatch.get("TestSeparator");
		IJIDispatch outTestSepDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outTestSep.getObjectAsComObject());
		JIVariant outMultiPhMtr = mpmOutputDispatch.get("MultiPhaseMeter");
		IJIDispatch outMultiPhMtrDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outMultiPhMtr.getObjectAsComObject());
		JIVariant outSurfaceSep = mpmOutputDispatch.get("SurfaceSeparation");
		IJIDispatch outSurfaceSepDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outSurfaceSep.getObjectAsComObject());
		JIVariant outReservoir = mpmOutputDispatch.get("Reservoir");
		IJIDispatch outReservoirDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outReservoir.getObjectAsComObject());
		JIVariant outExpCond = mpmOutputDispatch.get("ExportConditions");
		IJIDispatch outExpCondDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outExpCond.getObjectAsComObject());
		JIVariant outStndCond = mpmOutputDispatch.get("StandardConditions");
		IJIDispatch outStndCondDispatch = (IJIDispatch) JIObjectFactory.narrowObject(outStndCond.getObjectAsComObject());
		
		// The test separator result holds three scalar values plus two nested blocks, Calibration
		// and Simulation, each checked for null on its own.
		if (outTestSepDispatch != null) {
			TestSeparatorOutput testSepOutput = new TestSeparatorOutput();
			testSepOutput.setDefinedPenelouxCorrectionFactor(outTestSepDispatch.get("DefinedPenelouxCorrectionFactor").getObjectAsDouble());
			testSepOutput.setPseudoPenelouxCorrectionFactor(outTestSepDispatch.get("PseudoPenelouxCorrectionFactor").getObjectAsDouble());
			testSepOutput.setTotalSaturatedWaterFlowRate(outTestSepDispatch.get("TotalSaturatedWaterFlowRate").getObjectAsDouble());

			// A calibration block holds a match factor and up to four phase results: Total, Gas,
			// Oil and Water. A null phase leaves that slot unset on the CalibrationOutput.
			JIVariant TS_outCal = outTestSepDispatch.get("Calibration");
			IJIDispatch TS_outCalibrationDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_outCal.getObjectAsComObject());
			if (TS_outCalibrationDispatch != null) {
				CalibrationOutput calibrationOutput = new CalibrationOutput();
				calibrationOutput.setMatchFactor(TS_outCalibrationDispatch.get("MatchFactor").getObjectAsDouble());

				JIVariant TS_c_outTotal = TS_outCalibrationDispatch.get("Total");
				IJIDispatch TS_c_totalDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_c_outTotal.getObjectAsComObject());

				if (TS_c_totalDispatch != null) {
					phaseOutput = getPhaseOutput(TS_c_totalDispatch);
					calibrationOutput.setTotal(phaseOutput);
				}

				JIVariant TS_c_outGas = TS_outCalibrationDispatch.get("Gas");
				IJIDispatch TS_c_gasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_c_outGas.getObjectAsComObject());
				if (TS_c_gasDispatch != null) {
					phaseOutput = getPhaseOutput(TS_c_gasDispatch);
					calibrationOutput.setGas(phaseOutput);
				}

				JIVariant TS_c_outOil = TS_outCalibrationDispatch.get("Oil");
				IJIDispatch TS_c_oilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_c_outOil.getObjectAsComObject());
				if (TS_c_oilDispatch != null) {
					phaseOutput = getPhaseOutput(TS_c_oilDispatch);
					calibrationOutput.setOil(phaseOutput);
				}

				JIVariant TS_c_outWater = TS_outCalibrationDispatch.get("Water");
				IJIDispatch TS_c_waterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_c_outWater.getObjectAsComObject());
				if (TS_c_waterDispatch != null) {
					phaseOutput = getPhaseOutput(TS_c_waterDispatch);
					calibrationOutput.setWater(phaseOutput);
				}
				testSepOutput.setCalibration(calibrationOutput);
			}

			// Simulation has the same shape as Calibration and is stored in the same
			// CalibrationOutput type, read property by property the same way.
			JIVariant TS_outSim = outTestSepDispatch.get("Simulation");
			IJIDispatch TS_outSimDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_outSim.getObjectAsComObject());
			if (TS_outSimDispatch != null) {
				CalibrationOutput simulation = new CalibrationOutput();
				simulation.setMatchFactor(TS_outSimDispatch.get("MatchFactor").getObjectAsDouble());

				JIVariant TS_s_outTotal = TS_outSimDispatch.get("Total");
				IJIDispatch TS_s_totalDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_s_outTotal.getObjectAsComObject());
				if (TS_s_totalDispatch != null) {
					phaseOutput = getPhaseOutput(TS_s_totalDispatch);
					simulation.setTotal(phaseOutput);
				}

				JIVariant TS_s_outGas = TS_outSimDispatch.get("Gas");
				IJIDispatch TS_s_gasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_s_outGas.getObjectAsComObject());
				if (TS_s_gasDispatch != null) {
					phaseOutput = getPhaseOutput(TS_s_gasDispatch);
					simulation.setGas(phaseOutput);
				}

				JIVariant TS_s_outOil = TS_outSimDispatch.get("Oil");
				IJIDispatch TS_s_oilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_s_outOil.getObjectAsComObject());
				if (TS_s_oilDispatch != null) {
					phaseOutput = getPhaseOutput(TS_s_oilDispatch);
					simulation.setOil(phaseOutput);
				}

				JIVariant TS_s_outWater = TS_outSimDispatch.get("Water");
				IJIDispatch TS_s_waterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(TS_s_outWater.getObjectAsComObject());
				if (TS_s_waterDispatch != null) {
					phaseOutput = getPhaseOutput(TS_s_waterDispatch);
					simulation.setWater(phaseOutput);
				}
				testSepOutput.setSimulation(simulation);
			}
			mpmOutput.setTestSeparator(testSepOutput);
		}

		// The multiphase meter result reads its four correction factors, then Calibration and
		// Simulation blocks identical in shape to the test separator's.
		if (outMultiPhMtrDispatch != null) {
			MultiPhaseMeterOutput multiphasemeter = new MultiPhaseMeterOutput();
			multiphasemeter.setDefinedPenelouxCorrectionFactor(outMultiPhMtrDispatch.get("DefinedPenelouxCorrectionFactor").getObjectAsDouble());
			multiphasemeter.setPseudoPenelouxCorrectionFactor(outMultiPhMtrDispatch.get("PseudoPenelouxCorrectionFactor").getObjectAsDouble());
			multiphasemeter.setGasCorrectionFactor(outMultiPhMtrDispatch.get("GasCorrectionFactor").getObjectAsDouble());
			multiphasemeter.setOilCorrectionFactor(outMultiPhMtrDispatch.get("OilCorrectionFactor").getObjectAsDouble());

			JIVariant MPM_outCal = outMultiPhMtrDispatch.get("Calibration");
			IJIDispatch MPM_outCalibrationDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_outCal.getObjectAsComObject());
			if (MPM_outCalibrationDispatch != null) {
				CalibrationOutput calibration = new CalibrationOutput();
				calibration.setMatchFactor(MPM_outCalibrationDispatch.get("MatchFactor").getObjectAsDouble());

				JIVariant MPM_c_outTotal = MPM_outCalibrationDispatch.get("Total");
				IJIDispatch MPM_c_totalDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_c_outTotal.getObjectAsComObject());
				if (MPM_c_totalDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_c_totalDispatch);
					calibration.setTotal(phaseOutput);
				}

				JIVariant MPM_c_outGas = MPM_outCalibrationDispatch.get("Gas");
				IJIDispatch MPM_c_gasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_c_outGas.getObjectAsComObject());
				if (MPM_c_gasDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_c_gasDispatch);
					calibration.setGas(phaseOutput);
				}

				JIVariant MPM_c_outOil = MPM_outCalibrationDispatch.get("Oil");
				IJIDispatch MPM_c_oilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_c_outOil.getObjectAsComObject());
				if (MPM_c_oilDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_c_oilDispatch);
					calibration.setOil(phaseOutput);
				}

				JIVariant MPM_c_outWater = MPM_outCalibrationDispatch.get("Water");
				IJIDispatch MPM_c_waterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_c_outWater.getObjectAsComObject());
				if (MPM_c_waterDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_c_waterDispatch);
					calibration.setWater(phaseOutput);
				}
				multiphasemeter.setCalibration(calibration);
			}

			JIVariant MPM_outSim = outMultiPhMtrDispatch.get("Simulation");
			IJIDispatch MPM_outSimDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_outSim.getObjectAsComObject());
			if (MPM_outSimDispatch != null) {
				CalibrationOutput simulation = new CalibrationOutput();
				simulation.setMatchFactor(MPM_outSimDispatch.get("MatchFactor").getObjectAsDouble());

				JIVariant MPM_s_outTotal = MPM_outSimDispatch.get("Total");
				IJIDispatch MPM_s_totalDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_s_outTotal.getObjectAsComObject());
				if (MPM_s_totalDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_s_totalDispatch);
					simulation.setTotal(phaseOutput);
				}

				JIVariant MPM_s_outGas = MPM_outSimDispatch.get("Gas");
				IJIDispatch MPM_s_gasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_s_outGas.getObjectAsComObject());
				if (MPM_s_gasDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_s_gasDispatch);
					simulation.setGas(phaseOutput);
				}

				JIVariant MPM_s_outOil = MPM_outSimDispatch.get("Oil");
				IJIDispatch MPM_s_oilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_s_outOil.getObjectAsComObject());
				if (MPM_s_oilDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_s_oilDispatch);
					simulation.setOil(phaseOutput);
				}

				JIVariant MPM_s_outWater = MPM_outSimDispatch.get("Water");
				IJIDispatch MPM_s_waterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(MPM_s_outWater.getObjectAsComObject());
				if (MPM_s_waterDispatch != null) {
					phaseOutput = getPhaseOutput(MPM_s_waterDispatch);
					simulation.setWater(phaseOutput);
				}
				multiphasemeter.setSimulation(simulation);
			}
			mpmOutput.setMultiPhaseMeter(multiphasemeter);
		}

		// Surface separation has two saturated-water flow rates and Gas, Oil and Water phases.
		// There is no Total phase here, unlike the calibration blocks.
		if (outSurfaceSepDispatch != null) {
			SurfaceSeparationOutput surfaceSep = new SurfaceSeparationOutput();
			surfaceSep.setSaturatedWaterInGasFlowRate(outSurfaceSepDispatch.get("SaturatedWaterInGasFlowRate").getObjectAsDouble());
			surfaceSep.setSaturatedWaterInOilFlowRate(outSurfaceSepDispatch.get("SaturatedWaterInOilFlowRate").getObjectAsDouble());

			JIVariant SS_outGas = outSurfaceSepDispatch.get("Gas");
			IJIDispatch SS_outGasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SS_outGas.getObjectAsComObject());
			if (SS_outGasDispatch != null) {
				phaseOutput = getPhaseOutput(SS_outGasDispatch);
				surfaceSep.setGas(phaseOutput);
			}

			JIVariant SS_outOil = outSurfaceSepDispatch.get("Oil");
			IJIDispatch SS_outOilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SS_outOil.getObjectAsComObject());
			if (SS_outOilDispatch != null) {
				phaseOutput = getPhaseOutput(SS_outOilDispatch);
				surfaceSep.setOil(phaseOutput);
			}

			JIVariant SS_outWater = outSurfaceSepDispatch.get("Water");
			IJIDispatch SS_outWaterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SS_outWater.getObjectAsComObject());
			if (SS_outWaterDispatch != null) {
				phaseOutput = getPhaseOutput(SS_outWaterDispatch);
				surfaceSep.setWater(phaseOutput);
			}
			mpmOutput.setSurfaceSeparation(surfaceSep);
		}

		// The reservoir reads five scalar values and an optional closest-match composition list.
		if (outReservoirDispatch != null) {
			ReservoirOutput reservoir = new ReservoirOutput();
			reservoir.setPressure(outReservoirDispatch.get("Pressure").getObjectAsDouble());
			reservoir.setAddedVolumeInjectionGas(outReservoirDispatch.get("AddedVolumeInjectionGas").getObjectAsDouble());
			reservoir.setClosestGORMatch(outReservoirDispatch.get("ClosestGORMatch").getObjectAsDouble());
			reservoir.setClosestOilDensityMatch(outReservoirDispatch.get("ClosestOilDensityMatch").getObjectAsDouble());
			reservoir.setPenelouxCorrectionFactor(outReservoirDispatch.get("PenelouxCorrectionFactor").getObjectAsDouble());

			JIVariant R_ClosestResComp = outReservoirDispatch.get("ClosestReservoirComposition");
			IJIDispatch R_ClosestResCompDispatch = (IJIDispatch) JIObjectFactory.narrowObject(R_ClosestResComp.getObjectAsComObject());
			if (R_ClosestResCompDispatch != null) {
				// The loop reads one fewer component than SizeCompositions reports. If it reports
				// 5, components 1 to 4 are read. If it reports 0 or 1, the loop runs zero times
				// and an empty list is stored.
				int sizeCompositions = R_ClosestResCompDispatch.get("SizeCompositions").getObjectAsShort() - 1;
				List<Double> componentList = new ArrayList<Double>();
				//Interate over composition and get values for each component and add to List
				for (int i = 0; i < sizeCompositions; i++)
				{
					// An indexed get takes the index as an argument array and returns an array of
					// variants. Element 0 carries the value, converted to double.
					componentList.add(R_ClosestResCompDispatch.get("Component", new Object[]{(i + 1)})[0].getObjectAsDouble());
				}
				reservoir.setClosestReservoirCompositionComponent(componentList);
			}
			mpmOutput.setReservoir(reservoir);
		}

		// Export conditions add a GOR value to the usual Gas, Oil and Water phases.
		if (outExpCondDispatch != null) {
			ExportConditionsOutput exportConditions = new ExportConditionsOutput();
			exportConditions.setGor(outExpCondDispatch.get("GOR").getObjectAsDouble());

			JIVariant EC_outGas = outExpCondDispatch.get("Gas");
			IJIDispatch EC_outGasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(EC_outGas.getObjectAsComObject());
			if (EC_outGasDispatch != null) {
				phaseOutput = getPhaseOutput(EC_outGasDispatch);
				exportConditions.setGas(phaseOutput);
			}

			JIVariant EC_outOil = outExpCondDispatch.get("Oil");
			IJIDispatch EC_outOilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(EC_outOil.getObjectAsComObject());
			if (EC_outOilDispatch != null) {
				phaseOutput = getPhaseOutput(EC_outOilDispatch);
				exportConditions.setOil(phaseOutput);
			}

			JIVariant EC_outWater = outExpCondDispatch.get("Water");
			IJIDispatch EC_outWaterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(EC_outWater.getObjectAsComObject());
			if (EC_outWaterDispatch != null) {
				phaseOutput = getPhaseOutput(EC_outWaterDispatch);
				exportConditions.setWater(phaseOutput);
			}
			mpmOutput.setExportConditions(exportConditions);
		}

		// Standard conditions carry only the Gas, Oil and Water phases, each set only when its
		// handle is non-null.
		if (outStndCondDispatch != null) {
			StandardConditionsOutput standardConditions = new StandardConditionsOutput();

			JIVariant SC_outGas = outStndCondDispatch.get("Gas");
			IJIDispatch SC_outGasDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SC_outGas.getObjectAsComObject());
			if (SC_outGasDispatch != null) {
				phaseOutput = getPhaseOutput(SC_outGasDispatch);
				standardConditions.setGas(phaseOutput);
			}

			JIVariant SC_outOil = outStndCondDispatch.get("Oil");
			IJIDispatch SC_outOilDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SC_outOil.getObjectAsComObject());
			if (SC_outOilDispatch != null) {
				phaseOutput = getPhaseOutput(SC_outOilDispatch);
				standardConditions.setOil(phaseOutput);
			}

			JIVariant SC_outWater = outStndCondDispatch.get("Water");
			IJIDispatch SC_outWaterDispatch = (IJIDispatch) JIObjectFactory.narrowObject(SC_outWater.getObjectAsComObject());
			if (SC_outWaterDispatch != null) {
				phaseOutput = getPhaseOutput(SC_outWaterDispatch);
				standardConditions.setWater(phaseOutput);
			}
			mpmOutput.setStandardConditions(standardConditions);
		}

		return mpmOutput;
	}
	
	/**
	 * Reads one phase object into a PhaseOutput: a mass flow rate, a volume flow rate, a
	 * composition list and a property list. Unlike the section readers above, it does not
	 * null-check the nested MassFlow, VolumeFlow, Composition or Properties handles before reading
	 * them.
	 */
	private PhaseOutput getPhaseOutput(IJIDispatch dispatch) throws JIException
	{
		PhaseOutput	phaseOutput = new PhaseOutput();
		
		JIVariant massFlow = dispatch.get("MassFlow");
		IJIDispatch massFlowDispatch = (IJIDispatch) JIObjectFactory.narrowObject(massFlow.getObjectAsComObject());
		// Both flow sub-objects expose their value through a property named Rate. Only that value
		// is kept for each.
		phaseOutput.setMassflowrate(massFlowDispatch.get("Rate").getObjectAsDouble());

		JIVariant volumeFlow = dispatch.get("VolumeFlow");
		IJIDispatch volumeFlowDispatch = (IJIDispatch) JIObjectFactory.narrowObject(volumeFlow.getObjectAsComObject());
		phaseOutput.setVolumeflowrate(volumeFlowDispatch.get("Rate").getObjectAsDouble());

		JIVariant composition = dispatch.get("Composition");
		IJIDispatch compositionDispatch = (IJIDispatch) JIObjectFactory.narrowObject(composition.getObjectAsComObject());
		
		// Uses the same size-minus-one count as the reservoir composition. A reported size of 3
		// yields Component 1 and Component 2 in list positions 0 and 1.
		int componentSize = compositionDispatch.get("SizeCompositions").getObjectAsShort() - 1;
		List<Double> componentList = new ArrayList<Double>();
		//Interate over composition and get values for each component and add to List
		for (int i = 0; i < componentSize; i++)
		{
			componentList.add(compositionDispatch.get("Component", new Object[]{(i + 1)})[0].getObjectAsDouble());
		}
		phaseOutput.setMpmCompositionComponents(componentList);

		JIVariant property = dispatch.get("Properties");
		IJIDispatch propertyDispatch = (IJIDispatch) JIObjectFactory.narrowObject(property.getObjectAsComObject());

		// The number of properties is fixed in code rather than read from the component.
		// Properties 1 to 18 are always requested, and a component exposing fewer makes the get
		// for a missing index fail with JIException.
		int propertiesSize = 18;
		List<Double> propertiesList = new ArrayList<Double>();
		//Interate over properties and get values for each property and add to List
		for (int j = 0; j < propertiesSize; j++)
		{
			propertiesList.add(propertyDispatch.get("Property", new Object[]{(j + 1)})[0].getObjectAsDouble());
		}
		if(propertiesList.size() > 0){
			phaseOutput.setProperties(propertiesList);	
		}
		return phaseOutput; 
	}

	/**
	 * Logs elapsed seconds at debug level and returns the current time. For a start of 1000 ms and
	 * a current time of 3500 ms it logs "msg: 2.5sec." and returns 3500.
	 */
	private long displayTimelapse(String msg, long startTime)
	{
		long now = System.currentTimeMillis();
		if (log.isDebugEnabled())
			log.debug(msg+": "+((now - startTime) / 1000.0)+"sec.");
		
		return now;
	}
}
