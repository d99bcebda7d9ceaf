/*
 * Lists the stored license keys in a grid, loaded from and saved to the remote service, with
 * columns for date added, key text, license type and VM count, plus a summary label of the total
 * licensed VMs above the grid. New keys are entered through LicenseKeyEditor, and onSubmit routes
 * each submission through saveLicenseKeys, which splits text holding several keys into one item
 * per key. Saving sends the selector's change set and then fires LICENSES_UPDATED. The type and VM
 * count columns both derive their text from the key's type, expiry and major-version flags.
 */
package com.torrenex.web.config.license;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.license.LicenseKeys;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.LicenseType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ApplicationEvent;
import com.torrenex.web.application.events.ApplicationEventType;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.data.ValueProvider;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LicenseSelector extends SelectorBase<LicenseKey>
{
    public static final String SELECTOR_ID = "licenseSelector";
    public static final String VM_COUNT_LABEL_ID = "vmCountLabel";
    public static final String FREE_DEV_SUFFIX = " (free development mode)";
    public static final String NO_PERMANENT_SUFFIX = " (no permanent license key was found)";
    private static final String ERROR_STYLE = "error";
    private Label vmCountLabel;

    private Grid.Column<LicenseKey, Date> dateColumn;

    public LicenseSelector(ModifiedListener listener)
    {
        initSelector();
        addChangeListener(listener);
    }

    @Override
    protected Grid.Column<LicenseKey, ?> getSortColumn()
    {
        // dateColumn is only assigned in configureGrid, so this returns null if called before the
        // grid has been configured.
        return dateColumn;
    }

    @Override
    public Class<LicenseKey> getItemClass()
    {
        return LicenseKey.class;
    }

    @Override
    public String getSelectorId()
    {
        return SELECTOR_ID;
    }


    @Override
    protected Collection<? extends LicenseKey> loadItems() throws RemoteException
    {
        return getApplicationContext().getRemoteService().getLicenseKeys();
    }

    @Override
    protected void saveItems(List<LicenseKey> items) throws RemoteException
    {
        TorrenexApplication app = getApplicationContext();
        // The change set from getChangeSet is sent, not the items argument. The event lets other
        // views react to the changed licenses.
        app.getRemoteService().saveLicenseKeys(getChangeSet());
        // The event is fired only after the remote save returns; a RemoteException from
        // saveLicenseKeys propagates and the event is not fired.
        app.fireEvent(new ApplicationEvent(this, ApplicationEventType.LICENSES_UPDATED));
    }

    @Override
    public String getItemName(boolean multiple)
    {
        return multiple ? "license keys" : "license key";
    }

    @SuppressWarnings("serial")
    @Override
    protected void configureGrid(SelectorGrid<LicenseKey> grid)
    {
        super.configureGrid(grid);

        // The date column is kept in a field because getSortColumn returns it as the grid's sort
        // column.
        dateColumn = grid.addColumn((ValueProvider<LicenseKey, Date>& Serializable)(key) -> key.getDateAdded(),
                new DateRenderer(TorrenexApplication.getInstance().getDateFormat())).setCaption("Date Added").setWidth(100);
        grid.addColumn((ValueProvider<LicenseKey, String>& Serializable)(key) -> key.getKeyText()).setCaption("Key").setExpandRatio(1);
        grid.addColumn((ValueProvider<LicenseKey, String>& Serializable)(key) -> getLicenseTypeText(key)).setCaption("License Type").setWidth(
                250)
                .setStyleGenerator((StyleGenerator<LicenseKey>& Serializable)(key) ->
                {
                    // Expired and wrong-version keys get the error style on the license type cell
                    // only; every other cell and key stays unstyled.
                    return key.isExpired() || isWrongVersion(key) ? ERROR_STYLE : null;
                });
        grid.addColumn((ValueProvider<LicenseKey, String>& Serializable)(key) -> getVmCountVerbose(key)).setCaption("VM Count").setWidth(
                100);

        // The label is created here, not in the constructor, because decorateTop and
        // reload both expect it to exist after grid setup.
        vmCountLabel = new Label("", ContentMode.HTML);
        vmCountLabel.setId(VM_COUNT_LABEL_ID);
        updateVmCountLabel();
    }

    /**
     * Expiry takes precedence over version: an expired key of type X reads "X [expired]" even if
     * its major version is also wrong, while an unexpired wrong-version key with major version 3
     * reads "X [version 3.x]".
     */
    private String getLicenseTypeText(LicenseKey key)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(key.getLicenseType());
        if (key.isExpired())
        {
            sb.append(" [expired]");
        }
        else if (isWrongVersion(key))
        {
            sb.append(" [version ").append(key.getMajorVersion()).append(".x]");
        }
        return sb.toString();
    }

    private boolean isWrongVersion(LicenseKey key)
    {
        LicenseType type = key.getLicenseType();
        // Evaluation and development keys are never reported as the wrong version, whatever
        // isWrongMajorVersion returns.
        return (type != LicenseType.EVALUATION && type != LicenseType.DEVELOPMENT) && key.isWrongMajorVersion();
    }

    private String getVmCountVerbose(LicenseKey key)
    {
        // The checks run in order, so a development key counts 1 even when expired, an expired or
        // wrong-version key counts 0 unless it is an evaluation key, and an evaluation key counts
        // unlimited even when expired. Any other valid type shows its own string form.
        if (key.getLicenseType() == LicenseType.DEVELOPMENT)
        {
            return "1";
        }
        if ((key.isWrongMajorVersion() || key.isExpired()) && key.getLicenseType() != LicenseType.EVALUATION)
        {
            return "0";
        }
        if (key.getLicenseType() == LicenseType.PERMANENT || key.getLicenseType() == LicenseType.EVALUATION)
        {
            return "unlimited";
        }
        return key.getLicenseType().toString();
    }

    protected LicenseKey newKey()
    {
        return new LicenseKey();
    }

    @Override
    public AbstractEditForm<LicenseKey> createDataProvider()
    {
        return new LicenseKeyEditor(this);
    }

    public void saveLicenseKeys(LicenseKey left, Selector.SelectorAction action)
    {
        try
        {
            // Parses the entered text against the key texts already in the list; if parseKeys
            // throws, the stack trace is printed and nothing is submitted or added.
            List<String> keys = LicenseKeys.parseKeys(left.getKeyText(), getAllKeyTexts());
            // With exactly one key the item keeps this trimmed original text; with several, it is
            // replaced below by the first parsed key.
            left.setKeyText(left.getKeyText().trim());
            int keyCount = keys.size();
            // The first key stays in the edited item, each further key becomes a new item
            if (keyCount > 1)
            {
                // For input "A B C", the edited item becomes A and is submitted, then B and C are
                // added as new items.
                left.setKeyText(keys.get(0));
            }
            // super.onSubmit is called directly because this class's onSubmit delegates back to
            // saveLicenseKeys, which would otherwise recurse.
            super.onSubmit(left, action);
            for (int i = 1; i < keyCount; i++)
            {
                // The extra keys are added only after the edited item has been submitted, each as
                // a fresh LicenseKey with just its key text set.
                LicenseKey newKey = new LicenseKey();
                newKey.setKeyText(keys.get(i));
                addBean(newKey);
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }
    @Override
    protected SelectorHelp createDefaultHelp()
    {
        return new SelectorHelp(Selector.SelectorAction.CREATE, "Add License Keys", "Please enter one or more license keys." ,
                "License keys should be entered on separate lines or separated by spaces.");
    }

    protected boolean isMultiEditable()
    {
        return false;
    }

    @Override
    protected void decorateTop(VerticalLayout layout)
    {
        super.decorateTop(layout);
        HorizontalLayout summaryLayout = new HorizontalLayout();
        summaryLayout.addComponent(new Label("Total number of licensed VMs:"));
        summaryLayout.addComponent(vmCountLabel);
        layout.addComponent(summaryLayout);
    }

    @Override
    protected void decorateBottom(VerticalLayout layout)
    {
        super.decorateBottom(layout);
        Label label = new WideLabel(
                "In the data views you will see the names of all connected VMs, regardless of how many licenses you have. For VMs beyond the maximum license count, no data will be recorded and displayed. As soon as you add more licenses, recording will start.");
        layout.addComponent(label);
    }

    @Override
    public void reload()
    {
        super.reload();
        // The label is recomputed after each reload because the bean list it sums may have
        // changed.
        updateVmCountLabel();
    }

    private void updateVmCountLabel()
    {
        List<String> keys = new ArrayList<>();
        for (LicenseKey key: getBeanList())
        {
            // The summary is built from each key's toStringForm, not from its raw key text.
            keys.add(key.toStringForm());
        }
        LicenseKeys.LicenseSummary summary = LicenseKeys.summarize(keys, true, null);
        StringBuilder buf = new StringBuilder();
        buf.append("<b>");
        int maxVmCount = summary.getLicenseCount();
        // The summary reports Integer.MAX_VALUE for an unlimited count, which is shown as the word
        // instead of the number.
        if (maxVmCount == Integer.MAX_VALUE)
        {
            buf.append("unlimited");
        }
        else
        {
            buf.append(maxVmCount);
        }
        buf.append("</b>");
        // At most one suffix is appended: the free development mode note takes precedence over the
        // no-permanent-key note.
        if (summary.getFallback())
        {
            buf.append(FREE_DEV_SUFFIX);
        }
        else if (!summary.getPermanent())
        {
            buf.append(NO_PERMANENT_SUFFIX);
        }
        vmCountLabel.setValue(buf.toString());
    }

    public List<String> getAllKeyTexts()
    {
        // Returns a new list of the key texts in the grid's current bean list; it is used both by
        // field validation and by saveLicenseKeys.
        List<LicenseKey> keys = getBeanList();
        List<String> keyTexts = new ArrayList<>();
        for (LicenseKey key: keys)
        {
            keyTexts.add(key.getKeyText());
        }
        return keyTexts;
    }

    @Override
    protected boolean isEditSupported()
    {
        return false;
    }

    @Override
    protected LicenseKey createDefaultItem()
    {
        return newKey();
    }

    @Override
    public void onSubmit(LicenseKey item, Selector.SelectorAction action)
    {
        // Every submission, whatever the action, goes through the key-splitting path in
        // saveLicenseKeys.
        saveLicenseKeys(item, action);
    }



}
