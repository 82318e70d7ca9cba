-- Database aitmp (temporary tables of the learning); loads again harmlessly.
CREATE DATABASE IF NOT EXISTS aitmp DEFAULT CHARACTER SET utf8mb4;
USE aitmp;
