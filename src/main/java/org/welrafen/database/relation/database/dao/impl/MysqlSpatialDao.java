/*
 * Serves MySQL table metadata and paged spatial row data over the inherited connection. Most
 * metadata lookups query information_schema, filtered to the connection's current catalog.
 * getGeometryInfo may first find the table's only geometry column, then reads the type and SRID of
 * one non-null row. list builds a single filtered SELECT, runs a count version of it, then adds
 * sort and paging. getSpatialTableWithColumns pages geometry tables, then loads their columns and
 * primary keys in one batch; checkSpatial chains isView, getPk and checkSpatialIndex.
 */
package org.welrafen.database.relation.database.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.welrafen.database.relation.database.bean.GeomeryColumn;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.dao.RelationSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.welrafen.database.relation.database.utils.PreparedStatementUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlSpatialDao extends RelationSpatialDao {

    /**
     * Value reported by getType.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.mysql;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public MysqlSpatialDao(Connection conn) {
        super(conn);
    }

    /**
     * With no field given, the field is found from the column types. More than one geometry column
     * raises BusinessException, and none returns null. A field that is given is used as passed,
     * and the result is also null when the table has no non-null value in that field.
     */
    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        //获取空间字段
        String schema = conn.getCatalog();
        //查找几何字段列表
        if (StringUtils.isEmpty(geometryField)) {
            String sql = "select column_name from information_schema.COLUMNS where TABLE_SCHEMA = ? and TABLE_NAME = ? and DATA_TYPE in ('geometry','point','linestring', 'polygon', 'multipoint', 'multilinestring', 'multipolygon')";
            PreparedStatement ps = conn.prepareStatement(sql);
            //查询
            ResultSet rs = PreparedStatementUtils.executeQuery(ps, schema, tableName);
            //遍历结果集，设置空间列名
            int geoNum = 0;
            // Counts the geometry columns. When there is exactly one, its name becomes the field.
            // When there are none, there is no geometry info and null is returned.
            while (rs.next()) {
                geoNum++;
                if (StringUtils.isNotEmpty(rs.getString("column_name"))) {
                    geometryField = rs.getString("column_name");
                }

            }
            ps.close();
            if (geoNum > 1) {
                throw new BusinessException("请明确指定空间字段");
            }
            if (geoNum == 0) {
                return null;
            }
        }

        GeometryInfo info = getGeometryInfoByRow(tableName, geometryField);
        if (info != null) {
            info.setGeometryFieldName(geometryField);
        }
        return info;
    }

    /**
     * 从行数据 第一行自动获取类型,
     *
     * @param tableName
     * @param geometryField
     * @return
     */
    private GeometryInfo getGeometryInfoByRow(String tableName, String geometryField) throws SQLException {
        GeometryInfo info = null;
        //检索某条有数据的记录
        String typeSql = "SELECT geometrytype(%s) as type, st_srid(%s) as srid from %s where %s is not null limit " + " 1 " + " offset 0";
        String geometryType = null;
        Integer srid = null;
        String quotedField = quoteIdentifier(geometryField);
        try (PreparedStatement nps = conn.prepareStatement(String.format(typeSql, quotedField, quotedField, quoteIdentifier(tableName), quotedField)); ResultSet nrs = nps.executeQuery()) {
            while (nrs.next()) {
                info = new GeometryInfo();
                geometryType = nrs.getString("type");
                srid = nrs.getInt("srid");
                info.setType(GeometryType.valueOf(geometryType.toUpperCase()));
                info.setSrid(srid);
            }
        }
        return info;
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
     * String.valueOf turns a null name into the text null.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        return null;
    }

    /**
     * Each row yields one envelope as WKT, and JTS merges them on the client side. NULL geometries
     * are skipped. A WKT that fails to parse is rethrown as SQLException naming that text. If no
     * envelope was merged, the result is null. Otherwise JTS builds the envelope geometry: rows
     * spanning (0,0)-(1,1) and (2,3)-(4,5) give POLYGON ((0 0, 0 5, 4 5, 4 0, 0 0)). A zero-width
     * extent comes out as a point or line instead.
     */
    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select ST_ASTEXT(ST_Envelope(" + quoteIdentifier(field) + ")) as wkt from " + quoteIdentifier(tableName));
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ResultSet rs = ps.executeQuery();
        String wkt = null;
        // There is no extent aggregate, so the envelopes of the rows are joined here.
        Envelope extent = new Envelope();
        WKTReader reader = new WKTReader();
        try {
            while (rs.next()) {
                wkt = rs.getString("wkt");
                if (wkt != null) {
                    extent.expandToInclude(reader.read(wkt).getEnvelopeInternal());
                }
            }
        } catch (ParseException e) {
            throw new SQLException("范围解析失败：" + wkt, e);
        } finally {
            ps.close();
        }
        return extent.isNull() ? null : new GeometryFactory().toGeometry(extent).toText();
    }


    /**
     * Same query as the full overload, with no ORDER BY.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException {
        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, Fields, null, null);
    }

    /**
     * 分页显示Mysql表的数据
     *
     * @param tableName 表名
     * @param conn      数据库链接
     * @param pageIndex 页数
     * @param rows      每页行数
     * @return 结果集
     * @throws SQLException 类型
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Object> datas = new HashMap<>();
        List<String> allFields = new ArrayList<>();
        List<Map<String, Object>> dataslist = new ArrayList<>();
        List<String> searchFields = new ArrayList<>();
        try {
            //允许的检索类型
            String searchType = "longtext,bigint,int,tinyint,varchar,decimal";
            for (TableColumn field : Fields) {
                String type = field.getType();
                String name = field.getName();
                allFields.add(name);
                //过滤指定类型的字段
                if (searchType.contains(type)) {
                    //加处理
                    String notNullField = "COALESCE(" + quoteIdentifier(name) + " ,'')";//字符型
                    if ("bigint".equals(type) || "decimal".equals(type) || "tinyint".equals(type)) {
                        notNullField = "COALESCE(" + quoteIdentifier(name) + " ,0)";//数字型
                    }
                    searchFields.add(notNullField);
                }
            }
            //去除geometry字段
            List<String> fieldsList = allFields.stream().map(dd -> {
                return quoteIdentifier(dd);
            }).collect(Collectors.toList());
            fieldsList.remove(quoteIdentifier(geomField));
            fieldsList.add("ST_AsText(" + quoteIdentifier(geomField) + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");
            //关键词检索的字段
            String text = StringUtils.join(searchFields, ",'-',");
            text = "CONCAT(''" + (searchFields.isEmpty() ? "" : "," + text) + ")";
            //利用like关键字
            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            //添加字段，分页
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(quoteIdentifier(tableName));
            // 1=1 lets each optional filter start with " and ".
            sql.append(" where 1=1");
            List<Object> paras = new ArrayList<>();
            // The keyword is wrapped in % for a contains match on the joined text.
            if (keyWord != null && !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                paras.add("%" + keyWord + "%");
            }
            // The wkt keeps the rows whose bounding rectangle meets its own, read in the column's SRID.
            if (wkt != null && !"".equals(wkt)) {
                sql.append(" and MBRIntersects(").append(quoteIdentifier(geomField)).append(", ST_GeomFromText(?, ST_SRID(").append(quoteIdentifier(geomField)).append(")))");
                paras.add(wkt);
            }

            // The count query is the same SQL with every occurrence of the select-list text
            // replaced by count(*). The filters and their parameters stay the same, so paras can
            // be reused before limit and offset are added.
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs = PreparedStatementUtils.executeQuery(ps, paras);

            // Stays -1 only if the count query returns no row.
            long count = -1;
            while (rs.next()) {
                count = rs.getInt("num");
            }
            // The count statement is closed here because ps is reassigned below. The finally block
            // closes only the page statement.
            ps.close();
            //排序
            if (StringUtils.isNotBlank(sortField)) {
                if (!allFields.contains(sortField) && !"geom".equals(sortField)) {
                    throw new BusinessException("排序字段不存在");
                }
                String type = "DESC".equalsIgnoreCase(StringUtils.trim(sortType)) ? "DESC" : "ASC";
                sql.append(" ORDER BY ").append(quoteIdentifier(sortField)).append(" ").append(type);
            }
            // Parameters must follow placeholder order: the like pattern and the wkt when present,
            // then limit, then offset. The offset is pageIndex * rows, so pages start at 0; for
            // example pageIndex 2 with rows 10 gives offset 20, which is rows 21 to 30.
            paras.add(rows);
            paras.add(pageIndex * rows);
            sql.append(" limit ?");
            sql.append(" offset ?");
            ps = conn.prepareStatement(sql.toString());
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // The size is taken before the rename, so the loop reads the same number of columns.
            // With the geometry column present, that includes geom as the last column.
            int fieldsNum = allFields.size();
            allFields.remove(geomField);
            allFields.add("geom");
            Map<String, Object> row = null;
            String field = null;
            dataslist = new ArrayList<>();
            while (rs.next()) {
                row = new HashMap<>();
                for (int i = 0; i < fieldsNum; i++) {
                    field = allFields.get(i);
                    // Values are read by column label, so geom comes back as WKT text.
                    row.put(field, rs.getObject(field));
                }
                dataslist.add(row);
            }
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

    /**
     * True once any row reports 1, meaning a table or view with this name exists in the current
     * catalog.
     */
    @Override
    public Boolean exists(String tableName) throws SQLException {

        String schema = conn.getCatalog();
        String sql = "select 1 as exist from information_schema.tables  where table_schema = ? and table_name = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        //查询
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, schema, tableName);
        Boolean exist = false;
        while (rs.next()) {
            int tag = rs.getInt("exist");
            if (tag == 1) {
                exist = true;
            }
        }
        ps.close();
        return exist;
    }


    /**
     * Returns only the first column of the PRIMARY constraint that the query returns. The result
     * is null when the table has no primary key.
     */
    @Override
    public String getPk(String tableName) throws SQLException {
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("SELECT column_name FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE table_schema = ? AND table_name = ? AND constraint_name='PRIMARY'");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, conn.getCatalog());
        ps.setString(2, tableName);
        ResultSet rs = ps.executeQuery();
        String pk = null;
        if (rs.next()) {
            pk = rs.getString("column_name");
        }
        ps.close();
        return pk;
    }

    /**
     * Builds one placeholder per table, so three names give "?,?,?" after the schema parameter. A
     * null or empty list returns an empty map without running a query. For composite keys a later
     * row overwrites an earlier one, so one column per table is kept.
     */
    public Map<String, String> getPkByTables(List<String> tables) throws SQLException {
        Map<String, String> pks = new HashMap<>();
        if (tables == null || tables.isEmpty()) {
            return pks;
        }
        String placeholders = StringUtils.repeat("?", ",", tables.size());
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("SELECT table_name, column_name FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE table_schema = ? AND table_name in (" + placeholders + ") AND constraint_name='PRIMARY'");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        List<Object> params = new ArrayList<>();
        params.add(conn.getCatalog());
        params.addAll(tables);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, params);
        while (rs.next()) {
            pks.put(rs.getString("table_name"), rs.getString("column_name"));
        }
        ps.close();
        return pks;
    }

    /**
     * Each column carries only its name and information_schema data_type. list later uses these
     * type names to choose searchable fields.
     */
    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        String schema = conn.getCatalog();
        String sql = "select column_name,data_type from information_schema.COLUMNS where TABLE_SCHEMA = ? and TABLE_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schema);
        ps.setString(2, tableName);
        ResultSet rs = ps.executeQuery();
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList<>();
        while (rs.next()) {
            field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            fields.add(field);
        }
        ps.close();
        return fields;
    }

    /**
     * Columns here carry the same name and type only.
     */
    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        return getFields(tableName);
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        String schema = conn.getCatalog();
        String sql = "select column_name from information_schema.COLUMNS where TABLE_SCHEMA = ? and TABLE_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schema);
        ps.setString(2, tableName);
        ResultSet rs = ps.executeQuery();
        List<String> fields = new ArrayList<>();
        while (rs.next()) {
            fields.add(rs.getString("column_name"));
        }
        ps.close();
        return fields;
    }

    /**
     * True only when exactly one view row matches the name in the current catalog.
     */
    @Override
    public boolean isView(String viewName) throws SQLException {
        String schema = conn.getCatalog();
        String sql = "SELECT count(1) as count from information_schema.VIEWS where TABLE_SCHEMA = ? and TABLE_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schema);
        ps.setString(2, viewName);
        ResultSet rs = ps.executeQuery();
        Integer count = null;
        while (rs.next()) {
            count = rs.getInt("count");
        }
        ps.close();
        if (Integer.valueOf(1).equals(count)) {
            return true;
        }
        return false;
    }

    /**
     * An empty keyword becomes "", so the pattern is %% and matches every table. Both sides are
     * upper-cased, so the match ignores case.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        if (StringUtils.isEmpty(keyWord)) {
            keyWord = "";
        }
        List<SpatialDataSet> results = new ArrayList<>();
        String schema = conn.getCatalog();
        // Groups geometry-typed columns by table. group_concat yields a comma list of that table's
        // geometry column names.
        String baseSql = "select table_name, group_concat(column_name) as names from information_schema.COLUMNS where TABLE_SCHEMA = ? and DATA_TYPE in ('geometry','point','linestring', 'polygon', 'multipoint', 'multilinestring', 'multipolygon') and UPPER(table_name) like ? group by table_name ";
        //每页的数据
        String pageSql = baseSql + "order by table_name limit ?,? ";
        PreparedStatement ps = conn.prepareStatement(pageSql);
        // MySQL limit ?,? takes the offset first, then the row count. pageIndex 1 with rows 20
        // gives limit 20,20, which is the second page.
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, schema, "%" + StringUtils.upperCase(keyWord) + "%", pageIndex * rows, rows);
        while (rs.next()) {
            SpatialDataSet dataSet = new SpatialDataSet();
            dataSet.setName(rs.getString("table_name"));
            List<GeomeryColumn> list = new ArrayList<>();
            for (String geomName : rs.getString("names").split(",")) {
                // Each name from the comma list becomes its own GeomeryColumn.
                list.add(new GeomeryColumn(geomName, 0, null));
            }
            dataSet.setGeomeryColumnList(list);
            results.add(dataSet);
        }
        ps.close();
        //总条数
        String countSql = "select count(*) as count from ( " + baseSql + " ) o";
        ps = conn.prepareStatement(countSql);
        rs = PreparedStatementUtils.executeQuery(ps, schema, "%" + StringUtils.upperCase(keyWord) + "%");
        Long count = 0L;
        while (rs.next()) {
            count = rs.getLong("count");
        }
        ps.close();
        return new PageResult<>(count, results);
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        PageResult<SpatialDataSet> tablePages = getSpatialTable(pageIndex, rows, keyWord);
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<>();
        for (SpatialDataSet item : tables) {
            tableNames.add(item.getName());
        }
        // getSpatialColumns returns null for an empty name list. In that case tables is empty and
        // the loop below never reads the map.
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns = new ArrayList<>();
        if (tables != null && !tables.isEmpty()) {
            for (int i = 0; i < tables.size(); i++) {
                SpatialDataSet elment = tables.get(i);
                columns = tablesColumns.get(elment.getName());
                // A table absent from the map gets an empty list rather than null.
                elment.setColumnList(columns == null ? new ArrayList<>() : columns);
            }
        }
        return tablePages;
    }

    /**
     * Loads all columns of the given tables in one query. A column is flagged primary when its
     * name equals the key from getPkByTables. Null or empty input returns null, and data types are
     * not set.
     */
    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        Map<String, List<TableColumn>> result = new HashMap<>();
        if (tableNames != null && !tableNames.isEmpty()) {
            Map<String, String> pks = getPkByTables(tableNames);
            String placeholders = StringUtils.repeat("?", ",", tableNames.size());
            String schema = conn.getCatalog();
            String sql = "select table_name, column_name from information_schema.COLUMNS where " + "TABLE_SCHEMA = ? and table_name in (" + placeholders + ")";
            PreparedStatement ps = conn.prepareStatement(sql);
            List<Object> params = new ArrayList<>();
            params.add(schema);
            params.addAll(tableNames);
            ResultSet rs = PreparedStatementUtils.executeQuery(ps, params.toArray());
            String tableName = null;
            TableColumn data = null;
            List<TableColumn> columns = new ArrayList<>();
            while (rs.next()) {
                tableName = rs.getString("table_name");
                // Looks up or creates the table's list, so rows of one table append to the same
                // list in result.
                if ((columns = result.get(tableName)) == null) {
                    columns = new ArrayList<>();
                    result.put(tableName, columns);
                }
                data = new TableColumn();
                data.setName(rs.getString("column_name"));
                data.setIsPrimary(data.getName().equals(pks.get(tableName)));
                columns.add(data);
            }
        } else {
            return null;
        }
        return result;
    }


    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        // A view goes to checkViewVid. A table must have a primary key, and its geometry column
        // must appear in at least one index. Failures throw, so the method only ever returns true.
        boolean isView = isView(tableName);
        if (isView) {
            checkViewVid(tableName);
        } else {
            String pk = getPk(tableName);
            if (StringUtils.isEmpty(pk)) {
                throw new BusinessException("表 " + tableName + " 缺少主键");
            }
            checkSpatialIndex(tableName, geometryField);
        }
        return true;
    }

    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
        return null;
    }

    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    /**
     * Counts information_schema.statistics entries for the column, so an index of any kind on it
     * passes. Zero entries raise a RuntimeException naming the schema, table and field.
     */
    private void checkSpatialIndex(String tableName, String geometryField) throws SQLException {
        String schema = conn.getCatalog();
        String sql = "SELECT count(*) as count FROM information_schema.statistics a where a.TABLE_SCHEMA = ? and a.TABLE_NAME = ? and a.COLUMN_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, schema, tableName, geometryField);
        Long count = 0L;
        while (rs.next()) {
            count = rs.getLong("count");
        }
        ps.close();
        if (count < 1) {
            throw new RuntimeException("表" + schema + "." + tableName + "空间字段" + geometryField + "不存在或缺少空间索引");
        }

    }

    /**
     * Returns the type field, which starts as mysql.
     */
    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        return null;
    }
}
