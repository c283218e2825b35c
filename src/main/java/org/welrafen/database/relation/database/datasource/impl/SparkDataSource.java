/*
 * Spark source that uses no pool. The constructor makes one SparkConnectionImpl and records only
 * the url. getConnection returns that one object on every call.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.welrafen.database.relation.database.connection.SparkConnectionImpl;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.SparkSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(SparkDataSource.class);

    SparkConnectionImpl connection;
    /**
     * user, password and type are ignored, so getUser, getPassword, getType, getDbType and
     * getPoorId all return null.
     */
    public SparkDataSource(String url, String userName, String password) throws SQLException {
        this.connection = new SparkConnectionImpl();
        this.url = url;
    }

    /**
     * Builds the Spark DAO over the Spark connection.
     */
    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new SparkSpatialDao(conn);
    }

    @Override
    public boolean isValid() {
        // Reports true without contacting anything.
        return true;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }
}
