-- no well of the result is expected to give water
UPDATE TV_PVT_PT_THEOR_WELLS SET THEOR_WATER_RATE = 0;
