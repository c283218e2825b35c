#!/usr/bin/env bash
# Installs and starts what the tests need (PostgreSQL 15 with PostGIS, MariaDB, GDAL), creates the
# test databases, users and data, then builds and runs the tests. Run from the project root as root.
set -euo pipefail
cd "$(dirname "$0")/.."

export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q postgresql-15 postgresql-15-postgis-3 mariadb-server libgdal-dev gdal-bin gcc maven default-jdk-headless

# PostgreSQL with PostGIS: user catalog/catalog owns database catalog_test.
[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'catalog') THEN CREATE ROLE catalog LOGIN PASSWORD 'catalog'; END IF;
END $$;
SELECT 'CREATE DATABASE catalog_test OWNER catalog' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'catalog_test')\gexec
\c catalog_test
CREATE EXTENSION IF NOT EXISTS postgis;
SQL

# MariaDB: user catalog/catalog on databases catalog_test and catalog_other (a same-named table in another schema).
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "create database if not exists catalog_test; create database if not exists catalog_other; create user if not exists 'catalog'@'%' identified by 'catalog'; create user if not exists 'catalog'@'localhost' identified by 'catalog'; grant all on catalog_test.* to 'catalog'@'%'; grant all on catalog_test.* to 'catalog'@'localhost'; grant all on catalog_other.* to 'catalog'@'%'; grant all on catalog_other.* to 'catalog'@'localhost'"

# GDAL test data: a shapefile of lines in EPSG:4326, the same lines with no spatial reference, and a
# FileGDB with a polygon layer in EPSG:4490, a point layer and a layer with Z and M values.
data=target/testdata
rm -rf "$data" && mkdir -p "$data"
cat > "$data/roads.csv" <<'CSV'
WKT,name,lanes
"LINESTRING (116.30 39.90,116.40 39.95)",Chang An,6
"LINESTRING (116.35 39.85,116.35 40.00)",Zhong Zhou,4
"LINESTRING (116.20 39.80,116.50 39.80)",Nan Huan,8
CSV
ogr2ogr -f "ESRI Shapefile" "$data/roads.shp" "$data/roads.csv" -a_srs EPSG:4326 -nlt LINESTRING -nln roads -oo KEEP_GEOM_COLUMNS=NO -oo AUTODETECT_TYPE=YES
ogr2ogr -f "ESRI Shapefile" "$data/unknown.shp" "$data/roads.csv" -nlt LINESTRING -nln unknown -oo KEEP_GEOM_COLUMNS=NO && rm "$data/unknown.prj"
cat > "$data/parcels.csv" <<'CSV'
WKT,code
"POLYGON ((110 30,111 30,111 31,110 31,110 30))",A1
"POLYGON ((112 32,113 32,113 34,112 34,112 32))",B2
CSV
cat > "$data/wells.csv" <<'CSV'
WKT,depth
"POINT (110.5 30.5)",120
CSV
cat > "$data/profiles.csv" <<'CSV'
WKT,label
"LINESTRING ZM (110 30 5 0,111 31 6 1)",P1
CSV
ogr2ogr -f OpenFileGDB "$data/sample.gdb" "$data/parcels.csv" -a_srs EPSG:4490 -nlt POLYGON -nln parcels -oo KEEP_GEOM_COLUMNS=NO -oo AUTODETECT_TYPE=YES
ogr2ogr -f OpenFileGDB -update "$data/sample.gdb" "$data/wells.csv" -a_srs EPSG:4490 -nlt POINT -nln wells -oo KEEP_GEOM_COLUMNS=NO -oo AUTODETECT_TYPE=YES
ogr2ogr -f OpenFileGDB -update "$data/sample.gdb" "$data/profiles.csv" -a_srs EPSG:4490 -nlt LINESTRINGZM -nln profiles -oo KEEP_GEOM_COLUMNS=NO -oo AUTODETECT_TYPE=YES

mvn -B test
