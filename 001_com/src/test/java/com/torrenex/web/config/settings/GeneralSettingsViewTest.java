package com.torrenex.web.config.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.client.ServerLocator;
import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.DefaultTheme;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.user.User;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.server.TorrenexServer;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.WebTestServer;
import com.torrenex.web.application.main.ConfigPanel;
import com.torrenex.web.application.main.MainWindow;
import com.torrenex.web.application.main.UserInfoPopup;
import com.torrenex.web.application.main.ViewType;
import com.torrenex.web.common.selector.grid.AbstractSelector;
import com.torrenex.web.config.account.AccountSettingsView;
import com.torrenex.web.config.admin.global.DisplayForm;
import com.torrenex.web.config.admin.global.ExportImportTab;
import com.torrenex.web.config.admin.global.LdapConfigForm;
import com.torrenex.web.config.admin.user.ChangePasswordHolder;
import com.torrenex.web.config.admin.user.LdapConfigLayout;
import com.torrenex.web.config.admin.user.UserFields;
import com.torrenex.web.config.admin.user.UserSelector;
import com.torrenex.web.config.common.ConfigButtonPanel;
import com.torrenex.web.config.license.LicenseKeyEditor;
import com.torrenex.web.config.license.LicenseSelector;
import com.torrenex.web.upload.UploadDialog;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.data.HasValue;
import com.vaadin.server.AbstractErrorMessage;
import com.vaadin.server.ConnectorResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.List;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The General Settings screens and the account dialog against a started server, in a UI that the
 * servlet's service initialises as for a browser and that is logged in as the administrator.
 */
class GeneralSettingsViewTest {

	@TempDir
	static Path dataDirectory;
	private static TorrenexServer server;
	/** Held here: the current UI is only weakly referenced. */
	private final TorrenexApplication app = new TorrenexApplication();

	@BeforeAll
	static void start() throws Exception {
		server = WebTestServer.start(dataDirectory);
		// the UI reaches the server over RMI, as the web application does
		ServerLocator.setServer((RemoteServer) LocateRegistry.getRegistry("127.0.0.1", Integer.getInteger("torrenex.remoteServerPort")).lookup("server"));
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	@BeforeEach
	void login() throws Exception {
		WebTestServer.open(app, "http://localhost/");
	}

	@AfterEach
	void logout() {
		app.detach();
	}

	/** A new page load: a new UI, logged in as the administrator. */
	private static TorrenexApplication reload() throws Exception {
		TorrenexApplication reloaded = new TorrenexApplication();
		WebTestServer.open(reloaded, "http://localhost/");
		return reloaded;
	}

	private GeneralSettingsView openSettings() {
		app.navigate(ViewType.GENERAL_SETTINGS);
		return (GeneralSettingsView) ((MainWindow) app.getContent()).getContent();
	}

	@SuppressWarnings("unchecked")
	private static <C extends Component> C find(HasComponents parent, String id) {
		for (Component child : parent) {
			if (id.equals(child.getId())) {
				return (C) child;
			}
			C found = child instanceof HasComponents ? find((HasComponents) child, id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <C extends Component> C field(String id) {
		return (C) find(topWindow(), id);
	}

	private Window topWindow() {
		List<Window> windows = List.copyOf(app.getWindows());
		return windows.get(windows.size() - 1);
	}

	private static void ok(Window dialog) {
		((Button) find(dialog, "windowOk")).click();
	}

	private static void apply(GeneralSettingsView view) {
		Button apply = find(view, ConfigPanel.APPLY_BUTTON_ID);
		assertTrue(apply.isVisible());
		apply.click();
	}

	@Test
	void userAddedInTheSelectorIsStoredOnApply() throws Exception {
		GeneralSettingsView view = openSettings();
		AbstractSelector<?, ?> users = find(view, UserSelector.USER_SELECTOR_ID);
		users.addNew();
		((HasValue<String>) field(UserFields.LOGIN_NAME)).setValue("bob");
		((HasValue<String>) field(ChangePasswordHolder.PASSWORD_FIELD)).setValue("bobpass");
		((HasValue<String>) field(ChangePasswordHolder.CONFIRM_PASSWORD_FIELD)).setValue("bobpass");
		ok(topWindow());
		assertTrue(app.getWindows().isEmpty());

		apply(view);
		assertTrue(app.getRemoteService().getUsers().stream().anyMatch(user -> user.getLoginName().equals("bob")));
		assertEquals("bob", server.getServer().login("bob", "bobpass", false).getCurrentUser().getLoginName());
	}

	@Test
	void ldapUrlMustBeLdapOrLdaps() throws Exception {
		GeneralSettingsView view = openSettings();
		LdapConfigLayout users = (LdapConfigLayout) find(view, UserSelector.USER_SELECTOR_ID).getParent();
		((Button) find(users, ConfigButtonPanel.BUTTON_ID)).click();
		Window editor = topWindow();
		HasValue<String> url = field(LdapConfigForm.URL_KEY);

		url.setValue("http://directory.local");
		ok(editor);
		assertTrue(app.getWindows().contains(editor));
		assertEquals("The URL must start with ldap:// or ldaps://", ((AbstractErrorMessage) ((AbstractComponent) url).getComponentError()).getMessage());

		url.setValue("ldaps://127.0.0.1:636");
		ok(editor);
		assertTrue(app.getWindows().isEmpty());
		apply(view);
		assertEquals("ldaps://127.0.0.1:636", app.getRemoteService().getGlobalConfig(false).getLdapConfig().getUrl());
	}

	@Test
	void invalidLicenseKeyIsShownAsInvalid() throws Exception {
		LicenseSelector licenses = find(openSettings(), LicenseSelector.SELECTOR_ID);
		licenses.addNew();
		Window dialog = topWindow();
		HasValue<String> keys = field(LicenseKeyEditor.KEY_TEXT_PROPERTY);

		keys.setValue("not-a-key");
		ok(dialog);
		assertTrue(app.getWindows().contains(dialog));
		assertEquals("The key not-a-key has the wrong format.", ((AbstractErrorMessage) ((AbstractComponent) keys).getComponentError()).getMessage());
		assertTrue(licenses.getBeanList().isEmpty());
	}

	@Test
	void accountChangeNeedsTheOldPassword() throws Exception {
		new AccountSettingsView().open();
		Window dialog = topWindow();
		((HasValue<String>) field(UserFields.FULL_NAME)).setValue("Administrator");
		((HasValue<Boolean>) field(ChangePasswordHolder.CHANGE_PASSWORD_CHECKBOX)).setValue(true);
		HasValue<String> oldPassword = field(ChangePasswordHolder.OLD_PASSWORD_FIELD);
		((HasValue<String>) field(ChangePasswordHolder.PASSWORD_FIELD)).setValue("secret2");
		((HasValue<String>) field(ChangePasswordHolder.CONFIRM_PASSWORD_FIELD)).setValue("secret2");

		oldPassword.setValue("wrong");
		ok(dialog);
		assertTrue(app.getWindows().contains(dialog));
		assertEquals("The old password is incorrect", ((AbstractErrorMessage) ((AbstractComponent) oldPassword).getComponentError()).getMessage());
		assertThrows(FailedLoginException.class, () -> server.getServer().login("admin", "secret2", false));

		oldPassword.setValue("secret");
		ok(dialog);
		assertTrue(app.getWindows().isEmpty());
		User stored = server.getServer().login("admin", "secret2", false).getCurrentUser();
		assertEquals("Administrator", stored.getFullName());
		// back to the password the other tests log in with
		stored.setPasswordHash(PasswordUtil.hash("secret"));
		app.getRemoteService().setCurrentUser(stored);
		PopupView userButton = find(reload(), UserInfoPopup.buttonId);
		assertTrue(userButton.getContent().getMinimizedValueAsHTML().endsWith(" Administrator"));
	}

	@Test
	void displayOptionsAreStoredOnApply() throws Exception {
		// with the window title left empty, as it is by default
		GeneralSettingsView view = openSettings();
		((HasValue<FrequencyUnit>) find(view, DisplayForm.FREQUENCY_UNIT_KEY)).setValue(FrequencyUnit.PER_HOUR);
		((HasValue<DefaultTheme>) find(view, DisplayForm.DEFAULT_THEME_KEY)).setValue(DefaultTheme.DARK);
		apply(view);
		view = openSettings();
		((HasValue<CheckedString>) find(view, DisplayForm.WINDOW_TITLE_KEY)).setValue(new CheckedString(true, "Ops"));
		apply(view);
		// the page title changes with Apply, before any page load
		assertEquals("Ops", app.encodeState().getObject("pageState").getString("title"));

		GlobalConfig stored = reload().getRemoteService().getGlobalConfig(false);
		assertEquals(FrequencyUnit.PER_HOUR, stored.getFrequencyUnit());
		assertEquals(DefaultTheme.DARK, stored.getDefaultTheme());
		assertEquals("Ops", stored.getWindowTitle());
	}

	@Test
	void exportedConfigImportsBack() throws Exception {
		GlobalConfig config = app.getRemoteService().getGlobalConfig(false);
		config.getLdapConfig().setUrl("ldap://exported");
		app.getRemoteService().setGlobalConfig(config);
		Button export = find(openSettings(), ExportImportTab.EXPORT_BUTTON_ID);
		byte[] exported = ((ConnectorResource) ((FileDownloader) export.getExtensions().iterator().next()).getFileDownloadResource()).getStream().getStream()
				.readAllBytes();

		config.getLdapConfig().setUrl("ldap://changed");
		app.getRemoteService().setGlobalConfig(config);
		GeneralSettingsView view = openSettings();
		((Button) find(view, ExportImportTab.IMPORT_BUTTON_ID)).click();
		File file = Files.write(dataDirectory.resolve("export.xml"), exported).toFile();
		UploadWrapper upload = new UploadWrapper();
		upload.setUploadFile(file);
		((UploadDialog) topWindow()).handleUpload(upload);

		apply(view);
		assertEquals("ldap://exported", app.getRemoteService().getGlobalConfig(false).getLdapConfig().getUrl());
		// the imported groups replace the stored ones
		assertEquals(1, app.getRemoteService().getGroupConfigs().stream().filter(GroupConfig::isRoot).count());

		// a later edit applied in the same view is kept, the import is not sent again
		((HasValue<CheckedString>) find(view, DisplayForm.WINDOW_TITLE_KEY)).setValue(new CheckedString(true, "Later"));
		apply(view);
		assertEquals("Later", app.getRemoteService().getGlobalConfig(false).getWindowTitle());
	}
}
