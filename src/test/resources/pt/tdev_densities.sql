-- Test device T1 (load after aga/aga.sql) with its densities configured: the ideal-gas densities at 304.771476 psia
-- and 545.67 R (20 barg, 30 C) and at 14.73 psia and 519.67 R (60 F), gravity 0.65.
UPDATE DV_AGA_CONFIG SET RHOTP = 0.9778128000306608, RHOS = 0.04962340696855241 WHERE OBJECT_ID = 'T1';
