-- Stand-in repository schema: run by stub.repository.Repository when a repository is created.
-- ${...} are filled in by it; CREATE TYPE statements go through the stand-in's DQL, the others to H2 as they are.
CREATE TABLE dm_type (r_object_id VARCHAR(16) PRIMARY KEY, name VARCHAR(64) UNIQUE, super_name VARCHAR(64),
  attr_name VARCHAR ARRAY, attr_type INTEGER ARRAY, attr_repeating BOOLEAN ARRAY);
CREATE SEQUENCE dmi_object_seq START WITH 65536;
CREATE TABLE dmi_docbase_id (r_docbase_id INTEGER);
INSERT INTO dmi_docbase_id VALUES (${docbase_id});

CREATE TYPE dm_sysobject (object_name string(255), title string(400), subject string(192),
  a_content_type string(32), r_creation_date date, r_modify_date date, r_modifier string(32), owner_name string(32),
  acl_domain string(32), acl_name string(32), group_name string(32), owner_permit integer, group_permit integer,
  world_permit integer, i_folder_id id repeating, r_lock_owner string(32), r_lock_date date, a_full_text boolean,
  a_storage_type string(32), r_page_cnt integer, r_content_size integer, i_is_replica boolean,
  i_replica_source_docbase string(120), i_replica_source_id id) WITH SUPERTYPE NULL;
CREATE TYPE dm_folder (r_folder_path string(740) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_cabinet WITH SUPERTYPE dm_folder;
CREATE TYPE dm_document WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_job (method_name string(255), method_arguments string(255) repeating, a_current_status string(255),
  is_inactive boolean, run_now boolean) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_method (method_verb string(255), success_return_codes integer repeating, success_status string(64))
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_location (file_system_path string(255), mount_point_name string(32)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_mount_point (file_system_path string(255)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_server_config (log_location string(32), temp_location string(32), r_server_version string(64))
  WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_docbase_config (r_docbase_id integer, security_mode string(32)) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_user (user_name string(32), user_os_name string(32), user_privileges integer) WITH SUPERTYPE NULL;
CREATE TYPE dmr_content (parent_id id repeating, page integer repeating, full_format string(64),
  set_file string(255), set_time date, content_size integer) WITH SUPERTYPE NULL;

CREATE SCHEMA dm_dbo;
CREATE TABLE dm_dbo.dm_usage_log (feature_name VARCHAR(64), feature_version VARCHAR(32),
  user_login_name VARCHAR(64), first_use TIMESTAMP, latest_use TIMESTAMP);

INSERT INTO dm_docbase_config_s (r_object_id, object_name, r_docbase_id, security_mode)
  VALUES ('3c${docbase_hex}00000103', '${docbase_name}', ${docbase_id}, 'acl');
INSERT INTO dm_server_config_s (r_object_id, object_name, log_location, temp_location, r_server_version)
  VALUES ('3d${docbase_hex}00000102', '${docbase_name}', 'log', 'temp', '1.0.0 Linux.SQLServer');
INSERT INTO dm_location_s (r_object_id, object_name, file_system_path) VALUES
  ('3a${docbase_hex}00000104', 'log', '${data_dir}/log'),
  ('3a${docbase_hex}00000105', 'temp', '${data_dir}/temp');
INSERT INTO dm_cabinet_s (r_object_id, object_name, r_folder_path) VALUES
  ('0c${docbase_hex}00000106', 'System', ARRAY(VALUES '/System'));
INSERT INTO dm_folder_s (r_object_id, object_name, r_folder_path, i_folder_id) VALUES
  ('0b${docbase_hex}00000107', 'Sysadmin', ARRAY(VALUES '/System/Sysadmin'), ARRAY(VALUES '0c${docbase_hex}00000106')),
  ('0b${docbase_hex}00000108', 'Reports', ARRAY(VALUES '/System/Sysadmin/Reports'),
   ARRAY(VALUES '0b${docbase_hex}00000107'));
INSERT INTO dm_user_s (r_object_id, user_name, user_os_name, user_privileges) VALUES
  ('11${docbase_hex}00000109', 'dmadmin', 'dmadmin', 16);

-- Full-text indexing: the queue, the index agent's configuration objects, filters, ACLs, groups, registrations
-- and stores (index agent area).
ALTER TYPE dm_sysobject ADD i_cabinet_id id, i_vstamp integer;
ALTER TYPE dm_server_config ADD app_server_name string(255) repeating, app_server_uri string(255) repeating;
CREATE TYPE dmi_queue_item (name string(32), item_id id, item_name string(255), item_type string(32),
  event string(64), i_event_flags integer, task_name string(128), task_number integer, task_state string(16),
  task_type string(16), task_subject string(255), message string(255), priority integer, date_sent date,
  due_date date, sent_by string(32), sign_off_user string(32), dequeued_by string(32), router_id id,
  i_vstamp integer) WITH SUPERTYPE NULL;
CREATE TYPE dm_ftindex_agent_config (index_name string(32), queue_user string(32), r_is_active boolean,
  shut_down_requested boolean, force_inactive boolean, save_queue_items boolean, active_connectors string(16),
  exporter_thread_count integer, exporter_queue_threshold integer, indexer_queue_threshold integer,
  connectors_batch_size integer, docbase_connector_wait_time integer, runaway_item_timeout integer,
  checkpoint_interval integer) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_fulltext_index (index_name string(32), is_standby boolean, ft_engine_id id) WITH SUPERTYPE NULL;
CREATE TYPE dm_ftengine_config (param_name string(64) repeating, param_value string(255) repeating,
  filter_config_id id) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_ftfilter_config (cabinets_to_exclude string(255) repeating, types_to_exclude string(64) repeating,
  folders_to_exclude string(740) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dmc_module (primary_class string(255), a_interfaces string(255) repeating) WITH SUPERTYPE dm_sysobject;
CREATE TYPE dm_acl (object_name string(32), owner_name string(32), description string(255),
  r_accessor_name string(32) repeating, r_accessor_permit integer repeating, r_accessor_xpermit integer repeating,
  r_permit_type integer repeating, r_is_group boolean repeating, r_application_permit string(128) repeating)
  WITH SUPERTYPE NULL;
CREATE TYPE dm_group (group_name string(32), description string(255), users_names string(32) repeating,
  groups_names string(32) repeating, i_all_users_names string(32) repeating) WITH SUPERTYPE NULL;
CREATE TYPE dmi_registry (user_name string(32), registered_id id, event string(64)) WITH SUPERTYPE NULL;
CREATE TYPE dm_store (name string(64), crypto_mode integer) WITH SUPERTYPE NULL;
CREATE TYPE dm_filestore (root string(64)) WITH SUPERTYPE dm_store;
CREATE TYPE dm_distributedstore (component string(64) repeating) WITH SUPERTYPE dm_store;
CREATE TYPE dm_extern_store WITH SUPERTYPE dm_store;
