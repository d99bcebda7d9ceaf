package org.vaadin.addons.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.vaadin.ui.Window.Notification;

class EmailTest {

    private GreenMail smtp;
    private final EmailApplication app = new EmailApplication();

    @BeforeEach
    void start() {
        smtp = EmailExample.startSmtp();
        app.init();
    }

    @AfterEach
    void stop() {
        smtp.stop();
    }

    @Test
    void sendsTheFormOverSmtp() throws Exception {
        EmailExample.send(app, "bob@localhost", "Hello", "Hi Bob");

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("bob@localhost", received[0].getAllRecipients()[0].toString());
        assertEquals("demo@localhost", received[0].getFrom()[0].toString());
        assertEquals("Hello", received[0].getSubject());
        assertEquals("Hi Bob", received[0].getContent());
        assertEquals("Email sent to bob@localhost", EmailExample.notifications(app).get(0).getCaption());
    }

    @Test
    void refusesAnEmptyRecipient() throws Exception {
        EmailExample.send(app, "", "Hello", "Hi");

        assertEquals(0, smtp.getReceivedMessages().length);
        List<Notification> shown = EmailExample.notifications(app);
        assertEquals(1, shown.size());
        assertEquals("error", shown.get(0).getStyleName());
        assertEquals("Email not sent", shown.get(0).getCaption());
        assertEquals("No recipient addresses", shown.get(0).getDescription());
    }
}
