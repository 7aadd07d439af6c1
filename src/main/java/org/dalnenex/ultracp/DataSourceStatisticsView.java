/*
 * Snapshot of a pool's runtime statistics, shaped for transfer through the pool MXBean. Each field
 * is set independently through its setter and none is derived from another, so whoever fills it
 * decides whether the values are consistent; for example, numTotal reads whatever was stored, not
 * numActive plus numAvailable. Unset fields read as zero, false or null.
 */
package org.dalnenex.ultracp;

import java.util.Date;

public class DataSourceStatisticsView {
    private String id;
    /**
     * The Date fields are stored and returned by reference, so mutating a Date after setting it
     * changes what this view reports.
     */
    private Date createdTime;
    private int numActive;
    private int numAvailable;
    private int numTotal;
    private int waitQueueLength;
    private long highestUsageMillis;
    private long longestOpenMillis;
    /**
     * Averages are doubles so a mean such as 2000.0 keeps its fraction. PoolStatistics computes
     * the same kind of value and returns 0 when nothing has been counted.
     */
    private double averageUsage;
    private double averageConnectionLife;

    private boolean poolEnabled;
    /**
     * Status travels as a String rather than the PoolStatistics.Status enum; getPoolStatusName
     * there yields the enum constant's name in this form.
     */
    private String poolStatus;

    private Date lastConnectionCreatedTime;
    private int numCreated;
    private int numDestroyed;

    private int numValidated;
    private int numFailedRequests;
    private int numValidationFailed;

    /**
     * The public no-arg constructor and a setter per getter let the MXBean mapping rebuild this
     * class from its open-data form.
     */
    public DataSourceStatisticsView() {

    }

    /**
     * Only the id is filled; every counter starts at zero and the status at null.
     */
    public DataSourceStatisticsView(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNumTotal() {
        return numTotal;
    }

    public void setNumTotal(int numTotal) {
        this.numTotal = numTotal;
    }

    public int getNumActive() {
        return numActive;
    }

    public void setNumActive(int numActive) {
        this.numActive = numActive;
    }

    public int getNumAvailable() {
        return numAvailable;
    }

    public void setNumAvailable(int numAvailable) {
        this.numAvailable = numAvailable;
    }

    public int getWaitQueueLength() {
        return waitQueueLength;
    }

    public void setWaitQueueLength(int waitQueueLength) {
        this.waitQueueLength = waitQueueLength;
    }

    public long getHighestUsageMillis() {
        return highestUsageMillis;
    }

    public void setHighestUsageMillis(long highestUsageMillis) {
        this.highestUsageMillis = highestUsageMillis;
    }

    public long getLongestOpenMillis() {
        return longestOpenMillis;
    }

    public void setLongestOpenMillis(long longestOpenMillis) {
        this.longestOpenMillis = longestOpenMillis;
    }

    public double getAverageUsage() {
        return averageUsage;
    }

    public void setAverageUsage(double averageUsage) {
        this.averageUsage = averageUsage;
    }

    public double getAverageConnectionLife() {
        return averageConnectionLife;
    }

    public void setAverageConnectionLife(double averageConnectionLife) {
        this.averageConnectionLife = averageConnectionLife;
    }

    public Date getLastConnectionCreatedTime() {
        return lastConnectionCreatedTime;
    }

    public void setLastConnectionCreatedTime(Date lastConnectionCreatedTime) {
        this.lastConnectionCreatedTime = lastConnectionCreatedTime;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public boolean isPoolEnabled() {
        return poolEnabled;
    }

    public void setPoolEnabled(boolean poolEnabled) {
        this.poolEnabled = poolEnabled;
    }

    public String getPoolStatus() {
        return poolStatus;
    }

    public void setPoolStatus(String poolStatus) {
        this.poolStatus = poolStatus;
    }

    public int getNumCreated() {
        return numCreated;
    }

    public void setNumCreated(int numCreated) {
        this.numCreated = numCreated;
    }

    public int getNumDestroyed() {
        return numDestroyed;
    }

    public void setNumDestroyed(int numDestroyed) {
        this.numDestroyed = numDestroyed;
    }

    public int getNumValidated() {
        return numValidated;
    }

    public void setNumValidated(int numValidated) {
        this.numValidated = numValidated;
    }

    public int getNumFailedRequests() {
        return numFailedRequests;
    }

    public void setNumFailedRequests(int numFailedRequests) {
        this.numFailedRequests = numFailedRequests;
    }

    public int getNumValidationFailed() {
        return numValidationFailed;
    }

    public void setNumValidationFailed(int numValidationFailed) {
        this.numValidationFailed = numValidationFailed;
    }
}
