/*
 * Maps upper-case geometry type names to fully qualified JTS geometry class names, using a static
 * lookup table that is filled once when the class loads.
 */
package org.welrafen.database.relation.database.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GeometryClassReflector {
    static Map<String, String> map = new HashMap<>(6);

    static {
        map.put("POINT", "org.locationtech.jts.geom.Point");
        map.put("MULTIPOINT", "org.locationtech.jts.geom.MultiPoint");
        map.put("LINESTRING", "org.locationtech.jts.geom.LineString");
        map.put("MULTILINESTRING", "org.locationtech.jts.geom.MultiLineString");
        map.put("POLYGON", "org.locationtech.jts.geom.Polygon");
        map.put("MULTIPOLYGON", "org.locationtech.jts.geom.MultiPolygon");
    }

    /**
     * The lookup is case-sensitive: "POINT" gives the Point class name, while "point", any
     * unlisted type, null or an empty string give null.
     */
    public static String reflect(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        return map.get(type);
    }
}
