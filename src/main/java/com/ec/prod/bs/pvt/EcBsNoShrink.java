/*
 * Records separator rates as standard rates with no shrinkage applied: the measured rates and
 * densities read through EcDsPVT are copied value for value into the standard arrays and saved for
 * the given object. When exactly one well flows into the separator, that well also gets the same
 * rates plus its water cut, gas-oil ratio and gas-liquid ratio computed by EcBsFluidRatio. The
 * rates are then saved for the flowline if one is found. Single-element arrays serve as output
 * holders throughout.
 */
package com.ec.prod.bs.pvt;

import java.util.Hashtable;

/**
 * This Class is used when there is NO shrinkage.
 */
public class EcBsNoShrink
{
    static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(EcBsNoShrink.class.getName());


     /**
      * @param objectId
       *          Object ID.
      * @param productionSystemClassName
       *          Class Name.
      * @param daytime
       *          DateTime when the calculation should be calculated to.
      * @param resultNo
       *          Result Number of the calculation.
      * @param userId
       *          User.
      * @throws Exception
      */
    public void PVTCalculation(String objectId, String productionSystemClassName, String daytime, String resultNo, String userId)
                               throws Exception
    {
        log.debug("jall " + objectId);
        EcDsPVT                    readDb              = null;
        EcBsWellSplit              wellSpilt           = null;
        EcBsFluidRatio             wellRatio           = null;

        Hashtable                  theorWellSpilt      = null;
        int                        noWells             = 0;

        String                     wellId              = null;
        String                     flowlineId          = null;
    	String 					   flowWellId		   = null;
 
        // Each one-element array is an output holder: getRateData fills index 0 and later steps
        // read it back.
        double[]                   temperature         = new double[1];
        double[]                   pressure            = new double[1];

        double[]                   sepOilVolRate       = new double[1];
        double[]                   sepGasVolRate       = new double[1];
        double[]                   sepConVolRate       = new double[1];
        double[]                   sepWatVolRate       = new double[1];

        double[]                   sepOilMassRate      = new double[1];
        double[]                   sepGasMassRate      = new double[1];
        double[]                   sepConMassRate      = new double[1];
        double[]                   sepWatMassRate      = new double[1];

        double[]                   sepOilDensity       = new double[1];
        double[]                   sepGasDensity       = new double[1];
        double[]                   sepWatDensity       = new double[1];
        double[]                   sepConDensity       = new double[1];

        /** Calculated Standard Volumetric/Mass Rates. */
        double[]                   stdOilVolRate       = new double[1];
        double[]                   stdGasVolRate       = new double[1];
        double[]                   stdConVolRate       = new double[1];
        double[]                   stdWatVolRate       = new double[1];

        double[]                   stdOilMassRate      = new double[1];
        double[]                   stdGasMassRate      = new double[1];
        double[]                   stdConMassRate      = new double[1];
        double[]                   stdWatMassRate      = new double[1];

        double[]                   stdOilDensity       = new double[1];
        double[]                   stdGasDensity       = new double[1];
        double[]                   stdConDensity       = new double[1];
        double[]                   stdWatDensity       = new double[1];

        // Stays null unless exactly one well flows; it then holds the database flag that
        // getWaterCut compares with "Y".
        String isCondensateProd  = null;

        try {

            // EcDsPVT performs every database read and write below.
            readDb        = new EcDsPVT();
            wellSpilt     = new EcBsWellSplit();
 
            //
            // Get actual production data. i.e. the measured values at current temperature and pressure
            //
            readDb.getRateData(productionSystemClassName, objectId, resultNo,
                               pressure, temperature,
                               sepOilVolRate, sepGasVolRate, sepConVolRate, sepWatVolRate,
                               sepOilMassRate, sepGasMassRate, sepConMassRate, sepWatMassRate,
                               sepOilDensity, sepGasDensity, sepConDensity, sepWatDensity);

            double temp  = temperature[0];
            double press = pressure[0];

            log.debug("pressure: " + pressure[0]);
            log.debug("temperature: " + temperature[0]);
            //
            // Get the theoretical well split values
            //
            theorWellSpilt = wellSpilt.CreateTheoreticalWellSpilt(resultNo);
            log.debug("\nTheoretical well spiltt_: " + theorWellSpilt.toString());
            //
            // Check how many well flowing into the separator
            //
            noWells = readDb.getNumberOfFlowingWells(resultNo);
            // noWells decides below whether well-level results are written; any count other than
            // 1, including 0, skips them while separator and flowline rates are still saved.
            log.debug("noWells " + noWells);
                // With no shrinkage the standard values equal the measured ones, e.g. a separator
                // oil rate of 120 gives a standard oil rate of 120; they are copied into the
                // separate std arrays, which are the ones passed to every setter below.
                stdOilVolRate[0]        = sepOilVolRate[0];
                stdGasVolRate[0]        = sepGasVolRate[0];
                stdConVolRate[0]        = sepConVolRate[0];
                stdWatVolRate[0]        = sepWatVolRate[0];
                stdOilMassRate[0]       = sepOilMassRate[0];
                stdGasMassRate[0]       = sepGasMassRate[0];
                stdConMassRate[0]       = sepConMassRate[0];
                stdWatMassRate[0]       = sepWatMassRate[0];
                stdOilDensity[0]        = sepOilDensity[0];
                stdGasDensity[0]        = sepGasDensity[0];
                stdConDensity[0]        = sepConDensity[0];
                stdWatDensity[0]        = sepWatDensity[0];

                // The separator object's rates are saved before the well count is acted on, so
                // they are stored whether there are zero, one or many wells.
                readDb.setRateData(productionSystemClassName, objectId, resultNo, userId,
                                   stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate,
                                   stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate,
                                   stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);

                //
                // With a single flowing well, save its fluid ratios and rates in the database
                //
                if (noWells == 1) {
                	//
                	// Get the Flowing well id if there only one
                	//
                    flowWellId = readDb.getFlowingWellId(Integer.parseInt(resultNo));
                    log.debug("flowWellId " + flowWellId);
                    wellRatio = new EcBsFluidRatio();
                    double waterCut   = 0.0;
                    double gor        = 0.0;
                    double glr        = 0.0;
                    // The flowing well's id, not objectId, is used to look up whether it is a
                    // condensate producer at daytime; any result other than "Y" makes getWaterCut
                    // use the oil rate.
                    isCondensateProd = wellRatio.isCondProducer(flowWellId, daytime);

                    // Worked example: oil 70, water 30, gas 7000 SM3/day gives water cut
                    // 30/(30+70)*100 = 30, GOR 7000/70 = 100 and GLR 7000/(70+30) = 70; a zero
                    // denominator leaves the ratio at 0.
                    waterCut = wellRatio.getWaterCut(stdOilVolRate, stdWatVolRate, stdConVolRate, isCondensateProd);
                    gor      = wellRatio.getGasOilRatio(stdOilVolRate, stdGasVolRate);
                    glr      = wellRatio.getFormationGLR(stdOilVolRate, stdGasVolRate, stdWatVolRate);

                    // Ratios and the same standard rates are stored against the flowing well,
                    // keyed by resultNo.
                    readDb.setWellFluidRatioData(flowWellId, resultNo, userId, waterCut, gor, glr);
                    readDb.setWellRateData(flowWellId, resultNo, userId,
                                           stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate,
                                           stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate,
                                           stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
                }
                //
                // Get the Flowline Id and save the Flowline Rates in database
                //
                flowlineId = readDb.getFlowlineId(Integer.parseInt(resultNo));
                // Flowline rates are written only for a non-null, non-empty id; "".equals(null) is
                // false, so testing the empty string first cannot throw.
                if (!"".equals(flowlineId) && flowlineId!=null) {
                	readDb.setFlowlineRateData(flowlineId, resultNo, userId, 
                                               stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate,
                                               stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate,
                                               stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
                }
        } catch (Exception e) {
            // resultNo must parse as an int for the flowline lookup, so a non-numeric value fails
            // here too; every failure is rethrown with objectId in the message and the original as
            // cause, and writes already made are not reversed by this method.
            throw new Exception("\nIs not able to create a PVT Table fluid for " + objectId + "\n" + e.getMessage(), e);
        }
    }
}
