/*
 * Checks three lookups: a geometry type name to a JTS class name, a source type name to a
 * PostgreSQL type, and a numeric code to a field separator. In every case shown, an input with no
 * entry gives null.
 */
package org.welrafen.database.relation.database.reflector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ReflectorTest {
    @Test
    void geometryClassLookUpIsExactAndUnknownOrEmptyGiveNull() {
        assertEquals("org.locationtech.jts.geom.MultiPolygon", GeometryClassReflector.reflect("MULTIPOLYGON"));
        // Lookup is case-sensitive: lower-case "multipolygon" gives null.
        assertNull(GeometryClassReflector.reflect("multipolygon"));
        assertNull(GeometryClassReflector.reflect(""));
        assertNull(GeometryClassReflector.reflect(null));
    }

    @Test
    void pgTypeLookUp() {
        assertEquals("numeric", PgTypeReflector.reflect("Number"));
        assertEquals("timestamp", PgTypeReflector.reflect("Date"));
        assertNull(PgTypeReflector.reflect("Blob"));
        assertNull(PgTypeReflector.reflect(""));
    }

    @Test
    void separatorLookUp() {
        assertEquals(",", SepTypeReflector.getSep(1));
        // Code 3 maps to a tab; code 4 and null have no entry.
        assertEquals("\t", SepTypeReflector.getSep(3));
        assertNull(SepTypeReflector.getSep(4));
        assertNull(SepTypeReflector.getSep(null));
    }
}
