package org.dalnenex;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.management.JMX;
import javax.management.ObjectName;

import org.dalnenex.monitoring.UltraCPInstanceMXBean;
import org.dalnenex.ultracp.UltraConnection;
import org.dalnenex.ultracp.UltraDataSource;

/**
 * Test helpers: a configured pool on its own H2 in-memory database, its JMX proxy, and waiting.
 */
final class Pools {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private Pools() {
    }

    /**
     * Not yet initialized; initialize blocks until the initial connections exist.
     */
    static UltraDataSource configured(String name) {
        String unique = name + COUNT.incrementAndGet();
        UltraDataSource ds = new UltraDataSource();
        ds.setPoolName(unique);
        ds.setUrl("jdbc:h2:mem:" + unique);
        ds.setUsername("sa");
        ds.setPassword("");
        ds.setMaxTotal(3);
        ds.setConnectionWaitMillis(500);
        ds.setWaitTimeToInitialize(-1);
        return ds;
    }

    static int id(Connection conn) {
        return ((UltraConnection) conn).getId();
    }

    static UltraCPInstanceMXBean proxy(UltraDataSource ds) throws Exception {
        return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(ds.getId()),
                UltraCPInstanceMXBean.class);
    }

    /**
     * Ends a pool whether or not it is still running.
     */
    static void end(UltraDataSource ds) throws Throwable {
        try {
            ds.destroy();
        } catch (IllegalStateException alreadyShutDown) {
            // destroy unregisters it all the same
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
