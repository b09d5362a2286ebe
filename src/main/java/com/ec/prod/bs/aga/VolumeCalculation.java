/*
 * Computes a gas volume for a time period from orifice meter inputs given as strings. It parses
 * the inputs, can run an AGA8 calculation for compressibility and densities, then runs an AGA3
 * orifice calculation and scales the flow rate it returns. Validation runs in stages: each stage
 * collects a message for every missing input and aborts before the next stage if any were found.
 * An abort or library error sets status code 2 and the message on the UserEventResponse and
 * returns -1.0. A library warning sets status 1 only if no status was set before, and the
 * calculation goes on. The AGA8 results reach the AGA3 inputs through shared DoubleValue holders,
 * so the AGA8 call must come before the AGA3 call.
 */
package com.ec.prod.bs.aga;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.prod.bs.agalib.AGA3SA;
import com.ec.prod.bs.agalib.AGA8PLSG;
import com.ec.prod.bs.agalib.DoubleValue;
import com.ec.prod.bs.agalib.IntValue;

import org.apache.log4j.Logger;

/**
 * This class implements the algorithm for computing gas flow based on AGA3 and AGA8 computations.
 */
public class VolumeCalculation {
	/**
	 * Shared by every call; it is used only for debug output of inputs and library messages.
	 */
	static Logger log = Logger.getLogger(VolumeCalculation.class);
	/**
	 * Returns a fixed revision string that depends on no input.
	 */
	public static String getRevision() {
		return "$Revision: 1.12 $";
	}
	
	/**
	 * Returns the standard volume in cubic meters for the given hours, or -1.0 when an input is
	 * missing or a library call reports an error; in that case resp carries status 2 and the
	 * reason. A null string and an empty string are treated alike as missing.
	 */
	public static double AGA(UserEventResponse resp, double hours, String strUseAga8, String strMethod,
			String strStaticPress, String strDiffPress, String strFlowingTempF,
			String strSpecGravity, String strGRGR, String strHV, String strX1,
			String strX2, String strX3, String strX4, String strTB,
			String strPB, String strTGR, String strPGR, String strTD,
			String strPD, String strTH, String strGRS, String strVISC,
			String strKFAC, String strIFLUID, String strZAIRS, String strFPVS,
			String strRHOTP, String strRHOS, String strTS, String strPS,
			String strNTAPS, String strDM, String strMATPIPE, String strTPIPE, String strNPLOC, String strFACTR,
			String strMATORF, String strDO_VAR, String strTORF) {

		//Error msg
		String strErrorMsg = "";
		
		// The null and empty checks before each parse are the only guards this method applies to
		// the input strings.
		ConvertValue cv = new ConvertValue();
		

		//Input variables for AGA8
		int Method = 1;
		//Flowing Temperature. It is converted to Degree Rankine (Degree F + 459.67)
		double flowingTempF = 0;
		// GRGR, HV and X[2] must be consistent for AGA8 (code 8), and a GRGR outside 0.55 to 0.870
		// stops AGA8 (code 15).
		double GRGR = 0;
		double HV = 0;
		double X1 = 0;
		double X2 = 0;
		double X3 = 0;
		double X4 = 0;
		// The array copies the values X1 to X4 hold at this point, all 0, so later assignments to
		// X1..X4 do not reach it; that is why each is also written into X explicitly. Index 0
		// stays 0.
		double [] X =  {0,X1,X2,X3,X4};//Must be Length = 5
		// TF holds the flowing temperature in Rankine and feeds only the AGA8 inputs; AGA3
		// receives the Fahrenheit value.
		double TF = 0;
		double PF = 0;
		double TB = 0;
		double PB = 0;
		double TGR = 0;
		double PGR = 0;
		double TD = 0;
		double PD = 0;
		double TH = 0;
		//Other values
		double VISC = 0;
		double KFAC = 0;
		// AGA3 accepts only 1 or 2 here (error 61).
		int IFLUID = 0;
		double ZAIRS = 0;
		// In the AGA8 branch this falls back to the AGA8 GRS output when not configured; without
		// AGA8 it must be configured.
		double aga3GRS = 0;
		double TS = 0;
		double PS = 0;
		// NTAPS must be 1 or 2 (AGA3 error 51), and NPLOC must agree with it (error 64).
		int NTAPS = 0;
		double DM = 0;
		// MATPIPE and MATORF each accept 1, 2 or 3 (AGA3 error 54).
		int MATPIPE = 0;
		double TPIPE = 0;
		int NPLOC = 0;
		double FACTR = 0;
		int MATORF = 0;
		double DO_VAR = 0;
		double TORF = 0;
		// HW is the differential pressure; AGA3 error 58 rejects values at or below zero.
		double HW = 0;

		
		//Return values as DoubleValue objects
		DoubleValue aga8TS = new DoubleValue(0);
		DoubleValue aga8PS = new DoubleValue(0);
		DoubleValue ZF = new DoubleValue(0);
		DoubleValue ZB = new DoubleValue(0);
		DoubleValue ZS = new DoubleValue(0);
		// RHOTP, RHOS and FPVS are shared by both library calls: AGA8 writes them, configuration
		// may overwrite them, and AGA3 reads them.
		DoubleValue RHOTP = new DoubleValue(0);
		DoubleValue RHOB = new DoubleValue(0);
		DoubleValue RHOS = new DoubleValue(0);
		DoubleValue FPVS = new DoubleValue(0);
		DoubleValue MWGAS = new DoubleValue(0);
		DoubleValue GRB = new DoubleValue(0);
		DoubleValue GRS = new DoubleValue(0);
		DoubleValue QV = new DoubleValue(0);
		DoubleValue DOC = new DoubleValue(0);
		DoubleValue DMC = new DoubleValue(0);
		DoubleValue EV = new DoubleValue(0);
		DoubleValue CD = new DoubleValue(0);
		DoubleValue FN = new DoubleValue(0);
		DoubleValue FC = new DoubleValue(0);
		DoubleValue FSL = new DoubleValue(0);
		DoubleValue FA = new DoubleValue(0);
		DoubleValue CPRM = new DoubleValue(0);
		DoubleValue Y = new DoubleValue(0);
		DoubleValue FB = new DoubleValue(0);
		DoubleValue FR = new DoubleValue(0);
		DoubleValue FPB = new DoubleValue(0);
		DoubleValue FTB = new DoubleValue(0);
		DoubleValue FTF = new DoubleValue(0);
		DoubleValue FGR = new DoubleValue(0);
		IntValue CDFLAG = new IntValue(0);
		DoubleValue AVGVEL = new DoubleValue(0);
		DoubleValue RED = new DoubleValue(0);
		DoubleValue BETA = new DoubleValue(0);


		//Process the AGA3 necessary parameters
		if(strStaticPress != null && !strStaticPress.equals("")){
			PF = cv.convertStringToDouble(strStaticPress);
		} else {
			strErrorMsg = strErrorMsg + "Missing static pressure.\n";
		}
		if(strFlowingTempF != null && !strFlowingTempF.equals("")){
			flowingTempF = cv.convertStringToDouble(strFlowingTempF);
			// Example: 60 °F gives TF = 60 + 459.67 = 519.67 °R.
			TF = flowingTempF + 459.67;
		} else {
			strErrorMsg = strErrorMsg + "Missing flowing temperature.\n";
		}
		
		// Status 2 marks a failed calculation, and -1.0 is the result callers get in place of a
		// volume.
		if(!strErrorMsg.equals("")){
			strErrorMsg = "Calculation is aborted\n. " + strErrorMsg;
			log.debug(strErrorMsg);
			resp.setStatusCode(2);
			resp.setText(strErrorMsg);
			return -1.0;
		}
		
		
		//Process the AGA 8 variables if the strUseAga8 is "Y" 
		if (strUseAga8.equalsIgnoreCase("Y")){
			if(strMethod != null && !strMethod.equals("")){
				// When this branch passes validation, Method is always set from the string; AGA8
				// accepts only 1 or 2 (code 11).
				Method = cv.convertStringToInt(strMethod);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Method.\n";
			}
			if(strGRGR != null && !strGRGR.equals("")){
				GRGR = cv.convertStringToDouble(strGRGR);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Gas relative density at reference conditions.\n";
			}
			if(strHV != null && !strHV.equals("")){
				HV = cv.convertStringToDouble(strHV);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Gross volumetric heating value.\n";
			}
			
			if(strX1 != null && !strX1.equals("")){
				X1 = cv.convertStringToDouble(strX1);
				X[1] = X1; 
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Nitrogen mole fraction.\n";
			}
			if(strX2 != null && !strX2.equals("")){
				X2 = cv.convertStringToDouble(strX2);
				X[2] = X2;
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Carbon dioxide mole fraction.\n";
			}
			if(strX3 != null && !strX3.equals("")){
				X3 = cv.convertStringToDouble(strX3);
				X[3] = X3;
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Hydrogen mole fraction.\n";
			}
			if(strX4 != null && !strX4.equals("")){
				X4 = cv.convertStringToDouble(strX4);
				X[4] = X4;
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Carbon monocide mole fraction.\n";
			}
			
			
			if(strTB != null && !strTB.equals("")){
				TB = cv.convertStringToDouble(strTB);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Base temperature.\n";
			}
			if(strPB != null && !strPB.equals("")){
				PB = cv.convertStringToDouble(strPB);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Base pressure.\n";
			}
			
			if(strTGR != null && !strTGR.equals("")){
				TGR = cv.convertStringToDouble(strTGR);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Reference temp. for relative density.\n";
			}
			if(strPGR != null && !strPGR.equals("")){
				PGR = cv.convertStringToDouble(strPGR);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Reference press. for relative density.\n";
			}
			if(strTD != null && !strTD.equals("")){
				TD = cv.convertStringToDouble(strTD);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Reference temp. for calorimeter density.\n";
			}
			if(strPD != null && !strPD.equals("")){
				PD = cv.convertStringToDouble(strPD);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Reference press. for calorimeter density.\n";
			}
			if(strTH != null && !strTH.equals("")){
				TH = cv.convertStringToDouble(strTH);
			} else {
				strErrorMsg = strErrorMsg + "Missing AGA 8 Reference temp. for combusion.\n";
			}
			
			// TS and PS are not converted below; AGA3 takes them in the units its errors 62 and 63
			// check, 60.0 °F and 14.73 psia.
			if(strTS != null && !strTS.equals("")){
				TS = cv.convertStringToDouble(strTS);
			} else {
				strErrorMsg = strErrorMsg + "Missing configuration of standard temperature for the system.\n";
			}
			if(strPS != null && !strPS.equals("")){
				PS = cv.convertStringToDouble(strPS);
			} else {
				strErrorMsg = strErrorMsg + "Missing configuration of standard pressure for the system.\n";
			}
			
			//Exit the execution if there is error at initialization
			if(!strErrorMsg.equals("")){
				strErrorMsg = "AGA3 Calculations error. Calculation is aborted\n. " + strErrorMsg;
				log.debug(strErrorMsg);
				resp.setStatusCode(2);
				resp.setText(strErrorMsg);
				return -1.0;
			}
			
			
			//Conversions 
			//Temperatures are scaled by 5/9 (Rankine -> Kelvin)
			//Pressures are converted from PSI to MPa (PSI * 0.006894757)
			double aga8TF = TF * 5.0/9.0; // degree R -> degree K
			// Example: PF = 100 psi gives 0.6894757 MPa, and TF = 519.67 °R gives about 288.71 K.
			double aga8PF = PF * 0.006894757;
			
			// The base and reference values are overwritten in place, so from here on TB, PB, TGR,
			// PGR, TD, PD and TH hold the converted units; AGA3 uses none of them.
			TB = TB * 5.0/9.0;
			PB = PB * 0.006894757;
			
			TGR = TGR * 5.0/9.0;
			PGR = PGR * 0.006894757;
			
			TD = TD * 5.0/9.0;
			PD = PD * 0.006894757;
			
			TH = TH * 5.0/9.0;

			//Debug the values before performing caclulations
			if(log.isDebugEnabled()){
				String msg = "This is the input to the AGA8PLSG method:\n";
				msg += "\nMethod: " + Method;
				msg += "\nGRGR: " + GRGR;
				msg += "\nHV: " + HV;
				msg += "\nX1: " + X[1];
				msg += "\nX2: " + X[2];
				msg += "\nX3: " + X[3];
				msg += "\nTF: " + aga8TF;
				msg += "\nPF: " + aga8PF;
				msg += "\nTB: " + TB;
				msg += "\nPB: " + PB;
				msg += "\nTGR: " + TGR;
				msg += "\nPGR: " + PGR;
				msg += "\nTD: " + TD;
				msg += "\nPD: " + PD;
				msg += "\nTH: " + TH;
				log.debug(msg);
			}

			//AGA8 computation
			int res8 = AGA8PLSG.CALCGS(Method, GRGR, HV, X, aga8TF, aga8PF, 
					TB, PB, TGR, PGR, TD, PD, TH, 
					aga8TS, aga8PS, ZF, ZB, ZS, RHOTP, 
					RHOB, RHOS, FPVS, MWGAS, 
					GRB, GRS);
			
			// A nonzero code is mapped to a message. Codes below 22 mean the Z factor was not
			// computed, and 22 and above are warnings. A code missing from the switch still yields
			// the header text alone, and such a code below 22 aborts as well.
			if (res8 != 0){
				strErrorMsg = "Return message from AGA8 method:\n";
				switch (res8){
				case 5: strErrorMsg += " ERROR: THE ROOT WAS NOT BOUNDED IN DGROSS (Z FACTOR CANNOT BE CALCULATED)";
				break;
				case 6: strErrorMsg += " ERROR: NO CONVERGENCE IN DGROSS (Z FACTOR CANNOT BE CALCULATED)";
				break;
				case 7: strErrorMsg += " ERROR: VIRGS SQURE ROOT NEGATIVE (Z FACTOR CANNOT BE CALCULATED)";
				break;
				case 8: strErrorMsg += " ERROR: COMBINED VALUES OF GRGR, X[2] AND HV NOT CONSISTENT (Z FACTOR CANNOT BE CALCULATED)";
				break;
				case 9: strErrorMsg += " ERROR: INVALID TERM IN VIRGS (Z FACTOR CANNOT BE CALCULATED)";
				break;
				case 11: strErrorMsg += " ERROR: METHOD WAS NOT 1 OR 2 (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 12: strErrorMsg += " ERROR: FLOWING PRESSURE (PF) <= 0.0 OR > 1740.0 PSIA (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 13: strErrorMsg += " ERROR: FLOWING TEMPERATURE (TF) < 14.0 OR > 149.0 DEG F  (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 14: strErrorMsg += " ERROR: HEATING VALUE (HV) < 477.0 OR > 1211.0 BTU/FT^3 (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 15: strErrorMsg += " ERROR: GAS RELATIVE DENSITY (GRGR) < 0.55 OR > 0.870 (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 16: strErrorMsg += " ERROR: MOLE FRACTION FOR N2 < 0.0 OR > 0.50\nOR FOR CO2 < 0.0 OR > 0.30\nOR FOR H2 < 0.0 OR > 0.10\nOR FOR CO < 0.0 OR > 0.03\n(THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 17: strErrorMsg += " ERROR: REFERENCE TEMPERATURE < 32.0 OR > 77.0 DEG F (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 18: strErrorMsg += " ERROR: REFERENCE PRESSURE < 13.0 OR > 16.0 PSIA (THE Z FACTOR IS NOT CALCULATED)";
				break;
				case 22: strErrorMsg += " WARNING: FLOWING PRESSURE (PF) <= 0.0 OR > 1200.0 PSIA";
				break;
				case 23: strErrorMsg += " WARNING: FLOWING TEMPERATURE (TF) < 32.0 OR > 130.0 DEG F";
				break;
				case 24: strErrorMsg += " WARNING: HEATING VALUE (HV) < 805.0 OR > 1208.0 BTU/FT^3";
				break;
				case 25: strErrorMsg += " WARNING: GAS RELATIVE DENSITY (GRGR) < 0.55 OR > 0.800";
				break;
				case 26: strErrorMsg += " WARNING: MOLE FRACTION FOR N2 < 0.0 OR > 0.20\nOR FOR CO2 < 0.0 OR > 0.20\nOR FOR H2 < 0.0 OR > 0.0\nOR FOR CO < 0.0 OR > 0.0";
				break;
				}
				log.debug(strErrorMsg);
				if (res8 < 22){
					resp.setStatusCode(2);
					resp.setText(strErrorMsg);
					return -1.0;
				}
				//A warning only: the Z factor was computed
				if (resp.getStatusCode() == 0){
					resp.setStatusCode(1);
					resp.setText(strErrorMsg);
				}
				// The string must be cleared: the configuration checks below append to it, and
				// leftover warning text would make the later abort check fail the calculation.
				strErrorMsg = "";
			}
			
			// Example: 50 kg/m3 becomes 50 × 0.06242796 = 3.121398 lbm/ft^3, the unit AGA3 error
			// 57 refers to.
			double aga3RHOTP = RHOTP.getValue() * 0.06242796; // kg/m3 -> lbm/ft^3
			double aga3RHOS = RHOS.getValue() * 0.06242796; // kg/m3 -> lbm/ft^3

			//Override the AGA3 variables with the retrieved from AGA8
			if(strRHOTP != null && !strRHOTP.equals("")){
				RHOTP.value = aga3RHOTP;
			} else {
				strErrorMsg += "Missing configuration of density at flowing conditions.\n";
			}
			if(strRHOS != null && !strRHOS.equals("")){
				RHOS.value = aga3RHOS;
			} else {
				strErrorMsg += "Missing configuration of density at standard conditions.\n";
			}
			//A configured relative density takes precedence over the AGA8 result
			if(strGRS != null && !strGRS.equals("")){
				aga3GRS = cv.convertStringToDouble(strGRS);
			} else {
				aga3GRS = GRS.getValue();
			}
			
			//Values were missing from the AGA8 Compute results
			if(strVISC != null && !strVISC.equals("")){
				VISC = cv.convertStringToDouble(strVISC);
			} else {
				strErrorMsg += "Missing configuration of absolute viscosity.\n";
			}
			if(strKFAC != null && !strKFAC.equals("")){
				KFAC = cv.convertStringToDouble(strKFAC);
			} else {
				strErrorMsg += "Missing configuration of isentropic exponent.\n";
			}
			if(strIFLUID != null && !strIFLUID.equals("")){
				IFLUID = cv.convertStringToInt(strIFLUID);
			} else {
				strErrorMsg += "Missing configuration of compressibility.\n";
			}
			if(strZAIRS != null && !strZAIRS.equals("")){
				ZAIRS = cv.convertStringToDouble(strZAIRS);
			} else {
				strErrorMsg += "Missing configuration of compressibility factor of air.\n";
			}
			// FPVS keeps the AGA8 result in this branch, so a configured supercompressibility is
			// only logged, and its absence is not an error.
			if(strFPVS != null && !strFPVS.equals("")){
				log.debug("The AGA8 supercompressibility factor " + FPVS.getValue() + " is used, not the configured " + strFPVS);
			}
		} else {//Use the AGA3 values passed in
			//fill the AGA3 variables
			if(strRHOTP != null && !strRHOTP.equals("")){
				RHOTP.value = cv.convertStringToDouble(strRHOTP);
			} else {
				strErrorMsg += "Missing configuration of density at flowing conditions.\n";
			}
			
			if(strRHOS != null && !strRHOS.equals("")){
				RHOS.value = cv.convertStringToDouble(strRHOS);
			} else {
				strErrorMsg += "Missing configuration of density at standard conditions.\n";
			}
			if(strVISC != null && !strVISC.equals("")){
				VISC = cv.convertStringToDouble(strVISC);
			} else {
				strErrorMsg += "Missing configuration of absolute viscosity.\n";
			}
			if(strKFAC != null && !strKFAC.equals("")){
				KFAC = cv.convertStringToDouble(strKFAC);
			} else {
				strErrorMsg += "Missing configuration of isentropic exponent.\n";
			}
			if(strIFLUID != null && !strIFLUID.equals("")){
				IFLUID = cv.convertStringToInt(strIFLUID);
			} else {
				strErrorMsg += "Missing configuration of compressibility.\n";
			}
			if(strFPVS != null && !strFPVS.equals("")){
				FPVS.value = cv.convertStringToDouble(strFPVS);
			} else {
				strErrorMsg += "Missing configuration of supercompressibility factor.\n";
			}
			if(strGRS != null && !strGRS.equals("")){
				aga3GRS = cv.convertStringToDouble(strGRS);
			} else {
				strErrorMsg += "Missing configuration of relative density.\n";
			}
			if(strZAIRS != null && !strZAIRS.equals("")){
				ZAIRS = cv.convertStringToDouble(strZAIRS);
			} else {
				strErrorMsg += "Missing configuration of compressibility factor of air.\n";
			}
			if(strTS != null && !strTS.equals("")){
				TS = cv.convertStringToDouble(strTS);
			} else {
				strErrorMsg += "Missing configuration of standard temperature for the system.\n";
			}
			if(strPS != null && !strPS.equals("")){
				PS = cv.convertStringToDouble(strPS);
			} else {
				strErrorMsg += "Missing configuration of standard pressure for the system.\n";
			}
		}
		
		//Exit the execution if there is error at initialization
		if(!strErrorMsg.equals("")){
			strErrorMsg = "AGA3 Calculations error. Calculation is aborted\n. " + strErrorMsg;
			log.debug(strErrorMsg);
			resp.setStatusCode(2);
			resp.setText(strErrorMsg);
			return -1.0;
		}
		
		//Required for executing the AGA3 method
		//Meter run related values
		if(strNTAPS != null && !strNTAPS.equals("")){
			NTAPS = cv.convertStringToInt(strNTAPS);
		} else {
			strErrorMsg += "Missing configuration of type of taps for meter run.\n";
		}
		if(strDM != null && !strDM.equals("")){
			DM = cv.convertStringToDouble(strDM);
		} else {
			strErrorMsg += "Missing configuration pipe diameter for meter run.\n";
		}
		if(strMATPIPE != null && !strMATPIPE.equals("")){
			MATPIPE = cv.convertStringToInt(strMATPIPE);
		} else {
			strErrorMsg += "Missing configuration of pipe material for meter run.\n";
		}
		if(strTPIPE != null && !strTPIPE.equals("")){
			TPIPE = cv.convertStringToDouble(strTPIPE);
		} else {
			strErrorMsg += "Missing configuration of pipe diameter measurement temp. for meter run.\n";
		}
		if(strNPLOC != null && !strNPLOC.equals("")){
			NPLOC = cv.convertStringToInt(strNPLOC);
		} else {
			strErrorMsg += "Missing configuration of location of taps for meter run.\n";
		}
		if(strFACTR != null && !strFACTR.equals("")){
			FACTR = cv.convertStringToDouble(strFACTR);
		} else {
			strErrorMsg += "Missing configuration of calibration factior/user factor for meter run.\n";
		}
		
		//Exit the execution if there is error at initialization
		if(!strErrorMsg.equals("")){
			strErrorMsg = "AGA3 Calculations error. Calculation is aborted\n. " + strErrorMsg;
			log.debug(strErrorMsg);
			resp.setStatusCode(2);
			resp.setText(strErrorMsg);
			return -1.0;
		}
		
		if(strMATORF != null && !strMATORF.equals("")){
			MATORF = cv.convertStringToInt(strMATORF);
		} else {
			strErrorMsg += "Missing configuration of orifice material.\n";
		}
		if(strDO_VAR != null && !strDO_VAR.equals("")){
			DO_VAR = cv.convertStringToDouble(strDO_VAR);
		} else {
			strErrorMsg += "Missing configuration orifice diameter.\n";
		}
		if(strTORF != null && !strTORF.equals("")){
			TORF = cv.convertStringToDouble(strTORF);
		} else {
			strErrorMsg += "Missing configuration of orifice diameter measurement temp.\n";
		}
		// Differential pressure is the second measured value besides static pressure and
		// temperature, and it is read only after all configuration has been checked.
		if(strDiffPress != null && !strDiffPress.equals("")){
			HW = cv.convertStringToDouble(strDiffPress);
		} else {
			strErrorMsg += "Missing differential pressure.\n";
		}
		
		//Exit the execution if there is error at initialization
		if(!strErrorMsg.equals("")){
			strErrorMsg = "AGA3 Calculations error. Calculation is aborted\n. " + strErrorMsg;
			log.debug(strErrorMsg);
			resp.setStatusCode(2);
			resp.setText(strErrorMsg);
			return -1.0;
		}

		//Print all variables before execution of AGA3
		if(log.isDebugEnabled()){
			String msg = "This is the input to the AGA3SA method:\n";
			msg += "\nNTAPS: " + NTAPS;
			msg += "\nPF: " + PF;
			msg += "\nTF: " + flowingTempF;
			msg += "\nMATORF: " + MATORF;
			msg += "\nDO_VAR: " + DO_VAR;
			msg += "\nMATPIPE: " + MATPIPE;
			msg += "\nDM: " + DM;
			msg += "\nTPIPE: " + TPIPE;
			msg += "\nRHOTP: " + RHOTP.getValue();
			msg += "\nRHOS: " + RHOS.getValue();
			msg += "\nTORF: " + TORF;
			msg += "\nHW: " + HW;
			msg += "\nVISC: " + VISC;
			msg += "\nKFAC: " + KFAC;
			msg += "\nIFLUID: " + IFLUID;
			msg += "\nTS: " + TS;
			msg += "\nPS: " + PS;
			msg += "\nNPLOC: " + NPLOC;
			msg += "\nFPVS: " + FPVS.getValue();
			msg += "\nGRS: " + aga3GRS;
			msg += "\nFACTR: " + FACTR;
			msg += "\nZAIRS: " + ZAIRS;
			log.debug(msg);
		}
		

		// Return value int 0 - success //51-69 - failure //75-79 - warning
		int res3 = AGA3SA.ORIFICE(NTAPS, PF, flowingTempF, MATORF, DO_VAR, TORF, 
				MATPIPE, DM, TPIPE, RHOTP.getValue(), RHOS.getValue(), 
				HW, VISC, KFAC, IFLUID, TS, 
				PS, NPLOC, FPVS.getValue(), 
				aga3GRS, FACTR, ZAIRS, 
				QV, DOC, DMC, EV, 
				CD, FN, FC, FSL, FA, 
				CPRM, Y, FB, FR, 
				FPB, FTB, FTF, FGR, 
				CDFLAG, AVGVEL, RED, 
				BETA);
		

		// AGA3 codes 51 to 69 are errors and 75 to 79 are warnings. The comparison with 75 below
		// depends on that split, so an unlisted code under 75 aborts.
		if(res3 != 0){
			strErrorMsg = "Return message from AGA3 method:\n";
			switch (res3){
				case 51: strErrorMsg += " ERROR: NTAPS WAS NOT 1 OR 2";
				break;
				case 52: strErrorMsg += " ERROR: FLOWING PRESSURE WAS <= 0.0 OR > 40000. PSIA";
				break;
				case 53: strErrorMsg += " ERROR: FLOWING TEMPERATURE < -200. OR > 760. DEG F";
				break;
				case 54: strErrorMsg += " ERROR: MATORF OR MATPIPE WAS NOT 1, 2 OR 3";
				break;
				case 55: strErrorMsg += " ERROR: ORIFICE DIAMETER WAS <= 0 OR => 100.0 INCHES";
				break;
				case 56: strErrorMsg += " ERROR: PIPE DIAMETER WAS <= 0 OR => 100.0 INCHES";
				break;
				case 57: strErrorMsg += " ERROR: FLOWING OR STANDARD DENSITY WAS <= 0.0 LBM/FT^3";
				break;
				case 58: strErrorMsg += " ERROR: DIFFERENTIAL PRESSURE WAS <= 0.0 INCHES H2O";
				break;
				case 59: strErrorMsg += " ERROR: GAS VISCOSITY WAS < 0.005 OR > 0.5 CENTIPOISES";
				break;
				case 60: strErrorMsg += " ERROR: ISENTROPIC EXPONENT <= 1.0 OR => 2.0";
				break;
				case 61: strErrorMsg += " ERROR: IFLUID WAS NOT 1 OR 2";
				break;
				case 62: strErrorMsg += " ERROR: STANDARD TEMPERATURE WAS NOT = 60.0 DEG F";
				break;
				case 63: strErrorMsg += " ERROR: STANDARD PRESSURE WAS NOT = 14.73 PSIA";
				break;
				case 64: strErrorMsg += " ERROR: TAP LOCATION WAS NOT 1 OR 2 FOR NTAPS=2 (PIPE) OR TAP LOCATION WAS NOT 1 FOR NTAPS=1 (FLANGE)";
				break;
				case 65: strErrorMsg += " ERROR: SUPERCOMPRESSIBILITY FACTOR WAS <= 0.0";
				break;
				case 66: strErrorMsg += " ERROR: RELATIVE DENSITY AT STANDARD CONDITIONS WAS < 0.07 OR > 1.52";
				break;
				case 67: strErrorMsg += " ERROR: CALIBRATION FACTOR WAS <= 0.0";
				break;
				case 68: strErrorMsg += " ERROR: COMPRESSIBILITY FACTOR AT STANDARD CONDITIONS<= 0.0";
				break;
				case 69: strErrorMsg += " ERROR: BETA RATIO (DO/DM) <= 0.0 OR => 1.0";
				break;
				case 75: strErrorMsg += " WARNING: ORIFICE DIAMETER WAS < 0.45 INCHES";
				break;
				case 76: strErrorMsg += " WARNING: PIPE DIAMETER WAS < 2.0 INCHES";
				break;
				case 79: strErrorMsg += " WARNING: BETA RATIO (DO/DM) WAS < 0.1 OR > 0.75";
				break;
			}
			log.debug(strErrorMsg);
			if (res3 < 75){
				resp.setStatusCode(2);
				resp.setText(strErrorMsg);
				return -1.0;
			}
			//A warning only: the flow was computed
			if (resp.getStatusCode() == 0){
				resp.setStatusCode(1);
				resp.setText(strErrorMsg);
			}
		}	
				
		//Apply the retrieved Q in CF to the time period (hours) (cubic feet in Standard conditions)
		double convFactCFtoCM = 0.0283168; //Cubic feet to cubic meters
		
		// Multiplying by hours treats QV as standard cubic feet per hour, and 0.0283168 converts
		// it to cubic meters. Example: QV = 1000 and hours = 24 give 1000 × 0.0283168 × 24 =
		// 679.6032. Hours is not checked, so 0 returns 0.0.
		double volume = QV.getValue() * convFactCFtoCM * hours;
		
		return volume;
	}

}
