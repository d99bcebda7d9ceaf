/*
 * Edits an SmtpConfig's sender address, host, port and encryption. It also offers a button that
 * sends a test mail with the values currently entered. createFields binds the fields, attaches a
 * TestMailHelper and places the button between two separators; detach releases the helper again.
 * Sending a test copies the form into a fresh SmtpConfig through writeBean and opens
 * SendTestMailDialog with that copy, so testing does not write into the edited smtpConfig.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.SmtpConfig;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.PortFieldUtil;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.config.admin.user.UserFields;
import com.vaadin.data.ValidationException;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

public class SmtpConfigForm extends AbstractForm<SmtpConfig, WizardStep2>
{
    /**
     * These constants are the ids of the form's fields and of the test button.
     */
    public static final String TEST_MAIL_BUTTON = "testMailButton";
    public static final String FROM_EMAIL = "fromEmail";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String ENCRYPTION = "encryption";

	private SmtpConfig smtpConfig;
	private Button sendButton;
	private TestMailHelper testMailHelper;

	public SmtpConfigForm(SmtpConfig smtpConfig, WizardStep2 step)
	{
		this.smtpConfig = smtpConfig;
		setController(step);
	}

	protected SmtpConfig getConfig()
	{
		return smtpConfig;
	}

	@Override
	protected void createFields()
	{
	    TextField emailField = UserFields.createEmailField(FROM_EMAIL, true);
	    emailField.setCaption("Sender email");
        bindField(emailField,
                SmtpConfig::getFromEmail,
                SmtpConfig::setFromEmail);
        bindField(createHostField(),
                SmtpConfig::getHost,
                SmtpConfig::setHost);
		// The port field is added through PortFieldUtil, which receives the getter and setter,
		// instead of a direct bindField call.
		PortFieldUtil.addPortField(PORT, "SMTP Port", this,
		        SmtpConfig::getPort,
		        SmtpConfig::setPort);

		bindField(createEncryptionField(),
		        SmtpConfig::getEncryption,
		        SmtpConfig::setEncryption);

	    // The helper is created and attached only here, and detach depends on that having
	    // happened.
	    testMailHelper = new TestMailHelper();

        testMailHelper.attach(this);

        sendButton = new Button("Send Test Email");
        sendButton.setId(TEST_MAIL_BUTTON);
        sendButton.addClickListener(this::sendTestMail);
        // The separators set the test button apart from the bound fields.
        addSeparator();
        addComponent(sendButton);
        addSeparator();
	}

    /**
     * Assumes createFields ran first; otherwise testMailHelper is still null here.
     */
    @Override
    public void detach()
    {
        super.detach();

        testMailHelper.detach();
    }

    /**
     * Callable only after createFields has created sendButton.
     */
    void setTestMailEnabled(boolean enabled)
    {
        sendButton.setEnabled(enabled);
    }

    private TextField createHostField()
    {
        return createTextField(HOST, "SMTP Host", "Please enter an SMTP host name or IP address");
    }

    private EnumShortNameSelect<SmtpConfig.Encryption> createEncryptionField()
    {
        return createEnumField(ENCRYPTION, "Encryption", SmtpConfig.Encryption.class);
    }

    @Override
	protected SmtpConfig getBean()
	{
		return getConfig();
	}

	private void sendTestMail(Button.ClickEvent event)
	{
	    // A fresh SmtpConfig receives the entered values, so unsaved edits can be tested while
	    // smtpConfig stays untouched.
	    SmtpConfig config = new SmtpConfig();
	    try
        {
            // writeBean validates the bound fields. If any of them fails, a ValidationException
            // skips opening the dialog and its message is shown instead.
            writeBean(config);
            new SendTestMailDialog(config).open();
        }
        catch (ValidationException e)
        {
            showError(e.getMessage());
        }
	}
}
