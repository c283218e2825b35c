/*
 * Pooled MySQL source. getDao wraps a connection taken from the base pool. isValid probes with
 * select 1 over a separate DriverManager connection. It turns SQL states into specific
 * BusinessException messages.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.MysqlSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlDataSource extends DataSource {
    private Logger logger = LoggerFactory.getLogger(MysqlDataSource.class);

    public MysqlDataSource(String url, String userName, String password) throws SQLException {
        super(url,userName,password, DataSourceType.mysql);
    }

    public IRelationSpatialDao getDao() throws SQLException {
        Connection conn = getConnection();
        return new MysqlSpatialDao(conn);
    }

    /**
     * Returns true or throws BusinessException, never false; the direct connection is closed in
     * finally and close errors are ignored.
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
        }catch (SQLException e){
            String sqlstate = e.getSQLState();
            if("28000".equals(sqlstate))
                throw new BusinessException("账号和密码错误");
            else if("42000".equals(sqlstate)){
                throw new BusinessException("数据库不存在");
            }
            else{
                String message = "连接失败，" + url;
                throw new BusinessException(message);
            }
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
