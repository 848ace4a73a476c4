-- Schema of the stand-in database (H2 in Oracle mode), run once on a new database by
-- standin.KprbDriver: only the tables, columns and routines that the jobs touch.
CREATE SCHEMA MDSYS;

-- Staging table for RDF/XML and Turtle (columns from RDFXMLContentHandler).
CREATE TABLE STAGE_TAB (
  RDF$STC_SUB   VARCHAR2(4000),
  RDF$STC_PRED  VARCHAR2(4000),
  RDF$STC_OBJ   VARCHAR2(4000),
  RDF$STC_CLOB  CLOB,
  RDF$STC_GRAPH VARCHAR2(4000)
);
