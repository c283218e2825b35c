/*
 * Maps a numeric separator code to its delimiter: 1 is a comma, 2 a space and 3 a tab. Any other
 * code, including null, yields null.
 */
package org.welrafen.database.relation.database.reflector;

import java.util.HashMap;
import java.util.Map;

public class SepTypeReflector {
    private static Map<Integer, String> sepTypes = new HashMap<>(3);

    static {
        sepTypes.put(1, ",");
        sepTypes.put(2, " ");
        sepTypes.put(3, "\t");
    }

    public static String getSep(Integer sepType){
        return sepTypes.get(sepType);
    }
}
