/*
 * Drives the update life cycle from static state. init picks a backend once, then either reports
 * an already downloaded update or starts a due check on a SwingWorker. Check results become phases
 * reported through the callback. The application later passes the current phase to isPhaseActive,
 * which shows the matching dialog. That dialog may start a background download, run the scheduled
 * update, mute the major message or turn auto checks off. init must come first, since callback and
 * backend stay null until it runs.
 */
package com.welneria.framework.update;

import com.welneria.framework.Application;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.ui.WindowUtil;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jetbrains.annotations.Nls;

/**
 * Manager for update checks and installations. The manager has two sources it can work against: the backend
 * which corresponds to whatever library is responsible for the actual update checks and installations, and
 * the callback, which corresponds to the application.
 */
public class UpdateManager {
  /**
   * Flag to mock updates.
   */
  private static final boolean mockUpdate = Boolean.getBoolean("ejt.mockUpdate");

  /**
   * Guards only the launching flag.
   */
  private static final Object lock = new Object();

  private static UpdateCallback callback;

  private static UpdateBackend backend;

  /**
   * Set when a check finds an update that is not yet downloaded; UpdatePhase.getMessage reads it
   * to name the new version.
   */
  private static UpdateDescriptorEntry pendingEntry;

  /**
   * True from the start of a launch until the lock is released. That happens after a waiting
   * launch returns, or on the exit callback for a non-waiting one.
   */
  private static boolean launching;

  static {
    launching = false;
  }

  /**
   * Labels are resolved from MessageBundle when the enum is initialized. toString supplies the
   * option text shown in the dialog.
   */
  private enum DownloadPrompt {
    DOWNLOAD(MessageBundle.getMessage("download.action")),
    CHANGELOG(MessageBundle.getMessage("view.changelog.action")),
    CANCEL(MessageBundle.getMessage("cancel.action"));

    private String label;

    DownloadPrompt(@Nls String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private enum InstallPrompt {
    INSTALL(MessageBundle.getMessage("install.action")),
    CANCEL(MessageBundle.getMessage("cancel.action"));

    private String label;

    InstallPrompt(@Nls String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private enum AutoCheckPrompt {
    TURN_OFF(MessageBundle.getMessage("turn.off.check.action")),
    KEEP(MessageBundle.getMessage("keep.check.action"));

    private String label;

    AutoCheckPrompt(@Nls String label) {
      this.label = label;
    }

    public boolean isTurnOff() {
      return this == TURN_OFF;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public static void init(UpdateCallback callback) {
    // Later calls are ignored, so the first callback and the backend chosen with it stay for the
    // whole run.
    if (UpdateManager.callback != null) {
      return;
    }
    UpdateManager.callback = callback;
    backend = mockUpdate ? new MockUpdateBackend() : new InstallerUpdateBackend();
    // In mock mode checks run even when the callback reports itself unavailable.
    if (!mockUpdate && !callback.isAvailable()) {
      return;
    }
    if (backend.isAutoCheckEnabled()) {
      // An update already downloaded is announced with a notification, and no new check is
      // started.
      if (isDownloadedState()) {
        notifyPhase(UpdatePhase.DOWNLOADED, true);
      } else {
        checkInBackground();
      }
    }
  }

  /**
   * Launch the given application with optional launch arguments.
   *
   * @param versionText  the application to launch
   * @param arguments  optional launch arguments, may be null
   * @param wait if true, the method call blocks until the application has finished
   * @return true if the application was launched, false if another application is already being launched (only one
   *  is permitted)
   * @throws IOException When launching the application fails.
   */
  public static boolean launchApplication(String versionText, String[] arguments, final boolean wait) throws IOException {
    // Check and set happen under one lock, so two threads cannot both start a launch.
    synchronized (lock) {
      if (launching) {
        return false;
      }
      launching = true;
    }

    try {
      List<String> args = new ArrayList<>();
      if (arguments != null) {
        args.addAll(Arrays.asList(arguments));
      }
      // Caller arguments come first, then the callback's. For example, {"-a"} plus ["-b"] gives
      // "-a", "-b".
      List<String> launchArguments = callback.getLaunchArguments();
      if (launchArguments != null) {
        args.addAll(launchArguments);
      }
      ApplicationLauncher.launchApplication(versionText, args.toArray(new String[0]), wait, new ApplicationLauncher.Callback() {
        @Override
        public void exited(int exitValue) {
          // For a waiting launch the finally block releases the lock, so here it is released only
          // when a non-waiting launch exits.
          if (!wait) {
            releaseLaunchLock();
          }
        }

        @Override
        public void prepareShutdown() {
          // The callback runs on the event dispatch thread, and the launcher thread blocks until
          // it completes.
          Runnable r = callback::prepareShutdown;
          if (EventQueue.isDispatchThread()) {
            r.run();
          } else {
            try {
              EventQueue.invokeAndWait(r);
            } catch (InterruptedException | InvocationTargetException e) {
              e.printStackTrace();
            }
          }
        }
      });
    } catch (IOException e) {
      // A failed launch never reaches the exit callback, so the lock is released here before
      // rethrowing.
      releaseLaunchLock();
      throw e;
    } finally {
      if (wait) {
        releaseLaunchLock();
      }
    }
    return true;
  }

  /**
   * Releases the lock taken by {@link #launchApplication(String, String[], boolean)}.
   */
  public static void releaseLaunchLock() {
    synchronized (lock) {
      launching = false;
    }
  }

  /**
   * Show the dialog or start the action that belongs to the given phase.
   *
   * @param phase  the phase to activate.
   * @return true if the phase is still active after the call.
   */
  public static boolean isPhaseActive(UpdatePhase phase) {
    // AVAILABLE stays active only when a download was started. MAJOR_AVAILABLE, NONE and
    // DOWNLOADING always yield false.
    switch (phase) {
      case MAJOR_AVAILABLE:
        return showMajorUpgradeDialog();
      case AVAILABLE:
        return showAvailableDialog();
      case DOWNLOADED:
        return showDownloadedDialog();
      default:
        // ignore
    }
    return false;
  }

  /*package*/ static UpdateCallback getCallback() {
    return callback;
  }

  /*package*/ static UpdateDescriptorEntry getPendingEntry() {
    return pendingEntry;
  }

  private static boolean isDownloadedState() {
    return backend.isUpdateScheduled();
  }

  private static void checkInBackground() {
    if (!isScheduledCheckAllowed()) {
      return;
    }

    new SwingWorker<UpdateCheckResult, Void>() {
      @Override
      protected UpdateCheckResult doInBackground() throws Exception {
        return checkForUpdate();
      }

      private UpdateCheckResult checkForUpdate() throws UserCanceledException, IOException {
        return backend.checkForUpdate();
      }

      @Override
      protected void done() {
        try {
          // get() rethrows any failure of the background check wrapped in ExecutionException.
          UpdateCheckResult result = get();
          UpdateDescriptorEntry entry = result.getEntry();
          if (entry != null) {
            // Only non-archive or single-bundle entries are offered. Entries the backend already
            // reports downloaded are skipped.
            if (!entry.isArchive() || entry.isSingleBundle()) {
              if (!backend.isDownloaded(entry)) {
                pendingEntry = entry;
                // isNoticeShown records the version as shown, so the notification is requested
                // only on the first check of a version.
                notifyPhase(UpdatePhase.AVAILABLE, !backend.isNoticeShown(entry.getNewVersion()));
              }
            }
          } else {
            // A major upgrade is considered only when there is no regular entry, and is suppressed
            // once the running major version was muted.
            if (result.isMajorUpgradeAvailable() && !backend.isMuted(callback.getMajorVersionNumber())) {
              setPhase(UpdatePhase.MAJOR_AVAILABLE);
            }
          }
        } catch (ExecutionException e) {
          Throwable cause = e.getCause();
          // A cancelled check is silent; other failures are printed.
          if (!(cause instanceof UserCanceledException)) {
            System.err.println("Could not check update");
            cause.printStackTrace();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }.execute();
  }

  private static boolean isScheduledCheckAllowed() {
    return backend.isScheduledCheckDue();
  }

  private static boolean showMajorUpgradeDialog() {
    MajorUpdateDialog dialog = new MajorUpdateDialog(WindowUtil.getParentWindow());
    dialog.setVisible(true);
    // The checkbox is read once the dialog is no longer visible.
    if (dialog.isMuted()) {
      backend.muteMessage(callback.getMajorVersionNumber());
    }
    // The major phase never stays active after its dialog.
    return false;
  }


  private static boolean showAvailableDialog() {
    DownloadPrompt choice = Application.getInstance().showOptionDialog(WindowUtil.getParentWindow(),
        MessageBundle.getMessage("new.version.available.alert"),
        MessageBundle.getMessage("new.version.available.message"),
        DownloadPrompt.DOWNLOAD, DownloadPrompt.CANCEL,
        3);
    // CHANGELOG opens the download URL and leaves the phase unchanged. CANCEL goes on to offer
    // turning off automatic checks.
    switch (choice) {
      case DOWNLOAD:
        return startDownload();
      case CHANGELOG:
        try {
          Util.showUrl(new URL(callback.getDownloadUrl()));
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
        return false;
      case CANCEL:
        return turnOffAutoChecks();
    }
    // Not reached for the three current constants; a new constant needs its own case.
    throw new IllegalArgumentException(choice.name());
  }

  private static boolean turnOffAutoChecks() {
    AutoCheckPrompt turnOff = Application.getInstance().showOptionDialog(WindowUtil.getParentWindow(),
        MessageBundle.getMessage("turn.off.auto.update.checking.alert"),
        MessageBundle.getMessage("turn.off.auto.update.checking.message"),
        AutoCheckPrompt.KEEP, AutoCheckPrompt.KEEP,
        3);
    // Only TURN_OFF changes anything. It disables checks, tells the user together with the change
    // notice, and clears the phase.
    if (turnOff.isTurnOff()) {
      backend.setAutoCheckEnabled(false);
      Application.getInstance().showMessageDialog(WindowUtil.getParentWindow(), MessageBundle.getMessage("update.checks.turned.off.alert"),
          MessageBundle.getMessage("update.checks.turned.off.message", new Object[]{Application.getInstance().getApplicationName()}) + "\n\n" + callback.getChangeNotice(), 1);
      setPhase(UpdatePhase.NONE);
    }
    return false;
  }

  private static boolean startDownload() {
    // The phase changes before the worker starts, so the UI shows downloading at once.
    setPhase(UpdatePhase.DOWNLOADING);

    new SwingWorker<Boolean, Void>() {
      @Override
      protected Boolean doInBackground() throws Exception {
        return performDownload();
      }

      private Boolean performDownload() throws Exception {
        backend.downloadUpdate();
        // Success means the backend now reports a scheduled update, not merely that downloadUpdate
        // returned.
        return isDownloadedState();
      }

      @Override
      protected void done() {
        try {
          Boolean success = get();
          if (success) {
            // Rechecked on the event thread, so the phase is DOWNLOADED only if the update is
            // still scheduled.
            setPhase(backend.isUpdateScheduled() ? UpdatePhase.DOWNLOADED : UpdatePhase.NONE);
            return;
          }
          Application.getInstance().showMessageDialog(WindowUtil.getParentWindow(),
              MessageBundle.getMessage("update.download.error.alert"),
              MessageBundle.getOrDefault("update.download.error.check.interactive.message", "The installer could not be downloaded. "
              + "Please check the interactive updater under\n\nHelp->Check For Update\n\nfor more information."),
              0);
        } catch (Exception e) {
          // An ExecutionException carries the download's own exception as its cause, whose message
          // is more useful.
          Throwable cause = e.getCause();
          String errorMessage = cause != null ? cause.getMessage() : e.getMessage();
          Application.getInstance().showMessageDialog(WindowUtil.getParentWindow(),
              MessageBundle.getMessage("update.download.error.alert"),
              MessageBundle.getTemplate("update.download.error.message", "The installer could not be downloaded. The error message is:\n\n{0}\n\n"
                      + "Please make sure that you have a connection to the internet")
                      .format(errorMessage), 0);
          e.printStackTrace();
        }
        // Both error paths fall back to AVAILABLE so the user can try again; the success path
        // returned earlier.
        setPhase(UpdatePhase.AVAILABLE);
      }
    }.execute();

    // The phase is still active while the background download runs.
    return true;
  }

  private static boolean showDownloadedDialog() {
    InstallPrompt choice = Application.getInstance().showOptionDialog(WindowUtil.getParentWindow(),
        MessageBundle.getMessage("new.version.downloaded.alert"),
        MessageBundle.getMessage("new.version.downloaded.message"),
        InstallPrompt.INSTALL, InstallPrompt.CANCEL,
        3
        );
    switch (choice) {
      case INSTALL:
        return installUpdate();
      case CANCEL:
        return turnOffAutoChecks();
    }
    throw new IllegalArgumentException(choice.name());
  }

  private static boolean installUpdate() {
    // The scheduled update runs only while the backend still reports it.
    if (isDownloadedState()) {
      // The scheduled update is run for regular and major upgrades alike.
      backend.runScheduledUpdate();
    }
    return false;
  }

  private static void setPhase(UpdatePhase phase) {
    // Phase changes made by the manager itself never request a notification.
    notifyPhase(phase, false);
  }

  private static void notifyPhase(UpdatePhase phase, boolean showNotification) {
    callback.setPhase(phase, showNotification);
  }
}
