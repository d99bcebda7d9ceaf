/*
 * Edits users in a single-selection grid: users are loaded from the remote service, and saving
 * sends the selector's change set. A map of online users, keyed by id, is filled when the grid is
 * configured and again on each refreshTriggered. That map sets each row's style, supplies the
 * last-login date of online users, and blocks editing or deleting of online users. The signed-in
 * user is blocked as well. New users start with one empty group name.
 */
package com.torrenex.web.config.admin.user;

import com.welneria.framework.events.ModifiedListener;
import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.user.User;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ConfigSection;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.containers.ValueConverters;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.CredentialException;

public class UserSelector extends SelectorBase<User> implements ConfigSection
{
   public static final String USER_SELECTOR_ID = "userSelector";
   /**
    * Null until reloadUsersById first runs inside configureGrid, so anything that reads it depends
    * on the grid having been configured.
    */
   private Map<Long, User> usersById;
   private Grid.Column<User, String> loginNameColumn;
   
   
   public UserSelector(ModifiedListener context)
   {
      initSelector();
      addChangeListener(context);
   }
   

   @Override
   protected Grid.Column<User, ?> getSortColumn()
   {
      return loginNameColumn;
   }

   @Override
   public Class<User> getItemClass()
   {
      return User.class;
   }

   @Override
   public String getSelectorId()
   {
      return USER_SELECTOR_ID;
   }

   @Override
   protected Collection<? extends User> loadItems() throws RemoteException
   {
      return getApplicationContext().getRemoteService().getUsers();
   }

   @Override
   protected void saveItems(List<User> items) throws RemoteException
   {
      try
      {
         // The change set is saved, not the list passed in. A CredentialException only shows an
         // error notification and is not rethrown, so the caller cannot tell that the save failed.
         getApplicationContext().getRemoteService().saveUsers(getChangeSet());
      }
      catch (CredentialException e)
      {
         Notification.show("There was an error while saving passwords.", e.getMessage(), Notification.Type.ERROR_MESSAGE);
      }
   }

   @Override
   public String getItemName(boolean plural)
   {
      return plural ? "users" : "user";
   }

   @Override
   protected void configureGrid(SelectorGrid<User> grid)
   {
      super.configureGrid(grid);

      // Kept in a field because getSortColumn returns it, which makes the grid sort by login name.
      loginNameColumn = grid.addColumn(User::getLoginName)
            .setCaption("User Name").setWidth(150);
      
      grid.addColumn(User::getFullName)
         .setCaption("Full Name").setWidth(250);
   
      grid.addColumn(User::getEmail)
         .setCaption("Email").setWidth(250);
   
      grid.addColumn(User::getAccessLevel)
         .setCaption("Access Level").setWidth(100);
   
      // The cell holds HTML, the user icon markup followed by the formatted last-login text, so it
      // needs an HtmlRenderer rather than the default text renderer.
      grid.addColumn(this::getLastLoginHtml, new HtmlRenderer())
         .setCaption("Last Login").setExpandRatio(1);
      grid.setStyleGenerator(this::rowStyle);
   
      reloadUsersById();
   }

   private String getLastLoginHtml(User user)
   {
      return IconSet.USER.getHtml() + NameFormatter.format(getLastLoginText(user), false);
   }

   private String getLastLoginText(User user)
   {
      // the entry of a logged in user is preferred, it carries the current last login
      User cached = usersById.get(user.getId());
      // For example, an offline user with no last login shows "[never logged in]", while an online
      // user shows the date from the online entry, not from the grid row.
      Date lastLogin;
      if (cached != null)
         lastLogin =  cached.getLastLogin();
      else 
         lastLogin = user.getLastLogin();
      if (lastLogin == null)
         return "[never logged in]";
      else
         return ValueConverters.formatDate(lastLogin, getApplicationContext().getDateFormat());
   }

   protected User createNewItem()
   {
      User user = new User();
      List<String> list = new ArrayList<>();
      // The group list starts with one empty name rather than being empty.
      list.add("");
      user.setGroupNames(list);
      return user;
   }

   @Override
   public AbstractEditForm<User> createDataProvider()
   {
      return new UserForm();
   }
   
   /**
    * Returns false for the current user and for any user with an active session, so neither can be
    * edited or deleted. All other users fall back to the superclass check.
    */
   protected boolean isUserSelectable(User user)
   {
      // the current user and users with an active session can't be selected
      Long id = user.getId();
      // The id of a new, unsaved user may be null; Long.equals(null) is false, so such a user gets
      // past this check.
      if (getApplicationContext().getUser().getId().equals(id))
         return false;
      if (usersById.containsKey(id))
         return false;
      // call super implementation
      return super.canEdit(user);
   }

   private void reloadUsersById()
   {
      // The map is created once and cleared on every reload, so users who have gone offline drop
      // out. If the remote call fails, the map keeps whatever entries were added before the
      // exception, possibly none, and a connection error is shown.
      if (usersById == null)
         usersById = new HashMap<>();
      try
      {
         usersById.clear();
         for (User user : getApplicationContext().getRemoteService().getOnlineUsers())
            usersById.put(user.getId(), user);
      }
      catch (RemoteException e)
      {
         TorrenexApplication.showConnectionError(e);
      }
   }

   @Override
   public void refreshTriggered()
   {
      // The online map is rebuilt before the container refresh so the re-rendered rows pick up the
      // current styles and last-login dates.
      reloadUsersById();
      getDataContainer().refreshAll();
   }

   @Override
   protected Grid.SelectionMode getSelectionMode()
   {
      return Grid.SelectionMode.SINGLE;
   }

   @Override
   protected void decorateTop(VerticalLayout layout)
   {
      super.decorateTop(layout);
      // Removes the margin that the superclass layout may have set.
      layout.setMargin(false);
   }

   @Override
   protected User createDefaultItem()
   {
      return createNewItem();
   }

   @Override
   protected boolean canEdit(User user)
   {
      // Editing and deleting go through the same check, so a user is either open to both or to
      // neither.
      return isUserSelectable(user);
   }

   @Override
   protected boolean isDeletable(User user)
   {
      return isUserSelectable(user);
   }

   private String rowStyle(User user)
   {
      // An online user is "active" whatever its last login. An offline user with a null last login
      // is "inactive-disabled", and any other offline user is "inactive".
      if (usersById.containsKey(user.getId()))
         return "active";
      else if (user.getLastLogin() == null)
         return "inactive-disabled";
      else
         return "inactive";
   }
}
