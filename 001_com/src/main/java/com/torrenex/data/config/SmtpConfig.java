package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

public class SmtpConfig extends AbstractXmlBean implements AuthenticationContainer {

    public enum Encryption {
        NONE("None"),
        SSL("SSL/TLS"),
        STARTTLS("STARTTLS");

        private final String caption;

        Encryption(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    private String host = "";
    private int port = 25;
    private Encryption encryption = Encryption.NONE;
    private String fromEmail = "";
    private boolean authenticate;
    private String userName = "";
    private String password = "";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        String old = this.host;
        this.host = host;
        fireBeanChanged(old, host);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        int old = this.port;
        this.port = port;
        fireBeanChanged(old, port);
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        Encryption old = this.encryption;
        this.encryption = encryption;
        fireBeanChanged(old, encryption);
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        String old = this.fromEmail;
        this.fromEmail = fromEmail;
        fireBeanChanged(old, fromEmail);
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(boolean authenticate) {
        boolean old = this.authenticate;
        this.authenticate = authenticate;
        fireBeanChanged(old, authenticate);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        String old = this.userName;
        this.userName = userName;
        fireBeanChanged(old, userName);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        String old = this.password;
        this.password = password;
        fireBeanChanged(old, password);
    }

    /**
     * A one-line status of the settings.
     */
    public String getVerbose() {
        if (host == null || host.isEmpty()) {
            return "Not configured";
        }
        return host + ":" + port + (encryption == Encryption.NONE ? "" : " (" + encryption + ")");
    }
}
