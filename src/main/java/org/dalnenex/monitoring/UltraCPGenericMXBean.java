/*
 * MXBean contract exposing only whether the managed resource is currently connected.
 */
package org.dalnenex.monitoring;

import javax.management.MXBean;

@MXBean
public interface UltraCPGenericMXBean {
    public boolean isConnected();
}
