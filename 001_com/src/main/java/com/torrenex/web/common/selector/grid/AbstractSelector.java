package com.torrenex.web.common.selector.grid;

import com.welneria.framework.events.ModifiedListener;
import com.welneria.framework.events.ModifiedSupport;
import com.welneria.framework.events.StringUtil;
import com.google.common.collect.Sets;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.base.BeanChangeListener;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.DeepCopy;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.CustomGridContextMenu;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.selector.SelectionComponent;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.actions.AddAction;
import com.torrenex.web.common.selector.actions.DeleteAction;
import com.torrenex.web.common.selector.actions.EditAction;
import com.torrenex.web.common.selector.actions.ExportAction;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.DialogAction;
import com.torrenex.web.common.selector.edit.BeanForm;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.wizard.BeanWizardStep;
import com.torrenex.web.common.selector.wizard.SelectorWizard;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.vaadin.server.Extension;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.components.grid.GridDragSource;
import com.vaadin.ui.components.grid.GridDropEvent;
import com.vaadin.ui.components.grid.GridDropTarget;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel that lists beans in a selector component with a toolbar of add, edit, delete and duplicate
 * actions. It tracks added and removed beans so that getChangeSet can report them.
 */
public abstract class AbstractSelector<T extends Bean, M extends SelectorModel> extends Panel
		implements
			Selector<T> {

	private Component content;
	private SelectionComponent<T> selectorComponent;

	private AddAction addAction;
	private EditAction editAction;
	private DeleteAction deleteAction;

	private ExportAction duplicateAction;

	/**
	 * Identity sets track beans by reference, so two equal beans count separately. Beans are
	 * marked new in openEditor and addBean, and unmarked on dismiss or removal.
	 */
	private Set<T> newBeans = Sets.newIdentityHashSet();
	/**
	 * Holds removed beans that already had an id, meaning they exist on the persisted side.
	 * They feed the deletion list of the change set.
	 */
	private Set<T> removedBeans = Sets.newIdentityHashSet();

	private ModifiedSupport eventSupport = new ModifiedSupport();

	private String startStep;

	private boolean bulkUpdate;

	/**
	 * Unlike the identity sets, this map keys on equals and hashCode of the bean.
	 */
	private Map<T, BeanChangeListener> beanListeners = new HashMap<>();

	protected AbstractSelector() {
		addStyleName("no-scroll");
	}

	public abstract String getSelectorId();

	protected abstract T getSelectedItem(M model);

	@Nullable
	protected abstract EditFormBase<T> createEditForm(M model);

	protected abstract Collection<? extends T> loadItems() throws RemoteException;

	protected abstract void saveItems(List<T> changeSet) throws RemoteException;

	/**
	 * Create this panel's selector component, a component that is also a
	 * {@link SelectionComponent} of the beans.
	 * 
	 * @return the component
	 */
	protected abstract Component createContent();

	/**
	 * Returns the model for editing the specified bean.
	 * 
	 * @param t the bean to edit
	 * @return the model to be edited in the dialog
	 */
	protected abstract M toSelectorKey(T t);

	public EditAction getEditAction() {
		return editAction;
	}

	public DeleteAction getDeleteAction() {
		return deleteAction;
	}

	@Override
	public void addExtension(Extension extension) {
		super.addExtension(extension);
	}

	/**
	 * A null result means no wizard, so openEditorDialog falls back to createEditForm.
	 */
	protected List<WizardStep2<T>> getWizardSteps(M model) {
		return null;
	}

	protected SelectorHelp createHelp(M model) {
		SelectorHelp help = new SelectorHelp(SelectorAction.CREATE, "Create " + createTitle(model),
				"Please enter the details of the new " + getItemName(false) + ".", getDescriptor(model));
		return help;
	}

	protected SelectorHelp createItemHelp(M model) {
		SelectorHelp help = new SelectorHelp(SelectorAction.EDIT, "Edit " + createTitle(model),
				"Please modify the details of the existing " + getItemName(false) + ".", getDescriptor(model));
		return help;
	}

	/**
	 * A null model, as passed by addNew, falls back to the singular type name.
	 */
	protected String createTitle(M model) {
		return StringUtil.capitalize(model == null ? getItemName(false) : model.toString());
	}

	protected String getDescriptor(M model) {
		return model == null ? null : model.getTitle();
	}

	/**
	 * Order matters here. Actions must exist before reload, because reload calls
	 * updateActionStates. The component must exist before reload, because getDataContainer reads
	 * it.
	 */
	protected void initSelector() {
		setId(getSelectorId());
		createActions();
		addStyleName("light");
		setSizeFull();

		HorizontalLayout hLayout = new HorizontalLayout();
		hLayout.setSpacing(false);
		hLayout.setSizeFull();

		setSelectorComponent(createContent());
		if (!isLazy()) {
			reload();
		}
		decorateComponent(content);
		setupComponent(content);
		Grid.Column<T, ?> sortColumn = getSortColumn();
		if (sortColumn != null) {
			getGrid().sort(sortColumn);
		}

		hLayout.addComponent(content);
		hLayout.setExpandRatio(content, 1.0f);
		if (hasToolbar()) {
			ToolbarPanel toolbar = createToolbar();
			float height = content.getHeight();
			Unit units = content.getHeightUnits();
			// A height of -1 marks an undefined size, so the toolbar copies only a fixed,
			// non-percentage height.
			if (units != Unit.PERCENTAGE && height > -1.0f) {
				toolbar.setHeight(height, units);
			}
			hLayout.addComponent(toolbar);
		}
		updateActionStates();

		VerticalLayout vLayout = new VerticalLayout();
		vLayout.setSizeFull();
		decorateTop(vLayout);

		Component component = wrapComponent(hLayout);
		vLayout.addComponent(component);
		vLayout.setExpandRatio(component, 1.0f);
		setContent(vLayout);
		decorateBottom(vLayout);
	}

	protected Component wrapComponent(Component selectorComponent) {
		return selectorComponent;
	}

	public SelectionComponent<T> getSelectorComponent() {
		return selectorComponent;
	}

	/**
	 * Makes the component the selector component. The grid selectors call this as soon as their
	 * grid exists, so that its container can be used while the grid is configured.
	 */
	@SuppressWarnings("unchecked")
	protected void setSelectorComponent(Component component) {
		content = component;
		selectorComponent = (SelectionComponent<T>) component;
	}

	protected void decorateTop(VerticalLayout vLayout) {
	}

	protected void decorateBottom(VerticalLayout vLayout) {
	}

	/**
	 * Clears selection and new/removed tracking, then refills the container. On RemoteException
	 * the container stays empty and a connection error is shown.
	 */
	public void reload() {
		clearSelection();
		resetState();
		DataContainer<T> container = getDataContainer();
		container.clear();

		try {
			Collection<? extends T> inventories = loadItems();
			// Copies the loaded beans into this class's loader so they are usable here.
			if (usesContextClassLoader()) {
				// make beans visible for this classloader
				inventories = DeepCopy.deepCopy(inventories, getClass().getClassLoader());
			}
			for (T inventory : inventories) {
				// Loaded beans start unmodified, so getChangeSet reports only later edits.
				inventory.resetModified();
				container.addItem(inventory);
			}
			onLoaded(inventories);
			refreshAll();
			updateActionStates();
		}
		catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	protected boolean usesContextClassLoader() {
		return true;
	}

	/**
	 * Called when the beans have been loaded.
	 * 
	 * @param beans the beans loaded
	 */
	protected void onLoaded(Collection<? extends T> beans) {
	}

	/**
	 * Modified flags and tracking are cleared whether or not saveItems succeeded.
	 */
	public void save() {
		List<T> beans = getBeanList();
		try {
			saveItems(beans);
		}
		catch (SecurityException e) {
			UiUtils.showNotificationLater("Changes could not be saved", e.getMessage());
		}
		catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
		for (T t : beans) {
			t.resetModified();
		}
		resetState();
	}

	protected boolean isSaveImmediately() {
		return false;
	}

	private void resetState() {
		eventSupport.reset();
		newBeans.clear();
		removedBeans.clear();
	}

	/**
	 * Delete is offered when every selected bean is deletable, which includes an empty selection.
	 * Edit is offered only for exactly one selected bean.
	 */
	protected void addActions(List<ToolbarAction> actionList, Set<T> selected) {
		if (isDeleteSupported() && allDeletable(selected)) {
			actionList.add(deleteAction);
		}
		if (isDuplicateSupported()) {
			actionList.add(duplicateAction);
		}
		if (selected.size() == 1) {
			T selectedBean = selected.iterator().next();
			if (isEditSupported() && canEdit(selectedBean)) {
				actionList.add(editAction);
			}
		}
	}

	/**
	 * Each action is null when unsupported, so each update is guarded by the same flag used in
	 * createActions. Add is checked against the first bean the selection set yields.
	 */
	protected void updateActionStates() {
		Set<T> selected = getSelected();
		int count = selected.size();
		if (isDeleteSupported()) {
			deleteAction.setEnabled(count > 0 && allDeletable(selected));
		}
		if (isEditSupported()) {
			editAction.setEnabled(count == 1 && canEdit(selected.iterator().next()));
		}
		if (isAddSupported()) {
			addAction.setEnabled(count == 0 || canAdd(selected.iterator().next()));
		}
		if (isDuplicateSupported()) {
			duplicateAction.setEnabled(count > 0);
		}
	}

	/**
	 * An empty set yields true.
	 */
	private boolean allDeletable(Set<T> selected) {
		for (T bean : selected) {
			if (!isDeletable(bean)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Set<T> getSelected() {
		return selectorComponent.getSelectedItems();
	}

	@Override
	public void select(@NotNull T t) {
		selectorComponent.select(t);
	}

	@Override
	public void clearSelection() {
		selectorComponent.deselectAll();
	}

	/**
	 * Creates the basic actions.
	 */
	protected void createActions() {
		if (isAddSupported()) {
			addAction = new AddAction(this);
			registerAction(addAction);
		}

		if (isEditSupported()) {
			editAction = new EditAction(this);
			registerAction(editAction);
		}

		if (isDeleteSupported()) {
			deleteAction = new DeleteAction(this);
			registerAction(deleteAction);
		}

		if (isDuplicateSupported()) {
			duplicateAction = new ExportAction(this);
			registerAction(duplicateAction);
		}
	}

	private ToolbarPanel createToolbar() {
		ToolbarPanel toolbar = new ToolbarPanel(ToolbarPanel.Orientation.VERTICAL);
		toolbar.setIdPrefix(getClassName());
		addToolbarActions(toolbar);
		return toolbar;
	}

	/**
	 * Inline mode turns add into a menu button. decorateToolbar entries land between add and the
	 * other buttons.
	 */
	protected void addToolbarActions(ToolbarPanel toolbar) {
		if (isAddSupported()) {
			if (isActionsInline()) {
				ToolbarMenuButton details = toolbar.addMenuButton(addAction);
				addToolbarActions(details);
			}
			else {
				toolbar.addToolbarButton(addAction);
			}
		}
		decorateToolbar(toolbar);
		if (isEditSupported()) {
			toolbar.addToolbarButton(editAction);
		}
		if (isDeleteSupported()) {
			toolbar.addToolbarButton(deleteAction);
		}
		if (isDuplicateSupported()) {
			toolbar.addToolbarButton(duplicateAction);
		}
	}

	protected void decorateToolbar(ToolbarPanel toolbar) {
	}

	protected boolean isAddSupported() {
		return true;
	}

	protected boolean isEditSupported() {
		return true;
	}

	protected boolean isDeleteSupported() {
		return true;
	}

	protected boolean isDuplicateSupported() {
		return false;
	}

	protected String getClassName() {
		return getClass().getName();
	}

	/**
	 * Hook for adding entries to the menu button of the add action.
	 * 
	 * @param details the menu button
	 */
	protected void addToolbarActions(ToolbarMenuButton details) {
	}

	protected boolean isActionsInline() {
		return false;
	}

	protected void decorateComponent(Component selectorComponent) {
	}

	protected void setupComponent(Component selectorComponent) {
	}

	/**
	 * The selector component as a grid; valid for selectors whose {@link #createContent()} returns a
	 * grid.
	 */
	@SuppressWarnings("unchecked")
	public Grid<T> getGrid() {
		return (Grid<T>) content;
	}

	/**
	 * Called by the subclasses for the grid they create: selection mode, action states that follow
	 * the selection, edit on double click, sorting, collapsing and, with manual ordering, drag and
	 * drop of rows.
	 */
	protected void initGrid(Grid<T> grid) {
		grid.setSizeFull();
		grid.setSelectionMode(isSelectable() ? getSelectionMode() : Grid.SelectionMode.NONE);
		grid.addSelectionListener(e -> {
			// Beans the user may not select are taken out of the selection again.
			for (T t : new ArrayList<>(e.getAllSelectedItems())) {
				if (!isSelectableBean(t)) {
					grid.deselect(t);
				}
			}
			updateActionStates();
		});
		grid.addItemClickListener(e -> {
			if (e.getMouseEventDetails().isDoubleClick() && isSelectableBean(e.getItem())) {
				selectorComponent.selectExclusively(e.getItem());
				onColumnClick(e.getColumn());
			}
		});
		CustomGridContextMenu<T> menu = new CustomGridContextMenu<>(grid);
		menu.addBodyListener(e -> {
			// The entries are rebuilt for the current selection each time the menu opens.
			menu.removeItems();
			List<ToolbarAction> actions = new ArrayList<>();
			addActions(actions, getSelected());
			for (ToolbarAction action : actions) {
				action.addTo(menu);
			}
		});
		if (!isSortable()) {
			UiUtils.disableSorting(grid);
		}
		if (grid instanceof TreeGrid) {
			((TreeGrid<T>) grid).setItemCollapseAllowedProvider(item -> isCollapsible());
		}
		if (allowManualOrdering()) {
			setDescription("Drag and drop the rows to change the order of the " + getItemName(true));
			GridDragSource<T> dragSource = createDragSource(grid);
			List<T> dragged = new ArrayList<>();
			dragSource.addGridDragStartListener(e -> {
				dragged.clear();
				dragged.addAll(e.getDraggedItems());
			});
			GridDropTarget<T> dropTarget = createDropTarget(grid, getDropMode());
			dropTarget.addGridDropListener(e -> {
				for (T t : dragged) {
					onDrop(t, e);
				}
				dragged.clear();
				refreshAll();
				fireChanged();
			});
		}
	}

	/**
	 * The column the list is sorted by when it is shown, or null to keep the order of the beans.
	 */
	protected Grid.Column<T, ?> getSortColumn() {
		return null;
	}

	protected Grid.SelectionMode getSelectionMode() {
		return Grid.SelectionMode.MULTI;
	}

	/**
	 * With false, the grid has no selection at all.
	 */
	protected boolean isSelectable() {
		return true;
	}

	/**
	 * Whether the user may select the given bean; other beans are deselected as soon as they are
	 * selected.
	 */
	protected boolean isSelectableBean(T t) {
		return true;
	}

	/**
	 * Called for a double click on a row, which is then the only selected row. By default the
	 * selected bean is edited.
	 * 
	 * @param column the column that was clicked
	 */
	protected void onColumnClick(Grid.Column<T, ?> column) {
		editSelected();
	}

	/**
	 * Style of a cell that shows a check mark for an active setting.
	 */
	protected String getCheckStyle(boolean active) {
		return active ? "active-icon-only" : null;
	}

	/**
	 * Opens the page of the HTML help on the given topic in a new browser window.
	 */
	protected void openHelp(String topic) {
		Page.getCurrent().open("doc/main/" + topic + ".html", "_blank");
	}

	protected boolean isSortable() {
		return true;
	}

	protected boolean isCollapsible() {
		return true;
	}

	/**
	 * A lazy selector loads its beans when it is attached instead of when its layout is built.
	 */
	protected boolean isLazy() {
		return false;
	}

	@Override
	public void attach() {
		super.attach();
		if (isLazy()) {
			reload();
		}
	}

	/**
	 * With manual ordering, the rows can be moved by drag and drop.
	 */
	protected boolean allowManualOrdering() {
		return false;
	}

	protected DropMode getDropMode() {
		return DropMode.BETWEEN;
	}

	protected GridDragSource<T> createDragSource(Grid<T> grid) {
		return new GridDragSource<>(grid);
	}

	protected GridDropTarget<T> createDropTarget(Grid<T> grid, DropMode dropMode) {
		return new GridDropTarget<>(grid, dropMode);
	}

	/**
	 * Moves a dragged bean to the drop location; the changed order is then announced.
	 */
	protected abstract void onDrop(T dragged, GridDropEvent<T> event);

	public com.torrenex.web.TorrenexApplication getApplicationContext() {
		return com.torrenex.web.TorrenexApplication.getInstance();
	}

	/**
	 * A bean not yet in the container is added and announced. A contained bean is refreshed and
	 * announced only if it reports a modification; otherwise nothing fires.
	 */
	@Override
	public void onSubmit(T t, SelectorAction action) {
		DataContainer<T> container = getDataContainer();
		if (!container.contains(t)) {
			onItemInserted(t, action);
			refreshAll();
			fireChanged();
		}
		else if (t.isModified()) {
			onItemUpdated(t);
			fireChanged();
		}
	}

	/**
	 * Puts a submitted bean that is not yet shown into the container.
	 */
	public void onItemInserted(T t, SelectorAction action) {
		if (isInsertedFirst()) {
			getDataContainer().addFirst(t);
		}
		else {
			getDataContainer().addItem(t);
		}
	}

	/**
	 * Refreshes the row of a submitted bean that was changed.
	 */
	public void onItemUpdated(T t) {
		getDataContainer().refreshItem(t);
	}

	protected boolean isInsertedFirst() {
		return false;
	}

	@Override
	public void onClose(T t, SelectorAction action) {
		unregisterListener(t);
	}

	/**
	 * openEditor marks a bean new before its dialog opens, so cancelling a create must unmark it.
	 */
	@Override
	public void onDismiss(T t, SelectorAction action) {
		unregisterListener(t);
		if (action == SelectorAction.CREATE) {
			newBeans.remove(t);
		}
	}

	@Override
	public void addNew() {
		openEditor(null);
	}

	@Override
	public void addBean(T t) {
		markNew(t);
		getDataContainer().addItem(t);
		refreshAll();
		fireChanged();
	}

	protected void refreshAll() {
		getDataContainer().refreshAll();
	}

	/**
	 * Returns false if the bean was already tracked as new.
	 */
	protected boolean markNew(T t) {
		return newBeans.add(t);
	}

	/**
	 * Unlike removeBeans, listeners are notified before the container refreshes.
	 */
	@Override
	public void deleteBean(T bean) {
		removeItem(bean);
		fireChanged();
		refreshAll();
	}

	@Override
	public boolean containsBean(T t) {
		return getDataContainer().contains(t);
	}

	/**
	 * The model is null when called from addNew. If getSelectedItem returns null, no dialog opens and
	 * nothing is marked.
	 */
	protected void openEditor(M model) {
		T t = getSelectedItem(model);
		if (t != null) {
			initNewBean(t);
			markNew(t);
			openEditorDialog(t, createHelp(model), model);
		}
	}

	protected void initNewBean(T t) {
	}

	/**
	 * A wizard takes precedence over a form dialog. With neither, a create is submitted directly,
	 * while an edit opens nothing.
	 */
	private void openEditorDialog(T t, SelectorHelp request, M model) {
		List<WizardStep2<T>> items = getWizardSteps(model);
		if (items != null) {
			openDialogWith(t, request, items);
		}
		else {
			EditFormBase<T> filter = createEditForm(model);
			if (filter != null) {
				BeanForm<T> binder = createBinder(t, request);
				filter.setHost(binder);
				DialogAction action = createDialogAction(filter.getForm(), request, binder);
				action.open();
			}
			else if (request.getAction() == SelectorAction.CREATE) {
				// dialog not needed
				onSubmit(t, SelectorAction.CREATE);
			}
		}
	}

	protected void openDialogWith(T t, SelectorHelp request, List<WizardStep2<T>> items) {
		BeanForm<T> binder = createBinder(t, request);
		BeanWizardStep<T> bean = new BeanWizardStep<T>(t, this, request);
		for (WizardStep2<T> wizardStep2 : items) {
			wizardStep2.setHost(bean);
		}
		// The start step from setInitialProperty applies to this one wizard only and is cleared
		// afterwards.
		SelectorWizard<T> wizard = new SelectorWizard<>(items, startStep, request, binder, getWizardWidth(), getWizardHeight());
		startStep = null;
		onDialogOpen(wizard);
		// For example, a 480 px wide browser window is below the 500 px default and gets the
		// compact wizard.
		int width = Page.getCurrent().getBrowserWindowWidth();
		if (width < getCompactWidth()) {
			wizard.setCompact(true);
		}
		wizard.open();
	}

	/**
	 * @return width in pixels which are identified as browser small
	 */
	protected int getCompactWidth() {
		return 500;
	}

	/**
	 * Sets the name of the step the next wizard starts at.
	 */
	protected void setInitialProperty(String startStep) {
		this.startStep = startStep;
	}

	private BeanForm<T> createBinder(T t, SelectorHelp request) {
		return new BeanForm<>(t, this, request);
	}

	protected void onDialogOpen(SelectorWizard<T> wizard) {
	}

	protected DialogAction createDialogAction(AbstractEditForm form, SelectorHelp request, SelectionHost<T> binder) {
		return new DialogAction(form, request, binder);
	}

	/**
	 * Width of the wizard, or null for the default.
	 */
	protected String getWizardWidth() {
		return null;
	}

	/**
	 * Height of the wizard, or null for the default.
	 */
	protected String getWizardHeight() {
		return null;
	}

	/**
	 * Delete all selected rows. The method shows a confirm dialog if {@link #isConfirmDeletion()} returns {@code true}
	 */
	@Override
	public void deleteSelected() {
		Set<T> selected = getSelected();
		confirmDelete(selected);
	}

	/**
	 * An empty selection, or one containing any non-deletable bean, deletes nothing at all.
	 */
	private void confirmDelete(final Set<T> selected) {
		if (selected.size() == 0) {
			return;
		}
		for (T bean : selected) {
			if (!isDeletable(bean)) {
				return;
			}
		}
		if (isConfirmDeletion()) {
			UiUtils.showConfirmDialog("Confirm Deletion", "Do you really want to delete the selected " + getItemName(selected.size() > 1) + "?",
					"Proceed", "Cancel", answer -> {
						getSelectorComponent().focus();
						if (answer == 0) { // first button is the "Proceed" button
							performDelete(selected);
						}
					});
		}
		else {
			performDelete(selected);
		}
	}

	/**
	 * If this property returns {@code true}, a confirm dialog is displayed when performing a delete action. Override this method to skip this 
	 * confirmation.
	 * 
	 * @return {@code true}
	 */
	protected boolean isConfirmDeletion() {
		return true;
	}

	protected void performDelete(Set<T> selected) {
		removeBeans(selected);
	}

	private void removeBeans(Set<T> selected) {
		for (T t : selected) {
			removeItem(t);
		}
		refreshAll();
		fireChanged();
	}

	/**
	 * A bean with a null id was never persisted, so only beans with an id are recorded as
	 * deletions.
	 */
	protected void removeItem(T t) {
		getDataContainer().removeItem(t);
		if (t.getId() != null) {
			removedBeans.add(t);
		}
		newBeans.remove(t);
	}

	protected boolean isDeletable(T t) {
		return true;
	}

	@Override
	public void onEdit(T bean) {
		if (canEdit(bean)) {
			openEditorFor(bean);
		}
	}

	/**
	 * The listener refreshes the bean's row while the dialog edits it. onClose or onDismiss
	 * removes it.
	 */
	protected void openEditorFor(T bean) {
		registerListener(bean);
		M model = toSelectorKey(bean);
		openEditorDialog(bean, createItemHelp(model), model);
	}

	protected void registerListener(T bean) {
		BeanChangeListener listener = () -> getDataContainer().refreshItem(bean);
		bean.addBeanChangeListener(listener);
		beanListeners.put(bean, listener);
	}

	protected void unregisterListener(T bean) {
		BeanChangeListener listener = beanListeners.remove(bean);
		if (listener != null) {
			bean.removeBeanChangeListener(listener);
		}
	}

	protected boolean canEdit(T t) {
		return true;
	}

	protected boolean canAdd(T t) {
		return true;
	}

	@Override
	public Collection<T> getAllBeans() {
		return getDataContainer().getItems();
	}

	/**
	 * This implementation returns {@link #getAllBeans()}.
	 */
	@Override
	public Collection<T> getRelatedBeans(T t) {
		return getAllBeans();
	}

	@Override
	public List<T> getBeanList() {
		return new ArrayList<>(getAllBeans());
	}

	/**
	 * Reports the modified flag of the event support, which resetState clears.
	 */
	public boolean isNotifying() {
		return eventSupport.isModified();
	}

	/**
	 * With auto refresh, changes are saved before listeners are notified.
	 */
	@Override
	public void fireChanged() {
		if (bulkUpdate) {
			return;
		}
		if (isAutoRefresh()) {
			save();
		}
		eventSupport.fireModified();
	}

	@Override
	public void registerAction(ToolbarAction action) {
		getActionManager().addAction(action);
	}

	@Override
	public boolean isNew(T t) {
		return newBeans.contains(t);
	}

	@Override
	public void addChangeListener(ModifiedListener listener) {
		eventSupport.addListener(listener);
	}

	@Override
	public void removeChangeListener(ModifiedListener listener) {
		eventSupport.removeListener(listener);
	}

	/**
	 * A bean that is both new and modified appears only in the new list. For example, three
	 * modified items, one of them new, give two mutated beans plus one new bean.
	 */
	protected BeanChangeSet<T> getChangeSet() {
		List<T> mutated = new ArrayList<>();
		for (T t : getDataContainer().getItems()) {
			if (t.isModified() && !newBeans.contains(t)) {
				mutated.add(t);
			}
		}
		return new BeanChangeSet<>(mutated, new ArrayList<>(removedBeans), new ArrayList<>(newBeans), getItemClass());
	}

	/**
	 * selectorComponent is null until initSelector runs, so this fails before the layout is built.
	 */
	@Override
	public DataContainer<T> getDataContainer() {
		return selectorComponent.getContainer();
	}

	@Override
	public void focus() {
		selectorComponent.focus();
	}

	protected boolean isAutoRefresh() {
		return false;
	}

	/**
	 * While a bulk update is on, changes are not announced; switching it off refreshes the
	 * container and announces all changes at once.
	 */
	protected void setBulkUpdate(boolean bulkUpdate) {
		this.bulkUpdate = bulkUpdate;
		if (!bulkUpdate) {
			refreshAll();
			fireChanged();
		}
	}

	protected boolean hasToolbar() {
		return true;
	}

	/**
	 * Opens the editor when exactly one bean is selected.
	 */
	@Override
	public void editSelected() {
		Set<T> selected = getSelected();
		beforeEdit(selected);
		if (selected.size() == 1) {
			onEdit(selected.iterator().next());
		}
	}

	/**
	 * Called by {@link #editSelected()} with the currently selected beans.
	 * 
	 * @param selected the beans selected
	 */
	protected void beforeEdit(Set<T> selected) {
	}
}
