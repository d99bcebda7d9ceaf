/*
 * Learns which business interface each remote EJB proxy or naming-lookup result implements, and
 * records that name for the object's class in the shared ClassRegistry. getInterceptionMethods
 * hooks proxy creation and several naming lookups, and routes them to the target methods
 * jbEjbProxy, jbNaming and wlNaming. recordProxyInterface and recordWeblogicInterface register the
 * class with 13 and record the chosen name, or register it with 0 when no name is found.
 * rememberLookupClass and recordLookupResult share a per-thread slot, so the first must run on the
 * same thread before the second.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.flags.ClassRegistries;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.Proxy;

public class NamingInterceptor extends RecordingInterceptor {
    /**
     * Set by rememberLookupClass and read by recordLookupResult. Nothing here clears it, so a read
     * returns the last value set on the same thread, or null.
     */
    private ThreadLocal<String> lookupName = new ThreadLocal<String>();

    public NamingInterceptor() {
        super(true);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Each hook names a class, a method and a JVM descriptor, plus a numeric value. Only the
        // first hook selects an enter parameter: index 0, which is the Class argument in its
        // descriptor.
        return new InterceptionMethod[] {
                new InterceptionDefinition("org.jboss.ejb.client.naming.ejb.EjbNamingContext", "doCreateProxy", "(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
                        4096).setTargetMethodName("jbEjbProxy").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1", "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;",
                        5120).setTargetMethodName("jbNaming"),
                new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
                        5120).setTargetMethodName("wlNaming"),
                new InterceptionDefinition("org.jboss.ejb.client.EJBRootContext", "lookupNative", "(Ljavax/naming/Name;)Ljava/lang/Object;",
                        5120).setTargetMethodName("jbNaming"),
                new InterceptionDefinition("org.jboss.ejb.client.EJBRootContext", "lookupLinkNative", "(Ljavax/naming/Name;)Ljava/lang/Object;",
                        5120).setTargetMethodName("jbNaming") };
    }

    public void recordProxyInterface(final Object proxy, final Class cls) {
        if (proxy != null) {
            final ClassRegistry classRegistry = ClassRegistries.getInstance();
            // Classes that already have a registration are skipped without searching their
            // interfaces.
            if (classRegistry.getRegistration(proxy.getClass()) == null) {
                final String interfaceName = findInterfaceName(proxy);
                if (interfaceName == null) {
                    classRegistry.register(proxy.getClass(), 0);
                } else
                    if (classRegistry.register(proxy.getClass(), 13)) {
                        classRegistry.recordClass(proxy.getClass(), interfaceName, 13);
                    }
            }
        }
    }

    /**
     * Returns null unless the object is an EJB client proxy. A single interface is returned as is.
     * Among several, the first outside the org.jboss and org.wildfly prefixes wins, or else the
     * first one; for example, [org.jboss.A, com.x.Calc] gives com.x.Calc.
     */
    private String findInterfaceName(final Object proxy) {
        try {
            if (isEjbProxy(proxy)) {
                final Class<?>[] classes = proxy.getClass().getInterfaces();
                if (classes.length != 1) {
                    String interfaceName = null;
                    for (Class iface : classes) {
                        if (!iface.getName().startsWith("org.jboss") && !iface.getName().startsWith("org.wildfly")) {
                            interfaceName = iface.getName();
                            break;
                        }
                    }
                    if (interfaceName == null) {
                        interfaceName = classes[0].getName();
                    }
                    return interfaceName;
                } else {
                    return classes[0].getName();
                }
            }
        } catch (Throwable t) {}
        return null;
    }

    /**
     * Returns true only for a proxy whose invocation handler is, or extends, the EJB client
     * invocation handler.
     */
    private boolean isEjbProxy(final Object proxy) {
        if (proxy instanceof Proxy) {
            Class invHandler = Proxy.getInvocationHandler(proxy).getClass();
            while (invHandler != null) {
                // Matching by name means the handler class need not be loadable from this class's
                // loader.
                if (invHandler.getName().equals("org.jboss.ejb.client.EJBInvocationHandler")) {
                    return true;
                }
                invHandler = invHandler.getSuperclass();
            }
        }
        return false;
    }

    public void rememberLookupClass(final Class iface, final Object instance, final Class lookupType) {
        // Only lookupType is used. A null type stores null, so the next recordLookupResult on this
        // thread records nothing.
        this.lookupName.set(lookupType != null ? lookupType.getName() : null);
    }

    public void recordLookupResult(final Object result, final Class cls) {
        if (result != null) {
            final String interfaceName = this.lookupName.get();
            if (interfaceName != null) {
                final ClassRegistry classRegistry = ClassRegistries.getInstance();
                // No existing-registration check comes first here. The recorded name is the
                // remembered lookup type, not one of the result's interfaces.
                if (classRegistry.register(result.getClass(), 13)) {
                    classRegistry.recordClass(result.getClass(), interfaceName, 13);
                }
            }
        }
    }

    public void recordWeblogicInterface(final Object result, final Class cls) {
        if (result != null) {
            final ClassRegistry classRegistry = ClassRegistries.getInstance();
            if (classRegistry.getRegistration(result.getClass()) == null) {
                String interfaceName = null;
                Class<?>[] classes = result.getClass().getInterfaces();
                // A name is chosen only when the class implements weblogic.ejb.spi.BusinessObject.
                // In every other case, or when selection yields null, the class is registered with
                // 0.
                int idx = indexOfBusinessObject(classes);
                if (idx > -1) {
                    interfaceName = selectInterfaceName(classes, idx);
                }
                if (interfaceName == null) {
                    classRegistry.register(result.getClass(), 0);
                } else
                    if (classRegistry.register(result.getClass(), 13)) {
                        classRegistry.recordClass(result.getClass(), interfaceName, 13);
                    }
            }
        }
    }

    /**
     * Picks an interface other than BusinessObject. With exactly two interfaces it takes the other
     * one, so [BusinessObject, com.x.Cart] gives com.x.Cart. Otherwise it takes the first one
     * outside the weblogic prefix, or else the first other one. A lone BusinessObject yields null.
     */
    private String selectInterfaceName(final Class<?>[] classes, final int businessObjectIndex) {
        String interfaceName = null;
        if (classes.length != 2) {
            for (int i = 0; i < classes.length; i++) {
                if (i != businessObjectIndex) {
                    Class<?> cls = classes[i];
                    if (!cls.getName().startsWith("weblogic")) {
                        interfaceName = cls.getName();
                        break;
                    }
                }
            }
            if (interfaceName == null) {
                for (int i = 0; i < classes.length; i++) {
                    if (i != businessObjectIndex) {
                        return classes[i].getName();
                    }
                }
            }
        } else {
            interfaceName = classes[businessObjectIndex == 0 ? 1 : 0].getName();
        }
        return interfaceName;
    }

    private int indexOfBusinessObject(final Class<?>[] classes) {
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].getName().equals("weblogic.ejb.spi.BusinessObject")) {
                return i;
            }
        }
        return -1;
    }
}
