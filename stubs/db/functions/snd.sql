-- Stand-ins of the PL/SQL package functions that co/screens/model/web/snd and co/netscreens call.
CREATE SCHEMA IF NOT EXISTS ECDP_OBJECTS;
CREATE ALIAS IF NOT EXISTS ECDP_OBJECTS.GETOBJSTARTDATE FOR "plsql.EcDpObjects.getObjStartDate";
CREATE SCHEMA IF NOT EXISTS UE_STREAM_NODE_DIAGRAM;
CREATE ALIAS IF NOT EXISTS UE_STREAM_NODE_DIAGRAM.LABEL FOR "plsql.UeStreamNodeDiagram.label";
