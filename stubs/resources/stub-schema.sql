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

-- Objects and contracts
CREATE TABLE objects (
  object_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  code VARCHAR(32),
  name VARCHAR(240),
  PRIMARY KEY (object_id, daytime)
);

CREATE TABLE contract (
  object_id VARCHAR(32) PRIMARY KEY,
  template_code VARCHAR(32)
);

CREATE TABLE cntr_attr_dim_type (
  code VARCHAR(32) PRIMARY KEY,
  name VARCHAR(240),
  attribute_type VARCHAR(32),
  attribute_syntax VARCHAR(240)
);

-- TRAN_CODE, SALE_CODE and REVN_CODE are the access columns (EDIT, PROTECTED, ...).
CREATE TABLE cntr_template_attribute (
  template_code VARCHAR(32) NOT NULL,
  attribute_name VARCHAR(32) NOT NULL,
  attribute_type VARCHAR(32),
  attribute_syntax VARCHAR(240),
  dimension_type VARCHAR(32),
  time_span VARCHAR(32),
  data_type VARCHAR(32),
  label VARCHAR(240),
  uom VARCHAR(32),
  is_mandatory VARCHAR(1),
  format_mask VARCHAR(32),
  sort_order NUMBER,
  tran_code VARCHAR(32),
  sale_code VARCHAR(32),
  revn_code VARCHAR(32),
  PRIMARY KEY (template_code, attribute_name)
);

CREATE TABLE contract_party_share (
  object_id VARCHAR(32) NOT NULL,
  company_id VARCHAR(32) NOT NULL,
  party_role VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  party_share NUMBER,
  PRIMARY KEY (object_id, company_id, party_role, daytime)
);

CREATE SCHEMA ec_prosty_codes;
CREATE ALIAS ec_prosty_codes.code_text FOR 'com.ec.stub.db.ContractPackages.codeText';
CREATE SCHEMA ecdp_unit;
CREATE ALIAS ecdp_unit.GetUnitLabel FOR 'com.ec.stub.db.ContractPackages.getUnitLabel';
CREATE SCHEMA ecdp_objects;
CREATE ALIAS ecdp_objects.GetObjName FOR 'com.ec.stub.db.ContractPackages.getObjName';
CREATE ALIAS ecdp_objects.GetObjCode FOR 'com.ec.stub.db.ContractPackages.getObjCode';
CREATE SCHEMA ec_contract;
CREATE ALIAS ec_contract.template_code FOR 'com.ec.stub.db.ContractPackages.templateCode';
CREATE SCHEMA ue_contract_attribute;
CREATE ALIAS ue_contract_attribute.assignSortOrder FOR 'com.ec.stub.db.ContractPackages.assignSortOrder';
CREATE SCHEMA ec_cntr_attr_dim_type;
CREATE ALIAS ec_cntr_attr_dim_type.name FOR 'com.ec.stub.db.ContractPackages.dimTypeName';
CREATE SCHEMA ecbp_contract_parties;
CREATE ALIAS ecbp_contract_parties.validateShare FOR 'com.ec.stub.db.ContractPackages.validateShare';

-- Nominations and deliveries
CREATE TABLE system_days (
  daytime DATE PRIMARY KEY
);

-- Nominated quantities per nomination point (object_id) of a contract; direction RECEIPT or DELIVERY.
CREATE TABLE nomination (
  nomination_seq NUMBER PRIMARY KEY,
  object_id VARCHAR(32),
  contract_id VARCHAR(32),
  daytime DATE,
  nom_cycle_code VARCHAR(32),
  direction VARCHAR(32),
  nom_qty NUMBER,
  accepted_qty NUMBER
);

CREATE TABLE nomination_point (
  object_id VARCHAR(32) PRIMARY KEY,
  contract_id VARCHAR(32),
  delivery_point_id VARCHAR(32)
);

CREATE TABLE nompnt_version (
  object_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  name VARCHAR(240),
  uom VARCHAR(32),
  energy_uom VARCHAR(32),
  PRIMARY KEY (object_id, daytime)
);

CREATE VIEW ov_nomination_point AS SELECT n.object_id, n.contract_id, n.delivery_point_id, v.daytime, v.end_date, v.name,
  v.uom, v.energy_uom FROM nomination_point n, nompnt_version v WHERE n.object_id = v.object_id;

CREATE TABLE ov_pipeline (
  object_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  volume_uom VARCHAR(32),
  energy_uom VARCHAR(32),
  PRIMARY KEY (object_id, daytime)
);

CREATE TABLE iv_nomination_location (
  object_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  uom VARCHAR(32),
  PRIMARY KEY (object_id, daytime)
);

CREATE TABLE nomination_cycle (
  code VARCHAR(32) PRIMARY KEY,
  name VARCHAR(240),
  daytime TIMESTAMP NOT NULL,
  end_date TIMESTAMP
);

CREATE TABLE nompnt_share (
  object_id VARCHAR(32) NOT NULL,
  company_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  share_pct NUMBER,
  PRIMARY KEY (object_id, company_id, daytime)
);

CREATE TABLE class_attr_presentation (
  class_name VARCHAR(32) NOT NULL,
  attribute_name VARCHAR(32) NOT NULL,
  label VARCHAR(240),
  static_presentation_syntax VARCHAR(2000),
  PRIMARY KEY (class_name, attribute_name)
);

-- The validity of a dispatching calculation job of a calculation network.
CREATE TABLE calc_disp_job (
  calc_collection_id VARCHAR(32) NOT NULL,
  job_no VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  end_date DATE,
  nom_cycle_code VARCHAR(32)
);

CREATE TABLE cntr_cap_request (
  request_seq NUMBER PRIMARY KEY,
  object_id VARCHAR(32),
  daytime DATE,
  oper_location_id VARCHAR(32),
  cntr_cap_type VARCHAR(32),
  request_qty NUMBER
);

CREATE TABLE cntr_cap_request_aggr (
  object_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  oper_location_id VARCHAR(32) NOT NULL,
  cntr_cap_type VARCHAR(32) NOT NULL,
  aggregated_qty NUMBER,
  PRIMARY KEY (object_id, daytime, oper_location_id, cntr_cap_type)
);

CREATE TABLE cargo_status_mapping (
  cargo_status VARCHAR(32) PRIMARY KEY,
  ec_cargo_status VARCHAR(32)
);

CREATE VIEW tv_ec_codes_popup AS SELECT code_type, code, code_text FROM prosty_codes;

CREATE SCHEMA ue_nomination;
CREATE ALIAS ue_nomination.GETCLASSUNIQUEKEY FOR 'com.ec.stub.db.NominationPackages.getClassUniqueKey';
CREATE ALIAS ue_nomination.getMatrixReceipt FOR 'com.ec.stub.db.NominationPackages.getMatrixReceipt';
CREATE ALIAS ue_nomination.getMatrixDelivery FOR 'com.ec.stub.db.NominationPackages.getMatrixDelivery';
CREATE ALIAS ue_nomination.getMatrixInventory FOR 'com.ec.stub.db.NominationPackages.getMatrixInventory';
CREATE SCHEMA ecbp_calc_disp;
CREATE ALIAS ecbp_calc_disp.ValidateCalcRun FOR 'com.ec.stub.db.NominationPackages.validateCalcRun';
CREATE SCHEMA ecdp_contract_capacity;
CREATE ALIAS ecdp_contract_capacity.aggregateRequestQty FOR 'com.ec.stub.db.NominationPackages.aggregateRequestQty';
CREATE SCHEMA ec_cargo_transport;
CREATE ALIAS ec_cargo_transport.cargo_status FOR 'com.ec.stub.db.NominationPackages.cargoStatus';
CREATE SCHEMA ecbp_cargo_status;
CREATE ALIAS ecbp_cargo_status.getEcCargoStatus FOR 'com.ec.stub.db.NominationPackages.getEcCargoStatus';
CREATE SCHEMA ue_nompnt_share;
CREATE ALIAS ue_nompnt_share.validateShare FOR 'com.ec.stub.db.NominationPackages.validateNompntShare';
CREATE SCHEMA ue_nomination_cycle;
CREATE ALIAS ue_nomination_cycle.getCurrentNomCycle FOR 'com.ec.stub.db.NominationPackages.getCurrentNomCycle';
CREATE SCHEMA ec_nomination_cycle;
CREATE ALIAS ec_nomination_cycle.name FOR 'com.ec.stub.db.NominationPackages.nomCycleName';

-- Transport
CREATE TABLE cargo_analysis_component (
  analysis_no NUMBER NOT NULL,
  component_no VARCHAR(32) NOT NULL,
  component_pct NUMBER,
  PRIMARY KEY (analysis_no, component_no)
);

INSERT INTO class_attribute VALUES ('CARGO_ANALYSIS_COMPONENT', 'ANALYSIS_NO', 'Y', 1);
INSERT INTO class_attribute VALUES ('CARGO_ANALYSIS_COMPONENT', 'COMPONENT_NO', 'Y', 2);

CREATE TABLE lift_doc_instruction (
  parcel_no VARCHAR(32) NOT NULL,
  company_contact_id VARCHAR(32) NOT NULL,
  doc_code VARCHAR(32) NOT NULL,
  original VARCHAR(32),
  copies NUMBER,
  PRIMARY KEY (parcel_no, company_contact_id, doc_code)
);

CREATE TABLE report_definition (
  report_definition_no NUMBER PRIMARY KEY,
  template_code VARCHAR(32)
);

CREATE TABLE report_definition_param (
  report_definition_no NUMBER NOT NULL,
  parameter_name VARCHAR(32) NOT NULL,
  parameter_value VARCHAR(240),
  PRIMARY KEY (report_definition_no, parameter_name)
);

CREATE TABLE ctrl_code_dependency (
  code_type1 VARCHAR(32) NOT NULL,
  code1 VARCHAR(32) NOT NULL,
  code_type2 VARCHAR(32),
  code2 VARCHAR(32) NOT NULL
);

CREATE TABLE report_runable (
  report_runable_no NUMBER(10) PRIMARY KEY,
  rep_group_code VARCHAR(32),
  name VARCHAR(240)
);

-- The reports that the report generator stand-in stores.
CREATE SEQUENCE report_seq START WITH 1000;
CREATE TABLE report (
  report_no NUMBER(10) PRIMARY KEY,
  report_runable_no NUMBER(10),
  parameters VARCHAR(2000),
  gzip_ind VARCHAR(1),
  report_content BLOB
);

CREATE TABLE cargo_document (
  cargo_document_no NUMBER(10) PRIMARY KEY,
  format VARCHAR(32),
  document BLOB
);

CREATE TABLE sailing_advice_message (
  parcel_no VARCHAR(32) NOT NULL,
  sailing_message_no VARCHAR(32) NOT NULL,
  message CLOB,
  PRIMARY KEY (parcel_no, sailing_message_no)
);

-- The scheduler stand-in: functional areas, and the schedules that CreateScheduleAction records.
CREATE TABLE functional_area (
  code VARCHAR(32) PRIMARY KEY,
  functional_area_id VARCHAR(32)
);

CREATE SEQUENCE schedule_seq;
CREATE TABLE schedule (
  schedule_no NUMBER(10) PRIMARY KEY,
  name VARCHAR(240),
  schedule_group VARCHAR(32),
  description VARCHAR(2000),
  action_name VARCHAR(240),
  action_args VARCHAR(2000)
);

-- Forecasts
CREATE TABLE forecast (
  object_id VARCHAR(32) PRIMARY KEY,
  start_date DATE,
  end_date DATE
);

CREATE SCHEMA ue_validate_analysis;
CREATE ALIAS ue_validate_analysis.validate FOR 'com.ec.stub.db.TransportPackages.validateAnalysis';
