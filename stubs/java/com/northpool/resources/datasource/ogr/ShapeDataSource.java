// Stand-in for the outside OGR reader's shapefile source, which no registry serves.
package com.northpool.resources.datasource.ogr;

import java.io.IOException;

public class ShapeDataSource extends OgrShellDataSource {
    public ShapeDataSource(String path) throws IOException {
        super(path);
    }
}
