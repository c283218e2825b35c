/*
 * Base class for database sources. The four-argument constructor checks its arguments and builds a
 * Druid pool for the type's driver. It probes the pool once, then stores the url, user, password,
 * type and a pool id made from them. Pool-backed subclasses add isValid and a getDao that wraps
 * getConnection. The Hbase, file and Spark subclasses use the no-arg constructor and override
 * getConnection instead. getConnection stamps updateTime on each call and discards the pool after
 * a borrow timeout. createTime, updateTime and expired are only stored and exposed here, for
 * callers that track pool lifetime.
 */
package org.welrafen.database.relation.database.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.pool.GetConnectionTimeoutException;
import com.alibaba.druid.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.welrafen.database.relation.database.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataSource {
    private static Logger logger = LoggerFactory.getLogger(DataSource.class);

    /**
     * Each constant pairs a JDBC url prefix and a driver class with a numeric code. postgres and
     * postgre hold identical values (code 1). ogr, spark and hbase carry an empty driver.
     */
    public static enum DataSourceType {
        postgres("jdbc:postgresql://", "org.postgresql.Driver", 1),
        postgre("jdbc:postgresql://", "org.postgresql.Driver", 1),
        oracle("jdbc:oracle:thin:@", "oracle.jdbc.driver.OracleDriver", 3),
        mysql("jdbc:mysql://", "com.mysql.jdbc.Driver", 4),
        kingbase("jdbc:kingbase8://", "com.kingbase8.Driver", 5),
        highgo("jdbc:highgo://", "com.highgo.jdbc.Driver", 6),
        ogr("ogr://", "", 12),
        spark("", "", 31),
        hbase("", "", 32);
        private final String prefix;
        private final String driver;
        private final int code;

        DataSourceType(String prefix, String driver, Integer code) {
            this.prefix = prefix;
            this.driver = driver;
            this.code = code;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getDriver() {
            return driver;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Borrow wait in milliseconds (10 seconds), passed to setMaxWait on every pool built here.
     */
    public static final long MAX_WAIT = 10000L;
    protected String poorId;
    protected String url;
    protected String user;
    protected String password;
    protected DataSourceType type;
    /**
     * Null for subclasses built with the no-arg constructor, and after a borrow timeout in
     * getConnection.
     */
    protected DruidDataSource datasource;

    protected long createTime;//创建时间
    protected long updateTime;//最后使用时间
    protected boolean expired;//池是否过期

    /**
     * For subclasses that supply their own connection; leaves the pool and every connection field
     * unset.
     */
    public DataSource() {
    }

    public DataSource(String url, String userName, String password, DataSourceType type) throws SQLException {
        // The password may be empty, but a missing url, user name or type throws BusinessException
        // before any pool is created.
        if ((StringUtils.isEmpty(url)) || (StringUtils.isEmpty(userName)) || (type == null)) {
            throw new BusinessException("数据库连接错误，缺少必要的连接参数");
        }
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl(url);
        dataSource.setUsername(userName);
        dataSource.setPassword(password);
        dataSource.setMaxWait(MAX_WAIT);
        // Caps the pool at 300 active connections; failFast makes waiting borrowers fail as soon
        // as a create attempt fails.
        dataSource.setMaxActive(300);
        dataSource.setFailFast(true);
        //创建获取connection时，openConnectionUnderlying失败时，直接抛异常，而不再重试
        dataSource.setBreakAfterAcquireFailure(true);
        //创建connection的失败重试次数
        dataSource.setNotFullTimeoutRetryCount(2);
        //获取connection时，可恢复的错误次数
        dataSource.setConnectionErrorRetryAttempts(2);
        dataSource.setDriverClassName(type.getDriver());

        // The probe's failure is only printed, so the object is still built even when the database
        // is unreachable.
        try {//测试连接
            dataSource.tryGetConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.poorId = url + "@" + userName + "/" + password;
        this.user = userName;
        this.url = url;
        this.password = password;
        this.type = type;
        this.datasource = dataSource;
        // Epoch milliseconds at construction; updateTime stays 0 until the first getConnection.
        this.createTime = System.currentTimeMillis();
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Pool-backed subclasses test reachability through a separate DriverManager connection and
     * throw BusinessException rather than return false.
     */
    public abstract boolean isValid();

    public Connection getConnection() throws SQLException {
        // Stamped before the null check, so a call on a discarded pool still counts as use.
        this.updateTime = System.currentTimeMillis();
        if (this.datasource == null) {
            throw new GetConnectionTimeoutException("连接池已关闭");
        }
        DruidPooledConnection con = null;
        try {
            con = this.datasource.getConnection();
            return con;
        } catch (GetConnectionTimeoutException e) {
            if (con != null)
                con.close();
            this.datasource.close();
            this.datasource = null;
            throw new GetConnectionTimeoutException("连接超时");
        }
    }

    public DataSourceType getDbType() {
        return type;
    }

    /**
     * Closes the pool but keeps the reference, unlike the timeout path in getConnection.
     */
    public void close() {
        if (this.datasource != null) {
            logger.info("即将关闭连接池：" + this.url + "@" + this.user);
            this.datasource.close();
        }
    }

    public String getPoorId() {
        return poorId;
    }

    public void setPoorId(String poorId) {
        this.poorId = poorId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DataSourceType getType() {
        return type;
    }

    public void setType(DataSourceType type) {
        this.type = type;
    }
}
