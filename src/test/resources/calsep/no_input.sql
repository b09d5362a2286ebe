-- (after calsep_test.sql) the result has no meter/separator input
DELETE FROM DV_PVT_SIM;
