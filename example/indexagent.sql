-- Input for the index agent (repository repo1, id 7: object ids hold 000007): the full-text objects of agent
-- IndexAgent1, its queue user, the index filters, two cabinets, four documents with content (example/content),
-- an ACL, a group, and a queue item for each of them.
INSERT INTO dm_user_s (r_object_id, user_name, user_os_name, user_privileges) VALUES
  ('1100000700001000', 'dm_fulltext_index_user', 'dm_fulltext_index_user', 16);
INSERT INTO dm_ftengine_config_s (r_object_id, object_name) VALUES ('0800000700001001', 'Lucene engine');
INSERT INTO dm_fulltext_index_s (r_object_id, index_name, is_standby, ft_engine_id) VALUES
  ('3b00000700001002', 'repo1_ftindex_01', FALSE, '0800000700001001');
INSERT INTO dm_ftindex_agent_config_s (r_object_id, object_name, index_name, queue_user, r_is_active,
  active_connectors, exporter_thread_count, exporter_queue_threshold, indexer_queue_threshold,
  connectors_batch_size, docbase_connector_wait_time, runaway_item_timeout, save_queue_items) VALUES
  ('0800000700001003', 'IndexAgent1', 'repo1_ftindex_01', 'dm_fulltext_index_user', TRUE, 'normal', 2, 100, 100,
   100, 2, 600, FALSE);
-- The server config reaches the agent at the README's Jetty, under the agent config's name; the boot job.
UPDATE dm_server_config_s SET app_server_name = ARRAY(VALUES 'IndexAgent1'),
  app_server_uri = ARRAY(VALUES 'http://localhost:8080/IndexAgent/servlet/IndexAgent');
INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('0800000700001070', 'dm_FTIndexAgentBoot');
INSERT INTO dmc_module_s (r_object_id, object_name, primary_class, a_interfaces) VALUES
  ('0b00000700001004', 'default folder filter',
   'com.seldevia.server.impl.fulltext.indexagent.filter.defaultFolderFilterAction',
   ARRAY(VALUES 'com.seldevia.fc.indexagent.IDfCustomIndexFilter')),
  ('0b00000700001005', 'cabinet filter', 'CabinetIndexFilterAction',
   ARRAY(VALUES 'com.seldevia.fc.indexagent.IDfCustomIndexFilter'));
INSERT INTO dm_cabinet_s (r_object_id, object_name, r_folder_path) VALUES
  ('0c00000700001010', 'Docs', ARRAY(VALUES '/Docs')),
  ('0c00000700001011', 'Temp', ARRAY(VALUES '/Temp'));
INSERT INTO dm_document_s (r_object_id, object_name, title, owner_name, a_content_type, a_storage_type,
  i_folder_id, i_cabinet_id, r_creation_date, r_modify_date, r_page_cnt) VALUES
  ('0900000700001021', 'Annual report', 'Sales', 'dmadmin', 'text', 'filestore_01',
   ARRAY(VALUES '0c00000700001010'), '0c00000700001010', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1),
  ('0900000700001022', 'Bericht', 'Umsatz', 'dmadmin', 'html', 'filestore_01',
   ARRAY(VALUES '0c00000700001010'), '0c00000700001010', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1),
  ('0900000700001023', 'Scratch', '', 'dmadmin', 'text', 'filestore_01',
   ARRAY(VALUES '0c00000700001011'), '0c00000700001011', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1),
  ('0900000700001024', 'Job report', '', 'dmadmin', 'text', 'filestore_01',
   ARRAY(VALUES '0b00000700000108'), '0c00000700000106', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1);
INSERT INTO dmr_content_s (r_object_id, parent_id, page, full_format, set_file, content_size) VALUES
  ('0600000700001031', ARRAY(VALUES '0900000700001021'), ARRAY(VALUES 0), 'text', 'example/content/report.txt', 0),
  ('0600000700001032', ARRAY(VALUES '0900000700001022'), ARRAY(VALUES 0), 'html', 'example/content/bericht.html', 0),
  ('0600000700001033', ARRAY(VALUES '0900000700001023'), ARRAY(VALUES 0), 'text', 'example/content/scratch.txt', 0),
  ('0600000700001034', ARRAY(VALUES '0900000700001024'), ARRAY(VALUES 0), 'text', 'example/content/job.txt', 0);
INSERT INTO dm_acl_s (r_object_id, object_name, owner_name, r_accessor_name, r_accessor_permit, r_is_group) VALUES
  ('4500000700001041', 'acl1', 'dmadmin', ARRAY(VALUES 'dm_world', 'group1'), ARRAY(VALUES 3, 6),
   ARRAY(VALUES FALSE, TRUE));
INSERT INTO dm_group_s (r_object_id, group_name, users_names, i_all_users_names) VALUES
  ('1200000700001042', 'group1', ARRAY(VALUES 'dmadmin'), ARRAY(VALUES 'dmadmin'));
INSERT INTO dmi_queue_item_s (r_object_id, name, item_id, item_type, event, i_event_flags, task_state,
  sign_off_user, dequeued_by, message, task_subject, router_id, priority, date_sent) VALUES
  ('1b00000700001051', 'dm_fulltext_index_user', '0900000700001021', 'dm_document', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000000', 0, CURRENT_TIMESTAMP),
  ('1b00000700001052', 'dm_fulltext_index_user', '0900000700001022', 'dm_document', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000000', 0, CURRENT_TIMESTAMP),
  ('1b00000700001053', 'dm_fulltext_index_user', '0900000700001023', 'dm_document', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000000', 0, CURRENT_TIMESTAMP),
  ('1b00000700001054', 'dm_fulltext_index_user', '0900000700001024', 'dm_document', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000000', 0, CURRENT_TIMESTAMP),
  ('1b00000700001055', 'dm_fulltext_index_user', '4500000700001041', 'dm_acl', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000001', 0, CURRENT_TIMESTAMP),
  ('1b00000700001056', 'dm_fulltext_index_user', '1200000700001042', 'dm_group', 'dm_save', 1, ' ', ' ', ' ', ' ', '', '0000000000000002', 0, CURRENT_TIMESTAMP);
INSERT INTO dmi_registry_s (r_object_id, user_name, registered_id, event)
  SELECT '2600000700001061', 'dm_fulltext_index_user', r_object_id, 'dm_save' FROM dm_type WHERE name = 'dm_document';
