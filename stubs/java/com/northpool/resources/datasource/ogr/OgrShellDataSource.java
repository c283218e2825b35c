// Stand-in for the outside OGR reader, which no registry serves: opens a file read-only with GDAL.
package com.northpool.resources.datasource.ogr;

import com.northpool.resources.datasource.ogr.shell.read.IOgrReadShell;

import java.io.IOException;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.ogr;

abstract class OgrShellDataSource implements IOgrShellDataSource {
    private final IOgrReadShell readShell;

    OgrShellDataSource(String path) throws IOException {
        DataSource dataSource = ogr.Open(path, 0);
        if (dataSource == null) {
            throw new IOException("GDAL cannot open " + path);
        }
        readShell = () -> dataSource;
    }

    @Override
    public IOgrReadShell getReadShell() {
        return readShell;
    }
}
