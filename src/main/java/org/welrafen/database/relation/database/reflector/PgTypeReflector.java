/*
 * Translates generic field type names (Number, String, Date) into PostgreSQL column types.
 */
package org.welrafen.database.relation.database.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PgTypeReflector {
    private static Map<String, String> typesMap = new HashMap<>();

    static {
        typesMap.put("Number", "numeric");
        typesMap.put("String", "text");
        typesMap.put("Date", "timestamp");
    }

    /**
     * The lookup is case-sensitive: "Date" gives "timestamp", while null, empty or unknown names
     * give null.
     */
    public static String reflect(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        return typesMap.get(type);
    }
}
