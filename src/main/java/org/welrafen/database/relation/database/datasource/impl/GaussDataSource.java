/*
 * Represents the gauss-type data source over a JDBC URL and credentials. It hands out spatial DAOs
 * bound to a connection, and checks reachability by running a trivial query on a separate
 * connection.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.util.PSQLException;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.GaussSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaussDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(GaussDataSource.class);

    public GaussDataSource(String url, String user, String password) throws SQLException {
        super(url, user, password, DataSourceType.gauss);
    }

    /**
     * Lets the caller pass any DataSourceType instead of the gauss default.
     */
    public GaussDataSource(String url, String user, String password, DataSourceType type) throws SQLException {
        super(url, user, password, type);
    }

    /**
     * Each call takes a connection from the inherited getConnection and gives it to a new
     * GaussSpatialDao.
     */
    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new GaussSpatialDao(conn);
    }

    @Override
    public boolean isValid() {
        Connection conn = null;
        try {
            // A missing driver class also ends up in the catch block below.
            Class.forName(type.getDriver());
            // Opens its own connection rather than using getConnection, so the finally block can
            // close it.
            conn = DriverManager.getConnection(url, user, password);
            String sql = "select 1";
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            ResultSet rs = stmt.getResultSet();
            rs.close();
            stmt.close();
            return true;
        } catch (Exception e) {
            logger.error("连接失败", e);
            String message = "连接失败，" + url;
            if (e instanceof PSQLException) {
                message += "    原因：";
                message += e.getMessage();
            }
            throw new BusinessException(message);
        } finally {
            // Errors from closing are ignored so they cannot replace the result or the thrown
            // exception.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {

            }
        }
    }
}
