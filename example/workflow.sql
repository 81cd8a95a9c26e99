-- Example input for the workflow jobs in repository repo1 (id 7): a template Review -> Check -> QA | Publish, a
-- workflow at Check whose Review task was done in work queue claims, queue tasks, an audit trail of a finished
-- workflow, an expired suspend timer, the timer method and one dm_job per job.
INSERT INTO dm_process_s (r_object_id, object_name, r_act_name, r_act_def_id, r_link_name, r_link_src_act,
  r_link_src_port, r_link_dest_act, r_link_dest_port) VALUES ('4b00000700000301', 'claims',
  ARRAY(VALUES 'Review', 'Check', 'QA', 'Publish'), ARRAY(VALUES '4c00000700000311', '4c00000700000312',
  '4c00000700000313', '4c00000700000314'), ARRAY(VALUES 'l1', 'l2', 'l3'), ARRAY(VALUES 'Review', 'Check', 'Check'),
  ARRAY(VALUES 'done', 'toQA', 'toPublish'), ARRAY(VALUES 'Check', 'QA', 'Publish'), ARRAY(VALUES 'in', 'in', 'in'));
INSERT INTO dm_activity_s (r_object_id, object_name, param_name, param_value) VALUES ('4c00000700000312', 'Check',
  ARRAY(VALUES 'previous_act', 'required_skill_level', 'qa_next_acts', 'no_qa_next_acts'),
  ARRAY(VALUES 'Review', '3', 'QA', 'Publish'));
INSERT INTO dm_workflow_s (r_object_id, object_name, process_id, r_runtime_state, r_act_seqno, r_act_name,
  r_act_state) VALUES ('4d00000700000321', 'claim 1', '4b00000700000301', 1, ARRAY(VALUES 0, 1),
  ARRAY(VALUES 'Review', 'Check'), ARRAY(VALUES 2, 3));
INSERT INTO dmi_workitem_s (r_object_id, r_workflow_id, r_act_def_id, r_act_seqno, r_runtime_state, r_performer_name,
  r_priority, a_wq_name, a_wq_doc_profile) VALUES
  ('4a00000700000331', '4d00000700000321', '4c00000700000311', 0, 2, 'alice', 3, 'claims', 'std'),
  ('4a00000700000332', '4d00000700000321', '4c00000700000312', 1, 0, '', 0, '', ''),
  ('4a00000700000333', '4d00000700000321', '4c00000700000312', 1, 0, '', 0, '', ''),
  ('4a00000700000401', '0000000000000000', '0000000000000000', 0, 0, '', 9, 'claims', 'std'),
  ('4a00000700000402', '0000000000000000', '0000000000000000', 0, 3, '', 2, 'claims', 'std'),
  ('4a00000700000403', '0000000000000000', '0000000000000000', 0, 1, 'bob', 5, 'letters', '');
INSERT INTO dmc_workqueue_s (r_object_id, wq_name, wq_policy_id, wq_admin) VALUES
  ('4e00000700000341', 'claims', '4f00000700000351', 'carol'), ('4e00000700000342', 'letters', '4f00000700000351', 'dave');
INSERT INTO dmc_workqueue_policy_s (r_object_id, object_name, percent_quality_check, max_priority, max_threshold,
  increment_priority) VALUES ('4f00000700000351', 'queue policy', 30, 10, 1, 5);
INSERT INTO dmc_workqueue_user_profile_s (r_object_id, user_name, wq_name, wq_doc_profile, skill_level) VALUES
  ('4e00000700000361', 'alice', ARRAY(VALUES 'claims'), ARRAY(VALUES 'std'), ARRAY(VALUES 1));
INSERT INTO dm_audittrail_s (r_object_id, event_name, user_name, audited_obj_id, object_name, time_stamp_utc,
  string_1, string_2, string_3, string_4, string_5, id_1, id_2, audit_version) VALUES
  ('5f00000700000001', 'dm_createworkflow', 'bob', '4b00000700000301', 'claims', TIMESTAMP '2026-03-01 10:00:00', '',
   '', '', 'carol', 'claim 0', '4d00000700000320', '0000000000000000', 2),
  ('5f00000700000002', 'dm_startworkflow', 'bob', '4b00000700000301', 'claims', TIMESTAMP '2026-03-01 10:00:10', '',
   '', '', '', '', '4d00000700000320', '0000000000000000', 2),
  ('5f00000700000003', 'dm_startedworkitem', 'bob', '4b00000700000301', 'claims', TIMESTAMP '2026-03-01 10:00:20',
   '0', 'Review', 'r_priority=4,a_wq_name="claims",a_wq_doc_profile="std"', '', '', '4d00000700000320',
   '4a00000700000330', 2),
  ('5f00000700000004', 'dm_selectedworkitem', 'alice', '4b00000700000301', 'claims', TIMESTAMP '2026-03-01 10:01:20',
   '', '', '', '', '', '4d00000700000320', '4a00000700000330', 2),
  ('5f00000700000005', 'dm_completedworkitem', 'alice', '4b00000700000301', 'claims',
   TIMESTAMP '2026-03-01 10:04:20', '', '', 'user_time=30,user_cost=2.5,a_wq_name="claims",a_wq_flag=1,a_wq_doc_profile="std"',
   '', '', '4d00000700000320', '4a00000700000330', 2),
  ('5f00000700000006', 'dm_finishworkflow', 'bob', '4d00000700000320', 'claim 0', TIMESTAMP '2026-03-01 10:10:10',
   '', '', '', '', '', '4d00000700000320', '0000000000000000', 2);
INSERT INTO dmi_wf_timer_s (r_object_id, r_workflow_id, r_act_seqno, r_act_name, r_timer, r_timer_type) VALUES
  ('4a00000700000511', '4d00000700000321', 1, 'Check', TIMESTAMP '2020-01-01 00:00:00', 2);
INSERT INTO dm_method_s (r_object_id, object_name, method_verb) VALUES
  ('1000000700000601', 'dm_bpm_timer', 'echo bpm timer started with');
INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('0800000700000211', 'dm_PriorityAging'),
  ('0800000700000212', 'dm_PriorityNotification'), ('0800000700000213', 'dm_ThresholdNotification'),
  ('0800000700000214', 'dm_WFReporting'), ('0800000700000215', 'dm_WFSuspendTimer'), ('0800000700000216', 'dm_WfmsTimer');
