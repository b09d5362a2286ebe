/*
 * Declares a native orifice flow routine whose results come back through holder objects; extending
 * AGALIB makes the native library load during class initialization, before ORIFICE can be linked.
 */
package com.ec.prod.bs.agalib;

/**
 * Wraps calls to com.ec.prod.bs.agalib.dll
 */
public class AGA3SA extends AGALIB  {
	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AGA3SA.class);
	/**
	 * Plain arguments pass by value, while the DoubleValue and IntValue holders carry values back;
	 * being static synchronized, concurrent calls serialize on the AGA3SA class lock.
	 */
	public synchronized native static int ORIFICE(int NTAPS, double PF, double TF,
			int MATORF, double DO, double TORF,
			int MATPIPE, double DM,
			double TPIPE, double RHOTP, double RHOS, double HW, double VISC, double KFAC,
			int IFLUID, double TS, double PS, int NPLOC,
			double FPVS, double GRS,
			double FACTR, double ZAIRS, DoubleValue QV,
			DoubleValue DOC, DoubleValue DMC,
			DoubleValue EV, DoubleValue CD,
			DoubleValue FN, DoubleValue FC, DoubleValue FSL,
			DoubleValue FA, DoubleValue CPRM 
			,DoubleValue Y, DoubleValue FB, 
			DoubleValue FR, DoubleValue FPB, DoubleValue FTB, 
			DoubleValue FTF, DoubleValue FGR, IntValue CDFLAG, DoubleValue AVGVEL, 
			DoubleValue RED, DoubleValue BETA);
}
