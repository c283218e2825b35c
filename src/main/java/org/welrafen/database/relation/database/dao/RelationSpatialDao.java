/*
 * Abstract base that holds one JDBC Connection and uses it for every call. It turns getExtent's
 * WKT into a bounding box, checks the connection and a view's vid column, and routes both public
 * list methods to protected ones. Those receive the connection and the table's getFields result as
 * well. Subclasses supply the rest of IRelationSpatialDao.
 */
package org.welrafen.database.relation.database.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.welrafen.database.relation.database.bean.TableColumn;
import org.welrafen.database.relation.database.exception.BusinessException;

/**
 * Base of the spatial DAOs: each works over the one connection it is built with.
 */
public abstract class RelationSpatialDao implements IRelationSpatialDao {
    /**
     * Never opened or closed here; isValidate only reports whether it has been closed.
     */
    protected Connection conn;

    public RelationSpatialDao(Connection conn) {
        this.conn = conn;
    }

    /**
     * The envelope of getExtent's WKT as minX, minY, maxX, maxY; null when there is no extent.
     */
    @Override
    public Double[] getBBox(String tableName, String field) throws SQLException {
        String wkt = getExtent(tableName, field);
        if (StringUtils.isEmpty(wkt)) {
            return null;
        }
        try {
            // Example: POLYGON ((110 30, 110 31, 111 31, 111 30, 110 30)) has the envelope
            // 110..111 by 30..31, which gives {110.0, 30.0, 111.0, 31.0}.
            Envelope envelope = new WKTReader().read(wkt).getEnvelopeInternal();
            return new Double[]{envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY()};
        } catch (ParseException e) {
            // Malformed WKT is wrapped as an SQLException that carries the text, so callers deal
            // with the same checked exception as for the query.
            throw new SQLException("范围解析失败：" + wkt, e);
        }
    }

    /**
     * A view can be registered only when it has a vid column.
     */
    protected void checkViewVid(String viewName) throws SQLException {
        // List.contains compares names exactly and with case, so a column named VID does not pass.
        if (!getFieldNames(viewName).contains("vid")) {
            throw new BusinessException("视图 " + viewName + " 缺少vid字段");
        }
    }

    @Override
    public void isValidate() throws SQLException {
        // A null connection is rejected the same way as a closed one, while isClosed itself may
        // throw SQLException.
        if (conn == null || conn.isClosed()) {
            throw new BusinessException("数据库连接已关闭");
        }
    }

    @Override
    public Map<String, Object> list(String tableName, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField) throws SQLException {
        // getFields(tableName) is fetched on every call and passed on, so the subclass query gets
        // the column list without looking it up again.
        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, getFields(tableName));
    }

    @Override
    public Map<String, Object> list(String tableName, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, String sortField, String sortType) throws SQLException {
        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, getFields(tableName), sortField, sortType);
    }

    /**
     * Subclass hooks receive the shared connection and the column list; the six-argument list uses
     * this sortless form.
     */
    protected abstract Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException;

    protected abstract Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException;
}
