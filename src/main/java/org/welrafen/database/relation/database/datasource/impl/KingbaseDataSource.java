/*
 * Pooled Kingbase source. getDao takes a connection from the base pool. isValid ignores the pool:
 * it opens its own DriverManager connection from the stored url, user and password, and closes it
 * afterwards.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.util.PSQLException;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.KingbaseSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the kingbase8 driver for the pool and the Kingbase DAO for queries.
 */
public class KingbaseDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(KingbaseDataSource.class);

    public KingbaseDataSource(String url, String userName, String password) throws SQLException {
        super(url,userName,password, DataSource.DataSourceType.kingbase);
    }

    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new KingbaseSpatialDao(conn);
    }

    /**
     * Returns true or throws BusinessException, never false. It runs select 1 on the direct
     * connection and closes that connection in finally, with any close error ignored.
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
            // Only a PSQLException adds its message after the reason label; every other exception
            // type reports just the url, though each is logged first.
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

    /**
     * Returns the same stored type as the base getter.
     */
    @Override
    public DataSourceType getType() {
        return this.type;
    }
}
