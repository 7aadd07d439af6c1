/*
 * Accumulates a pool's runtime counters, timing aggregates and lifecycle status. Plain counts sit
 * in atomic integers. Maxima and running sums are guarded by three separate monitor objects, so
 * usage reporting and lifetime reporting do not block each other, and status changes lock the
 * instance itself. reportConnectionStats is the only place a destroyed connection is counted; it
 * updates the lifetime total, longest-open value and destroyed count together so
 * getAverageConnectionLife sees them in step.
 */
package org.dalnenex.ultracp;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.dalnenex.x.logging.LogInfo;
import org.dalnenex.x.logging.Logger;
import org.dalnenex.x.logging.LoggerFactory;

@LogInfo(loggerId = 1, nextLogCode = 3)
class PoolStatistics {
    private static final Logger logger = LoggerFactory.getLogger(PoolStatistics.class);

    public enum Status {ACTIVE, INACTIVE, SHUTTING_DOWN, SHUTDOWN}

    private final AtomicInteger testedConnections;
    private final AtomicLong lastCheckedTime = new AtomicLong(0);
    private final AtomicInteger activeConnections = new AtomicInteger(0);
    private final AtomicInteger validationFailed;
    private final AtomicInteger queueLength;
    private final AtomicInteger failedConnectionRequests = new AtomicInteger(0);

    private final Object maxUsedLock;
    private final Object usageTotalLock;
    private final Object connectionLifeLock;

    /**
     * Volatile so the getters read the latest written count without taking a lock.
     */
    private volatile int createdConnections;
    private volatile int destroyedConnections;

    /**
     * These long accumulators are written only under their monitors: maxUsedMillis under
     * maxUsedLock, maxOpenMillis and totalConnectionLife under connectionLifeLock, and totalUsage
     * and countUsage under usageTotalLock.
     */
    private long maxUsedMillis;
    private long maxOpenMillis;
    private long totalUsage;
    private long totalConnectionLife;
    private long countUsage;
    private Status poolStatus;

    private Date lastSuccessfulCreation;

    {
        // Status starts INACTIVE, so poolStatus is never null when setPoolStatus compares against
        // it.
        poolStatus = Status.INACTIVE;
        testedConnections = new AtomicInteger(0);
        validationFailed = new AtomicInteger(0);
        queueLength = new AtomicInteger(0);
        maxUsedLock = new Object();
        usageTotalLock = new Object();
        connectionLifeLock = new Object();
    }

    protected PoolStatistics() {
    }

    protected int getCreatedConnections() {
        return createdConnections;
    }

    /**
     * Returns the new count, so a pool that had created 4 connections gets 5.
     */
    protected int incrementCreatedConnection() {
        return ++createdConnections;
    }

    protected int getDestroyedConnections() {
        return destroyedConnections;
    }

    /**
     * Private: only reportConnectionStats calls it, under connectionLifeLock, keeping the count in
     * step with totalConnectionLife.
     */
    private int incrementDestroyedConnection() {
        return ++destroyedConnections;
    }

    protected int getTestedConnections() {
        return testedConnections.get();
    }

    protected void incrementTestedConnection() {
        testedConnections.incrementAndGet();
    }

    public long getMaxUsedMillis() {
        return maxUsedMillis;
    }

    /**
     * The maximum and the running total are updated under separate locks, so a reader may briefly
     * see a new maximum before the total includes it. Reporting 100 then 300 leaves max 300, total
     * 400 and count 2.
     */
    protected void reportUsage(long value) {
        synchronized (maxUsedLock) {
            if (maxUsedMillis < value) {
                maxUsedMillis = value;
            }
        }
        synchronized (usageTotalLock) {
            totalUsage += value;
            countUsage++;
        }
    }

    public long getMaxOpenMillis() {
        return maxOpenMillis;
    }

    /**
     * Each call counts one destroyed connection. Reporting 1000 then 3000 leaves maxOpenMillis at
     * 3000, the total at 4000 and two destroyed connections.
     */
    protected void reportConnectionStats(long value) {
        synchronized (connectionLifeLock) {
            if (maxOpenMillis < value) {
                maxOpenMillis = value;
            }
            totalConnectionLife += value;
            incrementDestroyedConnection();
        }
    }

    protected void incrementActiveCount() {
        activeConnections.incrementAndGet();
    }

    protected void decrementActiveCount() {
        activeConnections.decrementAndGet();
    }

    protected int getActiveCount() {
        return activeConnections.get();
    }

    public long getLastCheckedTime() {
        return lastCheckedTime.get();
    }

    public void setLastCheckedTime(long lastCheckedTime) {
        this.lastCheckedTime.set(lastCheckedTime);
    }

    public Status getPoolStatus() {
        return poolStatus;
    }

    public synchronized void setPoolStatus(Status status) {
        // Requesting the current status returns before logging, so repeated requests are silent.
        if (poolStatus.equals(status)) {
            return;
        }

        logger.debug(1, "State transition request from {} to {}", poolStatus.name(), status.name());
        // Once the status is SHUTTING_DOWN, only SHUTDOWN is accepted and every other request is
        // logged and dropped. Leaving any other state, even SHUTDOWN, is unrestricted.
        if (poolStatus.equals(Status.SHUTTING_DOWN) && !status.equals(Status.SHUTDOWN)) {
            logger.info(2, "Invalid transition from {} to SHUTDOWN rejected. This could indicate a fault on database. Please inform developers", status);
            return;
        }

        poolStatus = status;
    }

    public String getPoolStatusName() {
        return poolStatus.name();
    }

    /**
     * Treats both SHUTTING_DOWN and SHUTDOWN as shut down, so callers see the pool as stopped as
     * soon as shutdown begins.
     */
    protected synchronized boolean isStatusShutDown() {
        return poolStatus.equals(Status.SHUTDOWN) || poolStatus.equals(Status.SHUTTING_DOWN);
    }

    public Date getLastSuccessfulCreation() {
        return lastSuccessfulCreation;
    }

    /**
     * Reuses one Date and moves its time forward, so a Date obtained earlier from
     * getLastSuccessfulCreation changes in place. It is null until the first call.
     */
    protected void setLastSuccessfulCreation() {
        if (null == lastSuccessfulCreation) {
            lastSuccessfulCreation = new Date();
        } else {
            lastSuccessfulCreation.setTime(System.currentTimeMillis());
        }
    }

    /**
     * Mean over all reported usages, or 0 before any; usages 100 and 300 give 200.0.
     */
    public double getAverageUsage() {
        synchronized (usageTotalLock) {
            return countUsage > 0 ? (double) totalUsage / countUsage : 0;
        }
    }

    /**
     * Mean open lifetime over destroyed connections, read under connectionLifeLock like the
     * writer; lifetimes 1000 and 3000 over 2 destroyed give 2000.0.
     */
    public double getAverageConnectionLife() {
        synchronized (connectionLifeLock) {
            return getDestroyedConnections() > 0 ? (double) totalConnectionLife / getDestroyedConnections() : 0;
        }
    }

    public int getFailedConnectionRequests() {
        return failedConnectionRequests.get();
    }

    protected void incrementFailedConnectionRequests() {
        failedConnectionRequests.incrementAndGet();
    }

    public int getValidationFailed() {
        return validationFailed.get();
    }

    protected void incrementValidationFailed() {
        validationFailed.incrementAndGet();
    }

    public int getQueueLength() {
        return queueLength.get();
    }

    protected void incrementQueue() {
        queueLength.incrementAndGet();
    }

    protected void decrementQueue() {
        queueLength.decrementAndGet();
    }
}
