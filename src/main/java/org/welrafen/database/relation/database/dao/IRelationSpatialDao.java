/*
 * Contract every spatial DAO keeps, whether it works over JDBC, OGR files or an HBase store. It
 * covers metadata for tables and geometry columns, extents, paged catalogues and row listing.
 * Callers name a table and usually a geometry field, though the tests pass null for the field
 * where a DAO finds the single geometry column itself. Paging is zero-based: with page 1 and 2
 * rows, the call returns the third match.
 */
package org.welrafen.database.relation.database.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.datasource.DataSource;

/**
 * The spatial catalogue of one source, as every getDao() returns it.
 */
public interface IRelationSpatialDao {
    DataSource.DataSourceType getType();

    GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException;

    Integer getSrid(String tableName) throws SQLException;

    /**
     * Returns the extent as WKT polygon text, for example POLYGON ((110 30, 110 31, 111 31, 111
     * 30, 110 30)) for x 110 to 111 and y 30 to 31; RelationSpatialDao.getBBox parses it.
     */
    String getExtent(String tableName, String field) throws SQLException;

    Double[] getBBox(String tableName, String field) throws SQLException;

    Boolean exists(String tableName) throws SQLException;

    String getPk(String tableName) throws SQLException;

    List<TableColumn> getFields(String tableName) throws SQLException;

    List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException;

    List<String> getFieldNames(String tableName) throws SQLException;

    /**
     * The map's "count" entry is the total number of matches and its "data" entry is the page of
     * rows, each a map.
     */
    Map<String, Object> list(String tableName, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField) throws SQLException;

    Map<String, Object> list(String tableName, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, String sortField, String sortType) throws SQLException;

    /**
     * The WithColumns form also fills each SpatialDataSet's column list.
     */
    PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException;

    PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException;

    boolean checkSpatial(String tableName, String geometryField) throws SQLException;

    boolean isView(String viewName) throws SQLException;

    void isValidate() throws SQLException;

    Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException;

    String getSequenceNameForTable(String tableName) throws SQLException;

    List<Index> getIndexes(String tableName) throws SQLException;
}
