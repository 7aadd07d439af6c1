/*
 * Tests the management bean each pool registers with the platform MBean server, driving it through
 * the JMX proxy from Pools.proxy. The tests cover registration and removal, statistics and
 * connection views, enabling and disabling, closing single connections, and shutdown and restart.
 * Each runs on its own in-memory H2 pool with at most three connections, which Pools.end destroys
 * afterwards.
 */
package org.dalnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.management.ObjectName;

import org.dalnenex.monitoring.UltraCPInstanceMXBean;
import org.dalnenex.ultracp.DataSourceConfigView;
import org.dalnenex.ultracp.DataSourceStatisticsView;
import org.dalnenex.ultracp.UltraConnectionView;
import org.dalnenex.ultracp.UltraDataSource;
import org.dalnenex.ultracp.UltraDataSourceView;
import org.junit.jupiter.api.Test;

class MonitoringTest {

    @Test
    void poolIsRegisteredWithLiveViewsAndUnregisteredOnDestroy() throws Throwable {
        UltraDataSource ds = Pools.configured("registered");
        ds.initialize();
        // The id is the JMX object name built from the pool name, and Pools.proxy looks the bean
        // up by it.
        assertEquals("org.dalnenex.ultracp:name=" + ds.getPoolName(), ds.getId());
        UltraCPInstanceMXBean bean = Pools.proxy(ds);
        assertTrue(bean.isConnected());
        assertEquals(ds.getPoolName(), bean.getPoolName());
        try (Connection conn = ds.getConnection()) {
            DataSourceStatisticsView stats = bean.getDataSourceStatistics();
            // Inside the try the borrowed connection counts as active, both in the statistics view
            // and in the statistics embedded in the full view.
            assertEquals(1, stats.getNumActive());
            assertEquals("ACTIVE", stats.getPoolStatus());
            UltraDataSourceView full = bean.getDataSourceFullView();
            assertEquals(ds.getId(), full.getId());
            assertEquals(1, full.getStatisticsView().getNumActive());
        }

        UltraDataSource twin = Pools.configured("twin");
        // The second pool takes the same name, so its object name collides; its id stays null
        // while the first pool keeps the name.
        twin.setPoolName(ds.getPoolName());
        twin.initialize();
        assertNull(twin.getId());
        twin.shutdown(true);

        ds.destroy();
        // getId still returns the name after destroy, which is what lets this line check that the
        // bean is gone.
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(ds.getId())));
    }

    @Test
    void configurationViewHoldsSettingsAndMetadataWithoutPassword() throws Throwable {
        UltraDataSource ds = Pools.configured("config");
        // A non-empty password is set, and the view must still leave it out of the connection
        // properties while keeping the user.
        ds.setPassword("secret");
        ds.initialize();
        try {
            // initPoolView runs before the configuration is read from the bean, whose metadata map
            // then holds the H2 product name.
            ds.initPoolView();
            DataSourceConfigView config = Pools.proxy(ds).getDataSourceConfiguration();
            // 3 is the maxTotal that Pools.configured sets.
            assertEquals(3, config.getMaximumConnections());
            assertEquals("jdbc:h2:mem:" + ds.getPoolName(), config.getUrl());
            assertEquals("H2", config.getMetaInformation().get("Database Product Name"));
            assertEquals("sa", config.getConnectionProperties().get("user"));
            assertFalse(config.getConnectionProperties().containsKey("password"));
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void connectionViewsShowUse() throws Throwable {
        UltraDataSource ds = Pools.configured("views");
        ds.initialize();
        try {
            UltraCPInstanceMXBean bean = Pools.proxy(ds);
            Connection conn = ds.getConnection();
            List<UltraConnectionView> views = bean.getConnectionViews();
            assertEquals(1, views.size());
            // Only one connection exists here and it is borrowed, so the single view reports it as
            // not idle.
            assertFalse(views.get(0).isIdle());
            // Holding the connection for 20 ms gives the lower bound for the usage checked after
            // it comes back.
            Thread.sleep(20);
            conn.close();

            UltraConnectionView view = bean.getDetailedConnection(Pools.id(conn));
            assertTrue(view.isIdle());
            // One hand-out gives a reuse count of 1, and with a single completed use the total and
            // last usage are equal.
            assertEquals(1, view.getReusedCount());
            assertTrue(view.getUsedMillis() >= 20);
            assertEquals(view.getUsedMillis(), view.getLastUsageMillis());
            // An unknown id gives null rather than an exception.
            assertNull(bean.getDetailedConnection(9999));
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void disabledPoolRefusesConnections() throws Throwable {
        UltraDataSource ds = Pools.configured("disabled");
        ds.initialize();
        try {
            UltraCPInstanceMXBean bean = Pools.proxy(ds);
            // testConnection reports true while the pool is enabled and false while it is
            // disabled, and getConnection fails with SQLException in between; enabling again
            // restores borrowing.
            assertTrue(bean.testConnection());
            bean.disableConnectionPool();
            assertThrows(SQLException.class, ds::getConnection);
            assertFalse(bean.testConnection());
            bean.enableConnectionPool();
            ds.getConnection().close();
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void closeConnectionDestroysIdleAtOnceAndBorrowedOnReturnOrByForce() throws Throwable {
        UltraDataSource ds = Pools.configured("close");
        // Two initial connections, so one can be borrowed while the other stays idle.
        ds.setInitialSize(2);
        ds.initialize();
        try {
            UltraCPInstanceMXBean bean = Pools.proxy(ds);
            Connection borrowed = ds.getConnection();
            int idle = bean.getConnectionViews().stream().filter(UltraConnectionView::isIdle)
                    .findFirst().get().getId();
            // Without force, an idle connection is removed at once.
            bean.closeConnection(idle, false);
            assertNull(bean.getDetailedConnection(idle));

            // Without force, a borrowed connection stays listed until its borrower returns it, and
            // is removed on that return.
            bean.closeConnection(Pools.id(borrowed), false);
            assertNotNull(bean.getDetailedConnection(Pools.id(borrowed)));
            borrowed.close();
            assertNull(bean.getDetailedConnection(Pools.id(borrowed)));

            Connection forced = ds.getConnection();
            // With force, the borrowed connection is removed at once and no longer counts as
            // active; the later close by its holder leaves the count at 0.
            bean.closeConnection(Pools.id(forced), true);
            assertNull(bean.getDetailedConnection(Pools.id(forced)));
            assertEquals(0, bean.getDataSourceStatistics().getNumActive());
            forced.close();
            assertEquals(0, bean.getDataSourceStatistics().getNumActive());

            // Unlike getDetailedConnection, closeConnection rejects an unknown id with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> bean.closeConnection(9999, true));
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void shutdownWaitsForBorrowedConnectionsOrForcesThem() throws Throwable {
        UltraDataSource ds = Pools.configured("shutdown");
        ds.initialize();
        UltraCPInstanceMXBean bean = Pools.proxy(ds);
        try {
            // Starting a pool that is already running is refused.
            assertThrows(IllegalStateException.class, () -> bean.startConnectionPool(false));
            Connection borrowed = ds.getConnection();
            // A graceful shutdown with a borrowed connection refuses new requests and reports
            // SHUTTING_DOWN until the connection comes back. It then reaches SHUTDOWN in the
            // background, hence the wait, and a second shutdown is refused.
            bean.shutdown(false);
            assertThrows(SQLException.class, ds::getConnection);
            assertEquals("SHUTTING_DOWN", bean.getDataSourceStatistics().getPoolStatus());
            borrowed.close();
            Pools.await("graceful shutdown", () -> bean.getDataSourceStatistics().getPoolStatus().equals("SHUTDOWN"));
            assertThrows(IllegalStateException.class, () -> bean.shutdown(false));

            bean.startConnectionPool(false);
            // This connection is never closed; the forced shutdown removes it and leaves no
            // connections at all.
            ds.getConnection();
            bean.shutdown(true);
            assertEquals("SHUTDOWN", bean.getDataSourceStatistics().getPoolStatus());
            assertEquals(0, bean.getDataSourceStatistics().getNumTotal());
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void restartKeepsStatisticsUnlessReset() throws Throwable {
        UltraDataSource ds = Pools.configured("restart");
        ds.initialize();
        UltraCPInstanceMXBean bean = Pools.proxy(ds);
        try {
            bean.shutdown(true);
            // Without a reset the created count carries over: one from initialize plus one from
            // the restart gives 2.
            bean.startConnectionPool(false);
            assertEquals(2, bean.getDataSourceStatistics().getNumCreated());
            ds.getConnection().close();

            bean.shutdown(true);
            // With a reset the counters start again, so only the connection made by this restart
            // is counted and the earlier destructions no longer show.
            bean.startConnectionPool(true);
            assertEquals(1, bean.getDataSourceStatistics().getNumCreated());
            assertEquals(0, bean.getDataSourceStatistics().getNumDestroyed());
            ds.getConnection().close();
        } finally {
            Pools.end(ds);
        }
    }
}
