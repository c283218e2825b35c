/*
 * Checks that an http URL gives a SparkDataSource that validates, returns one shared connection
 * object and hands out a SparkSpatialDao with fixed answers.
 */
package org.welrafen.database.relation.database.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.bean.GeometryType;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.SparkSpatialDao;
import org.welrafen.database.relation.database.datasource.impl.SparkDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;

class SparkDataSourceTest {
    @Test
    void aSparkSourceHandsOutOneConnectionAndTheSparkDao() throws Exception {
        SparkDataSource source = (SparkDataSource) DataSourceFactory.create("http://localhost:4040", "user", "password");
        assertTrue(source.isValid());
        // assertSame shows both calls return the same object, not a new connection per call.
        assertSame(source.getConnection(), source.getConnection());
        IRelationSpatialDao dao = source.getDao();
        assertInstanceOf(SparkSpatialDao.class, dao);
        // The Spark DAO answers for any table name, with MULTIPOLYGON as the type and "SPARKID" as
        // the key.
        assertEquals(GeometryType.MULTIPOLYGON, dao.getGeometryInfo("any", null).getType());
        assertEquals("SPARKID", dao.getPk("any"));
        // Listing tables is not supported and throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> dao.getSpatialTable(0, 10, null));
    }
}
