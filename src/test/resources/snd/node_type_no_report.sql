-- NT2's version has no report document yet (CALC_RULE_DOCUMENT is NULL, as for a rule made since).
UPDATE CALC_RULE_VERSION SET CALC_RULE_DOCUMENT = NULL WHERE OBJECT_CODE = 'NT2';
