/*
 * Tests OgrSpatialDao on two file sources under TestDatabases.DATA, a shapefile and a FileGDB.
 * Each is opened once through DataSourceManager with a shp or fgdb url and empty credentials. The
 * FileGDB also holds a profiles layer that cannot be registered, and the counts include a layer
 * the page data leaves out. Tests cover layer paging and keyword filters, column lists with the
 * FID key, geometry info and SRID, extent, bounding box and field metadata.
 */
package org.welrafen.database.relation.database.dao;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrafen.database.relation.database.dao.PostgisSpatialDaoTests.names;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.dao.impl.OgrSpatialDao;
import org.welrafen.database.relation.database.datasource.manager.DataSourceManager;

/**
 * The shapefile and the FileGDB that the test command makes with ogr2ogr.
 */
class OgrSpatialDaoTest {
    static OgrSpatialDao shp;
    static OgrSpatialDao gdb;

    @BeforeAll
    static void open() throws Exception {
        shp = new OgrSpatialDao(DataSourceManager.getConnection("shp://" + TestDatabases.DATA + "/roads.shp", "", ""));
        gdb = new OgrSpatialDao(DataSourceManager.getConnection("fgdb://" + TestDatabases.DATA + "/sample.gdb", "", ""));
    }

    @Test
    void spatialTablesPageOverLayersAndSkipLayersWithZAndM() throws Exception {
        // The shapefile yields a single layer with a LINESTRING column.
        PageResult<SpatialDataSet> roads = shp.getSpatialTable(0, 10, null);
        assertEquals(1L, roads.getCount());
        assertEquals("LINESTRING", roads.getData().get(0).getGeomeryColumnList().get(0).getType());
        // An empty keyword acts like null: the count of 3 includes a layer the data omits, which
        // holds only parcels and wells.
        PageResult<SpatialDataSet> all = gdb.getSpatialTable(0, 10, "");
        assertEquals(3L, all.getCount());
        assertEquals(Arrays.asList("parcels", "wells"), names(all));
        // Page 1 of size 1 gives wells.
        assertEquals(Arrays.asList("wells"), names(gdb.getSpatialTable(1, 1, null)));
        // Keyword P counts 2 but returns a single row, so the count again includes a layer the
        // data leaves out.
        PageResult<SpatialDataSet> keyword = gdb.getSpatialTable(0, 10, "P");
        assertEquals(2L, keyword.getCount());
        assertEquals(1, keyword.getData().size());
        assertEquals(Arrays.asList("wells"), names(gdb.getSpatialTable(0, 1, "wells")));
    }

    @Test
    void spatialTablesWithColumnsAddTheFidAsPrimaryKeyAndTheGeometryColumn() throws Exception {
        // Columns come as attributes, then the FID key, then the geometry column: OBJECTID and
        // SHAPE in the FileGDB, FID and _ogr_geometry_ in the shapefile.
        SpatialDataSet parcels = gdb.getSpatialTableWithColumns(0, 1, null).getData().get(0);
        List<TableColumn> columns = parcels.getColumnList();
        assertEquals(Arrays.asList("code", "OBJECTID", "SHAPE"), columns.stream().map(TableColumn::getName).collect(toList()));
        assertTrue(columns.get(1).getIsPrimary());
        assertEquals(4490, parcels.getSrid());
        List<TableColumn> roads = shp.getSpatialTableWithColumns(0, 1, null).getData().get(0).getColumnList();
        assertEquals(Arrays.asList("name", "lanes", "FID", "_ogr_geometry_"), roads.stream().map(TableColumn::getName).collect(toList()));
    }

    @Test
    void geometryInfoAndSridComeFromTheLayer() throws Exception {
        GeometryInfo roads = shp.getGeometryInfo("roads", null);
        assertEquals(GeometryType.LINESTRING, roads.getType());
        assertEquals(4326, roads.getSrid());
        assertEquals("_ogr_geometry_", roads.getGeometryFieldName());
        GeometryInfo parcels = gdb.getGeometryInfo("parcels", null);
        assertEquals(GeometryType.MULTIPOLYGON, parcels.getType());
        assertEquals(4490, parcels.getSrid());
        assertEquals(GeometryType.POINT, gdb.getGeometryInfo("wells", null).getType());
        assertEquals(4490, gdb.getSrid("wells"));
        OgrSpatialDao unknown = new OgrSpatialDao(DataSourceManager.getConnection("shp://" + TestDatabases.DATA + "/unknown.shp", "", ""));
        // A shapefile with no known reference reports SRID 0 rather than null, from both calls.
        assertEquals(0, unknown.getGeometryInfo("unknown", null).getSrid());
        assertEquals(0, unknown.getSrid("unknown"));
        // profiles cannot be registered, so getGeometryInfo throws RuntimeException.
        assertEquals("当前数据不支持注册", assertThrows(RuntimeException.class, () -> gdb.getGeometryInfo("profiles", null)).getMessage());
    }

    @Test
    void extentAsWktAndBBoxInGdalOrder() throws Exception {
        // The shapefile's envelope, x 116.2 to 116.5 and y 39.8 to 40, as a closed ring from the
        // lower-left corner.
        assertEquals("POLYGON ((116.2 39.8, 116.2 40, 116.5 40, 116.5 39.8, 116.2 39.8))", shp.getExtent("roads", null));
        // Unlike the base getBBox order, parcels gives 110, 113, 30, 34: both X bounds, then both
        // Y bounds, which is GDAL's extent order.
        assertArrayEquals(new Double[]{110.0, 113.0, 30.0, 34.0}, gdb.getBBox("parcels", null));
    }

    @Test
    void layerMetadata() throws Exception {
        assertTrue(gdb.exists("wells"));
        assertFalse(gdb.exists("nope"));
        assertEquals("OBJECTID", gdb.getPk("parcels"));
        // getFieldNames leaves out the FID and the geometry, unlike the column list above.
        assertEquals(Arrays.asList("name", "lanes"), shp.getFieldNames("roads"));
        List<TableColumn> fields = shp.getFields("roads");
        // Types are OGR field type names, such as String and Integer.
        assertEquals("String", fields.get(0).getType());
        assertEquals("Integer", fields.get(1).getType());
    }
}
