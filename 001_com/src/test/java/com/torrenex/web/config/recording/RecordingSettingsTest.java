package com.torrenex.web.config.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.server.TorrenexServer;
import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.web.config.recording.telemetries.TelemetryConfigNode;
import com.torrenex.web.config.recording.telemetries.TelemetryNode;
import com.torrenex.web.config.recording.telemetries.TelemetrySelector;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.WebTestServer;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.config.recording.classchooser.BrowseMode;
import com.torrenex.web.config.recording.classchooser.ChooserMode;
import com.torrenex.web.config.recording.classchooser.ClassChooserPanel;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;
import com.torrenex.web.config.recording.classchooser.archive.ArchiveSelector;
import com.torrenex.web.common.widgets.ErrorLabel;
import com.torrenex.web.config.recording.actions.ActionChoice;
import com.torrenex.web.config.recording.actions.ActionSelector;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.web.config.recording.thresholds.ThresholdSelector;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.application.main.ConfigPanel;
import com.torrenex.web.config.recording.actions.EmailActionForm;
import com.torrenex.web.config.recording.form.TriggerKind;
import com.torrenex.web.config.recording.form.TriggerSelector;
import com.torrenex.web.config.common.thresholds.ThresholdSelectionDialog;
import com.torrenex.web.config.recording.form.TriggerSettingsPanel;
import com.torrenex.web.application.main.MainWindow;
import com.torrenex.web.application.main.ViewType;
import com.torrenex.web.common.selector.wizard.SelectorWizard;
import com.torrenex.web.common.wizard.BranchingWizard;
import com.vaadin.server.ConnectorResource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.web.config.recording.transactions.TransactionDefSelector;
import com.torrenex.web.config.recording.transactions.TransactionKind;
import com.torrenex.web.config.recording.transactions.editors.WebTransactionForm;
import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.web.config.recording.transactions.editors.ClassFilterForm;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.PolicySubDefForm;
import com.torrenex.web.config.recording.transactions.naming.WebNamingForm;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.config.recording.importexport.ExportAction;
import com.torrenex.web.config.recording.importexport.ImportAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recording settings in a logged-in session of a started server: the browser opens the UI over
 * HTTP, the test then acts in that UI's session as a request would.
 */
class RecordingSettingsTest {

	@TempDir
	static Path dataDirectory;
	private static TorrenexServer server;
	private static TorrenexApplication app;

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startAndLogIn() throws Exception {
		server = WebTestServer.start(dataDirectory);
		// what a browser does with the bootstrap page: ask for the UI
		CookieHandler.setDefault(new CookieManager());
		URL root = new URL("http://127.0.0.1:" + Integer.getInteger("torrenex.webPort") + "/");
		Matcher appId = Pattern.compile("ROOT-\\d+").matcher(new String(root.openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(appId.find());
		HttpURLConnection init = (HttpURLConnection) new URL(root, "?v-r=init").openConnection();
		init.setDoOutput(true);
		try (OutputStream out = init.getOutputStream()) {
			out.write(("v-browserDetails=1&theme=torrenex&v-appId=" + appId.group() + "&v-sh=1080&v-sw=1920&v-cw=1900&v-ch=1000"
					+ "&v-curdate=0&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-vw=1900&v-vh=1000&v-loc=" + root + "&v-wn=" + appId.group() + "-0.1")
					.getBytes(StandardCharsets.UTF_8));
		}
		init.getInputStream().readAllBytes();
		// the UI the servlet made for that request; the application keeps its open UIs to itself
		Field open = TorrenexApplication.class.getDeclaredField("openApplications");
		open.setAccessible(true);
		app = ((Set<TorrenexApplication>) open.get(null)).iterator().next();
		app.accessSynchronously(() -> {
			try {
				app.login("admin", "secret");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	/**
	 * A group named in the wizard's first step, walked through every step with a threshold added and
	 * finished, is saved on the server on Apply; the root group keeps the settings initialSetup had as null.
	 */
	@Test
	void groupCreatedThroughTheWizardIsSaved() {
		app.accessSynchronously(() -> {
			GroupSelector selector = openView();
			selector.addNew();
			SelectorWizard<?> wizard = (SelectorWizard<?>) app.getWindows().iterator().next();
			((TextField) find(wizard, "hierarchyPath")).setValue("web");
			// overriding every category puts all the steps on the way
			for (GroupSelector.OptionalBeanInfo category : GroupSelector.COLUMN_DEFINITIONS) {
				((CheckBox) find(wizard, category.getName())).setValue(true);
			}
			BranchingWizard steps = wizard.getWizard();
			while (steps.getNextButton().isEnabled()) {
				ThresholdSelector thresholds = (ThresholdSelector) find(wizard, ThresholdSelector.class::isInstance);
				if (thresholds != null && thresholds.getAllBeans().isEmpty()) {
					Threshold threshold = new Threshold();
					threshold.setTelemetryIdentifier(new PersistentTelemetryIdentifier("heap", null));
					thresholds.addBean(threshold);
				}
				steps.next();
			}
			steps.finish();
			assertTrue(app.getWindows().isEmpty());
			apply();
			GroupConfig saved = stored("web");
			assertTrue(GroupSelector.COLUMN_DEFINITIONS.stream().allMatch(category -> category.getProvider().apply(saved).isUsed()));
			assertEquals(1, saved.getThresholdSettings().getActiveThresholdCount());
			assertNotNull(stored("").getThresholdSettings());
		});
	}

	/** The export link of a group holds its subtree; importing that file replaces the groups of the same paths. */
	@Test
	void exportedSubtreeImportsBack() {
		app.accessSynchronously(() -> {
			GroupSelector selector = openView();
			GroupConfig db = GroupConfig.createDefault();
			db.setHierarchyPath("db");
			db.getSamplingOptions().setUsed(true);
			selector.addBean(db);
			selector.save();
			selector.reload();
			selector.select(byPath(selector, "db"));
			ResourceDownloader export = (ResourceDownloader) find(selector, ExportAction.ACTION_ID).getExtensions().iterator().next();
			try (InputStream in = ((ConnectorResource) export.getFileDownloadResource()).getStream().getStream()) {
				File file = dataDirectory.resolve("db.xml").toFile();
				Files.write(file.toPath(), in.readAllBytes());
				((Button) find(selector, ImportAction.ACTION_ID)).click();
				upload(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			GroupConfig imported = byPath(selector, "db");
			assertNotSame(db, imported);
			selector.save();
			selector.reload();
			assertEquals(1, selector.getAllBeans().stream().filter(g -> ((GroupConfig) g).getHierarchyPath().equals("db")).count());
			assertTrue(byPath(selector, "db").getSamplingOptions().isUsed());
		});
	}

	/**
	 * A stored group's wizard: a threshold trigger chooses the threshold just added on the thresholds
	 * step, and Finish leaves the group for Apply, which stores both.
	 */
	@Test
	void storedGroupGetsAThresholdAndItsTrigger() {
		app.accessSynchronously(() -> {
			GroupSelector selector = openView();
			GroupConfig group = GroupConfig.createDefault();
			group.setHierarchyPath("watched");
			selector.addBean(group);
			selector.save();
			selector.reload();
			selector.select(byPath(selector, "watched"));
			selector.editSelected();
			SelectorWizard<?> wizard = (SelectorWizard<?>) last();
			BranchingWizard steps = wizard.getWizard();
			while (steps.getNextButton().isEnabled()) {
				ThresholdSelector thresholds = (ThresholdSelector) find(wizard, ThresholdSelector.class::isInstance);
				if (thresholds != null && thresholds.getAllBeans().isEmpty()) {
					Threshold threshold = new Threshold();
					threshold.setTelemetryIdentifier(new PersistentTelemetryIdentifier("vm", null));
					thresholds.addBean(threshold);
				}
				steps.next();
			}
			((Button) find(find(wizard, TriggerSelector.class::isInstance), ToolbarMenuButton.class::isInstance)).click();
			((Button) find(last(), c -> TriggerKind.THRESHOLD.toString().equals(c.getCaption()))).click();
			Window triggerDialog = last();
			((Button) find(triggerDialog, c -> "Choose".equals(c.getCaption()))).click();
			ThresholdSelectionDialog choice = (ThresholdSelectionDialog) last();
			HierarchyTreeGrid thresholds = (HierarchyTreeGrid) find(choice, HierarchyTreeGrid.class::isInstance);
			thresholds.select(thresholds.getAllNodes().iterator().next());
			choice.getButtonBar().getOkButton().click();
			((Button) find(triggerDialog, ButtonBar.OK_ID)).click();
			steps.finish();
			apply();
			GroupConfig saved = stored("watched");
			assertEquals(1, saved.getThresholdSettings().getActiveThresholdCount());
			assertEquals("vm", ((ThresholdTrigger) saved.getTriggerSettings().getTriggers().get(0)).getThresholdIdentifier().getTelemetryIdentifier().getCombinedId());
		});
	}

	/** A threshold trigger whose threshold is gone keeps the group wizard on its triggers step. */
	@Test
	void triggerOnMissingThresholdBlocksTheStep() {
		app.accessSynchronously(() -> {
			ThresholdTrigger trigger = new ThresholdTrigger();
			trigger.setThresholdIdentifier(new ThresholdIdentifier(new PersistentTelemetryIdentifier("heap", null)));
			GroupConfig group = GroupConfig.createDefault();
			group.setHierarchyPath("triggered");
			TriggerSettingsPanel triggers = openTriggersStep(group, trigger);
			BranchingWizard steps = ((SelectorWizard<?>) last()).getWizard();
			steps.finish();
			assertTrue(steps.isActive(triggers) && !app.getWindows().isEmpty());
			assertNotNull(find(triggers.getContent(), c -> c instanceof ErrorLabel && c.isVisible()));
			steps.cancel();
		});
	}

	/** A double click on a trigger's Enabled column switches it off, and the group stores it switched off. */
	@Test
	void triggerSwitchedOffInItsEnabledColumn() {
		app.accessSynchronously(() -> {
			GroupConfig group = GroupConfig.createDefault();
			group.setHierarchyPath("switched");
			TriggerSettingsPanel triggers = openTriggersStep(group, new ConnectionTrigger());
			Grid<Trigger> grid = ((TriggerSelector) find(triggers.getContent(), TriggerSelector.class::isInstance)).getGrid();
			Grid.Column<Trigger, ?> enabled = grid.getColumns().stream().filter(c -> "Enabled".equals(c.getCaption())).findFirst().orElseThrow();
			MouseEventDetails doubleClick = new MouseEventDetails();
			doubleClick.setType(0x00002);
			Trigger shown = grid.getDataCommunicator().fetchItemsWithRange(0, 1).get(0);
			for (Object listener : grid.getListeners(Grid.ItemClick.class)) {
				((ItemClickListener<Trigger>) listener).itemClick(new Grid.ItemClick<>(grid, enabled, shown, doubleClick, 0));
			}
			((SelectorWizard<?>) last()).getWizard().finish();
			assertTrue(app.getWindows().isEmpty());
			assertFalse(group.getTriggerSettings().getTriggers().get(0).isEnabled());
		});
	}

	/** The MBean telemetry editor shows each line of a stored telemetry once, under its telemetry. */
	@Test
	void telemetryEditorShowsEachLineOnce() {
		app.accessSynchronously(() -> {
			GroupConfig config = GroupConfig.createDefault();
			MBeanTelemetryConfig telemetry = new MBeanTelemetryConfig();
			telemetry.setLines(new ArrayList<>(List.of(new MBeanLineConfig("java.lang:type=Memory", "HeapMemoryUsage", "heap"))));
			config.getTelemetrySettings().setMbeanTelemetries(new ArrayList<>(List.of(telemetry)));
			List<TelemetryNode> shown = new TelemetrySelector(config).getBeanList();
			assertEquals(1, ((TelemetryConfigNode) shown.get(0)).getTelemetryConfig().getLines().size());
		});
	}

	/**
	 * A trigger's e-mail action, added from the menu of action types, takes an empty text but not an
	 * empty address; the group stores it on Apply.
	 */
	@Test
	void emailActionNeedsItsAddressButNoText() {
		app.accessSynchronously(() -> {
			GroupConfig group = GroupConfig.createDefault();
			group.setHierarchyPath("mailed");
			TriggerSettingsPanel triggers = openTriggersStep(group, new ConnectionTrigger());
			Window groupWizard = last();
			TriggerSelector triggerSelector = (TriggerSelector) find(triggers.getContent(), TriggerSelector.class::isInstance);
			triggerSelector.select(triggerSelector.getBeanList().get(0));
			triggerSelector.editSelected();
			Window triggerDialog = last();
			((Button) find(find(triggerDialog, ActionSelector.class::isInstance), ToolbarMenuButton.class::isInstance)).click();
			((Button) find(last(), c -> ActionChoice.EMAIL.toString().equals(c.getCaption()))).click();
			Window dialog = last();
			((Button) find(dialog, ButtonBar.OK_ID)).click();
			assertTrue(app.getWindows().contains(dialog));
			((TextField) find(dialog, EmailActionForm.EMAIL_FIELD)).setValue("ops@example.com");
			((Button) find(dialog, ButtonBar.OK_ID)).click();
			assertFalse(app.getWindows().contains(dialog));
			((Button) find(triggerDialog, ButtonBar.OK_ID)).click();
			((SelectorWizard<?>) groupWizard).getWizard().finish();
			assertTrue(app.getWindows().isEmpty());
			apply();
			TriggerAction stored = stored("mailed").getTriggerSettings().getTriggers().get(0).getTriggerActions().get(0);
			assertEquals(ActionChoice.EMAIL, ActionChoice.fromActionType(stored.getActionType()));
		});
	}

	/**
	 * A web definition's filter refuses the name another definition has; its naming step previews the
	 * name that its default elements give a test request path.
	 */
	@Test
	void webNamingPreviewsTheNameOfATestPath() {
		WebTransactionDef taken = (WebTransactionDef) TransactionKind.WEB.createDefaultDef();
		taken.setUrl("/shop/*");
		TransactionDef web = TransactionKind.WEB.createDefaultDef();
		app.accessSynchronously(() -> {
			GroupConfig config = GroupConfig.createDefault();
			config.getTransactionSettings().setTransactionDefs(new ArrayList<>(List.of(taken, web)));
			new TransactionDefSelector(config).onEdit(web);
		});
		Window wizard = app.getWindows().iterator().next();
		app.accessSynchronously(() -> {
			BranchingWizard steps = ((SelectorWizard<?>) wizard).getWizard();
			TextField url = (TextField) find(wizard, WebTransactionForm.URL);
			url.setValue("/shop/*");
			steps.next();
			assertNotNull(find(wizard, WebTransactionForm.URL));
			url.setValue("/store/*");
			steps.next();
			// the default elements: a slash and the first three segments, numeric ones masked
			((TextField) find(wizard, WebNamingForm.TEST_URL_KEY)).setValue("/store/42/cart/x?id=1");
			((Button) find(wizard, c -> c instanceof Button && "Show transaction name".equals(c.getCaption()))).click();
			Notification name = (Notification) app.getExtensions().stream().filter(Notification.class::isInstance).findFirst().orElseThrow();
			assertEquals("\"/store/" + UrlSegmentsElement.ID_PLACEHOLDER + "/cart\"", name.getDescription());
			steps.cancel();
		});
	}

	/**
	 * An EJB definition's filter step shows its class name with the comparison type when it opens, and a
	 * new policy specialization of a web definition opens with its name pattern field.
	 */
	@Test
	void filterStepsShowTheirFieldsWhenOpened() {
		ClassFilterTransactionDef ejb = (ClassFilterTransactionDef) TransactionKind.EJB.createDefaultDef();
		ejb.setClassName("com.shop.*");
		TransactionDef web = TransactionKind.WEB.createDefaultDef();
		app.accessSynchronously(() -> {
			GroupConfig config = GroupConfig.createDefault();
			config.getTransactionSettings().setTransactionDefs(new ArrayList<>(List.of(ejb, web)));
			TransactionDefSelector selector = new TransactionDefSelector(config);
			selector.onEdit(ejb);
			assertEquals("com.shop.*", ((TextField) find(last(), ClassFilterForm.CLASS_NAME_KEY)).getValue());
			assertNotNull(find(last(), DiscardableTransactionForm.COMPARISON_TYPE));
			((SelectorWizard<?>) last()).getWizard().cancel();
			selector.addPolicySpecialization(web);
			assertNotNull(find(last(), PolicySubDefForm.FILTER_PROPERTY));
			((SelectorWizard<?>) last()).getWizard().cancel();
		});
	}

	/** A class of an uploaded JAR appears in the class tree once the archive is scanned and is handed to the chooser's caller. */
	@Test
	void classChosenFromAnUploadedJar() throws Exception {
		String className = BrowseMode.class.getName();
		File jar = dataDirectory.resolve("app.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream in = BrowseMode.class.getResourceAsStream("BrowseMode.class")) {
			out.putNextEntry(new JarEntry(className.replace('.', '/') + ".class"));
			out.write(in.readAllBytes());
		}
		List<HierarchyNode> chosen = new ArrayList<>();
		app.accessSynchronously(() -> {
			Button choose = (Button) new ClassChooserSupport(ChooserMode.ALL_CLASSES, null, chosen::addAll)
					.createChooseButton(EnumSet.of(BrowseMode.BROWSE_ARCHIVES), "Choose");
			choose.click();
			((Button) find(last(), Button.class::isInstance)).click();
			((ArchiveSelector) find(last(), ArchiveSelector.class::isInstance)).addNew();
			upload(jar);
		});
		HierarchyNode[] node = new HierarchyNode[1];
		for (int i = 0; i < 50 && node[0] == null; i++) {
			Thread.sleep(100);
			app.accessSynchronously(() -> ((HierarchyTreeGrid) find(last(), HierarchyTreeGrid.class::isInstance)).getAllNodes().stream()
					.filter(n -> className.equals(n.getMemento())).findFirst().ifPresent(n -> node[0] = n));
		}
		app.accessSynchronously(() -> {
			ClassChooserPanel panel = (ClassChooserPanel) last();
			((HierarchyTreeGrid) find(panel, HierarchyTreeGrid.class::isInstance)).select(node[0]);
			panel.getButtonBar().getOkButton().click();
		});
		assertEquals(className, chosen.get(0).getMemento());
	}

	/** Applies the recording settings view's changes. */
	private static void apply() {
		Button apply = (Button) find(app.getContent(), ConfigPanel.APPLY_BUTTON_ID);
		assertTrue(apply.isVisible());
		apply.click();
	}

	/** The group of the path as the server holds it, read in a new session. */
	private static GroupConfig stored(String path) {
		try {
			return server.getServer().login("admin", "secret", false).getGroupConfigs().stream().filter(g -> g.getHierarchyPath().equals(path)).findFirst()
					.orElseThrow();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the group wizard of a new group with the trigger and goes to its triggers step. */
	private static TriggerSettingsPanel openTriggersStep(GroupConfig group, Trigger trigger) {
		GroupSelector selector = openView();
		group.getTriggerSettings().setTriggers(new ArrayList<>(List.of(trigger)));
		selector.addBean(group);
		selector.select(group);
		selector.editSelected();
		BranchingWizard steps = ((SelectorWizard<?>) last()).getWizard();
		TriggerSettingsPanel triggers = (TriggerSettingsPanel) steps.getSteps().stream().filter(TriggerSettingsPanel.class::isInstance).findFirst().orElseThrow();
		while (!steps.isActive(triggers)) {
			steps.next();
		}
		return triggers;
	}

	/** Sends a file through the upload field of the top window as the browser's upload request would. */
	private static void upload(File file) {
		Upload upload = (Upload) find(last(), Upload.class::isInstance);
		try (OutputStream out = upload.getReceiver().receiveUpload(file.getName(), null)) {
			out.write(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Object listener : upload.getListeners(Upload.SucceededEvent.class)) {
			((Upload.SucceededListener) listener).uploadSucceeded(new Upload.SucceededEvent(upload, file.getName(), null, file.length()));
		}
	}

	private static Window last() {
		List<Window> windows = new ArrayList<>(app.getWindows());
		return windows.get(windows.size() - 1);
	}

	private static GroupConfig byPath(GroupSelector selector, String path) {
		return (GroupConfig) selector.getAllBeans().stream().filter(g -> ((GroupConfig) g).getHierarchyPath().equals(path)).findFirst().orElseThrow();
	}

	/** The recording settings view as the main window's menu opens it. */
	private static GroupSelector openView() {
		MainWindow main = (MainWindow) app.getContent();
		main.showView(ViewType.RECORDING);
		return (GroupSelector) find(main, c -> c instanceof GroupSelector);
	}

	private static Component find(Component parent, String id) {
		return find(parent, c -> id.equals(c.getId()));
	}

	private static Component find(Component parent, Predicate<Component> match) {
		if (match.test(parent)) {
			return parent;
		}
		if (parent instanceof HasComponents) {
			for (Component child : (HasComponents) parent) {
				Component found = find(child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
