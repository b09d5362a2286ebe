/*
 * Runs a mix calculation on local COM components through j-Interop DCOM. It reads the connection
 * settings for one application key, opens three authenticated sessions and creates one COM
 * instance each for the calculation, input and output ProgIDs. The input object is filled from a
 * MixInput, the calculation's Run is called with the input and output objects, the output's error
 * is checked, and the mixed fluid string is returned. All three sessions are destroyed in the
 * finally block whatever the outcome.
 */
package com.ec.prod.bs.pvtcalsep.container;

import com.ec.eccore.util.JInteropHelper;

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

public class MixCalculation {
	static Logger log = Logger.getLogger(MixCalculation.class);

	/**
	 * Key passed to every JInteropHelper lookup (log level, domain, user, password), so all
	 * settings for one call come from the same configuration entry.
	 */
	private static final String JInteropApplication = "calsep";
	private static final String progId_MixCalculation = "CalsepMPM.MixCalculation";
	private static final String progId_MixInput = "CalsepMPM.MixInput";
	private static final String progId_MixOutput = "CalsepMPM.MixOutput";

	/**
	 * Returns the XMLFluid string read from the output object after Run succeeds. Throws
	 * CalsepMPMDllException when the reported error number is above zero, and lets setup or
	 * j-Interop exceptions propagate after the sessions are torn down.
	 */
	public String run(MixInput input) throws Exception {
		JISession session_MixCalc = null;
		JISession session_MixIn = null;
		JISession session_MixOut = null;
		String xmlFluid = null;

		try {

			// Level.parse accepts a level name or an integer; an unparseable value throws
			// IllegalArgumentException before any session exists.
			JISystem.getLogger().setLevel(
					Level.parse(JInteropHelper.getLogLevel(JInteropApplication)));
			JISystem.setAutoRegisteration(true);

			String domain = JInteropHelper.getDomain(JInteropApplication);
			String user = JInteropHelper.getUser(JInteropApplication);
			String pswrd = JInteropHelper.getClearTextPassword(JInteropApplication);

			// Each COM server gets its own session; all three use the same credentials, and the
			// calls below give each one session security with NTLMv2.
			session_MixCalc = JISession.createSession(domain, user, pswrd);
			session_MixIn = JISession.createSession(domain, user, pswrd);
			session_MixOut = JISession.createSession(domain, user, pswrd);

			session_MixCalc.useSessionSecurity(true);
			session_MixCalc.useNTLMv2(true);
			session_MixIn.useSessionSecurity(true);
			session_MixIn.useNTLMv2(true);
			session_MixOut.useSessionSecurity(true);
			session_MixOut.useNTLMv2(true);

			JIComServer comServerMixCalculation = new JIComServer(JIProgId
					.valueOf(progId_MixCalculation), "localhost", session_MixCalc);
			JIComServer comServerMixInput = new JIComServer(JIProgId
					.valueOf(progId_MixInput), "localhost", session_MixIn);
			JIComServer comServerMixOutput = new JIComServer(JIProgId
					.valueOf(progId_MixOutput), "localhost", session_MixOut);

			IJIComObject mixCalc_ComObj = comServerMixCalculation.createInstance();
			IJIComObject mixInput_ComObj = comServerMixInput.createInstance();
			IJIComObject mixOutput_ComObj = comServerMixOutput.createInstance();

			// We need to find the appropriate Java objects equivalent of above
			// Com objects (for e.g. IJIComObjects to JIDispatch or JIUnknown)
			// IJIComObject has no mapping for its attributes and methods for
			// Automation interface, refer to JavaDocs.
			// For this reason we use IJIDispatch interface:
			IJIDispatch mixCalc_Dispatch = (IJIDispatch) JIObjectFactory
					.narrowObject(mixCalc_ComObj.queryInterface("00020400-0000-0000-c000-000000000046"));
			IJIDispatch mixInput_Dispatch = (IJIDispatch) JIObjectFactory
					.narrowObject(mixInput_ComObj.queryInterface("00020400-0000-0000-c000-000000000046"));
			IJIDispatch mixOutput_Dispatch = (IJIDispatch) JIObjectFactory
					.narrowObject(mixOutput_ComObj.queryInterface("00020400-0000-0000-c000-000000000046"));

			// Populate mix constants
			mixInput_Dispatch.put("MixType", new JIVariant(input.getMixType()));
			mixInput_Dispatch.put("NumberOfFluids", new JIVariant(input.getNumberOfFluids()));

			// Populate mix parameters
			Object[] parameters_FlowRates;
			// FlowRates is an indexed property set one entry at a time with a 1-based index, while
			// the Java list is 0-based. With two fluids the puts are FlowRates(1)=flowRates.get(0)
			// and FlowRates(2)=flowRates.get(1). The count comes from XMLFluids, so flowRates
			// needs at least that many entries or get throws IndexOutOfBoundsException; a null
			// XMLFluids gives zero and skips both loops.
			for (int i = 1; i <= input.getNumberOfFluids(); i++) {
				parameters_FlowRates = new Object[] { i,
						new JIVariant(input.getFlowRates().get((i - 1)).doubleValue()),
				};
				mixInput_Dispatch.put("FlowRates", parameters_FlowRates);
			}

			Object[] parameters_Fluids;
			for (int i = 1; i <= input.getNumberOfFluids(); i++) {
				parameters_Fluids = new Object[] { i, new JIVariant(input.getXMLFluids()
						.get((i - 1))),
				};
				mixInput_Dispatch.put("XMLFluids", parameters_Fluids);
			}

			// Method calling: mixCalc_Dispatch.Run([input], [output])
			log.info("Calling external DLL method: mixCalDispatch.Run()...");
			// Both dispatch objects are passed as Run's arguments, so the calculation reads the
			// populated input object and writes into the output object.
			Object[] parameters = new Object[] { mixInput_Dispatch, mixOutput_Dispatch };
			// Use callMethod on JIDispatch interface.
			mixCalc_Dispatch.callMethod("Run", parameters);

			// Check for errors (and return error message) if found
			JIVariant error = mixOutput_Dispatch.get("Error");
			// Error is itself a COM object, so its Number and Text are read through a second
			// dispatch narrowed from the variant.
			IJIDispatch errorDispatch = (IJIDispatch) JIObjectFactory.narrowObject(error
					.getObjectAsComObject());
			int errorCode = errorDispatch.get("Number").getObjectAsInt();
			String errorTxt = errorDispatch.get("Text").getObjectAsString2();

			// Only a positive number counts as failure; zero or a negative number goes on to read
			// XMLFluid.
			if (errorCode > 0) {
				throw new CalsepMPMDllException(
						"Error calling external Calsep method MixCalculation.Run(): ErrorCode=["
								+ errorCode + "] ErrorTxt=[" + errorTxt + "]");
			}
			log.info("Call to external DLL method MixCalculation.Run() returned sucessfully.");

			// Get mix fluid in xml format:
			JIVariant xmlFluidVariantFromCalsep = mixOutput_Dispatch.get("XMLFluid");
			xmlFluid = xmlFluidVariantFromCalsep.getObjectAsString2();

		} finally {
			// Each destroy has its own try, so a failure closing one session is logged and does
			// not stop the others or replace an exception already thrown from the try block.
			for (JISession session : new JISession[] { session_MixCalc, session_MixIn, session_MixOut }) {
				try {
					JISession.destroySession(session);
				} catch (JIException e) {
					log.error("ERROR: Problem closing JISessions: " + e.getMessage(), e);
				}
			}
		}

		return xmlFluid;
	}
}
