/*
 * Presents an SmtpConfig as a configuration page, using an SmtpConfigForm under a fixed title and
 * header. The page passes itself to the form as the form's WizardStep2 controller. The
 * ModifiedListener is handed to BeanConfigPanel together with the config.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.config.common.BeanConfigPanel;

public class SmtpConfigPage extends BeanConfigPanel<SmtpConfig>
{
    public SmtpConfigPage(SmtpConfig config, ModifiedListener context)
    {
        super(config, context);
    }

    @Override
    protected AbstractForm createModel(SmtpConfig config)
    {
        // Passing this makes the page the controller that the form reports to.
        return new SmtpConfigForm(config, this);
    }

    @Override
    protected String getTitle()
    {
        return "SMTP Configuration";
    }

    @Override
    protected DialogHeader getHeader()
    {
        return new DialogHeader("email_server.svg", "Configure the SMTP server",
                "A valid SMTP server configuration is required for sending emails");
    }
}
