/*
 * Stands in for the IntelliJ platform application just far enough to load IntelliJ look and feel
 * themes outside an IDE. initApplication sets up global state in order. It marks the registry
 * loaded and makes a new instance the owner of a fresh root extension area. It registers the theme
 * provider point with a single Light theme and an empty language bundle point, installs the
 * instance with ApplicationManager, and only then builds the LafManagerImpl and the settings
 * objects. From then on, platform code reaches this object through ApplicationManager:
 * getComponent serves the LafManager, the pico container serves the two settings objects, and the
 * stub message bus accepts LafManagerListener publications. Nearly every other Application method
 * is a no-op, returns a fixed answer or throws UnsupportedOperationException.
 */
package com.welneria.framework.laf;

import com.intellij.DynamicBundle;
import com.intellij.diagnostic.LoadingState;
import com.intellij.diagnostic.StartUpMeasurer;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.ide.ui.NotRoamableUiSettings;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.UIThemeProvider;
import com.intellij.ide.ui.laf.LafManagerImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityInvokator;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.extensions.DefaultPluginDescriptor;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.SimpleMessageBusConnection;
import com.intellij.util.messages.Topic;
import com.intellij.util.pico.DefaultPicoContainer;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;

/**
 * A headless application object that provides sufficient functionality to use IntelliJ themes.
 */
class HeadlessApplication implements Application {

    /**
     * Sets up a headless application for theme loading.
     *
     * @throws Exception if the setup fails
     */
    public static void initApplication() throws Exception {
        Registry.getInstance().markAsLoaded();

        HeadlessApplication app = new HeadlessApplication();
        // The extension area is tied to this instance and then made the global root that
        // Extensions lookups use.
        ExtensionsAreaImpl rootArea = new ExtensionsAreaImpl(app);
        Extensions.setRootArea(rootArea);

        rootArea.registerExtensionPoint(UIThemeProvider.EP_NAME.getName(), UIThemeProvider.class.getName(),
                ExtensionPoint.Kind.INTERFACE);
        // The empty lambda is the Disposable handed over with the registration, and it does
        // nothing when disposed.
        rootArea.getExtensionPoint(UIThemeProvider.EP_NAME).registerExtension(createLightTheme(), () -> {
        });
        // Registered with no extensions, so lookups of this point find it present but empty.
        rootArea.registerExtensionPoint(DynamicBundle.LanguageBundleEP.EP_NAME.getName(),
                DynamicBundle.LanguageBundleEP.class.getName(), ExtensionPoint.Kind.INTERFACE);

        // The parent Disposable is created inline and not kept, so nothing here can dispose the
        // application through it.
        ApplicationManager.setApplication(app, Disposer.newDisposable());
        // Runs after setApplication, so the LafManagerImpl and the settings objects are created
        // while this instance is already the registered application.
        app.initComponents();
    }

    /**
     * Constructs the theme provider extension for the Light theme.
     *
     * @return the theme provider
     */
    @NotNull
    private static UIThemeProvider createLightTheme() {
        UIThemeProvider lightTheme = new UIThemeProvider();
        // The id and resource path name the bundled Light theme JSON that the provider reads.
        lightTheme.id = "JetBrainsLightTheme";
        lightTheme.path = "themes/Light.theme.json";
        // The descriptor carries an empty plugin id and this class's class loader, which the
        // provider can use to locate the theme resource.
        lightTheme.setPluginDescriptor(
                new DefaultPluginDescriptor(PluginId.getId(""), HeadlessApplication.class.getClassLoader()));
        return lightTheme;
    }

    /**
     * Holds the NotRoamableUiSettings and UISettings instances, keyed by class name, for platform
     * code that looks them up through getPicoContainer.
     */
    private MutablePicoContainer picoContainer = new DefaultPicoContainer();

    private StubMessageBus messageBus = new StubMessageBus();

    /**
     * Null until initComponents runs, and until then getComponent(LafManager.class) returns null.
     */
    private LafManagerImpl lafManager;

    /**
     * Initializes the required components.
     *
     * @throws Exception if anything goes wrong
     */
    private void initComponents() throws Exception {
        /*
         LafManagerImpl has no accessible constructor, so it is created by reflection.
         */
        Constructor<LafManagerImpl> ctor = LafManagerImpl.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        lafManager = ctor.newInstance();

        // The keys are fully qualified class names, so a lookup must use the same name strings.
        picoContainer.registerComponentInstance(NotRoamableUiSettings.class.getName(), new NotRoamableUiSettings());
        picoContainer.registerComponentInstance(UISettings.class.getName(), new UISettings());
        
        // Moves the startup loading state forward so platform checks against it treat the
        // configuration store as initialized.
        StartUpMeasurer.setCurrentState(LoadingState.CONFIGURATION_STORE_INITIALIZED);
    }

    /**
     * None of the read or write action methods runs the given action, and the computable forms
     * return null without calling it.
     */
    @Override
    public void runReadAction(@NotNull Runnable runnable) {
        // NOOP
    }

    @Override
    public <T> T runReadAction(@NotNull Computable<T> computable) {
        return null;
    }

    @Override
    public <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> throwableComputable) throws E {
        return null;
    }

    @Override
    public void runWriteAction(@NotNull Runnable runnable) {
        // NOOP
    }

    @Override
    public <T> T runWriteAction(@NotNull Computable<T> computable) {
        return null;
    }

    @Override
    public <T, E extends Throwable> T runWriteAction(@NotNull ThrowableComputable<T, E> throwableComputable) throws E {
        return null;
    }

    /**
     * Reports no write action for any class, which agrees with isWriteAccessAllowed returning
     * false.
     */
    @Override
    public boolean hasWriteAction(@NotNull Class<?> aClass) {
        return false;
    }

    @Override
    public void assertReadAccessAllowed() {
        // NOOP
    }

    @Override
    public void assertWriteAccessAllowed() {
        // NOOP
    }

    @Override
    public void assertIsDispatchThread() {
        // NOOP
    }

    @Override
    @Deprecated
    public void addApplicationListener(@NotNull ApplicationListener applicationListener) {
        // NOOP
    }

    @Override
    public void addApplicationListener(@NotNull ApplicationListener applicationListener, @NotNull Disposable disposable) {
        // NOOP
    }

    @Override
    @Deprecated
    public void removeApplicationListener(@NotNull ApplicationListener applicationListener) {
        // NOOP
    }

    @Override
    public void saveAll() {
        // NOOP
    }

    @Override
    public void saveSettings() {
        // NOOP
    }

    @Override
    public void exit() {
        // NOOP
    }

    /**
     * Read access, write access and dispatch-thread checks all answer false, while the assertions
     * above never fail.
     */
    @Override
    public boolean isWriteAccessAllowed() {
        return false;
    }

    @Override
    public boolean isReadAccessAllowed() {
        return false;
    }

    @Override
    public boolean isDispatchThread() {
        return false;
    }

    @NotNull
    @Override
    public ModalityInvokator getInvokator() {
        // No invokator exists, so callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable) {
        // Every invokeLater overload ends here and queues the runnable on the AWT event dispatch
        // thread.
        EventQueue.invokeLater(runnable);
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull Condition expired) {
        // The expiry condition is ignored, so the runnable runs even if it has expired by then.
        invokeLater(runnable);
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState modalityState) {
        // Modality is ignored, and the runnable is queued like any other.
        invokeLater(runnable);
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState modalityState, @NotNull Condition expired) {
        invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState) throws ProcessCanceledException {
        // Both invokeAndWait forms throw instead of blocking.
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeAndWait(@NotNull Runnable runnable) throws ProcessCanceledException {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public ModalityState getCurrentModalityState() {
        // Only one modality exists here: each modality getter below returns NON_MODAL.
        return ModalityState.NON_MODAL;
    }

    @NotNull
    @Override
    public ModalityState getModalityStateForComponent(@NotNull Component component) {
        return getCurrentModalityState();
    }

    @NotNull
    @Override
    public ModalityState getDefaultModalityState() {
        return getCurrentModalityState();
    }

    @NotNull
    @Override
    public ModalityState getNoneModalityState() {
        return getCurrentModalityState();
    }

    @NotNull
    @Override
    public ModalityState getAnyModalityState() {
        return getCurrentModalityState();
    }

    @Override
    public long getStartTime() {
        // Start and idle times are fixed at zero.
        return 0;
    }

    @Override
    public long getIdleTime() {
        return 0;
    }

    @Override
    public boolean isUnitTestMode() {
        return false;
    }

    @Override
    public boolean isHeadlessEnvironment() {
        return false;
    }

    @Override
    public boolean isCommandLine() {
        return false;
    }

    @NotNull
    @Override
    public Future<?> executeOnPooledThread(@NotNull Runnable runnable) {
        // No thread pool exists, so both forms throw.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public <T> Future<T> executeOnPooledThread(@NotNull Callable<T> callable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestartCapable() {
        return false;
    }

    @Override
    public void restart() {
        // NOOP
    }

    @Override
    public boolean isActive() {
        // Always reports the application as active.
        return true;
    }

    @Deprecated
    @NotNull
    @Override
    public AccessToken acquireReadActionLock() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @NotNull
    @Override
    public AccessToken acquireWriteActionLock(@NotNull Class clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public boolean isEAP() {
        return false;
    }

    @Override
    public <T> T getComponent(@NotNull Class<T> componentClass) {
        // Compares classes exactly, so any class other than LafManager itself gets null.
        if (componentClass == LafManager.class) {
            return componentClass.cast(lafManager);
        } else {
            return null;
        }
    }

    @Override
    public boolean hasComponent(@NotNull Class componentClass) {
        // Compares classes exactly, matching getComponent, which serves only LafManager itself.
        return componentClass == LafManager.class;
    }

    @NotNull
    @Override
    public PicoContainer getPicoContainer() {
        return picoContainer;
    }

    @NotNull
    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @NotNull
    @Override
    public Condition<?> getDisposed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispose() {
        // NOOP
    }

    @Nullable
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        return null;
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T t) {
        // NOOP
    }

    /**
     * A minimal message bus for when we don't want a real one.
     * <p>
     * It only provides a no-op publisher for {@link LafManagerListener}; connecting is not supported.
     */
    private static class StubMessageBus implements MessageBus {
        @Nullable
        @Override
        public MessageBus getParent() {
            // A root bus with no parent.
            return null;
        }

        @NotNull
        @Override
        public MessageBusConnection connect() {
            // Both connect forms throw; only simpleConnect hands out a connection.
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public MessageBusConnection connect(@NotNull Disposable disposable) {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public <L> L syncPublisher(@NotNull Topic<L> topic) {
            // The topic's listener class picks the publisher. LafManagerListener gets one whose
            // callback does nothing, so theme change notifications are dropped, and any other
            // topic throws with the listener class name.
            Class<L> topicClass = topic.getListenerClass();
            if (topicClass == LafManagerListener.class) {
                // The unchecked cast holds because L was just checked to be LafManagerListener.
                return (L) (LafManagerListener) manager -> {
                };
            } else {
                throw new UnsupportedOperationException(topicClass.getName());
            }
        }

        @Override
        public void dispose() {
            // NOOP
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public boolean hasUndeliveredEvents(@NotNull Topic<?> topic) {
            return false;
        }

        @NotNull
        @Override
        public SimpleMessageBusConnection simpleConnect() {
            // subscribe and disconnect do nothing, so subscribers receive no events.
            return new SimpleMessageBusConnection() {
                @Override
                public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L l) throws IllegalStateException {

                }

                @Override
                public void disconnect() {

                }
            };
        }
    }

    @Override
    public void invokeLaterOnWriteThread(@NotNull Runnable action) {
        // Write-thread scheduling is unsupported in all three overloads.
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLaterOnWriteThread(Runnable action, ModalityState modal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLaterOnWriteThread(Runnable action, ModalityState modal, @NotNull Condition<?> expired) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void assertIsWriteThread() {
        // Asserting the write thread throws, even though isWriteThread answers true for every
        // caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWriteThread() {
        return true;
    }
}
