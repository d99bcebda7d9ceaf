/*
 * Serves one browser UI: on init it reaches the server through ServerLocator, reads demo and
 * license flags, builds the main window and shows either the welcome view with the installer
 * wizard, when the server has no users, or the login view. Login stores the service returned by
 * the connector's login, and isLoggedIn is a null check on it, so logout clears it again. After
 * login a poll task checks for server events every 500 ms and a refresh task fires every 30 s,
 * while a cached pool runs ad hoc background work; these threads touch components only through
 * access. Global config and telemetry types are cached lazily and dropped by clearCaches or
 * logout.
 */
package com.torrenex.web;

import com.welneria.framework.events.FrameworkSet;
import com.welneria.framework.events.ExtendedDateFormat;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.client.ServerLocator;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.vaadin.CustomTabSheet;
import com.torrenex.web.application.ChartTheme;
import com.torrenex.web.application.analysis.UploadAnalyzer;
import com.torrenex.web.application.dialogs.ErrorWindow;
import com.torrenex.web.application.dialogs.InternalErrorWindow;
import com.torrenex.web.application.events.ApplicationEvent;
import com.torrenex.web.application.events.ApplicationEventListener;
import com.torrenex.web.application.events.ApplicationEventType;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.application.events.ConfigSection;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.application.events.DataListener;
import com.torrenex.web.application.events.DataTriggerManager;
import com.torrenex.web.application.main.MainWindow;
import com.torrenex.web.application.main.ViewType;
import com.torrenex.web.application.installer.InstallerWizard;
import com.torrenex.web.common.ChartThemes;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.servlet.TorrenexServletService;
import com.torrenex.web.views.data.common.timerange.DataTriggers;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Viewport;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.Page;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.EOFException;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.management.RuntimeErrorException;
import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main app class. Handles logins, login status, the logged in user and access levels.
 */
@Viewport("width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no")
@Push
public class TorrenexApplication extends UI {
    public static final Logger LOG = LoggerFactory.getLogger("torrenex");
    /**
     * Each of these parameter names is tested as a plain substring of the whole page location by
     * the matching isXxx method, so it counts whether it appears in the query, the path or the
     * fragment.
     */
    public static final String INTEGRATION_TEST_PARAM = "integrationTest";
    public static final String NO_REFRESH_PARAM = "noRefresh";
    public static final String FORCE_ZENDENO_PARAM = "forceZendeNoAvailable";
    public static final String STREAMING_PARAM = "streaming";
    public static final String SMALL_SCREEN_SHOT_PARAM = "smallScreenShot";
    public static final String MOCK_PARAM = "mock";

    public static final String SHOW_TIME_PARAM = "showTime";

    public static final String FREE_LICENSE_NOTICE = "With the free development license, torrenex only shows data from the last 24 hours";

    public static final String APP_NAME = "torrenex";
    public static final String DARK_THEME_NAME = "torrenex-dark";

    /**
     * Used both as the initial delay and as the fixed delay, so the first refresh comes 30 s after
     * scheduling and each later one 30 s after the previous run ends.
     */
    private static final int REFRESH_INTERVAL_MS = 30000;

    /**
     * The JavaScript click handler installed on .action-link elements calls the browser function
     * by this same name, so the registration and the script must use this one constant.
     */
    private static final String ACTION_HANDLER_NAME = "torrenex.ActionHandler";

    /**
     * Shared across all sessions, so access goes through the synchronized wrapper; detachAll also
     * locks it while copying it.
     */
    private static final Set<TorrenexApplication> openApplications = Collections.synchronizedSet(new FrameworkSet<>());
    /**
     * Receives application events such as LOGGED_IN, USER_MODIFIED and LOGGED_OUT; both adding and
     * firing synchronize on the set itself.
     */
    private final Set<ApplicationEventListener> progressListeners = new HashSet<>();
    /**
     * Filled under a lock on the set; setTheme notifies every entry and skips nulls.
     */
    private final Set<ThemeAware> themeListeners = new FrameworkSet<>();

    /**
     * Non-null exactly while a user is logged in; login sets it, a failed user fetch and logout
     * set it back to null.
     */
    private AgentService remoteService;
    /**
     * Read from the connector in init; demo mode makes login use fresh view settings, stops them
     * from being saved, and turns security errors into a security message.
     */
    private boolean demoMode;
    /**
     * Set in init and read again from the connector whenever a LICENSES_UPDATED event is fired.
     */
    private boolean licensed;
    private boolean trialLicense;
    /**
     * Obtained in init and used before login, for the login call itself, the title, license status
     * and telemetry types.
     */
    private RemoteServer connector;
    private User currentUser;
    private Date loginTime;
    /**
     * Replaced at login by the user's stored settings, or by a fresh object in demo mode.
     */
    private ViewSettings viewSettings = new ViewSettings();
    private UploadAnalyzer viewCache = new UploadAnalyzer();

    /**
     * Written by the poll thread when the server reports TELEMETRY_IDS and read on request
     * threads; volatile makes the new map visible without a lock.
     */
    private volatile Map<String, TelemetryType> telemetryTypes;
    /**
     * Null means not loaded yet or cleared; getGlobalConfig loads it on first use.
     */
    private volatile GlobalConfig globalConfig;

    /**
     * Assigned by initDateFormats during init, so they are null before init runs.
     */
    public DateFormat dateFormat;
    public DateFormat dateTimeFormat;
    public DateFormat timeFormat;

    /**
     * Stays null if init returns early after a connection error, which is why detach checks it.
     */
    private MainWindow mainLayout;
    private DataTriggerManager dataTriggerManager;
    private ExecutorService executor;
    private ScheduledExecutorService refreshScheduler;
    private ScheduledExecutorService pollScheduler;
    /**
     * Kept so scheduleRefresh can cancel the previous task, leaving at most one refresh task
     * scheduled.
     */
    private ScheduledFuture<?> refreshTask;
    /**
     * Set from the browser through torrenex.pauseRefresh; it suspends only the content refresh,
     * and the header clock keeps updating.
     */
    private boolean paused;

    private String baseUrl;
    private DataTriggers dataTriggers = new DataTriggers();
    /**
     * Components that the integration-test browser function hides.
     */
    private FrameworkSet<Component> components = new FrameworkSet<>();

    /**
     * Themes whose icons this UI has already preloaded, so loadIcons sends its script at most once
     * per theme.
     */
    private Set<ChartTheme> loadedThemes = new HashSet<>();

    /**
     * Returns the UI that Vaadin has made current for this thread; that is null on a thread with
     * no current UI.
     */
    public static TorrenexApplication getInstance() {
        return (TorrenexApplication)getCurrent();
    }

    /**
     * The set is copied under its lock because each detach removes its app from the set, and the
     * lock is not held while each session is locked.
     */
    public static void detachAll() {
        ArrayList<TorrenexApplication> apps;
        synchronized (openApplications) {
            apps = new ArrayList<TorrenexApplication>(openApplications);
        }
        for (TorrenexApplication app : apps) {
            if (app != null) {
                // Called from the container's shutdown, outside any request: the UI's
                // session must be locked and current while its components change.
                app.accessSynchronously(app::detach);
            }
        }
    }

    /**
     * Order matters: the remote service must exist before the user is fetched, and the main
     * layout and schedulers need the user and view settings in place. A failed login throws before
     * any state except remoteService changes; a failed user fetch throws and leaves the session
     * logged out.
     */
    public void login(String loginName, String password) throws RemoteException, FailedLoginException {
        // Throws FailedLoginException on bad credentials before any field is set; the mock flag
        // comes from the page location.
        remoteService = connector.login(loginName, password, isMock());
        try {
            fetchUser();
        } catch (RemoteException e) {
            // Without this reset isLoggedIn would report true for a session that has no user.
            remoteService = null;
            throw e;
        }
        if (demoMode) {
            viewSettings = new ViewSettings();
        } else {
            viewSettings = getUser().getViewSettings();
        }

        loginTime = new Date();
        fireEvent(new ApplicationEvent(this, ApplicationEventType.LOGGED_IN));
        // Turns off the java.util.logging logger named ContextMenu for the whole JVM, not just
        // this session.
        java.util.logging.Logger.getLogger("ContextMenu").setLevel(Level.OFF);
        mainLayout.showView(ViewType.DATA);
        // Runs after the data view is shown, so the first poll and refresh find the main content
        // in place.
        startSchedulers();
    }

    /**
     * With no current page, such as on a scheduler thread, this returns false; for example a page
     * location ending in ?integrationTest gives true.
     */
    public boolean isIntegrationTest() {
        Page page = Page.getCurrent();
        if (page != null) {
            return page.getLocation().toString().contains(INTEGRATION_TEST_PARAM);
        } else {
            return false;
        }
    }

    /**
     * The system property torrenex.noRefresh=true overrides the page location and also works where
     * no page is current.
     */
    public boolean isNoRefresh() {
        if (Boolean.getBoolean("torrenex.noRefresh")) {
            return true;
        }
        Page page = Page.getCurrent();
        if (page != null) {
            return page.getLocation().toString().contains(NO_REFRESH_PARAM);
        } else {
            return false;
        }
    }

    public boolean isForceZendeNoAvailable() {
        Page page = Page.getCurrent();
        if (page != null) {
            return page.getLocation().toString().contains(FORCE_ZENDENO_PARAM);
        } else {
            return false;
        }
    }

    public boolean isStreaming() {
        Page page = Page.getCurrent();
        if (page != null) {
            return page.getLocation().toString().contains(STREAMING_PARAM);
        } else {
            return false;
        }
    }

    public boolean isSmallScreenShot() {
        Page page = Page.getCurrent();
        if (page != null) {
            return page.getLocation().toString().contains(SMALL_SCREEN_SHOT_PARAM);
        } else {
            return false;
        }
    }

    /**
     * Read during login and passed to the connector, so it must be called while the login
     * request's page is current.
     */
    public boolean isMock() {
        if (Page.getCurrent() != null) {
            return Page.getCurrent().getLocation().toString().contains(MOCK_PARAM);
        } else {
            return false;
        }
    }

    /**
     * Reloads the user from the server and fires USER_MODIFIED; a remote failure is shown in the
     * error window, not thrown.
     */
    public void refreshUser() {
        try {
            fetchUser();
        } catch (RemoteException e) {
            showConnectionError(e);
        }
    }

    private void fetchUser() throws RemoteException {
        currentUser = remoteService.getCurrentUser();
        fireEvent(new ApplicationEvent(this, ApplicationEventType.USER_MODIFIED));
    }

    /**
     * The modified flag is read before sending because refreshUser then replaces currentUser with
     * the server's copy; when the server rejects the change with a SecurityException, the reload
     * drops the local edits.
     */
    public boolean saveUser() {
        try {
            boolean modified = currentUser.isModified();
            remoteService.setCurrentUser(currentUser);
            refreshUser();
            return modified;
        } catch (SecurityException e) {
            refreshUser();
            UiUtils.showSecurityError(e);
            return false;
        } catch (RemoteException e) {
            showConnectionError(e);
            return false;
        } catch (RuntimeErrorException ee) {
            ee.printStackTrace();
            return false;
        }
    }

    /**
     * Must run during a servlet request, since it reads the current request's remote address; any
     * remote or address-parsing failure returns false, so the client is refused.
     */
    public boolean isClientAllowed() {
        String clientIp = VaadinServletService.getCurrentServletRequest().getRemoteAddr();
        try {
            InetAddress addr = InetAddress.getByName(clientIp);
            return remoteService.isAllowedHost(addr);
        } catch (RemoteException e) {
            showConnectionError(e);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads on first use; the result is still null if loading failed with a connection error.
     */
    public Map<String, TelemetryType> getTelemetryTypes() {
        if (telemetryTypes == null) {
            loadTelemetryTypes();
        }
        return telemetryTypes;
    }

    /**
     * Stays null and is tried again on the next call if the remote read fails.
     */
    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            try {
                globalConfig = getRemoteService().getGlobalConfig(false);
            } catch (RemoteException e) {
                showConnectionError(e);
            }
        }
        return globalConfig;
    }

    /**
     * The cache is replaced only after the server accepts the configuration, so a failed write
     * leaves the old value.
     */
    public void setGlobalConfig(GlobalConfig configuration) {
        try {
            getRemoteService().setGlobalConfig(configuration);
            globalConfig = configuration;
        } catch (RemoteException e) {
            showConnectionError(e);
        }
    }

    /**
     * Drops the global configuration and telemetry types read from the server, so they are read
     * again on next use, e.g. after a configuration import.
     */
    public void clearCaches() {
        globalConfig = null;
        telemetryTypes = null;
    }

    /**
     * Before login only the connector is available, afterwards the logged-in remote service
     * supplies the types.
     */
    private void loadTelemetryTypes() {
        try {
            if (!isLoggedIn()) {
                telemetryTypes = connector.getTelemetryTypes();
            } else {
                telemetryTypes = remoteService.getTelemetryTypes();
            }
        } catch (RemoteException e) {
            showConnectionError(e);
        }
    }

    public boolean isLoggedIn() {
        return remoteService != null;
    }

    public User getUser() {
        return currentUser;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public boolean hasLicense() {
        return licensed;
    }

    public boolean isTrialLicense() {
        return trialLicense;
    }

    public UploadAnalyzer getViewCache() {
        return viewCache;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Needs a logged-in user, because getUser is null before login; when the level is too low the
     * user also sees a warning notification.
     */
    public boolean checkAccess(AccessLevel level) {
        boolean success = getUser().getAccessLevel().isAtLeast(level);
        if (!success) {
            showAccessDenied(level);
        }
        return success;
    }

    public AgentService getRemoteService() {
        return remoteService;
    }

    public RemoteServer getConnector() {
        return connector;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    /**
     * Demo sessions never write their settings back; a failed write is shown as a connection
     * error.
     */
    public void saveViewSettings() {
        if (!demoMode) {
            try {
                remoteService.setViewSettings(viewSettings);
            } catch (RemoteException e) {
                showConnectionError(e);
            }
        }
    }

    public DataTriggers getDataTriggers() {
        return dataTriggers;
    }

    public String resolveDownloadUrl(ResourceDownloader downloader) {
        return downloader.getDownloadUrl().replace("app://", baseUrl);
    }

    public String resolveThemeResource(ThemeResource resource) {
        return resolveUrl(resource.getResourceId());
    }

    public String resolveUrl(String url) {
        return UiUtils.prefixThemePath(url, baseUrl);
    }

    /**
     * The resolved URL is shown to the user in a warning notification rather than opened.
     */
    public void openDownload(ResourceDownloader downloader) {
        UiUtils.showWarning(resolveDownloadUrl(downloader));
    }

    public void registerComponent(Component component) {
        components.add(component);
    }

    /**
     * A null name picks the servlet service's default theme; chart themes are then reapplied,
     * listeners notified and the new theme's icons preloaded once.
     */
    @Override
    public void setTheme(String theme) {
        super.setTheme(resolveTheme(theme));
        ChartThemes.apply();
        for (ThemeAware listener : themeListeners) {
            if (listener != null) {
                listener.themeChanged();
            }
        }
        loadIcons();
    }

    private String resolveTheme(String name) {
        if (name == null) {
            return ((TorrenexServletService)VaadinService.getCurrent()).getThemeName();
        } else {
            return name;
        }
    }

    /**
     * The bound requires the listener to be both a Component and ThemeAware.
     */
    public <T extends Component & ThemeAware> void addThemeListener(T component) {
        synchronized (themeListeners) {
            themeListeners.add(component);
        }
    }

    public void addDataListener(ApplicationEventListener listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
        }
    }

    /**
     * License flags are refreshed before any listener runs, so listeners see the new values;
     * listeners are called while the set's lock is held.
     */
    public void fireEvent(ApplicationEvent event) {
        // Update the license status from the server
        if (event.getType() == ApplicationEventType.LICENSES_UPDATED) {
            try {
                licensed = connector.isLicensed();
                trialLicense = connector.isTrial();
            } catch (RemoteException e) {
                showConnectionError(e);
            }
        }

        synchronized (progressListeners) {
            for (ApplicationEventListener listener : progressListeners) {
                listener.onEvent(event);
            }
        }
    }

    /**
     * If the server cannot be reached, init returns before registering the UI in openApplications
     * and before building any layout, leaving only the error window.
     */
    @Override
    protected void init(VaadinRequest request) {
        try {
            connector = ServerLocator.getServer();

            demoMode = connector.isDemoMode();
            licensed = connector.isLicensed();
            trialLicense = connector.isTrial();
        } catch (RemoteException e) {
            showConnectionError(e);
            return;
        }

        openApplications.add(this);

        // The torrenex.comet property or the streaming parameter switches push to long polling.
        if (Boolean.getBoolean("torrenex.comet") || isStreaming()) {
            UI.getCurrent().getPushConfiguration().setTransport(Transport.LONG_POLLING);
        }
        // The loading indicator appears only after a request has taken 700 ms.
        UI.getCurrent().getLoadingIndicatorConfiguration().setFirstDelay(700);

        // With torrenex.printHeaders=true every request header of the first request is logged.
        if (Boolean.getBoolean("torrenex.printHeaders")) {
            Enumeration<String> headers = request.getHeaderNames();
            while (headers.hasMoreElements()) {
                String name = headers.nextElement();
                LOG.info(name + " = " + request.getHeader(name));
            }
        }

        // Installed before the layout is built, so exceptions from the rest of init already go to
        // this handler.
        setupErrorHandler();

        baseUrl = UiUtils.getBaseUrl(request);
        initDateFormats();
        mainLayout = new MainWindow();
        dataTriggerManager = new DataTriggerManager(this);
        setContent(mainLayout);
        // The browser's back button: the URI fragment names the data view to go back to.
        getPage().addUriFragmentChangedListener((Page.UriFragmentChangedListener & Serializable)event -> goBack(event.getUriFragment()));
        loadIcons();

        addClientSideActionHandler();
        try {
            // A server without users starts the installer wizard over the welcome view; otherwise
            // the login view is shown.
            if (connector.hasNoUsers()) {
                mainLayout.showView(ViewType.WELCOME);
                new InstallerWizard().open();
            } else {
                mainLayout.showView(ViewType.LOGIN);
            }
        } catch (RemoteException e) {
            showConnectionError(e);
        }

        updateTitle();
        ChartThemes.apply();
    }

    /**
     * Falls back to APP_NAME when the server cannot be asked.
     */
    private String getTitle() {
        try {
            return connector.getWindowTitle2();
        } catch (RemoteException e) {
            return APP_NAME;
        }
    }

    /**
     * Two-digit years, for example a timestamp in the 2030s at ten past nine renders as 3x-MM-dd
     * 09:10:00 in the first pattern.
     */
    private void initDateFormats() {
        dateTimeFormat = new ExtendedDateFormat("yy-MM-dd HH:mm:ss");
        dateFormat = new ExtendedDateFormat("yy-MM-dd");
        timeFormat = new ExtendedDateFormat("HH:mm:ss");
    }

    /**
     * EOFException is dropped silently; without a current page the trace is only printed, while
     * with a page the user gets either a security message in demo mode or one internal error
     * window holding the stack trace.
     */
    private void setupErrorHandler() {
        VaadinSession.getCurrent().setErrorHandler((ErrorHandler & Serializable)event -> {
            Throwable throwable = event.getThrowable();
            if (throwable instanceof EOFException) {
                return;
            }
            if (Page.getCurrent() != null) {
                if (isIntegrationTest()) {
                    throwable.printStackTrace();
                }
                if (demoMode && (throwable instanceof SecurityException)) {
                    UiUtils.showSecurityError((SecurityException)throwable);
                } else {
                    for (Window window : getCurrent().getWindows()) {
                        if (window instanceof InternalErrorWindow) {
                            // Don't pile up windows.
                            return;
                        }
                    }
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    throwable.printStackTrace(pw);
                    // A second check against the topmost modal window, so a new error window never
                    // opens above an existing one.
                    if (!(UiUtils.getTopModalWindow() instanceof InternalErrorWindow)) {
                        new InternalErrorWindow(sw.toString()).open();
                    }
                }
            } else {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * refreshScheduler must exist before scheduleRefresh uses it; polling starts after 1 s and
     * then waits 500 ms after each finished poll.
     */
    private void startSchedulers() {
        ensureExecutor();
        refreshScheduler = Executors.newSingleThreadScheduledExecutor();
        scheduleRefresh();
        pollScheduler = Executors.newSingleThreadScheduledExecutor();
        pollScheduler.scheduleWithFixedDelay(this::pollUpdates, 1000, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Recreates the pool after logout's shutdownNow, so background work after a new login still
     * runs.
     */
    private void ensureExecutor() {
        if ((executor == null) || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Needs startSchedulers to have run; shutdownNow interrupts running tasks instead of letting
     * them finish.
     */
    private void stopSchedulers() {
        pollScheduler.shutdownNow();
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshScheduler.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * Runs on the poll thread: the remote call is made without the session lock and only the view
     * update is queued with access.
     */
    private void pollUpdates() {
        try {
            Set<InboxType> updates = remoteService.getEventTypes();
            if (!updates.isEmpty()) {
                // Telemetry types are reloaded before the view handles the events, so it sees the
                // new types.
                if (updates.contains(InboxType.TELEMETRY_IDS)) {
                    loadTelemetryTypes();
                }
                access(() -> {
                    mainLayout.getContent().handleEvents(updates);
                });
            }
        } catch (RemoteException e) {
            // Any remote failure stops further polls and the error is shown on the UI thread.
            pollScheduler.shutdown();
            access(() -> showConnectionError(e));
        }
    }

    private void addClientSideActionHandler() {
        JavaScript currentPage = JavaScript.getCurrent();
        // Arguments are the command string and a numeric handle cast to int; the first open window
        // that is a ClientActionHandler takes the action, otherwise the main content does.
        currentPage.addFunction(ACTION_HANDLER_NAME, (JavaScriptFunction & Serializable)arguments -> {
            String command = arguments.getString(0);
            int handle = (int)arguments.getNumber(1);
            for (Window window : getCurrent().getWindows()) {
                if (window instanceof ClientActionHandler) {
                    ((ClientActionHandler)window).clientSideAction(command, handle);
                    return;
                }
            }
            mainLayout.getContent().clientAction(command, handle);
        });
        currentPage.addFunction("torrenex.pauseRefresh", (JavaScriptFunction & Serializable)arguments -> {
            paused = arguments.getBoolean(0);
        });
        // In integration tests a browser function can hide each registered attached, visible
        // component, and tab sheet callback loading is disabled.
        if (isIntegrationTest()) {
            currentPage.addFunction("torrenex.hideIntegrationTestComponents", (JavaScriptFunction & Serializable)arguments -> {
                for (Component component : components) {
                    if (component != null && component.isAttached() && component.isVisible()) {
                        component.setVisible(false);
                    }
                }
            });
            CustomTabSheet.setCallbackLoadingEnabled(false);
        }
        // The jQuery handler is delegated from document, so action links added later work too; a
        // link with data-command open and data-handle 3 calls the handler with open and 3.
        currentPage
            .execute("$(document).on('click', '.action-link', function() {" + "var link = $(this); " + ACTION_HANDLER_NAME
                + "(link.data('command'), link.data('handle'));" + "})");
    }

    /**
     * Cancels any earlier task first, so each call restarts the 30 s countdown; with noRefresh the
     * old task is cancelled and none replaces it. Needs the refresh scheduler created at login.
     */
    public void scheduleRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        if (!isNoRefresh()) {
            refreshTask = refreshScheduler.scheduleWithFixedDelay(() -> access(() -> {
                mainLayout.getHeader().updateTime();
                if (!paused) {
                    mainLayout.getContent().refreshTriggered();
                }
            }), REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds a deferred script that creates one Image per file in the theme's icons folder, so the
     * browser caches them; the theme is marked loaded even when the folder is missing.
     */
    private void loadIcons() {
        ChartTheme current = getCurrentTheme();
        if (!loadedThemes.contains(current)) {
            File iconDir = UiUtils.getThemeFile("icons");
            if (iconDir != null) {
                File[] icons = iconDir.listFiles();
                StringBuilder builder = new StringBuilder(
                    "setTimeout(function() {function p(name) { new Image().src = '" + resolveUrl("icons/") + "' + name; }\n");
                if (icons != null) {
                    for (File icon : icons) {
                        builder.append("p('").append(icon.getName()).append("');\n");
                    }
                }
                builder.append("}, 0);\n");
                Page.getCurrent().getJavaScript().execute(builder.toString());
            }
            loadedThemes.add(current);
        }
    }

    /**
     * Static so background code can call it; it removes every open window, logs, then opens the
     * error window on the current UI.
     */
    public static void showConnectionError(Throwable e) {
        TorrenexApplication app = TorrenexApplication.getInstance();
        app.runInUi(() -> {
            for (Window window : new ArrayList<Window>(app.getWindows())) {
                app.removeWindow(window);
            }
            LOG.error("Connection error", e);
            new ErrorWindow().showError(e);
        });
    }

    /**
     * Unregisters first, then logs out, printing any failure so close and super.detach still run.
     */
    @Override
    public void detach() {
        openApplications.remove(this);
        if (mainLayout != null) {
            mainLayout.showView(ViewType.WELCOME);
        }
        try {
            logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
        super.detach();
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * The view cache and telemetry types are cleared even when nobody is logged in; LOGGED_OUT is
     * fired while the remote service is still set, and a failed remote logout still clears local
     * state.
     */
    private void logout() {
        viewCache.clear();
        telemetryTypes = null;
        if (remoteService != null) {
            stopSchedulers();
            fireEvent(new ApplicationEvent(this, ApplicationEventType.LOGGED_OUT));
            saveViewSettings();
            try {
                remoteService.logout();
            } catch (RemoteException e) {
                showConnectionError(e);
            }
            remoteService = null;
            loginTime = null;
            dataTriggers.clear();
            dataTriggerManager.clear();
        }
    }

    /**
     * Logs out and then shows the login view in the same UI.
     */
    public void resetToLogin() {
        logout();
        mainLayout.showView(ViewType.LOGIN);
    }

    public void navigate(ViewType type) {
        mainLayout.showView(type);
    }

    public void showAccessDenied(AccessLevel requiredLevel) {
        UiUtils.showNotification("Access Level Insufficient",
            "You need the <b>" + requiredLevel.toString() + "</b> access level in order to perform this action.",
            Notification.Type.WARNING_MESSAGE);
    }

    /**
     * Runs at once when this thread already holds the session lock; otherwise access queues it.
     */
    public void runInUi(Runnable runnable) {
        if (getSession().hasLock()) {
            runnable.run();
        } else {
            access(runnable);
        }
    }

    /**
     * Runs without the session lock, so UI changes inside must go through access or runInUi.
     */
    public void runInBackground(Runnable runnable) {
        ensureExecutor();
        executor.submit(runnable);
    }

    public void runInBackgroundThenUi(Runnable runnable) {
        runInBackground(() -> access(runnable));
    }

    /**
     * Sleeps on a pool thread; an interrupt, such as logout's shutdownNow, ends the sleep early
     * and the runnable is still queued.
     */
    public void runDelayed(int delay, Runnable runnable) {
        runInBackground(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Ignore
            }
            access(runnable);
        });
    }

    /**
     * Restarts the periodic refresh timer and then refreshes the source off the UI thread,
     * touching the UI under the lock.
     */
    public void onRefreshTrigger(ConfigSection source) {
        scheduleRefresh();
        runInBackgroundThenUi(() -> {
            source.refreshTriggered();
        });
    }

    /**
     * Goes to the data trigger manager, unlike the overload that takes an
     * ApplicationEventListener.
     */
    public void addDataListener(DataListener listener) {
        dataTriggerManager.addListener(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataTriggerManager.removeListener(listener);
    }

    /**
     * Refused with a warning while a modal window is open; otherwise returns whether the main
     * window navigated back.
     */
    public boolean goBack(String token) {
        if (UiUtils.getTopModalWindow() == null) {
            return mainLayout.goBack(token);
        } else {
            Notification.show("The back button is not available in modal dialogs.", Notification.Type.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Throws IllegalStateException carrying the theme name when no ChartTheme has that name.
     */
    public ChartTheme getCurrentTheme() {
        String themeName = getInstance().getTheme();
        for (ChartTheme theme : ChartTheme.values()) {
            if (theme.getThemeName().equals(themeName)) {
                return theme;
            }
        }
        throw new IllegalStateException(themeName);
    }

    /**
     * Needs a current page, and uses the server's title or APP_NAME.
     */
    public void updateTitle() {
        Page.getCurrent().setTitle(getTitle());
    }
}
