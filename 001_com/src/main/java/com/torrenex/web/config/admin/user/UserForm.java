/*
 * Edits a User: createFields builds and binds the fields in a fixed order. refresh and
 * user-initiated type changes then run updateVisibility, which shows the local-account fields or
 * the LDAP DN field depending on the type. buildExtraContent adds a group selector, enabled only
 * while the chosen access level does not report isAllGroups. save writes the form first and saves
 * the groups only if that succeeds. A ChangePasswordHolder subclass ties the must-change-password
 * box to whether a password change is requested.
 */
package com.torrenex.web.config.admin.user;

import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.vaadin.data.HasValue.ValueChangeEvent;
import com.vaadin.data.HasValue.ValueChangeListener;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class UserForm extends AbstractEditForm<User> {

    public static final String USER_TYPE = "userType";
    public static final String LDAP_DN = "ldapDn";
    public static final String MUST_CHANGE_PASSWORD = "mustChangePassword";
    public static final String ACCESS_LEVEL = "accessLevel";

    private EnumShortNameSelect<UserType> userTypeField;
    private TextField ldapDnField;
    private TextField fullNameField;
    private TextField emailField;
    private AbstractOrderedLayout contentLayout;
    private ChangePasswordHolder userMappingPanel;
    /**
     * Stays null until buildExtraContent runs, which is why updateGroupState checks it before use.
     */
    private AssociatedGroupSelector groupSelectionPanel;
    private CheckBox mustChangePasswordBox;
    private EnumShortNameSelect<AccessLevel> accessLevelField;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void createFields() {
        // Uniqueness is checked against the host's current items, with the edited bean excluded by
        // identity.
        UserFields.addLoginNameField(getHost().getItems(), getBean(), this);
        userTypeField = createUserTypeField();
        bindField(userTypeField, (ValueProvider<User, UserType> & Serializable) User::getUserType,
                (Setter<User, UserType> & Serializable) User::setUserType);
        ldapDnField = createLdapDnField();
        bindField(ldapDnField, (ValueProvider<User, String> & Serializable) User::getLdapDn,
                (Setter<User, String> & Serializable) User::setLdapDn);
        fullNameField = UserFields.addFullNameField(this);
        emailField = UserFields.addEmailField(this, false);
        // Captured here so updateVisibility can later toggle the no-bottom-padding style on this
        // layout.
        contentLayout = getActiveLayout();
        // Uses CREATE for a new bean and EDIT otherwise. The override keeps the must-change box
        // enabled only while a password change is requested. The box is assigned only after the
        // holder is constructed, so the null check covers calls made before then.
        userMappingPanel = new ChangePasswordHolder(isNewBean() ? SelectorAction.CREATE : SelectorAction.EDIT, false, this) {
            @Override
            public void updateFieldsEnabled() {
                super.updateFieldsEnabled();
                if (mustChangePasswordBox != null) {
                    setFieldEnabled(mustChangePasswordBox, isPasswordChangeRequested());
                }
            }
        };
        mustChangePasswordBox = createMustChangePasswordField();
        bindField(mustChangePasswordBox,
                (ValueProvider<User, Boolean> & Serializable) User::isMustChangePassword,
                (Setter<User, Boolean> & Serializable) (s, v) -> s.setMustChangePassword(v));
        nextFormSection(true);
        // The bean's id decides whether the field locks itself; for a new user the id may be null,
        // which leaves it editable.
        accessLevelField =
                UserFields.createAccessLevelField(ACCESS_LEVEL, getBean().getId());
        bindField(accessLevelField, (ValueProvider<User, AccessLevel> & Serializable) User::getAccessLevel,
                (Setter<User, AccessLevel> & Serializable) (s, v) -> s.setAccessLevel(v));
    }

    /**
     * Returns false while the application runs as an integration test, and true otherwise.
     */
    protected boolean isEditable() {
        return !TorrenexApplication.getInstance().isIntegrationTest();
    }

    @Override
    protected void refresh() {
        super.refresh();
        // Runs after super.refresh so the shown fields match the user type just loaded.
        updateVisibility();
    }

    private EnumShortNameSelect<UserType> createUserTypeField() {
        EnumShortNameSelect<UserType> userTypeField = createEnumField(USER_TYPE, "Type", UserType.class);
        userTypeField.addValueChangeListener(
                (ValueChangeListener<UserType> & Serializable) this::onUserTypeChanged);
        return userTypeField;
    }

    @NotNull
    private TextField createLdapDnField() {
        TextField ldapDnField =
                createTextField(LDAP_DN, "LDAP user DN", "Please enter a DN for the user");
        addAssociated(ldapDnField,
                new HtmlLabel("A valid LDAP server configuration is required.<br><br>Instead of "
                        + "specifying DNs for each user, you can also configure automatic user mapping "
                        + "in the LDAP server configuration."));
        return ldapDnField;
    }

    @NotNull
    private CheckBox createMustChangePasswordField() {
        CheckBox mustChangeField = createCheckBox(MUST_CHANGE_PASSWORD,
                "Must change on next login");
        return mustChangeField;
    }

    /**
     * LOCAL shows full name, email and the must-change box, enables the password fields, and
     * removes the padding style. LDAP shows only the DN field. A null or other type hides both
     * sets.
     */
    private void updateVisibility() {
        UserType userType = userTypeField.getValue();
        boolean localUser = userType == UserType.LOCAL;
        if (localUser) {
            contentLayout.removeStyleName("no-bottom-padding");
        } else {
            contentLayout.addStyleName("no-bottom-padding");
        }
        setFieldVisible(fullNameField, localUser);
        setFieldVisible(emailField, localUser);
        userMappingPanel.setFieldsEnabled(localUser);
        setFieldVisible(mustChangePasswordBox, localUser);

        boolean ldapUser = userType == UserType.LDAP;
        setFieldVisible(ldapDnField, ldapUser);

        // Refreshes the password holder too, so the must-change box is re-enabled or disabled
        // after its visibility changes.
        updateGroupState();
    }

    @Override
    protected void buildExtraContent(VerticalLayout contentLayout) {
        super.buildExtraContent(contentLayout);

        groupSelectionPanel = new AssociatedGroupSelector(getBean(), false);
        contentLayout.addComponent(groupSelectionPanel);

        // The listener is attached here rather than in createFields because the group selector
        // exists only from this point. The following call sets its initial enabled state.
        accessLevelField.addValueChangeListener(
                (ValueChangeListener<AccessLevel> & Serializable) this::onAccessLevelChanged);
        updateGroupState();
    }

    @Override
    public boolean save(boolean logError) {
        // Groups are saved only after the form was written, so invalid values leave the groups
        // unsaved.
        if (!super.save(logError)) {
            return false;
        }
        groupSelectionPanel.save();
        return true;
    }

    private void updateGroupState() {
        userMappingPanel.updateFieldsEnabled();

        if (groupSelectionPanel != null) {
            // For example, switching to a level whose isAllGroups is true disables the selector,
            // and switching back enables it.
            boolean groupsEnabled = !accessLevelField.getValue().isAllGroups();
            groupSelectionPanel.setEnabled(groupsEnabled);
        }
    }

    @Override
    public String getDialogWidth() {
        return "40em";
    }

    private void onAccessLevelChanged(ValueChangeEvent<AccessLevel> event) {
        updateGroupState();
    }

    private void onUserTypeChanged(ValueChangeEvent<UserType> e) {
        // Programmatic value changes are ignored here. refresh already calls updateVisibility
        // itself.
        if (e.isUserOriginated()) {
            updateVisibility();
        }
    }
}
