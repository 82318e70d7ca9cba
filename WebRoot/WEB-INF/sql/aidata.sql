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
CREATE TABLE IF NOT EXISTS ai_node_thyroid (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	comments TEXT);
CREATE TABLE IF NOT EXISTS ai_node_malady (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	comments TEXT);
INSERT IGNORE INTO ai_subindex_aspect (sub_id, alias, table_name, class_name, relation_id) VALUES
	(1, 'thyroid_relation', 'ai_aspect_thyroid_relation', 'ai.aspect.BaseAspect', 1);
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
	(3, 0, 'value'), (3, 1, 'measure');
INSERT IGNORE INTO ai_subindex_node (alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES
	('action', 'ai_node_action', 'ai.vertex.node.impl.Action', 1, 2, 'node', '执行器'),
	('measure', 'ai_node_measure', 'ai.vertex.node.impl.Measure', 1, 3, 'node', '度量要素'),
	('status', 'ai_node_status', 'ai.vertex.set.impl.Status', 1, 0, 'set', '事件制导'),
	('target', 'ai_node_target', 'ai.vertex.node.impl.Target', 1, 0, 'node', '目标');
CREATE TABLE IF NOT EXISTS ai_node_action (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT,
	command TEXT, argument TEXT);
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
