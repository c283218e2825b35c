/*
 * Highgo source that reuses the postgres pool setup, getDao and isValid from PostgresDataSource,
 * changing only the type; isValid therefore loads the highgo driver.
 */
package org.welrafen.database.relation.database.datasource.impl;

import java.sql.SQLException;

import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighgoDataSource extends PostgresDataSource {
    private Logger logger = LoggerFactory.getLogger(HighgoDataSource.class);

    public HighgoDataSource(String url, String userName, String password) throws SQLException {
        super(url, userName, password, DataSource.DataSourceType.highgo);
    }
}
