/*
 * Gathers the inputs for one run: a field mode code, a unit type code, a fluid description string
 * and optional sections. The sections cover export conditions, multiphase meter, reservoir,
 * standard conditions, surface separation and test separator. All values are plain properties with
 * no validation or links between them.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class MPMInput {

    /**
     * Field mode codes run from 0 to 8 in the order declared.
     */
    public static final int FieldMode_AsgardModeA = 0;
    public static final int FieldMode_AsgardModeB = 1;
    public static final int FieldMode_GullfaksMode1 = 2;
    public static final int FieldMode_GullfaksMode2 = 3;
    public static final int FieldMode_GullfaksMode3 = 4;
    public static final int FieldMode_GullfaksMode4 = 5;
    public static final int FieldMode_SleipnerMode1 = 6;
    public static final int FieldMode_SleipnerMode2 = 7;
    public static final int FieldMode_KristinMode = 8;
    /**
     * Unit type codes run from 0 to 2.
     */
    public static final int UnitType_TestSeparatorUnit1 = 0;
    public static final int UnitType_MultiPhaseMeterUnit = 1;
    public static final int UnitType_TestSeparatorAndMultiPhaseMeterUnit = 2;
    /**
     * Both codes start at -1, which matches no declared constant and marks a value that has not
     * been set. The setters accept any int, so range checks are up to the caller.
     */
    private int unitType = -1;
    private int fieldMode = -1;
    /**
     * Remains null until it is set; toString handles null here.
     */
    private String xmlFluid = null;
    private ExportConditions exportConditions = null;
    private MultiPhaseMeter multiPhaseMeter = null;
    private Reservoir reservoir = null;
    private StandardConditions standardConditions = null;
    private SurfaceSeparation surfaceSeparation = null;
    private TestSeparator testSeparator = null;

    public String toString() {
        String NEW_LINE = System.getProperty("line.separator");
        // only the first 30 characters of the fluid XML are dumped
        String xmlFluidHead = this.xmlFluid == null ? null : this.xmlFluid.substring(0, Math.min(30, this.xmlFluid.length()));
        // Null sections are printed as "null" by string concatenation. The "..." marker is
        // appended even when the fluid text is null or shorter than 30 characters.
        return NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + " -> fieldMode: " + this.fieldMode + NEW_LINE + " -> " + "unitType : " + this.unitType + NEW_LINE + this.exportConditions + this.multiPhaseMeter + this.standardConditions + this.surfaceSeparation + this.testSeparator + " -> xmlFluid : " + xmlFluidHead + "..." + NEW_LINE;
    }

    public ExportConditions getExportConditions() {
        return this.exportConditions;
    }

    public void setExportConditions(ExportConditions exportConditions) {
        this.exportConditions = exportConditions;
    }

    public int getFieldMode() {
        return this.fieldMode;
    }

    public void setFieldMode(int fieldMode) {
        this.fieldMode = fieldMode;
    }

    public MultiPhaseMeter getMultiPhaseMeter() {
        return this.multiPhaseMeter;
    }

    public void setMultiPhaseMeter(MultiPhaseMeter multiPhaseMeter) {
        this.multiPhaseMeter = multiPhaseMeter;
    }

    public Reservoir getReservoir() {
        return this.reservoir;
    }

    public void setReservoir(Reservoir reservoir) {
        this.reservoir = reservoir;
    }

    public StandardConditions getStandardConditions() {
        return this.standardConditions;
    }

    public void setStandardConditions(StandardConditions standardConditions) {
        this.standardConditions = standardConditions;
    }

    public SurfaceSeparation getSurfaceSeparation() {
        return this.surfaceSeparation;
    }

    public void setSurfaceSeparation(SurfaceSeparation surfaceSeparation) {
        this.surfaceSeparation = surfaceSeparation;
    }

    public TestSeparator getTestSeparator() {
        return this.testSeparator;
    }

    public void setTestSeparator(TestSeparator testSeparator) {
        this.testSeparator = testSeparator;
    }

    public int getUnitType() {
        return this.unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public String getXmlFluid() {
        return this.xmlFluid;
    }

    public void setXmlFluid(String xmlFluid) {
        this.xmlFluid = xmlFluid;
    }
}
