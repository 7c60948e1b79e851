-- The databases of the data areas (config/dataArea/dataArea.<id>.xml) and of the logging tables (Config.xml).
CREATE DATABASE IF NOT EXISTS dravedor_demo DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS dravedor_log DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dravedor'@'localhost' IDENTIFIED BY 'dravedor';
CREATE USER IF NOT EXISTS 'dravedor'@'127.0.0.1' IDENTIFIED BY 'dravedor';
GRANT ALL PRIVILEGES ON `dravedor\_%`.* TO 'dravedor'@'localhost';
GRANT ALL PRIVILEGES ON `dravedor\_%`.* TO 'dravedor'@'127.0.0.1';
FLUSH PRIVILEGES;
