/*
 * Loads the native library once, in a static initializer that runs when AGALIB or a subclass is
 * first initialized.
 */
package com.ec.prod.bs.agalib;

public class AGALIB {

	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AGA3SA.class);
	static {
			String jbossHome = System.getProperty("jboss.server.home.dir");

			String sysLib = jbossHome + "/lib-EnergyX-std/com.ec.prod.bs.agalib.dll";

			log.debug("About to load sys lib: " + "com.ec.prod.bs.agalib");
			// System.load requires an absolute path.
			System.load(sysLib);
			log.debug("Done loading sys lib.");
	}
}
