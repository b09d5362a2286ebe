-- the PVT table of Q1 gives no Bg and no Bw
UPDATE STRM_PT_CONVERSION SET BG = NULL, BW = NULL WHERE OBJECT_ID = 'Q1';
