/*
 * Runs the shared PostGIS suite the Kingbase way: unlike the Highgo test, the DAO comes from
 * DataSourceFactory with a kingbase8 url, whose query mode TestDatabases.pgUrl sets for that
 * driver. The two overrides forward to KingbaseSpatialDao's own getPkByTables and getViews, which
 * the suite calls through these hooks.
 */
package org.welrafen.database.relation.database.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.dao.impl.KingbaseSpatialDao;
import org.welrafen.database.relation.database.datasource.impl.KingbaseDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;

class KingbaseSpatialDaoTest extends PostgisSpatialDaoTests {
    @Override
    IRelationSpatialDao open() throws Exception {
        return ((KingbaseDataSource) DataSourceFactory.create(TestDatabases.pgUrl("kingbase8"), TestDatabases.PG_USER, TestDatabases.PG_PASSWORD)).getDao();
    }

    @Override
    Map<String, String> getPkByTables(List<String> tableNames) throws Exception {
        return ((KingbaseSpatialDao) dao).getPkByTables(tableNames);
    }

    @Override
    Set<String> getViews(List<String> tableNames) throws Exception {
        return ((KingbaseSpatialDao) dao).getViews(tableNames);
    }
}
