-- 日志数据库（Config.xml的logging-configuration，库dravedor_log）中的表：每个dravedor.erp.framework.logging.bean.Log_*一张，
-- 由同名的Log_*-mapping.xml写入。mysql dravedor_log < logging.sql

CREATE TABLE IF NOT EXISTS Log_ServerStart (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	Version VARCHAR(64),
	Debug BOOLEAN,
	WebDynamic BOOLEAN,
	StartedTime DATETIME(3),
	IpAddress VARCHAR(64),
	HostName VARCHAR(255),
	OperationSystem VARCHAR(255),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ClientBehavior (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	DateTime DATETIME(3),
	OperationId VARCHAR(100),
	MenuItemId VARCHAR(200),
	FormId VARCHAR(200),
	FormDataSourceName VARCHAR(200),
	FormDataSourceFieldName VARCHAR(200),
	FormItemName VARCHAR(200),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ClientException (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	DateTime DATETIME(3),
	StackInfo TEXT,
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ClientNetworkError (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	RequestId VARCHAR(64),
	StartDateTime DATETIME(3),
	Duration BIGINT,
	ClassType VARCHAR(32),
	ClassName VARCHAR(255),
	MethodName VARCHAR(100),
	ReadyState VARCHAR(32),
	HttpStatus VARCHAR(32),
	StatusText VARCHAR(255),
	State VARCHAR(64),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ClientNetworkRequest (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	RequestId VARCHAR(64),
	StartDateTime DATETIME(3),
	Duration BIGINT,
	ClassType VARCHAR(32),
	ClassName VARCHAR(255),
	MethodName VARCHAR(100),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ClientOverTimeFrame (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	StartDateTime DATETIME(3),
	Duration BIGINT,
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_DravedorForm (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	RequestId VARCHAR(64),
	DateTime DATETIME(3),
	OperationId VARCHAR(100),
	FormId VARCHAR(200),
	FormDataSourceName VARCHAR(200),
	FormDataSourceFieldName VARCHAR(200),
	FormItemName VARCHAR(200),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_ServiceDispatcher (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	RequestId VARCHAR(64),
	StartDateTime DATETIME(3),
	Duration BIGINT,
	ClassName VARCHAR(255),
	MethodName VARCHAR(100),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_UserLogin (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	DateTime DATETIME(3),
	Remark VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Log_Web (
	RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	StatId VARCHAR(64),
	DataArea VARCHAR(64),
	UserId VARCHAR(64),
	UserName VARCHAR(100),
	ClientSessionId VARCHAR(64),
	RequestId VARCHAR(64),
	StartDateTime DATETIME(3),
	Duration BIGINT,
	ClassName VARCHAR(255),
	MethodName VARCHAR(100),
	Remark VARCHAR(1000)
);
