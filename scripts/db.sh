#!/usr/bin/env bash
# Starts a private MariaDB for the program and its tests (127.0.0.1:3316, data in target/mariadb)
# and loads src/main/resources/schema.sql into a fresh `frontend` database.
set -euo pipefail
cd "$(dirname "$0")/.."
data="$PWD/target/mariadb"
sock="$data/mysqld.sock"
if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
    rm -rf "$data" && mkdir -p "$data"
    mariadb-install-db --user="$(id -un)" --datadir="$data/db" --auth-root-authentication-method=normal >"$data/install.log" 2>&1
    mariadbd --no-defaults --user="$(id -un)" --datadir="$data/db" --socket="$sock" --port=3316 \
        --bind-address=127.0.0.1 --pid-file="$data/mysqld.pid" --log-error="$data/error.log" >"$data/mariadbd.out" 2>&1 &
    for _ in $(seq 60); do mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb --socket="$sock" -uroot <<SQL
DROP DATABASE IF EXISTS frontend;
CREATE DATABASE frontend;
CREATE USER IF NOT EXISTS 'frontend'@'127.0.0.1' IDENTIFIED BY 'frontend';
GRANT ALL ON frontend.* TO 'frontend'@'127.0.0.1';
SQL
mariadb --socket="$sock" -uroot frontend < src/main/resources/schema.sql
echo "MariaDB ready on 127.0.0.1:3316 (database frontend)"
