/*
 * Runs the shared PostGIS test suite against HighgoSpatialDao, built directly on a highgo-driver
 * connection. The two overrides hand the suite that DAO's getPkByTables and getViews.
 */
package org.welrafen.database.relation.database.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrafen.database.relation.database.dao.impl.HighgoSpatialDao;

class HighgoSpatialDaoTest extends PostgisSpatialDaoTests {
    @Override
    IRelationSpatialDao open() throws Exception {
        return new HighgoSpatialDao(connection("highgo"));
    }

    @Override
    Map<String, String> getPkByTables(List<String> tableNames) throws Exception {
        return ((HighgoSpatialDao) dao).getPkByTables(tableNames);
    }

    @Override
    Set<String> getViews(List<String> tableNames) throws Exception {
        return ((HighgoSpatialDao) dao).getViews(tableNames);
    }
}
