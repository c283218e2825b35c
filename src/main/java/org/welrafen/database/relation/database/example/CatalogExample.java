/*
 * Command-line walk through the DAO contract against any source the factory can build from a url.
 * An OGR source gets an OgrSpatialDao built around its connection. Every other source is asked
 * through reflection for a public no-argument getDao. Then getSpatialTable, getGeometryInfo,
 * getExtent and list run in that order, all against the first page. Rows are printed only where
 * the DAO does not answer list with UnsupportedOperationException.
 */
package org.welrafen.database.relation.database.example;

import java.util.List;
import java.util.Map;

import org.welrafen.database.relation.database.bean.GeometryInfo;
import org.welrafen.database.relation.database.bean.PageResult;
import org.welrafen.database.relation.database.bean.SpatialDataSet;
import org.welrafen.database.relation.database.dao.IRelationSpatialDao;
import org.welrafen.database.relation.database.dao.impl.OgrSpatialDao;
import org.welrafen.database.relation.database.datasource.DataSource;
import org.welrafen.database.relation.database.datasource.impl.OgrDataSource;
import org.welrafen.database.relation.database.datasource.manager.DataSourceFactory;

/**
 * Opens a source by url with DataSourceFactory and prints the first page of its spatial tables, the extent of the first
 * and its first rows. Arguments: url [user [password]].
 */
public class CatalogExample {
    public static void main(String[] args) throws Exception {
        // Without a url this throws ArrayIndexOutOfBoundsException; user and password default to
        // empty strings.
        String url = args[0];
        String user = args.length > 1 ? args[1] : "";
        String password = args.length > 2 ? args[2] : "";
        DataSource source = DataSourceFactory.create(url, user, password);
        // Every source but OGR makes its own DAO.
        IRelationSpatialDao dao = source instanceof OgrDataSource ? new OgrSpatialDao(source.getConnection())
                : (IRelationSpatialDao) source.getClass().getMethod("getDao").invoke(source);

        // Page 0 with 10 rows and a null keyword, which the tests show returns tables of any name.
        PageResult<SpatialDataSet> page = dao.getSpatialTable(0, 10, null);
        System.out.println(page.getCount() + " spatial tables");
        for (SpatialDataSet table : page.getData()) {
            // Takes only the first geometry column, so a table with several, like MySQL's
            // my_two_geoms, shows just one.
            String column = table.getGeomeryColumnList().get(0).getName();
            GeometryInfo info = dao.getGeometryInfo(table.getName(), column);
            // MysqlSpatialDao answers null for a column without values: print the column getSpatialTable gave.
            System.out.println("  " + table.getName() + ": " + (info == null ? column : info.getGeometryFieldName() + ", SRID " + info.getSrid() + ", " + info.getType()));
        }
        // The loop above already copes with an empty page; this guard keeps the get(0) calls below
        // from failing.
        if (page.getData().isEmpty()) {
            return;
        }
        String first = page.getData().get(0).getName();
        String geometryField = page.getData().get(0).getGeomeryColumnList().get(0).getName();
        System.out.println("extent of " + first + ": " + dao.getExtent(first, geometryField));
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) dao.list(first, 0, 5, null, null, geometryField).get("data");
            rows.forEach(row -> System.out.println("  " + row));
        } catch (UnsupportedOperationException e) {
            System.out.println("this source does not list rows");
        }
    }
}
