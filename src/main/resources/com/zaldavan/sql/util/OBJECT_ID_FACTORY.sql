-- The table of ObjectIdFactory, on the database called util: one row for each named sequence,
-- holding the last id handed out.
CREATE TABLE OBJECT_ID_FACTORY (
    ID_NAME VARCHAR(100) NOT NULL PRIMARY KEY,
    ID BIGINT NOT NULL
)
