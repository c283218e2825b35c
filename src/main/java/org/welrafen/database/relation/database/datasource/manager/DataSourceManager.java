/*
 * Keeps a process-wide cache of DataSource pools, keyed by a pool id of the form
 * url@user/password, in a ConcurrentHashMap that DataSourceCollector also reads. Loading the class
 * starts the collector thread. getConnection either reuses a cached pool or builds one through
 * DataSourceFactory, caches it and returns a connection. The remaining methods look up, count or
 * remove entries by exact key or by key pattern. Removing an entry does not close its pool: only
 * getConnection on failure and the collector on expiry call close.
 */
package org.welrafen.database.relation.database.datasource.manager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welrafen.database.relation.database.datasource.DataSource;

/**
 * DataSource Manager
 */
public class DataSourceManager {
    /**
     * Maps pool id to pool. DataSourceCollector in the same package reads this map directly.
     */
    protected static Map<String, DataSource> pools = new ConcurrentHashMap<>();
    /**
     * 15 * 60 * 1000 = 900,000 ms. Both cacheExpired and the collector add this to a pool's update
     * time.
     */
    public static long EXPIRED_TIMEOUT = 15 * 60 * 1000;

    static {
        // Any first use of the class starts a collector thread, and each further call to init
        // starts another one.
        init();
    }

    /**
     * Init Collector
     */
    public static void init() {
        DataSourceCollector.start();
    }

    public static DataSource getPool(String key) {
        return pools.get(key);
    }

    /**
     * poolId must have the form built by getPoolId and is split back into url, user and password
     * by parsePoolId. Unlike the three-argument overload, this one neither closes nor evicts a
     * cached pool whose getConnection fails.
     */
    public synchronized static Connection getConnection(final String poolId) throws Exception {
        if (DataSourceManager.has(poolId)) {
            return getPool(poolId).getConnection();
        } else {
            String[] paras = parsePoolId(poolId);
            DataSource pool = DataSourceFactory.create(paras[0], paras[1], paras[2]);
            DataSourceManager.putCache(poolId, pool);
            return pool.getConnection();
        }
    }

    /**
     * The method is synchronized on the class, so two concurrent calls with the same credentials
     * cannot both find the id missing and each create a pool.
     */
    public synchronized static Connection getConnection(final String url, final String user, final String password) throws Exception {
        String poolId = getPoolId(url, user, password);
        if (DataSourceManager.has(poolId)) {
            Connection conn = null;
            try {
                conn = getPool(poolId).getConnection();
                return conn;
            } catch (Exception e) {
                // A cached pool that fails to give a connection is closed and evicted, so the next
                // call builds a new one. The exception is still rethrown.
                getPool(poolId).close();
                DataSourceManager.clearOnly(poolId);
                throw e;
            }
        } else {
            try {
                DataSource pool = DataSourceFactory.create(url, user, password);
                Connection conn = null;
                try {
                    conn = pool.getConnection();
                } catch (Exception e) {
                    // A new pool is cached only after it has produced a connection. If that first
                    // connection fails, the pool is closed and never stored.
                    pool.close();
                    throw e;
                }
                DataSourceManager.putCache(poolId, pool);
                return conn;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private static String getPoolId(String url, String user, String password) {
        return url + '@' + user + '/' + password;
    }

    /**
     * Returns null for a null or empty id, or when '@' or the '/' after it is missing. The url is
     * all before the last '@', since a url may hold one of its own (jdbc:oracle:thin:@host...).
     * Extra segments are ignored.
     */
    private static String[] parsePoolId(String poolId) {
        if (poolId == null || "".equals(poolId)) return null;
        // The lookahead splits only at the last '@'. For example,
        // "jdbc:oracle:thin:@h:1521:orcl@scott/tiger" yields url "jdbc:oracle:thin:@h:1521:orcl",
        // user "scott" and password "tiger".
        String[] paras = poolId.split("@(?=[^@]*$)");
        if (paras.length <= 1) {
            return null;
        }
        String[] result = new String[3];
        result[0] = paras[0];
        String[] up = paras[1].split("/");
        if (up.length <= 1) {
            return null;
        }
        result[1] = up[0];
        result[2] = up[1];
        return result;
    }

    public static boolean has(String key) {
        return pools.containsKey(key);
    }

    /**
     * Empties the map without closing any pool.
     */
    public static void clearAll() {
        pools.clear();
    }

    /**
     * Matches keys by prefix, unlike getCacheSize(type) and getCacheListkey, which match the text
     * anywhere in the key. Matching keys are collected first and removed afterwards. Pools are not
     * closed.
     */
    public synchronized static void clearAll(String type) {
        Iterator it = pools.entrySet().iterator();
        ArrayList<String> arr = new ArrayList<>();
        try {
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                if (key.startsWith(type)) {
                    arr.add(key);
                }
            }
            for (int index = 0; index < arr.size(); index++) {
                DataSourceManager.clearOnly(arr.get(index));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized static void clearOnly(String key) {
        pools.remove(key);
    }

    public synchronized static void putCache(String key, DataSource obj) {
        pools.put(key, obj);
    }

    /**
     * An expired pool is flagged with setExpired but still returned. The method returns null only
     * when the key is absent.
     */
    public static DataSource getCacheInfo(String key) {
        if (DataSourceManager.has(key)) {
            DataSource pool = DataSourceManager.getPool(key);
            boolean is_expired = DataSourceManager.cacheExpired(pool);
            if (is_expired) {
                pool.setExpired(true);
            }
            return pool;
        } else {
            return null;
        }
    }

    public static void putCacheInfo(String key, DataSource obj) {
        pools.put(key, obj);
    }

    public static boolean cacheExpired(DataSource pool) {
        if (null == pool) {
            return false;
        }
        long nowDt = System.currentTimeMillis();
        long cacheDt = pool.getUpdateTime() + EXPIRED_TIMEOUT;
        // A non-positive sum counts as never expiring. Otherwise the pool is expired once the
        // current time reaches updateTime + 900,000 ms, while the collector waits until it is
        // strictly past that point.
        if ((cacheDt <= 0) || (cacheDt > nowDt)) {
            return false;
        }
        return true;
    }

    public static int getCacheSize() {
        return pools.size();
    }

    /**
     * Counts the keys that contain type anywhere, for example a host name or a user.
     */
    public static int getCacheSize(String type) {
        int count = 0;
        Iterator it = pools.entrySet().iterator();
        try {
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                if (key.indexOf(type) != -1) {
                    count++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Returns a raw list of all keys. Any throwable ends the loop silently, and the keys gathered
     * so far are returned.
     */
    public static ArrayList getCacheAllkey() {
        ArrayList keys = new ArrayList();
        try {
            Iterator it = pools.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                keys.add(entry.getKey());
            }
        } catch (java.lang.Error e) {
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return keys;
    }

    /**
     * Works like getCacheAllkey but keeps only the keys that contain type as a substring.
     */
    public static ArrayList getCacheListkey(String type) {
        ArrayList keys = new ArrayList();
        try {
            Iterator it = pools.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                if (key.indexOf(type) != -1) {
                    keys.add(key);
                }
            }
        } catch (java.lang.Error e) {
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return keys;
    }
}
