/*
 * Mutable bean for one update of a target layer, holding its time and its geometry as WKT;
 * getUpdateNode returns lists of these grouped under String keys.
 */
package org.welrafen.database.relation.database.bean;

import java.util.Date;

/**
 * An update of a target layer: when it happened and where, as WKT.
 */
public class UpdateNodeBean {
    private String targetLayer;
    /**
     * The getter hands back the same Date instance the setter received.
     */
    private Date operationTime;
    private String wkt;

    public String getTargetLayer() {
        return targetLayer;
    }

    public void setTargetLayer(String targetLayer) {
        this.targetLayer = targetLayer;
    }

    public Date getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }

    public String getWkt() {
        return wkt;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }
}
