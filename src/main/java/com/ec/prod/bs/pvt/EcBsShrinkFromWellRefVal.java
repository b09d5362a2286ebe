/*
 * Converts a result's measured flowline rates to standard conditions by applying per-well
 * reference values, and writes the converted rates back. It reads the measured rates and the
 * theoretical well split. For each well it sums standard oil, condensate and gas volumes using
 * that well's oil and gas fractions and its shrinkage and gas-in-solution reference values. Water
 * volume, every mass rate and every density are carried over unchanged. The rest of the flow
 * matches the table-based calculation: it completes the mass or volume side from the measurement
 * type, then stores the rates on the test object, on the single flowing well when there is exactly
 * one, and on the flowline.
 */
package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class EcBsShrinkFromWellRefVal
{
  static Logger log = Logger.getLogger(EcBsShrinkFromWellRefVal.class.getName());
  
  /**
   * Every failure is rethrown as one Exception that names objectId, carries the cause's message
   * and keeps the cause.
   */
  public void PVTCalculation( String objectId,
                              String className,
                              String daytime,
                              String resultNo,
                              String userId)
  throws Exception
  {
    log.debug("jall " + objectId);
    EcDsPVT               readDb		= null;
    EcBsWellSplit         wellSpilt    = null;
    EcBsFluidRatio        wellRatio     = null;
    
    Hashtable theorWellSpilt = null;  
    int noWells=0;
    String wellId=null;
    String flowlineId=null;
    String flowWellId=null;
    // Each single-element array is an output parameter written at index 0. The std arrays start at
    // 0.0, which the per-well loop relies on to accumulate its sums with +=.
    double[] temperature = new double[1];   
    double[] pressure = new double[1];
    double[] flcOilVolRate = new double[1];
    double[] flcGasVolRate = new double[1];
    double[] flcConVolRate = new double[1];
    double[] flcWatVolRate = new double[1];
    double[] flcOilMassRate = new double[1];
    double[] flcGasMassRate = new double[1];
    double[] flcConMassRate = new double[1];
    double[] flcWatMassRate = new double[1];
    double[] flcOilDensity = new double[1];
    double[] flcGasDensity = new double[1];
    double[] flcWatDensity = new double[1];
    double[] flcConDensity = new double[1];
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

    try
    { 
      readDb		= new EcDsPVT();
      wellSpilt   = new EcBsWellSplit();
      
      // getRateData fills pressure, temperature and the twelve flc arrays with the measured rates,
      // masses and densities.
      readDb.getRateData(className, objectId, resultNo, pressure, temperature, flcOilVolRate, flcGasVolRate, flcConVolRate, flcWatVolRate, flcOilMassRate, flcGasMassRate, flcConMassRate, flcWatMassRate, flcOilDensity, flcGasDensity, flcConDensity, flcWatDensity);

      double temp = temperature[0];
      double press = pressure[0];

      log.debug("pressure: " + pressure[0]);
      log.debug("temperature: " + temperature[0]);

      theorWellSpilt= wellSpilt.CreateTheoreticalWellSpilt(resultNo);

      log.debug("\nTheoretical well spiltt_: " + theorWellSpilt.toString());

      // The flowing-well count comes from the database, separately from the split, and later
      // decides whether the single-well update runs.
      noWells = readDb.getNumberOfFlowingWells(resultNo);
      log.debug("noWells "+noWells);

      Enumeration wellsEnum= theorWellSpilt.elements();

      log.debug("\nwells enum: " + wellsEnum.toString());

      Hashtable wellRates=null;
      while (wellsEnum.hasMoreElements())
      {
        // Each split entry must hold "WELLNAME" as a String and "OILFRACTION" and "GASFRACTION" as
        // Doubles. A missing entry or a different type throws, which ends the whole calculation.
        wellRates=(Hashtable) wellsEnum.nextElement();
        wellId=(String) wellRates.get("WELLNAME");	
        
        // Worked example for one well: flc oil 100, oil fraction 0.4 and WT_OIL_SHRINKAGE 0.9 give
        // wellStdOil = 100 * 0.4 * 0.9 = 36. Condensate uses the same oil fraction and oil
        // shrinkage value, which is fetched a second time.
        double oilPart = ((Double) wellRates.get("OILFRACTION")).doubleValue();
        double wellStdOil = flcOilVolRate[0]*oilPart*readDb.getWellReferenceValue(wellId, "WT_OIL_SHRINKAGE", daytime);
        stdOilVolRate[0] += wellStdOil;
        stdConVolRate[0] += flcConVolRate[0]*oilPart*readDb.getWellReferenceValue(wellId, "WT_OIL_SHRINKAGE", daytime);

        // Gas combines two parts: the well's share of free gas shrunk by WT_GAS_SHRINKAGE, plus
        // gas released from its standard oil. Example: flc gas 500, gas fraction 0.4, gas
        // shrinkage 0.95 and WT_GAS_IN_SOLUTION 50 with wellStdOil 36 add 190 + 1800 = 1990.
        stdGasVolRate[0] += flcGasVolRate[0]*((Double) wellRates.get("GASFRACTION")).doubleValue()*readDb.getWellReferenceValue(wellId, "WT_GAS_SHRINKAGE", daytime)+wellStdOil*readDb.getWellReferenceValue(wellId, "WT_GAS_IN_SOLUTION", daytime);
      }
      // Only the oil, condensate and gas volumes are converted. Water volume, all four mass rates
      // and all four densities are copied from the measured values.
      stdWatVolRate[0] = flcWatVolRate[0];
      stdOilMassRate[0]= flcOilMassRate[0];
      stdGasMassRate[0]= flcGasMassRate[0];
      stdConMassRate[0]= flcConMassRate[0];
      stdWatMassRate[0]= flcWatMassRate[0];
      stdOilDensity[0] = flcOilDensity[0];
      stdGasDensity[0]= flcGasDensity[0];
      stdConDensity[0]= flcConDensity[0];
      stdWatDensity[0] = flcWatDensity[0];

      log.debug("flcOilVolRate[0]" + flcOilVolRate[0]);
      log.debug("flcGasVolRate[0]" + flcGasVolRate[0]);
      log.debug("flcConVolRate[0]" + flcConVolRate[0]);
      log.debug("flcWatVolRate[0]" + flcWatVolRate[0]);
      log.debug("flcOilMassRate[0]" + flcOilMassRate[0]);
      log.debug("flcConMassRate[0]" + flcConMassRate[0]);
      log.debug("flcGasMassRate[0]"+ flcGasMassRate[0]);
      log.debug("flcWatMassRate[0]"+ flcWatMassRate[0]);
      log.debug("flcOilDensity[0]"+ flcOilDensity[0]);
      log.debug("flcGasDensity[0]"+ flcGasDensity[0]);
      log.debug("flcConDensity[0]"+ flcConDensity[0]);
      log.debug("flcWatDensity[0]"+ flcWatDensity[0]);
      
      log.debug("stdOilMassRate "+ stdOilMassRate[0]);
      log.debug("stdGasMassRate "+ stdGasMassRate[0]);
      log.debug("stdConMassRate "+ stdConMassRate[0]);
      log.debug("stdWatMassRate "+ stdWatMassRate[0]);
      log.debug("stdOilVolRate " + stdOilVolRate[0]);
      log.debug("stdGasVolRate " + stdGasVolRate[0]);
      log.debug("stdConVolRate " + stdConVolRate[0]);
      log.debug("stdWatVolRate " + stdWatVolRate[0]);
      log.debug("stdOilDensity " + stdOilDensity[0]);
      log.debug("stdGasDensity " + stdGasDensity[0]);
      log.debug("stdConDensity " + stdConDensity[0]);
      log.debug("stdWatDensity " + stdWatDensity[0]);
      
      // "MASS" selects getVolRatesFromMass. Any other value, null included, selects
      // getMassRatesFromVol. Both receive the same twelve std arrays, so the values logged
      // afterwards show what that call left in them.
      String measType = readDb.getTestDeviceMeasType(objectId);
      if ("MASS".equals(measType))
      {
        log.debug("measType Mass");
        readDb.getVolRatesFromMass(stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
      }
      else
      {
        log.debug("measType Volume");
        readDb.getMassRatesFromVol(stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);
      }
      log.debug("stdOilMassRate "+ stdOilMassRate[0]);
      log.debug("stdGasMassRate "+ stdGasMassRate[0]);
      log.debug("stdConMassRate "+ stdConMassRate[0]);
      log.debug("stdWatMassRate "+ stdWatMassRate[0]);
      log.debug("stdOilVolRate " + stdOilVolRate[0]);
      log.debug("stdGasVolRate " + stdGasVolRate[0]);
      log.debug("stdConVolRate " + stdConVolRate[0]);
      log.debug("stdWatVolRate " + stdWatVolRate[0]);
      log.debug("stdOilDensity " + stdOilDensity[0]);
      log.debug("stdGasDensity " + stdGasDensity[0]);
      log.debug("stdConDensity " + stdConDensity[0]);
      log.debug("stdWatDensity " + stdWatDensity[0]);
      
      // The test object's standard rates are stored first, before any well or flowline rates.
      readDb.setRateData(className, objectId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);

      // Only with exactly one flowing well are water cut, GOR, GLR and the standard rates also
      // written to that well.
      if (noWells==1) 
      {
        flowWellId=readDb.getFlowingWellId(Integer.parseInt(resultNo));
        log.debug("flowWellId "+flowWellId);
        wellRatio = new EcBsFluidRatio();
        double waterCut=0; double gor=0; double glr=0;

        //Calculate water cut
        isCondensateProd = wellRatio.isCondProducer(flowWellId, daytime);
        waterCut=wellRatio.getWaterCut(stdOilVolRate, stdWatVolRate, stdConVolRate,isCondensateProd);
        //Calculate Gas/Oil Ratio
        gor=wellRatio.getGasOilRatio(stdOilVolRate, stdGasVolRate);
        //Calculate GLR

        glr = wellRatio.getFormationGLR(stdOilVolRate, stdGasVolRate, stdWatVolRate);

        readDb.setWellFluidRatioData(flowWellId, resultNo, userId, waterCut, gor, glr);
        readDb.setWellRateData(flowWellId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity, stdGasDensity, stdConDensity, stdWatDensity);        
      }


      // Flowline rates are written only for a non-null, non-empty id.
      flowlineId=readDb.getFlowlineId(Integer.parseInt(resultNo));
      if (!"".equals(flowlineId) && flowlineId!=null)
      {
        readDb.setFlowlineRateData(flowlineId, resultNo, userId, stdOilVolRate, stdGasVolRate, stdConVolRate, stdWatVolRate, stdOilMassRate, stdGasMassRate, stdConMassRate, stdWatMassRate, stdOilDensity , stdGasDensity, stdConDensity,  stdWatDensity);    
      }
      

    }
    catch(Exception e)
    {
      throw new Exception("\nIs not able to create a PVT Table fluid for " + objectId + "\n" + e.getMessage(),e);
    }
  }

}
