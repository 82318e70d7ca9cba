-- Database aidata (proxool alias landingbj: the graph and the error knowledge base); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aidata DEFAULT CHARACTER SET utf8mb4;
USE aidata;
