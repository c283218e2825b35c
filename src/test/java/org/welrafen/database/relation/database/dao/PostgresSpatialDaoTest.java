/*
 * Runs the shared PostGIS DAO checks against a PostgresSpatialDao built by DataSourceFactory from
 * a postgresql URL, and adds one check that validation fails once the DAO's connection is closed.
 */
package org.welrafen.database.relation.database.dao;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.dao.impl.PostgresSpatialDao;
import org.welrafen.database.relation.database.datasource.impl.PostgresDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;
import org.welrafen.database.relation.database.exception.BusinessException;

class PostgresSpatialDaoTest extends PostgisSpatialDaoTests {
    @Override
    IRelationSpatialDao open() throws Exception {
        return ((PostgresDataSource) DataSourceFactory.create(TestDatabases.pgUrl("postgresql"), TestDatabases.PG_USER, TestDatabases.PG_PASSWORD)).getDao();
    }

    @Override
    Map<String, String> getPkByTables(List<String> tableNames) throws Exception {
        // The batch key and view lookups are reached by casting the shared dao, which open() makes
        // a PostgresSpatialDao.
        return ((PostgresSpatialDao) dao).getPkByTables(tableNames);
    }

    @Override
    Set<String> getViews(List<String> tableNames) throws Exception {
        return ((PostgresSpatialDao) dao).getViews(tableNames);
    }

    @Test
    void isValidateRefusesAClosedConnection() throws Exception {
        // The connection is wrapped directly so the test can close it under the DAO.
        Connection conn = connection("postgresql");
        IRelationSpatialDao closing = new PostgresSpatialDao(conn);
        // This first call must pass on the live connection, so the later exception comes from the
        // close alone.
        closing.isValidate();
        conn.close();
        assertThrows(BusinessException.class, closing::isValidate);
    }
}
