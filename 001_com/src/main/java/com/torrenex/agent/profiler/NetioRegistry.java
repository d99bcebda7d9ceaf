/*
 * Collects the network I/O classes and methods that the native agent should treat specially, keyed
 * by dotted class name. The first call fills the map from a built-in table, unless the
 * noDefaultNetio flag is set, and adds the agent's own callee class. Every call then reads a text
 * file of extra entries and merges them in. Entries for the same class are combined: an empty
 * method list means the whole class, and a null descriptor means every overload of that name. All
 * mutation happens inside the class-synchronized getNetioMethods.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.callee.JvmtiCallee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetioRegistry {
    /**
     * Each row is {internal class name, method name, descriptor}. A null method name registers the
     * whole class; a null descriptor covers all overloads. The constructor turns slashes into
     * dots.
     */
    private static final String[][] KNOWN_METHODS = { { "sun/nio/ch/NioSocketImpl", "connect", "(Ljava/net/SocketAddress;I)V" },
            { "sun/nio/ch/NioSocketImpl", "listen", "(I)V" }, { "sun/nio/ch/NioSocketImpl", "accept", "(Ljava/net/SocketImpl;)V" },
            { "sun/nio/ch/NioSocketImpl", "close", "()V" }, { "sun/nio/ch/NioSocketImpl", "read", "([BII)I" },
            { "sun/nio/ch/NioSocketImpl", "write", "([BII)V" }, { "java/net/SocketOutputStream", "socketWrite", "([BII)V" },
            { "java/net/SocketInputStream", "read", "([BII)I" },
            { "java/net/AbstractPlainSocketImpl", "doConnect", "(Ljava/net/InetAddress;II)V" },
            { "java/net/AbstractPlainSocketImpl", "listen", "(I)V" }, { "java/net/AbstractPlainSocketImpl", "accept", "(Ljava/net/SocketImpl;)V" },
            { "java/net/AbstractPlainSocketImpl", "close", "()V" },
            { "java/net/PlainSocketImpl", "doConnect", "(Ljava/net/InetAddress;II)V" },
            { "java/net/PlainSocketImpl", "listen", "(I)V" }, { "java/net/PlainSocketImpl", "accept", "(Ljava/net/SocketImpl;)V" },
            { "java/net/PlainSocketImpl", "close", "()V" }, { "sun/nio/ch/SocketChannelImpl", "read", null },
            { "sun/nio/ch/SocketChannelImpl", "write", null },
            { "sun/nio/ch/SocketChannelImpl", "connect", "(Ljava/net/SocketAddress;)Z" }, { "sun/nio/ch/ServerSocketChannelImpl", "accept", null },
            { "sun/nio/ch/SelectorImpl", "select", "(J)I" }, { "sun/nio/ch/SelectorImpl", "lockAndDoSelect", null },
            { "java/net/DatagramSocket", "receive", null }, { "java/net/DatagramSocket", "send", null },
            { "java/net/DatagramSocket", "connect", null }, { "weblogic/socket/PosixSocketMuxer", "processSockets", null },
            { "weblogic/socket/NTSocketMuxer", "processSockets", null }, { "com/ibm/io/async/AsyncLibrary", "aio_getioev2", null },
            { "org/apache/tomcat/jni/Socket", null, null }, { "org/apache/tomcat/jni/Poll", null, null }, { "sun/nio/ch/Iocp", null, null },
            { "sun/nio/ch/KQueuePort$EventHandlerTask", "poll", "()Lsun/nio/ch/KQueuePort$Event;" },
            { "sun/nio/ch/EPollPort$EventHandlerTask", "poll", "()Lsun/nio/ch/EPollPort$Event;" },
            { "sun/nio/ch/DatagramChannelImpl", "sendFromNativeBuffer", null }, { "sun/nio/ch/DatagramChannelImpl", "receiveIntoNativeBuffer", null },
            { "sun/nio/ch/DatagramChannelImpl", "read", null }, { "sun/nio/ch/DatagramChannelImpl", "write", null },
            { "sun/nio/ch/DatagramChannelImpl", "connect", null }, { "io/netty/channel/epoll/Native", "epollWait", null } };

    /**
     * Created lazily on the first call; keys are dotted class names.
     */
    private static Map<String, NetioRegistry> classes;

    /**
     * The file is read again on every call. Merging the same lines twice adds nothing, so the
     * result is stable across calls. The returned collection is a view of the map's values, so
     * later calls can change what it shows.
     */
    public synchronized static Collection<NetioRegistry> getNetioMethods() {
        if (classes == null) {
            classes = new HashMap<String, NetioRegistry>();
            if (!AgentConfig.getFlag("noDefaultNetio")) {
                loadDefaults();
            }
        }
        try {
            File regsFile = null;
            // The netioMethods property overrides the default netio.txt in the config directory;
            // if the file does not exist, nothing is read.
            if (AgentConfig.getProperty("netioMethods") != null) {
                regsFile = new File(AgentConfig.getProperty("netioMethods"));
            }
            else {
                regsFile = new File(AgentConstants.getConfigDir(), "netio.txt");
            }
            if (regsFile.isFile()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(regsFile), Charset.forName("UTF-8")));
                String line = reader.readLine();
                while (line != null) {
                    parseLine(line);
                    line = reader.readLine();
                }
                reader.close();
            }
        }
        catch (Throwable t) {
            AgentConstants.logError(t);
        }
        return classes.values();
    }

    /**
     * Splits at the last dot, so the class part keeps its package dots. "a.b.C.m(I)V" gives class
     * "a.b.C", method "m" and descriptor "(I)V"; "a.b.C.m" gives a null descriptor; "a.b.C.*"
     * registers the whole class. A line with no dot is ignored.
     */
    private static void parseLine(String line) {
        int i = line.lastIndexOf('.');
        if (i > -1) {
            String className = line.substring(0, i);
            String methodName = line.substring(i + 1);
            if ("*".equals(methodName)) {
                register(new NetioRegistry(className));
            }
            else {
                String descriptor = null;
                i = methodName.indexOf('(');
                if (i > -1) {
                    descriptor = methodName.substring(i);
                    methodName = methodName.substring(0, i);
                }
                register(new NetioRegistry(className, new NetioMethod(methodName, descriptor)));
            }
        }
    }

    /**
     * Only the first registration for a class is stored; later ones are merged into it.
     */
    private static void register(NetioRegistry registry) {
        NetioRegistry existing = classes.get(registry.getClassName());
        if (existing == null) {
            classes.put(registry.getClassName(), registry);
        }
        else {
            existing.merge(registry);
        }
    }

    private void merge(NetioRegistry registry) {
        // An empty list already covers the whole class, so nothing can widen it.
        if (methods.isEmpty()) {
            // all ready
        }
        else if (registry.methods.isEmpty()) {
            // An incoming whole-class entry widens the existing one to all methods.
            methods.clear(); // inclusive all
        }
        else {
            for (NetioMethod method : registry.methods) {
                if (method.getDescriptor() == null) {
                    Iterator<NetioMethod> it = methods.iterator();
                    while (it.hasNext()) {
                        if (it.next().getMethodName().equals(method.getMethodName())) {
                            it.remove();
                        }
                    }
                    methods.add(method);
                }
                else {
                    // A specific overload is skipped if the same name is already present with a
                    // null or equal descriptor.
                    boolean add = true;
                    for (NetioMethod existing : methods) {
                        if (existing.getMethodName().equals(method.getMethodName())
                                && (existing.getDescriptor() == null || existing.getDescriptor().equals(method.getDescriptor()))) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        methods.add(method);
                    }
                }
            }
        }
    }

    private static void loadDefaults() {
        for (String[] netioMethod : KNOWN_METHODS) {
            if (netioMethod[1] == null) {
                register(new NetioRegistry(netioMethod[0]));
            }
            else {
                register(new NetioRegistry(netioMethod[0], new NetioMethod(netioMethod[1], netioMethod[2])));
            }
        }
        // add own class for the recorder itself
        register(new NetioRegistry(JvmtiCallee.class.getName()));
    }

    private String className;
    private List<NetioMethod> methods = new ArrayList<NetioRegistry.NetioMethod>();

    /**
     * With no methods passed the list stays empty, which means the whole class. "sun/nio/ch/Iocp"
     * is stored as "sun.nio.ch.Iocp".
     */
    private NetioRegistry(String className, NetioMethod... methods) {
        this.className = className.replace('/', '.');

        if (methods != null) {
            Collections.addAll(this.methods, methods);
        }
    }

    public String getClassName() {
        return className;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public Collection<NetioMethod> getMethods() {
        return methods;
    }

    /**
     * A null descriptor stands for every overload of methodName.
     */
    public static class NetioMethod {
        String methodName;
        String descriptor;

        public NetioMethod(String methodName, String descriptor) {
            this.methodName = methodName;
            this.descriptor = descriptor;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getDescriptor() {
            return descriptor;
        }

        /**
         * Two methods are equal when both name and descriptor match, with nulls counting as equal
         * only to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            NetioMethod that = (NetioMethod) o;

            if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null)
                return false;
            if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null)
                return false;

            return true;
        }

        /**
         * Combines the same two fields as equals, treating null as 0, so equal objects hash alike.
         */
        @Override
        public int hashCode() {
            int result = methodName != null ? methodName.hashCode() : 0;
            result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
            return result;
        }
    }
}
