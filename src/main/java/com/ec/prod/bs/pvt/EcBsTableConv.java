/*
 * Converts the separator rates of one test result to standard conditions through per-well PVT
 * tables, then stores the results. PVTCalculation first reads the separator rates, pressure and
 * temperature. It builds a theoretical split of the result across wells, and for each well in that
 * split it calls createPVTTableWell to load the well's stream fluids, PVT tables and standard
 * densities. The combined table receives each well's table with its split fractions and converts
 * the rates, and the missing mass or volume rates are derived from the test device's measurement
 * type. The standard rates are written for the tested object, for the flowing well when exactly
 * one flows, and for the flowline when one is found.
 */
package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EcBsTableConv {

    static Logger log = Logger.getLogger(EcBsTableConv.class.getName());

    /**
     * Runs the whole conversion for one test result. className and objectId pick the object whose
     * rates are read and later overwritten, resultNo must parse as an int for the well and
     * flowline lookups, and daytime selects the fluid data in effect. Any failure, including a
     * NumberFormatException from resultNo, is rethrown as an Exception that names objectId and
     * keeps the original as its cause.
     */
    public void PVTCalculation(String objectId, String className, String daytime,
                               String resultNo, String userId) throws Exception {

        EcBsWellSplit wellSpilt = null;
        EcBsPVTCombinedTable PVTTableCombined = null;
        EcDsPVT readDb = null;
        EcBsFluidRatio wellRatio = null;

        Hashtable theorWellSpilt = null;

        int noWells = 0;

        String wellId = null;
        String flowlineId = null;
        String flowWellId = null;

        // Each single-element array is an out-parameter: the called methods fill index 0 and this
        // method reads it back afterwards, so every one must be allocated with length one before
        // it is passed.
        double[] temperature = new double[1];
        double[] pressure = new double[1];

        double[] sepOilVolRate = new double[1];
        double[] sepGasVolRate = new double[1];
        double[] sepConVolRate = new double[1];
        double[] sepWatVolRate = new double[1];

        double[] sepOilMassRate = new double[1];
        double[] sepGasMassRate = new double[1];
        double[] sepConMassRate = new double[1];
        double[] sepWatMassRate = new double[1];

        double[] sepOilDensity = new double[1];
        double[] sepGasDensity = new double[1];
        double[] sepWatDensity = new double[1];
        double[] sepConDensity = new double[1];

        double[] stdOilVolRate = new double[1];
        double[] stdGasVolRate = new double[1];
        double[] stdConVolRate = new double[1];
        double[] stdWatVolRate = new double[1];

        double[] stdOilMassRate = new double[1];
        double[] stdGasMassRate = new double[1];
        double[] stdConMassRate = new double[1];
        double[] stdWatMassRate = new double[1];

        double[] stdOilDensity = new double[1];
        double[] stdGasDensity = new double[1];
        double[] stdConDensity = new double[1];
        double[] stdWatDensity = new double[1];


        String isCondensateProd = null;
        EcBsPVTCombinedTable pvtCombined = null;

        try {

            pvtCombined = new EcBsPVTCombinedTable();
            readDb = new EcDsPVT();
            wellSpilt = new EcBsWellSplit();


            // Fills pressure, temperature and the separator volume rates, mass rates and densities
            // for oil, gas, condensate and water from the stored result of this object.
            readDb.getRateData(className, objectId, resultNo, pressure,
                               temperature, sepOilVolRate, sepGasVolRate, sepConVolRate, sepWatVolRate,
                               sepOilMassRate, sepGasMassRate, sepConMassRate,
                               sepWatMassRate, sepOilDensity, sepGasDensity,
                               sepConDensity, sepWatDensity);

            log.debug("sepOilVolRate[0]" + sepOilVolRate[0]);
            log.debug("sepGasVolRate[0]" + sepGasVolRate[0]);
            log.debug("sepConVolRate[0]" + sepConVolRate[0]);
            log.debug("sepWatVolRate[0]" + sepWatVolRate[0]);
            log.debug("sepOilMassRate[0]" + sepOilMassRate[0]);
            log.debug("sepConMassRate[0]" + sepConMassRate[0]);
            log.debug("sepGasMassRate[0]" + sepGasMassRate[0]);
            log.debug("sepWatMassRate[0]" + sepWatMassRate[0]);
            log.debug("sepOilDensity[0]" + sepOilDensity[0]);
            log.debug("sepGasDensity[0]" + sepGasDensity[0]);
            log.debug("sepConDensity[0]" + sepConDensity[0]);
            log.debug("stdWatDensity[0]" + stdWatDensity[0]);

            // Pressure and temperature are copied into plain doubles because convertVolToStd takes
            // values, not the out-parameter arrays.
            double temp = temperature[0];
            double press = pressure[0];

            log.debug("pressure: " + pressure[0]);
            log.debug("temperature: " + temperature[0]);


            // Maps each well name to a Hashtable holding WELLNAME and the four fractions
            // OILFRACTION, GASFRACTION, CONFRACTION and WATFRACTION of the result's theoretical
            // rates.
            theorWellSpilt = wellSpilt.CreateTheoreticalWellSpilt(resultNo);
            log.debug("\nTheoretical well spiltt_: " +
                          theorWellSpilt.toString());

            // Hent antall producerende bronner.
            noWells = readDb.getNumberOfFlowingWells(resultNo);
            log.debug("noWells " + noWells);


            // Hashtable enumeration has no defined order, so wells reach the combined table in an
            // unspecified order.
            Enumeration wellsEnum = theorWellSpilt.elements();

            log.debug("\nwells enum: " + wellsEnum.toString());

            EcBsPVTTable pvt = null;

            Hashtable wellRates = null;

            while (wellsEnum.hasMoreElements()) {
                wellRates = (Hashtable)wellsEnum.nextElement();

                wellId = (String)wellRates.get("WELLNAME");

                log.debug("wellId " + wellId);
                log.debug("well Rates " + wellRates.toString());

                // Each well gets its own PVT table, built from that well's streams and densities
                // at daytime, and is then registered together with its fraction map.
                pvt = createPVTTableWell(wellId, daytime);

                pvtCombined.addPVTObject(pvt, wellRates);

            }

            log.debug("Ny test ");

            // Converts the separator volume rates and densities at press and temp into standard
            // volume rates and densities, which land in index 0 of the std arrays. Only index 0 of
            // each separator array is passed in.
            pvtCombined.convertVolToStd(press, temp, sepOilVolRate[0],
                                        sepGasVolRate[0], sepConVolRate[0],
                                        sepWatVolRate[0], sepOilDensity[0],
                                        sepGasDensity[0], sepConDensity[0],
                                        sepWatDensity[0], stdOilVolRate,
                                        stdGasVolRate, stdConVolRate,
                                        stdWatVolRate, stdOilDensity,
                                        stdGasDensity, stdConDensity,
                                        stdWatDensity);

            // A standard water density of exactly zero after conversion is replaced by the
            // separator value. For example, a separator water density of 1020 is then stored and
            // used in the mass/volume step as 1020 rather than 0.
            if (stdWatDensity[0] == 0) {
                stdWatDensity[0] = sepWatDensity[0];
            }

            log.debug("stdWatDensity[0]" + stdWatDensity[0]);
            log.debug("sepWatDensity[0]" + sepWatDensity[0]);

            log.debug("stdOilVolRate " + stdOilVolRate[0]);
            log.debug("stdGasVolRate " + stdGasVolRate[0]);
            log.debug("stdConVolRate " + stdConVolRate[0]);
            log.debug("stdWatVolRate " + stdWatVolRate[0]);

            log.debug("stdOilDensity " + stdOilDensity[0]);
            log.debug("stdGasDensity " + stdGasDensity[0]);
            log.debug("stdConDensity " + stdConDensity[0]);
            log.debug("stdWatDensity " + stdWatDensity[0]);

            // A device type of MASS derives the standard volume rates from the mass rates and
            // densities. Any other value, including null, derives the mass rates from the volume
            // rates instead.
            String measType = readDb.getTestDeviceMeasType(objectId);
            
            if ("MASS".equals(measType)){
                log.debug("measType Mass");
                readDb.getVolRatesFromMass(stdOilVolRate, 
                                           stdGasVolRate, 
                                           stdConVolRate, 
                                           stdWatVolRate, 
                                           stdOilMassRate, 
                                           stdGasMassRate, 
                                           stdConMassRate, 
                                           stdWatMassRate, 
                                           stdOilDensity, 
                                           stdGasDensity, 
                                           stdConDensity, 
                                           stdWatDensity);
            }
            else{
                log.debug("measType Volume");
                readDb.getMassRatesFromVol(stdOilVolRate, 
                                           stdGasVolRate, 
                                           stdConVolRate, 
                                           stdWatVolRate, 
                                           stdOilMassRate, 
                                           stdGasMassRate, 
                                           stdConMassRate, 
                                           stdWatMassRate, 
                                           stdOilDensity, 
                                           stdGasDensity, 
                                           stdConDensity, 
                                           stdWatDensity);
            }
            
            

            // Stores the standard rates and densities back on the object that was read, under the
            // same result number.
            readDb.setRateData(className, objectId, resultNo, userId,
                               stdOilVolRate, stdGasVolRate, stdConVolRate,
                               stdWatVolRate, stdOilMassRate, stdGasMassRate,
                               stdConMassRate, stdWatMassRate, stdOilDensity,
                               stdGasDensity, stdConDensity, stdWatDensity);

            log.debug("noWells " + noWells);

            // Per-well ratios and rates are written only when exactly one well flows, and the
            // measured standard rates are then assigned to that well as a whole. With zero wells
            // or several wells, this step is skipped.
            if (noWells == 1) {

                flowWellId =
                        readDb.getFlowingWellId(Integer.parseInt(resultNo));
                log.debug("flowWellId " + flowWellId);
                
                wellRatio = new EcBsFluidRatio();
                
                double waterCut = 0.0;
                double gor = 0.0;
                double glr = 0.0;
                
                // The condensate-producer flag from isCondProducer is handed to getWaterCut along
                // with the condensate rate.
                isCondensateProd = wellRatio.isCondProducer(flowWellId, daytime);
                
                waterCut = wellRatio.getWaterCut(stdOilVolRate, stdWatVolRate, stdConVolRate, isCondensateProd);
                gor = wellRatio.getGasOilRatio(stdOilVolRate, stdGasVolRate);
                glr = wellRatio.getFormationGLR(stdOilVolRate, stdGasVolRate, stdWatVolRate);
                
                // Water cut, gas-oil ratio and formation gas-liquid ratio are stored for the well
                // before the same standard rates are copied to it.
                readDb.setWellFluidRatioData(flowWellId, resultNo, userId, waterCut, gor, glr);

                readDb.setWellRateData(flowWellId, resultNo, userId,
                       stdOilVolRate, stdGasVolRate, stdConVolRate,
                       stdWatVolRate, stdOilMassRate, stdGasMassRate,
                       stdConMassRate, stdWatMassRate, stdOilDensity,
                       stdGasDensity, stdConDensity, stdWatDensity);

            }


            // This lookup also parses resultNo as an int, so a non-numeric result number fails
            // here even when no well step ran.
            flowlineId = readDb.getFlowlineId(Integer.parseInt(resultNo));

            // Flowline rates are written only for an id that is neither null nor empty. The empty
            // check runs first but cannot throw on null, because the literal is the receiver.
            if (!"".equals(flowlineId) &&
                flowlineId != null) {

                readDb.setFlowlineRateData(flowlineId, resultNo, userId,
                                           stdOilVolRate, stdGasVolRate,
                                           stdConVolRate, stdWatVolRate,
                                           stdOilMassRate, stdGasMassRate,
                                           stdConMassRate, stdWatMassRate,
                                           stdOilDensity, stdGasDensity,
                                           stdConDensity, stdWatDensity);

            }


        } catch (Exception e) {
            // Puts objectId in front of the underlying message and keeps the cause, so the
            // original stack trace is preserved.
            throw new Exception("\nIs not able to create a PVT Table fluid for " +
                                objectId + "\n" + e.getMessage(), e);
        }


    }


    /**
     * Builds the PVT table object for one well. It loads the well's quality streams for "RES" at
     * daytime, attaches one PVT conversion table per stream, and sets the well's standard oil, gas
     * and water densities.
     */
    private EcBsPVTTable createPVTTableWell(String wellId,
                                            String daytime) throws Exception {

        EcBsPVTTable returnValue = null;

        Hashtable fluidData = null;
        Hashtable conversionTable = null;


        EcDsPVT readDb = null;
        
        double[] oilDensity = new double[1];
        double[] gasDensity = new double[1];
        double[] watDensity = new double[1];


        try {

            returnValue = new EcBsPVTTable();
            readDb = new EcDsPVT();
            
            log.debug("About to create fluid data");
            
            // A fresh EcDsPVT is created for each well, so each call to this method reads
            // independently of PVTCalculation's reader.
            fluidData = readDb.getWellQualityStreams(wellId, 
                                                     "RES", 
                                                     daytime);
            
            log.debug("About to set fluid data");
            
            returnValue.setStreamFluid(fluidData);


            log.debug("Get all streamIds");
            
            // fluidData must hold a Vector of stream names under STREAMNAME. If that key is
            // absent, the enumeration below fails and the catch reports the well.
            Vector streamNames = (Vector)fluidData.get("STREAMNAME");
            
            log.debug("New vector conversion");
            
            Vector conversions = new Vector();
            
            log.debug("Put PVTTable into fluidData");
            
            // The empty Vector is stored under PVTTABLE before it is filled. Because fluidData
            // holds the same Vector object, it ends up holding the filled list.
            fluidData.put("PVTTABLE", conversions);

            String fluidName = null;
            
            Enumeration nameEnum = streamNames.elements();
            
            log.debug("nameEnum: " + nameEnum.toString());
            
            // Tables are appended in STREAMNAME order, so element i of PVTTABLE belongs to stream
            // i of STREAMNAME.
            while (nameEnum.hasMoreElements()) {
                log.debug("loop");
                fluidName = (String)nameEnum.nextElement();
                
                log.debug("fluidName " + fluidName);
                
                conversionTable =
                        readDb.getPVTTable(fluidName, daytime);
                conversions.addElement(conversionTable);
            }


            log.debug("wellId " + wellId);

            // Standard densities are looked up by well and daytime, not per stream, and are read
            // back from index 0 of the out-parameter arrays.
            readDb.getStandardDensities(wellId, daytime,
                    oilDensity, gasDensity, watDensity);

            log.debug("oilDensity " + oilDensity[0]);
            log.debug("gasDensity " + gasDensity[0]);
            log.debug("watDensity " + watDensity[0]);

            returnValue.setStandardDensities(oilDensity[0],
                    gasDensity[0], watDensity[0]);

            return returnValue;

        } catch (Exception e) {
            // The rethrown Exception carries only the well id in its message, and PVTCalculation's
            // catch then adds objectId in front of it.
            throw new Exception("Is not able to create a PVT Table object for well " +
                                wellId);
        }
    }


}
