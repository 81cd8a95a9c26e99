-- Stand-in repository schema: run by stub.repository.Repository when a repository is created.
-- ${...} are filled in by it; CREATE TYPE statements go through the stand-in's DQL, the others to H2 as they are.
CREATE TABLE dm_type (r_object_id VARCHAR(16) PRIMARY KEY, name VARCHAR(64) UNIQUE, super_name VARCHAR(64),
  attr_name VARCHAR ARRAY, attr_type INTEGER ARRAY, attr_repeating BOOLEAN ARRAY);
CREATE SEQUENCE dmi_object_seq START WITH 65536;
CREATE TABLE dmi_docbase_id (r_docbase_id INTEGER);
INSERT INTO dmi_docbase_id VALUES (${docbase_id});
-- The open sessions of every client, under the mark of the client's process (see stub.repository.Session).
CREATE TABLE dmi_session (process VARCHAR(64), session_id VARCHAR(16), user_name VARCHAR(32));

CREATE TYPE dm_sysobject (object_name string(255), title string(400), subject string(192),
  a_content_type string(32), r_creation_date date, r_modify_date date, r_modifier string(32), owner_name string(32),
  acl_domain string(32), acl_name string(32), group_name string(32), owner_permit integer, group_permit integer,
  world_permit integer, i_folder_id id repeating, r_lock_owner string(32), r_lock_date date, a_full_text boolean,
  a_storage_type string(32), r_page_cnt integer, r_content_size integer, i_is_replica boolean,
  i_replica_source_docbase string(120), i_replica_source_id id, r_is_virtual_doc boolean,
  r_version_label string(32) repeating, r_policy_id id, r_current_state integer, r_resume_state integer,
  r_alias_set_id id, i_cabinet_id id, i_vstamp integer) WITH SUPERTYPE NULL;
CREATE TYPE dm_folder (r_folder_path string(740) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_cabinet WITH SUPERTYPE dm_folder;
CREATE TYPE dm_document WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_job (method_name string(255), method_arguments string(255) repeating, a_current_status string(255),
  is_inactive boolean, run_now boolean, method_data string(255) repeating, a_special_app string(32),
  a_last_invocation date, a_last_completion date, a_last_return_code integer, a_last_document_id id,
  a_next_continuation date) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_job_sequence (job_id id, predecessor_id id repeating, job_docbase_name string(120),
  job_login_user_name string(32), job_login_domain string(32)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_job_request (job_name string(255), arguments_keys string(255) repeating,
  arguments_values string(255) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_method (method_verb string(255), success_return_codes integer repeating, success_status string(64))
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_location (file_system_path string(255), mount_point_name string(32)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_mount_point (file_system_path string(255)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_server_config (log_location string(32), temp_location string(32), r_server_version string(64),
  app_server_name string(64) repeating, app_server_uri string(255) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_docbase_config (r_docbase_id integer, security_mode string(32), docbase_roles string(64) repeating)
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_client_rights (client_id string(255), client_name string(255), app_name string(255),
  public_key_identifier string(255), is_globally_managed boolean, principal_auth_priv boolean)
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_public_key_certificate (key_identifier string(255), key_type integer, certificate_value string(2000))
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_client_rights_domain (r_govern_docbase string(120), is_active boolean,
  member_docbase string(120) repeating, login_name string(64) repeating, last_refresh date repeating)
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_user (user_name string(32), user_os_name string(32), user_privileges integer) WITH SUPERTYPE NULL;
CREATE TYPE dmr_content (parent_id id repeating, page integer repeating, page_modifier string(16) repeating,
  format id, full_format string(64), set_file string(255), set_time date, content_size integer,
  i_parked_state integer, rendition integer, storage_id id) WITH SUPERTYPE NULL;
CREATE TYPE dm_format (name string(64), description string(64), dos_extension string(10)) WITH SUPERTYPE NULL;
CREATE TYPE dm_fulltext_index (index_name string(32), is_standby boolean, ft_engine_id id) WITH SUPERTYPE NULL;
CREATE TYPE dm_ftengine_config (param_name string(64) repeating, param_value string(255) repeating,
  filter_config_id id) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_ftfilter_config (cabinets_to_exclude string(255) repeating, types_to_exclude string(64) repeating,
  folders_to_exclude string(740) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_group (group_name string(32), description string(255), users_names string(32) repeating,
  groups_names string(32) repeating, i_all_users_names string(32) repeating) WITH SUPERTYPE NULL;
CREATE TYPE dmi_registry (user_name string(32), registered_id id, event string(64)) WITH SUPERTYPE NULL;
CREATE TYPE dm_ftindex_agent_config (index_name string(32), queue_user string(32), r_is_active boolean,
  shut_down_requested boolean, force_inactive boolean, save_queue_items boolean, active_connectors string(16),
  exporter_thread_count integer, exporter_queue_threshold integer, indexer_queue_threshold integer,
  connectors_batch_size integer, docbase_connector_wait_time integer, runaway_item_timeout integer,
  checkpoint_interval integer) WITH SUPERTYPE dm_sysobject;

-- Workflows, work queues, audit trail and workflow reporting.
CREATE TYPE dm_process (r_act_name string(32) repeating, r_act_def_id id repeating, r_link_name string(32) repeating,
  r_link_src_act string(32) repeating, r_link_src_port string(32) repeating, r_link_dest_act string(32) repeating,
  r_link_dest_port string(32) repeating, r_special_app string(32)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_activity (r_port_name string(32) repeating, r_port_type string(16) repeating,
  param_name string(64) repeating, param_value string(255) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_workflow (object_name string(255), process_id id, supervisor_name string(32), r_runtime_state integer,
  r_act_seqno integer repeating, r_act_name string(32) repeating, r_act_state integer repeating) WITH SUPERTYPE NULL;
CREATE TYPE dmi_workitem (r_workflow_id id, r_act_def_id id, r_act_seqno integer, r_runtime_state integer,
  r_performer_name string(32), r_priority integer, a_wq_name string(32), a_wq_doc_profile string(64),
  r_output_port string(32) repeating) WITH SUPERTYPE NULL;
CREATE TYPE dmi_wf_timer (r_workflow_id id, r_act_seqno integer, r_act_name string(32), r_timer date,
  r_timer_type integer) WITH SUPERTYPE NULL;
CREATE TYPE dmi_queue_item (name string(32), item_id id, item_name string(255), item_type string(32),
  event string(64), message string(255), task_subject string(255), priority integer, sent_by string(32),
  date_sent date, due_date date, sign_off_user string(32), task_state string(16), dequeued_by string(32),
  router_id id, actual_start_date date, i_event_flags integer, i_vstamp integer, task_name string(128),
  task_number integer, task_type string(16)) WITH SUPERTYPE NULL;
CREATE TYPE dm_audittrail (event_name string(64), user_name string(32), audited_obj_id id, object_name string(255),
  time_stamp_utc date, string_1 string(200), string_2 string(200), string_3 string(200), string_4 string(200),
  string_5 string(200), id_1 id, id_2 id, id_3 id, id_4 id, id_5 id, audit_version integer) WITH SUPERTYPE NULL;
CREATE TYPE dmc_completed_workflow (process_id id, process_name string(255), workflow_id id,
  workflow_name string(255), creator_name string(32), supervisor_name string(32), start_date_utc date,
  complete_date_utc date, complete_type integer, total_duration integer, active_duration integer,
  paused_duration integer, component_id id, component_name string(255), total_user_time integer,
  total_user_cost double) WITH SUPERTYPE NULL;
CREATE TYPE dmc_completed_workitem (process_id id, process_name string(255), workflow_id id, workitem_id id,
  act_name string(32), act_seqno integer, performer_name string(32), creation_date_utc date, complete_date_utc date,
  task_priority integer, user_time integer, user_cost double, wq_flag integer, wq_name string(32),
  wq_doc_profile string(64), total_duration integer, dormant_duration integer, active_duration integer,
  paused_duration integer, complete_state integer, complete_action integer) WITH SUPERTYPE NULL;
CREATE TYPE dmc_workqueue (wq_name string(32), wq_policy_id id, wq_admin string(32)) WITH SUPERTYPE NULL;
CREATE TYPE dmc_workqueue_policy (object_name string(255), percent_quality_check integer, max_priority integer,
  max_threshold integer, increment_priority integer) WITH SUPERTYPE NULL;
CREATE TYPE dmc_workqueue_user_profile (user_name string(32), wq_name string(32) repeating,
  wq_doc_profile string(64) repeating, skill_level integer repeating) WITH SUPERTYPE NULL;

-- Lifecycles, alias sets, ACLs, the task registry, the module registry and content stores.
CREATE TYPE dm_policy (state_name string(32) repeating, i_state_no integer repeating, state_class integer repeating,
  user_criteria_service string(255) repeating, user_action_service string(255) repeating,
  user_postprocessing_service string(255) repeating, system_actions id repeating,
  user_validation_service string(255)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_alias_set (object_name string(255), alias_name string(32) repeating, alias_value string(255) repeating)
  WITH SUPERTYPE NULL;
CREATE TYPE dm_acl (object_name string(32), owner_name string(32), description string(255),
  r_accessor_name string(32) repeating, r_accessor_permit integer repeating, r_accessor_xpermit integer repeating,
  r_permit_type integer repeating, r_is_group boolean repeating, r_application_permit string(128) repeating)
  WITH SUPERTYPE NULL;
CREATE TYPE dmc_tcf_activity (act_identifier string(255), task_class string(255), property_path string(255) repeating,
  property_value string(255) repeating, act_chain string(255) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dmc_module (primary_class string(255), a_interfaces string(255) repeating, a_module_type string(32))
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_store (name string(64), crypto_mode integer) WITH SUPERTYPE NULL;
CREATE TYPE dm_filestore (root string(64)) WITH SUPERTYPE dm_store;
CREATE TYPE dm_distributedstore (component string(64) repeating) WITH SUPERTYPE dm_store;
CREATE TYPE dm_extern_store WITH SUPERTYPE dm_store;
CREATE TYPE dm_ca_store (a_retention_attr_name string(32), a_retention_attr_required boolean,
  a_default_retention_date date) WITH SUPERTYPE dm_store;

CREATE SCHEMA dm_dbo;
CREATE TABLE dm_dbo.dm_usage_log (feature_name VARCHAR(64), feature_version VARCHAR(32),
  user_login_name VARCHAR(64), first_use TIMESTAMP, latest_use TIMESTAMP);

INSERT INTO dm_docbase_config_s (r_object_id, object_name, r_docbase_id, security_mode)
  VALUES ('3c${docbase_hex}00000103', '${docbase_name}', ${docbase_id}, 'acl');
INSERT INTO dm_server_config_s (r_object_id, object_name, log_location, temp_location, r_server_version)
  VALUES ('3d${docbase_hex}00000102', '${docbase_name}', 'log', 'temp', '7.0.0 Linux.SQLServer');
INSERT INTO dm_location_s (r_object_id, object_name, file_system_path) VALUES
  ('3a${docbase_hex}00000104', 'log', '${data_dir}/log'),
  ('3a${docbase_hex}00000105', 'temp', '${data_dir}/temp');
INSERT INTO dm_cabinet_s (r_object_id, object_name, r_folder_path) VALUES
  ('0c${docbase_hex}00000106', 'System', ARRAY(VALUES '/System'));
INSERT INTO dm_folder_s (r_object_id, object_name, r_folder_path, i_folder_id) VALUES
  ('0b${docbase_hex}00000107', 'Sysadmin', ARRAY(VALUES '/System/Sysadmin'), ARRAY(VALUES '0c${docbase_hex}00000106')),
  ('0b${docbase_hex}00000108', 'Reports', ARRAY(VALUES '/System/Sysadmin/Reports'),
   ARRAY(VALUES '0b${docbase_hex}00000107'));
INSERT INTO dm_format_s (r_object_id, name, description, dos_extension) VALUES
  ('27${docbase_hex}0000010a', 'text', 'Text', 'txt'),
  ('27${docbase_hex}0000010b', 'crtext', 'Text with CR/LF', 'txt');
INSERT INTO dm_user_s (r_object_id, user_name, user_os_name, user_privileges) VALUES
  ('11${docbase_hex}00000109', 'dmadmin', 'dmadmin', 16);

