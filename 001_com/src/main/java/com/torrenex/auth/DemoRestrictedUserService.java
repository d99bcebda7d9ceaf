/*
 * Refuses selected operations in demo mode by throwing a SecurityException with a fixed message,
 * and hands everything else to the superclass. Fetching an archive file and switching the current
 * user throw every time. View-settings updates are dropped without an error. Access-level changes
 * pass through unless PROFILER is requested, and bean resets go through that same check first. The
 * constructor only forwards the Guice-injected dependencies.
 */
package com.torrenex.auth;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.alert.AlertStore;
import com.torrenex.analysis.heap.HeapReader;
import com.torrenex.analysis.heap.HeapService;
import com.torrenex.core.service.SampleService;
import com.torrenex.core.service.SnapshotService;
import com.torrenex.core.service.TelemetryService;
import com.torrenex.core.service.TransactionGraphService;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.core.service.VmService;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.persistence.config.StoreConfig;
import com.torrenex.persistence.XmlBeanStore;
import com.torrenex.persistence.extension.ExtensionLoader;
import com.torrenex.b.inbox.InboxStore;
import com.torrenex.license.LicenseManager;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.ServerRegistry;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;

/**
 * User service for demo mode that rejects mutating operations.
 */
public class DemoRestrictedUserService extends UserServiceImpl {
	/**
	 * Shared text of each SecurityException thrown by denyOperation.
	 */
	public static final String RESTRICTED_MESSAGE = "This operation is restricted in demo mode.";

	/**
	 * The User and LogServer come from the assisted-inject factory call and the rest from the
	 * injector. All of them are passed unchanged to the superclass, in the same order.
	 */
	@Inject
	public DemoRestrictedUserService(@Assisted User user, @Assisted LogServer logServer, ServerRegistry serverRegistry, ServerLifecycle serverLifecycle,
			LicenseManager licenseManager, ConfigManager configManager, VmService vmService, SnapshotService snapshotService,
			TelemetryService telemetryService, TransactionQueryService transactionQueryService, SampleService sampleService,
			TransactionGraphService transactionGraphService, ThresholdViolations thresholdViolations, AlertStore alertStore,
			HeapService heapService, HeapReader heapReader, InboxStore inboxStore, UserManager userManager, XmlBeanStore xmlBeanStore,
			StoreConfig config, ExtensionLoader extensionLoader) {
		super(user, logServer, serverRegistry, serverLifecycle, licenseManager, configManager, vmService, snapshotService, telemetryService,
				transactionQueryService, sampleService, transactionGraphService, thresholdViolations, alertStore, heapService, heapReader,
				inboxStore, userManager, xmlBeanStore, config, extensionLoader);
	}

	@Override
	public ArchiveFile getArchiveFile(ArchiveFileType archiveFileType) throws RemoteException, FileNotFoundException {
		denyOperation();
		// This line is unreachable because denyOperation always throws. It is here only because
		// the method must return a value.
		return null;
	}

	@Override
	public void setCurrentUser(User user) {
		// Throws before any state changes, so the current user stays as it was.
		denyOperation();
	}

	/**
	 * Drops the settings without throwing, so a client that saves view settings gets no error, but
	 * this method stores nothing.
	 */
	@Override
	public void setViewSettings(ViewSettings viewSettings) {
		// ignored
	}

	@Override
	protected void setAccessLevel(AccessLevel accessLevel) throws RemoteException {
		// Runs before the superclass applies the level, which would make the user's level the
		// requested one. It throws when PROFILER is requested, and the level is left unchanged.
		if (accessLevel == AccessLevel.PROFILER) {
			// For any other level, control falls through to the superclass unchanged.
			denyOperation();
		}
		super.setAccessLevel(accessLevel);
	}

	@Override
	protected void resetBean(Class<? extends Bean> beanClass) throws RemoteException {
		// Before the superclass reset, this re-applies PROFILER, which the override above denies
		// with a SecurityException, so the reset is denied before it runs.
		setAccessLevel(AccessLevel.PROFILER);
		super.resetBean(beanClass);
	}

	private void denyOperation() {
		// SecurityException is unchecked, so overrides such as setCurrentUser can throw it without
		// declaring it in their throws clauses.
		throw new SecurityException(RESTRICTED_MESSAGE);
	}
}
