-- the production month of result 101 is locked
INSERT INTO SYSTEM_MONTH (DAYTIME, LOCK_IND) VALUES (DATE '2026-03-01', 'Y');
