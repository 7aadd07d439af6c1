/*
 * Tests the pool's scheduled and on-demand upkeep: idle eviction, topping up to the minimum size,
 * purging, leak warnings, a reuse limit, creating connections for waiting callers, and how
 * initialize waits and retries while the database refuses. Most tests break a connection with
 * returnOneBroken or change timing settings. They then wait with Pools.await until the pool's work
 * shows in its statistics.
 */
package org.dalnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dalnenex.monitoring.UltraCPInstanceMXBean;
import org.dalnenex.ultracp.DataSourceStatisticsView;
import org.dalnenex.ultracp.UltraDataSource;
import org.junit.jupiter.api.Test;

class UpkeepTest {

    /**
     * Borrows two connections, closes the physical connection behind the first and returns both.
     */
    private static void returnOneBroken(UltraDataSource ds) throws SQLException {
        // Borrowing both at once makes them two different connections, so one broken and one
        // working connection go back idle.
        Connection broken = ds.getConnection();
        Connection working = ds.getConnection();
        // unwrap reaches the driver connection; closing it leaves the wrapper looking normal to
        // the pool.
        broken.unwrap(Connection.class).close();
        broken.close();
        working.close();
    }

    @Test
    void idleEvictionDestroysBrokenConnectionsAndKeepsWorkingOnes() throws Throwable {
        UltraDataSource ds = Pools.configured("evict");
        ds.setInitialSize(2);
        // A 100 ms idle interval makes eviction run well within the five-second wait.
        ds.setConnectionIdleMillis(100);
        ds.initialize();
        try {
            returnOneBroken(ds);
            Pools.await("eviction", () -> ds.getDataSourceStatistics().getNumDestroyed() == 1);
            DataSourceStatisticsView stats = ds.getDataSourceStatistics();
            // Eviction validates the idle connections: the broken one fails and is destroyed, the
            // working one stays, leaving one connection in total and available.
            assertEquals(1, stats.getNumValidationFailed());
            assertEquals(1, stats.getNumTotal());
            assertEquals(1, stats.getNumAvailable());
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void refreshTopsThePoolUpToMinSize() throws Throwable {
        UltraDataSource ds = Pools.configured("refresh");
        ds.setMinSize(3);
        ds.setInitialSize(1);
        // minSize 3 with initialSize 1: the manual refresh tops the pool up to 3 at once, and
        // after one idle connection is closed the scheduled refresh every 300 ms restores the
        // third.
        ds.setRefreshIntervalMillis(300);
        ds.initialize();
        try {
            UltraCPInstanceMXBean bean = Pools.proxy(ds);
            bean.refreshConnectionPool();
            assertEquals(3, ds.getDataSourceStatistics().getNumTotal());

            bean.closeConnection(bean.getConnectionViews().get(0).getId(), false);
            assertEquals(2, ds.getDataSourceStatistics().getNumTotal());
            Pools.await("refresh run", () -> ds.getDataSourceStatistics().getNumTotal() == 3);
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void purgeDestroysBrokenIdleConnectionsNow() throws Throwable {
        UltraDataSource ds = Pools.configured("purge");
        ds.setInitialSize(2);
        ds.initialize();
        try {
            returnOneBroken(ds);
            // The purge acts during the call itself, so the counts are checked without waiting.
            Pools.proxy(ds).purgeConnectionPool();
            DataSourceStatisticsView stats = ds.getDataSourceStatistics();
            assertEquals(1, stats.getNumDestroyed());
            assertEquals(1, stats.getNumValidationFailed());
            assertEquals(1, stats.getNumAvailable());
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void heldConnectionIsReportedAsPossibleLeakOnlyWhenTracked() throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is replaced so the leak warning can be read; the finally block puts it back.
        System.setErr(new PrintStream(captured, true));
        try {
            // With a delay of 0 no warning may appear even after 400 ms of holding, several 100 ms
            // eviction periods; with a delay of 100 ms a warning must appear.
            for (long delay : new long[]{0, 100}) {
                UltraDataSource ds = Pools.configured("leak");
                ds.setLeakSuspicionDelay(delay);
                ds.setConnectionIdleMillis(100);
                ds.initialize();
                // the leak check compares millisecond stamps of the last return and activation
                Thread.sleep(10);
                try (Connection held = ds.getConnection()) {
                    if (delay == 0) {
                        Thread.sleep(400);
                        assertFalse(captured.toString().contains("Possible connection leak"));
                    } else {
                        Pools.await("leak warning", () -> captured.toString().contains("Possible connection leak"));
                        // The warning carries the borrower's stack, which includes this test
                        // method, whose name starts with heldConnection.
                        assertTrue(captured.toString().contains(UpkeepTest.class.getName() + ".heldConnection"));
                    }
                } finally {
                    Pools.end(ds);
                }
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void connectionIsReplacedAfterItsReuseLimit() throws Throwable {
        UltraDataSource ds = Pools.configured("reuse");
        ds.setMaxTotal(1);
        // With a single connection and a reuse limit of 2, the first three uses get the same
        // connection and the fourth gets a new one, after one destruction.
        ds.setMaxReuseAllowed(2);
        ds.initialize();
        try {
            List<Integer> ids = new ArrayList<>();
            for (int use = 0; use < 4; use++) {
                try (Connection conn = ds.getConnection()) {
                    ids.add(Pools.id(conn));
                }
            }
            assertEquals(ids.get(0), ids.get(2));
            assertNotEquals(ids.get(0), ids.get(3));
            assertEquals(1, ds.getDataSourceStatistics().getNumDestroyed());
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void waitingCallersGetConnectionsCreatedForThemUpToMaxTotal() throws Throwable {
        UltraDataSource ds = Pools.configured("fill");
        // each connection takes 100 ms to open, so the other callers are waiting while one creates
        ds.setUrl("jdbc:h2:mem:" + ds.getPoolName()
                + ";INIT=CREATE ALIAS IF NOT EXISTS PAUSE FOR 'java.lang.Thread.sleep'\\;CALL PAUSE(100)");
        // Five borrowers compete for four connections: the first one is held for the whole test,
        // and the four callers share the remaining three.
        ds.setMaxTotal(4);
        ds.setConnectionWaitMillis(2000);
        ds.initialize();
        ExecutorService callers = Executors.newFixedThreadPool(4);
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try (Connection first = ds.getConnection()) {
            List<Future<Long>> waits = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                waits.add(callers.submit(() -> {
                    // All callers start together once start is counted down.
                    start.await();
                    long begin = System.currentTimeMillis();
                    try (Connection conn = ds.getConnection()) {
                        long waited = System.currentTimeMillis() - begin;
                        // Each served caller keeps its connection until release, so all four stay
                        // busy and the remaining caller has to wait.
                        release.await();
                        return waited;
                    } catch (SQLException exhausted) {
                        // -1 marks the caller that gave up after the 2000 ms wait.
                        return -1L;
                    }
                }));
            }
            start.countDown();
            // This wait lasts at least the 2000 ms connection wait, after which the total is
            // checked at the maximum of 4.
            Pools.await("an exhausted caller", () -> ds.getDataSourceStatistics().getNumFailedRequests() == 1);
            assertEquals(4, ds.getDataSourceStatistics().getNumTotal());
            release.countDown();
            int served = 0;
            for (Future<Long> wait : waits) {
                long waited = wait.get();
                if (waited >= 0) {
                    // Served callers waited for a connection to be created, about 100 ms each, not
                    // for the 2000 ms timeout, so their waits stay under 1500 ms.
                    assertTrue(waited < 1500, "waited " + waited + " ms");
                    served++;
                }
            }
            assertEquals(3, served);
        } finally {
            callers.shutdown();
            Pools.end(ds);
        }
    }

    @Test
    void initializationWaitsAsConfiguredAndRetriesARefusingDatabase() throws Throwable {
        UltraDataSource blocking = Pools.configured("blocking");
        // Pools.configured sets waitTimeToInitialize to -1, under which initialize returns only
        // after all three connections exist.
        blocking.setInitialSize(3);
        blocking.initialize();
        assertEquals(3, blocking.getDataSourceStatistics().getNumTotal());
        Pools.end(blocking);

        for (long wait : new long[]{0, 1}) {
            UltraDataSource ds = Pools.configured("refused");
            String url = "jdbc:h2:mem:" + ds.getPoolName();
            // IFEXISTS=TRUE makes H2 refuse to open a database that does not exist yet, so every
            // creation attempt fails at first.
            ds.setUrl(url + ";IFEXISTS=TRUE");
            ds.setInitialSize(3);
            ds.setConnectionRetryWaitMillis(100);
            // The wait is in seconds: initialize returns after 0 or 1 s, within 900 ms of slack,
            // and leaves the pool INACTIVE.
            ds.setWaitTimeToInitialize(wait);
            long begin = System.currentTimeMillis();
            ds.initialize();
            long took = System.currentTimeMillis() - begin;
            try {
                assertTrue(took >= wait * 1000 && took < wait * 1000 + 900, "took " + took + " ms");
                assertEquals("INACTIVE", ds.getDataSourceStatistics().getPoolStatus());
                // Opening the database without IFEXISTS creates it and keeps it alive while open,
                // so the retries every 100 ms then succeed, fill the pool to 3 and make it ACTIVE.
                try (Connection database = DriverManager.getConnection(url, "sa", "")) {
                    Pools.await("retried creation", () -> ds.getDataSourceStatistics().getNumTotal() == 3);
                    assertEquals("ACTIVE", ds.getDataSourceStatistics().getPoolStatus());
                }
            } finally {
                Pools.end(ds);
            }
        }
    }
}
