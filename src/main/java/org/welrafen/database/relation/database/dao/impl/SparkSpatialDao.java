/*
 * Returns fixed answers for a Spark source, and no method here uses the connection passed to the
 * constructor. Every table exists, has primary key "SPARKID" and a geometry column "SHAPE" of type
 * MULTIPOLYGON with srid 4490, and spans a whole-world extent. Field, listing, table-page and view
 * queries throw UnsupportedOperationException. getSrid, getIndexes, getUpdateNode and
 * getSequenceNameForTable return null.
 */
package org.welrafen.database.relation.database.dao.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.dao.RelationSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSpatialDao extends RelationSpatialDao {
  /**
   * getType reports the postgres source type for this DAO.
   */
  protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;

  Logger logger = LoggerFactory.getLogger(SparkSpatialDao.class);

  public SparkSpatialDao(Connection conn) {
    super(conn);
  }

  @Override
  public DataSource.DataSourceType getType() {
    return this.type;
  }

  @Override
  public List<Index> getIndexes(String tableName) throws SQLException {
    return null;
  }

  @Override
  public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
    GeometryInfo info = new GeometryInfo();
    // These values are the same for every tableName and geometryField.
    info.setGeometryFieldName("SHAPE");
    info.setSrid(4490);
    info.setType(GeometryType.MULTIPOLYGON);
    return info;
  }

  @Override
  public Integer getSrid(String tableName) throws SQLException {
    // Returns null, unlike the fixed srid that getGeometryInfo reports.
    return null;
  }

  @Override
  public String getExtent(String tableName, String field) throws SQLException {
    // The closed ring covers the same area as getBBox.
    String wkt = "POLYGON((-180 90, 180 90, 180 -90, -180 -90, -180 90))";
    return wkt;
  }

  @Override
  public Double[] getBBox(String tableName, String field) throws SQLException {
    // Order here is minX, minY, maxX, maxY, unlike the GetExtent order that OgrSpatialDao's
    // getBBox returns.
    return new Double[]{-180.0, -90.0, 180.0, 90.0};
  }

  @Override
  public Boolean exists(String tableName) throws SQLException {
    // Reports true for any name, including tables that do not exist.
    return true;
  }

  @Override
  public String getPk(String tableName) throws SQLException {
    // The same key name is returned for every table.
    return "SPARKID";
  }

  public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {
    // Throws for any input.
    throw new UnsupportedOperationException();
  }

  @Override
  public List<TableColumn> getFields(String tableName) throws SQLException {
    // All field queries throw, so column metadata is unavailable for this source.
    throw new UnsupportedOperationException();
  }

  @Override
  public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<String> getFieldNames(String tableName) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt,
                                     String geomField, List<TableColumn> Fields) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField,
                                     List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
    // Every table passes the spatial check.
    return true;
  }

  @Override
  public void isValidate() {

  }

  public void checkSpatialIndex(String tableName, String geometryField) throws SQLException {

  }

  private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
    // Throws for any input.
    throw new UnsupportedOperationException();
  }

  public Set<String> getViews(List<String> tableNames) throws SQLException {
    // Throws for any input.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isView(String viewName) throws SQLException {
    return false;
  }

  @Override
  public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
    // Returns null, whereas OgrSpatialDao throws for update nodes.
    return null;
  }

  @Override
  public String getSequenceNameForTable(String tableName) throws SQLException {
    return null;
  }
}
