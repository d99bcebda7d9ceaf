/*
 * Shows group configurations as a tree grid where users view, edit, import and export them, with
 * rights set by whether the current user is an admin. loadItems fetches every config from the
 * remote service and also resolves the user's group names to identifiers, which isSelectable uses
 * to limit what non-admins can select. Editing runs through a wizard whose steps come from
 * addSelectorItems, and clicking a settings column picks that column's property as the wizard's
 * starting point. Each selection change rebuilds an ExportDownloader on the export button, which
 * serializes the selected group and everything it contains through exportXml. Uploaded files go to
 * handleUpload, where each imported group replaces any existing group with the same path and type.
 */
package com.torrenex.web.config.recording;

import com.welneria.framework.events.ModifiedListener;
import com.welneria.framework.events.NameFormatter;
import com.welneria.framework.io.FileUtils;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.base.HierarchicalBean;
import com.torrenex.agent.config.base.OptionalXmlBean;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.external.ExternalConfig;
import com.torrenex.data.config.external.RecordingConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.HierarchyPaths;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.download.DownloadStreamResource;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.common.download.TempFileResource;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.actions.SamplingExtension;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.wizard.MappedWizardStep;
import com.torrenex.web.common.selector.wizard.SelectorWizard;
import com.torrenex.web.common.selector.wizard.SelectorWizardStep;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.selector.treegrid.AbstractHierarchicalTreeSelector;
import com.torrenex.web.common.selector.treegrid.SelectableTreeGrid;
import com.torrenex.web.common.toolbarkit.ToolbarButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.common.wizard.BranchingWizard;
import com.torrenex.web.common.wizard.ExtendedWizardStep;
import com.torrenex.web.config.common.format.GroupTypeFormatter;
import com.torrenex.web.config.recording.importexport.ExportAction;
import com.torrenex.web.config.recording.importexport.ImportAction;
import com.torrenex.web.config.recording.filters.SamplingForm;
import com.torrenex.web.config.recording.form.TriggerSettingsPanel;
import com.torrenex.web.config.recording.http.RecordingForm;
import com.torrenex.web.config.recording.telemetries.TelemetriesTab;
import com.torrenex.web.config.recording.thresholds.ThresholdsTab;
import com.torrenex.web.config.recording.transactions.TransactionsItem;
import com.torrenex.web.upload.UploadHandler;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.data.ValueProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ConnectorResource;
import com.vaadin.server.Page;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GroupSelector extends AbstractHierarchicalTreeSelector implements UploadHandler {
	
	public static final String SELECTOR_NAME = "groupSelector";
	/**
	 * Caption of the root row, returned by rootCaption, and also inserted into the explanatory
	 * text in decorateTop.
	 */
	public static final String ALL_JVMS_LABEL = "All JVMs";
	
	/**
	 * Adds the steps in a fixed order: settings, transactions, sampling, options, telemetries,
	 * thresholds, triggers. One GroupSettingsForm instance is handed to the first five steps, and
	 * only that form receives the editable flag.
	 */
	public static void addSelectorItems(List<WizardStep2<GroupConfig>> steps, boolean editable) {
		final GroupSettingsForm settingsForm = new GroupSettingsForm(editable);
		steps.add(new SelectorWizardStep(settingsForm, "Group Settings"));
		steps.add(new TransactionsItem(settingsForm));
		// MappedWizardStep pairs the form with a getter, so the sampling form works on the group's
		// sampling options rather than on the whole GroupConfig.
		steps.add(new MappedWizardStep<>(new SelectorWizardStep<>(new SamplingForm(settingsForm), "Method Sampling"), 
				GroupConfig::getSamplingOptions));
		steps.add(new MappedWizardStep<>(new SelectorWizardStep<>(new RecordingForm(settingsForm), "Options"), 
				GroupConfig::getRecordingOptions));
		steps.add(new TelemetriesTab(settingsForm));
		
		// Kept in a local because the trigger panel below must receive this same thresholds tab
		// instance.
		final ThresholdsTab thresholdsTab = new ThresholdsTab();
		steps.add(thresholdsTab);
		
		steps.add(new TriggerSettingsPanel(thresholdsTab));
	}
	
	/**
	 * Each entry becomes one icon column in configureColumns. Its name is the property that
	 * onColumnClick passes to setInitialProperty. Only the sampling entry has a short caption that
	 * differs from its full caption.
	 */
	public static final List<OptionalBeanInfo> COLUMN_DEFINITIONS = Arrays.asList(
			new OptionalBeanInfo(GroupConfig::getTransactionSettings, "transactionSettings", "Transactions"), 
			new OptionalBeanInfo(GroupConfig::getSamplingOptions, "samplingOptions", "Method Sampling", "Sampling"), 
			new OptionalBeanInfo(GroupConfig::getRecordingOptions, "recordingOptions", "Options"),
			new OptionalBeanInfo(GroupConfig::getTelemetrySettings, "telemetrySettings", "Telemetries")
	);

	public static final int PREFERRED_HEIGHT = 900;
	
	/**
	 * Set once in the constructor from the user's access level. It controls add, edit, delete and
	 * selectability, the wizard's editable flag and the wording in decorateTop.
	 */
	private boolean admin;
	/**
	 * Identifiers of the groups whose paths match the user's group names. Rebuilt on every
	 * loadItems and null before the first load.
	 */
	private List<VmIdentifier> groupIds;
	private ExportAction recordingExtension;
	/**
	 * Export toolbar button; the current ExportDownloader is attached to it as an extension.
	 */
	private ToolbarButton recordingHost;
	/**
	 * Downloader now attached to recordingHost, or null while nothing is selected.
	 */
	private ExportDownloader exportDownloader;
	private SamplingExtension samplingExtension;
	private ImportAction groupExtension;
	private Grid.Column<GroupConfig, String> nameColumn;
	/**
	 * Lets onColumnClick map a clicked optional-setting column back to its definition and property
	 * name.
	 */
	private Map<Grid.Column<GroupConfig, ?>, OptionalBeanInfo> columnBeans = new HashMap<>();
	private Grid.Column<GroupConfig, Integer> thresholdsColumn;
	private Grid.Column<GroupConfig, Integer> triggersColumn;
	
	public GroupSelector(ModifiedListener listener) {
		super();
		addChangeListener(listener);
		// Computed before initSelector, so any admin-based override that runs during
		// initialization reads the user's real level.
		admin = TorrenexApplication.getInstance().getUser().getAccessLevel() == AccessLevel.ADMIN;
		initSelector();
	}

	@Override
	@NotNull
	protected DropMode getDropMode() {
		return DropMode.ON_TOP;
	}

	@Override
	protected boolean isEditSupported() {
		return admin;
	}

	@Override
	protected boolean isDeleteSupported() {
		return admin;
	}

	@Override
	protected Grid.Column<GroupConfig, ?> getSortColumn() {
		return nameColumn;
	}

	@Override
	protected AbstractEditForm<GroupConfig> createRootForm() {
		return null;
	}

	protected GroupConfig newGroup() {
		return GroupConfig.createDefault();
	}
	
	/**
	 * Default group whose identifier is the given address typed as GROUP; createFromPath uses it.
	 */
	protected GroupConfig createGroupFor(String address) {
		return GroupConfig.createDefault(new VmIdentifier(address, VmType.GROUP));
	}
	
	@Override
	public String getSelectorId() {
		return SELECTOR_NAME;
	}

	@Override
	protected Collection<? extends GroupConfig> loadItems() throws RemoteException {
		Collection<GroupConfig> result = TorrenexApplication.getInstance().getRemoteService().getGroupConfigs();
		List<String> names = TorrenexApplication.getInstance().getUser().getGroupNames();
		groupIds = new ArrayList<>();
		for (String name : names) {
			GroupConfig config = HierarchyPaths.findByPath(name, result);
			if (config != null) {
				groupIds.add(config.getGroupIdentifier());
			}
		}
		return result;
	}

	@Override
	protected void saveItems(List list) throws RemoteException {
		// Sends the selector's change set; the list argument is not used.
		TorrenexApplication.getInstance().getRemoteService().saveGroupConfigs(getChangeSet());
	}
	
	@Override
	public Class<GroupConfig> getItemClass() {
		return GroupConfig.class;
	}

	@Override
	public String getItemName(boolean plural) {
		return plural ? "group configurations" : "group configuration";
	}
	
	/**
	 * Column order is the name column (expand ratio 1, also the hierarchy and sort column), then
	 * one 90px icon column per COLUMN_DEFINITIONS entry, then the threshold and trigger counts at
	 * 100px each.
	 */
	protected void configureColumns(SelectableTreeGrid<GroupConfig> grid) {
		nameColumn = grid.addColumn(this::getHierarchyPathHtml, new HtmlRenderer())
				.setCaption("Group")
				.setExpandRatio(1);
		grid.setHierarchyColumn(nameColumn);
		for (final OptionalBeanInfo name : COLUMN_DEFINITIONS) {
			final Grid.Column<GroupConfig, String> column = grid.addColumn(config -> renderOptionCell(config, name), new HtmlRenderer())
					.setCaption(name.getCaption())
					.setWidth(90)
					.setStyleGenerator(config -> "active-icon-only");
			columnBeans.put(column, name);
			grid.getDefaultHeaderRow().getCell(column).setStyleName("align-centered");
		}
		thresholdsColumn = grid.addColumn(config -> config.getThresholdSettings().getActiveThresholdCount())
			.setCaption("Thresholds").setWidth(100);
		triggersColumn = grid.addColumn(config -> config.getTriggerSettings().getActiveTriggerCount())
			.setCaption("Triggers").setWidth(100);
		// Calls the base configureGrid directly, because this class overrides configureGrid to
		// call configureColumns and calling it again would recurse.
		super.configureGrid(grid);
	}
	
	/**
	 * Puts the group-type markup first and the display name text after it.
	 */
	private String getHierarchyPathHtml(GroupConfig config) {
		StringBuilder sb = new StringBuilder();
		GroupTypeFormatter.appendGroupType(sb, config.getGroupType());
		NameFormatter.appendText(sb, displayName((HierarchicalBean) config));
		return sb.toString();
	}
	
	private String renderOptionCell(GroupConfig config, OptionalBeanInfo data) {
		// The root row (empty path) always shows the check icon. Other rows show it only when
		// their optional bean reports isUsed, so a child group with unused sampling options gets
		// an empty cell.
		if (!config.getHierarchyPath().equals("") && !data.getProvider().apply(config).isUsed()) {
			return "";
		}
		return IconHtml.toHtml(VaadinIcons.CHECK, IconStyle.CENTERED);
	}

	/**
	 * Runs the base validity check first, then refuses any pool as a target and shows a
	 * notification.
	 */
	protected boolean canDrop(GroupConfig source, GroupConfig target) {
		if (!super.isValidMove(source, target)) return false;
		if (target.getGroupType() == VmType.POOL) {
			Notification.show("Cannot move a " + getItemName(false) + " into a " + VmType.POOL);
			return false;
		}
		return true;
	}

	@Override
	protected void createActions() {
		super.createActions();
		// The assignments keep references to the registered actions for the toolbar and for
		// enabling in updateActionStates.
		registerAction(recordingExtension = new ExportAction());
		registerAction(samplingExtension = new SamplingExtension());
		registerAction(groupExtension = new ImportAction(this));
	}

	@Override
	protected void addToolbarActions(ToolbarPanel panel) {
		super.addToolbarActions(panel);
		panel.finish();
		recordingHost = panel.addToolbarButton(recordingExtension);
		// The sampling button appears only in integration-test mode, but updateExtension sets its
		// download link either way.
		if (TorrenexApplication.getInstance().isIntegrationTest()) {
			panel.addToolbarButton(samplingExtension);
		}
		panel.addToolbarButton(groupExtension);
	}
	
	/**
	 * The old downloader is removed before a new one is attached, so the export button carries at
	 * most one downloader. The new downloader's resolved URL is also given to samplingExtension as
	 * its download link.
	 */
	private void updateExtension() {
		if (exportDownloader != null) {
			recordingHost.removeExtension(exportDownloader);
		}
		if (getSelectedGroup() != null) {
			exportDownloader = new ExportDownloader();
			exportDownloader.extend(recordingHost);
			samplingExtension.setDownloadLink(getApplicationContext().resolveDownloadUrl(exportDownloader));
		} else {
			exportDownloader = null;
		}
	}
	
	/**
	 * Collects every bean that HierarchyPaths.containsGroup places under the selected group's
	 * identifier, sorts them by hierarchy and writes them to memory as a RecordingConfig.
	 * IOException is rethrown unchecked. The download resource calls this, so the content reflects
	 * the selection at that time.
	 */
	private byte[] exportXml() {
		List<GroupConfig> exportGroups = new ArrayList<>();
		GroupConfig group = getSelectedGroup();
		assert group != null;
		List<VmIdentifier> path = Collections.singletonList(group.getGroupIdentifier());
		for (GroupConfig candidate : (Collection<GroupConfig>) getAllBeans()) {
			if (HierarchyPaths.containsGroup(candidate, path)) {
				exportGroups.add(candidate);
			}
		}
		HierarchyPaths.sortByHierarchy(exportGroups);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			RecordingConfig config = new RecordingConfig();
			config.setGroupConfigs(exportGroups);
			config.export(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
	
	/**
	 * Returns the first element of the selected set, or null when the set is empty. With several
	 * selected, the set's iteration order decides which group comes back.
	 */
	private GroupConfig getSelectedGroup() {
		final Set<GroupConfig> selected = getSelected();
		return selected.size() > 0 ? selected.iterator().next() : null;
	}
	
	@Override
	protected void updateActionStates() {
		super.updateActionStates();
		// Export and sampling are enabled only when exactly one group is selected. updateExtension
		// still runs on every call.
		boolean oneSelected = getSelected().size() == 1;
		recordingExtension.setEnabled(oneSelected);
		samplingExtension.setEnabled(oneSelected);
		updateExtension();
	}

	protected boolean isSelectable(GroupConfig group) {
		// Admins can select any group. Other users can select only groups that
		// HierarchyPaths.containsGroup matches against groupIds.
		return admin || HierarchyPaths.containsGroup(group, groupIds);
	}
	
	protected boolean isGroup(GroupConfig group) {
		return group.getGroupType() == VmType.GROUP;
	}

	@Override
	protected String rootCaption() {
		return ALL_JVMS_LABEL;
	}

	@Override
	public void reload() {
		// After reloading, all rows are expanded and sorted ascending by the name column.
		super.reload();
		((SelectableTreeGrid<GroupConfig>) getSelectorComponent()).expandAll();
		((SelectableTreeGrid<GroupConfig>) getSelectorComponent()).sort(getSortColumn(), SortDirection.ASCENDING);
	}

	@Override
	protected List<WizardStep2<GroupConfig>> getExtraSteps() {
		List<WizardStep2<GroupConfig>> list = new ArrayList<>();
		// The admin flag becomes the editable flag passed to the settings form.
		addSelectorItems(list, admin);
		return list;
	}

	@Override
	protected void onDialogOpen(SelectorWizard selector) {
		super.onDialogOpen(selector);
		BranchingWizard w = selector.getWizard();
		// When editing with no requested start step, the wizard moves forward once, but only if
		// some non-skipped step follows a non-skipped branch step.
		if (selector.getSelectorModel().getAction() == Selector.SelectorAction.EDIT && selector.getStartStep() == null && hasStepAfterBranch(w)) {
			w.next();
		}
	}

	protected int getPreferredHeight() {
		return PREFERRED_HEIGHT;
	}

	/**
	 * Walks the original steps in order and returns true at the first non-skipped step after a
	 * non-skipped branch. For example, [branch, skipped, normal] gives true at the third step,
	 * while [branch, branch] or [branch, skipped] gives false.
	 */
	private boolean hasStepAfterBranch(BranchingWizard w) {
		boolean branchPassed = false;
		for (ExtendedWizardStep s : w.getOriginalSteps()) {
			if (!s.isSkipped() && s.isBranch()) {
				branchPassed = true;
			} else if (branchPassed && !s.isSkipped()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isSortingDisabled() {
		return true;
	}

	protected boolean isChildGroup(GroupConfig group) {
		return !group.isRoot();
	}

	protected VmType getDefaultType() {
		return VmType.GROUP;
	}

	protected VmType getGroupType(GroupConfig bean) {
		return bean.getGroupType();
	}
	
	@Override
	protected boolean isAddSupported() {
		return admin;
	}

	@Override
	protected String getWizardWidth() {
		// In screenshot mode the width is fixed at 97. Otherwise a width below 900 gives 100,
		// below 1200 gives 90 and anything larger gives 70, so a 1000px window gets 90.
		int w = Page.getCurrent().getBrowserWindowWidth();
		int percent = 0;
		boolean isScreenShot = TorrenexApplication.getInstance().isSmallScreenShot();
		if (isScreenShot) percent = 97;
		else percent = w < 900 ? 100 : w < 1200 ? 90 : 70;
		return UiUtils.getResponsiveWidth(percent);
	}

	@Override
	protected String getWizardHeight() {
		return UiUtils.getMinPixels(70, 450);
	}

	@Override
	protected void decorateTop(VerticalLayout layout) {
		super.decorateTop(layout);
		layout.addComponent(new WideLabel("Group configurations inherit recording settings from their parent group unless "
				+ "settings are overridden. Triggers and thresholds operate on all recursively contained VMs and are not overridden.", 
				ContentMode.HTML));
		StringBuilder sb = new StringBuilder();
		sb.append("The <i>").append(ALL_JVMS_LABEL).append("</i> group is for JVMs at the top-level. "
				+ "New groups can be added here ");
		// Non-admins are told that only an admin can add groups here.
		if (!admin) {
			sb.append("by an admin user ");
		}
		sb.append("or are automatically added when a JVM connects with a specified group.");
		layout.addComponent(new WideLabel(sb.toString(), ContentMode.HTML));
	}
	
	/**
	 * One optional-setting column: a getter for its sub-bean, the property name used to start the
	 * wizard, and its captions. The constructors are private, so only this class creates
	 * instances.
	 */
	public static class OptionalBeanInfo {
		private final ValueProvider<GroupConfig, OptionalXmlBean> provider;
		private String name;
		private final String shortCaption;
		private final String caption;
		
		/**
		 * Uses the caption as the short caption too.
		 */
		private OptionalBeanInfo(ValueProvider<GroupConfig, OptionalXmlBean> provider, String name, String caption) {
			this(provider, name, caption, caption);
		}
		
		private OptionalBeanInfo(ValueProvider<GroupConfig, OptionalXmlBean> provider, String name, String shortCaption, String caption) {
			super();
			this.provider = provider;
			this.name = name;
			this.shortCaption = shortCaption;
			this.caption = caption;
		}

		public ValueProvider<GroupConfig, OptionalXmlBean> getProvider() {
			return provider;
		}

		public String getName() {
			return name;
		}
		
		public String getShortCaption() {
			return shortCaption;
		}

		public String getCaption() {
			return caption;
		}
	}
	
	@Override
	protected void onColumnClick(Grid.Column column) {
		OptionalBeanInfo info = columnBeans.get(column);
		if (info != null) {
			setInitialProperty(info.getName());
		} else if (column == thresholdsColumn){
			setInitialProperty("thresholdSettings");
		} else if (column == triggersColumn) {
			setInitialProperty("triggerSettings");
		}
		onEdit((Bean) getSelected().iterator().next());
	}
	
	@Override
	public void handleUpload(UploadWrapper event) {
		try {
			final File temp = event.getUploadFile();
			final List<GroupConfig> beans = readConfigGroups(temp);
			temp.delete();
			HierarchyPaths.sortByHierarchy(beans);
			setBulkUpdate(true);
			for (GroupConfig bean : beans) {
				// clear the id so that the imported bean is added as a new bean
				bean.setId(null);
				GroupConfig old = null;
				// Removing a bean that has the same path and type makes the import replace a group
				// rather than duplicate it.
				if ((old = (GroupConfig) findBean(bean.getHierarchyPath(), bean.getGroupType())) != null) {
					removeItem((Bean) old);
				}
				addBean((Bean) bean);
			}
			setBulkUpdate(false);
		} catch (Exception ex) {
			Notification.show("An error occurred: ", ex.getMessage(), Notification.Type.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Accepts a recording config, or a server init config from which its recording config is
	 * taken. Any other result, including null, raises an IOException that handleUpload reports.
	 * The copy lets callers sort without touching the parsed config's list.
	 */
	private List<GroupConfig> readConfigGroups(File tempFile) throws IOException {
		final ExternalConfig config = TorrenexApplication.getInstance().getRemoteService().parseExternalConfig(FileUtils.readBytes(tempFile));
		if (config instanceof RecordingConfig) {
			return new ArrayList<>(((RecordingConfig) config).getGroupConfigs());
		} else if (config instanceof ServerInitConfig) {
			return new ArrayList<>(((ServerInitConfig) config).getRecordingConfig().getGroupConfigs());
		} else {
			throw new IOException("unexpected config class: " + (config != null ? config.getClass().getName() : "null"));
		}
	}

	@Override
	protected HierarchicalBean createRootBean() {
		return newGroup();
	}

	@Override
	protected Object keyOf(HierarchicalBean bean) {
		return getGroupType((GroupConfig) bean);
	}

	@Override
	protected Object getKey() {
		return getDefaultType();
	}

	@Override
	protected HierarchicalBean createFromPath(String address) {
		return createGroupFor(address);
	}

	@Override
	protected boolean isValidMove(Bean source, Bean target) {
		return canDrop((GroupConfig) source, (GroupConfig) target);
	}

	@Override
	protected boolean canAcceptChildren(Bean bean) {
		// Only GROUP-type beans accept children, so pools and other types cannot be drop parents.
		return isGroup((GroupConfig) bean);
	}

	@Override
	protected boolean isSelectableBean(Bean bean) {
		return isSelectable((GroupConfig) bean);
	}

	@Override
	protected boolean isDeletable(Bean bean) {
		return isChildGroup((GroupConfig) bean);
	}

	@Override
	protected void configureGrid(SelectableTreeGrid component) {
		@SuppressWarnings("unchecked")
		SelectableTreeGrid<GroupConfig> grid = (SelectableTreeGrid<GroupConfig>) component;
		configureColumns(grid);
	}
	
	/**
	 * Download extension for the export button. Its resource builds the XML only when
	 * createDelegate runs.
	 */
	private class ExportDownloader extends ResourceDownloader {

		public ExportDownloader() {
			super(new TempFileResource() {
				@Override
				protected ConnectorResource createDelegate() {
					return new DownloadStreamResource(exportXml(), getFilename());
				}
				// The root gets a fixed base name and any other group the last segment of its
				// path, so a group whose path ends in "web" downloads as "web.xml".
				public String getFilename() {
					GroupConfig group = getSelectedGroup();
					assert group != null;
					String part = group.isRoot() ? "torrenex_recording_config" 
							: HierarchyPaths.lastSegment(group.getHierarchyPath());
					return part + ".xml";
				}
			});
		}

	}
}
