-- Database aidata (proxool alias landingbj: the graph and the error knowledge base); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aidata DEFAULT CHARACTER SET utf8mb4;
USE aidata;

-- The unified index: every node, hybrid and set (ai_unindex_node) and every edge (ai_unindex_edge) has
-- a uid, all from one sequence (ai.index.unindex.BaseUnindex), and a row in a sub table.
CREATE TABLE IF NOT EXISTS ai_unindex_node (nid INT PRIMARY KEY, sub_node_table_index INT NOT NULL,
	sub_id_in_table INT NOT NULL, KEY (sub_node_table_index, sub_id_in_table));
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
