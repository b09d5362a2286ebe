package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This Class is used when both wells and pipeline has shrinkage
 * i.e., convert measured values at current pressure and temperature to standard conditions
 */
public class EcBsPVTCombinedShrinkage
{
    static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(EcBsPVTCombinedShrinkage.class.getName());
    private String                 productionSystem_  = "";
    private String                 systemVersion_     = "";
    private String                 facility_          = "";
    private String                 flowline_          = "";
    private String                 separator_         = "";
    private double                 time_              = 0.0;
    /**
     * Keyed by well name and kept in step with rateFractionsList_. addPVTObject fills both.
     */
    private Hashtable              wellPVTList_       = new Hashtable();
    private Hashtable              rateFractionsList_ = new Hashtable();

    public EcBsPVTCombinedShrinkage()
    {

    }

    /**
     * Converts the current measured rates at current condition to standard rates based
     * on a given composition and standard conditions.
     *
     * @param fromPressure Current Pressure in BarA.
     * @param fromTemperature Current Temperature in K.
     * @param fromOilVolRate Current Volume Oil rate in M3/day.
     * @param fromGasVolRate Current Volume Gas rate in SM3/day.
     * @param fromCondVolRate Current Volume Condensate rate in SM3/day.
     * @param fromWatVolRate Current Volume Water rate in SM3/day.
     * @param fromOilDensity Current Mass Oil density in kg/m3.
     * @param fromGasDensity Current Mass Gas density in kg/SM3.
     * @param fromCondDensity Current Mass Condensate density in kg/SM3.
     * @param fromWatDensity Current Mass Water density in kg/SM3.
     * @param stdOilVolRate  Calculated Standard Volumetric Oil Rate in SM^3/day
     * @param stdGasVolRate  Calculated Standard Volumetric Gas Rate in SM^3/day
     * @param stdCondVolRate Calculated Standard Volumetric Condensate Rate in SM^3/day
     * @param stdWatVolRate  Calculated Standard Volumetric Water Rate in SM^3/day
     * @param stdOilDensity  Calculated Mass Density Oil in Kg/M^3
     * @param stdGasDensity  Calculated Mass Density Gas in Kg/SM^3
     * @param stdCondDensity Calculated Mass Density Condensate in Kg/SM^3
     * @param stdWatDensity  Calculated Mass Density Water in Kg/SM^3
     * @return int           Result of the single-well conversion, otherwise 0.
     * @throws Exception
     */
    public int convertVolToStd(double fromPressure, double fromTemperature,
                               double fromOilVolRate, double fromGasVolRate, double fromCondVolRate, double fromWatVolRate,
                               double fromOilDensity, double fromGasDensity, double fromCondDensity, double fromWatDensity,
                               double[] stdOilVolRate, double[] stdGasVolRate, double[] stdCondVolRate, double[] stdWatVolRate,
                               double[] stdOilDensity, double[] stdGasDensity, double[] stdCondDensity, double[] stdWatDensity
                               ) throws Exception

    {
        EcBsPVTShrinkage pvt                = null;
        int              returnValue        = 0;

        try {

            // Values and keys are walked in separate enumerations. Names pair with PVT objects
            // only if both follow the same order over an unchanged table.
            Enumeration pvtListEnumFrac = wellPVTList_.elements();
            Enumeration pvtListEnumShrink = wellPVTList_.elements();
            Enumeration keySetFrac = wellPVTList_.keys();
            Enumeration keySetShrink = wellPVTList_.keys();
            //
            // if only one well, use the default shrinkage model in Shrinkage
            //
            if (wellPVTList_.size() == 1) {
                // Only this branch sets returnValue, so the multi-well path returns 0.
                pvt = (EcBsPVTShrinkage)pvtListEnumShrink.nextElement();
                returnValue = pvt.convertVolToStd(fromPressure, fromTemperature,
                                                  fromOilVolRate, fromGasVolRate, fromCondVolRate, fromWatVolRate,
                                                  fromOilDensity, fromGasDensity, fromCondDensity,
                                                  fromWatDensity,
                                                  stdOilVolRate, stdGasVolRate, stdCondVolRate, stdWatVolRate,
                                                  stdOilDensity, stdGasDensity, stdCondDensity,
                                                  stdWatDensity);
                //
                // if multiple wells: weight each well's shrinkage factors by its oil and gas
                // rate fractions to get combined shrinkage factors for the standard rates
                //
            } else if (wellPVTList_.size() > 1) {
                String wellName = null;
                double gor = 0.0;
                double shrinkageFactor = 0.0;
                int size = wellPVTList_.size();
                double[] wellOilPart = new double[ size ];
                double[] wellGasPart = new double[ size ];
                double[] oilShrinkagePart = new double[1];
                double[] gasShrinkagePart = new double[1];
                int count = 0;
                //
                // get the fraction of rates for each well
                // used to comlpex split of rates
                //
                while (pvtListEnumFrac.hasMoreElements()) {
                    pvt = (EcBsPVTShrinkage)pvtListEnumFrac.nextElement();
                    wellName = (String)keySetFrac.nextElement();
                    // A well with no fractions entry, or with no OILFRACTION or GASFRACTION
                    // Double, throws NullPointerException here.
                    Hashtable rateFractions = (Hashtable)rateFractionsList_.get(wellName);
                    wellOilPart[count] = ((Double)rateFractions.get("OILFRACTION")).doubleValue();
                    wellGasPart[count] = ((Double)rateFractions.get("GASFRACTION")).doubleValue();
                    count++;
                }
                double gasTotal = 0.0;
                double oilTotal = 0.0;
                double Bg  = 0.0;
                count = 0;
                double[] gasInSolutionPart = new double[1];
                // stop once both the accumulated oil and gas fractions reach the total
                while (pvtListEnumShrink.hasMoreElements() && (gasTotal < 1.0 || oilTotal < 1.0)) {
                    // count matches the first loop's index because both enumerations start from
                    // the same table.
                    pvt = (EcBsPVTShrinkage)pvtListEnumShrink.nextElement();
                    wellName = (String)keySetShrink.nextElement();
                    pvt.getPVT(fromPressure, fromTemperature, fromGasDensity, oilShrinkagePart, gasShrinkagePart, gasInSolutionPart);
                    // These are fraction-weighted sums. Example: oil fractions 0.6 and 0.4 with
                    // shrinkage 0.9 and 0.8 give 0.54 + 0.32 = 0.86.
                    shrinkageFactor += (oilShrinkagePart[0] * wellOilPart[count]);
                    Bg += (gasShrinkagePart[0] * wellGasPart[count]);
                    gor += (gasInSolutionPart[0] * wellOilPart[count]);
                    // Once both totals reach 1.0 the loop stops and the remaining wells are
                    // skipped. Totals below 1.0 leave the factors unscaled.
                    oilTotal += wellOilPart[count];
                    gasTotal += wellGasPart[count];
                    count++;
                }
                // The combined oil factor also shrinks condensate.
                stdOilVolRate[0]  = fromOilVolRate * shrinkageFactor;
                stdCondVolRate[0] = fromCondVolRate * shrinkageFactor;
                // Solution gas comes from condensate when its standard rate is positive, otherwise
                // from oil. Example: gas 1000, Bg 0.9, oil 50, gor 20 gives 900 + 1000 = 1900.
                if (stdCondVolRate[0] > 0.0)
                    stdGasVolRate[0] = fromGasVolRate * Bg + (stdCondVolRate[0] * gor);
                else
                    stdGasVolRate[0] = fromGasVolRate * Bg + (stdOilVolRate[0] * gor);
                // Water passes through unchanged. Density outputs are not written in this branch.
                stdWatVolRate[0]  = fromWatVolRate;
            } else {
                throw new Exception("No wells assigned to separator, not able to convert rates to standard conditions");
            }
        } catch (Exception e) {
            // Every failure, including the one above, is rewrapped with only its message. The
            // cause and stack trace are lost, and a NullPointerException may give a null message.
            throw new Exception(e.getMessage());
        }
        return returnValue;
    }

    /**
     * Adds a PVTShrinkage object to the List of wells. This is used to do the complex
     * submodel split of produced phases between wells.
     *
     * @param pvt The PVT class for this well
     * @param rateFractions Hashtable of rate fractions to be used in the splitting of surface rates into well rates
     */
    void addPVTObject(EcBsPVTShrinkage pvt, Hashtable rateFractions)
    {
        // A null WELLNAME makes Hashtable.put throw NullPointerException.
        String wellName = (String)rateFractions.get("WELLNAME");
        // A repeated name replaces the earlier PVT object and fractions, so each well counts once.
        wellPVTList_.put(wellName, pvt);
        rateFractionsList_.put(wellName, rateFractions);

        return;
    }


}
