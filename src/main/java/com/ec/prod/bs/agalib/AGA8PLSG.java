/*
 * Declares the native gas-property routine CALCGS, whose library is loaded by the AGALIB
 * superclass's static initializer before the call can link.
 */
package com.ec.prod.bs.agalib;

/**
 * Wraps calls to com.ec.prod.bs.agalib.dll
 */
public class AGA8PLSG extends AGALIB {
	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AGA8PLSG.class);

	/**
	 * X goes in as an array and the DoubleValue holders carry values back; calls serialize on the
	 * AGA8PLSG class lock.
	 */
	public synchronized native static int CALCGS(int METHOD, double GRGR, double HV, double[] X,
				  double TF, double PF, double TB,
				  double PB, double TGR, double PGR,
				  double TD, double PD, double TH,
				  DoubleValue TS, DoubleValue PS, DoubleValue ZF,
				  DoubleValue ZB, DoubleValue ZS,
				  DoubleValue RHOTP, DoubleValue RHOB,
				  DoubleValue RHOS, DoubleValue FPVS, DoubleValue MWGAS,
				  DoubleValue GRB, DoubleValue GRS);
}
