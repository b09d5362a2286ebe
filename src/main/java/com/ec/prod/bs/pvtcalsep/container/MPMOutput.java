/*
 * Holds the results of one run: one output object for each of six sections, plus an error code and
 * error text. Every section is created up front, so callers can read from or fill any section
 * without checking for null first, unless a setter has replaced it with null.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class MPMOutput {

    private ExportConditionsOutput exportConditions = new ExportConditionsOutput();
    private MultiPhaseMeterOutput multiPhaseMeter = new MultiPhaseMeterOutput();
    private ReservoirOutput reservoir = new ReservoirOutput();
    private StandardConditionsOutput standardConditions = new StandardConditionsOutput();
    private SurfaceSeparationOutput surfaceSeparation = new SurfaceSeparationOutput();
    private TestSeparatorOutput testSeparator = new TestSeparatorOutput();
    /**
     * Defaults are code 0 and empty text until a setter changes them.
     */
    private int errorCode = 0;
    private String errorText = "";

    public String toString() {
        String NEW_LINE = System.getProperty("line.separator");
        // Dumps only the six sections; the error code and error text are not part of the text.
        return NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + this.exportConditions + this.multiPhaseMeter + this.reservoir + this.standardConditions + this.surfaceSeparation + this.testSeparator;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Any int is accepted as the error code; nothing here gives meanings to particular values.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return this.errorText;
    }

    /**
     * Accepts null, replacing the empty-string default.
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public ExportConditionsOutput getExportConditions() {
        return this.exportConditions;
    }

    public void setExportConditions(ExportConditionsOutput exportConditions) {
        this.exportConditions = exportConditions;
    }

    public MultiPhaseMeterOutput getMultiPhaseMeter() {
        return this.multiPhaseMeter;
    }

    public void setMultiPhaseMeter(MultiPhaseMeterOutput multiPhaseMeter) {
        this.multiPhaseMeter = multiPhaseMeter;
    }

    public ReservoirOutput getReservoir() {
        return this.reservoir;
    }

    public void setReservoir(ReservoirOutput reservoir) {
        this.reservoir = reservoir;
    }

    public StandardConditionsOutput getStandardConditions() {
        return this.standardConditions;
    }

    public void setStandardConditions(StandardConditionsOutput standardConditions) {
        this.standardConditions = standardConditions;
    }

    public SurfaceSeparationOutput getSurfaceSeparation() {
        return this.surfaceSeparation;
    }

    public void setSurfaceSeparation(SurfaceSeparationOutput surfaceSeparation) {
        this.surfaceSeparation = surfaceSeparation;
    }

    public TestSeparatorOutput getTestSeparator() {
        return this.testSeparator;
    }

    public void setTestSeparator(TestSeparatorOutput testSeparator) {
        this.testSeparator = testSeparator;
    }
}
