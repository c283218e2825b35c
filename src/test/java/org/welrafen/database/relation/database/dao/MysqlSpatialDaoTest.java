/*
 * Tests MysqlSpatialDao against a MySQL server loaded once from mysql.sql. The fixture is read
 * through tables such as my_roads, its view my_roads_v, my_roads_novid, my_two_geoms, my_plain,
 * my_noidx and my_stamps. The DAO comes from the factory's source, and the script runs on a
 * separate connection from that source, closed right after. Assertions cover geometry info,
 * extent, keys, fields, keyword and spatial search, paging, sorting, statement cleanup and the
 * checks for registering a table.
 */
package org.welrafen.database.relation.database.dao;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrafen.database.relation.database.dao.PostgisSpatialDaoTests.names;
import static org.welrafen.database.relation.database.dao.PostgisSpatialDaoTests.rows;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.dao.impl.MysqlSpatialDao;
import org.welrafen.database.relation.database.datasource.impl.MysqlDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;
import org.welrafen.database.relation.database.exception.BusinessException;

class MysqlSpatialDaoTest {
    static MysqlSpatialDao dao;

    @BeforeAll
    static void setUp() throws Exception {
        MysqlDataSource source = (MysqlDataSource) DataSourceFactory.create(TestDatabases.mysqlUrl(), TestDatabases.MYSQL_USER, TestDatabases.MYSQL_PASSWORD);
        dao = (MysqlSpatialDao) source.getDao();
        // try-with-resources closes only this connection, used for the fixture script.
        try (Connection conn = source.getConnection()) {
            TestDatabases.run(conn, "mysql.sql");
        }
    }

    @Test
    void geometryInfoFindsTheOneGeometryColumnAndReadsARow() throws Exception {
        // A null field makes the DAO pick the table's single geometry column, then take the type
        // and SRID from a row.
        GeometryInfo info = dao.getGeometryInfo("my_roads", null);
        assertEquals("geom", info.getGeometryFieldName());
        assertEquals(GeometryType.LINESTRING, info.getType());
        assertEquals(4326, info.getSrid());
        // Column a of my_two_geoms gives null here and a null extent below, while omitting the
        // field on that two-column table throws instead.
        assertNull(dao.getGeometryInfo("my_two_geoms", "a"));
        assertEquals("请明确指定空间字段", assertThrows(BusinessException.class, () -> dao.getGeometryInfo("my_two_geoms", null)).getMessage());
        // A table with no geometry column gives null rather than an exception.
        assertNull(dao.getGeometryInfo("my_plain", null));
    }

    @Test
    void extentCoversEveryRow() throws Exception {
        // All rows together span x 116.2 to 116.5 and y 39.8 to 40, returned as a closed ring from
        // the lower-left corner.
        assertEquals("POLYGON ((116.2 39.8, 116.2 40, 116.5 40, 116.5 39.8, 116.2 39.8))", dao.getExtent("my_roads", "geom"));
        assertNull(dao.getExtent("my_two_geoms", "a"));
    }

    @Test
    void tableMetadata() throws Exception {
        assertTrue(dao.exists("my_roads"));
        assertFalse(dao.exists("nope"));
        assertEquals("id", dao.getPk("my_roads"));
        // The view has no key: getPk gives null, and getPkByTables leaves the view out of its map
        // instead of mapping it to null.
        assertNull(dao.getPk("my_roads_v"));
        assertEquals(Collections.singletonMap("my_roads", "id"), dao.getPkByTables(Arrays.asList("my_roads", "my_roads_v")));
        List<TableColumn> fields = dao.getFields("my_roads");
        assertEquals(Arrays.asList("id", "name", "lanes", "geom"), fields.stream().map(TableColumn::getName).collect(toList()));
        assertEquals("varchar", fields.get(1).getType());
        // The view's names include vid, which checkSpatial requires of a view.
        assertEquals(Arrays.asList("vid", "name", "geom"), dao.getFieldNames("my_roads_v"));
        assertTrue(dao.isView("my_roads_v"));
        assertFalse(dao.isView("my_roads"));
    }

    @Test
    void spatialTablesMatchKeywordsInAnyCaseAndPageFromZero() throws Exception {
        // Keyword MY_roads matches my_roads, my_roads_novid and my_roads_v regardless of case: the
        // count is 3, and page 0 of size 2 holds the first two.
        PageResult<SpatialDataSet> page = dao.getSpatialTable(0, 2, "MY_roads");
        assertEquals(3L, page.getCount());
        assertEquals(Arrays.asList("my_roads", "my_roads_novid"), names(page));
        // Page 1 of size 2 holds the third match.
        assertEquals("my_roads_v", dao.getSpatialTable(1, 2, "my_roads").getData().get(0).getName());
        // Sorted because the order of the geometry columns is not part of the contract tested.
        List<String> geoms = dao.getSpatialTable(0, 10, "my_two").getData().get(0).getGeomeryColumnList().stream().map(c -> c.getName()).sorted().collect(toList());
        assertEquals(Arrays.asList("a", "b"), geoms);
    }

    @Test
    void spatialTablesWithColumnsFlagThePrimaryKey() throws Exception {
        SpatialDataSet roads = dao.getSpatialTableWithColumns(0, 1, "my_roads").getData().get(0);
        // Of the four columns, only id carries the primary flag.
        assertEquals(Collections.singletonList("id"), roads.getColumnList().stream().filter(TableColumn::getIsPrimary).map(TableColumn::getName).collect(toList()));
        assertEquals(4, roads.getColumnList().size());
    }

    @Test
    void listPagesSortsAndSearchesRows() throws Exception {
        // Page 0 with 2 rows sorted by lanes DESC: the count stays 3, the full total, and the top
        // row has 8 lanes.
        Map<String, Object> page = dao.list("my_roads", 0, 2, null, null, "geom", "lanes", "DESC");
        assertEquals(3L, page.get("count"));
        assertEquals(2, rows(page).size());
        assertEquals(8, rows(page).get(0).get("lanes"));
        // The geometry column comes back as WKT text.
        assertTrue(((String) rows(page).get(0).get("geom")).startsWith("LINESTRING"));
        // Page 1 of size 2 over 3 rows leaves one.
        assertEquals(1, rows(dao.list("my_roads", 1, 2, null, null, "geom")).size());
        // An unknown sort column is rejected with BusinessException.
        assertThrows(BusinessException.class, () -> dao.list("my_roads", 0, 10, null, null, "geom", "nope", "asc"));
        List<Map<String, Object>> found = rows(dao.list("my_roads", 0, 10, "Zhou", null, "geom"));
        assertEquals(1, found.size());
        assertEquals("Zhong Zhou", found.get(0).get("name"));
        // Keyword a matches "a" and "Nan Huan" but not "Zhong Zhou", returned in id order.
        assertEquals(Arrays.asList("a", "Nan Huan"), rows(dao.list("my_roads", 0, 10, "a", null, "geom", "id", "asc")).stream().map(r -> r.get("name")).collect(toList()));
        String box = "POLYGON((116.19 39.79,116.51 39.79,116.51 39.81,116.19 39.81,116.19 39.79))";
        // A thin box, y 39.79 to 39.81, keeps only Nan Huan.
        assertEquals(Arrays.asList("Nan Huan"), rows(dao.list("my_roads", 0, 10, null, box, "geom")).stream().map(r -> r.get("name")).collect(toList()));
        // A keyword search with no hit answers count 0 rather than failing.
        assertEquals(0L, dao.list("my_stamps", 0, 10, "a", null, "geom").get("count"));
    }

    @Test
    void noStatementIsLeftOpen() throws Exception {
        // Counts the open statements before and after; even the call that throws must leave none
        // open.
        long open = PostgisSpatialDaoTests.openStatements(dao);
        dao.getPk("my_roads");
        dao.checkSpatial("my_roads", "geom");
        assertThrows(BusinessException.class, () -> dao.getGeometryInfo("my_two_geoms", null));
        assertEquals(open, PostgisSpatialDaoTests.openStatements(dao));
    }

    @Test
    void checkSpatialNeedsAPrimaryKeyAndASpatialIndexOrAViewWithVid() throws Exception {
        // A table passes with a key and a spatial index, and a view passes with vid. A missing
        // spatial index throws RuntimeException, and a missing vid a BusinessException naming vid.
        assertTrue(dao.checkSpatial("my_roads", "geom"));
        assertTrue(dao.checkSpatial("my_roads_v", "geom"));
        assertTrue(assertThrows(RuntimeException.class, () -> dao.checkSpatial("my_noidx", "geom")).getMessage().contains("缺少空间索引"));
        assertTrue(assertThrows(BusinessException.class, () -> dao.checkSpatial("my_roads_novid", "geom")).getMessage().contains("vid"));
    }
}
