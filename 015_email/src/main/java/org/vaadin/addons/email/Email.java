package org.vaadin.addons.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.vaadin.Application;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window.Notification;

/**
 * A form (to, subject, body) whose Send button sends the mail over SMTP with JavaMail, from and
 * authenticated as the username, and shows the outcome on the application's main window. JavaMail
 * settings other than the host, such as mail.smtp.port, come from the system properties.
 */
@SuppressWarnings("serial")
public class Email extends CustomComponent {

    private final Application application;
    private final TextField to = new TextField("To");
    private final TextField subject = new TextField("Subject");
    private final TextArea body = new TextArea("Body");
    private String emailHost;
    private String username;
    private String password;

    public Email(Application application) {
        this.application = application;
        VerticalLayout form = new VerticalLayout();
        form.addComponent(to);
        form.addComponent(subject);
        form.addComponent(body);
        form.addComponent(new Button("Send", new Button.ClickListener() {
            public void buttonClick(Button.ClickEvent event) {
                send();
            }
        }));
        setCompositionRoot(form);
    }

    public void setEmailHost(String emailHost) {
        this.emailHost = emailHost;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private void send() {
        Properties properties = new Properties(System.getProperties());
        properties.setProperty("mail.smtp.host", emailHost);
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(username));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse((String) to.getValue()));
            message.setSubject((String) subject.getValue());
            message.setText((String) body.getValue());
            Transport.send(message, username, password);
            application.getMainWindow().showNotification("Email sent to " + to.getValue());
        } catch (MessagingException e) {
            application.getMainWindow().showNotification("Email not sent", e.getMessage(),
                    Notification.TYPE_ERROR_MESSAGE);
        }
    }
}
