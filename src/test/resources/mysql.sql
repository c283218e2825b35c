drop view if exists my_roads_v, my_roads_novid;
drop table if exists my_roads, my_two_geoms, my_noidx, my_stamps, my_plain, catalog_other.my_roads_v;
create table my_roads (id int primary key, name varchar(50), lanes int, geom linestring not null, spatial index (geom));
insert into my_roads values (1, 'a', 6, ST_GeomFromText('LINESTRING(116.3 39.9, 116.4 39.95)', 4326)), (2, 'Zhong Zhou', 4, ST_GeomFromText('LINESTRING(116.35 39.85, 116.35 40)', 4326)), (3, 'Nan Huan', 8, ST_GeomFromText('LINESTRING(116.2 39.8, 116.5 39.8)', 4326));
create table my_two_geoms (id int primary key, a point, b point);
create table my_stamps (at datetime primary key, geom point);
create table my_plain (id int primary key);
create table catalog_other.my_roads_v (code int primary key);
create table my_noidx (id int primary key, geom geometry);
insert into my_noidx values (1, ST_GeomFromText('POLYGON((110 30, 111 30, 111 31, 110 31, 110 30))', 4490));
create view my_roads_v as select id as vid, name, geom from my_roads;
create view my_roads_novid as select id, name, geom from my_roads
