/*
 * Exposes a JDBC DataSource backed by an UltraPool, and the same object serves as the pool's
 * management bean. Callers configure it through setters and then call initialize. initialize
 * validates the settings and fills in defaults, registers with UltraConnectionPoolManager to get
 * an id, builds the pool with itself as the last argument, and only then enables it. getConnection
 * hands out pooled connections only while the poolEnabled flag is set. The management methods flip
 * that flag, start, shut down, purge or refresh the pool, and report configuration and statistics
 * views. destroy shuts the pool down gracefully and always unregisters it from the manager.
 */
package org.dalnenex.ultracp;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.dalnenex.monitoring.UltraCPInstanceMXBean;
import org.dalnenex.monitoring.UltraConnectionPoolManager;
import org.dalnenex.x.logging.LogInfo;
import org.dalnenex.x.logging.Logger;
import org.dalnenex.x.logging.LoggerFactory;

/**
 * Connection pool implementation of Ultra CP. DataSource interface to the user.
 */

@LogInfo(loggerId = 3, nextLogCode = 17)
public class UltraDataSource implements DataSource, UltraCPInstanceMXBean {


    private static final Logger logger = LoggerFactory.getLogger(UltraDataSource.class);
    /**
     * Set only once initialize has built the pool. disableConnectionPool and shutdown clear it,
     * and enableConnectionPool and startConnectionPool set it again. It is atomic because those
     * calls can run while other threads borrow connections.
     */
    private final AtomicBoolean poolEnabled;

    /**
     * Created by initialize. Every count, view and lifecycle method dereferences it, so initialize
     * must have run before any of them.
     */
    private UltraPool mypool;

    private String poolName;

    /**
     * Assigned by the pool manager during initialize and carried into the configuration and
     * statistics views.
     */
    private String id;
    /**
     * initialize adds user and password keys to this object when they are missing, so a Properties
     * object handed to setConnectionProperties is changed in place.
     */
    private Properties connectionProperties;
    private String url;
    private String driverClass;
    private String username;
    private String password;
    private int maxTotal;
    /**
     * The default of 1 passes initialize's minSize check, and initialSize falls back to this
     * value.
     */
    private int minSize = 1;
    private String validationQuery;
    /**
     * Stays zero unless set; initialize replaces any value below 1 with minSize.
     */
    private int initialSize;
    private long waitTimeToInitialize;
    private long connectionRetryWaitMillis = 3000;
    private long connectionWaitMillis = 30000;
    private long connectionIdleMillis = 60000;
    private long refreshIntervalMillis = 60000;
    private int validationTimeout;
    /**
     * Holds -1 only until setMaxReuseAllowed runs, since that setter never stores a negative
     * value.
     */
    private int maxReuseAllowed = -1;
    private long leakSuspicionDelay = 60000;
    /**
     * Built by initPoolView and null until then; getDataSourceConfiguration and
     * getDataSourceFullView return it as it stands.
     */
    private DataSourceConfigView poolConfigView;

    /**
     * Holds the Future of the last graceful shutdown; startConnectionPool clears it.
     */
    private Future<Boolean> gracefulShutdown;

    public UltraDataSource() {
        this.connectionProperties = new Properties();
        this.poolEnabled = new AtomicBoolean(false);

    }

    /**
     * Checks run in a fixed order and the first failure throws IllegalArgumentException. In that
     * case the pool is not built and the flag stays false, although user or password keys added by
     * earlier steps remain in the properties.
     */
    public void initialize() {

        if (maxTotal <= 0) {
            logger.error(1, "Failed to initialize connection pool {}, maxTotal {} is invalid.", poolName, maxTotal);
            throw new IllegalArgumentException("MaxSize should be set to a positive integer. Value " + maxTotal + " is invalid.");
        }
        // A user key already in the properties wins and overwrites the username field. Without
        // one, username is required and copied into the properties.
        if (!connectionProperties.containsKey("user")) {
            if (username == null) {
                logger.error(2, "Failed to initialize, username not specified");
                throw new IllegalArgumentException("Username cannot be null.");
            } else
                connectionProperties.put("user", username);
        } else
            setUsername(connectionProperties.getProperty("user"));
        // Same rule for the password, except that a password already in the properties leaves the
        // password field untouched.
        if (!connectionProperties.containsKey("password")) {
            if (password == null) {
                logger.error(3, "Failed to initialize, password not specified");
                throw new IllegalArgumentException("Password cannot be null.");
            } else
                connectionProperties.put("password", password);
        }
        if (url == null) {
            logger.error(4, "Failed to initialize, JDBC url not specified");
            throw new IllegalArgumentException("JDBC url cannot be null.");
        }
        if (minSize < 1) {
            logger.error(5, "Failed to initialize, Minimum number of connections (minSize) should be a positive integer.");
            throw new IllegalArgumentException("Minimum number of connections (minSize) should be a positive integer.");
        }
        // For example, minSize 5 with initialSize left at 0 gives initialSize 5.
        if (initialSize < 1) {
            setInitialSize(minSize);
            logger.info(6, "Setting {} as initial size.", initialSize);
        }
        //check for invalid monitoring numbers.
        if (refreshIntervalMillis < 0) {
            throw new IllegalArgumentException("Accepted values for RefreshIntervalMillis is zero(if no refresh runs) or positive integers.");
        }
        if (connectionIdleMillis < 0) {
            throw new IllegalArgumentException("Accepted values for ConnectionIdleMillis is zero(if no validate runs) or positive integers.");
        }
        if (connectionWaitMillis < 0) {
            throw new IllegalArgumentException("Accepted values for ConnectionWaitMillis is zero(to return immediately) or positive integers.");
        }

        // The cast binds before the division, so the default 30000 ms wait becomes 30 seconds and
        // any wait under 1000 ms becomes 0.
        if (validationTimeout < 1) {
            validationTimeout = (int) this.connectionWaitMillis / 1000; //convert to secs
            logger.info(7, "Setting {} as validation timeout.", validationTimeout);
        }

        // toString builds the logged text and skips property keys that contain password.
        logger.debug(8, toString());

        // Registration runs after the checks above, so a rejected setting leaves no bean without a
        // pool, and before the pool, whose initializer builds the view with the id.
        id = UltraConnectionPoolManager.getInstance().registerDataSource(this);

        // The pool gets the settings as they stand at this moment, plus this instance as its last
        // argument.
        this.mypool = new UltraPool(this.maxTotal, this.minSize,
                this.initialSize,
                this.connectionProperties, this.driverClass,
                this.validationQuery, this.connectionWaitMillis, this.connectionRetryWaitMillis,
                this.connectionIdleMillis,
                this.refreshIntervalMillis, this.validationTimeout, this.maxReuseAllowed, this.leakSuspicionDelay,
                this.url, this.poolName, this.waitTimeToInitialize, this);

        // Set last, after the pool exists; getConnection checks this flag before it touches the
        // pool.
        poolEnabled.set(true);
    }

    /**
     * Builds the configuration view by borrowing one connection to read driver and database
     * metadata, then returns that connection in the finally block.
     */
    public void initPoolView() {

        // The view gets a copy of the properties without the exact key password, so the stored
        // password is left out.
        Map<String, String> connProperties = new HashMap<>();
        for (String key : connectionProperties.stringPropertyNames()) {
            connProperties.put(key, connectionProperties.getProperty(key));
        }

        // remove sensitive information
        connProperties.remove("password");

        Map<String, String> metaInfo = new HashMap<>();
        Connection conn = null;
        try {
            // If the pool is disabled, or borrowing or any metadata call fails, the SQLException
            // is swallowed. The view then keeps only the entries added before the failure,
            // possibly none.
            conn = getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            metaInfo.put("Driver Version", meta.getDriverVersion());
            // Compliance is read from the pool's driver object rather than from the connection
            // metadata.
            metaInfo.put("JDBC compliant", String.valueOf(this.mypool.getDriver().jdbcCompliant()));
            metaInfo.put("JDBC Version", meta.getJDBCMajorVersion() + "." + meta.getJDBCMinorVersion());
            metaInfo.put("Database Version", meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion());
            metaInfo.put("Database Product Name", meta.getDatabaseProductName());
            metaInfo.put("Database Product Version", meta.getDatabaseProductVersion());
        } catch (SQLException ex) {
            logger.debug(9, "Cannot obtain database metadata.");
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException ignored) {
            }
        }
        poolConfigView = new DataSourceConfigView(id, poolName, url, driverClass, metaInfo,
                connProperties, maxTotal, minSize, initialSize, validationQuery,
                connectionWaitMillis, connectionIdleMillis, refreshIntervalMillis, validationTimeout,
                maxReuseAllowed);

    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public void setLeakSuspicionDelay(long leakSuspicionDelay) {
        this.leakSuspicionDelay = leakSuspicionDelay;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public int getValidationQueryTimeout() {
        return validationTimeout;
    }

    public void setValidationTimeout(int validationTimeout) {
        this.validationTimeout = validationTimeout;
    }

    public long getConnectionWaitMillis() throws Exception {
        return connectionWaitMillis;
    }

    public void setConnectionWaitMillis(long connectionWaitMillis) {
        this.connectionWaitMillis = connectionWaitMillis;
    }

    public long getConnectionRetryWaitMillis() {
        return connectionRetryWaitMillis;
    }

    public void setConnectionRetryWaitMillis(long connectionRetryWaitMillis) {
        this.connectionRetryWaitMillis = connectionRetryWaitMillis;
    }

    public long getRefreshInterval() {
        return refreshIntervalMillis;
    }

    public long getMaxIdleTime() {
        return connectionIdleMillis;
    }

    public int getMaxReuseAllowed() {
        return maxReuseAllowed;
    }

    /**
     * Any input of 0 or less, such as -1, is stored as 0; 5 stays 5.
     */
    public void setMaxReuseAllowed(int maxReuseAllowed) {
        this.maxReuseAllowed = maxReuseAllowed > 0 ? maxReuseAllowed : 0;
    }

    public void setConnectionIdleMillis(long connectionIdleMillis) {
        this.connectionIdleMillis = connectionIdleMillis;
    }

    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRefreshIntervalMillis(long refreshIntervalMillis) {
        this.refreshIntervalMillis = refreshIntervalMillis;
    }

    /**
     * Replaces the whole set. It must be non-null before initialize, which calls containsKey on it
     * at once.
     */
    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public void setPoolName(String name) {
    	poolName = name;
    }

    /**
     * Both counts come straight from the pool, so they need initialize first.
     */
    public int getNumActive() throws Exception {
        return mypool.getActiveCount();
    }

    public int getNumAvailable() throws Exception {
        return mypool.getIdleCount();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A disabled pool refuses at once with SQLException instead of waiting. This passes false
        // to the pool, while testConnection passes true.
        if (poolEnabled.get()) {
            return this.mypool.getConnection(false);
        } else {
            throw new SQLException("Operation not allowed. Connection pool is disabled.");
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Per-call credentials are rejected with an unchecked exception rather than SQLException.
        throw new UnsupportedOperationException();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        // Delegates to the JVM-wide DriverManager setting, so reading or changing it affects every
        // DriverManager user, not just this pool.
        return DriverManager.getLoginTimeout();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    // below methods are UltraCPInstanceMXBean implementations
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    @Override
    public DataSourceConfigView getDataSourceConfiguration() {
        return poolConfigView;
    }

    @Override
    public DataSourceStatisticsView getDataSourceStatistics() {
        // Builds a fresh snapshot on each call; nothing is cached between calls.
        DataSourceStatisticsView currentView = new DataSourceStatisticsView(id);
        currentView.setCreatedTime(this.mypool.getCreatedTime());
        // The active count here comes from the statistics object, while getNumActive asks the pool
        // directly.
        currentView.setNumActive(mypool.statistics.getActiveCount());
        currentView.setNumAvailable(mypool.getIdleCount());
        currentView.setNumTotal(mypool.getTotalCount());
        currentView.setWaitQueueLength(mypool.statistics.getQueueLength());
        currentView.setHighestUsageMillis(mypool.statistics.getMaxUsedMillis());
        currentView.setLongestOpenMillis(mypool.statistics.getMaxOpenMillis());
        currentView.setAverageConnectionLife(mypool.statistics.getAverageConnectionLife());
        currentView.setAverageUsage(mypool.statistics.getAverageUsage());
        currentView.setPoolEnabled(poolEnabled.get());
        currentView.setPoolStatus(mypool.statistics.getPoolStatusName());
        currentView.setLastConnectionCreatedTime(mypool.statistics.getLastSuccessfulCreation());
        currentView.setNumCreated(mypool.statistics.getCreatedConnections());
        currentView.setNumDestroyed(mypool.statistics.getDestroyedConnections());
        currentView.setNumValidated(mypool.statistics.getTestedConnections());
        currentView.setNumFailedRequests(mypool.statistics.getFailedConnectionRequests());
        currentView.setNumValidationFailed(mypool.statistics.getValidationFailed());
        return currentView;
    }

    @Override
    public UltraDataSourceView getDataSourceFullView() {
    	// The configuration part is the view from initPoolView and may be null, while the
    	// statistics are read fresh.
    	UltraDataSourceView view = new UltraDataSourceView(id);
        view.setConfigView(poolConfigView);
        view.setStatisticsView(getDataSourceStatistics());
        return view;
	}

    @Override
    public List<UltraConnectionView> getConnectionViews() {
        return mypool.getConnectionViews();
    }

    @Override
    public UltraConnectionView getDetailedConnection(int id) {
        return mypool.getDetailedConnectionView(id);
    }

    @Override
    public void enableConnectionPool() throws SQLException {
        // Only flips the flag; a shut-down pool needs startConnectionPool instead.
        logger.info(10, "Enabling connection pool {}", poolName);
        this.poolEnabled.set(true);
    }

    @Override
    public void disableConnectionPool() throws SQLException {
        // Only refuses new getConnection and testConnection calls; this method does not touch
        // connections already handed out.
        logger.warn(11, "Disabling connection pool. No connections will be available until the pool is enabled.");
        this.poolEnabled.set(false);
    }

    @Override
    public void startConnectionPool(boolean reset) throws Exception {
        // Restart is allowed only when the statistics report shut down and the status is not
        // SHUTTING_DOWN. The reset argument goes unchanged to the pool's initPool.
        if (!mypool.statistics.isStatusShutDown()) {
            throw new IllegalStateException("Cannot start the connection pool. The pool is already running.");
        }
        if (mypool.statistics.getPoolStatus().equals(PoolStatistics.Status.SHUTTING_DOWN)) {
           throw new IllegalStateException("Cannot start the connection pool. The pool is shutting down.");
        }
        // Drops the handle of any earlier graceful shutdown before the pool restarts.
        gracefulShutdown = null;
        mypool.initPool(reset, this);
        this.poolEnabled.set(true);
    }

    @Override
    public void purgeConnectionPool() throws SQLException {
        logger.info(12, "Invoking Eviction handler for the request of purge connection pool via JMX.");
        // The eviction task runs synchronously on the calling thread, not on a pool thread.
        mypool.new QuickEviction().run();
    }

    @Override
    public void refreshConnectionPool() throws SQLException {
        logger.info(13, "Invoking Refresh handler for the request of refresh connection pool via JMX.");
        // Like the purge, the refresh task runs synchronously on the calling thread.
        mypool.new RefreshHandler().run();
    }

    @Override
    public boolean testConnection() {
        if (this.poolEnabled.get()) {
            try {
                // Returns true only if borrowing and closing both succeed; a SQLException from
                // either step gives false.
                UltraConnection conn = mypool.getConnection(true);
                conn.close();
                return true;
            } catch (SQLException error) {
                logger.warn(14, "Error occurred for the invoked testConnection.", error);
                return false;
            }
        } else {
            logger.warn(15, "Operation not allowed. Connection pool is disabled.");
            return false;
        }
    }

    @Override
    public void closeConnection(int connectionId, boolean force) throws Exception {
        logger.info(16, "JMX invocation to close connection {}, force={}", connectionId, force);
        mypool.closeViaJMX(connectionId, force);
    }

    @Override
    public void shutdown(boolean force) {
    	// The flag is cleared before the status check, so calling this on an already shut-down
    	// pool still leaves it disabled while it throws.
    	this.poolEnabled.set(false);
        if (mypool.statistics.isStatusShutDown()) {
    		throw new IllegalStateException("Cannot invoke shutdown. The pool is already "+mypool.statistics.getPoolStatusName());
    	}
        // A forced shutdown keeps no handle. A graceful one stores its Future, which
        // startConnectionPool later discards.
        if (force) {
            mypool.shutdownForce();
        } else {
            gracefulShutdown = mypool.shutdownGracefully();
        }
    }

    @Override
    public boolean isConnected() {
        // a local pool always reports itself as connected
        return true;
    }

    /**
     * Used for the debug log in initialize, hence the opening phrase. Any key containing password,
     * such as db.password, is skipped.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Creating UltraPool with parameters");
        sb.append("maxTotal:").append(this.maxTotal);
        sb.append(", minSize:").append(this.minSize);
        sb.append(", initialSize:").append(this.initialSize);
        sb.append(", connectionWaitMillis:").append(this.connectionWaitMillis);
        sb.append(", validationTimeout:").append(this.validationTimeout);
        sb.append(", connectionRefreshInterval:").append(this.refreshIntervalMillis);
        sb.append(", connectionIdleMillis:").append(this.connectionIdleMillis);
        sb.append(", maxReuseAllowed:").append(this.maxReuseAllowed);
        sb.append(", validationQuery:").append(this.validationQuery);
        sb.append(", url:").append(this.url);
        sb.append(", driver class:").append(this.driverClass);
        sb.append(" and ConnectionProperties {");

        Enumeration e = this.connectionProperties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.contains("password")) {
                continue;
            }
            sb.append(String.format(" %s:%s", key, this.connectionProperties.get(key)));
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Always requests a graceful shutdown, never a forced one. Any exception from it reaches the
     * caller only after the manager has unregistered this instance.
     */
    public void destroy() throws Throwable {
        // If the pool is already shut down, shutdown throws, and the pool is unregistered all the
        // same.
        try {
            shutdown(false);
        } finally {
            UltraConnectionPoolManager.getInstance().unregisterDataSource(this);
        }
    }

    public long getWaitTimeToInitialize() {
        return waitTimeToInitialize;
    }

    /**
     * Read only by initialize, which passes it to the pool's constructor.
     */
    public void setWaitTimeToInitialize(long waitTimeToInitialize) {
        this.waitTimeToInitialize = waitTimeToInitialize;
    }
}
