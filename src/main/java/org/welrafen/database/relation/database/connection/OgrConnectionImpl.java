package org.welrafen.database.relation.database.connection;

import com.northpool.resources.datasource.ogr.IOgrShellDataSource;
import com.northpool.resources.datasource.ogr.shell.read.IOgrReadShell;

/**
 * The connection of a file source read through OGR.
 */
public class OgrConnectionImpl extends BaseConnection {
    private IOgrShellDataSource shellDataSource;

    /**
     * The shell data source has already opened filePath, so the path itself is not kept.
     */
    public OgrConnectionImpl(IOgrShellDataSource shellDataSource, String filePath) {
        this.shellDataSource = shellDataSource;
    }

    public IOgrReadShell getReadShell() {
        return shellDataSource.getReadShell();
    }
}
