/*
 * Pooled postgres source and the superclass of HighgoDataSource. The stored type picks both the
 * pool driver and the driver isValid loads. getDao wraps a connection taken from the base pool.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.util.PSQLException;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.PostgresSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(PostgresDataSource.class);

    public PostgresDataSource(String url, String userName, String password) throws SQLException {
        super(url,userName,password, DataSourceType.postgres);
    }

    /**
     * Lets subclasses supply their own type, as HighgoDataSource does with highgo.
     */
    public PostgresDataSource(String url, String userName, String password, DataSourceType type) throws SQLException {
        super(url,userName,password,type);
    }

    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new PostgresSpatialDao(conn);
    }

    /**
     * Returns true or throws, never false. It runs select 1 on a direct DriverManager connection,
     * not a pooled one, and closes it in finally with close errors ignored.
     */
    @Override
    public boolean isValid() {
        java.sql.Connection conn = null;
        try {
            Class.forName(type.getDriver());
            conn = DriverManager.getConnection(url, user, password);
            String sql = "select 1";
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            ResultSet rs = stmt.getResultSet();
            rs.close();
            stmt.close();
            return true;
        }catch (Exception e) {
            logger.error("连接失败",e);
            String message = "连接失败，" + url;
            // Only a PSQLException adds its message after the reason label; other failures report
            // just the url, and all are logged first.
            if(e instanceof PSQLException){
                message += "    原因：";
                message += e.getMessage();
            }
            throw new BusinessException(message);
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
    }

}
