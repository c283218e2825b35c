// Stand-in for the outside OGR reader's read shell, which no registry serves: only what this
// library calls.
package com.northpool.resources.datasource.ogr.shell.read;

import org.gdal.ogr.DataSource;

public interface IOgrReadShell {
    DataSource getDataSource();
}
