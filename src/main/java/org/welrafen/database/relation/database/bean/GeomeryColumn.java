/*
 * Immutable holder of one geometry column's name, SRID and type text, set only by the constructor;
 * SpatialDataSet keeps a list of these per table.
 */
package org.welrafen.database.relation.database.bean;

/**
 * One geometry column of a spatial table.
 */
public class GeomeryColumn {
    private String name;
    private Integer srid;
    private String type;

    public GeomeryColumn(String name, Integer srid, String type) {
        this.name = name;
        this.srid = srid;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Integer getSrid() {
        return srid;
    }

    public String getType() {
        return type;
    }
}
