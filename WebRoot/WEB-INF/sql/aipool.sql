-- Database aipool (the pool of crawled articles); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aipool DEFAULT CHARACTER SET utf8mb4;
USE aipool;

-- Pools of crawled articles, their sentences (ai.learning.dao.AiPoolDao, the article and sentence pools) and
-- phrases (the phrase pools); each pool has its own state column (0 waiting, 1 taken).

CREATE TABLE IF NOT EXISTS ai_pool_article (tid INT AUTO_INCREMENT PRIMARY KEY, article MEDIUMTEXT NOT NULL,
	source VARCHAR(1024), priority INT NOT NULL DEFAULT 100,
	learn_state INT NOT NULL DEFAULT 0, learn_substitutable DOUBLE NOT NULL DEFAULT 0,
	stack_state INT NOT NULL DEFAULT 0, stack_substitutable DOUBLE NOT NULL DEFAULT 0,
	KEY (source(255)), KEY (learn_state, priority), KEY (stack_state, priority));

CREATE TABLE IF NOT EXISTS ai_pool_sentence (tid INT AUTO_INCREMENT PRIMARY KEY,
	sentence TEXT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL, dimension INT NOT NULL DEFAULT 0,
	priority INT NOT NULL DEFAULT 100, shingle_state INT NOT NULL DEFAULT 0, struct_state INT NOT NULL DEFAULT 0,
	nodeset_state INT NOT NULL DEFAULT 0, KEY (sentence(255)), KEY (shingle_state, priority),
	KEY (struct_state, priority), KEY (nodeset_state, priority));

CREATE TABLE IF NOT EXISTS ai_zindex_pool (sentence_id INT NOT NULL, article_id INT NOT NULL,
	KEY (sentence_id), KEY (article_id));

CREATE TABLE IF NOT EXISTS ai_pool_phrase (tid INT AUTO_INCREMENT PRIMARY KEY,
	phrase VARCHAR(512) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL UNIQUE, dimension INT NOT NULL DEFAULT 0,
	priority INT NOT NULL DEFAULT 100, factor_state INT NOT NULL DEFAULT 0, node_state INT NOT NULL DEFAULT 0,
	KEY (factor_state, priority), KEY (node_state, priority));
