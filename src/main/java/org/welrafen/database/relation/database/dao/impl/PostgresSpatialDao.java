/*
 * Reads PostgreSQL/PostGIS catalog metadata and table rows for spatial tables over the single JDBC
 * connection held by the superclass. Most methods take either a bare table name, for which schema
 * "public" is assumed, or "schema.table", split on the dot. Geometry type and SRID come from
 * geometry_columns, with a fallback that samples one stored value. getSpatialTableWithColumns
 * pages tables through getSpatialTable, then fills views, columns and primary keys with batched
 * catalog queries. checkSpatial combines isView, getPk and checkIdx. list runs a count query and
 * then a paged query built from one shared SQL text.
 */
package org.welrafen.database.relation.database.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.welrafen.database.relation.database.bean.GeomeryColumn;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.constants.ProjSRIDType;
import org.welrafen.database.relation.database.dao.RelationSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.welrafen.database.relation.database.utils.PreparedStatementUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresSpatialDao extends RelationSpatialDao {

    /**
     * Returned by getType to report which kind of database this DAO serves.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;
    Logger logger = LoggerFactory.getLogger(PostgresSpatialDao.class);

    public PostgresSpatialDao(Connection conn) {
        super(conn);
    }

    @Override
    public DataSource.DataSourceType getType() {
        return this.type;
    }

    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        StringBuffer sql = new StringBuffer();
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // Each geometry_columns row for the table builds a fresh GeometryInfo, so after the loop
        // info holds the last row. When geometryField is empty, every geometry column of the table
        // matches; the check after the loop rejects that case when more than one matched. No
        // matching row leaves info null, and null is returned.
        sql.append("select f_geometry_column,srid,type from geometry_columns where  f_table_name = ? and f_table_schema = ?");
        if (StringUtils.isNotEmpty(geometryField)) {
            sql.append(" and f_geometry_column = ?");
        }
        int geoFieldsNum = 0;
        GeometryInfo info = null;
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1, tableName);
        ps.setString(2, schema);
        if (StringUtils.isNotEmpty(geometryField)) {
            ps.setString(3, geometryField);
        }
        try (ResultSet rs = ps.executeQuery()) {
            while(rs.next()) {
                info = new GeometryInfo();
                String shapeField = rs.getString("f_geometry_column");
                String geometryType = rs.getString("type");
                Integer srid = rs.getInt("srid");
                // A registered type of plain GEOMETRY, or an SRID of 0, says nothing specific, so
                // the real type and SRID are read from the first non-null stored value instead.
                if ("GEOMETRY".equals(geometryType) || srid == 0) {
                    info = this.getGeometryInfoByRow(schema, tableName, conn, shapeField);
                    // Null means the table has no non-null geometry to sample, so the generic
                    // GEOMETRY type is kept.
                    if (info == null) {
                        info = new GeometryInfo();
                        geometryType = "GEOMETRY";
                        srid = info.getSrid() != null ? srid : 0;
                    } else {
                        // The sampled type replaces the registered one only when the sample
                        // produced a type, and the SRID is always taken from the sample.
                        geometryType = info.getType() != null ? info.getType().toString() : geometryType;
                        srid = info.getSrid();
                    }
                }

                info.setGeometryFieldName(shapeField);
                info.setSrid(srid);
                info.setType(GeometryType.valueOf(geometryType));
                ++geoFieldsNum;
            }
        } finally {
            ps.close();
        }

        // More than one matching column is ambiguous, because only the last one would survive the
        // loop. The exception asks the caller to name the geometry field explicitly.
        if (geoFieldsNum > 1) {
            throw new BusinessException("请明确指定空间字段");
        } else {
            return info;
        }
    }

    /**
     * Reads GeometryType() and the EWKT text of the first row whose geometry is non-null. Returns
     * null when no such row exists.
     */
    private GeometryInfo getGeometryInfoByRow(String schema, String tableName, Connection conn, String shapeField) throws SQLException {
        GeometryInfo info = null;
        // Identifiers are double-quoted, so mixed-case schema, table and column names are matched
        // exactly. "limit 1" reads a single row.
        String nsql = "SELECT GeometryType(\"" + shapeField + "\") as type, st_asewkt(\"" + shapeField + "\") as ewkt from \"" + schema + "\".\"" + tableName + "\" where \"" + shapeField + "\" is not null limit  1  offset 0";
        String geometryType = null;
        String ewkt = null;
        Integer srid = null;
        try (PreparedStatement nps = conn.prepareStatement(nsql)) {
            try (ResultSet nrs = nps.executeQuery()) {
                while(nrs.next()) {
                    // The SRID is reset to 0 for the row, so EWKT without an SRID prefix yields 0.
                    srid = 0;
                    info = new GeometryInfo();
                    geometryType = nrs.getString("type");
                    ewkt = nrs.getString("ewkt");
                    // EWKT starts with "SRID=<srid>;"
                    String sridStr = ewkt.split(";")[0];
                    // For "SRID=4326;POINT(1 2)", splitting on ";" keeps "SRID=4326", and
                    // splitting that on "=" gives ["SRID","4326"], so the SRID is 4326. Text
                    // without the prefix, such as "POINT(1 2)", gives a one-element array, and the
                    // SRID stays 0.
                    String[] arr = sridStr.split("=");
                    if (arr.length > 1) {
                        srid = Integer.valueOf(arr[1]);
                    }

                    info.setType(GeometryType.valueOf(geometryType));
                    info.setSrid(srid);
                }
            }
        }

        return info;
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        return null;
    }

    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        StringBuffer sql = new StringBuffer();
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }

        // ST_EstimatedExtent reads the extent from the planner's table statistics, so it is fast
        // but can fail or return null when no statistics exist. The result is converted to WKT.
        sql.append("select ST_ASTEXT(ST_EstimatedExtent(?,?,?)) as wkt ");
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ResultSet rs = null;
        String wkt = null;

        try {
            ps.setString(1, schema);
            ps.setString(2, tableName);
            ps.setString(3, field);
            rs = ps.executeQuery();

            while(rs.next()) {
                wkt = rs.getString("wkt");
            }
        } catch (Exception e) {
            this.logger.error("获取表" + tableName + "的" + field + "字段的空间统计信息失败", e);
        } finally {
            ps.close();
        }

        // fall back to an exact extent when no estimate is available
        if (wkt == null) {
            // st_extent aggregates over every row of the table, so it gives an exact extent at the
            // cost of a full read. A table with no geometries yields a null WKT.
            String sqlStr = "select ST_ASTEXT(st_extent(\"" + field + "\")) as wkt from \"" + schema + "\".\"" + tableName + "\"";
            ps = conn.prepareStatement(sqlStr);
            rs = ps.executeQuery();

            while(rs.next()) {
                wkt = rs.getString("wkt");
            }
            ps.close();
        }

        return wkt;
    }

    @Override
    public Boolean exists(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // information_schema.tables lists views as well as tables, so this returns true for a view
        // name too.
        String sql = "select 1 as exist from information_schema.tables  where table_schema = ? and table_name = ?";

        PreparedStatement ps = conn.prepareStatement(sql);
        // Schema and name are passed in this order to match the two placeholders.
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName});
        Boolean exist = false;
        while (rs.next()) {
            if (rs.getInt("exist") == 1) {
                exist = true;
            }
        }
        ps.close();
        return exist;
    }

    @Override
    public String getPk(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }

        //查找表的主键字段
        StringBuffer columnSql = new StringBuffer();
        // Constraints are matched by table name only, across all schemas. The schema filter is
        // applied in Java on the returned namespace text. conkey[1] takes only the first column of
        // a multi-column primary key.
        columnSql.append("SELECT\t");
        columnSql.append("pg_attribute.attname AS colname, connamespace::regnamespace::text as schema ");
        columnSql.append("FROM\t");
        columnSql.append("pg_constraint\t");
        columnSql.append("INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\t");
        columnSql.append("INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \t");
        columnSql.append("AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] ");
        columnSql.append("WHERE pg_class.relname = ? AND pg_constraint.contype = 'p'");

        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();

        String pk = null;
        while(rs.next()) {
            // The first row whose schema equals the requested one wins. If no row matches, the
            // result is null, which checkSpatial treats as a missing primary key.
            if (rs.getString("schema").equals(schema)) {
                pk = rs.getString("colname");
                break;
            }
        }

        ps.close();
        return pk;
    }
    /**
     * 批量获取主键
     */
    public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {
        Map<String, String> result = new HashMap<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return result;
        }
        //查找表的主键字段
        StringBuffer columnSql = new StringBuffer();
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            // Builds one placeholder per name; three names give "?,?,?".
            placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        }
        columnSql.append(" SELECT pg_attribute.attname AS colname, pg_class.relname as relname, pg_namespace.nspname AS schema");
        columnSql.append(" FROM\tpg_constraint ");
        columnSql.append(" INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\t");
        columnSql.append(" INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid ");
        // Only the first column of each primary key constraint is returned.
        columnSql.append(" AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] ");
        columnSql.append(" INNER JOIN pg_namespace ON pg_class.relnamespace = pg_namespace.oid ");
        columnSql.append(" WHERE pg_class.relname in ( " + placeholder.toString() + " ) AND pg_constraint.contype = 'p'");

        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        for (int i = 0; i < tableNames.size(); i++) {
            ps.setString(i+1, tableNames.get(i));
        }
        ResultSet rs = ps.executeQuery();

        while(rs.next()) {
            result.put(rs.getString("schema") + "." + rs.getString("relname"), rs.getString("colname"));
        }
        ps.close();
        return result;
    }

    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // information_schema reports generic type names such as "character varying" or "integer",
        // which list() compares against its searchable types. No ORDER BY is given, so column
        // order is whatever the catalog returns.
        String sql = "select column_name,data_type from information_schema.columns where  table_name = ? and table_schema = ?";


        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, tableName);
        ps.setString(2, schema);
        ResultSet rs = ps.executeQuery();
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList<TableColumn>();
        while (rs.next()) {
            field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            fields.add(field);
        }

        ps.close();
        return fields;
    }

    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // format_type returns full type text such as "character varying(50)". The comment comes
        // from pg_description for that column. attnum > 0 drops system columns, dropped columns
        // are excluded, and rows come in declared column order. An unknown table makes the
        // attrelid subquery null, which yields an empty list.
        String sql = "SELECT A.attnum,( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,A.attname AS column_name,pg_catalog.format_type(A.atttypid, A.atttypmod) AS data_type FROM pg_catalog.pg_attribute A WHERE 1 = 1 AND A.attrelid = (SELECT C.oid FROM pg_class C LEFT JOIN pg_namespace n ON n.oid = C.relnamespace WHERE n.nspname = ? AND C.relname = ? ) AND A.attnum > 0 AND NOT A.attisdropped ORDER BY A.attnum;";

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schema);
        ps.setString(2,tableName);
        ResultSet rs = ps.executeQuery();
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList<>();
        while (rs.next()) {
            field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            field.setComment(rs.getString("descript"));
            fields.add(field);
        }
        ps.close();
        return fields;
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        StringBuffer columnSql = new StringBuffer();
        // Returns only the column names, in no specified order.
        columnSql.append("select column_name from information_schema.columns where  table_name = ? and table_schema = ? ");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ps.setString(2, schema);
        ResultSet rs = ps.executeQuery();
        List<String> fields = new ArrayList<String>();
        while (rs.next()) {
            fields.add(rs.getString("column_name"));
        }
        ps.close();
        return fields;
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException {
        // Same query as the sorting overload, with no sort applied.
        return this.list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, Fields, null, null);
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Object> datas = new HashMap<>();
        List<String> allFields = new ArrayList<String>();
        List<Map<String, Object>> dataslist = new ArrayList<>();
        List<String> searchFields = new ArrayList<String>();

        try {
            // A column type counts as searchable when it appears as a substring of this
            // comma-joined string.
            String searchType = "text,integer,character varying,numeric,smallint";
            for (TableColumn field : Fields) {
                String type = field.getType();
                String name = field.getName();
                allFields.add(name);
                if (searchType.contains(type)) {
                    // In PostgreSQL, concatenating a null gives null, so each column is wrapped
                    // with COALESCE to keep one null from blanking the whole search text. Numeric
                    // types default to 0.
                    String notNullField = "COALESCE(" + name + " ,'')";
                    if ("integer".equals(type) || "numeric".equals(type) || "smallint".equals(type)) {
                        notNullField = "COALESCE(" + name + " ,0)";
                    }
                    searchFields.add(notNullField);
                }
            }

            // The select list is a copy of the column names with the geometry column moved to the
            // end and rendered as WKT under the alias geom.
            List<String> fieldsList = allFields.stream().collect(Collectors.toList());
            fieldsList.remove(geomField);
            fieldsList.add("ST_AsText(" + geomField + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");
            String text = StringUtils.join(searchFields, "||'-'||");
            // With text and integer columns name and age, the search expression is "'' ||
            // COALESCE(name ,'')||'-'||COALESCE(age ,0)". The leading empty literal starts the
            // expression as text. With no searchable columns, the expression is just ''.
            text = searchFields.isEmpty() ? "''" : "'' || " + text;

            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(tableName);
            sql.append(" where 1=1 ");
            List<Object> paras = new ArrayList<Object>();
            if (keyWord != null && !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                // The keyword is wrapped in % so it matches anywhere inside the concatenated
                // search text.
                paras.add("%" + keyWord + "%");
            }
            if (wkt != null && !"".equals(wkt)) {
                sql.append(" and ");
                sql.append(geomField);
                // && tests bounding-box overlap between the column and the given WKT geometry.
                sql.append(" && st_geomfromtext(?)");
                paras.add(wkt);
            }


            // The count query reuses the filter SQL with the select list swapped for count(*). It
            // runs before ORDER BY and LIMIT are appended, so it counts every matching row, not
            // just one page. count stays -1 if no row comes back.
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            long count = -1L;
            while(rs.next()) {
                count = rs.getInt("num");
            }

            ps.close();
            // The sort field must match a known column, ignoring case, and the column's own
            // spelling is then written into the SQL. Only ASC or DESC is accepted as the
            // direction, and a blank direction means ASC. Anything else throws a
            // BusinessException.
            if (StringUtils.isNotBlank(sortField)) {
                String orderField = null;
                for (String name : allFields) {
                    if (name != null && name.equalsIgnoreCase(sortField.trim())) {
                        orderField = name;
                        break;
                    }
                }
                if (orderField == null) {
                    throw new BusinessException("排序字段 " + sortField + " 不存在");
                }
                String type = StringUtils.isNotEmpty(sortType) ? sortType.trim().toUpperCase() : "ASC";
                if (!"ASC".equals(type) && !"DESC".equals(type)) {
                    throw new BusinessException("排序方式 " + sortType + " 无效");
                }
                sql.append(" order by ").append(orderField).append(" ").append(type);
            }

            // Limit and offset are added after the filter parameters, so their order matches the
            // placeholders. pageIndex is zero-based: page 2 with 20 rows gives offset 40.
            paras.add(rows);
            paras.add(pageIndex * rows);
            sql.append(" limit ?");
            sql.append(" offset ?");

            ps = conn.prepareStatement(sql.toString());
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // fieldsNum is taken before the geometry name is swapped for its alias "geom". Each
            // row is then read by the same labels the select list used, and the returned columns
            // list shows geom in place of the geometry column's name.
            int fieldsNum = allFields.size();
            allFields.remove(geomField);
            allFields.add("geom");
            Map<String, Object> row = null;

            String field = null;
            dataslist = new ArrayList<>();
            while(rs.next()) {
                row = new HashMap<>();
                for(int i = 0; i < fieldsNum; ++i) {
                    field = allFields.get(i);
                    row.put(field, rs.getObject(field));
                }
                dataslist.add(row);
            }
            // The result map holds "count", "columns" and "data".
            datas.put("count", count);
            datas.put("columns", allFields);
            datas.put("data", dataslist);

        } finally {
            if (ps != null) {
                ps.close();
            }

        }
        return datas;
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        if (StringUtils.isEmpty(keyWord)) {
            keyWord = "";
        }

        List<SpatialDataSet> results = new ArrayList<SpatialDataSet>();
        String srid = StringUtils.join(ProjSRIDType.ProjSRID.keySet(), ",");
        // geometry_columns rows are grouped per schema and table, and their types, SRIDs and
        // column names are aggregated into comma-separated strings. Only the SRIDs listed as keys
        // of ProjSRIDType.ProjSRID, only 2-D columns, and only names matching the keyword
        // case-insensitively are kept. The table comment comes from obj_description.
        String baseSql = " SELECT f_table_name, f_table_schema, array_to_string( ARRAY_AGG ( type ), ',' ) AS types, array_to_string(array_agg(srid), ',') as srids, array_to_string(array_agg(f_geometry_column), ',') as geoms ,(SELECT CAST ( obj_description ( C.oid, 'pg_class' ) AS VARCHAR ) AS COMMENT FROM pg_class C LEFT JOIN pg_namespace n ON n.oid = C.relnamespace WHERE n.nspname = f_table_schema AND relname = f_table_name  ) AS comm FROM geometry_columns  WHERE srid in (" + srid + ")  and UPPER(f_table_name) like ?  and coord_dimension = 2  group by f_table_name, f_table_schema ";
        String pageSql = baseSql + " order by f_table_name limit ? offset ? ";
        PreparedStatement ps = conn.prepareStatement(pageSql);

        // An empty keyword becomes "%%", which matches every name. The offset is rows * pageIndex,
        // so pageIndex is zero-based.
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%" + StringUtils.upperCase(keyWord) + "%", rows, rows * pageIndex});
        String[] srids = null;
        String[] geoms = null;
        String[] geomTypes = null;

        while (rs.next()) {
            SpatialDataSet elment = new SpatialDataSet();
            elment.setName(rs.getString("f_table_schema") + "." + rs.getString("f_table_name"));
            // The three aggregated strings are split and paired by index, so entry i of each
            // describes the same geometry column.
            srids = rs.getString("srids").split(",");
            geoms = rs.getString("geoms").split(",");
            geomTypes = rs.getString("types").split(",");
            // Each table on the page costs one extra pg_indexes query.
            elment.setIndexes(getIndexes(elment.getName()));

            List<GeomeryColumn> list = new ArrayList<GeomeryColumn>();
            for(int i = 0; i < srids.length; ++i) {
                list.add(new GeomeryColumn(geoms[i], Integer.parseInt(srids[i]), geomTypes[i]));
            }

            // The table-level SRID and geometry type are set only when the table has exactly one
            // geometry column. With several, they are left unset.
            if (srids.length == 1) {
                elment.setSrid(Integer.parseInt(srids[0]));
                elment.setGeometryType(geomTypes[0]);
            }

            elment.setGeomeryColumnList(list);
            elment.setComment(rs.getString("comm"));
            results.add(elment);
        }

        ps.close();
        // The count wraps the grouped query, so it counts tables rather than geometry columns.
        String countSql = "select count(*) from ( " + baseSql + " ) o";
        ps = conn.prepareStatement(countSql);
        rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%" + StringUtils.upperCase(keyWord) + "%"});
        Long count = 0L;
        while (rs.next()) {
            count = rs.getLong("count");
        }
        ps.close();
        return new PageResult<>(count, results);
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        // The names returned are "schema.table", which getViews and getSpatialColumns both need in
        // that form. Views and columns for the whole page are each fetched in one batch.
        PageResult<SpatialDataSet> tablePages = this.getSpatialTable(pageIndex, rows, keyWord);
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<>();
        for (SpatialDataSet item : tables) {
            tableNames.add(item.getName());
        }
        Set<String> views = getViews(tableNames);
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns = new ArrayList<>();
        if (tables != null && !tables.isEmpty()) {
            for (int i = 0; i < tables.size(); i++) {
                SpatialDataSet elment = tables.get(i);
                columns = tablesColumns.get(elment.getName());
                // A table missing from the column map gets an empty list rather than null.
                elment.setColumnList(columns == null ? new ArrayList<>() : columns);
                elment.setIsView(views.contains(elment.getName()));
                // The bounding box uses the table's first geometry column.
                elment.setBbox(getBBox(elment.getName(), elment.getGeomeryColumnList().get(0).getName()));
            }
        }
        return tablePages;
    }


    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        // Views go through checkViewVid. Tables must have a primary key, an index leading with
        // that key, and an index leading with the geometry field; each failure throws, and true is
        // returned otherwise.
        boolean isView = this.isView(tableName);
        if (isView) {
            this.checkViewVid(tableName);
        } else {
            // getPk is given the unsplit name, because it does its own schema splitting.
            String pk = this.getPk(tableName);
            if (StringUtils.isEmpty(pk)) {
                throw new BusinessException("表 " + tableName + " 缺少主键");
            }

            String schema = "public";
            if (tableName.indexOf(".") != -1) {
                String[] arr = tableName.split("\\.");
                schema = arr[0];
                tableName = arr[1];
            }

            this.checkPkIdx(schema, tableName, pk);
            this.checkSpatialIndex(schema, tableName, geometryField);
        }

        return true;
    }

    public void checkPkIdx(String schema, String tableName, String pkName) throws SQLException {
        if (!this.checkIdx(schema, tableName, pkName)) {
            throw new RuntimeException("表" + schema + "." + tableName + " 字段 " + pkName + " 缺少主键索引, 请在数据库中创建主键索引以提升查询效率");
        }
    }

    public void checkSpatialIndex(String schema, String tableName, String geometryField) throws SQLException {
        if (!this.checkIdx(schema, tableName, geometryField)) {
            throw new RuntimeException("表" + schema + "." + tableName + " 空间字段 " + geometryField + " 不存在或缺少空间索引");
        }
    }

    public Boolean checkIdx(String schema, String tableName, String field) throws SQLException {
        // Resolves the table's oid from name and schema, and throws if the table does not exist.
        String classSql = "SELECT c.oid FROM pg_class c left join pg_namespace n on n.oid = c.relnamespace  WHERE c.relname = ? and n.nspname = ?";
        Integer oid = null;
        PreparedStatement ps = conn.prepareStatement(classSql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema});
        while (rs.next()) {
            oid = rs.getInt("oid");
        }
        ps.close();
        if (oid == null) {
            throw new RuntimeException("表" + schema + "." + tableName + "不存在");
        }
        // counts indexes whose first key column is the given field
        String sql = "SELECT count(*) as count FROM pg_index WHERE pg_index.indrelid = ? AND pg_index.indkey [ 0 ] = ( SELECT attnum FROM pg_attribute WHERE attrelid = ?  AND attname = ? )";
        ps = conn.prepareStatement(sql);
        rs = PreparedStatementUtils.executeQuery(ps, new Object[]{oid, oid, field});
        Integer count = null;
        while (rs.next()) {
            count = rs.getInt("count");
        }
        ps.close();
        if (1 > count) {
            return false;
        }
        return true;
    }

    /**
     * Every name must contain a dot, because the parts after splitting are indexed directly. An
     * empty or null list returns null; the caller reaches this only with a non-empty page.
     */
    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        Map<String, List<TableColumn>> results = new HashMap<String, List<TableColumn>>();

        if (tableNames == null || tableNames.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        List<String> schemas = new ArrayList<>();
        tableNames.forEach(tableItem -> {
            String[] arr = tableItem.split("\\.");
            schemas.add(arr[0]);
            names.add(arr[1]);
        });
        // Primary keys come back keyed "schema.table", the same key used for the column map below.
        Map<String, String> pkTables = getPkByTables(names);
        String tableNamesStr = "'" + StringUtils.join(names, "','") + "'";
        // Tables are matched by bare name, so same-named tables in other schemas are also read,
        // each grouped under its own "schema.table" key. typname gives internal type names such as
        // "int4" or "geometry". attnum > 0 skips system columns.
        String sqlColumn = "SELECT C.relname AS tablename, T.typname AS typename, N.nspname AS schema, A.attname FROM pg_class AS C, pg_namespace AS N, pg_attribute AS A, pg_type AS T WHERE A.attrelid = C.oid AND A.attnum > 0  AND C.relnamespace = N.oid  AND A.attisdropped <> 't' AND C.relname IN (" + tableNamesStr + ") AND T.oid = A.atttypid ";
        PreparedStatement ps = conn.prepareStatement(sqlColumn);
        ResultSet rs = ps.executeQuery();
        String tableName = null;
        String field = null;
        String fieldType = null;
        String schema = null;

        TableColumn data = null;
        List<TableColumn> columns = null;

        while (rs.next()) {
            tableName = rs.getString("tablename");
            schema = rs.getString("schema");
            fieldType = rs.getString("typename");
            field = rs.getString("attname");
            columns = results.get(schema + "." + tableName);
            if (columns == null) {
                columns = new ArrayList<TableColumn>();
                results.put(schema + "." + tableName, columns);
            }
            data = new TableColumn();
            data.setName(field);
            data.setType(fieldType);
            // A column is flagged primary when it equals the first primary key column recorded for
            // its schema and table.
            data.setIsPrimary(field.equals(pkTables.get(schema + "." + tableName)));
            columns.add(data);
        }

        ps.close();
        return results;
    }

    public Set<String> getViews(List<String> tableNames) throws SQLException {
        Set<String> result = new HashSet<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return result;
        }
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        }
        // The concatenated "schemaname.viewname" is compared to each given name, so only
        // schema-qualified names can match.
        String sql = "select schemaname||'.'||viewname as viewname from pg_views where schemaname||'.'||viewname in ( " + placeholder + " ) ";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, tableNames.toArray());
        while (rs.next()) {
            result.add(rs.getString("viewname"));
        }
        ps.close();
        return result;
    }

    @Override
    public boolean isView(String viewName) throws SQLException {
        String schema = "public";
        if (viewName.indexOf(".") != -1) {
            String[] arr = viewName.split("\\.");
            schema = arr[0];
            viewName = arr[1];
        }
        String sql = "select count(*) from pg_views where viewname = ? and schemaname = ?";
        PreparedStatement st = conn.prepareStatement(sql);
        st.setString(1, viewName);
        st.setString(2, schema);
        ResultSet rsTabele = st.executeQuery();
        Integer count = null;
        while (rsTabele.next()) {
            count = rsTabele.getInt("count");
        }
        st.close();
        // Returns true only when exactly one view matches the schema and name.
        if (Integer.valueOf(1).equals(count)) {
            return true;
        }
        return false;
    }

    /**
     * 获取更新节点信息
     */
    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
        Map<String, List<UpdateNodeBean>> updateMap = new HashMap<String, List<UpdateNodeBean>>();
        StringBuffer sql = new StringBuffer();
        schema = StringUtils.isEmpty(schema)?"public":schema;
        // Reads tboutput_elemap in the given schema, defaulting to "public", and keeps only rows
        // with f_first = 1.
        sql.append("select f_targetlayer,f_opertime,ST_ASTEXT(shape) as wkt from \"" + schema + "\".\"tboutput_elemap\" where f_first = 1");

        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ResultSet rs = ps.executeQuery();


        while (rs.next()) {
            UpdateNodeBean node = new UpdateNodeBean();
            // The target layer is qualified with the same schema to form the map key.
            String tableName = schema + "." + rs.getString("f_targetlayer");
            node.setTargetLayer(tableName);
            node.setOperationTime(rs.getTimestamp("f_opertime"));
            node.setWkt(rs.getString("wkt"));
            // Rows for the same layer are appended to one list, so the map holds every such update
            // per "schema.layer".
            List<UpdateNodeBean> targetLayerUpdateList = updateMap.get(tableName);
            if (targetLayerUpdateList == null) {
                targetLayerUpdateList = new ArrayList<UpdateNodeBean>();
            }
            targetLayerUpdateList.add(node);
            updateMap.put(tableName, targetLayerUpdateList);
        }
        ps.close();
        return updateMap;
    }

    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.indexOf(".") != -1) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // pg_indexes gives each index's name and its CREATE INDEX definition text. No ORDER BY is
        // given, so index order is whatever the catalog returns.
        PreparedStatement stmt = conn.prepareStatement("SELECT indexname, indexdef FROM pg_indexes where schemaname = ? and tablename = ?;");
        stmt.setString(1, schema);
        stmt.setString(2, tableName);

        ResultSet rs = stmt.executeQuery();
        List<Index> indexList = new ArrayList<>();
        while (rs.next()) {
            Index index = new Index();
            index.setName(rs.getString("indexname"));
            index.setDef(rs.getString("indexdef"));
            indexList.add(index);
        }
        stmt.close();
        return indexList;
    }
}
