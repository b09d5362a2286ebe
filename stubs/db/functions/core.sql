-- Stand-ins of the PL/SQL package functions and Oracle built-ins that the framework and every area use.
CREATE ALIAS IF NOT EXISTS MONTHS_BETWEEN FOR "plsql.Oracle.monthsBetween";
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR "plsql.Oracle.toNumber";
CREATE SCHEMA IF NOT EXISTS ECDP_DATE_TIME;
CREATE ALIAS IF NOT EXISTS ECDP_DATE_TIME.GETCURRENTSYSDATE FOR "plsql.EcDpDateTime.getCurrentSysdate";
