/*
 * Describes how a connection is tunnelled over SSH: direct or multi-hop mode, the final host and
 * port, host-key checking, and an ordered list of HopConfig entries. It is saved as an ssh
 * element: its own settings are attributes and each hop is a child element, and it is read back
 * the same way. Subclasses supply the default port and can change how describeTunnel renders the
 * route.
 */
package com.welneria.ssh.config;

import com.welneria.framework.events.ElementSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class TunnelConfig extends ElementSettings
{
    public static final String LOCALHOST = "127.0.0.1";
    private static final String TAG_SSH = "ssh";
    private static final String TAG_ENTRY = "entry";
    public static final String ATTR_TUNNEL_MODE = "tunnelMode";
    public static final String ATTR_HOST_NAME = "hostName";
    public static final String ATTR_PORT = "port";
    private static final String ATTR_VERIFY_HOSTS = "verifyHosts";
    private static final String ATTR_KNOWN_HOSTS = "knownHosts";

    private static final TunnelMode DEFAULT_MODE = TunnelMode.DIRECT;
    private static final String DEFAULT_HOST = LOCALHOST;

    /**
     * Field order matters here. verifyHosts is computed from mode and knownHostsPath, so both must
     * be initialized above it, or new File would receive a null path.
     */
    private List<HopConfig> hops = new ArrayList<>();
    private TunnelMode mode = DEFAULT_MODE;
    private String host = DEFAULT_HOST;
    /**
     * defaultPort runs during TunnelConfig's own construction, before any subclass fields are set,
     * so implementations must not depend on them.
     */
    private int port = defaultPort();
    private String knownHostsPath = defaultKnownHostsPath();
    private boolean verifyHosts = computeVerifyHosts();

    protected abstract int defaultPort();

    /**
     * Assigns the field directly without firing a change event. Call it after mode or
     * knownHostsPath changes so the default is derived again.
     */
    public void refreshVerifyHosts()
    {
        verifyHosts = computeVerifyHosts();
    }

    private File sshFile(final String name)
    {
        return new File(System.getProperty("user.home"), ".ssh" + File.separator + name);
    }

    public void saveInto(final Element e)
    {
        // Wraps the settings in a new ssh child so that readFrom can find them again under the
        // same tag.
        final Element ee = new Element(TAG_SSH);
        write(ee);
        appendChild(ee, e);
    }

    @Override
    public void write(Element e)
    {
        super.write(e);
        writeEnum(e, ATTR_TUNNEL_MODE, mode, DEFAULT_MODE);
        writeString(e, ATTR_HOST_NAME, host, DEFAULT_HOST);
        writeInt(e, ATTR_PORT, port, defaultPort());
        writeBoolean(e, ATTR_VERIFY_HOSTS, verifyHosts, computeVerifyHosts());
        writeString(e, ATTR_KNOWN_HOSTS, knownHostsPath, defaultKnownHostsPath());

        // Hops are written after the attributes, one entry child per hop in list order, and read
        // restores them in that order.
        for (HopConfig c : hops)
        {
            final Element ee = new Element(TAG_ENTRY);
            c.write(ee);
            e.addContent(ee);
        }
    }

    public void readFrom(final Element e)
    {
        // If e has no ssh child, nothing is read and every field keeps its value.
        final Element ee = e.getChild(TAG_SSH);
        if (ee != null)
            read(ee);
    }

    @Override
    public void read(Element e)
    {
        super.read(e);
        mode = (TunnelMode) readEnum(e, ATTR_TUNNEL_MODE, mode);
        host = readString(e, ATTR_HOST_NAME, host);
        port = readInt(e, ATTR_PORT, port);
        // Unlike the other fields, these fall back to freshly derived defaults rather than the
        // current values. knownHostsPath is read first because the default for verifyHosts depends
        // on it.
        knownHostsPath = readString(e, ATTR_KNOWN_HOSTS, defaultKnownHostsPath());
        verifyHosts = readBoolean(e, ATTR_VERIFY_HOSTS, computeVerifyHosts());

        // every child element is read back as a hop entry
        hops.clear();
        // Because the list was cleared just above, reading twice does not duplicate hops.
        for (Element ee : e.getChildren())
        {
            final HopConfig h = new HopConfig();
            h.read(ee);
            hops.add(h);
        }
    }

    private @NotNull String defaultKnownHostsPath()
    {
        return knownHostsFile().getPath();
    }

    private @NotNull File knownHostsFile()
    {
        return sshFile("known_hosts");
    }

    private boolean computeVerifyHosts()
    {
        // True only in direct mode, and only when the known-hosts file exists.
        return mode == TunnelMode.DIRECT && new File(knownHostsPath).exists();
    }

    public List<HopConfig> getHops()
    {
        return hops;
    }

    public void setHops(List<HopConfig> hops)
    {
        // Stores the caller's list itself, so later changes the caller makes show up here. No
        // change event is fired.
        this.hops = hops;
    }

    public TunnelMode getMode()
    {
        return mode;
    }

    public void setMode(TunnelMode mode)
    {
        fireEnumChange(ATTR_TUNNEL_MODE, this.mode, mode);
        this.mode = mode;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        fireStringChange(ATTR_HOST_NAME, this.host, host);
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        fireIntChange(ATTR_PORT, this.port, port);
        this.port = port;
    }

    public boolean isVerifyHosts()
    {
        return verifyHosts;
    }

    public void setVerifyHosts(boolean verifyHosts)
    {
        fireBooleanChange(ATTR_VERIFY_HOSTS, this.verifyHosts, verifyHosts);
        this.verifyHosts = verifyHosts;
    }

    public String getKnownHostsPath()
    {
        return knownHostsPath;
    }

    public void setKnownHostsPath(String knownHostsPath)
    {
        fireStringChange(ATTR_KNOWN_HOSTS, this.knownHostsPath, knownHostsPath);
        this.knownHostsPath = knownHostsPath;
    }

    public String describeTunnel()
    {
        // An empty hop list returns here, which also keeps hops.get(0) below from failing.
        if (hasNoHops())
            return "{[" + SshConfigBundle.message("not.configured.label") + "]:f:(128,128,128)}";

        final StringBuilder sb = new StringBuilder();
        switch (mode)
        {
            case DIRECT:
                // Direct mode shows only the first hop's host, followed by the tunnel's own port
                // rather than the hop's port, joined by a backslash-escaped colon.
                final HopConfig hop = hops.get(0);
                sb.append(formatDirect(hop, hop.getHostName() + (showPort() ? "\\:" + port : "")));
                break;
            case MULTI_HOP:
                sb.append(multiHopLabel());
                sb.append(" {");
                // For example, hops a:22 and b:2222 with host db and port 5432 produce the label
                // followed by {a\:22 -> b\:2222 -> db\:5432:b}.
                for (HopConfig h : hops)
                    sb.append(h.getHostName()).append("\\:").append(h.getPort()).append(" -> ");
                sb.append(host);
                if (showPort())
                {
                    sb.append("\\:");
                    sb.append(port);
                }
                sb.append(":b}");
                break;
            default:
                throw new RuntimeException(mode.name());
        }
        return sb.toString();
    }

    protected @NotNull @Nls String formatDirect(final HopConfig hop, final String dest)
    {
        return SshConfigBundle.messageHtml("direct.ssh.to.0.label", dest);
    }

    protected @NotNull @Nls String multiHopLabel()
    {
        return SshConfigBundle.message("multi.hop.label");
    }

    /**
     * Subclasses can return false to drop the trailing port from both route forms.
     */
    protected boolean showPort()
    {
        return true;
    }

    public boolean hasNoHops()
    {
        return hops.isEmpty();
    }

    public TunnelConfig self()
    {
        // Calls super.copy rather than copy, because copy delegates here and would otherwise
        // recurse.
        return (TunnelConfig) super.copy();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TunnelConfig that = (TunnelConfig) o;
        // The getClass check means different subclasses never compare equal. Hop lists compare
        // element by element through HopConfig.equals.
        return port == that.port && verifyHosts == that.verifyHosts && Objects.equals(hops, that.hops) && mode == that.mode && Objects.equals(host, that.host) && Objects.equals(knownHostsPath, that.knownHostsPath);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(hops, mode, host, port, verifyHosts, knownHostsPath);
    }

    public String hopKey()
    {
        // Joins the hop host names with # and appends the final host, so hops a and b with host c
        // give a#b#c. Ports and mode are ignored, so configs that differ only in those share a
        // key.
        final StringBuilder sb = new StringBuilder();
        for (HopConfig h : hops)
        {
            sb.append(h.getHostName());
            sb.append("#");
        }
        sb.append(host);
        return sb.toString();
    }

    @Override
    public ElementSettings copy()
    {
        return self();
    }
}
