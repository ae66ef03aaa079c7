-- Settings and configuration rows that the jobs read.
INSERT INTO FND_PROPERTIES (PROPERTY_KEY, PROPERTY_VALUE, PROPERTY_DESCRIPTION) VALUES ('DSGC_CURRENT_ENV', 'DEV', 'current environment');
