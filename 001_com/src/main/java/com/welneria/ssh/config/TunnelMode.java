/*
 * Lists the two ways a tunnel can be routed: direct or through several hops. Each constant has a
 * localized label, fetched once when the enum loads and shown by toString, and a short key
 * returned by getKey. getConstants returns every constant.
 */
package com.welneria.ssh.config;

import com.welneria.framework.events.OptionSet;

import org.jetbrains.annotations.Nls;

public enum TunnelMode implements OptionSet
{

    DIRECT(SshConfigBundle.message("tunnel.mode.direct"), "direct"),
    MULTI_HOP(SshConfigBundle.message("tunnel.mode.multi.hop"), "multi");

    private String value;
    private String label;

    private TunnelMode(@Nls final String label, final String value)
    {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public String getKey()
    {
        return value;
    }

    public TunnelMode[] listModes()
    {
        return values();
    }

    @Override
    public Enum[] getConstants()
    {
        return listModes();
    }
}
