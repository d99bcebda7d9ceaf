package org.vaadin.addons.email;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.Window.Notification;

/** Example: EmailApplication's form sends a mail to a loopback SMTP server (GreenMail). */
public class EmailExample {

    public static void main(String[] args) throws Exception {
        GreenMail smtp = startSmtp();
        try {
            EmailApplication app = new EmailApplication();
            app.init();
            send(app, "bob@localhost", "Hello", "Sent from the Email component");
            for (Notification n : notifications(app)) {
                System.out.println("notification: " + n.getCaption());
            }
            for (MimeMessage m : smtp.getReceivedMessages()) {
                System.out.println("received: from " + Arrays.toString(m.getFrom()) + " to "
                        + Arrays.toString(m.getAllRecipients()) + ", subject \"" + m.getSubject()
                        + "\", body \"" + m.getContent() + "\"");
            }
        } finally {
            smtp.stop();
        }
    }

    /** GreenMail SMTP on 127.0.0.1 and a free port, which JavaMail takes from mail.smtp.port. */
    static GreenMail startSmtp() {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("demo@localhost", "secret"));
        smtp.start();
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        return smtp;
    }

    /** Points the application's Email at the loopback server, fills its form and clicks Send. */
    static void send(EmailApplication app, String to, String subject, String body) {
        Email email = (Email) ((VerticalLayout) app.getMainWindow().getContent()).getComponent(0);
        email.setEmailHost("127.0.0.1");
        email.setUsername("demo@localhost");
        email.setPassword("secret");
        VerticalLayout form = (VerticalLayout) email.getComponentIterator().next();
        ((AbstractTextField) form.getComponent(0)).setValue(to);
        ((AbstractTextField) form.getComponent(1)).setValue(subject);
        ((AbstractTextField) form.getComponent(2)).setValue(body);
        Button sendButton = (Button) form.getComponent(3);
        sendButton.changeVariables(sendButton, Collections.<String, Object>singletonMap("state", true));
    }

    /** The notifications shown on the main window and not yet painted. */
    @SuppressWarnings("unchecked")
    static List<Notification> notifications(EmailApplication app) throws ReflectiveOperationException {
        Field field = Window.class.getDeclaredField("notifications");
        field.setAccessible(true);
        return (List<Notification>) field.get(app.getMainWindow());
    }
}
