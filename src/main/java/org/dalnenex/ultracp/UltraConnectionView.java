/*
 * Per-connection snapshot returned by the pool MXBean, either for all connections or for one
 * looked up by its int id. The six-argument constructor fills identity, timestamps and reuse
 * count. lastUsageMillis, usedMillis, openMillis, averageUsage and idle stay at zero or false
 * until their setters run.
 */
package org.dalnenex.ultracp;

import java.util.Date;

public class UltraConnectionView {
    /**
     * Dates are kept by reference in both the constructor and the setters, so a Date mutated
     * afterwards changes this view; any of them may be null.
     */
    private Date timeCreated;
    private Date lastActivated;
    private Date lastValidated;
    private Date lastReturned;
    private int id;
    private int reusedCount;
    private long lastUsageMillis;
    private long usedMillis;
    private long openMillis;
    private double averageUsage;
    private boolean idle;

    /**
     * The no-arg constructor plus a setter per getter lets the MXBean mapping rebuild this class
     * from its open-data form.
     */
    public UltraConnectionView() {
    }

    /**
     * Timestamps come before reusedCount in the argument list, and the four Date parameters share
     * one type, so passing them in the wrong order compiles silently.
     */
    public UltraConnectionView(int id, Date timeCreated, Date lastActivated, Date lastValidated, Date lastReturned, int reusedCount) {
        this.id = id;
        this.timeCreated = timeCreated;
        this.lastActivated = lastActivated;
        this.lastValidated = lastValidated;
        this.lastReturned = lastReturned;
        this.reusedCount = reusedCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Date getLastActivated() {
        return lastActivated;
    }

    public void setLastActivated(Date lastActivated) {
        this.lastActivated = lastActivated;
    }

    public int getReusedCount() {
        return reusedCount;
    }

    public void setReusedCount(int reusedCount) {
        this.reusedCount = reusedCount;
    }

    public Date getLastValidated() {
        return lastValidated;
    }

    public void setLastValidated(Date lastValidated) {
        this.lastValidated = lastValidated;
    }

    public Date getLastReturned() {
        return lastReturned;
    }

    public void setLastReturned(Date lastReturned) {
        this.lastReturned = lastReturned;
    }

    public long getLastUsageMillis() {
        return lastUsageMillis;
    }

    public void setLastUsageMillis(long lastUsageMillis) {
        this.lastUsageMillis = lastUsageMillis;
    }

    public long getUsedMillis() {
        return usedMillis;
    }

    public void setUsedMillis(long usedMillis) {
        this.usedMillis = usedMillis;
    }

    public long getOpenMillis() {
        return this.openMillis;
    }

    public void setOpenMillis(long openMillis) {
        this.openMillis = openMillis;
    }

    public double getAverageUsage() {
        return averageUsage;
    }

    public void setAverageUsage(double averageUsage) {
        this.averageUsage = averageUsage;
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }
}
