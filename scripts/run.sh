#!/usr/bin/env bash
# Starts the program: MariaDB with the schema, the FreeSWITCH (port 8088) and VCC (port 8090)
# stand-ins, and the WAR in Tomcat 9 at http://localhost:8080/frontend, with the backend stand-in at
# /backend and conf/frontend.properties as catalina.base/conf/frontend.properties.
# Logs: target/freeswitch-stub.log, target/vcc-stub.log and Tomcat's output on this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -B -q package -DskipTests
java stubs/FreeSwitchStub.java 8088 > target/freeswitch-stub.log 2>&1 &
java stubs/VccStub.java 8090 > target/vcc-stub.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null; mariadb-admin --socket=target/mariadb/mysqld.sock -uroot shutdown' EXIT
mvn -B cargo:run
