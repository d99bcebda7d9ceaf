/*
 * Contract for objects that hold a tunnel type, a target host and port, and an attached
 * TunnelConfig.
 */
package com.welneria.ssh.config;

public interface TunnelSettings
{
    TunnelType getTunnelType();

    void setTunnelType(TunnelType type);

    String getHost();

    void setHost(String host);

    int getPort();

    void setPort(int port);

    TunnelConfig getTunnelConfig();

    void setTunnelConfig(TunnelConfig config);
}
