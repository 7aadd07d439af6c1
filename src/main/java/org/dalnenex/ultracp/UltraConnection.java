/*
 * Wraps one physical JDBC connection so a pool can lend it out again and again and track its use.
 * The pool calls activate on each hand-out. close reverses it: it stamps the return time, adds up
 * the usage and passes the wrapper to the pool's returnConnection, without closing the driver
 * connection. The idle flag keeps activate and close in strict alternation. Statement, transaction
 * and metadata calls go straight to the physical connection, while separate flags record a request
 * to destroy on return and the destruction itself; getDetailedSnapshot copies the counters and
 * stamps into a view for monitoring.
 */
package org.dalnenex.ultracp;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pooled connection handed out by UltraPool. Every method delegates to the physical connection
 * the driver returned, except close, which hands the connection back to the pool.
 */
public class UltraConnection implements Connection {

    /**
     * The driver's connection; destroy closes it, close in this class never does.
     */
    private final Connection physical;
    /**
     * Receives this wrapper back from close.
     */
    private final UltraPool pool;
    /**
     * Identifier fixed at construction; the tests and the monitoring views look connections up by
     * it.
     */
    private final int id;
    /**
     * When true, activate records the borrowing thread's stack on every hand-out.
     */
    private final boolean trackStack;

    /**
     * A new connection is idle; activate clears this and close sets it again, once per hand-out.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * Set once the physical connection is being or has been closed; unlike idle it is never
     * cleared again.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Request from setDead, read through isMarkDestroy; volatile so a flag set on one thread is
     * seen by the thread that later handles the return.
     */
    private volatile boolean markDestroy;

    /**
     * lastActivated and lastReturned both start at creation, so a new connection is neither aged
     * idle nor a leak suspect.
     */
    private final Date timeCreated;
    private volatile Date lastActivated;
    private volatile Date lastReturned;
    /**
     * Stays null until setValidated is first called, and the snapshot passes it on as it is.
     */
    private volatile Date lastValidated;
    /**
     * Counts activations, so a connection handed out three times reports 3, including a hand-out
     * that is still in progress.
     */
    private volatile int reusedCount;
    /**
     * Length of the most recent completed hand-out, set by close.
     */
    private volatile long lastUsageMillis;
    /**
     * Sum of all completed hand-outs, the numerator of the snapshot's average usage.
     */
    private volatile long usedMillis;
    /**
     * Null unless trackStack is on; otherwise the stack of the latest borrower, overwritten on
     * each activate.
     */
    private volatile StackTraceElement[] lastStacktrace;

    protected UltraConnection(Connection physical, UltraPool pool, int id, String poolName, boolean trackStack) {
        this.physical = physical;
        this.pool = pool;
        this.id = id;
        this.trackStack = trackStack;
        // timeCreated never changes afterwards; destroy and getDetailedSnapshot measure the
        // connection's age from it.
        this.timeCreated = new Date();
        this.lastActivated = timeCreated;
        this.lastReturned = timeCreated;
    }

    public int getId() {
        return id;
    }

    /**
     * Called on each hand-out; with trackStack the borrowing thread's stack is kept for the leak
     * warning.
     */
    protected void activate() {
        // Clearing idle arms close: without it the compareAndSet in close fails and the connection
        // is never handed back.
        idle.set(false);
        // This stamp is the start point of the usage figure close computes.
        lastActivated = new Date();
        reusedCount++;
        if (trackStack) {
            // The array begins with the frames of getStackTrace and activate themselves, so the
            // borrower's own code appears further down.
            lastStacktrace = Thread.currentThread().getStackTrace();
        }
    }

    /**
     * Hands the connection back to the pool; a second close of the same hand-out does nothing.
     */
    @Override
    public void close() throws SQLException {
        // Only the call that flips idle from false to true goes on; a repeated close, or a close
        // on a connection that was never activated, returns here, so each hand-out reaches
        // returnConnection at most once.
        if (!idle.compareAndSet(false, true)) {
            return;
        }
        lastReturned = new Date();
        // Example: activated at 10,000 ms and returned at 10,250 ms gives lastUsageMillis 250; a
        // later 150 ms hand-out brings usedMillis from 250 to 400.
        lastUsageMillis = lastReturned.getTime() - lastActivated.getTime();
        usedMillis += lastUsageMillis;
        // The stamps are updated before the pool is called, so anything the pool reads during the
        // return already includes this use.
        pool.returnConnection(this);
    }

    protected boolean getIdle() {
        return idle.get();
    }

    protected Date getTimeCreated() {
        return timeCreated;
    }

    protected Date getLastActivated() {
        return lastActivated;
    }

    protected Date getLastReturned() {
        return lastReturned;
    }

    protected int getReusedCount() {
        return reusedCount;
    }

    protected long getLastUsageMillis() {
        return lastUsageMillis;
    }

    protected StackTraceElement[] getLastStacktrace() {
        return lastStacktrace;
    }

    /**
     * Records when the connection was last validated; in this class only the snapshot reads it.
     */
    protected void setValidated() {
        lastValidated = new Date();
    }

    /**
     * Marks the connection to be destroyed instead of pooled when it is returned.
     */
    protected void setDead() {
        // Only sets the flag; the physical connection stays open until destroy runs.
        markDestroy = true;
    }

    protected boolean isMarkDestroy() {
        return markDestroy;
    }

    /**
     * Sets the destroyed flag; true only for the caller that set it.
     */
    protected boolean markDestroyed() {
        // Of several callers racing to destroy the connection, only the first gets true, which
        // lets exactly one of them own the destruction.
        return destroyed.compareAndSet(false, true);
    }

    protected boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * Closes the physical connection.
     *
     * @return milliseconds since the connection was created
     */
    protected long destroy() throws SQLException {
        // The flag is set even if markDestroyed was never called, so a later markDestroyed returns
        // false; if physical.close throws, the flag stays set and no age is returned.
        destroyed.set(true);
        physical.close();
        // Example: created at 5,000 ms and destroyed at 65,000 ms returns 60,000.
        return System.currentTimeMillis() - timeCreated.getTime();
    }

    protected UltraConnectionView getDetailedSnapshot() {
        // The volatile fields are read one at a time, so a snapshot taken during a concurrent
        // activate or close can mix values from before and after it.
        UltraConnectionView view = new UltraConnectionView(id, timeCreated, lastActivated, lastValidated,
                lastReturned, reusedCount);
        view.setLastUsageMillis(lastUsageMillis);
        view.setUsedMillis(usedMillis);
        // openMillis is the current age, for example 12,000 for a connection created twelve
        // seconds ago.
        view.setOpenMillis(System.currentTimeMillis() - timeCreated.getTime());
        // The check avoids dividing by zero for a connection never handed out. Example: usedMillis
        // 300 over reusedCount 3 gives 100.0. A hand-out still in progress is already counted in
        // reusedCount but its time is not yet in usedMillis, so the average reads lower while the
        // connection is borrowed.
        view.setAverageUsage(reusedCount > 0 ? (double) usedMillis / reusedCount : 0);
        // Read from the flag itself, so a view taken during a hand-out shows the connection as
        // busy.
        view.setIdle(idle.get());
        return view;
    }

    // below methods delegate to the physical connection

    @Override
    public Statement createStatement() throws SQLException {
        return physical.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return physical.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return physical.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return physical.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit, read-only, catalog, isolation and the other settings below change the
        // physical connection, and nothing in this class restores them, so they are still in force
        // after close hands the wrapper back.
        physical.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return physical.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        physical.commit();
    }

    @Override
    public void rollback() throws SQLException {
        physical.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the driver connection's state, so after close has handed the wrapper back this
        // still answers false while the physical connection is open.
        return physical.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return physical.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        physical.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return physical.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        physical.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return physical.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        physical.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return physical.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return physical.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        physical.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return physical.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return physical.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return physical.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return physical.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        physical.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        physical.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return physical.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return physical.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return physical.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        physical.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        physical.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return physical.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        return physical.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        return physical.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return physical.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return physical.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return physical.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return physical.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return physical.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return physical.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return physical.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Asks the driver directly and ignores the idle and destroyed flags.
        return physical.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        physical.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        physical.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return physical.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return physical.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return physical.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return physical.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        physical.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return physical.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Goes to the driver without touching idle or the usage stamps, so the wrapper stays
        // marked as handed out until close is called.
        physical.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        physical.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return physical.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Answered by the physical connection, not by this wrapper, so the result comes from the
        // driver; the tests use it to reach and close the physical connection behind a borrowed
        // one.
        return physical.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return physical.isWrapperFor(iface);
    }
}
