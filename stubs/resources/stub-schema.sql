-- Stand-in for the host's Oracle schema: the tables and views that the code reads or writes, and
-- the PL/SQL package functions and procedures it calls, as Java static methods in com.ec.stub.db.

CREATE TABLE class (
  class_name VARCHAR(32) PRIMARY KEY,
  label VARCHAR(240)
);

-- The key attributes of a class in key order: the object ids of DAOHelper.
CREATE TABLE class_attribute (
  class_name VARCHAR(32) NOT NULL,
  attribute_name VARCHAR(32) NOT NULL,
  is_key VARCHAR(1),
  sort_order NUMBER,
  PRIMARY KEY (class_name, attribute_name)
);

CREATE TABLE alloc_job_log (
  run_no NUMBER PRIMARY KEY,
  context VARCHAR(32),
  calc_collection_id VARCHAR(32),
  time_span VARCHAR(32),
  job_no NUMBER,
  daytime DATE,
  timestamp TIMESTAMP
);
