/*
 * Tests the HBase DAO against feature classes written as properties files in a temporary folder.
 * Each file holds an attribute list, a geometry given as column:type:srid, and an envelope. open
 * writes three classes into the folder ns, sets the hbase.store system property to the store path,
 * and then builds the DAO from an hbase url ending in that same namespace. The tests check paging,
 * geometry info, SRID, extent and field metadata against those files.
 */
package org.welrafen.database.relation.database.dao;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrafen.database.relation.database.dao.PostgisSpatialDaoTests.names;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.datasource.impl.HbaseDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;

/**
 * The HBase vector store, as the folder that the stand-in client reads.
 */
class HbaseSpatialDaoTest {
    @TempDir
    static Path store;
    static IRelationSpatialDao dao;

    /**
     * Writes name.properties into store/ns with three keys: attributes is a comma list of
     * NAME:Type pairs, possibly empty, and envelope is four comma-separated numbers.
     */
    private static void featureClass(String name, String attributes, String geometry, String envelope) throws Exception {
        File folder = store.resolve("ns").toFile();
        folder.mkdirs();
        String text = "attributes=" + attributes + "\ngeometry=" + geometry + "\nenvelope=" + envelope + "\n";
        Files.write(new File(folder, name + ".properties").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void open() throws Exception {
        featureClass("parcels", "NAME:String,AREA:Double", "SHAPE:MultiPolygon:4490", "110,30,111,31");
        featureClass("roads", "NAME:String", "GEOM:LineString:4326", "116.2,39.8,116.5,40");
        featureClass("wells", "", "LOC:Point:4326", "110.5,30.5,110.5,30.5");
        System.setProperty("hbase.store", store.toString());
        // The url's last segment, ns, names the folder written above.
        dao = ((HbaseDataSource) DataSourceFactory.create("hbase://localhost:2181/ns", null, null)).getDao();
    }

    @Test
    void spatialTablesPageOverFeatureClasses() throws Exception {
        // Page 0 of size 2 over three classes: the count is all 3, and the data holds the first
        // two by name.
        PageResult<SpatialDataSet> first = dao.getSpatialTable(0, 2, null);
        assertEquals(3L, first.getCount());
        assertEquals(Arrays.asList("parcels", "roads"), names(first));
        // Page 1 of size 2 holds the one class left, wells.
        SpatialDataSet wells = dao.getSpatialTableWithColumns(1, 2, null).getData().get(0);
        assertEquals("wells", wells.getName());
        // Written as Point but listed as MULTIPOINT; roads' LineString likewise reads
        // MULTILINESTRING below.
        assertEquals("MULTIPOINT", wells.getGeomeryColumnList().get(0).getType());
        // wells has no attributes, so its columns are just the geometry LOC followed by an added
        // FID.
        assertEquals(Arrays.asList("LOC", "FID"), wells.getColumnList().stream().map(TableColumn::getName).collect(toList()));
    }

    @Test
    void geometryInfoSridAndExtent() throws Exception {
        // A null geometry field makes the DAO use the class's one geometry column, SHAPE.
        GeometryInfo parcels = dao.getGeometryInfo("parcels", null);
        assertEquals(GeometryType.MULTIPOLYGON, parcels.getType());
        assertEquals(4490, parcels.getSrid());
        assertEquals("SHAPE", parcels.getGeometryFieldName());
        assertEquals(GeometryType.MULTILINESTRING, dao.getGeometryInfo("roads", null).getType());
        assertEquals(4326, dao.getSrid("roads"));
        // Envelope 110,30,111,31 traced: minX 110, minY 30, maxX 111 and maxY 31 give a closed
        // five-point ring that starts at the lower-left corner and goes up first.
        assertEquals("POLYGON ((110 30, 110 31, 111 31, 111 30, 110 30))", dao.getExtent("parcels", null));
    }

    @Test
    void featureClassMetadata() throws Exception {
        assertTrue(dao.exists("roads"));
        assertFalse(dao.exists("nope"));
        // A url whose namespace has no folder fails with SQLException in this chain instead of
        // answering false.
        assertThrows(SQLException.class, () -> ((HbaseDataSource) DataSourceFactory.create("hbase://localhost:2181/none", null, null)).getDao().exists("roads"));
        assertEquals("FID", dao.getPk("roads"));
        // FID follows NAME, AREA and SHAPE, so it sits at index 3 and is flagged primary.
        TableColumn fid = dao.getFields("parcels").get(3);
        assertEquals("FID", fid.getName());
        assertTrue(fid.getIsPrimary());
        // Types keep the spelling from the attributes line, here Double.
        assertEquals("Double", dao.getFields("parcels").get(1).getType());
        // getFieldNames leaves out the added FID, unlike getFields.
        assertEquals(Arrays.asList("NAME", "AREA", "SHAPE"), dao.getFieldNames("parcels"));
    }
}
