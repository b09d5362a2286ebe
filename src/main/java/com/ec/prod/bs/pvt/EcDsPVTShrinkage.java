/*
 * Evaluates three empirical correlations in pressure and temperature: oil shrinkage, gas shrinkage
 * and gas in solution. All three use the same six-term form, each with its own eleven
 * coefficients. The constructor stores all 33 coefficients with a stream name and sets one flag
 * from that name. Each calculation method checks the flag before evaluating, so nothing can be
 * computed unless the name was non-empty. Calls share only these read-only fields, so they can be
 * made in any order and repeated.
 */
package com.ec.prod.bs.pvt;

public class EcDsPVTShrinkage{

  /**
   * The stream name must not be null, because its length is read directly. Only the name decides
   * whether calculations are allowed; the coefficient values are never checked, so all-zero
   * coefficients still pass.
   */
  public EcDsPVTShrinkage(String _stream,
                          double OSR_CONST_PRESS_1,
                          double OSR_CONST_PRESS_2,
                          double OSR_CONST_PRESS_3,
                          double OSR_CONST_PRESS_4,
                          double OSR_CONST_PRESS_5,
                          double OSR_CONST_PRESS_6,
                          double OSR_CONST_TEMP_1,
                          double OSR_CONST_TEMP_2,
                          double OSR_CONST_TEMP_3,
                          double OSR_CONST_TEMP_4,
                          double OSR_CONST_1,
    
                          double GSR_CONST_PRESS_1,
                          double GSR_CONST_PRESS_2,
                          double GSR_CONST_PRESS_3,
                          double GSR_CONST_PRESS_4,
                          double GSR_CONST_PRESS_5,
                          double GSR_CONST_PRESS_6,
                          double GSR_CONST_TEMP_1,
                          double GSR_CONST_TEMP_2,
                          double GSR_CONST_TEMP_3,
                          double GSR_CONST_TEMP_4,
                          double GSR_CONST_1,

                          double GIS_CONST_PRESS_1,
                          double GIS_CONST_PRESS_2,
                          double GIS_CONST_PRESS_3,
                          double GIS_CONST_PRESS_4,
                          double GIS_CONST_PRESS_5,
                          double GIS_CONST_PRESS_6,
                          double GIS_CONST_TEMP_1,
                          double GIS_CONST_TEMP_2,
                          double GIS_CONST_TEMP_3,
                          double GIS_CONST_TEMP_4,
                          double GIS_CONST_1)
  {
    // Each parameter shadows the field of the same name, so the "this." prefix is what stores the
    // value; without it the assignment would leave the field at 0.
    super();
    stream_ = _stream;
    
    this.OSR_CONST_PRESS_1 = OSR_CONST_PRESS_1;
    this.OSR_CONST_PRESS_2 = OSR_CONST_PRESS_2;
    this.OSR_CONST_PRESS_3 = OSR_CONST_PRESS_3;
    this.OSR_CONST_PRESS_4 = OSR_CONST_PRESS_4;
    this.OSR_CONST_PRESS_5 = OSR_CONST_PRESS_5;
    this.OSR_CONST_PRESS_6 = OSR_CONST_PRESS_6;
    this.OSR_CONST_TEMP_1 = OSR_CONST_TEMP_1;
    this.OSR_CONST_TEMP_2 = OSR_CONST_TEMP_2;
    this.OSR_CONST_TEMP_3 = OSR_CONST_TEMP_3;
    this.OSR_CONST_TEMP_4 = OSR_CONST_TEMP_4;
    this.OSR_CONST_1 = OSR_CONST_1;
    
    this.GSR_CONST_PRESS_1 = GSR_CONST_PRESS_1;
    this.GSR_CONST_PRESS_2 = GSR_CONST_PRESS_2;
    this.GSR_CONST_PRESS_3 = GSR_CONST_PRESS_3;
    this.GSR_CONST_PRESS_4 = GSR_CONST_PRESS_4;
    this.GSR_CONST_PRESS_5 = GSR_CONST_PRESS_5;
    this.GSR_CONST_PRESS_6 = GSR_CONST_PRESS_6;
    this.GSR_CONST_TEMP_1 = GSR_CONST_TEMP_1;
    this.GSR_CONST_TEMP_2 = GSR_CONST_TEMP_2;
    this.GSR_CONST_TEMP_3 = GSR_CONST_TEMP_3;
    this.GSR_CONST_TEMP_4 = GSR_CONST_TEMP_4;
    this.GSR_CONST_1 = GSR_CONST_1;
    
    this.GIS_CONST_PRESS_1 = GIS_CONST_PRESS_1;
    this.GIS_CONST_PRESS_2 = GIS_CONST_PRESS_2;
    this.GIS_CONST_PRESS_3 = GIS_CONST_PRESS_3;
    this.GIS_CONST_PRESS_4 = GIS_CONST_PRESS_4;
    this.GIS_CONST_PRESS_5 = GIS_CONST_PRESS_5;
    this.GIS_CONST_PRESS_6 = GIS_CONST_PRESS_6;
    this.GIS_CONST_TEMP_1 = GIS_CONST_TEMP_1;
    this.GIS_CONST_TEMP_2 = GIS_CONST_TEMP_2;
    this.GIS_CONST_TEMP_3 = GIS_CONST_TEMP_3;
    this.GIS_CONST_TEMP_4 = GIS_CONST_TEMP_4;
    this.GIS_CONST_1 = GIS_CONST_1;
    
    // A non-empty name such as "A" enables all three calculations, while "" makes each of them
    // throw.
    if (stream_.length()!=0)
    {
      parametersSet_  = true;
    }
    else
    {
      parametersSet_ = false;
    }
        
  }



  /**
   * Returns C1*p^C2 + C3*p^C4 + C5/p^C6 + T1*t^T2 + T3*t^T4 + C, where C is OSR_CONST_1. Example:
   * with OSR_CONST_PRESS_1=2, OSR_CONST_PRESS_2=1, OSR_CONST_1=1 and all other coefficients 0,
   * pressure 10 gives 2*10 + 0/1 + 0 + 0 + 1 = 21.
   */
  public double calculateOilShrinkage(double pressure, double temperature) throws Exception{
     if (!parametersSet_)
     {
         throw new  Exception("Oil parameters not set, can not calculate");
     }else{
         // The third term divides by a power of pressure. With pressure 0 and a positive exponent
         // the divisor is 0, giving infinity, or NaN if the numerator is also 0. A negative
         // pressure or temperature raised to a non-integer exponent gives NaN from Math.pow, and
         // that NaN carries through the sum.
         double OSR = ( OSR_CONST_PRESS_1 * (Math.pow(pressure, OSR_CONST_PRESS_2)) ) +
                      ( OSR_CONST_PRESS_3 * (Math.pow(pressure, OSR_CONST_PRESS_4)) ) +
                      ( OSR_CONST_PRESS_5 / (Math.pow(pressure, OSR_CONST_PRESS_6)) ) +
                      ( OSR_CONST_TEMP_1 * (Math.pow(temperature, OSR_CONST_TEMP_2)) ) +
                      ( OSR_CONST_TEMP_3 * (Math.pow(temperature, OSR_CONST_TEMP_4)) ) +          
                      ( OSR_CONST_1 );


       return OSR;
     }
  }

  /**
   * Uses the same six-term form as the oil calculation with the GSR coefficients, so it has the
   * same zero-pressure and negative-base behaviour.
   */
  public double calculateGasShrinkage(double pressure, double temperature) throws Exception{
     if (!parametersSet_)
     {
         throw new  Exception("Gas shrinkage parameters not set, can not calculate");
     }else{
         double GSR = ( GSR_CONST_PRESS_1 * (Math.pow(pressure, GSR_CONST_PRESS_2)) ) +
           ( GSR_CONST_PRESS_3 * (Math.pow(pressure, GSR_CONST_PRESS_4)) ) +
           ( GSR_CONST_PRESS_5 / (Math.pow(pressure, GSR_CONST_PRESS_6)) ) +
           ( GSR_CONST_TEMP_1 * (Math.pow(temperature, GSR_CONST_TEMP_2)) ) +
           ( GSR_CONST_TEMP_3 * (Math.pow(temperature, GSR_CONST_TEMP_4)) ) +          
           ( GSR_CONST_1 );
       return GSR;
     }
  }
  
  /**
   * Uses the same six-term form with the GIS coefficients. It is guarded by the same single flag
   * as the other two methods.
   */
  public double calculateGasInSolution(double pressure, double temperature) throws Exception{
    if (!parametersSet_)
    {
        throw new  Exception("Gas In Solution parameters not set, can not calculate");
    }else{
        double GIS = ( GIS_CONST_PRESS_1 * (Math.pow(pressure, GIS_CONST_PRESS_2)) ) +
                      ( GIS_CONST_PRESS_3 * (Math.pow(pressure, GIS_CONST_PRESS_4)) ) +
                      ( GIS_CONST_PRESS_5 / (Math.pow(pressure, GIS_CONST_PRESS_6)) ) +
                      ( GIS_CONST_TEMP_1 * (Math.pow(temperature, GIS_CONST_TEMP_2)) ) +
                      ( GIS_CONST_TEMP_3 * (Math.pow(temperature, GIS_CONST_TEMP_4)) ) +          
                      ( GIS_CONST_1 );
      return GIS;
    }
 }
   
  
  public double getShrinkageFactor(){
      return shrinkageFactor_;
  }
    
  public double getGasOilRatio(){
    return gasOilRation_;
  }
    
  public String getStreamName(){
       return stream_;
  }
    

    /*Class Properties*/
  private String  stream_ = null;
  /**
   * Starts at 0, and no method of this class assigns a new value.
   */
  private double  shrinkageFactor_ = 0;
  private double  gasOilRation_ = 0;
    
  /**
   * Coefficients for the oil correlation. For each pair, the odd-numbered PRESS and TEMP values
   * are multipliers and the even-numbered ones are exponents, and OSR_CONST_1 is the constant
   * term.
   */
  private double OSR_CONST_PRESS_1 = 0;
  private double OSR_CONST_PRESS_2 = 0;
  private double OSR_CONST_PRESS_3 = 0;
  private double OSR_CONST_PRESS_4 = 0;
  private double OSR_CONST_PRESS_5 = 0;
  private double OSR_CONST_PRESS_6 = 0;
  private double OSR_CONST_TEMP_1 = 0;
  private double OSR_CONST_TEMP_2 = 0;
  private double OSR_CONST_TEMP_3 = 0;
  private double OSR_CONST_TEMP_4 = 0;
  private double OSR_CONST_1 = 0;
    
  /**
   * Coefficients for the gas shrinkage correlation, laid out the same way as the oil set.
   */
  private double GSR_CONST_PRESS_1 = 0;
  private double GSR_CONST_PRESS_2 = 0;
  private double GSR_CONST_PRESS_3 = 0;
  private double GSR_CONST_PRESS_4 = 0;
  private double GSR_CONST_PRESS_5 = 0;
  private double GSR_CONST_PRESS_6 = 0;
  private double GSR_CONST_TEMP_1 = 0;
  private double GSR_CONST_TEMP_2 = 0;
  private double GSR_CONST_TEMP_3 = 0;
  private double GSR_CONST_TEMP_4 = 0;
  private double GSR_CONST_1 = 0;
  
  /**
   * Coefficients for the gas-in-solution correlation, laid out the same way as the oil set.
   */
  private double GIS_CONST_PRESS_1 = 0;
  private double GIS_CONST_PRESS_2 = 0;
  private double GIS_CONST_PRESS_3 = 0;
  private double GIS_CONST_PRESS_4 = 0;
  private double GIS_CONST_PRESS_5 = 0;
  private double GIS_CONST_PRESS_6 = 0;
  private double GIS_CONST_TEMP_1 = 0;
  private double GIS_CONST_TEMP_2 = 0;
  private double GIS_CONST_TEMP_3 = 0;
  private double GIS_CONST_TEMP_4 = 0;
  private double GIS_CONST_1 = 0;

  /**
   * Set only in the constructor, from whether the stream name is non-empty.
   */
  private boolean parametersSet_ = false;

}
