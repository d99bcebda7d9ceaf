/*
 * Shows a dialog that asks for a recipient address and sends one message through the given SMTP
 * settings, to check that they work. The constructor fills a SendTestMailConfig with the current
 * user's address, if there is one. The inner EmailForm binds its email field to that object. Once
 * the wizard step validates, onValidated sends the mail with the SmtpConfig exactly as it was
 * passed in, and reports the result in a notification.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.user.User;
import com.torrenex.util.MailSender;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.config.SendTestMailConfig;
import com.torrenex.web.config.admin.user.UserFields;
import com.vaadin.ui.Notification;

public class SendTestMailDialog extends AbstractFieldWizardStep
{
    /**
     * The subject is used both for the sent mail and in the header text, so the user knows which
     * message to look for.
     */
    private static final String SUBJECT = "torrenex SMTP check";
    private SendTestMailConfig testConfig;
    private SmtpConfig smtpConfig;

    public SendTestMailDialog(SmtpConfig smtpConfig)
    {
        this.smtpConfig = smtpConfig;
        // testConfig must exist before the form is built, because EmailForm reads it through
        // getConfig and getBean.
        this.testConfig = new SendTestMailConfig();

        User user = TorrenexApplication.getInstance().getUser();
        // When no user is logged in, the address starts empty and has to be typed in.
        if (user != null)
        {
            testConfig.setEmail(user.getEmail());
        }
        // initWindow is called only after both smtpConfig and testConfig are set.
        initWindow();
    }

    @Override
    protected void onValidated()
    {
        super.onValidated();

        // Every exception from sending is caught here and shown as an error notification, so a
        // failed send does not propagate out of the dialog.
        try
        {
            MailSender.sendMail(testConfig.getEmail(), SUBJECT, "If you receive this email, the SMTP configuration in torrenex is working.", smtpConfig, true);
            // Success is reported with a warning-type notification rather than an error.
            Notification.show("Test email sent. Please check your inbox.", Notification.Type.WARNING_MESSAGE);
        }
        catch (Exception e)
        {
            Notification.show("The test email could not be sent. Error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    @Override
    protected AbstractForm createContentField()
    {
        return new EmailForm();
    }

    @Override
    protected String getTitle()
    {
        return "Send Test Email";
    }

    @Override
    protected void configureButtons(ButtonBar buttonBar)
    {
        super.configureButtons(buttonBar);

        buttonBar.setOkCaption("Send Email");
    }

    @Override
    protected DialogHeader getHeader()
    {
        return new DialogHeader("mail_check.svg", "Send a Test Email",
                "To check the SMTP config, an email with the subject \"" + SUBJECT + "\" will be sent to the specified email address.");
    }

    /**
     * As an inner class, the form edits the dialog's own testConfig. Its controller is a
     * NoOpWizardStep, so the form takes no wizard action of its own.
     */
    private class EmailForm extends AbstractForm<SendTestMailConfig, WizardStep2>
    {
        public static final String EMAIL_FIELD = "email";

        private EmailForm()
        {
            setController(new NoOpWizardStep());
        }

        protected SendTestMailConfig getConfig()
        {
            return testConfig;
        }

        @Override
        protected void createFields()
        {
            // Binds the email field to testConfig, reading through getEmail and writing through
            // setEmail.
            bindField(UserFields.createEmailField(EMAIL_FIELD, true),
                    SendTestMailConfig::getEmail,
                    SendTestMailConfig::setEmail);
        }

        @Override
        protected SendTestMailConfig getBean()
        {
            return getConfig();
        }
    }

    @Override
    protected String getDefaultWidth()
    {
        return "35em";
    }
}
