package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

import java.util.ArrayList;
import java.util.List;

public class LdapConfig extends AbstractXmlBean implements AuthenticationContainer {
    private String url = "";
    private boolean useStartTls;
    private boolean authenticate;
    private String userName = "";
    private String password = "";
    private List<LdapUserMapping> userMappings = new ArrayList<>();

    public void fireUserMappingsChanged() {
        fireBeanChanged();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        String old = this.url;
        this.url = url;
        fireBeanChanged(old, url);
    }

    public boolean isUseStartTls() {
        return useStartTls;
    }

    public void setUseStartTls(boolean useStartTls) {
        boolean old = this.useStartTls;
        this.useStartTls = useStartTls;
        fireBeanChanged(old, useStartTls);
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

    public List<LdapUserMapping> getUserMappings() {
        return userMappings;
    }

    public void setUserMappings(List<LdapUserMapping> userMappings) {
        List<LdapUserMapping> old = this.userMappings;
        this.userMappings = userMappings;
        fireBeanChanged(old, userMappings);
    }

    /**
     * A one-line status of the settings.
     */
    public String getVerbose() {
        if (url == null || url.isEmpty()) {
            return "Not configured";
        }
        return url + (useStartTls ? " (StartTLS)" : "");
    }
}
