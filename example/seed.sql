-- Example data for the rules engine; load it after the program has created the tables once:
--   mysql -u jumei -pjumei jumei < example/seed.sql
-- Feature sources point at the stand-in stubs/FeatureSourceServer.groovy on localhost:8090.
INSERT INTO app_type (id, name) VALUES (1, 'web');
INSERT INTO event_type (id, name) VALUES (1, 'loan');
INSERT INTO feature_source (id, name, url, method, params, source, chargeable, description, date_created, date_modified) VALUES
  (1, 'profile', 'http://localhost:8090/features', 'POST', '', 'stub', 0, 'user profile, fetched in one batch', NOW(), NOW()),
  (2, 'credit', 'http://localhost:8090/features', 'POST', '', 'stub', 1, 'credit bureau, fetched only when a rule needs it', NOW(), NOW());
INSERT INTO feature_field (id, feature_source_id, name, type, status, description, date_created, date_modified) VALUES
  (1, 1, 'age', 'INTEGER', 'ACTIVE', 'age in years', NOW(), NOW()),
  (2, 1, 'city', 'STRING', 'ACTIVE', 'home city', NOW(), NOW()),
  (3, 2, 'score', 'DOUBLE', 'ACTIVE', 'credit score', NOW(), NOW()),
  (4, 2, 'blacklisted', 'BOOLEAN', 'ACTIVE', 'on a blacklist', NOW(), NOW());
INSERT INTO logical_operator (id, name, script, description, date_created, date_modified) VALUES
  (1, 'greater than', '${FieldName} > ${ThresholdValue}', '', NOW(), NOW()),
  (2, 'less than', '${FieldName} < ${ThresholdValue}', '', NOW(), NOW()),
  (3, 'equals text', '${FieldName} == ''${ThresholdValue}''', '', NOW(), NOW()),
  (4, 'equals', '${FieldName} == ${ThresholdValue}', '', NOW(), NOW());
INSERT INTO rule (id, name, category, description, expr_json_text, hit_score, not_hit_score, unknown_score, field_id, field_name, operator_id, operator_name, threshold_value, date_created, date_modified) VALUES
  (1, 'minor', 'example', '', '{"feature_source_id":1,"feature_source_name":"profile","field_id":1,"field_name":"age","operator_id":2,"operator_name":"less than","threshold_value":"18"}', 100, 0, 10, 1, 'age', 2, 'less than', '18', NOW(), NOW()),
  (2, 'blacklisted', 'example', '', '{"feature_source_id":2,"feature_source_name":"credit","field_id":4,"field_name":"blacklisted","operator_id":4,"operator_name":"equals","threshold_value":"true"}', 100, 0, 0, 4, 'blacklisted', 4, 'equals', 'true', NOW(), NOW()),
  (3, 'weak credit or old in remote city', 'example', '', '{"or":[{"feature_source_id":2,"feature_source_name":"credit","field_id":3,"field_name":"score","operator_id":2,"operator_name":"less than","threshold_value":"500"},{"and":[{"feature_source_id":1,"feature_source_name":"profile","field_id":1,"field_name":"age","operator_id":1,"operator_name":"greater than","threshold_value":"60"},{"feature_source_id":1,"feature_source_name":"profile","field_id":2,"field_name":"city","operator_id":3,"operator_name":"equals text","threshold_value":"Remote"}]}]}', 30, 0, 10, NULL, NULL, NULL, NULL, NULL, NOW(), NOW()),
  (4, 'old', 'example', '', '{"feature_source_id":1,"feature_source_name":"profile","field_id":1,"field_name":"age","operator_id":1,"operator_name":"greater than","threshold_value":"60"}', 30, 0, 0, 1, 'age', 1, 'greater than', '60', NOW(), NOW());
-- Rule set 1 (PRIORITY) runs rules 1 and 3 in level order; a score of 20 to 49 moves on to rule set 2.
-- Rule set 2 (TREE) starts at rule 2: blacklisted ends the walk, otherwise rule 4 runs.
INSERT INTO rule_set (id, name, type, refuse_score_min, refuse_score_max, pass_score_min, pass_score_max, hint_score_min, hint_score_max, date_created, date_modified) VALUES
  (1, 'basic checks', 'PRIORITY', 100, 1000, 0, 19, 50, 99, NOW(), NOW()),
  (2, 'credit tree', 'TREE', 100, 1000, 0, 29, 30, 99, NOW(), NOW());
INSERT INTO rule_relation (id, rule_set_id, rule_id, level, hit_child_rule_id, not_hit_child_rule_id, unknown_child_rule_id) VALUES
  (1, 1, 1, 1, 0, 0, 0),
  (2, 1, 3, 2, 0, 0, 0),
  (3, 2, 2, 0, 0, 4, 0),
  (4, 2, 4, 1, 0, 0, 0);
INSERT INTO rule_set_transition (id, root_set_id, src_set_id, dst_set_id, score_min, score_max, date_created, date_modified) VALUES
  (1, 1, 1, 2, 20, 49, NOW(), NOW());
INSERT INTO business_event (id, name, event_type_id, app_type_id, score_operator, refuse_score_min, refuse_score_max, pass_score_min, pass_score_max, hint_score_min, hint_score_max, date_created, date_modified) VALUES
  (1, 'loan application', 1, 1, 'MAX', 100, 1000, 0, 29, 30, 99, NOW(), NOW());
INSERT INTO event_rule_set_relation (id, event_id, rule_set_id, date_created) VALUES (1, 1, 1, NOW());
