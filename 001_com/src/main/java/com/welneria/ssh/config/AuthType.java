/*
 * Defines the two ways a hop can authenticate. Each constant pairs a localized label, looked up
 * once when the enum loads, with a short key: toString shows the label, getKey returns the key,
 * and getConstants lists every constant.
 */
package com.welneria.ssh.config;

import com.welneria.framework.events.OptionSet;

import org.jetbrains.annotations.Nls;

public enum AuthType implements OptionSet
{
    PASSWORD(SshConfigBundle.message("authentication.type.password"), "password"), PRIVATE_KEY(SshConfigBundle.message("authentication.type.private.key"), "key");

    private String label;
    private String value;

    private AuthType(@Nls final String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    @Override
    public String getKey()
    {
        return value;
    }

    public AuthType[] listTypes()
    {
        return values();
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public Enum[] getConstants()
    {
        return listTypes();
    }
}
