/*
 * Builds the user-administration view: a captioned panel with the LDAP server status and a
 * Configure button, above a user selector that takes the remaining space. The button opens an
 * LdapConfigEditor on the global LDAP config. The editor's callback re-reads the status and
 * notifies the shared ModifiedListener, which the selector also receives. Saving users is left to
 * refresh, which delegates to the selector.
 */
package com.torrenex.web.config.admin.user;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.web.config.admin.global.LdapConfigEditor;
import com.torrenex.web.config.common.ConfigButtonPanel;
import com.vaadin.ui.VerticalLayout;

public class LdapConfigLayout extends VerticalLayout
{
   private ModifiedListener context;
   private GlobalConfig globalConfig;
   private ConfigButtonPanel ldapPanel;
   private UserSelector userSelector;

   public LdapConfigLayout(ModifiedListener context, GlobalConfig globalConfig)
   {
      this.context = context;
      this.globalConfig = globalConfig;
      
      userSelector = new UserSelector(context);
      
      ldapPanel = new ConfigButtonPanel("External Authentication", "LDAP server", this::openLdapConfig);

      // The status is filled before the panel is shown, so the label never appears with only its
      // prefix.
      updateStatus();
      
      addComponent(ldapPanel);
      addComponentsAndExpand(userSelector);
   }

   /**
    * Called when the settings are applied: stores the users as the selector holds them.
    */
   public void refresh()
   {
      userSelector.save();
   }

   private void updateStatus()
   {
      ldapPanel.setStatus(globalConfig.getLdapConfig().getVerbose());
   }

   private void openLdapConfig()
   {
      new LdapConfigEditor(globalConfig.getLdapConfig(), () -> 
      {
         // The editor may have changed the config's verbose text, so the label is rebuilt from it
         // before the change is reported.
         updateStatus();
         context.modified();
      }).open();
   }

}
