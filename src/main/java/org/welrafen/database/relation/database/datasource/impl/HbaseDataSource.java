/*
 * Hbase-backed source that uses no pool. It builds one HbaseConnectionImpl from a space name, and
 * getConnection returns that same object every time, so each getDao wraps the shared connection.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.welrafen.database.relation.database.connection.HbaseConnectionImpl;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.HbaseSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;

public class HbaseDataSource extends DataSource {
    HbaseConnectionImpl connection;

    public HbaseDataSource(String spaceName) {
        // Splits at the last slash: a/b/c gives a/b and c. A name with no slash goes whole into
        // the first argument, with an empty second.
        this.connection = new HbaseConnectionImpl(StringUtils.substringBeforeLast(spaceName, "/"), StringUtils.substringAfterLast(spaceName, "/"));
    }

    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new HbaseSpatialDao(conn);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
