/*
 * Runs one shared set of catalogue checks against a PostGIS DAO. setUp loads postgis.sql over a
 * plain postgresql connection, then asks the subclass's open() for the DAO that every test reuses.
 * The PER_CLASS lifecycle lets setUp be an instance method and keeps the single dao field across
 * all tests, so the tests share one DAO and one loaded schema. The batch key lookup and the view
 * lookup are reached through abstract hooks, so each subclass can supply them from its own DAO
 * type. Helpers turn page results and list maps into plain names and rows, and read the Druid
 * pool's statement counters to detect statements left open.
 */
package org.welrafen.database.relation.database.dao;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.druid.pool.DruidAbstractDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.bean.UpdateNodeBean;
import org.welrafen.database.relation.database.dao.impl.PostgresSpatialDao;
import org.welrafen.database.relation.database.datasource.manager.DataSourceManager;
import org.welrafen.database.relation.database.exception.BusinessException;

/**
 * The catalogue calls of the PostGIS DAOs, on tables that postgis.sql creates; each subclass names its DAO.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class PostgisSpatialDaoTests {
    /**
     * Set once in setUp and shared by every test; openStatements casts it, so it must be a
     * RelationSpatialDao whose conn is a Druid pooled connection.
     */
    IRelationSpatialDao dao;

    /**
     * Builds the DAO under test; it is called after postgis.sql has run, so the DAO's first
     * catalogue reads already see the test tables.
     */
    abstract IRelationSpatialDao open() throws Exception;

    /**
     * Hook for the DAO's key lookup over several tables; the expected result maps qualified table
     * names to key columns and leaves out tables that have no key.
     */
    abstract Map<String, String> getPkByTables(List<String> tableNames) throws Exception;

    /**
     * Hook that returns which of the given names are views.
     */
    abstract Set<String> getViews(List<String> tableNames) throws Exception;

    /**
     * Goes through DataSourceManager, so the pool behind the connection is cached under its URL,
     * user and password; the driver name picks the URL scheme.
     */
    static Connection connection(String driver) throws Exception {
        return DataSourceManager.getConnection(TestDatabases.pgUrl(driver), TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
    }

    @BeforeAll
    void setUp() throws Exception {
        // The schema is always loaded with the postgresql driver, whatever the subclass uses, and
        // this connection is closed before the DAO opens its own.
        try (Connection conn = connection("postgresql")) {
            TestDatabases.run(conn, "postgis.sql");
        }
        dao = open();
    }

    static List<String> names(PageResult<SpatialDataSet> page) {
        return page.getData().stream().map(SpatialDataSet::getName).collect(toList());
    }

    @Test
    void spatialTablesKeepSupportedTwoDimensionalSridsMatchKeywordsInAnyCaseAndPageFromZero() throws Exception {
        // A prefix keyword with page size 50 also finds tables in catalog_other; the plain table
        // and the 3D table are expected to be left out.
        List<String> all = names(dao.getSpatialTable(0, 50, "cat_"));
        assertTrue(all.contains("catalog_other.cat_wells"));
        assertFalse(all.contains("public.cat_plain"));
        assertFalse(all.contains("public.cat_roads3d"));
        // The keyword is given in mixed case and still matches; count reports all three hits,
        // while page 0 of size 2 holds only the first two in name order.
        PageResult<SpatialDataSet> first = dao.getSpatialTable(0, 2, "CAT_Roads");
        assertEquals(3L, first.getCount());
        assertEquals(Arrays.asList("public.cat_roads", "public.cat_roads_novid"), names(first));
        SpatialDataSet roads = first.getData().get(0);
        assertEquals(4326, roads.getSrid());
        assertEquals("道路", roads.getComment());
        assertEquals("geom", roads.getGeomeryColumnList().get(0).getName());
        // Page 1 of size 2 starts at the third match, so it holds only the view; pages count from
        // zero.
        assertEquals(Collections.singletonList("public.cat_roads_v"), names(dao.getSpatialTable(1, 2, "cat_roads")));
    }

    @Test
    void spatialTablesWithColumnsFlagThePrimaryKeyAndViews() throws Exception {
        Map<String, SpatialDataSet> tables = new HashMap<>();
        // Keyed by qualified name so the table and its view can be looked up apart.
        dao.getSpatialTableWithColumns(0, 10, "cat_roads").getData().forEach(t -> tables.put(t.getName(), t));
        SpatialDataSet roads = tables.get("public.cat_roads");
        assertEquals(Arrays.asList("id"), roads.getColumnList().stream().filter(TableColumn::getIsPrimary).map(TableColumn::getName).collect(toList()));
        assertFalse(roads.getIsView());
        assertTrue(tables.get("public.cat_roads_v").getIsView());
        // The estimated box is checked only when the DAO is a PostgresSpatialDao; a subclass with
        // another DAO skips this check.
        if (dao instanceof PostgresSpatialDao) {
            assertBox(new double[]{116.2, 39.8, 116.5, 40.0}, roads.getBbox());
        }
    }

    @Test
    void geometryInfoComesFromTheCatalogOrFromARow() throws Exception {
        // With no field given, a table with one geometry column yields the column name, SRID and
        // type.
        GeometryInfo parcels = dao.getGeometryInfo("cat_parcels", null);
        assertEquals("geom", parcels.getGeometryFieldName());
        assertEquals(4490, parcels.getSrid());
        assertEquals(GeometryType.MULTIPOLYGON, parcels.getType());
        // The field is named in a different case from the column, and the test name ties this case
        // to reading the geometry from a row rather than the catalogue.
        GeometryInfo plain = dao.getGeometryInfo("cat_plain", "Geom");
        assertEquals(GeometryType.POINT, plain.getType());
        assertEquals(4326, plain.getSrid());
        assertEquals(GeometryType.POINT, dao.getGeometryInfo("catalog_other.cat_wells", null).getType());
        assertEquals("b", dao.getGeometryInfo("cat_two_geoms", "b").getGeometryFieldName());
        // With two geometry columns and no field named, the DAO does not pick one; it throws a
        // BusinessException with a fixed message, while naming "b" resolves it.
        BusinessException e = assertThrows(BusinessException.class, () -> dao.getGeometryInfo("cat_two_geoms", null));
        assertEquals("请明确指定空间字段", e.getMessage());
    }

    @Test
    void extentAndBBox() throws Exception {
        // The extent comes back as WKT text; its first corner starts with 116.19 because 116.2 in
        // single precision is 116.19999694824219.
        assertTrue(dao.getExtent("cat_roads", "geom").startsWith("POLYGON((116.19"));
        assertBox(new double[]{110, 30, 111, 31}, dao.getBBox("cat_parcels", "geom"));
        // Without a spatial index there is no estimate, so the box is null.
        assertNull(dao.getBBox("cat_noidx", "geom"));
    }

    /** An estimated extent is read from the spatial index, in single precision. */
    static void assertBox(double[] expected, Double[] box) {
        assertEquals(4, box.length);
        for (int i = 0; i < 4; i++) {
            // Float spacing near 116 is about 7.6e-6, so single-precision rounding stays under
            // 4e-6 and fits inside the 1e-5 tolerance.
            assertEquals(expected[i], box[i], 1e-5);
        }
    }

    @Test
    void tableMetadata() throws Exception {
        // For a table outside public, exists needs the schema: the bare name of
        // catalog_other.cat_wells is not found.
        assertTrue(dao.exists("catalog_other.cat_wells"));
        assertFalse(dao.exists("cat_wells"));
        assertEquals("id", dao.getPk("cat_roads"));
        // A table without a key and a view both give null rather than an exception.
        assertNull(dao.getPk("cat_nopk"));
        assertNull(dao.getPk("cat_roads_v"));
        // Unlike exists, the batch lookup finds cat_wells by its bare name and reports it under
        // its qualified name; cat_nopk is absent, hence size 2.
        Map<String, String> pks = getPkByTables(Arrays.asList("cat_roads", "cat_wells", "cat_nopk"));
        assertEquals(2, pks.size());
        assertEquals("id", pks.get("catalog_other.cat_wells"));
        // Columns come back in table order, so index 2 is lanes.
        assertEquals(Arrays.asList("id", "name", "lanes", "geom"), dao.getFields("cat_roads").stream().map(TableColumn::getName).collect(toList()));
        assertEquals("integer", dao.getFields("cat_roads").get(2).getType());
        assertEquals("名称", dao.getFieldsWithCommit("cat_roads").get(1).getComment());
        // A view lists its own columns, here vid first.
        assertEquals(Arrays.asList("vid", "name", "geom"), dao.getFieldNames("cat_roads_v"));
        // isView accepts both qualified and bare names.
        assertTrue(dao.isView("public.cat_roads_v"));
        assertFalse(dao.isView("cat_roads"));
        assertEquals(Collections.singleton("public.cat_roads_v"), getViews(Arrays.asList("public.cat_roads_v", "public.cat_roads")));
        // The geometry index is recognised by its name and by a definition text that names the
        // gist method.
        assertTrue(dao.getIndexes("cat_roads").stream().anyMatch(i -> "cat_roads_geom_idx".equals(i.getName()) && i.getDef().contains("gist")));
    }

    @Test
    void listPagesFiltersAndSortsRows() throws Exception {
        // list returns a map whose "count" is a Long over all matching rows and whose "data" holds
        // the page; the geometry column named last is rendered as WKT text.
        Map<String, Object> page = dao.list("cat_roads", 0, 2, null, null, "geom");
        assertEquals(3L, page.get("count"));
        List<Map<String, Object>> rows = rows(page);
        assertEquals(2, rows.size());
        assertTrue(((String) rows.get(0).get("geom")).startsWith("LINESTRING"));
        // Page 1 of size 2 over three rows leaves one row, so the offset is page times size.
        assertEquals(1, rows(dao.list("cat_roads", 1, 2, null, null, "geom")).size());
        assertEquals("Zhong Zhou", rows(dao.list("cat_roads", 0, 10, "Zhou", null, "geom")).get(0).get("name"));
        // The spatial filter is an EWKT polygon with its SRID prefix; this thin box near latitude
        // 39.8 is expected to return Nan Huan first.
        String box = "SRID=4326;POLYGON((116.19 39.79,116.51 39.79,116.51 39.81,116.19 39.81,116.19 39.79))";
        assertEquals("Nan Huan", rows(dao.list("cat_roads", 0, 10, null, box, "geom")).get(0).get("name"));
        // Two extra arguments give the sort column and direction; 8 and 4 lanes are the expected
        // extremes.
        assertEquals(8, rows(dao.list("cat_roads", 0, 10, null, null, "geom", "lanes", "desc")).get(0).get("lanes"));
        assertEquals(4, rows(dao.list("cat_roads", 0, 10, null, null, "geom", "lanes", "asc")).get(0).get("lanes"));
        // An unknown sort column is rejected with a BusinessException.
        assertThrows(BusinessException.class, () -> dao.list("cat_roads", 0, 10, null, null, "geom", "nope", "asc"));
        // A keyword that matches nothing on the unindexed table still yields a Long count of 0.
        assertEquals(0L, dao.list("cat_noidx", 0, 10, "a", null, "geom").get("count"));
    }

    /** Prepared statements that the pool of the DAO's connection has opened and not closed. */
    static long openStatements(IRelationSpatialDao dao) {
        // Both casts fail with ClassCastException unless the DAO is a RelationSpatialDao built on
        // a Druid pooled connection.
        DruidAbstractDataSource pool = ((DruidPooledConnection) ((RelationSpatialDao) dao).conn).getConnectionHolder().getDataSource();
        // Opened minus closed gives the prepared statements still live across the whole pool.
        return pool.getPreparedStatementCount() - pool.getClosedPreparedStatementCount();
    }

    @Test
    void noStatementIsLeftOpen() throws Exception {
        // The count is taken before and after the calls, so statements left by earlier tests do
        // not affect the result.
        long open = openStatements(dao);
        dao.getPk("cat_roads");
        dao.getIndexes("cat_roads");
        dao.checkSpatial("cat_roads", "geom");
        dao.getUpdateNode(null);
        // The table without a spatial index is included so that case must close its statements
        // too.
        dao.getExtent("cat_noidx", "geom");
        assertEquals(open, openStatements(dao));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> page) {
        // Unchecked cast: list stores its rows under "data" as maps from column name to value.
        return (List<Map<String, Object>>) page.get("data");
    }

    @Test
    void checkSpatialNeedsAPrimaryKeyAndBothIndexesOrAViewWithVid() throws Exception {
        // A table with a key and both indexes passes, and so does a view; each refusal below names
        // what is missing in its message.
        assertTrue(dao.checkSpatial("cat_roads", "geom"));
        assertTrue(dao.checkSpatial("cat_roads_v", "geom"));
        assertTrue(assertThrows(BusinessException.class, () -> dao.checkSpatial("cat_nopk", "geom")).getMessage().contains("缺少主键"));
        // The missing-index case is asserted only as RuntimeException, a wider type than the other
        // refusals.
        assertTrue(assertThrows(RuntimeException.class, () -> dao.checkSpatial("cat_noidx", "geom")).getMessage().contains("缺少空间索引"));
        // A view without a vid column is refused, and the message mentions vid.
        assertTrue(assertThrows(BusinessException.class, () -> dao.checkSpatial("cat_roads_novid", "geom")).getMessage().contains("vid"));
    }

    @Test
    void updateNodesAreTheFirstRowsGroupedByTargetLayer() throws Exception {
        // A null argument is accepted; the result maps qualified layer names to their nodes, two
        // for cat_roads and one for cat_parcels, whose WKT is the point 110 30.
        Map<String, List<UpdateNodeBean>> nodes = dao.getUpdateNode(null);
        assertEquals(2, nodes.get("public.cat_roads").size());
        List<UpdateNodeBean> parcels = nodes.get("public.cat_parcels");
        assertEquals(1, parcels.size());
        assertEquals("POINT(110 30)", parcels.get(0).getWkt());
    }
}
