/*
 * Plain data holder describing a pool's configuration as exposed through the pool MXBean. It keeps
 * no invariants: nothing checks that minimum, initial and maximum connection counts are ordered or
 * that timeouts are positive, and every getter returns exactly what was last set. The public
 * no-arg constructor plus a setter for each getter is the shape the JMX MXBean mapping can use to
 * rebuild the object from its open-data form.
 */
package org.dalnenex.ultracp;

import java.util.Collections;
import java.util.Map;

public class DataSourceConfigView {
    private String poolName;
    private String id;
    /**
     * Both maps start as the shared immutable empty map, so a freshly built view reports no
     * entries instead of null. Putting into a returned map fails until a setter or the full
     * constructor installs a mutable one.
     */
    private Map<String, String> connectionProperties = Collections.emptyMap();
    private Map<String, String> metaInformation = Collections.emptyMap();
    private String url;
    private String driverClass;
    private int maximumConnections;
    private int minimumConnections;
    private String validationQuery;
    private int initialConnections;
    private long maxWaitMillis;
    private long maxConnectionIdleMillis;
    private long refreshIntervalMillis;
    private int validationTimeoutSeconds;
    private int maxReuseAllowed;

    public DataSourceConfigView() {
    }

    /**
     * Leaves every other field at its default: null strings, the empty maps, and zero for all
     * counts and durations.
     */
    public DataSourceConfigView(String id) {
        this.id = id;
    }

    /**
     * Argument order differs from field order, and maximum, minimum and initial connections are
     * three adjacent ints, so swapping them compiles and silently stores the wrong limits. The
     * maps are kept by reference, so later changes to the caller's map show through this view.
     */
    protected DataSourceConfigView(String id, String poolName, String url, String driverClass,
                                   Map<String, String> metaInformation, Map<String, String> connectionProperties,
                                   int maximumConnections, int minimumConnections, int initialConnections,
                                   String validationQuery, long maxWaitMillis, long maxConnectionIdleMillis,
                                   long refreshIntervalMillis, int validationTimeoutSeconds, int maxReuseAllowed) {
        this.id = id;
        this.poolName = poolName;
        this.url = url;
        this.driverClass = driverClass;
        this.metaInformation = metaInformation;
        this.connectionProperties = connectionProperties;
        this.maximumConnections = maximumConnections;
        this.minimumConnections = minimumConnections;
        this.validationQuery = validationQuery;
        this.initialConnections = initialConnections;
        this.maxWaitMillis = maxWaitMillis;
        this.maxConnectionIdleMillis = maxConnectionIdleMillis;
        this.refreshIntervalMillis = refreshIntervalMillis;
        this.validationTimeoutSeconds = validationTimeoutSeconds;
        this.maxReuseAllowed = maxReuseAllowed;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public Map<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * Stores the given map as is, including null, replacing the empty default.
     */
    public void setConnectionProperties(Map<String, String> properties) {
        this.connectionProperties = properties;
    }

    public Map<String, String> getMetaInformation() {
        return metaInformation;
    }

    public void setMetaInformation(Map<String, String> metaInformation) {
        this.metaInformation = metaInformation;
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public void setMaxWaitMillis(long maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    public long getRefreshIntervalMillis() {
        return refreshIntervalMillis;
    }

    public void setRefreshIntervalMillis(long refreshIntervalMillis) {
        this.refreshIntervalMillis = refreshIntervalMillis;
    }

    public long getMaxConnectionIdleMillis() {
        return maxConnectionIdleMillis;
    }

    public void setMaxConnectionIdleMillis(long maxConnectionIdleMillis) {
        this.maxConnectionIdleMillis = maxConnectionIdleMillis;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public int getValidationTimeoutSeconds() {
        return validationTimeoutSeconds;
    }

    public void setValidationTimeoutSeconds(int validationTimeoutSeconds) {
        this.validationTimeoutSeconds = validationTimeoutSeconds;
    }

    public int getMaximumConnections() {
        return maximumConnections;
    }

    public void setMaximumConnections(int maximumConnections) {
        this.maximumConnections = maximumConnections;
    }

    public int getMinimumConnections() {
        return minimumConnections;
    }

    public void setMinimumConnections(int minimumConnections) {
        this.minimumConnections = minimumConnections;
    }

    public int getInitialConnections() {
        return initialConnections;
    }

    public void setInitialConnections(int initialConnections) {
        this.initialConnections = initialConnections;
    }

    public int getMaxReuseAllowed() {
        return maxReuseAllowed;
    }

    public void setMaxReuseAllowed(int maxReuseAllowed) {
        this.maxReuseAllowed = maxReuseAllowed;
    }
}
