package org.welrafen.database.relation.database.constants;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjSRIDType {
    /**
     * The SRIDs the map supports, as keys: WGS 84, CGCS2000, Web Mercator and the CGCS2000
     * Gauss-Krüger zones 4491 to 4554.
     */
    public static final Map<Integer, String> ProjSRID = new LinkedHashMap<>();

    static {
        ProjSRID.put(4326, "EPSG:4326");
        ProjSRID.put(4490, "EPSG:4490");
        ProjSRID.put(3857, "EPSG:3857");
        for (int srid = 4491; srid <= 4554; srid++) {
            ProjSRID.put(srid, "EPSG:" + srid);
        }
    }
}
