/*
 * JMX management contract for one connection pool. It adds identity, configuration, statistics,
 * per-connection views and lifecycle operations to the connected flag it inherits.
 * UltraConnectionPoolManager builds the registration name from getPoolName and later unregisters
 * using getId, so getId must return that same registered name.
 */
package org.dalnenex.monitoring;

import java.sql.SQLException;
import java.util.List;

import javax.management.MXBean;

import org.dalnenex.ultracp.DataSourceConfigView;
import org.dalnenex.ultracp.DataSourceStatisticsView;
import org.dalnenex.ultracp.UltraConnectionView;
import org.dalnenex.ultracp.UltraDataSourceView;

@MXBean
public interface UltraCPInstanceMXBean extends UltraCPGenericMXBean {

    public String getId();

    public String getPoolName();

    public DataSourceConfigView getDataSourceConfiguration();

    public DataSourceStatisticsView getDataSourceStatistics();

    public UltraDataSourceView getDataSourceFullView();

    public List<UltraConnectionView> getConnectionViews();

    /**
     * Connection ids are ints, matching UltraConnectionView.getId and the id taken by
     * closeConnection.
     */
    public UltraConnectionView getDetailedConnection(int id);

    public void enableConnectionPool() throws SQLException;

    public void disableConnectionPool() throws SQLException;

    public void startConnectionPool(boolean reset) throws Exception;

    public void purgeConnectionPool() throws SQLException;

    public void refreshConnectionPool() throws SQLException;

    public boolean testConnection();

    public void closeConnection(int id, boolean force) throws Exception;

    public void shutdown(boolean force);
}
