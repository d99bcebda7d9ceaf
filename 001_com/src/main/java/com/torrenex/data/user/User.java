package com.torrenex.data.user;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.user.viewsettings.ViewSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user account: local (with a password hash) or from LDAP (with its DN). Users below
 * administrator level see only the groups named in groupNames.
 */
public class User extends AbstractXmlBean implements UserSpec {
    private String loginName = "";
    private String fullName = "";
    private String email = "";
    private String passwordHash;
    private AccessLevel accessLevel = AccessLevel.VIEWER;
    private UserType userType = UserType.LOCAL;
    private List<String> groupNames = new ArrayList<>();
    private Date lastLogin;
    private String ldapDn = "";
    private boolean mustChangePassword;
    private ViewSettings viewSettings = new ViewSettings();

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        String old = this.loginName;
        this.loginName = loginName;
        fireBeanChanged(old, loginName);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        String old = this.fullName;
        this.fullName = fullName;
        fireBeanChanged(old, fullName);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        String old = this.email;
        this.email = email;
        fireBeanChanged(old, email);
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        String old = this.passwordHash;
        this.passwordHash = passwordHash;
        fireBeanChanged(old, passwordHash);
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        AccessLevel old = this.accessLevel;
        this.accessLevel = accessLevel;
        fireBeanChanged(old, accessLevel);
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        UserType old = this.userType;
        this.userType = userType;
        fireBeanChanged(old, userType);
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        List<String> old = this.groupNames;
        this.groupNames = groupNames;
        fireBeanChanged(old, groupNames);
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        Date old = this.lastLogin;
        this.lastLogin = lastLogin;
        fireBeanChanged(old, lastLogin);
    }

    public String getLdapDn() {
        return ldapDn;
    }

    public void setLdapDn(String ldapDn) {
        String old = this.ldapDn;
        this.ldapDn = ldapDn;
        fireBeanChanged(old, ldapDn);
    }

    public boolean isMustChangePassword() {
        return mustChangePassword;
    }

    public void setMustChangePassword(boolean mustChangePassword) {
        boolean old = this.mustChangePassword;
        this.mustChangePassword = mustChangePassword;
        fireBeanChanged(old, mustChangePassword);
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    public void setViewSettings(ViewSettings viewSettings) {
        ViewSettings old = this.viewSettings;
        this.viewSettings = viewSettings;
        fireBeanChanged(old, viewSettings);
    }
}
