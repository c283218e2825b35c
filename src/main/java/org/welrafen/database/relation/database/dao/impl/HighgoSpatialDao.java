/*
 * Reuses the PostgreSQL spatial DAO unchanged for Highgo connections and reports the postgres data
 * source type.
 */
package org.welrafen.database.relation.database.dao.impl;

import java.sql.Connection;

import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighgoSpatialDao extends PostgresSpatialDao {
    protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;

    Logger logger = LoggerFactory.getLogger(HighgoSpatialDao.class);

    public HighgoSpatialDao(Connection conn) {
        super(conn);
    }

    @Override
    public DataSource.DataSourceType getType() {
        // Returns the postgres type, so Highgo is handled as PostgreSQL.
        return type;
    }
}
