/*
 * Each SQL step borrows its own connection from one UltraDataSource and closes it before the next
 * step, so initialize comes first and destroy last. The counters are then read through a platform
 * JMX proxy, not from the data source object.
 */
package org.dalnenex.example;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.JMX;
import javax.management.ObjectName;

import org.dalnenex.monitoring.UltraCPInstanceMXBean;
import org.dalnenex.ultracp.DataSourceStatisticsView;
import org.dalnenex.ultracp.UltraDataSource;

/**
 * Configures a pool, runs SQL through pooled connections and prints the pool's statistics as a JMX
 * console reads them. Arguments: [url user password]; without them an H2 in-memory database.
 */
public class UltraCPExample {

    public static void main(String[] args) throws Throwable {
        UltraDataSource ds = new UltraDataSource();
        ds.setPoolName("example");
        // Only exactly three arguments replace the defaults; one, two or four arguments fall back
        // to the H2 URL, user and password together.
        ds.setUrl(args.length == 3 ? args[0] : "jdbc:h2:mem:example");
        ds.setUsername(args.length == 3 ? args[1] : "sa");
        ds.setPassword(args.length == 3 ? args[2] : "");
        ds.setMaxTotal(5);
        ds.setMinSize(2);
        ds.setWaitTimeToInitialize(-1);
        ds.initialize();

        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            // Against a database that already has a fruit table, this CREATE throws and main exits
            // before inserting.
            stmt.execute("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(40))");
        }
        String[] names = {"apple", "pear", "plum"};
        for (int i = 0; i < names.length; i++) {
            try (Connection conn = ds.getConnection();
                 PreparedStatement insert = conn.prepareStatement("INSERT INTO fruit VALUES (?, ?)")) {
                // Ids run from i + 1, so apple, pear and plum get keys 1, 2 and 3.
                insert.setInt(1, i + 1);
                insert.setString(2, names[i]);
                insert.executeUpdate();
            }
        }
        try (Connection conn = ds.getConnection();
             PreparedStatement query = conn.prepareStatement("SELECT id, name FROM fruit WHERE id >= ? ORDER BY id")) {
            // With the bound value 1, every inserted row matches, printed as 1, 2, 3.
            query.setInt(1, 1);
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    System.out.println("row " + rs.getInt(1) + ": " + rs.getString(2));
                }
            }
        }

        // The pool's id string is parsed as the ObjectName, so it must be valid JMX syntax, and
        // proxy calls fail unless an MXBean is registered under it.
        UltraCPInstanceMXBean bean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                new ObjectName(ds.getId()), UltraCPInstanceMXBean.class);
        DataSourceStatisticsView stats = bean.getDataSourceStatistics();
        System.out.println("pool " + bean.getPoolName() + " (" + ds.getId() + "): status " + stats.getPoolStatus()
                + ", total " + stats.getNumTotal() + ", active " + stats.getNumActive()
                + ", available " + stats.getNumAvailable() + ", created " + stats.getNumCreated()
                + ", validated " + stats.getNumValidated());

        // Statistics are read before this call.
        ds.destroy();
    }
}
