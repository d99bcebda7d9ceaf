/*
 * Shows a form on GlobalConfig with the flag for the daily automatic update check. It also has
 * intro text naming the installed release and a button that checks for an update right away.
 * createFields asks the remote service for the installed release while it builds the text. The
 * manual check runs as a BackgroundTask whose success callback shows a notification or an
 * UpdateAvailableDialog, and whose error callback handles connection errors apart from other
 * errors. Edits are reported to the ModifiedListener given to the constructor.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ExceptionFormatter;
import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.core.update.ReleaseInfo;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.progress.BackgroundTask;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Notification;

import java.rmi.RemoteException;

public class UpdatesForm extends AbstractForm<GlobalConfig, WizardStep2>
{
    public static final String CHECK_FOR_UPDATES = "checkForUpdates";

    private GlobalConfig globalConfig;
    /**
     * Returned by getModifiedListener, so changes to the check box are reported to it.
     */
    private ModifiedListener context;

    public UpdatesForm(ModifiedListener context, GlobalConfig globalConfig)
    {
        this.context = context;
        this.globalConfig = globalConfig;

        // The form needs no wizard behaviour, so it gets a NoOpWizardStep as its controller.
        setController(new NoOpWizardStep());
    }

    protected GlobalConfig getConfig()
    {
        return globalConfig;
    }

    @Override
    protected void createFields()
    {
        // Called once while the form is built. On a RemoteException it shows the connection error
        // and returns null.
        ReleaseInfo info = getInstalledVersion();


        StringBuilder builder = new StringBuilder();
        builder.append("torrenex can automatically check for updates. An inbox message will be sent to all admin users when an update is detected.");
        // The sentence about the installed version is left out in integration tests, and also when
        // the lookup returned null, so only the general sentence remains.
        if (!TorrenexApplication.getInstance().isIntegrationTest())
        {
            if (info != null)
            {
                // The bold tags rely on the label being created with ContentMode.HTML below.
                builder.append(" The currently installed version is <b>").append(info.getVersion()).append("</b> (build ").append(info.getBuild()).append(").");
            }
        }

        addComponent(new WideLabel(builder.toString(), ContentMode.HTML));

        addSeparator();
        // The check box edits the checkForUpdates flag of globalConfig through this getter and
        // setter pair.
        bindField(createCheckForUpdatesBox(),
                GlobalConfig::isCheckForUpdates,
                (config, value) -> config.setCheckForUpdates(value));

        addSeparator();

        Button checkNowButton = new Button("Check For Updates Now");
        checkNowButton.addClickListener(this::onCheckForUpdatesClicked);
        addComponent(checkNowButton);

    }

    private CheckBox createCheckForUpdatesBox()
    {
        return createCheckBox(CHECK_FOR_UPDATES, "Check for updates once a day");
    }

    private ReleaseInfo getInstalledVersion()
    {
        try
        {
            return TorrenexApplication.getInstance().getRemoteService().getInstalledRelease();
        }
        catch (RemoteException e)
        {
            TorrenexApplication.showConnectionError(e);
            return null;
        }
    }

    private void checkForUpdatesNow()
    {
        TorrenexApplication app = TorrenexApplication.getInstance();

        // The remote lookup runs as the background part of the task, with the given progress text.
        // One of the two callbacks then handles its outcome.
        BackgroundTask.runInBackground("Checking for updates ...",
                () -> app.getRemoteService().getLatestUpdate(),
                updateInfo ->
                {
                    // A null result from getLatestUpdate is taken as no newer release being
                    // available.
                    if (updateInfo == null)
                    {
                        Notification.show("No updates are available.", Notification.Type.WARNING_MESSAGE);
                    }
                    else
                    {
                        new UpdateAvailableDialog(updateInfo).open();
                    }
                },
                error ->
                {
                    // A RemoteException gets the application's standard connection error. Any
                    // other error opens an error dialog with the formatted exception.
                    if (error instanceof RemoteException)
                    {
                        TorrenexApplication.showConnectionError(error);
                    }
                    else
                    {
                        UiUtils.showErrorDialog("Error", "There was an error while checking for updates", ExceptionFormatter.format(error), "OK", null);
                    }
                });
    }

    @Override
    protected ModifiedListener getModifiedListener()
    {
        return context;
    }

    @Override
    protected GlobalConfig getBean()
    {
        return getConfig();
    }

    /**
     * Click handler that only delegates, so checkForUpdatesNow needs no event parameter.
     */
    private void onCheckForUpdatesClicked(Button.ClickEvent clickEvent)
    {
        checkForUpdatesNow();
    }
}
