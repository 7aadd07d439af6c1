/*
 * Tests the data source's basic lending: a returned connection is reused, initialize rejects
 * incomplete settings, an exhausted pool fails after its wait, and validation on borrow replaces a
 * broken connection. Each pool comes from Pools.configured and is destroyed through Pools.end.
 */
package org.dalnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.dalnenex.ultracp.UltraDataSource;
import org.junit.jupiter.api.Test;

class UltraDataSourceTest {

    @Test
    void borrowedConnectionRunsSqlAndComesBackToThePool() throws Throwable {
        UltraDataSource ds = Pools.configured("borrow");
        ds.initialize();
        try {
            Connection first = ds.getConnection();
            try (Statement stmt = first.createStatement()) {
                stmt.execute("CREATE TABLE item (v INT)");
                stmt.execute("INSERT INTO item VALUES (7)");
            }
            // The pool holds a single connection here, so borrowing it leaves none available.
            assertEquals(1, ds.getNumActive());
            assertEquals(0, ds.getNumAvailable());
            first.close();
            // The second close finds the connection already idle and changes no counts.
            first.close();
            assertEquals(0, ds.getNumActive());
            assertEquals(1, ds.getNumAvailable());

            try (Connection second = ds.getConnection(); Statement stmt = second.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT v FROM item")) {
                // Equal ids show the same connection came back, and the table created through it
                // is still there.
                assertEquals(Pools.id(first), Pools.id(second));
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void initializeRejectsIncompleteSettings() throws Throwable {
        // Each entry breaks one setting of an otherwise valid configuration, and each one is tried
        // on a fresh pool.
        List<Consumer<UltraDataSource>> faults = List.of(
                ds -> ds.setMaxTotal(0),
                ds -> ds.setUsername(null),
                ds -> ds.setPassword(null),
                ds -> ds.setUrl(null),
                ds -> ds.setMinSize(0),
                ds -> ds.setRefreshIntervalMillis(-1));
        for (Consumer<UltraDataSource> fault : faults) {
            UltraDataSource ds = Pools.configured("invalid");
            fault.accept(ds);
            assertThrows(IllegalArgumentException.class, ds::initialize);
        }

        // without a driver for the URL the pool starts, refuses connections and can be destroyed
        UltraDataSource noDriver = Pools.configured("nodriver");
        noDriver.setUrl("jdbc:nodriver:" + noDriver.getPoolName());
        // initialize does not fail for an unknown URL; the preemptive timeout turns a hanging
        // getConnection or destroy into a test failure instead of a blocked run.
        noDriver.initialize();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertThrows(SQLException.class, noDriver::getConnection);
            Pools.end(noDriver);
        });

        UltraDataSource ds = Pools.configured("user");
        Properties props = new Properties();
        props.setProperty("user", "owner");
        // The user in the connection properties wins over setUsername; H2 reports unquoted user
        // names in upper case, hence OWNER.
        ds.setConnectionProperties(props);
        ds.setUsername("ignored");
        // zero intervals mean no eviction or refresh runs
        ds.setConnectionIdleMillis(0);
        ds.setRefreshIntervalMillis(0);
        ds.initialize();
        try (Connection conn = ds.getConnection()) {
            assertEquals("OWNER", conn.getMetaData().getUserName());
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void exhaustedPoolFailsAfterTheWaitAndRecovers() throws Throwable {
        UltraDataSource ds = Pools.configured("exhausted");
        ds.setMaxTotal(2);
        ds.setConnectionWaitMillis(300);
        ds.initialize();
        try {
            Connection first = ds.getConnection();
            Connection second = ds.getConnection();
            long start = System.currentTimeMillis();
            // With both connections borrowed, the third request waits the full 300 ms before
            // failing and is counted as one failed request; returning one connection makes
            // borrowing work again.
            assertThrows(SQLException.class, ds::getConnection);
            assertTrue(System.currentTimeMillis() - start >= 300);
            assertEquals(1, ds.getDataSourceStatistics().getNumFailedRequests());

            first.close();
            ds.getConnection().close();
            second.close();
        } finally {
            Pools.end(ds);
        }
    }

    @Test
    void validationOnBorrowDropsABrokenConnection() throws Throwable {
        UltraDataSource ds = Pools.configured("validate");
        ds.setValidationQuery("SELECT 1");
        ds.initialize();
        try {
            int validated = ds.getDataSourceStatistics().getNumValidated();
            // Borrowing runs the validation query, which raises the validated count.
            Connection broken = ds.getConnection();
            assertTrue(ds.getDataSourceStatistics().getNumValidated() > validated);
            // unwrap reaches the H2 connection, so closing it breaks the connection behind the
            // wrapper while the pool still holds it.
            broken.unwrap(Connection.class).close();
            broken.close();

            try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
                // The next borrow finds the broken connection invalid, destroys it and hands out
                // another, giving one validation failure and one destruction.
                assertNotEquals(Pools.id(broken), Pools.id(conn));
                assertTrue(stmt.executeQuery("SELECT 1").next());
            }
            assertEquals(1, ds.getDataSourceStatistics().getNumValidationFailed());
            assertEquals(1, ds.getDataSourceStatistics().getNumDestroyed());
        } finally {
            Pools.end(ds);
        }
    }
}
