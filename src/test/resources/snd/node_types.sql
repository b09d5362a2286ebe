-- Node types NT1 (two versions; the 2020 one has a report) and NT2 (one version, empty report). OV_CALC_RULE's
-- insert trigger (stubs/db/functions.sql) creates each CALC_RULE_VERSION row (DAYTIME = OBJECT_START_DATE).
INSERT INTO OV_CALC_RULE (CODE, OBJECT_START_DATE, DAYTIME, NAME) VALUES
  ('NT1', DATE '2020-01-01', DATE '2020-01-01', 'Separator'),
  ('NT1', DATE '2022-01-01', DATE '2022-01-01', 'Separator'),
  ('NT2', DATE '2020-01-01', DATE '2020-01-01', 'Splitter');
UPDATE CALC_RULE_VERSION SET END_DATE = DATE '2022-01-01', CALC_RULE_DOCUMENT = X'255044462d312e34204e54312076310a',
  CALC_RULE_DEFINITION = '<node-type><name>Separator</name></node-type>'
  WHERE OBJECT_CODE = 'NT1' AND DAYTIME = DATE '2020-01-01';
UPDATE CALC_RULE_VERSION SET CALC_RULE_DOCUMENT = X'',
  CALC_RULE_DEFINITION = '<node-type><name>Separator</name><inputs>2</inputs></node-type>'
  WHERE OBJECT_CODE = 'NT1' AND DAYTIME = DATE '2022-01-01';
UPDATE CALC_RULE_VERSION SET CALC_RULE_DOCUMENT = X'', CALC_RULE_DEFINITION = '<node-type><name>Splitter</name></node-type>'
  WHERE OBJECT_CODE = 'NT2';
