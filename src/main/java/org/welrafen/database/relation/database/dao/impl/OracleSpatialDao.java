/*
 * Reads and checks spatial tables stored in Oracle as SDO_GEOMETRY columns, using the data
 * dictionary views and SDO_UTIL and SDO_TUNE functions through the connection inherited from the
 * parent DAO. Geometry detection starts in getGeometryInfo, which finds the column and then
 * samples one non-null row for its gtype and SRID. The list methods page through rows with nested
 * ROWNUM queries and return geometries as WKT text read from CLOBs. getSpatialTable feeds
 * getSpatialTableWithColumns, which adds column metadata per table. checkSpatial runs the
 * registration checks in a fixed order: view, primary key, spatial index, then dimensions.
 */
package org.welrafen.database.relation.database.dao.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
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

/**
 * oracle空间库，空间字段类型为SDO_GEOMETRY
 */
public class OracleSpatialDao extends RelationSpatialDao {

    /**
     * Data source kind reported by getType.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.oracle;

    Logger logger = LoggerFactory.getLogger(OracleSpatialDao.class);

    public OracleSpatialDao(Connection conn) {
        super(conn);
    }

    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        String sql = "";
        if (StringUtils.isEmpty(geometryField)) {
            sql = "select column_name from user_tab_cols where TABLE_NAME = ? and DATA_TYPE = 'SDO_GEOMETRY'";
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName});
            int geoNum = 0;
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
     * 从一条非空记录中读取空间类型和srid
     */
    private GeometryInfo getGeometryInfoByRow(String tableName, String geometryField) throws SQLException {
        GeometryInfo info = null;
        // The column and table names are concatenated into the SQL, since identifiers cannot be
        // bound; ROWNUM = 1 limits the read to the first non-null geometry, so type and SRID come
        // from one sample row.
        String typeSql = "SELECT t." + geometryField + ".SDO_GTYPE as type, t." + geometryField + ".SDO_SRID as srid from " + tableName + " t where " + geometryField + " is not null and rownum = 1";
        String geometryType = null;
        Integer srid = null;
        try (PreparedStatement nps = conn.prepareStatement(typeSql);
             ResultSet nrs = nps.executeQuery()) {
            // If the table has no non-null geometry the loop never runs and null is returned.
            while (nrs.next()) {
                info = new GeometryInfo();
                int gtype = nrs.getInt("type");
                // getInt gives 0 when SDO_SRID is SQL NULL.
                srid = nrs.getInt("srid");
                geometryType = getGeometryTypeStrByGType(gtype);
                // Codes outside the mapping below, such as three-dimensional ones, make the lookup
                // return null and are rejected here.
                if (StringUtils.isEmpty(geometryType)) {
                    throw new BusinessException("仅支持二维的空间类型，当前类型编码" + gtype);
                }
                // The mapped strings must match GeometryType constant names exactly, or valueOf
                // throws.
                info.setType(GeometryType.valueOf(geometryType));
                info.setSrid(srid);
            }
        }
        return info;
    }

    /**
     * Maps an SDO_GTYPE code to a geometry type name; only the listed codes with a leading 2 are
     * known, so 2003 gives POLYGON while any other value, including 2004, gives null.
     */
    private String getGeometryTypeStrByGType(int gType) {
        switch (gType) {
            case 2001:
                return "POINT";
            case 2002:
                return "LINESTRING";
            case 2003:
                return "POLYGON";
            case 2005:
                return "MULTIPOINT";
            case 2006:
                return "MULTILINESTRING";
            case 2007:
                return "MULTIPOLYGON";
            default:
                return null;
        }
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        return null;
    }

    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        // Computes a WKT extent in up to two ways. The first query binds the table and column
        // names into SDO_TUNE.EXTENT_OF; if preparing or running it throws anything, that
        // statement is closed and the WKT of the first row's geometry is used instead. Only these
        // two steps are inside the try, so failures in the fallback or when reading results
        // propagate to the caller.
        String sql = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            sql = "SELECT SDO_UTIL.TO_WKTGEOMETRY(SDO_TUNE.EXTENT_OF(?, ?)) as wkt  FROM DUAL ";
            ps = conn.prepareStatement(sql);
            ps.setString(1, tableName);
            ps.setString(2, field);
            rs = ps.executeQuery();
        } catch (Exception ex) {
            if (ps != null) {
                ps.close();
            }
            sql = "SELECT MDSYS.SDO_UTIL.TO_WKTGEOMETRY(" + field + ") as wkt from " + tableName + " where ROWNUM=1";
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
        }

        String wkt = null;
        while (rs.next()) {
            wkt = rs.getString("wkt");
        }
        // When neither query yields a value, a fixed polygon literal is returned so callers always
        // get a non-null string.
        if (wkt == null) {
            wkt = "POLYGON((97.5272782897613 21.1423123704196,97.5272782897613 29.225285980064,106.196957920072 29.225285980064,106.196957920072 21.1423123704196,97.5272782897613 21.1423123704196))";
        }
        ps.close();
        return wkt;
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn,
                                       Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException {
        // Delegates to the sorting overload with no sort field and no sort type, so rows come back
        // in database order.
        return this.list(tableName,conn, pageIndex, rows, keyWord, wkt, geomField, Fields,null,null);
    }


    /**
     * @param tableName
     * @param pageIndex
     * @param rows
     * @param keyWord
     * @param wkt
     * @param geomField
     * @param Fields
     * @return 重载父类方法，分页查询所有字段的值
     * @throws SQLException
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn,   Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields,String sortField,String sortType) throws SQLException {
        // Builds one SQL statement and runs it twice: first rewritten as a count query, then
        // wrapped for ROWNUM paging. CLOB and BLOB columns are left out of the select list, and
        // the geometry column is replaced by its WKT under the alias geom. The result map holds
        // count, the returned column names and the row maps.
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Object> datas = new HashMap<String, Object>();
        //所有字段名称，用来决定返回字段个数
        List<String> allFields = new ArrayList<String>();
        //所有数据
        List<Map<String, Object>> dataslist = new ArrayList<Map<String, Object>>();
        //用来查询的字段
        List<String> searchFields = new ArrayList<String>();
        try {
            // Type names are matched by substring against this list, so a column type of CHAR or
            // NUMBER counts as searchable.
            String searchType = "VARCHAR2,NUMBER,LONG,NVARCHAR2,CHAR,NCHAR";
            for (TableColumn field : Fields) {
                String type = field.getType();
                String name = field.getName();
                if ("CLOB".equals(type) || "BLOB".equals(type)) {
                    continue;
                }
                allFields.add(name);
                if (searchType.contains(type)) {
                    // COALESCE keeps a null column from making the whole concatenated search text
                    // null, which would stop the LIKE from matching any row.
                    String notNullField = "COALESCE(" + name + " ,'')";
                    if ("integer".equals(type) || "numeric".equals(type)) {
                        notNullField = "COALESCE(" + name + " ,0)";
                    }
                    searchFields.add(notNullField);
                }
            }
            List<String> fieldsList = allFields.stream().collect(Collectors.toList());
            // The geometry column is taken out of the plain list and appended again as WKT, so it
            // is always the last selected expression.
            fieldsList.remove(geomField);
            fieldsList.add("MDSYS.SDO_UTIL.TO_WKTGEOMETRY(" + geomField + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");
            String text = StringUtils.join(searchFields, "||'-'||");
            // The leading '' keeps the expression valid when there are no searchable columns. For
            // example, columns A and B give '' || COALESCE(A ,'')||'-'||COALESCE(B ,'').
            text = searchFields.isEmpty() ? "''" : "'' || " + text;
            StringBuffer sql = new StringBuffer();

            sql.append("select ");
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(tableName);
            sql.append(" where 1=1");
            List<Object> paras = new ArrayList<Object>();
            if (keyWord != null && !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                paras.add("%" + keyWord + "%");
            }
            //空间过滤，查询范围取表登记的srid
            if (wkt != null && !"".equals(wkt)) {
                // The query geometry is built from the bound WKT, with its SRID looked up from the
                // table's entry in USER_SDO_GEOM_METADATA.
                sql.append(" and SDO_FILTER(").append(geomField).append(", SDO_GEOMETRY(?, (SELECT SRID FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?))) = 'TRUE'");
                paras.add(wkt);
                paras.add(tableName);
                paras.add(geomField);
            }
            //符合条件的总个数
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            long count = -1;
            while (rs.next()) {
                count = rs.getInt("num");
            }
            ps.close();
            // pageIndex is zero-based: pageIndex 2 with rows 10 binds ROWNUM <= 30 and rowno > 20,
            // which returns rows 21 to 30. These two values must be added after the count query
            // has run, because it uses the other parameters only.
            paras.add((pageIndex + 1) * rows);
            paras.add(pageIndex * rows);
            //查询每页的数据
            if (StringUtils.isNotBlank(sortField)) {
                String orderField = null;
                // The sort field must match a selected column name, ignoring case; the column's
                // own name is then placed in ORDER BY, so the raw request text never reaches the
                // SQL.
                for (String name : allFields) {
                    if (name != null && name.equalsIgnoreCase(sortField.trim())) {
                        orderField = name;
                        break;
                    }
                }
                if (orderField == null) {
                    throw new BusinessException("排序字段" + sortField + "不存在");
                }
                String type = "DESC".equalsIgnoreCase(StringUtils.trim(sortType)) ? "DESC" : "ASC";
                sql.append(" ORDER BY ").append(orderField).append(" ").append(type);
            }
            //排序之后再加rownum分页
            sql.insert(0,"select * from (select t.*, ROWNUM AS rowno from (");
            sql.append(") t where ROWNUM <= ?) where rowno > ?");
            ps = conn.prepareStatement(sql.toString());
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // fieldsNum is taken before the geometry name is swapped for geom. When geomField was
            // among the columns the size stays the same and geom ends up last. For example, ID,
            // NAME, SHAPE becomes ID, NAME, geom.
            int fieldsNum = allFields.size();
            allFields.remove(geomField);
            allFields.add("geom");
            Map<String, Object> row = null;
            String field = null;
            dataslist = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                row = new HashMap<String, Object>();
                for (int i = 0; i < fieldsNum; i++) {
                    field = allFields.get(i);
                    Object v = rs.getObject(field);
                    // The WKT comes back as a CLOB and is turned into a string; other CLOB or BLOB
                    // values are left out of the row map.
                    if ("geom".equals(field)) {
                        Clob clob = rs.getClob(field);
                        String value = clobToString(clob);
                        row.put(field, value);
                    } else {
                        if (v instanceof Clob || v instanceof Blob) {

                        } else {
                            row.put(field, v);
                        }
                    }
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
     * Reads the CLOB line by line and joins the lines with no separator, so line breaks are not
     * kept. A null CLOB gives an empty string, and read errors are printed while the text read so
     * far is discarded, leaving an empty string as well.
     */
    public String clobToString(Clob clob) {
        String reString = "";
        if (clob == null) {
            return reString;
        }
        Reader is = null;
        BufferedReader br = null;
        try {
            // 得到流
            is = clob.getCharacterStream();
            br = new BufferedReader(is);
            String s = br.readLine();
            StringBuffer sb = new StringBuffer();
            while (s != null) {// 执行循环将字符串全部取出付值给StringBuffer由StringBuffer转成STRING
                sb.append(s);
                s = br.readLine();
            }
            reString = sb.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return reString;
    }


    @Override
    public Boolean exists(String tableName) throws SQLException {
        // Looks in both user views and user tables, so a view name also counts as existing. The
        // name must match the dictionary text exactly, which for unquoted Oracle identifiers is
        // upper case.
        String sql = "SELECT 1 as exist from (SELECT VIEW_NAME AS table_name FROM user_views UNION SELECT table_name FROM user_tables) where table_name = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName});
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
        StringBuffer columnSql = new StringBuffer();
        // Only the first row is read, so for a composite key the query returns a single column,
        // whichever comes back first.
        columnSql.append("select a.column_name from user_cons_columns a, user_constraints b where a.constraint_name = b.constraint_name and b.constraint_type = 'P' and a.table_name = ?");
        PreparedStatement ps = conn.prepareStatement(columnSql.toString());
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        String pk = null;
        if (rs.next()) {
            pk = rs.getString("column_name");
        }
        ps.close();
        return pk;
    }

    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        // Hidden and virtual columns are excluded, so internal columns Oracle creates are not
        // listed.
        String sql = "select column_name,data_type from user_tab_cols where TABLE_NAME = ? and HIDDEN_COLUMN = 'NO' and VIRTUAL_COLUMN = 'NO'";

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        List<TableColumn> fields = new ArrayList<TableColumn>();
        while (rs.next()) {
            TableColumn field = new TableColumn();
            field.setName(rs.getString("column_name"));
            field.setType(rs.getString("data_type"));
            fields.add(field);
        }
        ps.close();
        return fields;
    }

    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        // Returns the same columns as getFields; no comments are loaded here.
        return getFields(tableName);
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        String sql = "select column_name from user_tab_cols where TABLE_NAME = ? and HIDDEN_COLUMN = 'NO' and VIRTUAL_COLUMN = 'NO'";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        List<String> fields = new ArrayList<String>();
        while (rs.next()) {
            fields.add(rs.getString("column_name"));
        }
        ps.close();
        return fields;
    }

    @Override
    public boolean isView(String viewName) throws SQLException {
        // Returns true only when exactly one view has this name.
        String sql = "SELECT count(1) as count from USER_VIEWS where VIEW_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, viewName);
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


    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        // An empty keyword becomes %%, which matches every table name; otherwise the keyword is
        // wrapped in % and upper-cased to compare against UPPER(TABLE_NAME).
        if (StringUtils.isEmpty(keyWord)) {
            keyWord = "%%";
        } else {
            keyWord = "%" + keyWord + "%";
        }
        String username = conn.getMetaData().getUserName();
        List<SpatialDataSet> results = new ArrayList<SpatialDataSet>();
        // Only tables whose registered SRID is a key of ProjSRIDType.ProjSRID are listed; the keys
        // are joined straight into the IN list.
        String srid = StringUtils.join(ProjSRIDType.ProjSRID.keySet(), ",");
        // The owner is compared with both the connection user name and its lower-case form. rownum
        // is selected as rn so the outer query can filter on it.
        String baseSql = "select rownum as rn, usgm.TABLE_NAME, usgm.COLUMN_NAME,usgm.SRID from MDSYS.USER_SDO_GEOM_METADATA usgm left join ALL_TABLES usi ON usgm.TABLE_NAME = usi.TABLE_NAME where ( usi.OWNER = ? or usi.OWNER = ? ) and usgm.SRID in (" + srid + ") and UPPER(usgm.TABLE_NAME) like ? ";

        //分页
        String pageSql = "select * from ( " + baseSql + " and rownum <= ? ) o where o.rn > ?";

        PreparedStatement ps = conn.prepareStatement(pageSql);
        // Parameter order follows the placeholders: owner, lower-case owner, keyword, upper bound
        // and lower bound. With pageIndex 0 and rows 20 the bounds are 20 and 0.
        Object[] paras = new Object[]{username, username.toLowerCase(), StringUtils.upperCase(keyWord), (pageIndex + 1) * rows, pageIndex * rows};
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, paras);

        while (rs.next()) {
            SpatialDataSet elment = new SpatialDataSet();
            elment.setName(rs.getString("TABLE_NAME"));
            List<GeomeryColumn> list = new ArrayList<GeomeryColumn>();
            list.add(new GeomeryColumn(rs.getString("COLUMN_NAME"), rs.getInt("SRID"), null));
            elment.setGeomeryColumnList(list);
            elment.setSrid(rs.getInt("SRID"));
            results.add(elment);
        }
        ps.close();

        //获取所有空间表的数量
        String countSql = "select count(*) as count from ( " + baseSql + " ) o";
        ps = conn.prepareStatement(countSql);
        rs = PreparedStatementUtils.executeQuery(ps, new Object[]{username, username.toLowerCase(), StringUtils.upperCase(keyWord)});
        Long count = 0L;
        while (rs.next()) {
            count = rs.getLong("count");
        }
        ps.close();
        return new PageResult<SpatialDataSet>(count, results);
    }


    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        //获取注册的空间表
        PageResult<SpatialDataSet> tablePages = getSpatialTable(pageIndex, rows, keyWord);
        //获取相关空间表的字段
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<String>();
        for (SpatialDataSet item : tables) {
            tableNames.add(item.getName());
        }
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns;
        // getSpatialColumns returns null for an empty page, and the loop is skipped in that case.
        // Tables with no metadata rows get an empty list, not null.
        if (tables != null && !tables.isEmpty()) {
            for (int i = 0; i < tables.size(); i++) {
                SpatialDataSet elment = tables.get(i);
                columns = tablesColumns.get(elment.getName());
                elment.setColumnList(columns == null ? new ArrayList<TableColumn>() : columns);
            }
        }
        return tablePages;
    }

    /**
     * 返回多张空间表的字段数据及comment数据
     */
    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        // Returns null rather than an empty map when no names are given.
        if (tableNames == null || tableNames.isEmpty()) {
            return null;
        }
        Map<String, List<TableColumn>> results = new HashMap<String, List<TableColumn>>();
        // Builds one ? per table for the IN list; for three tables this gives ?,?,?.
        String params = StringUtils.repeat("?", ",", tableNames.size());
        //表字段信息
        String columnInfoSql = "SELECT  utc.table_name, utc.column_name, " +
                "utc.data_type|| '('||utc.data_length || ')'as dataType, " +
                " utc.data_type, utc.data_length, utc.data_precision, utc.data_Scale," +
                " utc.nullable, utc.data_default, ucc.comments  FROM user_tab_columns utc, user_col_comments ucc " +
                "WHERE utc.table_name = ucc.table_name AND utc.column_name = ucc.column_name ";
        //表主键信息
        String pkInfoSql = "SELECT cu.* FROM user_cons_columns cu, user_constraints au " +
                "WHERE cu.constraint_name = au.constraint_name AND au.constraint_type = 'P' ";

        // The left join to primary key columns leaves position null for columns that are not part
        // of the key, which sets isPrimary below.
        String sql = "SELECT tabInf.table_name, tabInf.column_name, tabInf.DATATYPE, tabInf.COMMENTS, tabInf.NULLABLE, PK.position as primary_key" +
                "  FROM  ( " + columnInfoSql + ") tabInf LEFT JOIN (" +
                "  " + pkInfoSql + ") pk ON tabInf.table_name = pk.table_name and tabInf.COLUMN_NAME = pk.COLUMN_NAME WHERE tabInf.table_name in (" + params + ") ";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, tableNames.toArray());
        List<TableColumn> columns = null;
        while (rs.next()) {
            TableColumn column = new TableColumn();
            column.setName(rs.getString("column_name"));
            column.setComment(rs.getString("COMMENTS"));
            column.setNotnull(rs.getString("NULLABLE"));
            column.setType(rs.getString("DATATYPE"));
            String isPrimary = rs.getString("primary_key");
            column.setIsPrimary(isPrimary == null ? false : true);
            String tN = rs.getString("table_name");
            // Rows are grouped by table name, and a list is created on the first column seen for
            // each table.
            if ((columns = results.get(tN)) == null) {
                columns = new ArrayList<TableColumn>();
                results.put(tN, columns);
            }
            columns.add(column);
        }
        ps.close();
        return results;
    }


    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        // The checks run in order, and the first failure throws: views are rejected, then tables
        // without a primary key, then a missing or unusable spatial index, then data that is not
        // two-dimensional.
        boolean isView = isView(tableName);
        if (isView) {
            throw new BusinessException("oracle数据源仅支持空间表注册，不能注册视图");
        }
        String pk = getPk(tableName);
        if (StringUtils.isEmpty(pk)) {
            throw new BusinessException("表" + tableName + "缺少主键，不能注册");
        }
        checkSpatialIndex(tableName, geometryField);
        checkDims(tableName, geometryField);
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
     * 通过查询shape字段名称，判断是否是sde数据
     *
     * @param tableName
     * @param shapeField
     * @throws SQLException
     */
    private void checkSdeGeometry(String tableName, String shapeField) throws SQLException {
        // Compares against lower(column_name), so shapeField must be given in lower case to match.
        // Finding exactly one such column rejects the table as SDE data.
        String sql = "SELECT count(*)  as count from USER_ST_GEOMETRY_COLUMNS where table_name = ? and lower(column_name) = ?";
        Integer count = null;
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, shapeField});
            while (rs.next()) {
                count = rs.getInt("count");
            }
        } catch (Throwable e) {
            //没有该表，不报错,连接oracle的时候，该表不存在，会报错，
            logger.warn("检查表" + tableName + "是否存在SDE空间字段" + shapeField + "失败", e);
            return;
        }
        if (Integer.valueOf(1).equals(count)) {
            throw new RuntimeException("不支持sde类型的空间数据");
        }
    }

    /**
     * 检查空间索引
     *
     * @param tableName
     * @throws SQLException
     */
    public void checkSpatialIndex(String tableName, String geometryField) throws SQLException {
        // Looks for any spatial index on the table, not one on the given column. If there are
        // several, the statuses of the last row read are checked.
        String sql = "select t.DOMIDX_STATUS,t.DOMIDX_OPSTATUS from user_indexes t where t.ITYP_NAME='SPATIAL_INDEX' and table_name = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName});
        String status = null;
        String opStatus = null;
        while (rs.next()) {
            status = rs.getString("DOMIDX_STATUS");
            opStatus = rs.getString("DOMIDX_OPSTATUS");
        }
        ps.close();
        // No rows means no spatial index; both the domain index status and its operation status
        // must be VALID for the check to pass.
        if (opStatus == null || status == null) {
            throw new RuntimeException("表" + tableName + "空间字段" + geometryField + "不存在或缺少空间索引");
        } else if (!"VALID".equals(status) || !"VALID".equals(opStatus)) {
            throw new RuntimeException("表." + tableName + "空间字段" + geometryField + "空间索引不可用");
        }
    }

    public void checkDims(String tableName, String geometryField) throws SQLException {
        // Get_Dims is called on the first non-null geometry only. A table with no non-null
        // geometry leaves dims null, which fails the check the same way as a non-2D value.
        String sql = "SELECT t." + geometryField + ".Get_Dims() as dims from " + tableName + " t where " + geometryField + " is not null and rownum = 1";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{});
        Integer dims = null;
        while (rs.next()) {
            dims = rs.getInt("dims");
        }
        ps.close();
        if (!Integer.valueOf(2).equals(dims)) {
            throw new RuntimeException("空间字段" + geometryField + "不是二维数据");
        }
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        return null;
    }

}
