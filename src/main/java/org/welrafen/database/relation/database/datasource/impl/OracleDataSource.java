/*
 * Pooled Oracle source. getDao wraps a connection taken from the base pool. isValid tests
 * reachability with its own DriverManager connection and closes it in finally, ignoring close
 * errors.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.OracleSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(OracleDataSource.class);

    public OracleDataSource(String url, String userName, String password) throws SQLException {
        super(url,userName,password, DataSourceType.oracle);
    }

    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new OracleSpatialDao(conn);
    }

    /**
     * Returns true or throws BusinessException, never false.
     */
    @Override
    public boolean isValid() {
        java.sql.Connection conn = null;
        try {
            Class.forName(type.getDriver());
            conn = DriverManager.getConnection(url, user, password);
            // Oracle needs a FROM clause in a select, hence the one-row dual table.
            String sql = "select 1 from dual";
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            ResultSet rs = stmt.getResultSet();
            rs.close();
            stmt.close();
            return true;
        }catch (Exception e) {
            logger.error("连接失败",e);
            String message = "连接失败，" + url;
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
