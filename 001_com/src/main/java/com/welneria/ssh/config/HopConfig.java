/*
 * Holds the settings of one SSH hop (host, port, user, authentication type and key file) and moves
 * them to and from a JDOM element. Reads fall back to the current field values. Setters fire a
 * change event before storing the new value. validate reports only the first problem it finds.
 * detectPrivateKey can preset key authentication from the user's ~/.ssh directory.
 */
package com.welneria.ssh.config;

import com.welneria.framework.events.ElementSettings;
import com.welneria.framework.events.ValidationResult;

import java.io.File;
import java.util.Objects;

import org.jdom2.Element;

public class HopConfig extends ElementSettings
{
    public static final int DEFAULT_PORT = 22;
    public static final String ATTR_USER_NAME = "userName";
    public static final String ATTR_AUTHENTICATION = "authentication";
    public static final String ATTR_KEY_FILE = "keyFile";

    private static final String DEFAULT_HOST = "";
    private static final String DEFAULT_USER = "";
    private static final AuthType DEFAULT_AUTH = AuthType.PASSWORD;
    private static final String DEFAULT_KEY_FILE = "";

    private String hostName = DEFAULT_HOST;
    private int port = DEFAULT_PORT;
    private String userName = DEFAULT_USER;
    private AuthType authType = DEFAULT_AUTH;
    private String keyFile = DEFAULT_KEY_FILE;

    /**
     * Tries id_rsa first, then id_dsa, under ~/.ssh. The first one that exists becomes the key
     * file and switches the hop to key authentication. If neither exists, the hop falls back to
     * password authentication but keyFile keeps its old value.
     */
    public void detectPrivateKey()
    {
        File f = sshFile("id_rsa");
        if (!f.exists())
            f = sshFile("id_dsa");

        if (f.exists())
        {
            keyFile = f.getPath();
            authType = AuthType.PRIVATE_KEY;
        }
        else
            authType = AuthType.PASSWORD;
    }

    private File sshFile(final String name)
    {
        return new File(System.getProperty("user.home"), ".ssh" + File.separator + name);
    }

    @Override
    public void write(Element e)
    {
        super.write(e);
        // Host and port reuse the attribute names defined in TunnelConfig, so the same names
        // appear on hop elements and on the tunnel element.
        writeString(e, TunnelConfig.ATTR_HOST_NAME, hostName, DEFAULT_HOST);
        writeInt(e, TunnelConfig.ATTR_PORT, port, DEFAULT_PORT);
        writeString(e, ATTR_USER_NAME, userName, DEFAULT_USER);
        writeEnum(e, ATTR_AUTHENTICATION, authType, DEFAULT_AUTH);
        writeString(e, ATTR_KEY_FILE, keyFile, DEFAULT_KEY_FILE);
    }

    @Override
    public void read(Element e)
    {
        super.read(e);
        // Each read passes the current value as the fallback, so an attribute missing from the
        // element leaves that field unchanged.
        hostName = readString(e, TunnelConfig.ATTR_HOST_NAME, hostName);
        port = readInt(e, TunnelConfig.ATTR_PORT, port);
        userName = readString(e, ATTR_USER_NAME, userName);
        authType = (AuthType) readEnum(e, ATTR_AUTHENTICATION, authType);
        keyFile = readString(e, ATTR_KEY_FILE, keyFile);
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        // The event fires before the assignment so that it still receives the old value from
        // this.hostName. The other setters follow the same order.
        fireStringChange(TunnelConfig.ATTR_HOST_NAME, this.hostName, hostName);
        this.hostName = hostName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        fireIntChange(TunnelConfig.ATTR_PORT, this.port, port);
        this.port = port;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        fireStringChange(ATTR_USER_NAME, this.userName, userName);
        this.userName = userName;
    }

    public AuthType getAuthType()
    {
        return authType;
    }

    public void setAuthType(AuthType authType)
    {
        fireEnumChange(ATTR_AUTHENTICATION, this.authType, authType);
        this.authType = authType;
    }

    public String getKeyFile()
    {
        return keyFile;
    }

    public void setKeyFile(String keyFile)
    {
        fireStringChange(ATTR_KEY_FILE, this.keyFile, keyFile);
        this.keyFile = keyFile;
    }

    @Override
    public ValidationResult validate()
    {
        // Checks run in a fixed order: user, host, port, then key file. Only the first failure is
        // returned, paired with the attribute name of the field that failed.
        if (userName.isEmpty())
            return new ValidationResult(SshConfigBundle.message("enter.user.name.alert"), ATTR_USER_NAME);
        if (hostName.isEmpty())
            return new ValidationResult(SshConfigBundle.message("enter.host.name.alert"), TunnelConfig.ATTR_HOST_NAME);
        // Accepted ports are 1 to 65535, so a value of 0 or 70000 is rejected here.
        if (port <= 0 || port > 65535)
            return new ValidationResult(SshConfigBundle.message("enter.port.value.alert"), TunnelConfig.ATTR_PORT);

        switch (authType)
        {
            // A key file is required only for key authentication; password hops skip this check.
            case PRIVATE_KEY:
                if (keyFile.isEmpty())
                    return new ValidationResult(SshConfigBundle.message("select.private.key.file.alert"), ATTR_KEY_FILE);
                break;
        }
        return super.validate();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HopConfig that = (HopConfig) o;
        // Equality and the hash use only these five fields, not any state held by ElementSettings.
        return port == that.port && Objects.equals(hostName, that.hostName) && Objects.equals(userName, that.userName) && authType == that.authType && Objects.equals(keyFile, that.keyFile);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(hostName, port, userName, authType, keyFile);
    }
}
