package org.welrafen.database.relation.database;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

/**
 * The test servers, from system properties with local defaults, and the fixture scripts.
 */
public final class TestDatabases {
    public static final String PG = System.getProperty("test.pg.address", "localhost:5432/catalog_test");
    public static final String PG_USER = System.getProperty("test.pg.user", "catalog");
    public static final String PG_PASSWORD = System.getProperty("test.pg.password", "catalog");
    public static final String MYSQL = System.getProperty("test.mysql.address", "localhost:3306/catalog_test");
    public static final String MYSQL_USER = System.getProperty("test.mysql.user", "catalog");
    public static final String MYSQL_PASSWORD = System.getProperty("test.mysql.password", "catalog");
    /** Where the test command leaves the shapefile and the FileGDB, relative to the project root. */
    public static final String DATA = System.getProperty("test.data", "target/testdata");

    private TestDatabases() {
    }

    /**
     * A url to the PostGIS server for the driver prefix postgresql, highgo or kingbase8. The
     * Kingbase driver binds parameters with KingbaseES's type oids, which PostgreSQL does not
     * know, so its url has it send them inline.
     */
    public static String pgUrl(String driver) {
        return "jdbc:" + driver + "://" + PG + ("kingbase8".equals(driver) ? "?preferQueryMode=simple" : "");
    }

    public static String mysqlUrl() {
        return "jdbc:mysql://" + MYSQL;
    }

    /** Runs a script of the test resources, one statement per ';' at a line's end. */
    public static void run(Connection conn, String script) throws Exception {
        try (InputStream in = TestDatabases.class.getResourceAsStream("/" + script);
             Scanner scanner = new Scanner(in, "UTF-8");
             Statement st = conn.createStatement()) {
            for (String sql : scanner.useDelimiter("\\A").next().split(";\\s*\n")) {
                st.execute(sql);
            }
        }
    }
}
