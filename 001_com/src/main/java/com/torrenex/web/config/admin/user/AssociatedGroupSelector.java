/*
 * Lets an administrator view and edit the groups a user is associated with, shown as a grid of
 * group configurations. loadItems fetches all group configurations from the remote service and
 * keeps them in the groups field. It then keeps only those whose hierarchy path matches one of the
 * user's group names. Adding opens a tree dialog over the same groups, and the nodes picked there
 * come back through selectionPerformed, where they are mapped to groups again before entering the
 * grid. saveItems writes the chosen groups' hierarchy paths back into the user. In this class the
 * groups field is assigned only in loadItems, so addNew and selectionPerformed depend on a prior
 * load.
 */
package com.torrenex.web.config.admin.user;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.HierarchyPaths;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.common.selector.grid.DefaultSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.config.common.format.GroupTypeFormatter;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssociatedGroupSelector extends DefaultSelector<GroupConfig> implements SelectionListener2 {
    public static final String SELECTOR_ID = "associatedGroupSelector";

    private User user;
    private boolean readOnly;
    private Collection<GroupConfig> groups;
    private Grid.Column<GroupConfig, String> column;

    public AssociatedGroupSelector(User user, boolean readOnly) {
        this.user = user;
        this.readOnly = readOnly;
        initSelector();
    }

    @Override
    protected boolean isLazy() {
        // In read-only mode the selector is not lazy and offers neither adding nor deleting;
        // otherwise all three are enabled.
        return readOnly == false;
    }

    @Override
    protected boolean isDeleteSupported() {
        return readOnly == false;
    }

    @Override
    protected boolean isAddSupported() {
        return readOnly == false;
    }

    /**
     * Adding means choosing groups in the group tree.
     */
    @Override
    public void addNew() {
        // This selector is passed as the dialog's selection listener, so picked nodes return
        // through selectionPerformed; the tree shows whatever the last loadItems fetched.
        new GroupSelectorDialog(this, groups).open();
    }

    protected Grid.Column<GroupConfig, ?> getColumn() {
        return column;
    }

    @Override
    public String getSelectorId() {
        return SELECTOR_ID;
    }

    @Override
    protected Collection<? extends GroupConfig> loadItems() throws RemoteException {
        groups = TorrenexApplication.getInstance().getRemoteService().getGroupConfigs();
        List<GroupConfig> selected = new ArrayList<>();
        // A user group name that matches no fetched group is dropped here. A later saveItems
        // replaces the user's list with paths built from selectedItems alone, which cannot contain
        // that name.
        for (String groupName : user.getGroupNames()) {
            GroupConfig group = HierarchyPaths.findByPath(groupName, groups);
            if (group != null) {
                selected.add(group);
            }
        }
        return selected;
    }

    @Override
    protected void saveItems(List<GroupConfig> selectedItems) throws RemoteException {
        List<String> selectedGroups = new ArrayList<>();
        for (GroupConfig item : selectedItems) {
            selectedGroups.add(item.getHierarchyPath());
        }
        // Replaces the user's group names entirely, so an empty selection leaves the user with an
        // empty list.
        user.setGroupNames(selectedGroups);
    }

    @Override
    public Class<GroupConfig> getItemClass() {
        return GroupConfig.class;
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "JVM groups" : "JVM group";
    }

    @Override
    public void selectionPerformed(List<HierarchyNode> selectedNodes) {
        for (HierarchyNode node : selectedNodes) {
            // Each node's memento is cast to VmIdentifier and resolved against the loaded groups.
            // Nodes with no matching group are skipped, and containsBean keeps a group that is
            // picked again from being added twice.
            GroupConfig group = HierarchyPaths.findByIdentifier((VmIdentifier) node.getMemento(), groups);
            if (group != null) {
                if (containsBean(group) == false) {
                    addBean(group);
                }
            }
        }
    }

    @Override
    protected void configureGrid(SelectorGrid<GroupConfig> grid) {
        super.configureGrid(grid);
        // The column renders HTML made of the group type marker followed by the display path, and
        // takes the remaining width.
        column = grid.addColumn(this::getHierarchyPathHtml, new HtmlRenderer()).setCaption("Group")
                .setExpandRatio(1);
        if (readOnly) {
            // Every header row is removed in read-only mode. Index 0 is removed each time because
            // the remaining rows shift up, so with 2 header rows row 0 is removed twice.
            int headerRows = grid.getHeaderRowCount();
            for (int i = 0; i < headerRows; i++) {
                grid.removeHeaderRow(0);
            }
        }
    }

    private String getHierarchyPathHtml(GroupConfig item) {
        StringBuilder text = new StringBuilder();
        GroupTypeFormatter.appendGroupType(text, item.getGroupType());
        NameFormatter.append(text, getDisplayPath(item));
        return text.toString();
    }

    @Override
    protected void decorateTop(VerticalLayout layout) {
        super.decorateTop(layout);
        layout.setMargin(false);
        setHeight("22ex");
        setCaption("Access rights for JVM groups:");
    }

    private String getDisplayPath(GroupConfig item) {
        String path = item.getHierarchyPath();
        // A group with an empty hierarchy path is shown as "All JVMs", matching the root label in
        // GroupTree.
        if (path.isEmpty()) {
            return "All JVMs";
        }
        return path;
    }
}
