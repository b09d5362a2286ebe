-- with two_wells.sql: perforation P2 gives condensate and water only
UPDATE PERF_INTERVAL_GOR SET OIL_PCT = 0, GAS_PCT = 0, COND_PCT = 100 WHERE OBJECT_ID = 'P2';
