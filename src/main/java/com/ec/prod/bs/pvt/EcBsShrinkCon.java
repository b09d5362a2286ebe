/*
 * Converts a well-test result's separator rates to standard conditions using PVT shrinkage data
 * built for each well in the result, and writes the converted rates back. EcDsPVT supplies the
 * separator pressure, temperature, rates and densities, and EcBsWellSplit supplies the theoretical
 * well split. Each well in the split gets an EcBsPVTShrinkage, which is registered with one
 * EcBsPVTCombinedShrinkage together with that well's split rates. The combined object then
 * produces standard volumes and densities. The missing mass or volume side is derived from the
 * test device's measurement type, and the result is stored on the test object, on the single
 * flowing well when there is exactly one, and on the result's flowline.
 */
package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class EcBsShrinkCon
{
  static Logger log = Logger.getLogger(EcBsShrinkCon.class.getName());

  /**
   * All reading, conversion and writing happens in one pass. Any exception is rethrown as a plain
   * Exception that names objectId, appends the cause's message and keeps the cause.
   */
  public void PVTCalculation(String objectId, String className, String daytime, String resultNo, String userId)
    throws Exception
  {
    EcBsPVTCombinedTable PVTTableCombined = null;
    EcDsPVT readDb = null;
    EcBsWellSplit wellSpilt = null;
    EcBsFluidRatio wellRatio = null;

    Hashtable theorWellSpilt = null;
    int noWells = 0;
    String wellId = null;
    String flowlineId = null;
    String flowWellId = null;
    // Each single-element array is an output parameter: the EcDsPVT and combined-shrinkage calls
    // write their value into index 0. The std arrays start at 0.0 until they are filled.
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
    EcBsPVTCombinedShrinkage pvtCombined = null;
    try
    {
      pvtCombined = new EcBsPVTCombinedShrinkage();
      readDb = new EcDsPVT();
      wellSpilt = new EcBsWellSplit();

      // This argument list passes pressure before temperature and ends with the sixteen separator
      // arrays, which are all filled by this call.
      readDb.getRateData(className, objectId, resultNo, pressure, temperature, sepOilVolRate, sepGasVolRate, sepConVolRate, sepWatVolRate, sepOilMassRate, sepGasMassRate, sepConMassRate, sepWatMassRate, sepOilDensity, sepGasDensity, sepConDensity, sepWatDensity);

      double temp = temperature[0];
      double press = pressure[0];

      log.debug("pressure: " + pressure[0]);
      log.debug("temperature: " + temperature[0]);

      // The values of this table are per-well Hashtables, each keyed by "WELLNAME" plus the rate
      // entries that are handed to addPVTObject.
      theorWellSpilt = wellSpilt.CreateTheoreticalWellSpilt(resultNo);

      log.debug("\nTheoretical well spiltt_: " + theorWellSpilt.toString());

      // The flowing-well count is read from the database, separately from the split. Only this
      // count decides whether the single-well update below runs.
      noWells = readDb.getNumberOfFlowingWells(resultNo);
      log.debug("noWells " + noWells);

      Enumeration wellsEnum = theorWellSpilt.elements();

      log.debug("\nwells enum: " + wellsEnum.toString());

      EcBsPVTShrinkage pvt = null;
      Hashtable wellRates = null;
      // Each split entry adds one PVT object, so the combined object holds one entry per well.
      // Hashtable.elements() gives no defined order, so the wells are added in an arbitrary order.
      while (wellsEnum.hasMoreElements()) {
        wellRates = (Hashtable)wellsEnum.nextElement();
        wellId = (String)wellRates.get("WELLNAME");
        log.debug("wellId " + wellId);
        log.debug("well Rates " + wellRates.toString());
        pvt = createPVTShrinkageWell(wellId, daytime);
        pvtCombined.addPVTObject(pvt, wellRates);
      }
      // Only the separator volume rates and densities are passed, together with pressure and
      // temperature. The separator mass rates play no part in the standard conversion.
      pvtCombined.convertVolToStd(press, temp, sepOilVolRate[0], sepGasVolRate[0], sepConVolRate[0], sepWatVolRate[0], sepOilDensity[0], sepGasDensity[0], sepConDensity[0], sepWatDensity[0], stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);

      // When the conversion leaves standard water density at exactly 0.0, the separator water
      // density is used instead.
      if (stdWatDensity[0] == 0.0) {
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

      // "MASS" selects getVolRatesFromMass. Any other value, null included, selects
      // getMassRatesFromVol. Both calls receive the same twelve std arrays.
      String measType = readDb.getTestDeviceMeasType(objectId);
      if ("MASS".equals(measType)) {
        log.debug("measType Mass");
        readDb.getVolRatesFromMass(stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
      }
      else
      {
        log.debug("measType Volume");
        readDb.getMassRatesFromVol(stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
      }

      // The test object's standard rates are written before any well or flowline rates.
      readDb.setRateData(className, objectId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);

      // Only when exactly one well is flowing are the ratios and rates also attributed to that
      // well. With zero or several wells this step is skipped.
      if (noWells == 1) {
        flowWellId = readDb.getFlowingWellId(Integer.parseInt(resultNo));
        log.debug("flowWellId " + flowWellId);
        wellRatio = new EcBsFluidRatio();
        double waterCut = 0.0;
        double gor = 0.0;
        double glr = 0.0;

        // The condensate-producer flag is passed into getWaterCut together with the oil, water and
        // condensate volumes.
        isCondensateProd = wellRatio.isCondProducer(flowWellId, daytime);
        waterCut = wellRatio.getWaterCut(stdOilVolRate, stdWatVolRate, stdConVolRate, isCondensateProd);

        gor = wellRatio.getGasOilRatio(stdOilVolRate, stdGasVolRate);
        glr = wellRatio.getFormationGLR(stdOilVolRate, stdGasVolRate, stdWatVolRate);

        readDb.setWellFluidRatioData(flowWellId, resultNo, userId, waterCut, gor, glr);

        readDb.setWellRateData(flowWellId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
      }

      // Flowline rates are written only for a non-null, non-empty id. The order of the two checks
      // is harmless, because "".equals(null) is false.
      flowlineId = readDb.getFlowlineId(Integer.parseInt(resultNo));
      if ((!"".equals(flowlineId)) && (flowlineId != null))
        readDb.setFlowlineRateData(flowlineId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
    }
    catch (Exception e)
    {
      throw new Exception("\nIs not able to create a shrinkage formula fluid for " + objectId + "\n" + e.getMessage(), e);
    }
  }

  /**
   * Builds the shrinkage model for one well. It loads the well's "RES" quality streams and sets
   * them as the stream fluid. It then adds the shrinkage factors under "PVTTABLE", with one
   * EcDsPVTShrinkage per stream name in the same order as "STREAMNAME". Last, it sets the well's
   * standard oil, gas and water densities. The "PVTTABLE" entry is added to resData after
   * setStreamFluid has been called with that same table. Any failure, including a missing
   * "STREAMNAME" entry, is reported only as this message naming the well, without the cause.
   */
  private EcBsPVTShrinkage createPVTShrinkageWell(String wellId, String daytime)
    throws Exception
  {
    Hashtable resData = null;
    Hashtable gasData = null;
    Hashtable oilData = null;
    EcBsPVTShrinkage returnValue = null;
    EcDsPVT readDb = null;
    double[] oilDensity = new double[1];
    double[] gasDensity = new double[1];
    double[] watDensity = new double[1];

    try {
      returnValue = new EcBsPVTShrinkage();
      readDb = new EcDsPVT();

      resData = readDb.getWellQualityStreams(wellId, "RES", daytime);
      returnValue.setStreamFluid(resData);

      Vector resStreamNames = (Vector)resData.get("STREAMNAME");

      log.debug("resStreamNames : " + resStreamNames.toString());
      Vector conversions = new Vector();
      String resStreamName = null;
      EcDsPVTShrinkage shrinkageObject = null;

      Enumeration resNameEnum = resStreamNames.elements();
      while (resNameEnum.hasMoreElements()) {
        resStreamName = (String)resNameEnum.nextElement();

        shrinkageObject = readDb.getStreamShrinkageFactors(resStreamName, daytime);

        conversions.addElement(shrinkageObject);
      }
      resData.put("PVTTABLE", conversions);

      readDb.getStandardDensities(wellId, daytime, oilDensity, gasDensity, watDensity);
      returnValue.setStandardDensities(oilDensity[0], gasDensity[0], watDensity[0]);
    }
    catch (Exception e) {
      throw new Exception("Is not able to create a shrinkage object for well " + wellId);
    }

    return returnValue;
  }
}
