package com.torrenex.agent.instrument;

import com.torrenex.agent.base.util.InstrumentRegistry;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Redefines modules so that packages are opened or exported to the module of this class. */
public class ModuleAccessPatcher implements InstrumentRegistry.Hooks {
    /** Handler of errors when redefining modules. */
    public interface ErrorHandler {
        /**
         * Handles an error when redefining module access.
         * @param throwable the {@link Throwable} that occurred.
         */
        void handle(Throwable throwable);
    }

    /**
     * Exports and opens are granted only to the module that holds this class.
     */
    private final Set<Module> ownModule;
    private final Instrumentation instrumentation;
    private final ErrorHandler errorHandler;

    /**
     * Initializes an instance of this class.
     * @param instrumentation the {@link Instrumentation} instance to use for module redefinition.
     * @param errorHandler    the {@link ErrorHandler} to notify of exceptions caught during redefinition.
     */
    public ModuleAccessPatcher(Instrumentation instrumentation, ErrorHandler errorHandler) {
        this.instrumentation = instrumentation;
        this.errorHandler = errorHandler;
        // For a class on the class path this is the unnamed module of its loader.
        this.ownModule = Collections.singleton(this.getClass().getModule());
    }

    @Override
    public void register(Class coveredClass, String packageName) {
        Map<String, Set<Module>> opens = singletonPackageMap(packageName);
        // Registering opens the package for deep reflection to this module.
        redefineModule(coveredClass.getModule(), Collections.emptySet(), Collections.emptyMap(), opens);
    }

    @Override
    public void unregister(Class coveredClass, String packageName) {
        Map<String, Set<Module>> exports = singletonPackageMap(packageName);
        // Unregistering leaves a plain export without the opens that register added;
        // redefineModule only adds access, so earlier opens are not removed.
        redefineModule(coveredClass.getModule(), Collections.emptySet(), exports, Collections.emptyMap());
    }

    @Override
    public boolean isInstrumentable(Object targetObject, ClassLoader respectiveLoader) {
        Module target = (Module) targetObject;
        // Lets the target module read the unnamed module of the loader, so that classes it loads
        // can reach the agent types.
        Set<Module> read = Collections.singleton(respectiveLoader.getUnnamedModule());
        return redefineModule(target, read, Collections.emptyMap(), Collections.emptyMap());
    }

    @Override
    public boolean isEnabled() {
        // Always false, so callers that check this flag never use these hooks.
        return false;
    }

    private Map<String, Set<Module>> singletonPackageMap(String packageName) {
        return Collections.singletonMap(packageName, ownModule);
    }

    /**
     * Attempts to redefine the module. If an exception occurs, passes it to the {@link ErrorHandler} registered with
     * the {@link ModuleAccessPatcher}. Returns whether the operation was successful.
     */
    private boolean redefineModule(Module target,
            Set<Module> extraReads,
            Map<String, Set<Module>> extraExports,
            Map<String, Set<Module>> extraOpens) {
        // Throwable, not only Exception, is caught, so any failure becomes a false result passed
        // to the error handler and never reaches the caller.
        try {
            instrumentation.redefineModule(target,
                    extraReads,
                    extraExports,
                    extraOpens,
                    Collections.emptySet(),
                    Collections.emptyMap());
            return true;
        } catch (Throwable t) {
            errorHandler.handle(t);
            return false;
        }
    }
}
