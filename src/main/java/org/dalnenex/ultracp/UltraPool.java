/*
 * Keeps a bounded set of JDBC connections: allObjects tracks every connection created and not yet
 * destroyed, idle or borrowed, while pooledObjects queues only the idle ones ready to lend.
 * getConnection polls the idle queue until connectionWaitMillis runs out, validating each
 * candidate, and falls back to createConnection, which enforces maxSize under the write lock.
 * returnConnection puts connections back or destroys them. A daemon Timer runs EvictionHandler and
 * RefreshHandler, and a two-thread executor runs QuickEviction and QuickConnections on demand,
 * with atomic flags keeping eviction runs, and likewise refill runs, from overlapping. Shutdown
 * either waits for borrowed connections to be destroyed (shutdownGracefully) or destroys
 * everything at once (shutdownForce).
 */
package org.dalnenex.ultracp;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dalnenex.x.logging.LogInfo;
import org.dalnenex.x.logging.Logger;
import org.dalnenex.x.logging.LoggerFactory;

@LogInfo(loggerId = 4, nextLogCode = 55)
class UltraPool {

    private static final Logger logger = LoggerFactory.getLogger(UltraPool.class);

    /**
     * Shared counters and pool status, read on nearly every path to decide whether the pool is
     * shut down or inactive; initPool replaces it only when called with reset.
     */
    protected PoolStatistics statistics;

    /**
     * Idle connections ready to lend, bounded to maxSize; a connection sits here only while it is
     * neither borrowed nor pulled out by an eviction run.
     */
    private final BlockingQueue<UltraConnection> pooledObjects;
    /**
     * Every live connection keyed by its id; its size is what createConnection compares with
     * maxSize, and puts and removes happen while writeLock is held.
     */
    private final ConcurrentHashMap<Integer, UltraConnection> allObjects;

    /**
     * Fair lock; the write lock guards changes to allObjects and owns the shuttingDown condition,
     * while the read lock only gates the size check in ensureMinimumCount.
     */
    private final ReentrantReadWriteLock mainLock;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;
    /**
     * Signalled by destroyConnection while the status is SHUTTING_DOWN, so GracefulFinalizer wakes
     * and rechecks whether allObjects is empty.
     */
    private final Condition shuttingDown;

    private final String testQuery;
    private final int maxSize;
    private final int minSize;
    private final int initialSize;
    /**
     * Milliseconds a borrower may wait in getConnection; initPool also sleeps a third of it
     * between reset checks.
     */
    private final long connectionWaitMillis;
    private final long connectionRetryWaitMillis;
    /**
     * Milliseconds, used both as the eviction timer period and as the idle age after which a
     * connection is revalidated.
     */
    private final long connectionIdleTime;
    private final long refreshIntervalMillis;
    /**
     * Seconds, passed to Connection.isValid or Statement.setQueryTimeout.
     */
    private final int validationTimeout;
    /**
     * Zero or less turns off the reuse limit in returnConnection.
     */
    private final int maxReuseAllowed;
    private final String poolName;
    /**
     * Seconds initPool waits for initial connections: negative waits without limit, zero does not
     * wait.
     */
    private final long waitTimeToInitialize;
    /**
     * True when no test query is given, so validation calls Connection.isValid instead of running
     * a query.
     */
    private boolean useIsValid = false;
    /**
     * Above zero, turns on stack capture in each connection and the leak warning in
     * EvictionHandler.
     */
    private final long leakSuspicionDelay;

    private final String url;
    private final Properties connectionProperties;
    private Driver driver;


    /**
     * Raised and lowered around each connection an eviction run checks.
     */
    private final AtomicInteger onEviction;
    /**
     * Number of getConnection callers currently waiting on the idle queue; QuickConnections keeps
     * creating only while it is above zero.
     */
    private final AtomicInteger threadsPolling;
    /**
     * Set while RefreshHandler or QuickConnections runs; it is claimed by compareAndSet, so at
     * most one of them creates connections at a time, and getConnection skips its create shortcut
     * while it is set.
     */
    private final AtomicBoolean connCreateThreadActive;
    /**
     * Set while EvictionHandler or a QuickEviction runs; whoever sets it must clear it, or no
     * eviction runs again.
     */
    private final AtomicBoolean evictionActive;
    /**
     * Lets one caller at a time take the direct-create path in getConnection; the inactive
     * fast-fail check also reads it.
     */
    private final AtomicBoolean inCreateShortcut;
    private final Date createdTime;

    private Timer serviceTimer;
    private ExecutorService helperThreads;

    /**
     * Constructing the pool also starts it: the call to initPool at the end schedules timers,
     * starts the initializer thread and may block for up to waitTimeToInitialize seconds.
     */
    protected UltraPool(int maxSize, int minSize, int initialSize, Properties props,
                     String driverName, String testQuery, long connectionWaitMillis,
                     long connectionRetryWaitMillis, long connectionIdleTime, long refreshIntervalMillis,
                     int validationTimeout, int maxReuseAllowed, long leakSuspicionDelay,
                     String url, String poolName, long waitTimeToInitialize, UltraDataSource ds) {
        logger.info(1, "Creating UltraPool instance.");
        // Entries are copied into a new Properties, so later changes to the caller's props do not
        // reach driver.connect.
        this.connectionProperties = new Properties();
        connectionProperties.putAll(props);
        this.url = url;
        // Needs url already set, since the DriverManager lookup is by url.
        setDriver(driverName);
        useIsValid = testQuery == null;
        this.maxSize = maxSize;
        this.minSize = minSize;
        this.initialSize = initialSize;
        this.testQuery = testQuery;
        this.connectionWaitMillis = connectionWaitMillis;
        this.connectionRetryWaitMillis = connectionRetryWaitMillis;
        this.connectionIdleTime = connectionIdleTime;
        this.refreshIntervalMillis = refreshIntervalMillis;
        this.validationTimeout = validationTimeout;
        this.maxReuseAllowed = maxReuseAllowed;
        this.leakSuspicionDelay = leakSuspicionDelay;
        this.poolName = poolName;
        this.waitTimeToInitialize = waitTimeToInitialize;

        // Capacity maxSize makes add throw IllegalStateException when full, which addConnection
        // handles by destroying the connection.
        this.pooledObjects = new LinkedBlockingQueue<UltraConnection>(maxSize);
        this.allObjects = new ConcurrentHashMap<Integer, UltraConnection>(this.maxSize);

        threadsPolling = new AtomicInteger(0);
        connCreateThreadActive = new AtomicBoolean(false);
        evictionActive = new AtomicBoolean(false);
        inCreateShortcut = new AtomicBoolean(false);

        this.mainLock = new ReentrantReadWriteLock(true);
        this.readLock = mainLock.readLock();
        this.writeLock = mainLock.writeLock();

        shuttingDown = writeLock.newCondition();
        onEviction = new AtomicInteger(0);
        createdTime = new Date();

        initPool(false, ds);
    }

    /**
     * With reset, waits until no getConnection caller is queued, sleeping connectionWaitMillis / 3
     * between checks (3000 ms gives 1000 ms naps), then starts fresh statistics; either way it
     * builds a new timer and executor, so it must run after any previous ones were cancelled by a
     * shutdown.
     */
    protected void initPool(boolean reset, UltraDataSource ds) {
        logger.info(2, "Initializing pool {}", poolName);
        if (reset) {
            while (statistics.getQueueLength() != 0) {
                try {
                    Thread.sleep(connectionWaitMillis / 3);
                } catch (InterruptedException ignored) {
                }
            }
            statistics = new PoolStatistics();
        } else if (statistics == null) {
            // Without reset, statistics are created only on the first start, so a restart keeps
            // its counts.
            statistics = new PoolStatistics();
        }

        // Daemon thread, so the timer does not keep the JVM alive.
        serviceTimer = new Timer(true);
        // Timer.scheduleAtFixedRate rejects a period of zero, so a zero connectionIdleTime or
        // refreshIntervalMillis schedules no runs, as initialize accepts.
        if (connectionIdleTime > 0) {
            serviceTimer.scheduleAtFixedRate(new EvictionHandler(), connectionIdleTime, connectionIdleTime);
        }
        if (refreshIntervalMillis > 0) {
            serviceTimer.scheduleAtFixedRate(new RefreshHandler(), refreshIntervalMillis, refreshIntervalMillis);
        }
        // Two threads, so a QuickEviction and a QuickConnections run can proceed side by side.
        helperThreads = Executors.newFixedThreadPool(2);
        // A restart after shutdown goes back to INACTIVE; the initializer sets ACTIVE once a
        // connection is made.
        if (statistics.getPoolStatus().equals(PoolStatistics.Status.SHUTDOWN)) {
            statistics.setPoolStatus(PoolStatistics.Status.INACTIVE);
        }

        Future<Boolean> future = initConnectionsAsync(ds);
        try {
            // For example waitTimeToInitialize 30 blocks up to 30 seconds; on timeout creation
            // simply carries on in the initializer thread.
            if (waitTimeToInitialize < 0) {
                logger.info(3, "Waiting indefinitely until the connection pool : {} initialization completes...", poolName);
                future.get();
            } else if (waitTimeToInitialize > 0) {
                logger.info(4, "Waiting {} seconds for the connection pool : {} to be initialized", waitTimeToInitialize, poolName);
                future.get(waitTimeToInitialize, TimeUnit.SECONDS);
                logger.info(5, "Pool {} successfully initialized.", poolName);
            } else {
                logger.info(6, "Initialization of the pool {} started as a background task", poolName);
            }
        } catch (InterruptedException | ExecutionException e) {
            if (logger.isDebugEnabled()) {
                logger.error(7, "Error waiting initialization of the connection pool : {} due to : {}", poolName, e.getMessage());
            } else {
                logger.error(8, "Error waiting initialization of the connection pool : {}", poolName, e);
            }
        } catch (TimeoutException e) {
            logger.warn(9, "Pool {} initialization wait of {} seconds exceeded, assume asynchronous initialization", poolName, waitTimeToInitialize);
        }
        statistics.setLastCheckedTime(System.currentTimeMillis());
    }

    /**
     * Creates initialSize connections on a separate thread and returns a future that initPool may
     * wait on. A full pool (IllegalStateException) ends the loop early; an SQLException marks the
     * pool INACTIVE, sleeps connectionRetryWaitMillis and retries the same index, so with the
     * database down the loop keeps retrying. Any other Throwable, including the
     * UnsupportedOperationException thrown once the pool is shut down, is logged and rethrown,
     * reaching initPool as an ExecutionException.
     */
    private Future<Boolean> initConnectionsAsync(final UltraDataSource ds) {
        FutureTask<Boolean> future = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    for (int i = 0; i < initialSize; i++) {
                        try {
                            UltraConnection conn = createConnection(false);
                            addConnection(conn);
                            statistics.setPoolStatus(PoolStatistics.Status.ACTIVE);
                        } catch (IllegalStateException e) {
                            logger.trace(10, "Ignored error at initialization", e);
                            break;
                        } catch (SQLException e) {
                            logger.warn(11, "Database connection creation of pool {} failed at initialization for attempt no: {}",
                                    poolName, i, e);
                            statistics.setLastCheckedTime(System.currentTimeMillis());
                            statistics.setPoolStatus(PoolStatistics.Status.INACTIVE);
                            Thread.sleep(connectionRetryWaitMillis);
                            // retry the same attempt
                            i--;
                        }
                    }
                    // The data source view is built only when creation left the pool ACTIVE.
                    if (statistics.getPoolStatus().equals(PoolStatistics.Status.ACTIVE)) {
                        ds.initPoolView();
                        logger.info(12, "Pool {} successfully initialized", poolName);
                    } else {
                        logger.error(13, "Pool {} initialization failed, please check the connectivity", poolName);
                    }
                    return true;
                } catch (Throwable e) {
                    logger.error(14, "Throwable thrown by asynchronously executed pool initialize", e);
                    throw e;
                }
            }
        });

        // Plain thread outside helperThreads, so initialization does not take one of the two
        // helper slots.
        new Thread(future, "DB Connection Initializer").start();
        return future;
    }

    /**
     * Holds writeLock across the size check, connect, put and validation, so creations run one at
     * a time and never exceed maxSize. Every exit releases the lock itself before returning or
     * throwing, so any new exit path must unlock too. The lock is reentrant, which lets validation
     * failure call destroyConnection from inside.
     */
    protected UltraConnection createConnection(boolean refreshCall) throws SQLException {
        // Unchecked, so callers catching only SQLException or IllegalStateException let it pass.
        if (statistics.isStatusShutDown()) {
            logger.debug(15, "Connection pool is being shutdown. Connection creation not allowed");
            throw new UnsupportedOperationException("Connection pool is shutting down");
        }
        writeLock.lock();
        // Capacity counts tracked connections, idle or borrowed. Those an eviction run has pulled
        // out for revalidation stay tracked, so creation cannot race a re-add past maxSize.
        // Example: maxSize 10 and 10 tracked gives IllegalStateException.
        if (maxSize > allObjects.size()) {
            UltraConnection conn;
            try {
                conn = new UltraConnection(driver.connect(url, connectionProperties), this,
                        this.statistics.incrementCreatedConnection(), poolName, leakSuspicionDelay > 0);
                allObjects.put(conn.getId(), conn);
            } catch (SQLException | RuntimeException e) {
                writeLock.unlock();
                // With nothing tracked the pool is marked INACTIVE; otherwise the idle connections
                // may share the failure, so a QuickEviction run rechecks them unless an eviction
                // is already running.
                if (allObjects.isEmpty()) {
                    statistics.setPoolStatus(PoolStatistics.Status.INACTIVE);
                    statistics.setLastCheckedTime(System.currentTimeMillis());
                } else {
                    if (!helperThreads.isShutdown() && evictionActive.compareAndSet(false, true)) {
                        helperThreads.submit(new QuickEviction());
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.warn(16, "Failed to create connection in pool : {}", poolName, e);
                } else {
                    logger.warn(17, "Failed to create connection in pool : {} due to : {}", poolName, e.getMessage());
                }
                throw e;
            }

            logger.debug(18, "Created database connection. id-{}", conn.getId());
            // In its failure branches validateConnection has already destroyed the connection and
            // removed it from allObjects, so the isEmpty check below sees the pool without it.
            if (validateConnection(conn)) {
                statistics.setLastSuccessfulCreation();
                writeLock.unlock();
                statistics.setPoolStatus(PoolStatistics.Status.ACTIVE);
            } else {
                if (allObjects.isEmpty()) {
                    statistics.setPoolStatus(PoolStatistics.Status.INACTIVE);
                    statistics.setLastCheckedTime(System.currentTimeMillis());
                }
                writeLock.unlock();
                logger.debug(19, "Created connection {} found invalid when testing.", conn.getId());
                throw new SQLException("Created connection found invalid when testing.");
            }

            // Only the getConnection path passes true; a successful creation there starts
            // QuickConnections to serve other waiting callers.
            if (refreshCall && !helperThreads.isShutdown()) {
                if (connCreateThreadActive.compareAndSet(false, true)) {
                    helperThreads.submit(new QuickConnections());
                    Thread.yield();
                }
            }

            return conn;
        } else {
            writeLock.unlock();
            logger.trace(20, "Cannot create connection. Pool has already reached it's maximum capacity.");
            throw new IllegalStateException("Cannot create connection. Pool has already reached it's maximum capacity");
        }
    }

    /**
     * Each call is counted in the statistics queue; the return and throw paths after
     * incrementQueue decrement it, which initPool's reset waits on. force only affects the
     * inactive fast-fail check after waiting.
     */
    protected UltraConnection getConnection(boolean force) throws SQLException {
        UltraConnection conn;
        if (statistics.isStatusShutDown()) {
            statistics.incrementFailedConnectionRequests();
            logger.trace(21, "Cannot obtain connections. Connection pool is in {} state.", statistics.getPoolStatusName());
            throw new UnsupportedOperationException("Cannot obtain connections. Connection pool is in "
                    + statistics.getPoolStatusName() + " state.");
        }

        statistics.incrementQueue();
        boolean iterate = true;
        long startTime = System.nanoTime();
        // Deadline in nanoseconds, for example connectionWaitMillis 5000 puts it 5,000,000,000 ns
        // past the start.
        long endTime = startTime + connectionWaitMillis * 1000000L;

        // When nothing is idle and no refill is running, one caller tries to create a connection
        // right away; any failure, such as a full pool or an unreachable database, is dropped and
        // the caller falls through to waiting.
        if (pooledObjects.isEmpty() && !connCreateThreadActive.get() && inCreateShortcut.compareAndSet(false, true)) {
            logger.trace(22, "No available connections. Trying to create connections first.");
            try {
                return tryCreate();
            } catch (Exception ignored) {

            } finally {
                inCreateShortcut.set(false);
            }
        }

        // Counted as waiting so QuickConnections knows there is demand.
        threadsPolling.incrementAndGet();
        // iterate is cleared before each poll: a null poll means the deadline passed and ends the
        // loop, while a stale connection or an interrupt sets it again so the remaining time is
        // used.
        while (!statistics.isStatusShutDown() && iterate && endTime > System.nanoTime()) {
            iterate = false;
            try {
                long waitTime = endTime - System.nanoTime();
                if (waitTime <= 0) {
                    break;
                }
                conn = pooledObjects.poll(waitTime, TimeUnit.NANOSECONDS);
                if (conn == null) {
                    continue;
                }
                iterate = true;
                // A failed test has already destroyed the connection, so it is simply dropped
                // here.
                if (testOnBorrow(conn)) {
                    threadsPolling.decrementAndGet();
                    conn.activate();
                    statistics.incrementActiveCount();
                    statistics.decrementQueue();
                    logger.trace(23, "Handing out connection {} from pool, obtained by pooling.", conn.getId());
                    return conn;
                } else {
                    logger.debug(24, "Obtained stale connection {} from pool.", conn.getId());
                }
            } catch (InterruptedException e) {
                iterate = true;
            }
        }
        threadsPolling.decrementAndGet();

        // Fails without trying to create when shut down, or when not forced, INACTIVE, last
        // checked less than refreshIntervalMillis ago and another caller is in the create
        // shortcut. Example: interval 10000 ms, checked 4 s ago, so it throws at once.
        if (statistics.isStatusShutDown() || (!force && statistics.getPoolStatus().equals(PoolStatistics.Status.INACTIVE)
                && (System.currentTimeMillis() - statistics.getLastCheckedTime() < refreshIntervalMillis)
                && inCreateShortcut.get())) {
            logger.debug(25, "Connection requested while the pool is inactive. Last refreshed at {} ", new Date(statistics.getLastCheckedTime()));
            statistics.incrementFailedConnectionRequests();
            statistics.decrementQueue();
            throw new SQLException("Connection pool inactive. Cannot establish connection to database.");
        } else {
            try {
                return tryCreate();
            } catch (SQLException e) {
                statistics.incrementFailedConnectionRequests();
                logger.info(26, "No available connections. Attempt to create new Connection failed.");
                statistics.decrementQueue();
                throw e;
            } catch (IllegalStateException e) {
                statistics.incrementFailedConnectionRequests();
                logger.info(27, "No available connections to return. Connection pool exhausted.");
                statistics.decrementQueue();
                throw new SQLException("Connection pool exhausted - no available connections to return.");
            } catch (Exception e) {
                logger.warn(28, "Unexpected Error", e);
                statistics.decrementQueue();
                throw new SQLException("Cannot obtain connection from connection pool.");
            }
        }
    }

    /**
     * Passes true so a successful creation may start QuickConnections; it also does the active and
     * queue bookkeeping that a pooled hand-out does.
     */
    private UltraConnection tryCreate() throws SQLException {
        UltraConnection conn = createConnection(true);
        conn.activate();
        statistics.incrementActiveCount();
        statistics.decrementQueue();
        logger.trace(29, "Handing out newly created connection {} from pool.", conn.getId());
        return conn;
    }

    /**
     * Usage time is reported before deciding whether the connection is kept or destroyed.
     */
    protected void returnConnection(UltraConnection conn) {
        statistics.reportUsage(conn.getLastUsageMillis());

        // A connection already destroyed is not counted down here; the force paths in
        // shutdownForce and closeViaJMX call decrementActiveCount themselves when destroying a
        // borrowed one.
        if (!conn.isDestroyed()) {
            statistics.decrementActiveCount();
        }

        // For example maxReuseAllowed 100 destroys the connection on return once its reused count
        // is 101 or more.
        if (maxReuseAllowed > 0 && conn.getReusedCount() > maxReuseAllowed) {
            logger.trace(30, "Connection {} used more than maximum limit of reusing a connection.", conn.getId());
            destroyConnection(conn, false);
        } else {
            if (conn.isMarkDestroy()) {
                logger.trace(31, "Connection {} marked dead when returning to pool. Destroying connection.", conn.getId());
                destroyConnection(conn, false);
            } else {
                addConnection(conn);
            }
        }
    }

    private boolean testOnBorrow(UltraConnection conn) {
        return validateConnection(conn);
    }

    /**
     * Expects the caller to have removed the connection from pooledObjects already; a valid one is
     * added back at the tail of the queue and false is returned, an invalid one is destroyed and
     * true is returned.
     */
    private boolean invalidWhileIdle(UltraConnection conn) {
        if (validateConnection(conn)) {
            addConnection(conn);
            return false;
        } else {
            logger.info(32, "Connection {} found invalid during eviction.", conn.getId());
            destroyConnection(conn, false);
            return true;
        }
    }

    /**
     * Counts every test. A connection flagged for destruction fails without being probed or
     * destroyed here. In each other failure case the connection is destroyed and a QuickEviction
     * run is started, unless an eviction is running or the executor is shut down, so the other
     * idle connections get rechecked too.
     */
    protected boolean validateConnection(UltraConnection conn) {
        statistics.incrementTestedConnection();

        if (conn.isMarkDestroy()) {
            return false;
        }
        if (useIsValid) {
            try {
                if (conn.isValid(validationTimeout)) {
                    conn.setValidated();
                    conn.clearWarnings();
                    return true;
                } else {
                    logger.debug(33, "Connection validation of {} failed due to ", conn.getId(), conn.getWarnings());
                    statistics.incrementValidationFailed();
                    destroyConnection(conn, false);
                    if (!helperThreads.isShutdown() && evictionActive.compareAndSet(false, true)) {
                        helperThreads.submit(new QuickEviction());
                    }
                    return false;
                }
            } catch (SQLException e) {
                logger.debug(34, "Validation failed for connection {}", conn.getId(), e);
                destroyConnection(conn, false);
                statistics.incrementValidationFailed();
                if (!helperThreads.isShutdown() && evictionActive.compareAndSet(false, true)) {
                    helperThreads.submit(new QuickEviction());
                }
                return false;
            }
        } else {
            try {
                Statement stmt = conn.createStatement();
                stmt.setQueryTimeout(validationTimeout);
                ResultSet rs = stmt.executeQuery(testQuery);
                // Any SQL warning on the result set or the statement counts as a failed test.
                if (rs.getWarnings() != null || stmt.getWarnings() != null) {
                    logger.debug(35, "Connection validation of {} failed due to ", conn.getId(), rs.getWarnings(), stmt.getWarnings());
                    stmt.close();
                    statistics.incrementValidationFailed();
                    destroyConnection(conn, false);
                    if (!helperThreads.isShutdown() && evictionActive.compareAndSet(false, true)) {
                        helperThreads.submit(new QuickEviction());
                    }
                    return false;
                }
                stmt.close();
                conn.setValidated();
                return true;
            } catch (SQLException e) {
                logger.debug(36, "Validation failed of connection {}. {} ", conn.getId(), e.toString());
                statistics.incrementValidationFailed();
                destroyConnection(conn, false);
                if (!helperThreads.isShutdown() && evictionActive.compareAndSet(false, true)) {
                    helperThreads.submit(new QuickEviction());
                }
                return false;
            }
        }
    }

    /**
     * Warnings are cleared so the next borrower does not see them; a failure to clear is ignored.
     */
    private void addConnection(UltraConnection conn) {
        logger.trace(37, "Returning connection {} to pool.", conn.getId());
        try {
            conn.clearWarnings();
        } catch (SQLException e) {
            logger.trace(38, "Ignored exception when clearing warnings before return {}", conn.getId(), e);
        }
        try {
            pooledObjects.add(conn);
        } catch (IllegalStateException e) {
            logger.warn(39, "Error in connection pool implementation. Cannot add connection.");
            destroyConnection(conn, false);
        }
    }

    /**
     * Does nothing for a connection already destroyed unless force is true. The open time falls
     * back to the age since creation when destroy throws, otherwise destroy's own value is
     * reported.
     */
    protected void destroyConnection(UltraConnection conn, boolean force) {
        if (force || !conn.isDestroyed()) {
            long openTime = System.currentTimeMillis() - conn.getTimeCreated().getTime();
            try {
                logger.debug(40, "Destroying connection {}.", conn.getId());
                openTime = conn.destroy();
            } catch (Exception e) {
                logger.debug(41, "Error when closing connection {}. {}", conn.getId(), e.toString());
            }
            statistics.reportConnectionStats(openTime);
            // signalAll must be called while holding writeLock, the lock shuttingDown belongs to,
            // or it throws IllegalMonitorStateException.
            writeLock.lock();
            allObjects.remove(conn.getId());
            if (statistics.getPoolStatus().equals(PoolStatistics.Status.SHUTTING_DOWN)) {
                shuttingDown.signalAll();
            }
            writeLock.unlock();
        }
    }

    protected String getPoolName() {
        return poolName;
    }

    protected String getUrl() {
        return url;
    }

    protected Driver getDriver() {
        return driver;
    }

    /**
     * Tries DriverManager for the url first, then loads, instantiates and registers the named
     * class. If both fail, driver stays null and this is only logged; createConnection then fails
     * with a NullPointerException, which its RuntimeException handler rethrows.
     */
    private void setDriver(String driverName) {
        try {
            driver = DriverManager.getDriver(url);
            logger.info(42, "JDBC Driver to be used is {}", driver.getClass().getName());
            return;
        } catch (Exception e) {
            logger.info(43, "Cannot find a suitable JDBC Driver through DriverManager.");
            if (driverName != null && !driverName.isEmpty()) {
                try {
                    Class<?> driverClass = Class.forName(driverName);
                    driver = (Driver) driverClass.newInstance();
                    DriverManager.registerDriver(this.driver);
                    return;
                } catch (ClassNotFoundException ex) {
                    logger.warn(44, "Class {} cannot be located.", driverName);
                } catch (Exception ex) {
                    logger.warn(45, "Class {} cannot be instantiated.", driverName);
                }
            }
            logger.error(46, "Cannot find suitable JDBC driver.");
        }
    }

    protected long getConnectionWaitMillis() {
        return connectionWaitMillis;
    }

    protected long getConnectionIdleTime() {
        return connectionIdleTime;
    }

    protected String getTestQuery() {
        return testQuery;
    }

    protected int getInitialSize() {
        return initialSize;
    }

    /**
     * Returns the pool's own Properties, so changes made through it affect later connects.
     */
    protected Properties getConnectionProperties() {
        return connectionProperties;
    }

    protected int getMaxSize() {
        return maxSize;
    }

    protected int getMinSize() {
        return minSize;
    }



    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * Counts borrowed connections and those an eviction run is checking, not just idle ones.
     */
    protected int getTotalCount() {
        return allObjects.size();
    }

    protected int getActiveCount() {
        return this.statistics.getActiveCount();
    }

    protected int getIdleCount() {
        return pooledObjects.size();
    }

    /**
     * Iterates a ConcurrentHashMap, so connections added or destroyed meanwhile may or may not
     * appear.
     */
    protected List<UltraConnectionView> getConnectionViews() {
        List<UltraConnectionView> connectionViews = new LinkedList<UltraConnectionView>();
        for (UltraConnection conn : allObjects.values()) {
            connectionViews.add(conn.getDetailedSnapshot());
        }
        return connectionViews;
    }

    /**
     * Returns null for an unknown id.
     */
    protected UltraConnectionView getDetailedConnectionView(int id) {
        return allObjects.containsKey(id) ? allObjects.get(id).getDetailedSnapshot() : null;
    }

    /**
     * Status goes to SHUTTING_DOWN first so getConnection and createConnection refuse new work,
     * then timers and helpers stop and every tracked connection is marked dead under writeLock.
     * GracefulFinalizer runs on a single-thread executor that is shut down right away, so its
     * thread ends with the task; the returned future yields true once allObjects is empty.
     */
    protected Future<Boolean> shutdownGracefully() {
        logger.info(47, "Gracefully shutting down connection pool {}.", poolName);
        statistics.setPoolStatus(PoolStatistics.Status.SHUTTING_DOWN);
        serviceTimer.purge();
        serviceTimer.cancel();
        helperThreads.shutdownNow();

        writeLock.lock();
        for (UltraConnection conn : allObjects.values()) {
            conn.setDead();
        }
        writeLock.unlock();

        ExecutorService exService = Executors.newSingleThreadExecutor();
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new GracefulFinalizer());
        exService.execute(futureTask);
        exService.shutdown();
        return futureTask;
    }

    /**
     * Runs the teardown on a max-priority thread and joins it, then sets SHUTDOWN even if the join
     * was interrupted.
     */
    protected void shutdownForce() {
        logger.info(48, "Forcing shutdown on connection pool {}.", poolName);
        statistics.setPoolStatus(PoolStatistics.Status.SHUTTING_DOWN);

        serviceTimer.purge();
        serviceTimer.cancel();
        helperThreads.shutdownNow();

        Thread forceShutdown = new Thread() {
            public void run() {
                // writeLock is held for the whole loop; destroyConnection re-enters it for each
                // removal.
                writeLock.lock();
                try {
                    // Iterates a copied array because destroyConnection removes entries from
                    // allObjects during the loop.
                    for (UltraConnection conn : allObjects.values().toArray(new UltraConnection[allObjects.size()])) {
                        try {
                            conn.setDead();
                            if (pooledObjects.contains(conn)) {
                                pooledObjects.remove(conn);
                                destroyConnection(conn, true);
                            } else {
                                // A borrowed connection that markDestroyed accepts is counted down
                                // and destroyed with force; otherwise a normal destroy is used.
                                if (conn.markDestroyed() && !conn.getIdle()) {
                                    statistics.decrementActiveCount();
                                    destroyConnection(conn, true);
                                } else {
                                    destroyConnection(conn, false);
                                }
                            }
                        } catch (Exception e) {
                            logger.trace(49, "Ignored error during force shutting down.", e);
                        }
                    }
                    // Discards anything still queued after the loop.
                    pooledObjects.drainTo(new ArrayList<UltraConnection>());
                } catch (Exception e) {
                    logger.warn(50, "Error ", e);
                }

                writeLock.unlock();
                assert pooledObjects.isEmpty();
                assert allObjects.isEmpty();
            }
        };
        forceShutdown.setPriority(Thread.MAX_PRIORITY);
        forceShutdown.start();
        try {
            forceShutdown.join();
        } catch (InterruptedException e) {
            logger.debug(51, "Thread interrupted while shutting down connection pool forcefully.", e);
        }
        logger.trace(52, "Connection pool statistics: created {}, destroyed {}, averageUsage {}ms, average connection lifetime {}",
                statistics.getCreatedConnections(), statistics.getDestroyedConnections(),
                statistics.getAverageUsage(), statistics.getAverageConnectionLife());
        statistics.setPoolStatus(PoolStatistics.Status.SHUTDOWN);
    }

    /*
     * Following methods can be invoked via JMX
     */

    protected void closeViaJMX(int connId, boolean force) {
        UltraConnection conn = allObjects.get(connId);
        if (conn == null) {
            throw new IllegalArgumentException("Connection " + connId + " does not exist.");
        }
        conn.setDead();
        try {
            if (pooledObjects.remove(conn)) {
                destroyConnection(conn, false);
            } else if (force) {
                if (conn.markDestroyed() && !conn.getIdle()) {
                    statistics.decrementActiveCount();
                    destroyConnection(conn, true);
                } else {
                    destroyConnection(conn, false);
                }
                logger.debug(53, "Force destroying active connection {} invoked via JMX.", conn.getId());
            }
        } catch (Exception e) {
            if (force) {
                logger.debug(54, "Force destroying connection {} invoked via JMX.", conn.getId());
                destroyConnection(conn, false);
            }
        }
    }

    /**
     * Timer task that runs every connectionIdleTime ms, skipping a tick when another eviction
     * holds evictionActive.
     */
    @LogInfo(loggerId = 5, nextLogCode = 5)
    class EvictionHandler extends TimerTask {

        private final Logger innerLogger = LoggerFactory.getLogger(EvictionHandler.class);

        @Override
        public void run() {
            if (evictionActive.compareAndSet(false, true)) {
                innerLogger.debug(1, "Starting eviction run.");
                int evicted = runEviction();
                innerLogger.debug(2, "Ending eviction run. Evicted {} connections. Pool has {} connections {} idle",
                        evicted, allObjects.size(), pooledObjects.size());
                // Removes cancelled tasks from the timer queue.
                serviceTimer.purge();
                evictionActive.set(false);
            }
        }

        /**
         * Checks every tracked connection whose last return is at least connectionIdleTime old,
         * for example 61 s ago with 60000 ms: if it is idle it is taken out of the queue and
         * revalidated, and borrowed ones are not in the queue and are skipped. Separately, when
         * lastActivated is later than lastReturned and at least leakSuspicionDelay old, a leak
         * warning is logged.
         */
        private int runEviction() {
            int evicted = 0;
            for (UltraConnection conn : allObjects.values()) {
                if (System.currentTimeMillis() - conn.getLastReturned().getTime() >= connectionIdleTime) {
                    onEviction.incrementAndGet();
                    try {
                        if (pooledObjects.remove(conn)) {
                            if (invalidWhileIdle(conn)) {
                                evicted++;
                            }
                        }
                    } catch (Exception e) {
                        innerLogger.trace(3, "During eviction.", e);
                        destroyConnection(conn, false);
                        evicted++;
                    } finally {
                        onEviction.decrementAndGet();
                    }
                }

                if (leakSuspicionDelay > 0 && conn.getLastActivated().after(conn.getLastReturned()) &&
                        (System.currentTimeMillis() - conn.getLastActivated().getTime()) >= leakSuspicionDelay) {

                    StackTraceElement[] stack = conn.getLastStacktrace();
                    StringBuilder sb = new StringBuilder();
                    if (stack != null) {
                        for (StackTraceElement st : stack) {
                            // Frames from this package and from java.lang.Thread are left out so
                            // the warning shows the borrower's own code.
                            if (!st.getClassName().startsWith("org.dalnenex.ultracp") && !st.getClassName().startsWith("java.lang.Thread")) {
                                sb.append("\n\t").append(st.toString());
                            }
                        }
                    }
                    // Seconds are whole: 45500 ms open prints "45s".
                    logger.warn(4,"Possible connection leak :: open for : " + (System.currentTimeMillis() - conn.getLastActivated().getTime()) / 1000 +"s " + sb.toString());
                }
            }
            return evicted;
        }
    }

    @LogInfo(loggerId = 6, nextLogCode = 4)
    class QuickEviction implements Runnable {

        private final Logger innerLogger = LoggerFactory.getLogger(QuickEviction.class);

        public void run() {
            innerLogger.debug(1, "Starting quick eviction run.");
            int evicted = 0;
            for (UltraConnection conn : pooledObjects.toArray(new UltraConnection[pooledObjects.size()])) {
                onEviction.incrementAndGet();
                try {
                    if (pooledObjects.remove(conn)) {
                        if (invalidWhileIdle(conn)) {
                            evicted++;
                        }
                    }
                } catch (Exception e) {
                    innerLogger.trace(2, "During eviction.", e);
                    destroyConnection(conn, false);
                    evicted++;
                } finally {
                    onEviction.decrementAndGet();
                }
            }
            innerLogger.debug(3, "Ending quick eviction run. Evicted {} connections. Pool has {} connections {} idle",
                    evicted, allObjects.size(), pooledObjects.size());
            evictionActive.set(false);
        }
    }

    @LogInfo(loggerId = 7, nextLogCode = 6)
    class RefreshHandler extends TimerTask {

        private final Logger innerLogger = LoggerFactory.getLogger(RefreshHandler.class);

        public void run() {
            innerLogger.debug(1, "Starting refresh run.");
            int newConns = 0;
            if (connCreateThreadActive.compareAndSet(false, true)) {
                try {
                    newConns = ensureMinimumCount();
                    statistics.setLastCheckedTime(System.currentTimeMillis());
                } catch (Exception e) {
                    innerLogger.debug(2, "Ignored exception during refresh run", e);
                }
                connCreateThreadActive.set(false);
            }
            innerLogger.debug(3, "Ending refreshed run. Created {} connections. Pool has {} connections {} idle.",
                    newConns, allObjects.size(), pooledObjects.size());
        }

        /**
         * The read lock is a gate: tryLock fails while a writer is creating or destroying, which
         * ends the loop. It is released before createConnection because that takes the write lock,
         * and a thread holding the read lock cannot acquire the write lock. Example: minSize 5
         * with 3 tracked creates 2, and the first failure is rethrown. The checks on
         * getReadHoldCount release the hold left when the size check ends the loop.
         */
        private int ensureMinimumCount() throws Exception {
            int created = 0;
            while (readLock.tryLock() && allObjects.size() < minSize) {
                try {
                    readLock.unlock();
                    UltraConnection conn = createConnection(false);
                    addConnection(conn);
                    created++;
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        innerLogger.warn(4, "Connection creation to ensure minimum connections in pool {} failed", poolName, e);
                    } else {
                        innerLogger.warn(5, "Connection creation to ensure minimum connections in pool {} failed due to {}", poolName, e.getMessage());
                    }
                    throw e;
                } finally {
                    if (mainLock.getReadHoldCount() > 0) {
                        readLock.unlock();
                    }
                }
            }
            if (mainLock.getReadHoldCount() > 0) {
                readLock.unlock();
            }
            return created;
        }
    }

    @LogInfo(loggerId = 8, nextLogCode = 4)
    class QuickConnections implements Runnable {

        private final Logger innerLogger = LoggerFactory.getLogger(QuickConnections.class);

        public void run() {
            innerLogger.debug(1, "Starting QuickConnection run.");
            int newConns = 0;
            writeLock.lock();

            while (allObjects.size() < maxSize && threadsPolling.get() > 0) {
                try {
                    UltraConnection conn = createConnection(false);
                    addConnection(conn);
                    newConns++;
                    if (newConns > 5) {
                        break;
                    }
                } catch (Exception e) {
                    innerLogger.debug(2, "Connection creation in QuickConnection thread failed.", e);
                    break;
                }
            }
            // Releases every hold this thread has on writeLock, not only the one taken above.
            for (int i = writeLock.getHoldCount(); i > 0; i--) {
                writeLock.unlock();
            }
            innerLogger.debug(3, "Ending QuickConnection run. Created {} connections. Pool has {} connections {} idle.",
                    newConns, allObjects.size(), pooledObjects.size());
            // Clears the flag createConnection claimed before submitting this run.
            connCreateThreadActive.set(false);
        }
    }

    @LogInfo(loggerId = 9, nextLogCode = 3)
    class GracefulFinalizer implements Callable<Boolean> {

        private final Logger innerLogger = LoggerFactory.getLogger(GracefulFinalizer.class);

        @Override
        public Boolean call() throws Exception {
            while (!pooledObjects.isEmpty()) {
                try {
                    UltraConnection connection = pooledObjects.poll(connectionWaitMillis, TimeUnit.MILLISECONDS);
                    if (connection != null) {
                        destroyConnection(connection, false);
                    }
                } catch (Exception e) {
                    innerLogger.trace(1, "Ignored exception during graceful shutdown", e);
                }
            }

            writeLock.lock();
            while (!allObjects.isEmpty()) {
                try {
                    // await releases writeLock while waiting, so destroyConnection can take it to
                    // remove a connection and signal.
                    shuttingDown.await();
                } catch (InterruptedException ignored) {
                }
            }
            writeLock.unlock();

            innerLogger.trace(2, "Connection pool statistics: created {}, destroyed {}, averageUsage {}ms, average connection lifetime {}",
                    statistics.getCreatedConnections(), statistics.getDestroyedConnections(),
                    statistics.getAverageUsage(), statistics.getAverageConnectionLife());
            statistics.setPoolStatus(PoolStatistics.Status.SHUTDOWN);
            return true;
        }
    }
}
