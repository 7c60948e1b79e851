-- The tables each data area's database holds: for the login (dravedor.erp.framework.security),
-- the sys layer's users (Password holds the password's BCrypt hash) and the user groups each
-- user belongs to; then the sys layer's GOT tables (layers/sys/model/got/datadictionary/tables).
-- Run it in every data area's database,
-- e.g. mysql dravedor_demo < dataArea.sql
CREATE TABLE IF NOT EXISTS SysUser (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RecVersion INT NOT NULL DEFAULT 0,
	UserId VARCHAR(32) NOT NULL UNIQUE,
	UserName VARCHAR(60) NOT NULL,
	Password VARCHAR(60) NOT NULL,
	AutoLogout TINYINT NOT NULL
);
CREATE TABLE IF NOT EXISTS SysUserGroup (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RecVersion INT NOT NULL DEFAULT 0,
	UserId VARCHAR(32) NOT NULL,
	UserGroupId VARCHAR(32) NOT NULL,
	UNIQUE (UserId, UserGroupId)
);
CREATE TABLE IF NOT EXISTS Currency (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RecVersion BIGINT NOT NULL,
	Code VARCHAR(3) NOT NULL,
	Name VARCHAR(60)
);
CREATE TABLE IF NOT EXISTS ExchangeRate (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RecVersion BIGINT NOT NULL,
	Currency VARCHAR(3) NOT NULL,
	RateType INT NOT NULL,
	RateDate DATE NOT NULL,
	Rate DECIMAL(20,6)
);
