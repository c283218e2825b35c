/*
 * File-backed source that uses no pool. The constructor picks a shell data source by the path's
 * extension and wraps it with the path in an OgrConnectionImpl. It also keeps that connection's
 * read-shell data source in ogrDataSource. getConnection returns the same wrapper every time.
 */
package org.welrafen.database.relation.database.datasource.impl;

import com.northpool.resources.datasource.ogr.FGDBDataSource;
import com.northpool.resources.datasource.ogr.IOgrShellDataSource;
import com.northpool.resources.datasource.ogr.ShapeDataSource;

import java.io.IOException;
import java.sql.Connection;

import org.welrafen.database.relation.database.connection.OgrConnectionImpl;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgrDataSource extends DataSource
{
    private Logger logger = LoggerFactory.getLogger(OgrDataSource.class);
    OgrConnectionImpl connection;
    org.gdal.ogr.DataSource ogrDataSource;
    public OgrDataSource(String filePath) throws IOException {
        IOgrShellDataSource shellDataSource = null;
        // Only .gdb and .shp are matched. Any other extension passes a null shellDataSource on to
        // OgrConnectionImpl.
        if(filePath.endsWith(".gdb")){
            shellDataSource = new FGDBDataSource(filePath);
        }
        else if(filePath.endsWith(".shp")){
            shellDataSource = new ShapeDataSource(filePath);
        }
        OgrConnectionImpl ogrConnection = new OgrConnectionImpl(shellDataSource,filePath);
        this.connection = ogrConnection;
        this.ogrDataSource = ogrConnection.getReadShell().getDataSource();
    }


    /**
     * Reports true without touching the file.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

}
