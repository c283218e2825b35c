/*
 * Exposes feature classes stored in HBase through the relational spatial DAO contract by reading
 * schema metadata with AtlasGisToolkitApi instead of running SQL. Each toolkit call passes the
 * same format tag, the connection's URL and namespace, and usually a table name; the returned
 * SimpleFeatureType feeds the column lists, geometry type, SRID and extent. Every TableColumn list
 * built here ends with a synthetic FID primary key, which is also what getPk reports. Paging over
 * feature classes is done in memory on the full name list. Row listing and update nodes are not
 * served: those methods throw UnsupportedOperationException.
 */
package org.welrafen.database.relation.database.dao.impl;

import com.geoway.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.welrafen.database.relation.database.bean.GeomeryColumn;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.Index;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.connection.HbaseConnectionImpl;
import org.welrafen.database.relation.database.dao.RelationSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseSpatialDao extends RelationSpatialDao {
    Logger logger;
    private DataSource.DataSourceType type;
    /**
     * Format identifier passed as the first argument to every toolkit call, so all lookups go to
     * the same storage format.
     */
    private static final String HBASE_DATA_FORMAT = "gw-vector";
    private HbaseConnectionImpl hbaseConnection;
    /**
     * Shared across instances; used only to turn an envelope into a geometry in getExtent.
     */
    static GeometryFactory factory = new GeometryFactory();

    public HbaseSpatialDao(Connection conn) {
        super(conn);
        // The cast requires the connection to be an HbaseConnectionImpl; any other Connection
        // fails here with ClassCastException, before the URL and namespace are ever read.
        this.hbaseConnection = (HbaseConnectionImpl) conn;
        logger = LoggerFactory.getLogger(HbaseSpatialDao.class);
        type = DataSource.DataSourceType.hbase;
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    @Override
    public Boolean exists(String tableName) throws SQLException {
        // A table missing from the namespace gives false; a connection failure surfaces as
        // SQLException.
        try {
            return Arrays.asList(AtlasGisToolkitApi.getFeatureClassNames(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                    hbaseConnection.getNamespace())).contains(tableName);
        } catch (Exception e) {
            logger.error("连接超时或不存在");
            throw new SQLException("连接超时或不存在" + e.getMessage());
        }
    }


    @Override
    public String getPk(String tableName) {
        // Matches the synthetic FID column that getFields appends, so callers see a consistent
        // primary key.
        return "FID";
    }

    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        try {
            SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                    hbaseConnection.getNamespace(), tableName);
            // Any toolkit failure, including a missing table, is rethrown as SQLException with the
            // cause's message appended.
            return getFields(sft);
        } catch (Exception e) {
            logger.error("连接超时或不存在");
            throw new SQLException("连接超时或不存在" + e.getMessage());
        }
    }

    /**
     * Builds the column list purely from the feature type, without another toolkit call, which
     * lets getSpatialTable reuse it for each table.
     */
    private List<TableColumn> getFields(SimpleFeatureType sft) {
        List<TableColumn> tableColumns = new ArrayList<>();
        List<AttributeDescriptor> attributeDescriptors = sft.getAttributeDescriptors();
        for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
            TableColumn column = new TableColumn();
            String fieldName = attributeDescriptor.getLocalName();
            column.setName(fieldName);
            // The type is the simple name of the attribute's Java binding class, e.g. String or
            // Integer.
            column.setType(attributeDescriptor.getType().getBinding().getSimpleName());
            tableColumns.add(column);
        }
        // FID is appended after the stored attributes and flagged primary.
        TableColumn idColumn = new TableColumn();
        idColumn.setName("FID");
        idColumn.setType("string");
        idColumn.setIsPrimary(true);
        tableColumns.add(idColumn);
        String geometryColumnName = sft.getGeometryDescriptor().getLocalName();
        // A fixed fallback geometry column is added only when the geometry descriptor's name is
        // empty.
        if (StringUtils.isEmpty(geometryColumnName)) {
            TableColumn geometryColumn = new TableColumn();
            geometryColumn.setName("_hbase_geometry_");
            geometryColumn.setType("geometry");
            tableColumns.add(geometryColumn);
        }
        return tableColumns;
    }

    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        return this.getFields(tableName);
    }

    @Override
    public List<String> getFieldNames(String tableName) {
        // Unlike getFields, this returns only the stored attribute names, without FID, and toolkit
        // exceptions propagate unwrapped.
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                hbaseConnection.getNamespace(), tableName);
        List<AttributeDescriptor> attributeDescriptors = sft.getAttributeDescriptors();
        return attributeDescriptors.stream().map(AttributeDescriptor::getLocalName).collect(Collectors.toList());
    }

    @Override
    public boolean isView(String viewName) {
        return false;
    }

    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                hbaseConnection.getNamespace(), tableName);
        GeometryInfo info = new GeometryInfo();
        // The toolkit's geometry type code is shifted right by two bits, so codes 0–3 give 0, 4–7
        // give 1 and 8–11 give 2; for example a code of 6 becomes 1 and maps to MULTILINESTRING.
        int geomTypeInt = AtlasGisToolkitApi.getGeometryType(sft).byteValue() >> 2;
        String geomType = "";
        if (geomTypeInt == 0) {
            geomType = "MULTIPOINT";
        } else if (geomTypeInt == 1) {
            geomType = "MULTILINESTRING";
        } else if (geomTypeInt == 2) {
            geomType = "MULTIPOLYGON";
        }
        // valueOf needs one of the three names set above; a result other than 0, 1 or 2 leaves the
        // string empty, and valueOf throws IllegalArgumentException on it.
        info.setType(GeometryType.valueOf(geomType));
        info.setSrid(AtlasGisToolkitApi.getCoordinateReferenceSystem(sft).getSrid());
        // The geometry field name comes from the schema.
        info.setGeometryFieldName(sft.getGeometryDescriptor().getName().getLocalPart());
        return info;
    }

    @Override
    public Integer getSrid(String tableName) {
        SimpleFeatureType simpleFeatureType = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(), hbaseConnection.getNamespace(), tableName);
        return AtlasGisToolkitApi.getCoordinateReferenceSystem(simpleFeatureType).getSrid();
    }

    @Override
    public String getExtent(String tableName, String field) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                hbaseConnection.getNamespace(), tableName);
        Envelope envelope = AtlasGisToolkitApi.getEnvelope(sft);
        // JTS turns the envelope into a rectangle; for minX 0, maxX 10, minY 0, maxY 5 the text is
        // POLYGON ((0 0, 0 5, 10 5, 10 0, 0 0)), while a zero-width or zero-height envelope yields
        // a point or line instead.
        Geometry geometry = factory.toGeometry(envelope);
        return geometry.toText();
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) {
        List<SpatialDataSet> results = new ArrayList<>();
        // Every feature class name in the namespace is fetched, and paging is applied to this
        // array afterwards.
        String[] featureClassNames = AtlasGisToolkitApi.getFeatureClassNames(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                hbaseConnection.getNamespace());
        int total = featureClassNames.length;
        // pageIndex is zero-based: with pageIndex 2, rows 10 and 25 tables, start is 20 and end is
        // min(30, 25) = 25, giving five entries. If start reaches or passes total the loop does
        // not run and the page is empty.
        int start = pageIndex * rows;
        int end = Math.min((pageIndex + 1) * rows, total);
        for (int i = start; i < end; i++) {
            // One schema lookup is made per table on the page, so the page size bounds the number
            // of toolkit calls.
            SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(),
                    hbaseConnection.getNamespace(), featureClassNames[i]);
            SpatialDataSet element = new SpatialDataSet();
            // Same two-bit shift mapping as in getGeometryInfo.
            int geomTypeInt = AtlasGisToolkitApi.getGeometryType(sft).byteValue() >> 2;
            String geomType = "";
            int srid = 0;
            if (geomTypeInt == 0) {
                geomType = "MULTIPOINT";
            } else if (geomTypeInt == 1) {
                geomType = "MULTILINESTRING";
            } else if (geomTypeInt == 2) {
                geomType = "MULTIPOLYGON";
            }
            element.setName(sft.getName().getLocalPart());
            String geometryFieldName = sft.getGeometryDescriptor().getLocalName();
            srid = AtlasGisToolkitApi.getCoordinateReferenceSystem(sft).getSrid();
            GeomeryColumn geomeryColumn = new GeomeryColumn(geometryFieldName, srid, geomType);
            // Each dataset reports exactly one geometry column.
            element.setGeomeryColumnList(Collections.singletonList(geomeryColumn));
            element.setSrid(srid);
            element.setColumnList(getFields(sft));
            element.setIsView(false);
            results.add(element);
        }
        // The total is the count of all feature classes, not just those on this page.
        return new PageResult<>((long) total, results);
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        // Columns are already filled in by getSpatialTable, so delegating gives the same result.
        return getSpatialTable(pageIndex, rows, keyWord);
    }

    @Override
    public boolean checkSpatial(String tableName, String geometryField) {
        return true;
    }

    @Override
    public void isValidate() {

    }

    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) {
        throw new UnsupportedOperationException("not support");
    }

    @Override
    public String getSequenceNameForTable(String tableName) {
        // Returns null; callers must handle the absence of a sequence.
        return null;
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> fields) throws SQLException {
        throw new UnsupportedOperationException("not support");
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> fields, String sortField, String sortType) throws SQLException {
        throw new UnsupportedOperationException("not support");
    }

    @Override
    public List<Index> getIndexes(String tableName) {
        // Returns null rather than an empty list, so callers need a null check.
        return null;
    }
}
