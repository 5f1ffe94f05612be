#!/bin/bash
# Installs PostgreSQL from Debian's packages if it is missing, starts it, and creates the role and database.
set -e
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
until su postgres -c "pg_isready -q"; do sleep 1; done
DB_USER=${DB_USERNAME:-oneid}
DB_PASS=${DB_PASSWORD:-oneid}
DB_NAME=${DB_NAME:-oneid}
cd /tmp
if [ -z "$(su postgres -c "psql -tAc \"select 1 from pg_roles where rolname = '$DB_USER'\"")" ]; then
    su postgres -c "psql -c \"create role $DB_USER login password '$DB_PASS'\""
fi
if [ -z "$(su postgres -c "psql -tAc \"select 1 from pg_database where datname = '$DB_NAME'\"")" ]; then
    su postgres -c "createdb -O $DB_USER $DB_NAME"
fi
