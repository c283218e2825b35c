/*
 * Checks that DataSourceFactory picks the source class from the URL scheme and refuses URLs or
 * credentials it cannot use. JDBC schemes need a user, while the Spark, file and HBase schemes are
 * accepted with null credentials.
 */
package org.welrafen.database.relation.database.datasource.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.connection.HbaseConnectionImpl;
import org.welrafen.database.relation.database.datasource.impl.HbaseDataSource;
import org.welrafen.database.relation.database.datasource.impl.HighgoDataSource;
import org.welrafen.database.relation.database.datasource.impl.KingbaseDataSource;
import org.welrafen.database.relation.database.datasource.impl.MysqlDataSource;
import org.welrafen.database.relation.database.datasource.impl.OgrDataSource;
import org.welrafen.database.relation.database.datasource.impl.OracleDataSource;
import org.welrafen.database.relation.database.datasource.impl.PostgresDataSource;
import org.welrafen.database.relation.database.datasource.impl.SparkDataSource;
import org.welrafen.database.relation.database.exception.BusinessException;

class DataSourceFactoryTest {
    private static final String PG_USER = TestDatabases.PG_USER;
    private static final String PG_PASSWORD = TestDatabases.PG_PASSWORD;

    @Test
    void theUrlPicksTheSource() throws Exception {
        assertInstanceOf(PostgresDataSource.class, DataSourceFactory.create(TestDatabases.pgUrl("postgresql"), PG_USER, PG_PASSWORD));
        assertInstanceOf(HighgoDataSource.class, DataSourceFactory.create(TestDatabases.pgUrl("highgo"), PG_USER, PG_PASSWORD));
        assertInstanceOf(KingbaseDataSource.class, DataSourceFactory.create(TestDatabases.pgUrl("kingbase8"), PG_USER, PG_PASSWORD));
        assertInstanceOf(MysqlDataSource.class, DataSourceFactory.create(TestDatabases.mysqlUrl(), TestDatabases.MYSQL_USER, TestDatabases.MYSQL_PASSWORD));
        // The Oracle source builds a pool as soon as it is created, so it is closed straight away.
        OracleDataSource oracle = (OracleDataSource) DataSourceFactory.create("jdbc:oracle:thin:@localhost:1:XE", "scott", "tiger");
        oracle.close();
        // Non-JDBC schemes accept null user and password.
        assertInstanceOf(SparkDataSource.class, DataSourceFactory.create("http://localhost:4040", null, null));
        // Both shp and fgdb paths map to OgrDataSource.
        assertInstanceOf(OgrDataSource.class, DataSourceFactory.create("shp://" + TestDatabases.DATA + "/roads.shp", null, null));
        assertInstanceOf(OgrDataSource.class, DataSourceFactory.create("fgdb://" + TestDatabases.DATA + "/sample.gdb", null, null));
        HbaseConnectionImpl hbase = (HbaseConnectionImpl) DataSourceFactory.create("hbase://localhost:2181/ns", null, null).getConnection();
        assertEquals("hbase://localhost:2181", hbase.getUrl());
        assertEquals("ns", hbase.getNamespace());
        // An hdfs URL also gives an HbaseDataSource.
        assertInstanceOf(HbaseDataSource.class, DataSourceFactory.create("hdfs://localhost:9000/ns", null, null));
    }

    @Test
    void emptyUnknownOrIncompleteUrlsAreRefused() {
        // An empty URL and, for a JDBC URL, an empty user both get the missing-parameters message;
        // of these three cases, only the unknown ftp scheme gets the parameter-error message.
        assertEquals("数据库连接错误，缺少必要的连接参数", assertThrows(BusinessException.class, () -> DataSourceFactory.create("", "u", "p")).getMessage());
        assertEquals("连接参数错误", assertThrows(BusinessException.class, () -> DataSourceFactory.create("ftp://localhost/x", "u", "p")).getMessage());
        assertEquals("数据库连接错误，缺少必要的连接参数", assertThrows(BusinessException.class, () -> DataSourceFactory.create(TestDatabases.pgUrl("postgresql"), "", "p")).getMessage());
    }
}
