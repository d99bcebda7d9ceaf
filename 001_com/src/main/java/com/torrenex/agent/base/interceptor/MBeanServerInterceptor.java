/*
 * Registers MBean servers with MBeanRegistry when MBeanServerBuilder.newMBeanServer creates them
 * or ManagementFactory.getPlatformMBeanServer returns them. A per-thread NestingCounter is
 * incremented on enter and decremented on a return or throw from newMBeanServer. Only when the
 * count returns to zero does onNewMBeanServer register the server, so nested creations register
 * once. Platform servers are registered on every call.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;

import javax.management.MBeanServer;

public class MBeanServerInterceptor extends RecordingInterceptor {

   /** Counter used to avoid recursive MBean server registrations. */
   private ThreadLocal<NestingCounter> nesting = new ThreadLocal() {
       protected NestingCounter createNestingCounter() {
         return new NestingCounter();
      }

       @Override
       protected Object initialValue() {
         return createNestingCounter();
     }
   };

   public MBeanServerInterceptor() {
    this(true);
   }
   public MBeanServerInterceptor(boolean enabled) {
     super(enabled);
   }

   public InterceptionMethod[] getInterceptionMethods() {
      return new InterceptionMethod[] {
            new InterceptionDefinition("javax/management/MBeanServerBuilder",
                  "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;",
                  32).setTargetMethodName("newMBeanServer").setCapturesReturn(true),
            new InterceptionDefinition("java/lang/management/ManagementFactory", "getPlatformMBeanServer", "()Ljavax/management/MBeanServer;", 
                  5120).setTargetMethodName("getPlatformMBeanServer").setCapturesReturn(true)
      };
   }

   @Override
   public void onThrow(Throwable throwable, Class caller) {
      nesting.get().exit();
   }

   public void onEnter(Class caller, Object instance) {
      nesting.get().enter();
   }

   /**
    * Example: nested calls raise the count to 2; the inner return drops it to 1 and skips
    * registration, and the outer return drops it to 0 and registers.
    */
   public void onNewMBeanServer(MBeanServer mbs, Class<?> caller) {
      if (nesting.get().exit()) {
      MBeanRegistry.registerServer(mbs);
      }
   }

   /**
    * Not nested-checked; every returned platform server is registered again.
    */
   public void onPlatformMBeanServer(MBeanServer mbs, Class<?> caller) {
      MBeanRegistry.registerServer(mbs);
   }

   private static class NestingCounter {
      private int count = 0;

      public void enter() {
         ++count;
      }

      /**
       * Returns true only when the count drops back to exactly zero; an exit without a matching
       * enter makes it negative and returns false.
       */
      public boolean exit() {
         --count;
         return count == 0;
      }
   }
}
