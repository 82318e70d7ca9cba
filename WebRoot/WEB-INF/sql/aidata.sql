-- Database aidata (proxool alias landingbj: the graph and the error knowledge base); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aidata DEFAULT CHARACTER SET utf8mb4;
USE aidata;

-- The unified index: every node, hybrid and set (ai_unindex_node) and every edge (ai_unindex_edge) has
-- a uid, all from one sequence (ai.index.unindex.BaseUnindex), and a row in a sub table. A command node
-- (ai.vertex.node.impl.CommandNode) may be registered under an aspect (ai_subindex_aspect.sub_id).
CREATE TABLE IF NOT EXISTS ai_unindex_node (nid INT PRIMARY KEY, sub_node_table_index INT NOT NULL,
	sub_id_in_table INT NOT NULL, aspect_id INT DEFAULT NULL, KEY (sub_node_table_index, sub_id_in_table));
CREATE TABLE IF NOT EXISTS ai_unindex_edge (eid INT PRIMARY KEY, sub_aspect_table_index INT NOT NULL,
	sub_id_in_table INT NOT NULL, KEY (sub_aspect_table_index, sub_id_in_table));

-- Node tables ai_node_<alias>(node_id, name, desc, <the columns of its attribute group>), hybrids and
-- sets too (type 'hybrid', 'set'); their members are the bitmap group gid = their uid.
CREATE TABLE IF NOT EXISTS ai_subindex_node (sub_id INT AUTO_INCREMENT PRIMARY KEY, alias VARCHAR(64) NOT NULL UNIQUE,
	table_name VARCHAR(128) NOT NULL, class_name VARCHAR(255), dimension INT DEFAULT 0, attr_gid INT DEFAULT 0,
	type VARCHAR(16) NOT NULL DEFAULT 'node', `desc` VARCHAR(255));
CREATE TABLE IF NOT EXISTS ai_subindex_attr_group (gid INT NOT NULL, seq INT NOT NULL, attr_name VARCHAR(64) NOT NULL,
	PRIMARY KEY (gid, seq));
CREATE TABLE IF NOT EXISTS ai_bitmap_group (gid INT NOT NULL, seq INT NOT NULL, uid INT NOT NULL,
	PRIMARY KEY (gid, seq), KEY (uid));

-- Categories group node tables.
CREATE TABLE IF NOT EXISTS ai_subindex_category (cid INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE,
	`desc` VARCHAR(255), category_class VARCHAR(64));
INSERT IGNORE INTO ai_subindex_category (cid, name, `desc`) VALUES (1, 'default', 'default');
CREATE TABLE IF NOT EXISTS ai_subindex_node_category (sub_id INT NOT NULL, cid INT NOT NULL, PRIMARY KEY (sub_id, cid));
CREATE TABLE IF NOT EXISTS ai_category_instance (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE);

-- Aspects (edge tables) ai_aspect_<alias>(id, parent_uid, child_uid, direction, weights, attributes,
-- comments, desc).
CREATE TABLE IF NOT EXISTS ai_subindex_aspect (sub_id INT AUTO_INCREMENT PRIMARY KEY, alias VARCHAR(64) NOT NULL UNIQUE,
	table_name VARCHAR(128) NOT NULL, class_name VARCHAR(255), relation_id INT DEFAULT 0);

-- Dictionaries ai_dict_<alias>(id, word) and the structure dictionary; every entry has a did.
CREATE TABLE IF NOT EXISTS ai_subindex_dict (sub_id INT AUTO_INCREMENT PRIMARY KEY, alias VARCHAR(64) NOT NULL UNIQUE,
	table_name VARCHAR(128) NOT NULL);
INSERT IGNORE INTO ai_subindex_dict (sub_id, alias, table_name) VALUES (1, 'SegmentCh', 'ai_dict_segmentch'),
	(2, 'SegmentEn', 'ai_dict_segmenten'), (3, 'UserCh', 'ai_dict_userch'), (4, 'UserEn', 'ai_dict_useren'),
	(5, 'Chinese', 'ai_dict_chinese'), (6, 'English', 'ai_dict_english'), (7, 'struct', 'ai_dict_struct');
CREATE TABLE IF NOT EXISTS ai_dict_segmentch (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_segmenten (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_userch (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_useren (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_chinese (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_english (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS ai_dict_struct (did INT PRIMARY KEY, struct_encoding VARCHAR(1024) NOT NULL,
	full_text TEXT, bracket_id INT DEFAULT 0, edges VARCHAR(1024), nodes VARCHAR(1024), symbol VARCHAR(64));
CREATE TABLE IF NOT EXISTS ai_unindex_dict (did INT AUTO_INCREMENT PRIMARY KEY, sub_dict_table_index INT NOT NULL,
	sub_id_in_table INT NOT NULL, comments TEXT, `desc` TEXT, UNIQUE (sub_dict_table_index, sub_id_in_table));

-- Word indexes: which nodes hold a word (DictZindex) and the level-2 words of a node (QuickZindex).
CREATE TABLE IF NOT EXISTS ai_zindex_dict (did INT NOT NULL, uid INT NOT NULL, PRIMARY KEY (did, uid), KEY (uid));
CREATE TABLE IF NOT EXISTS ai_zindex_quick (uid INT NOT NULL, did INT NOT NULL, PRIMARY KEY (uid, did));

-- Question/answer pairs and the uids their texts name (side 'Q' or 'A', weight from the cluster rank).
CREATE TABLE IF NOT EXISTS ai_qa_pair (qid INT AUTO_INCREMENT PRIMARY KEY, question TEXT NOT NULL, answer TEXT NOT NULL,
	cid INT DEFAULT 1, class_id VARCHAR(64), type_id INT, filename VARCHAR(255));
CREATE TABLE IF NOT EXISTS ai_qa_index (qid INT NOT NULL, uid INT NOT NULL, side CHAR(1) NOT NULL, weight DOUBLE DEFAULT 0,
	PRIMARY KEY (qid, side, uid), KEY (uid));

-- The error knowledge base's products and components (read by the error query).
CREATE TABLE IF NOT EXISTS ld_prod_component (compo_id INT AUTO_INCREMENT PRIMARY KEY, compo_name VARCHAR(255),
	compo_desc TEXT, prod_id INT);

-- The thyroid keyword graph of SandboxService: keywords of type element go to thyroid, others to malady.
INSERT IGNORE INTO ai_subindex_attr_group (gid, seq, attr_name) VALUES (1, 0, 'comments');
INSERT IGNORE INTO ai_subindex_node (sub_id, alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	(1, 'thyroid', 'ai_node_thyroid', 'ai.vertex.node.BaseNode', 1, 1, 'node', '病例集'),
	(2, 'malady', 'ai_node_malady', 'ai.vertex.node.BaseNode', 1, 1, 'node', '病名集');
INSERT IGNORE INTO ai_subindex_node_category (sub_id, cid) VALUES (1, 1), (2, 1);
-- SMA configuration elements: SettingsDao reads the element table's uids with sub_node_table_index 26, so it is
-- registered under that sub_id before any other table takes it; and the element -> attribute aspect.
INSERT IGNORE INTO ai_subindex_node (sub_id, alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	(26, 'element', 'ai_node_element', 'ai.vertex.node.impl.Element', 1, 0, 'node', '配置元素');
CREATE TABLE IF NOT EXISTS ai_node_element (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
INSERT IGNORE INTO ai_subindex_aspect (sub_id, alias, table_name, class_name, relation_id) VALUES
	(1, 'thyroid_relation', 'ai_aspect_thyroid_relation', 'ai.aspect.BaseAspect', 1);
INSERT IGNORE INTO ai_subindex_aspect (alias, table_name, class_name, relation_id) VALUES
	('element_attribute', 'ai_aspect_element_attribute', 'ai.aspect.BaseAspect', 0);
CREATE TABLE IF NOT EXISTS ai_aspect_element_attribute (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_node_thyroid (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	comments TEXT);
CREATE TABLE IF NOT EXISTS ai_node_malady (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	comments TEXT);
CREATE TABLE IF NOT EXISTS ai_aspect_thyroid_relation (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));

-- The graph UI (UiService): node positions, 2-D (locx, locy) and 3-D (ox, oy, oz), one row a node uid.
CREATE TABLE IF NOT EXISTS ai_ui_location (nid INT PRIMARY KEY, locx INT, locy INT, ox DOUBLE, oy DOUBLE, oz DOUBLE);

-- Relation types: an aspect's relation_id is one of their ids; rel_keyword_group is the keyword group of
-- the relation (MigrateRelation).
CREATE TABLE IF NOT EXISTS ai_meta_relation (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE,
	chinese VARCHAR(255), `desc` TEXT, uni_direction INT DEFAULT 0, regex VARCHAR(1024), rel_keyword_group INT DEFAULT 0);

-- The command-node masters of the UI: their node tables are registered under their classes, so that
-- CommandNode.addNewNode can give their rows uids; phenomena are plain rows.
INSERT IGNORE INTO ai_subindex_attr_group (gid, seq, attr_name) VALUES (2, 0, 'command'), (2, 1, 'argument'),
	(2, 2, 'action_details'),
	(3, 0, 'value'), (3, 1, 'measure');
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('action', 'ai_node_action', 'ai.vertex.node.impl.Action', 1, 2, 'node', '执行器'),
	('measure', 'ai_node_measure', 'ai.vertex.node.impl.Measure', 1, 3, 'node', '度量要素'),
	('status', 'ai_node_status', 'ai.vertex.set.impl.Status', 1, 0, 'set', '事件制导'),
	('target', 'ai_node_target', 'ai.vertex.node.impl.Target', 1, 0, 'node', '目标');
-- The error knowledge base's actions (ErrorMigration, action_details) share the action dataset.
CREATE TABLE IF NOT EXISTS ai_node_action (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	command TEXT, argument TEXT, action_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_measure (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	value TEXT, measure TEXT);
CREATE TABLE IF NOT EXISTS ai_node_status (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
CREATE TABLE IF NOT EXISTS ai_node_target (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
CREATE TABLE IF NOT EXISTS ai_phenomena (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);

-- Bracket encodings of every structure up to dimension 13, and the factors of their sub-shapes
-- (ai.client.migrate.CalculateStructBrackets).
CREATE TABLE IF NOT EXISTS ai_util_struct_brackets (id INT AUTO_INCREMENT PRIMARY KEY, dimension INT NOT NULL,
	bracket VARCHAR(255) NOT NULL UNIQUE, KEY (dimension));
CREATE TABLE IF NOT EXISTS ai_util_struct_factors (id INT AUTO_INCREMENT PRIMARY KEY, dimension INT NOT NULL,
	pattern VARCHAR(255) NOT NULL, factor DOUBLE NOT NULL, UNIQUE (dimension, pattern));

-- The error knowledge base that ErrorMigration and ProductMigration move into the graph (DBUtils) and
-- the error query searches (proxool alias landingbj).
CREATE TABLE IF NOT EXISTS ld_company (compa_id INT AUTO_INCREMENT PRIMARY KEY, compa_name VARCHAR(255),
	compa_describe TEXT, letter_name VARCHAR(64), compa_found VARCHAR(64));
CREATE TABLE IF NOT EXISTS ld_product (prod_id INT AUTO_INCREMENT PRIMARY KEY, prod_name VARCHAR(255), prod_des TEXT,
	letter_name VARCHAR(64), prod_found VARCHAR(64), prod_version VARCHAR(255), compa_id INT);
CREATE TABLE IF NOT EXISTS ld_error_bitmap (id INT AUTO_INCREMENT PRIMARY KEY, prod_id INT);
CREATE TABLE IF NOT EXISTS ld_error_details (details_id BIGINT AUTO_INCREMENT PRIMARY KEY, bit_id INT,
	error_number VARCHAR(255), full_error_id VARCHAR(255), error_compoid INT, error_seperator VARCHAR(16),
	title TEXT, cause TEXT, reason TEXT, explanation TEXT, symptoms TEXT, errormessage TEXT, solution TEXT,
	response TEXT, determination TEXT, seealso TEXT, refer TEXT, keywords TEXT, severity TEXT, type TEXT,
	level TEXT, impact TEXT, note TEXT, warning TEXT, remark TEXT, action TEXT, eventid TEXT, sqlCode TEXT,
	sqlStat TEXT, source TEXT, description TEXT, versions TEXT, changes TEXT, purpose TEXT, scope TEXT,
	KEY (bit_id), KEY (error_compoid));

-- The node hash (UniHash): per node/hybrid/set uid its plain text and brief encoding (ai.utils.UniHashUtils).
CREATE TABLE IF NOT EXISTS ai_unindex_hash (uid INT PRIMARY KEY, plain_text TEXT, brief_encoding VARCHAR(2048));

-- ai.client.migrate: tables of the graph migrations (MigrateRelation, MigrateWildcard, ErrorMigration,
-- ProductMigration).

-- Keyword groups: word kid (a did of ai_unindex_dict) is in word set wset of keyword group gid
-- (ai_meta_relation.rel_keyword_group; ai.mapping.bitmap.impl.BitRelation); wildcard = 1 flags a
-- wildcard word (MigrateWildcard: its wset becomes the node's sid).
CREATE TABLE IF NOT EXISTS ai_bitmap_relation (gid INT NOT NULL, wset INT NOT NULL DEFAULT 0, kid INT NOT NULL,
	wildcard TINYINT NOT NULL DEFAULT 0, PRIMARY KEY (gid, wset, kid), KEY (kid));

-- Wildcard words (MigrateWildcard: dataset "wildcard", table ai_node_wildcards by name), the nodes of the
-- relations' keywords ("relatives") and the relations' hybrids ("relation") (MigrateRelation).
INSERT IGNORE INTO ai_subindex_attr_group (gid, seq, attr_name) VALUES (10, 0, 'sid'), (11, 0, 'relation_id'),
	(12, 0, 'relation_id'), (12, 1, 'gid'), (12, 2, 'comments');
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('wildcard', 'ai_node_wildcards', 'ai.vertex.node.BaseNode', 1, 10, 'node', 'wildcard words'),
	('relatives', 'ai_node_relatives', 'ai.vertex.node.BaseNode', 1, 11, 'node', 'keywords of the relations'),
	('relation', 'ai_node_relation', 'ai.vertex.hybrid.BaseHybrid', 1, 12, 'hybrid', 'relations of keywords');
INSERT IGNORE INTO ai_subindex_node_category (sub_id, cid) SELECT sub_id, 1 FROM ai_subindex_node
	WHERE alias IN ('wildcard', 'relatives', 'relation');
CREATE TABLE IF NOT EXISTS ai_node_wildcards (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	sid TEXT);
CREATE TABLE IF NOT EXISTS ai_node_relatives (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	relation_id TEXT);
CREATE TABLE IF NOT EXISTS ai_node_relation (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	relation_id TEXT, gid TEXT, comments TEXT);

-- The error knowledge base in the graph (ErrorMigration, ProductMigration through UniService): one node
-- table per kind of part, the hybrid fullErrorID (component + separator + error number, its member the
-- component_errNumber edge), category "error".
INSERT IGNORE INTO ai_subindex_attr_group (gid, seq, attr_name) VALUES (13, 0, 'product_details'),
	(13, 1, 'abbreviation'), (13, 2, 'founding_date'), (14, 0, 'component_details'), (15, 0, 'errorNumber'),
	(16, 0, 'cause_details'), (17, 0, 'symptom_details'), (18, 0, 'solution_details'), (19, 0, 'reference_info'),
	(20, 0, 'severity_level'), (21, 0, 'level_info'), (22, 0, 'impact_details'), (23, 0, 'suppliment_details'),
	(24, 0, 'event_id'), (25, 0, 'sqlCode'), (26, 0, 'sqlStat'), (27, 0, 'source_details'), (28, 0, 'desc_details'),
	(29, 0, 'full_message'), (30, 0, 'seperator'), (31, 0, 'version_info'), (32, 0, 'aid'), (32, 1, 'keyword_group_id'),
	(33, 0, 'abbreviation'), (33, 1, 'founding_date');
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('product', 'ai_node_product', 'ai.vertex.node.BaseNode', 1, 13, 'node', 'error knowledge base: product'),
	('component', 'ai_node_component', 'ai.vertex.node.BaseNode', 1, 14, 'node', 'error knowledge base: component'),
	('errorNumber', 'ai_node_errorNumber', 'ai.vertex.node.BaseNode', 1, 15, 'node', 'error knowledge base: errorNumber'),
	('cause', 'ai_node_cause', 'ai.vertex.node.BaseNode', 1, 16, 'node', 'error knowledge base: cause'),
	('atomicSymptom', 'ai_node_atomicSymptom', 'ai.vertex.node.BaseNode', 1, 17, 'node', 'error knowledge base: atomicSymptom'),
	('atomicSolution', 'ai_node_atomicSolution', 'ai.vertex.node.BaseNode', 1, 18, 'node', 'error knowledge base: atomicSolution'),
	('reference', 'ai_node_reference', 'ai.vertex.node.BaseNode', 1, 19, 'node', 'error knowledge base: reference'),
	('severity', 'ai_node_severity', 'ai.vertex.node.BaseNode', 1, 20, 'node', 'error knowledge base: severity'),
	('level', 'ai_node_level', 'ai.vertex.node.BaseNode', 1, 21, 'node', 'error knowledge base: level'),
	('impact', 'ai_node_impact', 'ai.vertex.node.BaseNode', 1, 22, 'node', 'error knowledge base: impact'),
	('suppliment', 'ai_node_suppliment', 'ai.vertex.node.BaseNode', 1, 23, 'node', 'error knowledge base: suppliment'),
	('event', 'ai_node_event', 'ai.vertex.node.BaseNode', 1, 24, 'node', 'error knowledge base: event'),
	('sqlCode', 'ai_node_sqlCode', 'ai.vertex.node.BaseNode', 1, 25, 'node', 'error knowledge base: sqlCode'),
	('sqlStat', 'ai_node_sqlStat', 'ai.vertex.node.BaseNode', 1, 26, 'node', 'error knowledge base: sqlStat'),
	('source', 'ai_node_source', 'ai.vertex.node.BaseNode', 1, 27, 'node', 'error knowledge base: source'),
	('errorDesc', 'ai_node_errorDesc', 'ai.vertex.node.BaseNode', 1, 28, 'node', 'error knowledge base: errorDesc'),
	('errorMessage', 'ai_node_errorMessage', 'ai.vertex.node.BaseNode', 1, 29, 'node', 'error knowledge base: errorMessage'),
	('seperator', 'ai_node_seperator', 'ai.vertex.node.BaseNode', 1, 30, 'node', 'error knowledge base: seperator'),
	('version', 'ai_node_version', 'ai.vertex.node.BaseNode', 1, 31, 'node', 'error knowledge base: version'),
	('fullErrorID', 'ai_node_fullErrorID', 'ai.vertex.hybrid.BaseHybrid', 1, 32, 'hybrid', 'error knowledge base: fullErrorID'),
	('company', 'ai_node_company', 'ai.vertex.node.BaseNode', 1, 33, 'node', 'error knowledge base: company');
INSERT IGNORE INTO ai_subindex_category (name, `desc`) VALUES ('error', 'error knowledge base');
INSERT IGNORE INTO ai_subindex_node_category (sub_id, cid) SELECT s.sub_id, c.cid FROM ai_subindex_node s
	JOIN ai_subindex_category c ON c.name = 'error' WHERE s.alias IN ('product', 'component', 'errorNumber', 'cause', 'atomicSymptom', 'atomicSolution', 'reference', 'severity', 'level', 'impact', 'suppliment', 'event', 'sqlCode', 'sqlStat', 'source', 'errorDesc', 'errorMessage', 'seperator', 'version', 'fullErrorID', 'company');
CREATE TABLE IF NOT EXISTS ai_node_product (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	product_details TEXT, abbreviation TEXT, founding_date TEXT);
CREATE TABLE IF NOT EXISTS ai_node_component (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	component_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_errorNumber (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	errorNumber TEXT);
CREATE TABLE IF NOT EXISTS ai_node_cause (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	cause_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_atomicSymptom (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	symptom_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_atomicSolution (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	solution_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_reference (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	reference_info TEXT);
CREATE TABLE IF NOT EXISTS ai_node_severity (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	severity_level TEXT);
CREATE TABLE IF NOT EXISTS ai_node_level (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	level_info TEXT);
CREATE TABLE IF NOT EXISTS ai_node_impact (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	impact_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_suppliment (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	suppliment_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_event (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	event_id TEXT);
CREATE TABLE IF NOT EXISTS ai_node_sqlCode (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	sqlCode TEXT);
CREATE TABLE IF NOT EXISTS ai_node_sqlStat (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	sqlStat TEXT);
CREATE TABLE IF NOT EXISTS ai_node_source (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	source_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_errorDesc (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	desc_details TEXT);
CREATE TABLE IF NOT EXISTS ai_node_errorMessage (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	full_message TEXT);
CREATE TABLE IF NOT EXISTS ai_node_seperator (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	seperator TEXT);
CREATE TABLE IF NOT EXISTS ai_node_version (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	version_info TEXT);
CREATE TABLE IF NOT EXISTS ai_node_fullErrorID (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	aid TEXT, keyword_group_id TEXT);
CREATE TABLE IF NOT EXISTS ai_node_company (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	abbreviation TEXT, founding_date TEXT);
-- The aspects of the error knowledge base (product_company and product_version: ProductMigration registers them).
INSERT IGNORE INTO ai_subindex_aspect (alias, table_name, class_name, relation_id) VALUES
	('component_errNumber', 'ai_aspect_component_errNumber', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_cause', 'ai_aspect_fullErrorID_cause', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_symptom', 'ai_aspect_fullErrorID_symptom', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_solution', 'ai_aspect_fullErrorID_solution', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_reference', 'ai_aspect_fullErrorID_reference', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_severity', 'ai_aspect_fullErrorID_severity', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_level', 'ai_aspect_fullErrorID_level', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_impact', 'ai_aspect_fullErrorID_impact', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_suppliment', 'ai_aspect_fullErrorID_suppliment', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_action', 'ai_aspect_fullErrorID_action', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_event', 'ai_aspect_fullErrorID_event', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_sqlCode', 'ai_aspect_fullErrorID_sqlCode', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_sqlStat', 'ai_aspect_fullErrorID_sqlStat', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_source', 'ai_aspect_fullErrorID_source', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_errorDesc', 'ai_aspect_fullErrorID_errorDesc', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_errorMessage', 'ai_aspect_fullErrorID_errorMessage', 'ai.aspect.BaseAspect', 0),
	('fullErrorID_version', 'ai_aspect_fullErrorID_version', 'ai.aspect.BaseAspect', 0),
	('component_source', 'ai_aspect_component_source', 'ai.aspect.BaseAspect', 0),
	('cause_symptom', 'ai_aspect_cause_symptom', 'ai.aspect.BaseAspect', 0),
	('symptom_solution', 'ai_aspect_symptom_solution', 'ai.aspect.BaseAspect', 0),
	('symptom_action', 'ai_aspect_symptom_action', 'ai.aspect.BaseAspect', 0),
	('symptom_sqlCode', 'ai_aspect_symptom_sqlCode', 'ai.aspect.BaseAspect', 0),
	('product_component', 'ai_aspect_product_component', 'ai.aspect.BaseAspect', 0);
CREATE TABLE IF NOT EXISTS ai_aspect_component_errNumber (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_cause (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_symptom (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_solution (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_reference (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_severity (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_level (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_impact (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_suppliment (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_action (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_event (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_sqlCode (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_sqlStat (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_source (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_errorDesc (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_errorMessage (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_fullErrorID_version (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_component_source (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_cause_symptom (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_symptom_solution (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_symptom_action (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_symptom_sqlCode (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
CREATE TABLE IF NOT EXISTS ai_aspect_product_component (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));

-- Candidates learned from encoding trees (LearnService persistTree/updateTree, adjustStructuralEdge through
-- ai.service.imp.TreeProcess): plain nodes, hybrids and their edges until migrateCandidates moves them.
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('nodeCandidate', 'ai_node_nodeCandidate', 'ai.vertex.node.BaseNode', 1, 0, 'node', 'learned node candidates'),
	('hybridCandidate', 'ai_node_hybridCandidate', 'ai.vertex.hybrid.BaseHybrid', 1, 0, 'hybrid', 'learned hybrid candidates');
CREATE TABLE IF NOT EXISTS ai_node_nodeCandidate (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
CREATE TABLE IF NOT EXISTS ai_node_hybridCandidate (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
INSERT IGNORE INTO ai_subindex_aspect (alias, table_name, class_name, relation_id) VALUES
	('candidates', 'ai_aspect_candidates', 'ai.aspect.BaseAspect', 0);
CREATE TABLE IF NOT EXISTS ai_aspect_candidates (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));
-- The totality -> subtype edges of a relation sheet (AiClient init tsheet, ai.client.migrate.RelationSheetInitTS).
INSERT IGNORE INTO ai_subindex_aspect (alias, table_name, class_name, relation_id) VALUES
	('totality_subtype', 'ai_aspect_totality_subtype', 'ai.aspect.BaseAspect', 0);
CREATE TABLE IF NOT EXISTS ai_aspect_totality_subtype (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));

-- Stopping words (DictRepository.getAllStoppingWords); not in ai_subindex_dict, so never substituted.
CREATE TABLE IF NOT EXISTS ai_dict_stopping (id INT AUTO_INCREMENT PRIMARY KEY, word VARCHAR(255) NOT NULL UNIQUE);

-- The cure rules of SmaService (ai.cure.dao.RuleDao, RuleIndexDao): rules, their comparer and unit
-- dictionaries, the rule indexes (id a UUID when none is given) and the resources they come from.
CREATE TABLE IF NOT EXISTS ai_misc_rule_cure (id INT AUTO_INCREMENT PRIMARY KEY, ruleName VARCHAR(255),
	indexID VARCHAR(64), comparerID VARCHAR(64), threshold VARCHAR(255), KEY (ruleName), KEY (indexID));
CREATE TABLE IF NOT EXISTS ai_misc_rule_cure_comparer (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ai_misc_rule_cure_unit (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ai_misc_rule_cure_index (id VARCHAR(64) PRIMARY KEY, ename VARCHAR(255), cname VARCHAR(255),
	unitID VARCHAR(64), sourceTypeID VARCHAR(64), dataTypeID VARCHAR(64), comments TEXT, indexGroup VARCHAR(255),
	monitorIndex VARCHAR(16));
CREATE TABLE IF NOT EXISTS ai_misc_rule_cure_resource (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255));

-- The command-line knowledge of SmaService: commands and arguments (node tables registered under their
-- classes, so that CommandNode gives their rows uids), command lines (aspect command_line: parent = the
-- command, child = the argument, direction "<-") and operations (hybrids whose bitmap group holds the eids
-- of the command lines they merge; an operation's node_id, uid and gid are one number).
INSERT IGNORE INTO ai_subindex_attr_group (gid, seq, attr_name) VALUES (34, 0, 'parameter');
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('command', 'ai_node_command', 'ai.vertex.node.impl.Command', 1, 0, 'node', '命令'),
	('argument', 'ai_node_argument', 'ai.vertex.node.impl.Argument', 1, 34, 'node', '参数'),
	('operation', 'ai_node_operation', 'ai.vertex.hybrid.impl.Operation', 1, 0, 'hybrid', '操作');
CREATE TABLE IF NOT EXISTS ai_node_command (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
CREATE TABLE IF NOT EXISTS ai_node_argument (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	parameter TEXT);
CREATE TABLE IF NOT EXISTS ai_node_operation (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT);
INSERT IGNORE INTO ai_subindex_aspect (alias, table_name, class_name, relation_id) VALUES
	('command_line', 'ai_aspect_command_line', 'ai.aspect.impl.CommandLine', 0);
CREATE TABLE IF NOT EXISTS ai_aspect_command_line (id INT AUTO_INCREMENT PRIMARY KEY, parent_uid INT NOT NULL,
	child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1, parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1,
	parent_attribute INT DEFAULT 0, child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT,
	KEY (parent_uid), KEY (child_uid));

-- K-line sticks by category id (ai.learning.dao.DelegationDao.save2DB, written by its DgtDaoThread): the
-- stick's values and how many sticks the category holds.
CREATE TABLE IF NOT EXISTS ai_temp_numbers (tid BIGINT PRIMARY KEY, open_percent DOUBLE, close_percent DOUBLE,
	high_percent DOUBLE, low_percent DOUBLE, k_count INT);
