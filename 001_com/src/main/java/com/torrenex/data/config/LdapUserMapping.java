package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.user.AccessLevel;

/**
 * Users found below the search base with the filter get the access level.
 */
public class LdapUserMapping extends AbstractXmlBean {
    private String searchBase = "";
    private String userFilter = "";
    private AccessLevel accessLevel;

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        String old = this.searchBase;
        this.searchBase = searchBase;
        fireBeanChanged(old, searchBase);
    }

    public String getUserFilter() {
        return userFilter;
    }

    public void setUserFilter(String userFilter) {
        String old = this.userFilter;
        this.userFilter = userFilter;
        fireBeanChanged(old, userFilter);
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        AccessLevel old = this.accessLevel;
        this.accessLevel = accessLevel;
        fireBeanChanged(old, accessLevel);
    }
}
