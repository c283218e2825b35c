/*
 * Checks that PreparedStatementUtils.executeQuery binds parameters in order whether they come as
 * an array, as loose arguments or as a List, and that it also runs a statement with no parameters.
 */
package org.welrafen.database.relation.database.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;

class PreparedStatementUtilsTest {
    /**
     * Each placeholder is cast to text, so an integer binds too and the joined string shows the
     * order: a, 2, c gives "a-2-c".
     */
    private static final String SQL = "select ?::text || '-' || ?::text || '-' || ?::text as joined";

    @Test
    void theArrayLooseAndListFormsBindInOrder() throws Exception {
        try (Connection conn = DriverManager.getConnection(TestDatabases.pgUrl("postgresql"), TestDatabases.PG_USER, TestDatabases.PG_PASSWORD)) {
            assertEquals("a-b-c", joined(PreparedStatementUtils.executeQuery(conn.prepareStatement(SQL), new Object[]{"a", "b", "c"})));
            assertEquals("a-2-c", joined(PreparedStatementUtils.executeQuery(conn.prepareStatement(SQL), "a", 2, "c")));
            // The list c, b, a gives "c-b-a", so list order is kept when binding.
            assertEquals("c-b-a", joined(PreparedStatementUtils.executeQuery(conn.prepareStatement(SQL), Arrays.asList("c", "b", "a"))));
            PreparedStatement none = conn.prepareStatement("select 1 as joined");
            assertEquals("1", joined(PreparedStatementUtils.executeQuery(none)));
        }
    }

    private static String joined(ResultSet rs) throws Exception {
        // Moves to the single row before reading the joined column.
        assertTrue(rs.next());
        return rs.getString("joined");
    }
}
