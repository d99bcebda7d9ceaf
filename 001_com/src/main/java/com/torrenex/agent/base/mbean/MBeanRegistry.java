/*
 * Tracks the JMX MBean servers of this JVM and builds a set of all MBean names across them,
 * rebuilding it only when something may have changed. Servers enter through registerServer or
 * registerAllServers into a static id-ordered map guarded by the class lock. Each ServerEntry
 * holds its server weakly and listens on the server delegate, setting its own changed flag when
 * MBeans come or go. snapshotNotifications combines the registry-wide changed flag with those
 * entry flags to decide whether to collect names again. The invoke, set and get helpers run
 * without the lock: they convert values with ValueConverter and call the given server directly.
 */
package com.torrenex.agent.base.mbean;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import com.torrenex.agent.base.util.collections.primitive.NameList;

public class MBeanRegistry
{
   /**
    * Requires that the open-MBean TabularData class can be loaded and that java.version does not
    * start with "1.5". For example, "1.5.0_22" yields false, and then every registration and
    * snapshot method does nothing.
    */
   public static final boolean supported = isTabularDataAvailable()
         && !System.getProperty("java.version").startsWith("1.5");

   /**
    * Boolean.getBoolean is true only when the system property is set to "true" (case-insensitive).
    */
   private static final boolean debugNotifications = Boolean.getBoolean("zendeno.mbeanNotificationDebug");

   /**
    * Returned whenever no rebuild happens: its changed=false tells the caller the previous names
    * still hold, and its names set is empty.
    */
   private static final NotificationSnapshot emptyInfo = new NotificationSnapshot(Collections.emptySet(),
         false, false);

   /**
    * A TreeMap keyed by id, so iteration and findServer visit servers in registration order. Ids
    * are never reused, because nextServerId only grows.
    */
   private static SortedMap<Integer, ServerEntry> servers = new TreeMap<>();
   private static int nextServerId = 1;
   /**
    * Starts as true so that the first snapshot always collects names, even before any notification
    * has arrived.
    */
   private static boolean changed = true;

   /**
    * Volatile so that a logger installed by setLogger is seen by notification threads, which do
    * not take the class lock. The default logger writes to standard error.
    */
   private static volatile MBeanLogger logger = new MBeanLogger()
   {
      public void logInfo(String message)
      {
         //noinspection UseOfSystemOutOrSystemErr
         System.err.println("ZendeNo> " + message);
      }

      public void logError(Throwable t)
      {
         //noinspection UseOfSystemOutOrSystemErr
         System.err.println("ZendeNo> " + t.toString());
         t.printStackTrace();
      }

      public boolean isDebugEnabled()
      {
         return debugNotifications;
      }
   };

   public static MBeanLogger getLogger()
   {
      return logger;
   }

   public static void setLogger(MBeanLogger logger)
   {
      MBeanRegistry.logger = logger;
   }

   /**
    * Catching Throwable also covers linkage errors, so a missing class turns into false instead of
    * failing class initialization.
    */
   private static boolean isTabularDataAvailable()
   {
      try
      {
         Class.forName("javax.management.openmbean.TabularData");
         return true;
      }
      catch (Throwable e)
      {
         return false;
      }
   }

   /**
    * Hands every server known to MBeanServerFactory to registerServer, which drops duplicates.
    * Nothing happens when the registry is unsupported.
    */
   public static synchronized void registerAllServers()
   {
      if (supported)
      {
         //noinspection unchecked
         for (MBeanServer server : (List<MBeanServer>)MBeanServerFactory.findMBeanServer(null))
            registerServer(server);
      }
   }

   /**
    * Walks all entries first, removing those whose server has been garbage collected, and compares
    * by identity. For example, with {1:A, 2:cleared}, registering A removes entry 2 and adds
    * nothing. A new server gets the next id and marks the registry changed.
    */
   public static synchronized void registerServer(MBeanServer server)
   {
      if (supported && server != null)
      {
         boolean isNew = true;
         for (Iterator<ServerEntry> iter = servers.values().iterator(); iter.hasNext();)
         {
            ServerEntry entry = iter.next();
            MBeanServer currentServer = entry.getServer();
            if (currentServer == null)
               iter.remove();
            else if (currentServer == server)
               isNew = false;
         }
         if (isNew)
         {
            servers.put(nextServerId, new ServerEntry(nextServerId, server));
            changed = true;
            nextServerId++;
         }
      }
   }

   public static synchronized NotificationSnapshot snapshotNotifications()
   {
      // The global flag catches added servers and markChanged calls. anyServerChanged catches
      // MBean registrations reported by listeners.
      if (supported && (changed || anyServerChanged()))
      {
         // Cleared before collecting, so a markChanged or registerServer call made after this
         // point forces the next snapshot to rebuild again.
         changed = false;
         Set<String> notificationNames = new HashSet<>();
         boolean anyNotifying = false;
         for (ServerEntry serverEntry : servers.values())
         {
            // collectNames also resets the entry's own changed flag. Names from all servers merge
            // into one set, so a name present on two servers appears once.
            serverEntry.collectNames(notificationNames);
            // Once one entry reports notifying, later entries are not asked. The result means "at
            // least one server pushes changes".
            if (!anyNotifying)
               anyNotifying = serverEntry.isNotifying();
         }
         return new NotificationSnapshot(notificationNames, true, anyNotifying);
      }
      return emptyInfo;
   }

   /**
    * Check if any server has changed (called while holding the static lock).
    *
    * @return true if anything has changed
    */
   protected static boolean anyServerChanged()
   {
      // Reads each entry's volatile flag. This method itself takes no lock.
      for (ServerEntry serverEntry : servers.values())
         if (serverEntry.isChanged())
            return true;
      return false;
   }

   /**
    * Forces the next snapshot to rebuild even when no listener fired, for example for servers
    * whose listener could not be added.
    */
   public static synchronized void markChanged()
   {
      changed = true;
   }

   public static synchronized List<ServerEntry> getServers()
   {
      // Returns a copy, so callers can iterate without holding the lock. Entries in it may already
      // hold a cleared server.
      return new ArrayList<>(servers.values());
   }

   public static synchronized boolean hasServers()
   {
      return !servers.isEmpty();
   }

   public static synchronized MBeanServer findServer(ObjectName on)
   {
      // Returns the first live server, in id order, that has the name registered, or null if there
      // is none. Entries with collected servers are skipped.
      for (ServerEntry serverEntry : servers.values())
      {
         MBeanServer server = serverEntry.getServer();
         if (server != null && server.isRegistered(on))
            return server;
      }
      return null;
   }

   /**
    * Invoke an operation on an MBean.
    *
    * @param objectName
    *           the object name
    * @param server
    *           the server where the object is registered
    * @param operation
    *           the operation to be invoked
    * @param params
    *           the parameters for the operation
    * @return the result of the invocation
    */
   public static Object invokeOperation(ObjectName objectName, MBeanServer server, MBeanOperationInfo operation,
         Object[] params) throws ReflectionException, InstanceNotFoundException, MBeanException,
         ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException,
         IllegalAccessException
   {
      // The signature comes from the operation's declared parameter types, and each argument is
      // converted to its declared type before invoking. params must have at least as many elements
      // as the signature; extra elements are ignored.
      String[] signature = new String[operation.getSignature().length];
      Object[] objectParams = new Object[operation.getSignature().length];
      for (int i = 0; i < signature.length; ++i)
      {
         signature[i] = operation.getSignature()[i].getType();
         objectParams[i] = ValueConverter.convert(params[i], signature[i]);
      }
      return server.invoke(objectName, operation.getName(), objectParams, signature);
   }

   /**
    * Sets the value of an attribute.
    *
    * @param objectName
    *           the object name
    * @param server
    *           the server where the object is registered
    * @param attribute
    *           the attribute being set
    * @param value
    *           the value
    */
   public static void setAttributeValue(ObjectName objectName, MBeanServer server, MBeanAttributeInfo attribute,
         Object value) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
         InstantiationException, IllegalAccessException, AttributeNotFoundException, MBeanException,
         ReflectionException, InstanceNotFoundException, InvalidAttributeValueException
   {
      // The raw value is converted to the attribute's declared type before it is handed to the
      // server.
      server.setAttribute(objectName, new Attribute(attribute.getName(),
            ValueConverter.convert(value, attribute.getType())));
   }

   /**
    * Reads the attribute values.
    *
    * @param objectName
    *           the object name
    * @param server
    *           the server where the object is registered
    * @param mbeanInfo
    *           the mbean info
    * @return a list of attributes
    */
   public static AttributeList getAttributeValues(ObjectName objectName, MBeanServer server, MBeanInfo mbeanInfo)
         throws ReflectionException, InstanceNotFoundException
   {
      // Asks for every attribute listed in the MBeanInfo in one getAttributes call. Per the JMX
      // contract, attributes that cannot be read are left out of the returned list rather than
      // failing the call.
      MBeanAttributeInfo[] attributeInfos = mbeanInfo.getAttributes();
      List<String> attributeNames = new NameList<>();
      for (MBeanAttributeInfo attributeInfo : attributeInfos)
         attributeNames.add(attributeInfo.getName());
      return server.getAttributes(objectName, attributeNames.toArray(new String[0]));
   }

   public static void initPlatformServer()
   {
      try
      {
         // The first call creates the platform server through MBeanServerFactory, so a later
         // registerAllServers finds it. Any failure is ignored.
         ManagementFactory.getPlatformMBeanServer();
      }
      catch (Throwable e)
      {
         // ignore
      }
   }

   /**
    * Sink for registry messages: logInfo is only called for notification tracing when
    * isDebugEnabled is true, and logError for failed listener registration.
    */
   public interface MBeanLogger
   {
      void logInfo(String message);

      void logError(Throwable t);

      boolean isDebugEnabled();
   }

   /**
    * Result of snapshotNotifications. changed is true only when names were collected again, and
    * notifying is true when at least one server reports changes by listener.
    */
   public static class NotificationSnapshot
   {
      private Set<String> names;
      private boolean changed;
      private boolean notifying;

      public NotificationSnapshot(Set<String> names, boolean changed, boolean notifying)
      {
         this.names = names;
         this.changed = changed;
         this.notifying = notifying;
      }

      public boolean getChanged()
      {
         return changed;
      }

      public boolean getNotifying()
      {
         return notifying;
      }

      public Set<String> getNames()
      {
         // A null names set is exposed as an empty set, so callers never have to check for null.
         return names == null ? Collections.<String>emptySet() : names;
      }
   }

   /**
    * A registered server. It is held weakly, so a released server drops out at the next
    * registration. A listener on the server's delegate notes registrations and unregistrations,
    * so the names are sent again only after they changed.
    */
   public static class ServerEntry implements NotificationListener
   {
      private final int id;
      private final WeakReference<MBeanServer> server;
      /**
       * Volatile because the notification thread writes it while the registry reads it under its
       * own lock.
       */
      private volatile boolean changed;
      /**
       * Set only in the constructor, and stays false when adding the listener fails.
       */
      private boolean notifying;

      ServerEntry(int id, MBeanServer server)
      {
         this.id = id;
         // The server passed in is used strongly only during construction, to add the listener.
         // After that the entry holds it only through this weak reference.
         this.server = new WeakReference<>(server);
         try
         {
            // Listens on the delegate MBean, which emits MBeanServerNotification for every
            // registration and unregistration. The filter and handback are null.
            server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, null, null);
            notifying = true;
         }
         catch (Throwable t)
         {
            // Failure is only logged. The entry is still registered and its names are still
            // collected, but changes must be detected through markChanged.
            logger.logError(t);
         }
      }

      public MBeanServer getServer()
      {
         return server.get();
      }

      /**
       * Whether MBeans were registered or unregistered since the names were last collected.
       */
      public boolean isChanged()
      {
         return changed;
      }

      /**
       * Whether changes are reported by notifications; otherwise the client has to ask again.
       */
      public boolean isNotifying()
      {
         return notifying;
      }

      /**
       * Adds the names of all MBeans of this server.
       */
      public void collectNames(Set<String> names)
      {
         // Reset before querying, so a registration arriving during the query sets the flag again
         // and is picked up by the next snapshot.
         changed = false;
         MBeanServer current = getServer();
         if (current != null)
         {
            // A query with null name and null query returns all MBeans. Canonical names make
            // differently ordered key lists compare equal in the set.
            for (ObjectName name : current.queryNames(null, null))
               names.add(name.getCanonicalName());
         }
      }

      @Override
      public void handleNotification(Notification notification, Object handback)
      {
         // Only registration or unregistration notifications mark the entry. Any other delegate
         // notification is ignored.
         if (notification instanceof MBeanServerNotification)
         {
            changed = true;
            if (logger.isDebugEnabled())
               logger.logInfo("server " + id + ": " + notification.getType() + " "
                     + ((MBeanServerNotification)notification).getMBeanName());
         }
      }
   }
}
