-- an AGA 3 input out of range: the viscosity of S1 (allowed 0.005 - 0.5 cP)
UPDATE DV_AGA_CONFIG SET VISC = 0.9 WHERE OBJECT_ID = 'S1';
