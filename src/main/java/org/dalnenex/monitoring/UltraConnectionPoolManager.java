/*
 * Process-wide singleton that exposes connection pools over JMX on the platform MBean server.
 * registerDataSource names each pool from its pool name and returns that name.
 * unregisterDataSource looks the bean up by the string its getId returns, so the two only pair up
 * when getId yields the registered name. Every JMX failure is caught and logged at debug level:
 * registration signals it by returning null, and unregistration simply returns.
 */
package org.dalnenex.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.dalnenex.x.logging.LogInfo;
import org.dalnenex.x.logging.Logger;
import org.dalnenex.x.logging.LoggerFactory;

@LogInfo(loggerId = 1, nextLogCode = 9)
public class UltraConnectionPoolManager {
    public static final String JMX_PREFIX = "org.dalnenex.ultracp";

    private static final Logger logger = LoggerFactory.getLogger(UltraConnectionPoolManager.class);
    /**
     * Created eagerly during class initialization, so getInstance needs no locking.
     */
    private static final UltraConnectionPoolManager ourInstance = new UltraConnectionPoolManager();
    private final MBeanServer mbs;

    public static UltraConnectionPoolManager getInstance() {
        return ourInstance;
    }

    private UltraConnectionPoolManager() {
        mbs = ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Registers the datasource and returns the object name of the registered mbean
     *
     * @param poolDataSource the pool to register
     * @return objectName of the registered mbean, null on failure to register
     */
    public String registerDataSource(UltraCPInstanceMXBean poolDataSource) {
        // A pool named main becomes org.dalnenex.ultracp:name=main and a null name becomes
        // name=null. A name holding a comma, colon or equals sign makes ObjectName throw, and the
        // method then returns null.
        String objectName = String.format("%s:name=%s",
                JMX_PREFIX, poolDataSource.getPoolName());
        try {
            ObjectName objName = new ObjectName(objectName);
            // A second pool with the same name hits InstanceAlreadyExistsException, so pool names
            // must be unique for every pool to be visible.
            mbs.registerMBean(poolDataSource, objName);
            logger.info(1, "Mbean registered for connection pool {} : \"{}\"", objectName, objectName);
            return objectName;
        } catch (MalformedObjectNameException e) {
            logger.debug(2, "Invalid object name for connection pool {}", e);
        } catch (InstanceAlreadyExistsException e) {
            logger.debug(3,
                    "Connection pool {} already registered. Please note that the connection pool name must be unique : ", objectName, e);
        } catch (NotCompliantMBeanException | MBeanRegistrationException e) {
            logger.debug(4, "Error when registering connection pool {}", objectName, e);
        }

        return null;
    }

    public void unregisterDataSource(UltraCPInstanceMXBean bean) {
        String name = bean.getId();
        try {
            ObjectName objectName = new ObjectName(name);
            // Turning an absent registration into InstanceNotFoundException routes it to the same
            // not-found log as the server's own error.
            if (!mbs.isRegistered(objectName)) {
                throw new InstanceNotFoundException();
            }
            mbs.unregisterMBean(objectName);
            logger.debug(5, "Unregister connection pool: {}", name);
        } catch (MalformedObjectNameException e) {
            logger.debug(6, "Invalid object name when trying to unregister mbean : {}.", name, e);
        } catch (InstanceNotFoundException e) {
            logger.debug(7, "Mbean for connection pool {} not found.", name, e);
        } catch (MBeanRegistrationException e) {
            logger.debug(8, "Error when trying to unregister mbean.", e);
        }
    }
}
