/*
 * Chooses whether a connection goes through an SSH tunnel or straight to its target. Each constant
 * has its own body that supplies its label, so toString fetches the localized text on every call
 * instead of storing it.
 */
package com.welneria.ssh.config;

import com.welneria.framework.events.OptionSet;

import org.jetbrains.annotations.Nls;

public enum TunnelType implements OptionSet
{
    SSH("ssh")
    {
        @Override
        @Nls
        protected String label()
        {
            return SshConfigBundle.message("remote.type.ssh.tunnel");
        }

        @Override
        public Enum[] getConstants()
        {
            // Each constant body is a subclass of the enum, so super.listTypes reaches the shared
            // method, which returns every constant.
            return super.listTypes();
        }
    },
    DIRECT("direct")
    {
        @Override
        @Nls
        protected String label()
        {
            return SshConfigBundle.message("remote.type.direct");
        }

        @Override
        public Enum[] getConstants()
        {
            return super.listTypes();
        }
    };

    private String value;

    private TunnelType(String value)
    {

        this.value = value;
    }

    protected abstract @Nls String label();

    @Override
    public String getKey()
    {
        return value;
    }

    public TunnelType[] listTypes()
    {
        return values();
    }

    @Override
    public String toString()
    {
        return label();
    }

    @Override
    public Enum[] getConstants()
    {
        return listTypes();
    }
}
