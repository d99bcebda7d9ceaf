/*
 * Dialog that lets the user pick which transaction measure is drawn as a bar. The radio group
 * lists every TransactionPrimaryMeasure value and starts on the one in the panel's dashboard
 * settings. On OK the choice is written back to those settings, and the panel refreshes so that
 * its rows redraw their bars.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.data.user.viewsettings.DashboardSettings;
import com.torrenex.data.user.viewsettings.TransactionPrimaryMeasure;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;

/**
 * Allows to select which primary measure is shown with a graphical bar in the transactions panel.
 */
public class PrimaryMeasureSettings extends ButtonDialog
{
    private TransactionsPanel panel;
    private RadioButtonGroup<TransactionPrimaryMeasure> measureGroup;

    public PrimaryMeasureSettings(TransactionsPanel panel)
    {
        // buildContent reads the panel's settings, so the panel is stored before initWindow.
        this.panel = panel;
        initWindow();
    }

    @Override
    protected void buildContent(VerticalLayout layout)
    {
        DashboardSettings dashboardSettings = panel.getDashboardSettings();

        FormLayout form = new FormLayout();
        form.setMargin(new MarginInfo(true, false, true, false));

        measureGroup = new RadioButtonGroup<>("Primary measure", Arrays.asList(TransactionPrimaryMeasure.values()));
        measureGroup.setValue(dashboardSettings.getTransactionPrimaryMeasure());
        form.addComponent(measureGroup);

        layout.addComponent(form);
    }

    @Override
    protected DialogHeader getHeader()
    {
        return new DialogHeader("browse.svg", "Select primary measure",
            "Select which column is of primary interest and should be shown with a bar chart");
    }

    @Override
    protected String getTitle()
    {
        return "Configure Transactions";
    }


    @Override
    public void onOk()
    {
        super.onOk();

        // The setting is changed in place on the panel's dashboard settings, and refreshData makes
        // the grid render its rows again so that they pick up the new primary measure.
        panel.getDashboardSettings().setTransactionPrimaryMeasure(measureGroup.getValue());
        panel.refreshData();
    }
}
