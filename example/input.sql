-- Example input for repository repo1 (id 7): two jobs, usage-log rows, a document and a replica of it, and the
-- high water mark of FTCreateEventsJob: a dmi_queue_item with item_name 'Full-text re-index high water mark' and
-- task_state 'done'; objects modified after its date_sent get events, its router_id keeps the last one done.
INSERT INTO dm_job_s (r_object_id, object_name, method_name) VALUES
  ('0800000700000201', 'dm_UsageReport', 'UsageReport'),
  ('0800000700000202', 'dm_FTCreateEvents', 'FTCreateEventsJob');
INSERT INTO dmi_queue_item_s (r_object_id, item_name, task_state, date_sent) VALUES
  ('1b00000700000203', 'Full-text re-index high water mark', 'done', TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO dm_dbo.dm_usage_log VALUES
  ('Retention', '7.0', 'alice', TIMESTAMP '2026-01-05 09:00:00', TIMESTAMP '2026-12-01 17:30:00'),
  ('Retention', '7.0', 'bob', TIMESTAMP '2026-02-10 10:00:00', TIMESTAMP '2026-11-20 08:15:00'),
  ('Collaboration', '6.5', 'alice', TIMESTAMP '2026-03-01 12:00:00', TIMESTAMP '2026-03-02 12:00:00');
INSERT INTO dm_document_s (r_object_id, object_name, title, r_modify_date) VALUES
  ('0900000700000301', 'plan', 'Plan of 2027', TIMESTAMP '2026-12-10 10:00:00');
INSERT INTO dm_document_s (r_object_id, object_name, title, r_modify_date, i_is_replica, i_replica_source_id) VALUES
  ('0900000700000302', 'plan', 'Plan of 2026', TIMESTAMP '2026-01-10 10:00:00', TRUE, '0900000700000301');
