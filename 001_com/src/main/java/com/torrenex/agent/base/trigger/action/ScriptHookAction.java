/*
 * Installs a Listener that forwards method enter, exit and exception events to up to three
 * optional script classes named in the config node. For each class loader, the scripts are
 * instantiated in that loader and bundled into a Handlers object, which is cached weakly per
 * loader in a synchronized identity map. Each event fetches the Handlers for the target's loader
 * and calls the matching script if one loaded. It writes any Throwable to LogWriter.writer without
 * rethrowing, so script errors do not reach the caller of the listener method.
 */
package com.torrenex.agent.base.trigger.action;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.callback.ErrorHandler2;
import com.torrenex.agent.base.callback.MethodHandler;
import com.torrenex.agent.base.callback.ObjectHandler;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.trigger.Listener;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.ScriptHandle;
import com.torrenex.agent.base.util.collections.primitive.IdentityMap;

public class ScriptHookAction extends ListenerAction {
    public ScriptHookAction(ConfigNode node) {
        super(new ScriptHookHandler(
                ConfigKeys.getEnabledCompiledClassName(node, "enterScript"),
                ConfigKeys.getEnabledCompiledClassName(node, "exitScript"),
                ConfigKeys.getEnabledCompiledClassName(node, "exceptionScript")));
    }
    
    private static class ScriptHookHandler implements Listener {
        private String enterScript;
        private String exitScript;
        private String exceptionScript;
        /**
         * Keys are compared by identity. Values are weak, so a Handlers instance that nothing else
         * references may be cleared by the garbage collector, after which getHandlers instantiates
         * the scripts again.
         */
        private Map<ClassLoader, WeakReference<Handlers>> cache = Collections.synchronizedMap(new IdentityMap<ClassLoader, WeakReference<Handlers>>()); 
        
        @SuppressWarnings("unchecked")
        public ScriptHookHandler(String enterScript, String exitScript, String exceptionScript) {
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void onEnter(Class target, MethodIdentifier method, Object thiz, Object[] parameters) {
            try {
                Handlers handlers = getHandlers(target);
                if (handlers.enterHandler != null) {
                    // The enter script receives the shared context, the receiver object and the
                    // call's argument array.
                    handlers.enterHandler.invoke(ScriptContextStore.getInstance(), thiz, parameters);
                }
            } catch (Throwable t) {
                t.printStackTrace(LogWriter.writer);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onExit(Class target, MethodIdentifier method, Object thiz) {
            try {
                Handlers handlers = getHandlers(target);
                if (handlers.exitHandler != null) {
                    // The exit script receives only the shared context and the receiver.
                    handlers.exitHandler.accept(ScriptContextStore.getInstance(), thiz);
                }
            } catch (Throwable t) {
                t.printStackTrace(LogWriter.writer);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onException(Class target, MethodIdentifier method, Throwable ex) {
            try {
                Handlers handlers = getHandlers(target);
                if (handlers.exceptionHandler != null) {
                    // The exception script receives the shared context and the thrown Throwable.
                    handlers.exceptionHandler.onError(ScriptContextStore.getInstance(), ex);
                }
            } catch (Throwable t) {
                t.printStackTrace(LogWriter.writer);
            }
        }
        
        /**
         * A null class, or a class whose getClassLoader returns null, resolves to the system class
         * loader, so all such targets share one cache entry.
         */
        private Handlers getHandlers(Class clazz) {
            ClassLoader cl = null;
            if (clazz != null) {
                cl = clazz.getClassLoader();
            }
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
            Handlers result = null;
            Reference<Handlers> ref = cache.get(cl);
            if (ref != null) {
                result = ref.get();
            }
            // A miss or a cleared reference builds new Handlers. If a loaded script does not
            // implement the expected callback type, the cast throws here, and the calling event
            // method catches and logs it.
            if (result == null) {
                result = new Handlers(
                        (MethodHandler) loadScriptHandle(enterScript, cl),
                        (ObjectHandler) loadScriptHandle(exitScript, cl),
                        (ErrorHandler2) loadScriptHandle(exceptionScript, cl));
                cache.put(cl, new WeakReference<Handlers>(result));
            }
            return result;
        }
        
        private ScriptHandle loadScriptHandle(String scriptClassName, ClassLoader cl) {
            // A null or empty name means that callback is unused, so its slot in Handlers stays
            // null and that event is skipped.
            if (scriptClassName == null || scriptClassName.length() == 0) {
                return null;
            }
            try {
                return SessionLoader.instantiateClass(scriptClassName, cl);
            } catch (Throwable e) {
                // A load failure is logged and yields null, so one broken script disables only its
                // own callback for this loader.
                LogWriter.writer.println("Could not load script " + scriptClassName);
                e.printStackTrace(LogWriter.writer);
                return null;
            }
        }
        
        /**
         * Holds the three callbacks for one class loader; any of them may be null.
         */
        private static class Handlers {
            @SuppressWarnings("unchecked")
            private MethodHandler enterHandler;
            @SuppressWarnings("unchecked")
            private ObjectHandler exitHandler;
            @SuppressWarnings("unchecked")
            private ErrorHandler2 exceptionHandler;
            
            @SuppressWarnings("unchecked")
            private Handlers(MethodHandler enterHandler, ObjectHandler exitHandler, ErrorHandler2 exceptionHandler) {
                this.enterHandler = enterHandler;
                this.exitHandler = exitHandler;
                this.exceptionHandler = exceptionHandler;
            }
        }
    }
}
