-- system preferences under /snd/colours (one with a later user value, one nested deeper, one not yet valid)
INSERT INTO CUSTOMISE_PROPERTY (PROPERTY_KEY, DAYTIME, SYSTEM_VALUE, USER_VALUE) VALUES
  ('/snd/colours/node', DATE '2020-01-01', 'blue', 'green'),
  ('/snd/colours/stream', DATE '2020-01-01', 'red', NULL),
  ('/snd/colours/stream', DATE '2023-01-01', 'orange', NULL),
  ('/snd/colours/well', DATE '2999-01-01', 'black', NULL),
  ('/snd/colours/group/border', DATE '2020-01-01', 'grey', NULL),
  ('/snd/size', DATE '2020-01-01', '12', NULL);
