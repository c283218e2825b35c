/*
 * Mutable bean that getGeometryInfo fills with one geometry column's name, SRID and enum type.
 * Each field stays null until its setter runs, and the OGR tests expect an SRID of 0 where a
 * layer's reference is unknown.
 */
package org.welrafen.database.relation.database.bean;

/**
 * Geometry column of a table: its name, SRID and type.
 */
public class GeometryInfo {
    private String geometryFieldName;
    private Integer srid;
    private GeometryType type;

    public String getGeometryFieldName() {
        return geometryFieldName;
    }

    public void setGeometryFieldName(String geometryFieldName) {
        this.geometryFieldName = geometryFieldName;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public GeometryType getType() {
        return type;
    }

    public void setType(GeometryType type) {
        this.type = type;
    }
}
