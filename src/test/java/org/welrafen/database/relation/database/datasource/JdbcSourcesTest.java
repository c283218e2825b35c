/*
 * Builds each JDBC source from a URL and checks the class chosen, that a pooled connection can be
 * borrowed and returned, which DAO class the source hands out, and how failed validation is
 * reported. PostgreSQL, Highgo and Kingbase share one test database, reached by changing the
 * driver name in the URL. MySQL uses its own URL and credentials, and Oracle runs with no server
 * at all.
 */
package org.welrafen.database.relation.database.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.dao.impl.KingbaseSpatialDao;
import org.welrafen.database.relation.database.dao.impl.MysqlSpatialDao;
import org.welrafen.database.relation.database.dao.impl.PostgresSpatialDao;
import org.welrafen.database.relation.database.datasource.impl.HighgoDataSource;
import org.welrafen.database.relation.database.datasource.impl.KingbaseDataSource;
import org.welrafen.database.relation.database.datasource.impl.MysqlDataSource;
import org.welrafen.database.relation.database.datasource.impl.OracleDataSource;
import org.welrafen.database.relation.database.datasource.impl.PostgresDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;
import org.welrafen.database.relation.database.exception.BusinessException;

/**
 * Each JDBC source through DataSourceFactory: its pool, its connection check and its DAO.
 */
class JdbcSourcesTest {
    private static DataSource pg(String driver, String database) throws Exception {
        // Swaps the database segment of the test URL; if the URL did not contain "/catalog_test"
        // it would stay unchanged.
        String url = TestDatabases.pgUrl(driver).replace("/catalog_test", "/" + database);
        return DataSourceFactory.create(url, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
    }

    private static void assertPooled(DataSource source) throws SQLException {
        // A connection is borrowed and closed first, with isValid(5) waiting up to 5 seconds,
        // before the source's own check runs.
        try (Connection conn = source.getConnection()) {
            assertTrue(conn.isValid(5));
        }
        // Source-level validation, which throws rather than returning false in the failing cases
        // below.
        assertTrue(source.isValid());
    }

    @Test
    void postgres() throws Exception {
        PostgresDataSource source = (PostgresDataSource) pg("postgresql", "catalog_test");
        assertPooled(source);
        assertInstanceOf(PostgresSpatialDao.class, source.getDao());
        // Validating a missing database fails with a message built from a fixed prefix, the URL
        // and a reason part that names the database.
        String message = assertThrows(BusinessException.class, () -> pg("postgresql", "no_such_db").isValid()).getMessage();
        // The message is passed as the assertion text so that a failure shows it.
        assertTrue(message.startsWith("连接失败，jdbc:postgresql://") && message.contains("原因：") && message.contains("no_such_db"), message);
    }

    @Test
    void highgo() throws Exception {
        HighgoDataSource source = (HighgoDataSource) pg("highgo", "catalog_test");
        // The highgo scheme reports its own type but is given PostgresSpatialDao.
        assertEquals(DataSource.DataSourceType.highgo, source.getType());
        assertPooled(source);
        assertInstanceOf(PostgresSpatialDao.class, source.getDao());
        assertThrows(BusinessException.class, () -> pg("highgo", "no_such_db").isValid());
    }

    @Test
    void kingbase() throws Exception {
        KingbaseDataSource source = (KingbaseDataSource) pg("kingbase8", "catalog_test");
        assertPooled(source);
        // Of the three PostgreSQL-style sources here, only Kingbase gets its own DAO class.
        assertInstanceOf(KingbaseSpatialDao.class, source.getDao());
        assertThrows(BusinessException.class, () -> pg("kingbase8", "no_such_db").isValid());
    }

    @Test
    void mysqlGetsUtcAndNamesWrongAccountsAndUnknownDatabases() throws Exception {
        MysqlDataSource source = (MysqlDataSource) DataSourceFactory.create(TestDatabases.mysqlUrl(), TestDatabases.MYSQL_USER, TestDatabases.MYSQL_PASSWORD);
        // The factory appends serverTimezone=UTC to the MySQL URL.
        assertTrue(source.getUrl().endsWith("?serverTimezone=UTC"));
        assertPooled(source);
        assertInstanceOf(MysqlSpatialDao.class, source.getDao());
        // A wrong password and an unknown database give different messages; the unknown database
        // is made by appending "_none" to the URL.
        MysqlDataSource wrongPassword = (MysqlDataSource) DataSourceFactory.create(TestDatabases.mysqlUrl(), TestDatabases.MYSQL_USER, "wrong");
        assertEquals("账号和密码错误", assertThrows(BusinessException.class, wrongPassword::isValid).getMessage());
        MysqlDataSource noDatabase = (MysqlDataSource) DataSourceFactory.create(TestDatabases.mysqlUrl() + "_none", TestDatabases.MYSQL_USER, TestDatabases.MYSQL_PASSWORD);
        assertEquals("数据库不存在", assertThrows(BusinessException.class, noDatabase::isValid).getMessage());
    }

    /** No Oracle server can be had: the pool is built with the Oracle driver and cannot connect. */
    @Test
    void oracleWithNoServer() throws Exception {
        // Nothing answers on port 1 of localhost, so every connect attempt fails.
        String url = "jdbc:oracle:thin:@localhost:1:XE";
        OracleDataSource source = (OracleDataSource) DataSourceFactory.create(url, "scott", "tiger");
        assertEquals("oracle.jdbc.driver.OracleDriver", source.getType().getDriver());
        // Here the message is only the prefix and the URL, with no reason part, unlike the
        // PostgreSQL case.
        assertEquals("连接失败，" + url, assertThrows(BusinessException.class, source::isValid).getMessage());
        // getDao needs a live connection, so it fails with an SQLException rather than a
        // BusinessException.
        assertThrows(SQLException.class, source::getDao);
        // The pool is closed by hand since no cache holds it.
        source.close();
    }
}
