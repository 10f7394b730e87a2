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

CREATE TABLE prosty_codes (
  code VARCHAR(32) NOT NULL,
  code_type VARCHAR(32) NOT NULL,
  code_text VARCHAR(240),
  PRIMARY KEY (code, code_type)
);

CREATE TABLE ctrl_unit (
  unit VARCHAR(32) PRIMARY KEY,
  label VARCHAR(32)
);

-- Cargo planning
CREATE TABLE product_meas_setup (
  object_id VARCHAR(32) PRIMARY KEY,
  nom_unit VARCHAR(32),
  nom_unit_1 VARCHAR(32),
  nom_unit_2 VARCHAR(32)
);

CREATE TABLE cargo_transport (
  cargo_no VARCHAR(32) PRIMARY KEY,
  cargo_name VARCHAR(240),
  cargo_status VARCHAR(32)
);

CREATE TABLE cargo_action_log (
  cargo_no VARCHAR(32) NOT NULL,
  item_id VARCHAR(64),
  parcel_no VARCHAR(32),
  parameter VARCHAR(240),
  logged TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE storage_lift_nomination (
  parcel_no VARCHAR(32) PRIMARY KEY,
  cargo_no VARCHAR(32),
  object_id VARCHAR(32),
  nom_firm_date DATE
);

CREATE TABLE stor_fcst_lift_nom (
  forecast_id VARCHAR(32) NOT NULL,
  parcel_no VARCHAR(32) NOT NULL,
  object_id VARCHAR(32),
  cargo_no VARCHAR(32),
  nom_firm_date DATE,
  PRIMARY KEY (forecast_id, parcel_no)
);

-- The forecast manager's data view, and its actual nominations table that the undo updates.
CREATE VIEW dv_fcst_man_nom_sched AS SELECT object_id, forecast_id, parcel_no, cargo_no, nom_firm_date FROM stor_fcst_lift_nom;

CREATE TABLE dv_fcst_man_nom_sched_act (
  object_id VARCHAR(32) NOT NULL,
  parcel_no VARCHAR(32) NOT NULL,
  undo_ind VARCHAR(1),
  PRIMARY KEY (object_id, parcel_no)
);

CREATE SCHEMA ecbp_storage_lift_nomination;
CREATE ALIAS ecbp_storage_lift_nomination.getNomUnit FOR 'com.ec.stub.db.CargoPackages.getNomUnit';
CREATE SCHEMA ue_stor_fcst_lift_nom;
CREATE ALIAS ue_stor_fcst_lift_nom.getVerificationText FOR 'com.ec.stub.db.CargoPackages.getVerificationText';
CREATE SCHEMA ecbp_cargo_transport;
CREATE ALIAS ecbp_cargo_transport.moveCargo FOR 'com.ec.stub.db.CargoPackages.moveCargo';
CREATE SCHEMA ue_cargo_action;
CREATE ALIAS ue_cargo_action.execute FOR 'com.ec.stub.db.CargoPackages.execute';
