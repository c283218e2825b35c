/*
 * Runs a background daemon loop that evicts data sources from DataSourceManager's shared pool map
 * once they have gone unused longer than DataSourceManager.EXPIRED_TIMEOUT, then sleeps a minute
 * and repeats. DataSourceManager's static initializer calls start(), so the sweep begins as soon
 * as the manager class loads. Each pass works on a snapshot of the keys.
 */
package org.welrafen.database.relation.database.datasource.manager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welrafen.database.relation.database.datasource.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceCollector implements Runnable {
    private Logger logger = LoggerFactory.getLogger(DataSourceCollector.class);

    /**
     * Pause between sweeps: 60 * 1000 = 60,000 ms, one minute.
     */
    private static long IDLE_TIME = 60 * 1000;
    /**
     * Pool collector timer
     */
    protected static void start() {
        Thread t = new Thread(new DataSourceCollector());
        // A daemon thread does not keep the JVM alive after the other threads finish.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Timer thread
     */
    public void run() {
        DataSource pool = null;
        String key = null;
        for (;;) {
            Map<String, DataSource> pools = DataSourceManager.pools;
            // Keys are copied into a separate set so that clearOnly can remove entries from the
            // live map during this loop.
            Set<String> poolsKeys = pools.keySet().stream().collect(Collectors.toSet());
            Iterator<String> it = poolsKeys.iterator();
            while (it.hasNext()) {
                key = it.next();
                pool = DataSourceManager.getPool(key);
                // Example: a pool last updated at time T with the 900,000 ms timeout is evicted by
                // the first sweep that runs after T + 900,000.
                if (pool.getUpdateTime() + DataSourceManager.EXPIRED_TIMEOUT < System.currentTimeMillis()) {
                    this.logger.warn(pool.getUrl() + "/r/n" + "连接池过期，已经回收！");
                    // Removing the entry before closing means a later getConnection for this key
                    // finds nothing cached and builds a fresh pool.
                    DataSourceManager.clearOnly(key);
                    pool.close();
                }
            }
            try {
                Thread.sleep(IDLE_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
