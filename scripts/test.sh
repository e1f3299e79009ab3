#!/usr/bin/env bash
# Builds the WAR and runs every test: a fresh MariaDB from the schema (scripts/db.sh); the tests
# start the FreeSWITCH and VCC stand-ins of stubs/ in-process.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -B package "$@"
