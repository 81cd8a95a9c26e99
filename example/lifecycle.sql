-- Example input for the lifecycle methods in repository repo1 (id 7): lifecycle draft(0) -> review(1) ->
-- approved(2) with exception state hold(9); entering review runs a chain of the ten system actions registered in
-- /System/Applications/TCF. Two documents in draft, an alias set, an ACL, a store and a user alice.
INSERT INTO dm_user_s (r_object_id, user_name, user_os_name) VALUES ('1100000700000700', 'alice', 'alice');
INSERT INTO dm_folder_s (r_object_id, object_name, r_folder_path) VALUES
  ('0b00000700000701', 'Applications', ARRAY(VALUES '/System/Applications')),
  ('0b00000700000702', 'TCF', ARRAY(VALUES '/System/Applications/TCF')),
  ('0b00000700000703', 'Drafts', ARRAY(VALUES '/Drafts')), ('0b00000700000704', 'Archive', ARRAY(VALUES '/Archive')),
  ('0b00000700000705', 'Final', ARRAY(VALUES '/Final'));
INSERT INTO dm_policy_s (r_object_id, object_name, state_name, i_state_no, state_class, system_actions) VALUES
  ('4600000700000710', 'contract life', ARRAY(VALUES 'draft', 'review', 'approved', 'hold'), ARRAY(VALUES 0, 1, 2, 9),
   ARRAY(VALUES 0, 0, 0, 1), ARRAY(VALUES '0000000000000000', '0a00000700000720', '0000000000000000', '0000000000000000'));
INSERT INTO dmc_tcf_activity_s (r_object_id, object_name, act_identifier, act_chain, i_folder_id) VALUES
  ('0a00000700000720', 'review actions', 'review actions', ARRAY(VALUES 'title', 'acl', 'add value', 'remove value',
   'add label', 'remove label', 'move', 'add link', 'remove link', 'storage', 'render'), ARRAY(VALUES '0b00000700000702'));
INSERT INTO dmc_tcf_activity_s (r_object_id, object_name, act_identifier, task_class, property_path, property_value,
  i_folder_id) VALUES
  ('0a00000700000721', 'title', 'title', 'com.seldevia.server.impl.method.lifecycle.SetAttribute',
   ARRAY(VALUES '/attribute/attrName', '/attribute/attrValue', '/attribute/attrIndex'),
   ARRAY(VALUES 'title', 'Reviewed contract', '-1'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000722', 'acl', 'acl', 'com.seldevia.server.impl.method.lifecycle.SetAttribute',
   ARRAY(VALUES '/attribute/attrName', '/attribute/attrValue', '/attribute/attrIndex'),
   ARRAY(VALUES 'acl_name', 'contract_acl', '-1'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000723', 'add value', 'add value', 'com.seldevia.server.impl.method.lifecycle.AddAttribute',
   ARRAY(VALUES '/attribute/attrName', '/attribute/attrValue', '/attribute/attrIndex'),
   ARRAY(VALUES 'r_version_label', '%reviewer_label', '-2'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000724', 'remove value', 'remove value', 'com.seldevia.server.impl.method.lifecycle.RemoveAttribute',
   ARRAY(VALUES '/attribute/attrName', '/attribute/attrValue', '/attribute/attrIndex'),
   ARRAY(VALUES 'r_version_label', '1.0', '0'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000725', 'add label', 'add label', 'com.seldevia.server.impl.method.lifecycle.AddLabel',
   ARRAY(VALUES '/label/versionLabel'), ARRAY(VALUES 'Pending'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000726', 'remove label', 'remove label', 'com.seldevia.server.impl.method.lifecycle.RemoveLabel',
   ARRAY(VALUES '/label/versionLabel'), ARRAY(VALUES 'CURRENT'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000727', 'move', 'move', 'com.seldevia.server.impl.method.lifecycle.MoveObject',
   ARRAY(VALUES '/move/moveLocation'), ARRAY(VALUES '/$value(subject)'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000728', 'add link', 'add link', 'com.seldevia.server.impl.method.lifecycle.AddLink',
   ARRAY(VALUES '/link/linkLocation'), ARRAY(VALUES '%archive'), ARRAY(VALUES '0b00000700000702')),
  ('0a00000700000729', 'remove link', 'remove link', 'com.seldevia.server.impl.method.lifecycle.RemoveLink',
   ARRAY(VALUES '/link/linkLocation'), ARRAY(VALUES '/Final'), ARRAY(VALUES '0b00000700000702')),
  ('0a0000070000072a', 'storage', 'storage', 'com.seldevia.server.impl.method.lifecycle.ChangeStorage',
   ARRAY(VALUES '/storage/storeName', '/storage/renditions'), ARRAY(VALUES 'archive_store', 'all'),
   ARRAY(VALUES '0b00000700000702')),
  ('0a0000070000072b', 'render', 'render', 'com.seldevia.server.impl.method.lifecycle.Rendition',
   ARRAY(VALUES '/render/formatName', '/render/renderEnv'), ARRAY(VALUES 'pdf', '0'), ARRAY(VALUES '0b00000700000702'));
INSERT INTO dm_alias_set_s (r_object_id, object_name, alias_name, alias_value) VALUES ('6600000700000730',
  'contract aliases', ARRAY(VALUES 'reviewer_label', 'archive'), ARRAY(VALUES 'Reviewed', '/Archive'));
INSERT INTO dm_acl_s (r_object_id, object_name, owner_name) VALUES ('4500000700000731', 'contract_acl', 'dm_dbo');
INSERT INTO dm_filestore_s (r_object_id, name) VALUES ('2800000700000732', 'archive_store');
INSERT INTO dm_document_s (r_object_id, object_name, title, subject, i_folder_id, r_version_label, r_policy_id,
  r_current_state, r_alias_set_id) VALUES
  ('0900000700000740', 'contract', 'Contract', 'Final', ARRAY(VALUES '0b00000700000703'), ARRAY(VALUES '1.0', 'CURRENT'),
   '4600000700000710', 0, '0000000000000000'),
  ('0900000700000750', 'offer', 'Offer', 'Final', ARRAY(VALUES '0b00000700000703'), ARRAY(VALUES '1.0', 'CURRENT'),
   '4600000700000710', 0, '6600000700000730');
INSERT INTO dmr_content_s (r_object_id, parent_id, page, rendition) VALUES
  ('0600000700000741', ARRAY(VALUES '0900000700000740'), ARRAY(VALUES 0), 0),
  ('0600000700000742', ARRAY(VALUES '0900000700000740'), ARRAY(VALUES 0), 1);
