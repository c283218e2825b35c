// Stand-in for the outside OGR reader's FileGDB source, which no registry serves.
package com.northpool.resources.datasource.ogr;

import java.io.IOException;

public class FGDBDataSource extends OgrShellDataSource {
    public FGDBDataSource(String path) throws IOException {
        super(path);
    }
}
