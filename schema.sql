-- The FUSE-Light database, its user and its tables, for MariaDB:
-- mariadb < schema.sql (as the database's root)
CREATE DATABASE IF NOT EXISTS fuse;
CREATE USER IF NOT EXISTS 'fuse'@'localhost' IDENTIFIED BY 'fuse';
GRANT ALL PRIVILEGES ON fuse.* TO 'fuse'@'localhost';
USE fuse;

CREATE TABLE IF NOT EXISTS fuse_user (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  loginname VARCHAR(64) NOT NULL,
  password VARCHAR(64),
  figure VARCHAR(255),
  sex VARCHAR(16),
  firstname VARCHAR(64),
  lastname VARCHAR(64),
  phone VARCHAR(32),
  email VARCHAR(128),
  address VARCHAR(255),
  city VARCHAR(64),
  zipcode VARCHAR(16),
  age INT,
  extra TEXT,
  created DATETIME,
  updated DATETIME
);

-- The names of the extra user fields that are stored in user_params.
CREATE TABLE IF NOT EXISTS par_type (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS user_params (
  user_id INT NOT NULL,
  par_type_id INT NOT NULL,
  value TEXT,
  UNIQUE (user_id, par_type_id)
);

CREATE TABLE IF NOT EXISTS access (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  date DATETIME,
  user_id INT,
  ip VARCHAR(64),
  domain VARCHAR(255),
  logout_time DATETIME
);

CREATE TABLE IF NOT EXISTS situation (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cottage_id INT,
  no_of_games INT,
  users_in_game INT,
  users_total INT,
  time DATETIME
);
