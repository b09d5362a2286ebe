-- Performance curve 1 with a formula the graph does not know (load after perf_curve.sql).
UPDATE CURVE SET FORMULA_TYPE = 'SPLINE' WHERE CURVE_ID = 11;
