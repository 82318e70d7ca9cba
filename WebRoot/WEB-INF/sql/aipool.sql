-- Database aipool (the pool of crawled articles); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aipool DEFAULT CHARACTER SET utf8mb4;
USE aipool;
