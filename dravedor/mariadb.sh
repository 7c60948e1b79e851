#!/usr/bin/env bash
# Starts MariaDB on this machine when it is not running (installing Debian's package when missing),
# then creates the databases and the user that the configuration under Project/Server/DravedorERP names.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  # The binary log (statement format, in the data folder as mysql-bin.NNNNNN) is what the plug-in's database capture reads.
  (mysqld_safe --bind-address=127.0.0.1 --log-bin=mysql-bin --binlog-format=STATEMENT >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < "$here/Project/Server/DravedorERP/WEB-INF/config/database.sql"
mysql dravedor_log < "$here/Project/Server/DravedorERP/WEB-INF/config/logging.sql"
mysql dravedor_demo < "$here/Project/Server/DravedorERP/WEB-INF/config/dataArea.sql"
