// Stand-in for the outside OGR reader's data source type, which no registry serves: only what this
// library calls.
package com.northpool.resources.datasource.ogr;

import com.northpool.resources.datasource.ogr.shell.read.IOgrReadShell;

public interface IOgrShellDataSource {
    IOgrReadShell getReadShell();
}
