/*
 * Builds the DataSource implementation that matches a connection url. getDbType classifies the url
 * by substring or by scheme prefix, and create switches on that type to construct the matching
 * class, rewriting the url for MySQL and ogr first. An empty url or an unrecognised one raises
 * BusinessException. DataSourceManager calls create whenever it has no cached pool for a key.
 */
package org.welrafen.database.relation.database.datasource.manager;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.datasource.impl.HbaseDataSource;
import org.welrafen.database.relation.database.datasource.impl.HighgoDataSource;
import org.welrafen.database.relation.database.datasource.impl.KingbaseDataSource;
import org.welrafen.database.relation.database.datasource.impl.MysqlDataSource;
import org.welrafen.database.relation.database.datasource.impl.OgrDataSource;
import org.welrafen.database.relation.database.datasource.impl.OracleDataSource;
import org.welrafen.database.relation.database.datasource.impl.PostgresDataSource;
import org.welrafen.database.relation.database.datasource.impl.SparkDataSource;
import org.welrafen.database.relation.database.exception.BusinessException;

/**
 * DataSource Factory
 */
public class DataSourceFactory {
    /**
     * The url must be non-empty. user and password are passed through unchanged, except for ogr
     * and hbase, whose constructors receive only the url.
     */
    public static DataSource create(String url, String user, String password) throws SQLException, IOException {
        if(StringUtils.isEmpty(url)) {
            throw new BusinessException("数据库连接错误，缺少必要的连接参数");
        }
        DataSource dataSource = null;
        DataSource.DataSourceType type = getDbType(url);
        switch (type) {
            case postgres:
                dataSource = new PostgresDataSource(url, user, password);
                break;
            case postgre:
                dataSource = new PostgresDataSource(url, user, password);
                break;
            case kingbase:
                dataSource = new KingbaseDataSource(url,user, password);
                break;
            case highgo:
                dataSource = new HighgoDataSource(url, user, password);
                break;
            case mysql:
                if (url.indexOf("serverTimezone") == -1) {
                    if (url.indexOf("?") == -1) {
                        url = url + "?serverTimezone=UTC";
                    } else {
                        url = url + "&serverTimezone=UTC";
                    }
                }
                dataSource = new MysqlDataSource(url, user, password);
                break;
            case oracle:
                dataSource = new OracleDataSource(url, user, password);
                break;
            case spark:
                dataSource = new SparkDataSource(url, user, password);
                break;
            case ogr:
                dataSource = new OgrDataSource(url.substring(url.lastIndexOf("//") + 2));
                break;
            case hbase:
                dataSource = new HbaseDataSource(url);
                break;
        }
        return dataSource;
    }

    private static DataSource.DataSourceType getDbType(String url){
        if(url.contains("postgresql")) {
            return DataSource.DataSourceType.postgres;
        } else if(url.contains("mysql")) {
            return DataSource.DataSourceType.mysql;
        } else if(url.contains("oracle")) {
            return DataSource.DataSourceType.oracle;
        } else if(url.contains("kingbase8")) {
            return DataSource.DataSourceType.kingbase;
        } else if(url.contains("http")) {
            // Any url containing "http", including "https", is treated as spark.
            return DataSource.DataSourceType.spark;
        } else if(url.contains("highgo")) {
            return DataSource.DataSourceType.highgo;
        }
        if (url.startsWith("shp://")) {
            return DataSource.DataSourceType.ogr;
        }
        if (url.startsWith("fgdb://")) {
            return DataSource.DataSourceType.ogr;
        }
        if (url.startsWith("hbase://") || url.startsWith("hdfs://")) {
            return DataSource.DataSourceType.hbase;
        }
        // Reached when no substring or prefix matched.
        throw new BusinessException("连接参数错误");
    }
}
