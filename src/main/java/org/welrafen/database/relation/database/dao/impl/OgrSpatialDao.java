/*
 * Answers spatial DAO queries for layers read through the OGR data source taken from the
 * OgrConnectionImpl passed to the constructor. Every lookup fetches a Layer from the cached
 * org.gdal.ogr.DataSource by name or index. Its geometry column, geometry type code, spatial
 * reference, extent and field definitions become GeometryInfo, WKT, bounding boxes and TableColumn
 * lists. getSpatialTable pages over layers by name and builds each entry from getGeometryInfo;
 * getSpatialTableWithColumns then adds column lists from getSpatialColumns. Row listing and update
 * nodes throw UnsupportedOperationException.
 */
package org.welrafen.database.relation.database.dao.impl;

import com.northpool.resources.datasource.ogr.shell.read.IOgrReadShell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.welrafen.database.relation.database.bean.GeomeryColumn;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.connection.OgrConnectionImpl;
import org.welrafen.database.relation.database.dao.RelationSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgrSpatialDao extends RelationSpatialDao {
  protected DataSource.DataSourceType type = DataSource.DataSourceType.ogr;

  Logger logger = LoggerFactory.getLogger(OgrSpatialDao.class);
  /**
   * Shared by all instances; getExtent uses it to turn a layer envelope into a JTS geometry.
   */
  static GeometryFactory factory = new GeometryFactory();

  /**
   * Both are set once in the constructor, and every query reads its layers from ogrGdbDataSource.
   */
  IOgrReadShell gdalShell;
  org.gdal.ogr.DataSource ogrGdbDataSource;

  public OgrSpatialDao(Connection conn) {
    super(conn);
    // The cast below needs an OgrConnectionImpl, so any other Connection type is rejected with a
    // BusinessException before the fields are set.
    if(!(conn instanceof OgrConnectionImpl)) {
      throw new BusinessException("数据库连接类型不正确");
    }
    OgrConnectionImpl fgdbConn = (OgrConnectionImpl)conn;
    gdalShell = fgdbConn.getReadShell();
    ogrGdbDataSource = gdalShell.getDataSource();
  }

  @Override
  public DataSource.DataSourceType getType() {
    return this.type;
  }

  @Override
  public List<Index> getIndexes(String tableName) throws SQLException {
    // Returns null rather than an empty list, so callers must handle null.
    return null;
  }

  /**
   * 获取图层的几何信息：几何字段、投影号、几何类型
   * @param tableName 表名称
   * @param geometryField 几何字段名称
   */
  @Override
  public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
    // The geometryField argument is not used; the geometry column name always comes from the layer
    // itself.
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    String shapeField = layer.GetGeometryColumn();
    // An empty column name is replaced with the same placeholder that getSpatialColumns uses, so
    // both report one name.
    if(StringUtils.isEmpty(shapeField)) {
      // TODO: 判断此情况是否就代表非地理类型图层
      shapeField = "_ogr_geometry_";
    }
    // 仅二维图层支持注册
    int geomTypeCode = layer.GetGeomType();
    // Example: code 3 maps to dimension 2 and passes; code 3003 maps to 3 and throws here; codes
    // outside both ranges already throw inside ogrwkbGeometryType2Dimension.
    if(!ogrwkbGeometryType2Dimension(geomTypeCode).equals(2)) {
      throw new RuntimeException("当前数据不支持注册");
    }
    // Code 0 passes the dimension check but has no case in the type mapping, so it still throws
    // here.
    GeometryType geometryType = ogrwkbGeometryType2GeometryType(geomTypeCode);
    SpatialReference spatialReference = layer.GetSpatialRef();
    String sridStr = "";
    if(spatialReference != null) {
      // Reads the second value of the AUTHORITY node as the SRID code; a non-numeric value makes
      // parseInt below throw NumberFormatException.
      sridStr = spatialReference.GetAttrValue("AUTHORITY",1);
    }
    // Stays 0 when there is no spatial reference or no authority code.
    int srid = 0;
    if(StringUtils.isNotEmpty(sridStr)) {
      srid = Integer.parseInt(sridStr);
    }
    GeometryInfo info = new GeometryInfo();
    info.setGeometryFieldName(shapeField);
    info.setSrid(srid);
    info.setType(geometryType);
    return info;
  }

  /**
   * Codes 0–6 give dimension 2, codes 3000–3006 give 3, and any other code throws a
   * RuntimeException.
   */
  static Integer ogrwkbGeometryType2Dimension(int OGRwkbGeometryType) {
    switch (OGRwkbGeometryType){
      case 3000: case 3001: case 3002: case 3003: case 3004: case 3005: case 3006:
        return 3;
      case 0: case 1: case 2: case 3: case 4: case 5: case 6:
        return 2;
      default:
        throw new RuntimeException("找不到OGRwkbGeometryType:" + OGRwkbGeometryType + "与GEO_TYPE的映射关系");
    }
  }

  /**
   * For n from 1 to 6, codes n and 3000+n map to the same GeometryType; 0, 3000 and every other
   * code throw.
   */
  static GeometryType ogrwkbGeometryType2GeometryType(int OGRwkbGeometryType) {
    switch (OGRwkbGeometryType){
      case 3001: case 1: return GeometryType.POINT;
      case 3002: case 2: return GeometryType.LINESTRING;
      case 3003: case 3: return GeometryType.POLYGON;
      case 3004: case 4: return GeometryType.MULTIPOINT;
      case 3005: case 5: return GeometryType.MULTILINESTRING;
      case 3006: case 6: return GeometryType.MULTIPOLYGON;
      default: throw new RuntimeException("找不到OGRwkbGeometryType:" + OGRwkbGeometryType + "与GeometryType的映射关系");
    }
  }

  @Override
  public Integer getSrid(String tableName) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    // 0 when the layer has no spatial reference or no authority code, as in getGeometryInfo.
    SpatialReference spatialReference = layer.GetSpatialRef();
    String sridStr = spatialReference == null ? null : spatialReference.GetAttrValue("AUTHORITY", 1);
    return StringUtils.isEmpty(sridStr) ? 0 : Integer.valueOf(sridStr);
  }

  @Override
  public String getExtent(String tableName, String field) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    // GetExtent returns minX, maxX, minY, maxY, which matches the x1, x2, y1, y2 order of the
    // Envelope constructor; the field argument is ignored.
    double[] bbox = layer.GetExtent();
    Envelope envelope = new Envelope(bbox[0], bbox[1], bbox[2], bbox[3]);
    // toGeometry gives a polygon, or a point or line when the extent collapses in one or both
    // axes.
    Geometry geometry = factory.toGeometry(envelope);
    return geometry.toText();
  }

  @Override
  public Double[] getBBox(String tableName, String field) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    double[] bbox = layer.GetExtent();
    // Keeps the GetExtent order minX, maxX, minY, maxY rather than minX, minY, maxX, maxY.
    return new Double[]{bbox[0], bbox[1], bbox[2], bbox[3]};
  }

  @Override
  public Boolean exists(String tableName) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    // GetLayer returns null for an unknown name, and that null is the only test here.
    return layer != null;
  }

  @Override
  public String getPk(String tableName) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    // getSpatialColumns substitutes "FID" when this name is empty.
    return layer.GetFIDColumn();
  }

  @Override
  public List<TableColumn> getFields(String tableName) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    List<TableColumn> tableColumns = new ArrayList<>();
    // Only the layer definition's attribute fields are listed; unlike getSpatialColumns, no FID or
    // geometry entry is added.
    for (int i = 0; i < layer.GetLayerDefn().GetFieldCount(); i++) {
      FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
      TableColumn tableColumn = new TableColumn();
      tableColumn.setName(fieldDefn.GetName());
      tableColumn.setType(fieldDefn.GetFieldTypeName(fieldDefn.GetFieldType()));
      tableColumns.add(tableColumn);
    }
    return tableColumns;
  }

  @Override
  public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
    // Delegates to getFields, so no column comment text is set.
    return this.getFields(tableName);
  }

  @Override
  public List<String> getFieldNames(String tableName) throws SQLException {
    Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
    List<String> tableColumns = new ArrayList<>();
    for (int i = 0; i < layer.GetLayerDefn().GetFieldCount(); i++) {
      FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
      tableColumns.add(fieldDefn.GetName());
    }
    return tableColumns;
  }

  @Override
  protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt,
                                     String geomField, List<TableColumn> Fields) throws SQLException {
    // Both list overloads throw, so rows cannot be listed through this DAO.
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField,
                                     List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * pageIndex is zero-based and pages over the layers whose names match the keyword.
   */
  @Override
  public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
    // An empty keyword is found at index 0 of every name, so all layers match.
    if(StringUtils.isEmpty(keyWord)) {
      keyWord = "";
    }
    List<SpatialDataSet> results = new ArrayList<>();
    int count = this.ogrGdbDataSource.GetLayerCount();
    // Example: pageIndex 2, rows 10 and 25 matching layers give matches 20–24.
    int start = pageIndex * rows;
    // end is capped by the total layer count, not by the number of matching layers.
    int end = Math.min((pageIndex + 1) * rows, count);
    // The scan stops as soon as the matched count reaches end.
    for (int i = 0, matched = 0; i < count && matched < end; i++) {
      Layer layer = this.ogrGdbDataSource.GetLayer(i);
      // The post-increment compares the count before this match, so the first match has index 0,
      // and matches with an index below start are counted but not added.
      if(layer != null && StringUtils.indexOfIgnoreCase(layer.GetName(), keyWord) >= 0 && matched++ >= start) {
        SpatialDataSet element = new SpatialDataSet();
        String name = layer.GetName();
        try {
          GeometryInfo geometryInfo = this.getGeometryInfo(name, layer.GetGeometryColumn());
          element.setName(name);
          GeomeryColumn geomeryColumn = new GeomeryColumn(
            geometryInfo.getGeometryFieldName(),
            geometryInfo.getSrid(),
            geometryInfo.getType().toString()
          );
          element.setGeomeryColumnList(Collections.singletonList(geomeryColumn));
          results.add(element);
        } catch (Exception ex) {
          // A layer that fails getGeometryInfo still used a match slot, so a page can hold fewer
          // than rows entries.
          logger.warn("图层" + name + "不符合要求：" + ex.getMessage());
        }
      }
    }
    // With a keyword, the total is recounted over all layers. Without one, it stays the full layer
    // count, including layers that fail getGeometryInfo.
    if(StringUtils.isNotEmpty(keyWord)) {
      int newCount = 0;
      for (int i = 0; i < count; i++) {
        Layer layer = this.ogrGdbDataSource.GetLayer(i);
        if(StringUtils.indexOfIgnoreCase(layer.GetName(), keyWord) >= 0) {
          newCount++;
        }
      }
      count = newCount;
    }
    return new PageResult<SpatialDataSet>(Long.valueOf(count),results);
  }

  @Override
  public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
    // Mutates the SpatialDataSet entries of this page in place and returns the same PageResult.
    PageResult<SpatialDataSet> tablePages = this.getSpatialTable(pageIndex,rows,keyWord);
    List<SpatialDataSet> tables = tablePages.getData();
    List<String> tableNames = new ArrayList<>();
    for(SpatialDataSet item: tables) {
      tableNames.add(item.getName());
    }
    Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
    List<TableColumn> columns = new ArrayList<>();
    if(tables != null && !tables.isEmpty()) {
      for (int i = 0; i < tables.size(); i++) {
        SpatialDataSet element = tables.get(i);
        // Each entry from getSpatialTable carries exactly one geometry column, whose SRID is
        // copied here.
        element.getGeomeryColumnList().stream().findFirst().ifPresent(geomeryColumn -> element.setSrid(geomeryColumn.getSrid()));
        columns = tablesColumns.get(element.getName());
        // A name missing from the map gets an empty column list.
        element.setColumnList(columns == null ? new ArrayList<>() : columns);
        element.setIsView(false);
      }
    }
    return tablePages;
  }

  @Override
  public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
    // Every table passes, and checkSpatialIndex below does nothing.
    return true;
  }

  public void checkSpatialIndex(String tableName, String geometryField) throws SQLException {

  }

  /**
   * For each layer the list holds its attribute fields, then an FID entry, then a geometry entry,
   * keyed by the requested name.
   */
  private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
    Map<String, List<TableColumn>> tablesColumns = new HashMap<>();
    for(String tableName: tableNames) {
      Layer layer = this.ogrGdbDataSource.GetLayer(tableName);
      int fieldCount = layer.GetLayerDefn().GetFieldCount();
      List<TableColumn> columns = new ArrayList<>();
      for (int i = 0; i < fieldCount; i++) {
        FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
        TableColumn data = new TableColumn();
        String field = fieldDefn.GetName();
        data.setName(field);
        data.setType(fieldDefn.GetFieldTypeName(fieldDefn.GetFieldType()));
        // An attribute is marked primary only when its name equals the layer's FID column.
        data.setIsPrimary(field.equals(layer.GetFIDColumn()));
        columns.add(data);
      }
      TableColumn data = new TableColumn();
      // 图层并没有主键字段属性，以FID列作为主键
      String fidColumn = layer.GetFIDColumn();
      if(StringUtils.isEmpty(fidColumn)) {
        // "FID" is used when the layer reports no FID column name.
        fidColumn = "FID";
      }
      data.setName(fidColumn);
      // The FID entry is always typed "integer" and marked primary, whatever the driver reports.
      data.setType("integer");
      data.setIsPrimary(true);
      columns.add(data);

      data = new TableColumn();
      String geometryColumn = layer.GetGeometryColumn();
      if(StringUtils.isEmpty(geometryColumn)) {
        // Same placeholder as getGeometryInfo, so the geometry column name agrees with the
        // GeomeryColumn entries.
        geometryColumn = "_ogr_geometry_";
      }
      data.setName(geometryColumn);
      data.setType("geometry");
      data.setIsPrimary(false);
      columns.add(data);
      tablesColumns.put(tableName,columns);
    }
    return tablesColumns;
  }

  @Override
  public boolean isView(String viewName) throws SQLException {
    // Layers are never reported as views.
    return false;
  }

  @Override
  public void isValidate() {

  }

  /**
   * ogr原始驱动，不支持树型关系
   * @param schema 模式名称
   */
  @Override
  public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
    throw new UnsupportedOperationException("not support");
  }

  @Override
  public String getSequenceNameForTable(String tableName) throws SQLException {
    // Layers have no sequence, so null is returned.
    return null;
  }
}
