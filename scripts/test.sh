#!/usr/bin/env bash
# Builds the WAR and runs every test: a fresh MariaDB from the schema (scripts/db.sh); the tests
# start the FreeSWITCH and VCC stand-ins of stubs/ in-process. MariaDB is stopped at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh
trap 'mariadb-admin --socket=target/mariadb/mysqld.sock -uroot shutdown' EXIT
mvn -B package "$@"
