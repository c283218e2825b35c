/*
 * Reads table, column, key, index, view and geometry metadata from a PostgreSQL-style spatial
 * database over one shared JDBC connection. It also runs paged attribute and bounding-box queries
 * against spatial tables. The constructor picks the system-catalog prefix from the server's major
 * version, and later catalog queries splice that prefix into their table names. Many methods take
 * either a bare table name, assumed to be in schema public, or a schema.table name split at the
 * dot. Names used as lookup values are bound as parameters, while names placed into SQL text go
 * through quoteIdentifier.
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

public class KingbaseSpatialDao extends RelationSpatialDao{
    
    /**
     * Data source type reported by getType; this subclass reports postgres.
     */
    protected  DataSource.DataSourceType type = DataSource.DataSourceType.postgres;
    
    Logger logger = LoggerFactory.getLogger(KingbaseSpatialDao.class);
    
    /**
     * Catalog table prefix, so sys_class, sys_namespace and the like are queried on servers below
     * major version 12; the constructor replaces it with pg_ on newer servers. Every catalog query
     * built later reads this field.
     */
    String prifix = "sys_";

    /**
     * The prefix is settled here, before any method can build catalog SQL, by asking the
     * connection's metadata for the server's major version.
     */
    public KingbaseSpatialDao (Connection conn){
         super(conn);
         try {
            if(conn.getMetaData().getDatabaseMajorVersion() >= 12){ //低版本系统表使用sys_前缀，12及以上使用pg_
                this.prifix = "pg_";
            }
        } catch (SQLException throwables) {
            // If the version cannot be read, the stack trace is printed and the default sys_
            // prefix stays in effect.
            throwables.printStackTrace();
        }
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    /**
     * Looks up a table's geometry column in geometry_columns and returns its name, SRID and type,
     * or null when no catalog row matches. With geometryField empty, every geometry column of the
     * table is read, and more than one raises BusinessException, so callers with multi-geometry
     * tables must name the field. The info object of the last row read is the one returned.
     */
    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        StringBuffer sql = new StringBuffer();
        String schema = "public";//默认限制模式未public
        // A qualified name such as gis.roads splits into schema gis and table roads; a bare name
        // keeps schema public.
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        // The column filter is added only when a field is given, which is why parameter 3 is bound
        // only under the same test.
        sql.append("select f_geometry_column,srid,type from geometry_columns where  f_table_name = ? and f_table_schema = ?");
        if(StringUtils.isNotEmpty(geometryField)){
            sql.append(" and f_geometry_column = ?");
        }

        //记录空间字段数量
        int geoFieldsNum = 0;

        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1,tableName);
        ps.setString(2,schema);
        if(StringUtils.isNotEmpty(geometryField)){
            ps.setString(3,geometryField);
        }
        GeometryInfo info = null;

        try (ResultSet rs = ps.executeQuery()) {
            while(rs.next()){
                info = new GeometryInfo();
                String shapeField = rs.getString("f_geometry_column");
                String geometryType = rs.getString("type");
                Integer srid = rs.getInt("srid");
                // A catalog row typed GEOMETRY, or with SRID 0, gives no concrete detail, so the
                // first stored value in that column decides type and SRID. A table with no
                // non-null geometry yields null here and a BusinessException.
                if("GEOMETRY".equals(geometryType) || srid == 0){
                    info = getGeometryInfoByRow(schema, tableName, conn, shapeField);
                    if(info == null){throw new BusinessException("表" + tableName + "为空或无空间字段"); }
                    geometryType = info.getType().toString();
                    srid = info.getSrid();
                }
                info.setGeometryFieldName(shapeField);
                info.setSrid(srid);
                // Both paths end here, so catalog values and row-derived values fill info the same
                // way. GeometryType.valueOf throws IllegalArgumentException when the type name has
                // no matching constant.
                info.setType(GeometryType.valueOf(geometryType));
                // Counts matching geometry columns so that more than one can be rejected after the
                // loop.
                geoFieldsNum++;
            }
        } finally {
            ps.close();
        }
        if(geoFieldsNum > 1){  //有多个空间字段
            throw new BusinessException("请明确指定空间字段");
        }
         return info;
    }


    /**
     * Reads the geometry type and the EWKT of the first non-null value in the column and derives
     * the SRID from the EWKT prefix. Identifiers are quoted because they are spliced into the SQL
     * text rather than bound. Returns null when the column holds no non-null value.
     */
    private GeometryInfo getGeometryInfoByRow(String schema, String tableName, Connection conn, String shapeField) throws SQLException {
        GeometryInfo info = null;
        String typeSql = "SELECT GeometryType("+quoteIdentifier(shapeField)+") as type, st_asewkt("+quoteIdentifier(shapeField)+") as ewkt from "+ quoteIdentifier(schema) +"." + quoteIdentifier(tableName)+" where " + quoteIdentifier(shapeField)+" is not null limit  1  offset 0";
        String geometryType = null;
        String ewkt = null;
        Integer srid = null;
        try(PreparedStatement nps = conn.prepareStatement(typeSql) ){
            try(ResultSet nrs = nps.executeQuery()) {
                while(nrs.next()){
                    // The SRID starts at 0 for each row, so an EWKT without an SRID= part leaves
                    // 0.
                    srid = 0;
                    info = new GeometryInfo();
                    geometryType = nrs.getString("type");
                    ewkt = nrs.getString("ewkt");  //ewkt = "SRID=4326;POINT(121.59404527 38.97655573)"
                    String sridStr = ewkt.split(";")[0]; //"SRID=4326"
                    String[] arr = sridStr.split("="); //["SRID","4326"]
                    if(arr.length>1){  //有时是不带srid的ewkt
                        srid = Integer.valueOf(arr[1]);
                    }
                    info.setType(GeometryType.valueOf(geometryType));
                    info.setSrid(srid);
                }
            }
        }
        return info;
    }

    /**
     * Returns null for every table; the SRID is available through getGeometryInfo.
     */
    @Override
    public Integer getSrid(String tableName) throws SQLException {
        return null;
    }

    /**
     * Returns a column's bounding box as WKT. It first uses the estimated extent, which is
     * computed from table statistics without scanning rows. If that yields null or throws, an
     * exact st_extent aggregate over all rows is used. Exceptions from the first query are only
     * logged, while exceptions from the fallback query propagate to the caller.
     */
    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        String schema = "public";//默认模式为public
        if(tableName.indexOf(".") != -1){  //表名带有schema
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        StringBuffer sql = new StringBuffer();
        // Schema, table and column go in as bound text parameters because the estimated-extent
        // function takes the names as strings.
        sql.append("select ST_ASTEXT(ST_EstimatedExtent(?,?,?)) as wkt ");
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1, schema);
        ps.setString(2, tableName);
        ps.setString(3, field);
        ResultSet rs = null;
        String wkt = null;
        try {
            rs= ps.executeQuery();
            while (rs.next())  {
                wkt = rs.getString("wkt");
            }
        }catch (Exception e){
            logger.error("获取表" + tableName + "的" + field + "字段的空间统计信息失败");
        }
        finally {
            ps.close();
        }
        // wkt is still null when no statistics were available or the first query failed, so the
        // exact aggregate decides.
        if (wkt == null){
            // Here the names become part of the SQL text, so each one is quoted.
            String sqlStr = "select ST_ASTEXT(st_extent(" + quoteIdentifier(field) + ")) as wkt from " + quoteIdentifier(schema) + "." + quoteIdentifier(tableName);
            ps = conn.prepareStatement(sqlStr);
            rs = ps.executeQuery();
            while (rs.next()) {
                wkt = rs.getString("wkt");
            }
            ps.close();
        }
        return wkt;
    }

    /**
     * Reports whether information_schema.tables holds the schema and table; a matching row makes
     * it true, and no row leaves it false.
     */
    @Override
    public Boolean exists(String tableName) throws SQLException {
        String schema = "public";//默认限制模式未public
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        String sql = "select 1 as exist from information_schema.tables  where table_schema = ? and table_name = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps,schema,tableName);
        Boolean exist = false;
        while (rs.next()) {
            if(rs.getInt("exist") == 1){
                exist = true;
            }
        }
        ps.close();
        return exist;
    }

    /**
     * Finds the primary key column by joining the constraint, class and attribute catalogs on the
     * table oid, restricted to the schema by the namespace subquery. Only the key's first column,
     * conkey[1], joins, so a composite key returns just its first column. Returns null when the
     * table has no primary key.
     */
    @Override
    public String getPk(String tableName) throws SQLException {
        String schema = "public";//默认限制模式未public
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        StringBuffer columnSql = new StringBuffer();
        // Every catalog name carries the version prefix, for example pg_constraint on version 12
        // or later and sys_constraint below it.
        columnSql.append("SELECT\t" + prifix + "attribute.attname AS colname FROM\t" + prifix + "constraint\tINNER JOIN " + prifix + "class ON "+prifix+"constraint.conrelid = " + prifix + "class.oid\tINNER JOIN "+prifix+"attribute ON "+prifix+"attribute.attrelid = " + prifix + "class.oid \tAND "+prifix+"attribute.attnum = "+prifix+"constraint.conkey [ 1 ] WHERE "+prifix+"class.relname = ? AND "+prifix+"constraint.contype = 'p'");
        columnSql.append(" AND "+prifix+"class.relnamespace = (SELECT oid FROM "+prifix+"namespace WHERE nspname = ?)");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1,tableName);
        ps.setString(2,schema);
        ResultSet rs = ps.executeQuery();
        String pk = null;
        if(rs.next()){  //表中不会出现多个主键
            pk = rs.getString("colname");
        }
        ps.close();
        return pk;
    }
    
    /**
     * Fetches the primary key columns of many tables in one query and returns a map keyed by
     * schema.relname, for example public.roads mapped to its key column. Names match relname only,
     * so a same-named table in every schema appears in the map. Null or empty input returns an
     * empty map without running a query.
     */
    public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {
        Map<String, String> result = new HashMap();
        if(tableNames == null || tableNames.isEmpty()) return result;
        StringBuffer columnSql = new StringBuffer();
        StringBuffer placeholder = new StringBuffer();
        // Emits one placeholder per name; three names give ?,?,? for the IN list.
        for(String tableName: tableNames) placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        columnSql.append(" SELECT " + prifix + "attribute.attname AS colname, "+prifix+"class.relname as relname, " + prifix + "namespace.nspname AS schema");
        columnSql.append(" FROM\t" + prifix + "constraint ");
        columnSql.append(" INNER JOIN " + prifix + "class ON "+prifix+"constraint.conrelid = " + prifix + "class.oid\t");
        columnSql.append(" INNER JOIN "+prifix+"attribute ON "+prifix+"attribute.attrelid = " + prifix + "class.oid  AND "+prifix+"attribute.attnum = "+prifix+"constraint.conkey [ 1 ] ");
        columnSql.append(" INNER JOIN " + prifix + "namespace ON " + prifix + "class.relnamespace = "+prifix+"namespace.oid ");
        columnSql.append(" WHERE "+prifix+"class.relname in ( "+placeholder.toString()+" ) AND "+prifix+"constraint.contype = 'p'");

        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        for(int i = 0; i < tableNames.size(); i ++){
            ps.setString(i + 1,tableNames.get(i));
        }

        // Each table gives one row, because only the first key column joins, and the row's schema
        // qualifies the map key.
        ResultSet rs = ps.executeQuery();
        while(rs.next()) result.put(rs.getString("schema") + "." + rs.getString("relname"), rs.getString("colname"));
        ps.close();
        return result;
    }
      
    

    /**
     * Lists the column names and information_schema data types of one table; an unknown table
     * gives an empty list.
     */
    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        String schema = "public";//默认限制模式未public
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        String sql = "select column_name,data_type from information_schema.columns where  table_name = ? and table_schema = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1,tableName);
        ps.setString(2,schema);
        ResultSet rs = ps.executeQuery();
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList();
        while(rs.next()){
            field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            fields.add(field);
        }
        ps.close();
        return fields;
    }

    /**
     * Like getFields, but reads the system catalogs directly so each column also carries its
     * comment from the description catalog and a formatted type from format_type, such as
     * character varying(50). System columns (attnum not above 0) and dropped columns are left out,
     * and rows come in attnum order.
     */
    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        String schema = "public";//默认限制模式未public
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        
        // The catalog schema also takes the prefix, giving pg_catalog or sys_catalog.
        String sql = "SELECT A.attnum,( SELECT description FROM " + prifix + "catalog."+prifix+"description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,A.attname AS column_name," + prifix + "catalog.format_type(A.atttypid, A.atttypmod) AS data_type FROM " + prifix + "catalog."+prifix+"attribute A WHERE 1 = 1 AND A.attrelid = (SELECT C.oid FROM " + prifix + "class C LEFT JOIN " + prifix + "namespace n ON n.oid = C.relnamespace WHERE n.nspname = ? AND C.relname = ? ) AND A.attnum > 0 AND NOT A.attisdropped ORDER BY A.attnum;";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schema);
        ps.setString(2, tableName);
        ResultSet rs = ps.executeQuery();
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList();
        while(rs.next()){
            field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            field.setComment(rs.getString("descript"));
            fields.add(field);
        }
        ps.close();
        return fields;
    }

    /**
     * Returns only the column names of one table from information_schema; an unknown table gives
     * an empty list.
     */
    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        String schema = "public";//默认限制模式未public
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("select column_name from information_schema.columns where  table_name = ? and table_schema = ? ");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ps.setString(2, schema);
        ResultSet rs = ps.executeQuery();
        List<String> fields = new ArrayList();
        while(rs.next()){
            fields.add(rs.getString("column_name"));
        }
        ps.close();
        return fields;
    }

    /**
     * Same page query with no sorting; passes null sort field and type to the full overload.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField,List<TableColumn> Fields) throws SQLException {

        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField,Fields,null,null);
    }
    /**
     * Returns one page of a table's rows as a map: count holds the total number of matching rows,
     * columns the field names with the geometry column replaced by geom, and data a list of row
     * maps. An optional keyword filter matches text across the searchable columns, and an optional
     * WKT filter keeps rows whose geometry box overlaps it. Both queries are built from one SQL
     * string, first as a count(*) query and then as the paged select.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex ,Integer rows, String keyWord, String wkt,String geomField,List<TableColumn> Fields,String sortField,String sortType) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String,Object> datas = new HashMap<>();
        List<String> allFields = new ArrayList();
        List<Map<String,Object>> dataslist = new ArrayList();
        List<String> searchFields = new ArrayList();

        try{
            // Only columns whose type name occurs in this string take part in keyword search.
            String searchType = "text,integer,character varying,numeric,smallint";
            for(TableColumn field:Fields){
                String type= field.getType();
                String name = field.getName();
                allFields.add(name);
                if(searchType.contains(type)){
                    // COALESCE keeps one null column from turning the whole concatenated search
                    // text null; text types use '' and integer, numeric and smallint use 0.
                    String notNullField = "COALESCE(" + quoteIdentifier(name) + " ,'')" ;
                    if("integer".equals(type) || "numeric".equals(type) || "smallint".equals(type)) notNullField = "COALESCE("+quoteIdentifier(name)+" ,0)" ;
                    searchFields.add(notNullField);
                }
            }
            // The geometry column leaves the plain list and is added last as ST_AsText(...) as
            // geom, so the page returns WKT text under the fixed label geom.
            List<String> fieldsList = allFields.stream().filter(dd -> !dd.equals(geomField)).map(dd -> quoteIdentifier(dd)).collect(Collectors.toList());
            fieldsList.add("ST_AsText(" + quoteIdentifier(geomField) + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");

            // Searchable columns are joined with a '-' separator behind a leading '' ||. For
            // columns a and b this gives '' || COALESCE("a" ,'')||'-'||COALESCE("b" ,0), and LIKE
            // matches the keyword anywhere in that row text. With no searchable column the
            // expression is just ''.
            String text = StringUtils.join(searchFields, "||'-'||");
            text = searchFields.isEmpty() ? "''" : "'' || "+text;
            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(quoteTableName(tableName));
            sql.append(" where 1=1 ");
            List<Object> paras = new ArrayList<>();
            if (keyWord != null&& !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                // The keyword is bound between % signs, so it matches as a substring.
                paras.add("%"+keyWord+"%");
            }
            if (wkt != null && !"".equals(wkt)) {
                sql.append(" and ");
                sql.append(quoteIdentifier(geomField));
                // The && operator tests whether the bounding boxes of the column value and the
                // bound WKT geometry overlap; it does not test exact intersection.
                sql.append(" && st_geomfromtext(?)");
                paras.add(wkt);
            }
            // The count query reuses the built SQL by swapping the select list text for count(*)
            // as num. It runs before ORDER BY and LIMIT are appended, so the count covers all
            // matching rows, and it binds the same keyword and WKT parameters.
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs= PreparedStatementUtils.executeQuery(ps,paras);

            // count stays -1 if the count query returns no row.
            long count = -1;
            while (rs.next()) {
                count = rs.getInt("num");
            }
            ps.close();

            // sortField is checked against the table's own column names before it is quoted into
            // ORDER BY. Any sortType other than DESC, compared after trimming and ignoring case,
            // sorts ascending.
            if(StringUtils.isNotBlank(sortField)){
                if(!allFields.contains(sortField)){
                    throw new BusinessException("排序字段" + sortField + "不存在");
                }
                String type = "DESC".equalsIgnoreCase(StringUtils.trim(sortType)) ? "DESC" : "ASC";
                sql.append(" ORDER BY ").append(quoteIdentifier(sortField)).append(" ").append(type);
            }

            // pageIndex is zero-based: rows 20 and pageIndex 2 bind limit 20 and offset 40, which
            // is the third page.
            paras.add(rows);
            paras.add(rows*pageIndex);
            sql.append(" limit ?");
            sql.append(" offset ?");
            ps = conn.prepareStatement(sql.toString());
            rs= PreparedStatementUtils.executeQuery(ps, paras);

            // fieldsNum is taken before the list changes. Removing the geometry name and appending
            // geom keeps the size, so each index reads a label the select produced.
            int fieldsNum = allFields.size();

            allFields.remove(geomField);
            allFields.add("geom");

            Map<String,Object> row = null;
            String  field = null;
            dataslist = new ArrayList();
            while (rs.next()) {
                row = new HashMap<>();
                for(int i=0;i<fieldsNum;i++){
                    field = allFields.get(i);
                    // Values are read by column label, so their position in the select list does
                    // not matter.
                    row.put(field,rs.getObject(field));
                }
                dataslist.add(row);
            }

            datas.put("count", count);
            datas.put("columns", allFields);
            datas.put("data", dataslist);
        }finally {
            if(ps != null) ps.close();
        }
        return datas;
    }

    /**
     * Pages through the tables listed in geometry_columns whose SRID is a key of
     * ProjSRIDType.ProjSRID and whose coordinate dimension is 2, matching the keyword against the
     * table name without regard to case. Rows are grouped by schema and table, so a table with
     * several geometry columns becomes one data set with comma-joined srids and geoms. Each result
     * also gets its index list, with one extra query per table, and its table comment. The total
     * comes from a second count query over the same grouped SQL.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows,  String keyWord) throws SQLException {

        if (StringUtils.isEmpty(keyWord)) {
            keyWord = "";
        }
        List<SpatialDataSet> results = new ArrayList<>();

        // The SRID keys are joined with commas straight into the IN list of the SQL text.
        String srid = StringUtils.join(ProjSRIDType.ProjSRID.keySet(), ",");//生成与地图支持的ProjSRID
        String baseSql =" SELECT f_table_name, f_table_schema, array_to_string(array_agg(srid), ',') as srids, array_to_string(array_agg(f_geometry_column), ',') as geoms ,(SELECT CAST ( obj_description ( C.oid, '"+prifix+"class' ) AS VARCHAR ) AS COMMENT FROM "+prifix+"class C LEFT JOIN "+prifix+"namespace n ON n.oid = C.relnamespace WHERE n.nspname = f_table_schema AND relname = f_table_name  ) AS comm FROM geometry_columns  WHERE srid in (" + srid+")  and UPPER(f_table_name) like ?  and coord_dimension = 2  group by f_table_name, f_table_schema ";
        String pageSql = baseSql + " order by f_table_name limit ? offset ? ";
        PreparedStatement ps = conn.prepareStatement(pageSql);
        // Both sides are upper-cased, so matching ignores case, and an empty keyword becomes %%
        // and matches every name.
        ResultSet rs = PreparedStatementUtils.executeQuery(ps,"%"+StringUtils.upperCase(keyWord)+"%", rows, rows*pageIndex);
        String [] srids = null;
        String [] geoms = null;
        while (rs.next()) {
            SpatialDataSet elment = new SpatialDataSet();
            elment.setName(rs.getString("f_table_schema") + "." + rs.getString("f_table_name"));
            elment.setIndexes(getIndexes(elment.getName()));
            srids = rs.getString("srids").split(",");
            geoms = rs.getString("geoms").split(",");
            List<GeomeryColumn> list = new ArrayList();
            // The split srids and geoms arrays are paired by position, and each pair becomes one
            // geometry column of the data set.
            for (int i = 0; i < srids.length; i++) {
                list.add(new GeomeryColumn(geoms[i], Integer.parseInt(srids[i]), null));
            }
            // A table-level SRID is set only when the table has exactly one geometry column.
            if(srids.length == 1)
                elment.setSrid(Integer.parseInt(srids[0]));
            elment.setGeomeryColumnList(list);
            elment.setComment(rs.getString("comm"));
            results.add(elment);
        }
        ps.close();
        // The count wraps the grouped query, so it counts tables, not geometry columns. Only the
        // keyword is bound, because limit and offset are not part of baseSql.
        String countSql = "select count(*) from ( "+ baseSql +" ) o";
        ps = conn.prepareStatement(countSql);
        rs = PreparedStatementUtils.executeQuery(ps,"%"+StringUtils.upperCase(keyWord)+"%");
        Long count = 0L;
        while (rs.next()) {
            count = rs.getLong("count");
        }
        ps.close();

        return new PageResult<>(count, results);
    }
    /**
     * Takes one page from getSpatialTable and adds to each table its column list and whether it is
     * a view. It uses one batched view query and one batched column query for all tables on the
     * page instead of separate queries per table.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        PageResult<SpatialDataSet> tablePages = getSpatialTable(pageIndex,rows, keyWord);
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<>();
        // The names are schema.table because getSpatialTable builds them that way, and
        // getSpatialColumns splits them at the dot.
        for(SpatialDataSet item: tables) tableNames.add(item.getName()); 
        Set<String> views = getViews(tableNames);
        Map<String,List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns = new ArrayList();
        if(tables != null && !tables.isEmpty()){
            for(int i = 0; i < tables.size() ; i ++){
                SpatialDataSet elment =  tables.get(i);
                columns = tablesColumns.get(elment.getName());
                // A table with no entry in the column map gets an empty list rather than null.
                elment.setColumnList(columns == null ? new ArrayList<>(): columns);
                elment.setIsView(views.contains(elment.getName()));
            }
        }
         return tablePages;
    }


    /**
     * Verifies that a table or view can serve spatial queries, and signals problems by throwing
     * rather than returning false. Views are handed to checkViewVid. Tables need a primary key, an
     * index led by that key column, and an index led by the geometry field. Returns true when no
     * check throws.
     */
    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        boolean isView = isView(tableName);
        //如果是视图，检测rowid
        if(isView){
            checkViewVid(tableName);
        }else{  //普通表检测主键、主键索引和空间索引
            // getPk takes the full name and splits it itself, so the split below is needed only
            // for the index checks.
            String pk = getPk(tableName);
            if(StringUtils.isEmpty(pk)) throw new BusinessException("表 " + tableName + " 缺少主键");
            String schema = "public";
            if(tableName.indexOf(".") != -1){
                String [] arr = tableName.split("\\.");
                schema = arr[0];
                tableName = arr[1] ;
            }
            checkPkIdx(schema,tableName,pk);
            checkSpatialIndex(schema,tableName,geometryField);
        }
        return true;
    }

    public void checkPkIdx(String schema,String tableName,String pkName) throws SQLException {
        if(!checkIdx(schema,tableName,pkName)){
            throw new RuntimeException("表"+schema+"."+tableName+" 字段 "+pkName+" 缺少主键索引, 请在数据库中创建主键索引以提升查询效率");
        }
    }

    /**
     * Any index whose leading column is the geometry field satisfies this check, and a missing
     * field fails it with the same message.
     */
    public void checkSpatialIndex(String schema, String tableName, String geometryField) throws SQLException {
        if(!checkIdx(schema,tableName,geometryField)){
            throw new RuntimeException("表"+schema+"."+tableName+" 空间字段 "+geometryField+" 不存在或缺少空间索引");
        }
    }

    /**
     * Resolves the table oid within the schema, then counts the indexes on that table whose first
     * key column, indkey[0], is the named attribute. Returns true when at least one exists and
     * throws RuntimeException when the table is not found.
     */
    public boolean checkIdx(String schema,String tableName,String field) throws SQLException {
        String classSql = "SELECT c.oid FROM "+prifix+"class c left join "+prifix+"namespace n on n.oid = c.relnamespace  WHERE c.relname = ? and n.nspname = ?";
        Integer oid = null;
        PreparedStatement  ps = conn.prepareStatement(classSql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps,tableName,schema);
        while (rs.next()) {
            oid = rs.getInt("oid");
        }
        ps.close();
        if(oid == null) throw new RuntimeException("表" + schema+"." +tableName + "不存在");

        // A field name that does not exist makes the attnum subquery null, so no index matches,
        // the count is 0 and the result is false.
        String sql = "SELECT count(*) as count FROM "+prifix+"index WHERE "+prifix+"index.indrelid = ? AND "+prifix+"index.indkey [ 0 ] = ( SELECT attnum FROM "+prifix+"attribute WHERE attrelid = ?  AND attname = ? )";
        ps = conn.prepareStatement(sql);
        rs = PreparedStatementUtils.executeQuery(ps,oid,oid,field);
        Integer count = null;
        while (rs.next()) {
            count = rs.getInt("count");
        }
        ps.close();
        if(1 > count){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * Loads column names and catalog type names, such as int4 or geometry, for many schema.table
     * names in one query. It groups them into lists keyed by schema.table and flags the column
     * that getPkByTables reports as primary key. Like getPkByTables, it matches on relname only.
     */
    private Map<String,List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException{
        
        Map<String,List<TableColumn>> results = new HashMap();
        if(tableNames == null || tableNames.isEmpty()) return null;
        
        List<String> names = new ArrayList<>();
        List<String> schemas = new ArrayList<>();
        tableNames.forEach(tableName -> {
            // Each input must be schema.table, since both parts are read from the split.
            String[] arr = tableName.split("\\.");
            schemas.add(arr[0]);
            names.add(arr[1]);
        });
        
        Map<String,String> pkTables = getPkByTables(names);
        
        StringBuffer tableNamesStr = new StringBuffer();
        for(String name: names) tableNamesStr.append(tableNamesStr.length() == 0 ? "?" : ",?");
        // attnum > 0 skips system columns, and attisdropped <> 't' skips dropped ones.
        String sqlColumn = "SELECT C.relname AS tablename, T.typname AS typename, N.nspname AS schema, A.attname" +
                " FROM "+prifix+"class AS C, "+prifix+"namespace AS N, "+prifix+"attribute AS A, "+prifix+"type AS T" +
                " WHERE A.attrelid = C.oid AND A.attnum > 0 " +
                " AND C.relnamespace = N.oid " +
                " AND A.attisdropped <> 't'" +
                " AND C.relname IN ("+tableNamesStr+")" +
                " AND T.oid = A.atttypid ";
        PreparedStatement ps = conn.prepareStatement(sqlColumn);
        for(int i = 0; i < names.size(); i ++){
            ps.setString(i + 1, names.get(i));
        }
        ResultSet rs = ps.executeQuery();
        String tableName = null, field = null, fieldType = null,schema = null;
        TableColumn data = null;
        List<TableColumn> columns = null;
        while (rs.next()){
            tableName = rs.getString("tablename");
            schema = rs.getString("schema");
            fieldType = rs.getString("typename");
            field = rs.getString("attname");
            
            // The list for a schema.table key is created the first time that table appears, so
            // same-named tables in different schemas stay apart.
            if( (columns = results.get(schema+"."+tableName)) == null){
                columns = new ArrayList();
                results.put(schema+"."+tableName, columns);
            }
            data = new TableColumn();
            data.setName(field);
            data.setType(fieldType);
            // A table with no primary key has no map entry; equals(null) is false, so none of its
            // columns is flagged.
            data.setIsPrimary(field.equals(pkTables.get(schema+"."+tableName)));
            columns.add(data);
        }
        ps.close();
        return results;
    }

    /**
     * Returns those given schema.table names that are views, using one query. Names that are not
     * found, including plain tables, are absent from the set. Null or empty input returns an empty
     * set without a query.
     */
    public Set<String> getViews(List<String> tableNames) throws SQLException{
        Set<String> result = new HashSet();
        if(tableNames == null || tableNames.isEmpty()) return result;
        StringBuffer placeholder = new StringBuffer();
        for(String tableName: tableNames) placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        // Each view is compared as schemaname||'.'||viewname, so the inputs must be written
        // exactly as schema.view.
        String sql = "select schemaname||'.'||viewname as viewname from "+prifix+"views where schemaname||'.'||viewname in ( "+placeholder+" ) ";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps,tableNames.toArray());
        while (rs.next()){
            result.add(rs.getString("viewname"));
        }
        ps.close();
        return result;

    }

    /**
     * Checks the views catalog for the schema and name; a bare name is looked up in public.
     */
    @Override
    public boolean isView(String viewName) throws SQLException {
        String schema = "public";
        if(viewName.indexOf(".") != -1){
            String [] arr = viewName.split("\\.");
            schema = arr[0];
            viewName = arr[1] ;
        }
        String sql = "select count(*) from "+prifix+"views where viewname = ? and schemaname = ?";
        PreparedStatement st = conn.prepareStatement(sql);
        st.setString(1, viewName);
        st.setString(2, schema);
        ResultSet rsTabele = st.executeQuery();
        Integer count = null;
        while (rsTabele.next()) {
            count = rsTabele.getInt("count");
        }
        st.close();
        // True only when exactly one view row matches.
        if(Integer.valueOf(1).equals(count)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reads the rows with f_first = 1 from tboutput_elemap in the given schema, or public when it
     * is empty. It groups them into node lists keyed by target layer qualified with that schema,
     * and each node holds the operation time and the shape as WKT.
     */
    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
        Map<String, List<UpdateNodeBean>> updateMap = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        schema = StringUtils.isEmpty(schema)?"public":schema;
        sql.append("select f_targetlayer,f_opertime,ST_ASTEXT(shape) as wkt from "+quoteIdentifier(schema)+".\"tboutput_elemap\" where f_first = 1");
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            UpdateNodeBean node = new UpdateNodeBean();
            String tableName = schema + "." +rs.getString("f_targetlayer");
            node.setTargetLayer(tableName);
            node.setOperationTime(rs.getTimestamp("f_opertime"));
            node.setWkt(rs.getString("wkt"));
            // The first node for a layer creates its list, and put runs for every node, so later
            // nodes land in the same list.
            List<UpdateNodeBean> targetLayerUpdateList = updateMap.get(tableName);
            if (targetLayerUpdateList == null) {
                targetLayerUpdateList = new ArrayList<>();
            }
            targetLayerUpdateList.add(node);
            updateMap.put(tableName, targetLayerUpdateList);
        }
        ps.close();
        return updateMap;
    }

    /**
     * Returns null for every table.
     */
    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so my"col becomes "my""col".
     * Quoting also makes the name case-sensitive, so it must match the stored case.
     */
    private String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Splits at the first dot only, so x.y.z becomes "x"."y.z". A name without a dot stays
     * unqualified and is resolved through the search path, not forced into public.
     */
    private String quoteTableName(String tableName) {
        int dot = tableName.indexOf(".");
        if(dot == -1){
            return quoteIdentifier(tableName);
        }
        return quoteIdentifier(tableName.substring(0, dot)) + "." + quoteIdentifier(tableName.substring(dot + 1));
    }

    /**
     * Lists index names and their CREATE INDEX definitions from pg_indexes for the schema and
     * table. This query uses the pg_ name directly, whatever the version prefix is.
     */
    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        String schema = "public";
        if(tableName.indexOf(".") != -1){
            String [] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1] ;
        }
        PreparedStatement stmt = conn.prepareStatement("SELECT indexname, indexdef FROM pg_indexes where schemaname = ? and tablename = ?;");
        stmt.setString(1, schema);
        stmt.setString(2, tableName);
        ResultSet rs = stmt.executeQuery();
        List<Index> indexList = new ArrayList();
        while(rs.next()){
            Index index = new Index();
            index.setName(rs.getString("indexname"));
            index.setDef(rs.getString("indexdef"));
            indexList.add(index);
        }
        stmt.close();
        return indexList;
    }
}
