-- (after pvt/two_wells.sql and calsep_test.sql) well W2's quality stream is Q2, with its own PVTsim fluid.
UPDATE WELL_VERSION SET FLUID_QUALITY = 'Q2', WELL_TEST_METHOD = 'CALSEP' WHERE OBJECT_ID = 'W2';
UPDATE PWEL_RESULT SET NET_OIL_MASS_RATE_ADJ = 30000, GAS_MASS_RATE_ADJ = 1500 WHERE OBJECT_ID = 'W2';
INSERT INTO STRM_REFERENCE_VALUE (OBJECT_ID, DAYTIME, XMLFLUID) VALUES ('Q2', DATE '2026-01-01',
  '<Fluid Name="Q2"><Component No="1" Name="C1" MolPct="70"/><Component No="2" Name="C7+" MolPct="30"/></Fluid>');
