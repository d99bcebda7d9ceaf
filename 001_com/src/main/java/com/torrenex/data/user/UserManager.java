package com.torrenex.data.user;

import javax.security.auth.login.CredentialException;
import com.torrenex.persistence.XmlBeanStore;

import java.util.List;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The user accounts, kept in the configuration database as XML beans.
 */
@Singleton
public class UserManager {
    private final XmlBeanStore store;

    @Inject
    public UserManager(XmlBeanStore store) {
        this.store = store;
    }

    public List<User> getAllUsers() {
        return store.findAll(User.class);
    }

    public User getByLoginName(String loginName) {
        for (User user : getAllUsers()) {
            if (user.getLoginName().equals(loginName)) {
                return user;
            }
        }
        return null;
    }

    public void store(User user) throws CredentialException {
        store.save(User.class, user);
    }
}
