package org.welrafen.database.relation.database.bean;

/**
 * Geometry types of a spatial column. GEOMETRY stands for a generic column whose rows give no
 * concrete type.
 */
public enum GeometryType {
    POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, GEOMETRY
}
