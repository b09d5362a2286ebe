-- an AGA 8 input out of range: the heating value of S2 (allowed 477 - 1211 BTU/ft3)
UPDATE DV_AGA_CONFIG SET HV = 1500 WHERE OBJECT_ID = 'S2';
