/*
 * Exercises the static DataSourceManager cache. Pools are keyed by an id of the form
 * url@user/password; a pool is built on the first connection and then reused, and it is not cached
 * when that first connection fails. Keys can be counted, listed and cleared by text, and a pool
 * idle past EXPIRED_TIMEOUT counts as expired and is dropped and closed by DataSourceCollector.
 * Because the cache and the timeout are static and shared, each test starts from clearAll, and the
 * collector test restores the timeout it changes.
 */
package org.welrafen.database.relation.database.datasource.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welrafen.database.relation.database.TestDatabases;
import org.welrafen.database.relation.database.datasource.DataSource;

class DataSourceManagerTest {
    private static final String URL = TestDatabases.pgUrl("postgresql");
    private static final String ID = URL + "@" + TestDatabases.PG_USER + "/" + TestDatabases.PG_PASSWORD;

    @BeforeEach
    void empty() {
        // The cache is static, so it is emptied before each test so that counts such as
        // getCacheSize do not see pools left by earlier tests.
        DataSourceManager.clearAll();
    }

    @Test
    void aPoolIsBuiltOnceCachedUnderItsIdAndReused() throws Exception {
        try (Connection first = DataSourceManager.getConnection(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD)) {
            assertTrue(first.isValid(5));
        }
        // The first getConnection left its pool cached under ID.
        DataSource pool = DataSourceManager.getPool(ID);
        assertNotNull(pool);
        DataSourceManager.getConnection(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD).close();
        // The second call reuses that pool instead of building another, so the cache still holds
        // one entry.
        assertSame(pool, DataSourceManager.getPool(ID));
        assertEquals(1, DataSourceManager.getCacheSize());
    }

    @Test
    void aPoolThatGivesNoFirstConnectionIsNotCached() {
        assertThrows(Exception.class, () -> DataSourceManager.getConnection(URL, TestDatabases.PG_USER, "wrong"));
        // A pool whose first connection fails is not left in the cache.
        assertFalse(DataSourceManager.has(URL + "@" + TestDatabases.PG_USER + "/wrong"));
    }

    @Test
    void aPoolIdOpensItsSource() throws Exception {
        // getConnection(id) parses the id back into URL, user and password and caches the pool
        // under that id.
        DataSourceManager.getConnection(ID).close();
        assertTrue(DataSourceManager.has(ID));
        // This URL contains its own "@", and the test requires it to come back whole from the id.
        String withAt = URL + "?ApplicationName=cat@log";
        String id = withAt + "@" + TestDatabases.PG_USER + "/" + TestDatabases.PG_PASSWORD;
        DataSourceManager.getConnection(id).close();
        assertEquals(withAt, DataSourceManager.getPool(id).getUrl());
    }

    @Test
    void cacheCalls() throws Exception {
        DataSource pg = DataSourceFactory.create(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
        // One source is cached under three keys; only the keys matter to the calls below.
        DataSourceManager.putCache("jdbc:postgresql://a@u/p", pg);
        DataSourceManager.putCache("jdbc:postgresql://b@u/p", pg);
        DataSourceManager.putCache("jdbc:mysql://c@u/p", pg);
        // Counting and listing by "postgresql" or "mysql" match text inside the key, not only at
        // its start.
        assertEquals(2, DataSourceManager.getCacheSize("postgresql"));
        assertEquals(3, DataSourceManager.getCacheAllkey().size());
        assertEquals(Collections.singletonList("jdbc:mysql://c@u/p"), DataSourceManager.getCacheListkey("mysql"));
        // clearAll does not match inside the key: "jdbc:postgresql" removes both postgresql keys,
        // but "mysql" then removes nothing, since that key begins with "jdbc:".
        DataSourceManager.clearAll("jdbc:postgresql");
        assertEquals(1, DataSourceManager.getCacheSize());
        DataSourceManager.clearAll("mysql");
        assertEquals(1, DataSourceManager.getCacheSize());
        // clearOnly removes one exact key, after which getCacheInfo returns null for it.
        DataSourceManager.clearOnly("jdbc:mysql://c@u/p");
        assertEquals(0, DataSourceManager.getCacheSize());
        assertNull(DataSourceManager.getCacheInfo("jdbc:mysql://c@u/p"));
    }

    @Test
    void aPoolIdlePastTheTimeoutIsExpired() throws Exception {
        DataSource pg = DataSourceFactory.create(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
        pg.getConnection().close();
        DataSourceManager.putCache(ID, pg);
        assertFalse(DataSourceManager.getCacheInfo(ID).isExpired());
        // Backdating by exactly EXPIRED_TIMEOUT is enough for the pool to count as expired when
        // checked.
        pg.setUpdateTime(System.currentTimeMillis() - DataSourceManager.EXPIRED_TIMEOUT);
        assertTrue(DataSourceManager.cacheExpired(pg));
        assertTrue(DataSourceManager.getCacheInfo(ID).isExpired());
        // A null source is reported as not expired.
        assertFalse(DataSourceManager.cacheExpired(null));
        pg.close();
    }

    @Test
    void theCollectorClosesAndDropsIdlePools() throws Exception {
        DataSource idle = DataSourceFactory.create(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
        DataSource busy = DataSourceFactory.create(URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
        idle.getConnection().close();
        busy.getConnection().close();
        long timeout = DataSourceManager.EXPIRED_TIMEOUT;
        // A 60-second timeout is set for this test and restored in finally, because
        // EXPIRED_TIMEOUT is a shared static.
        DataSourceManager.EXPIRED_TIMEOUT = 60 * 1000;
        try {
            // idle is backdated by 120 seconds, twice the timeout, while busy keeps its fresh
            // update time.
            idle.setUpdateTime(System.currentTimeMillis() - 2 * DataSourceManager.EXPIRED_TIMEOUT);
            DataSourceManager.putCache("idle", idle);
            DataSourceManager.putCache("busy", busy);
            DataSourceCollector.start();
            // Polls up to 50 times at 100 ms, about 5 seconds in all, for the collector to drop
            // the idle pool.
            for (int i = 0; i < 50 && DataSourceManager.has("idle"); i++) {
                Thread.sleep(100);
            }
        } finally {
            DataSourceManager.EXPIRED_TIMEOUT = timeout;
        }
        assertFalse(DataSourceManager.has("idle"));
        assertTrue(DataSourceManager.has("busy"));
        Thread.sleep(100); // the pool is dropped before it is closed
        // The dropped pool has since been closed, so borrowing from it fails.
        assertThrows(Exception.class, idle::getConnection);
        busy.close();
    }
}
