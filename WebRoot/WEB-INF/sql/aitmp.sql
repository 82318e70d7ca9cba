-- Database aitmp (temporary tables of the learning); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aitmp DEFAULT CHARACTER SET utf8mb4;
USE aitmp;

-- Structure frequencies: short encodings (up to 255 characters) and long ones; kids are unique over both.
CREATE TABLE IF NOT EXISTS ai_struct_freq_short (kid BIGINT AUTO_INCREMENT PRIMARY KEY, struct VARCHAR(255) NOT NULL UNIQUE,
	freq DOUBLE NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS ai_struct_freq_long (kid BIGINT AUTO_INCREMENT PRIMARY KEY, struct TEXT NOT NULL,
	freq DOUBLE NOT NULL DEFAULT 0) AUTO_INCREMENT = 1000000000000;
-- Structure words (space-separated dids) and structure nodes (space-separated uids).
CREATE TABLE IF NOT EXISTS ai_struct_word_prob (words VARCHAR(512) PRIMARY KEY, prob DOUBLE NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS ai_struct_node_freq (nodes VARCHAR(512) PRIMARY KEY, freq DOUBLE NOT NULL DEFAULT 0);
-- Frequencies of selected phrases (ai.dao.asynchron.SelectedPhraseFrequencyTable).
CREATE TABLE IF NOT EXISTS ai_selected_phrase_freq (phrase VARCHAR(255) COLLATE utf8mb4_bin PRIMARY KEY,
	freq DOUBLE NOT NULL DEFAULT 0);
-- Frequencies of the k-shingles of the pooled sentences (ai.dao.asynchron.ShingleSentenceFrequencyTable); dimension is
-- the shingle's count of characters, and the mean frequency per dimension is ShingleThresholdDao's level.
CREATE TABLE IF NOT EXISTS ai_shingle_freq (shingle VARCHAR(255) COLLATE utf8mb4_bin PRIMARY KEY,
	dimension INT NOT NULL, freq DOUBLE NOT NULL DEFAULT 0, KEY (dimension, freq));
-- Fragments the learners remember (ai.dao.learning.LearningDao): a run of beans' tokens joined by single spaces,
-- dimension = its number of beans, weight = the sum of the factors it was learned with.
CREATE TABLE IF NOT EXISTS ai_learn_fragment (id BIGINT AUTO_INCREMENT PRIMARY KEY,
	fragment VARCHAR(255) COLLATE utf8mb4_bin NOT NULL UNIQUE, dimension INT NOT NULL,
	weight DOUBLE NOT NULL DEFAULT 0, KEY (dimension));
