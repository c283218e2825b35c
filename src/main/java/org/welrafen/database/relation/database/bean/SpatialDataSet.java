/*
 * Mutable bean for one spatial table or layer, as getSpatialTable and getSpatialTableWithColumns
 * return it inside a PageResult. It has only plain getters and setters, so every field starts
 * null, getIsView and getBbox included. Callers must treat any part no DAO has set as absent. The
 * tests read the name, the SRID, the geometry column list and, from the with-columns call, the
 * column list.
 */
package org.welrafen.database.relation.database.bean;

import java.util.List;

/**
 * A spatial table or layer with its geometry columns, and with its columns where they are read.
 */
public class SpatialDataSet {
    private String name;
    private Integer srid;
    /**
     * Kept as text for the whole table, apart from the per-column type held in geomeryColumnList.
     */
    private String geometryType;
    private String comment;
    private List<Index> indexes;
    /**
     * Tests take element 0 as the table's geometry column, but a MySQL table such as my_two_geoms
     * lists two, a and b.
     */
    private List<GeomeryColumn> geomeryColumnList;
    private List<TableColumn> columnList;
    private Boolean isView;
    /**
     * Four numbers with no order fixed here: RelationSpatialDao.getBBox yields minX, minY, maxX,
     * maxY.
     */
    private Double[] bbox;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    public List<GeomeryColumn> getGeomeryColumnList() {
        return geomeryColumnList;
    }

    public void setGeomeryColumnList(List<GeomeryColumn> geomeryColumnList) {
        this.geomeryColumnList = geomeryColumnList;
    }

    public List<TableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<TableColumn> columnList) {
        this.columnList = columnList;
    }

    public Boolean getIsView() {
        return isView;
    }

    public void setIsView(Boolean isView) {
        this.isView = isView;
    }

    public Double[] getBbox() {
        return bbox;
    }

    public void setBbox(Double[] bbox) {
        this.bbox = bbox;
    }
}
