/*
 * Shows one MBean: a header with a help label holding the description and an HTML title made of
 * the object name and class name, above a tab sheet with Attributes and Operations tabs.
 * MBeanBrowser calls showMBean with each new MBeanResult, and the result is pushed into both tabs
 * together with a flag saying whether the same object name is shown again. Client-side actions are
 * forwarded to whichever tab is selected.
 */
package com.torrenex.web.config.common.mbean;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.HelpLabel;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.config.common.mbean.attributes.AttributesView;
import com.torrenex.web.config.common.mbean.operations.OperationsPanel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

public class MBeanDetailView extends VerticalLayout implements ClientActionHandler
{
    public static final String ATTRIBUTES_TITLE = "Attributes";
    public static final String OPERATIONS_TITLE = "Operations";
    private MBeanResult mbeanInfo;
    private String objectName;
    private Label titleLabel;
    private HelpLabel descriptionLabel;
    private AttributesView attributesView;
    private OperationsPanel operationsView;
    private TabSheet tabSheet;
    /**
     * The browser is passed on to the OperationsPanel and exposed through getBrowser.
     */
    private MBeanBrowser browser;

    public MBeanDetailView(MBeanBrowser browser) {
        this.browser = browser;
        tabSheet = new TabSheet();
        tabSheet.addStyleName("noborder");
        attributesView = createAttributesView();
        operationsView = new OperationsPanel(browser);
        tabSheet.addTab(attributesView, ATTRIBUTES_TITLE, IconSet.ATTRIBUTES);
        tabSheet.addTab(operationsView, OPERATIONS_TITLE, IconSet.OPERATION);
        tabSheet.setSizeFull();
        setSpacing(false);
        setSizeFull();
        addStyleName("small-margin");
        addComponent(createHeader());
        // getContent and createAttributesView are called from the constructor, so any overrides
        // run before a subclass's own field initializers.
        Component content = getContent();
        addComponent(content);
        setExpandRatio(content, 1.0f);
    }

    public MBeanBrowser getBrowser() {
        return browser;
    }

    public AttributesView getAttributesView() {
        return attributesView;
    }

    protected AttributesView createAttributesView() {
        return new AttributesView();
    }

    protected Component getContent() {
        return tabSheet;
    }

    @Override
    public void clientSideAction(String action, int mbeanId) {
        Component current = tabSheet.getSelectedTab();
        // Actions are dropped when the selected tab does not implement ClientActionHandler.
        if (current instanceof ClientActionHandler)
            ((ClientActionHandler)current).clientSideAction(action, mbeanId);
    }

    private Component createHeader() {
        HorizontalLayout header = new HorizontalLayout();
        header.setWidthFull();
        // HTML mode is needed because createTitle wraps the class name in a styled span.
        titleLabel = new Label("", ContentMode.HTML);
        titleLabel.addStyleName("nowrap-label");
        descriptionLabel = new HelpLabel("", ContentMode.PREFORMATTED);
        // The description label is added first, so it sits left of the title, and the title takes
        // the remaining width.
        UiUtils.addCentered(descriptionLabel, header);
        UiUtils.addCentered(titleLabel, header);
        header.setExpandRatio(titleLabel, 1.0f);
        titleLabel.setWidthFull();
        return header;
    }

    public void showMBean(MBeanResult mbeanInfo, String objectName) {
        this.mbeanInfo = mbeanInfo;
        // true if the same MBean is shown again
        boolean changed = objectName.equals(this.objectName);
        // The field is overwritten only after the comparison above; swapping these lines would
        // make the flag always true.
        this.objectName = objectName;
        String description = createDescription(mbeanInfo);
        descriptionLabel.setHelpText(description);
        titleLabel.setValue(createTitle());
        // Both tabs receive the same result and the same same-MBean flag.
        attributesView.setResult(mbeanInfo, changed);
        operationsView.update(mbeanInfo, changed);
    }

    /**
     * A null or empty description falls back to a fixed notice; otherwise the text is prefixed
     * with a heading and a blank line.
     */
    private String createDescription(MBeanResult mbeanInfo) {
        String description = mbeanInfo.getBeanInfo().getDescription();
        if (description == null || description.isEmpty())
            return "No description was set for this MBean";
        return "Description:\n\n" + description;
    }

    /**
     * Depends on the objectName and mbeanInfo fields set in showMBean, so it is valid only after
     * that call. The class name is shown in square brackets inside a span styled as disabled text.
     */
    private String createTitle() {
        return NameFormatter.format(objectName, false, false) + " <span class=\"disabled-text\">["
                + NameFormatter.format(mbeanInfo.getBeanInfo().getClassName(), false, false) + "]</span>";
    }
}
