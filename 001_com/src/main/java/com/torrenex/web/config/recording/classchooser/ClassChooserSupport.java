/*
 * Builds the menu button that starts choosing classes or packages and opens the right chooser for
 * each menu item. Each item records the chosen BrowseMode before acting. The JVM item and the
 * archive item each create their panel on first use and reuse it afterwards. The manual item only
 * notifies the listener. The chooser mode decides which source a panel gets.
 */
package com.torrenex.web.config.recording.classchooser;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.MenuItemFactory;
import com.torrenex.web.common.widgets.MenuButton;
import com.torrenex.web.config.recording.classchooser.archive.ClassSource;
import com.torrenex.web.config.recording.classchooser.archive.PackageSource;
import com.torrenex.web.config.recording.filter.AbstractClassList;
import com.torrenex.web.config.recording.filter.ClassCounts;
import com.torrenex.web.config.recording.filter.ClassNames;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Component;

import java.util.EnumSet;

public class ClassChooserSupport
{
   public final static String CHOOSE_CLASS_BUTTON_ID = "chooseClassButton";

   private final static FontIcon SEARCH_ICON = IconSet.SEARCH;

   private final static FontIcon VM_ICON = IconSet.VM;

   private final static FontIcon JAR_ICON = IconSet.JAR;

   private final static FontIcon KEYBOARD_ICON = IconSet.KEYBOARD;

   /**
    * Fixed at construction; chooses both the menu wording and which source class each panel uses.
    */
   private ChooserMode mode;

   /**
    * May be null, which the menu text reports as browsing all connected JVMs.
    */
   private VM vm;

   private SelectionListener2 listener;

   /**
    * Created lazily and kept, so its source and tree survive being closed and reopened.
    */
   private ClassChooserPanel classTreePanel;

   private ClassChooserPanel packagePanel;

   /**
    * Stays null until the user picks a menu item.
    */
   private BrowseMode browseMode;

   public ClassChooserSupport(ChooserMode mode, VM vm, SelectionListener2 listener)
   {
      this.mode = mode;
      this.vm = vm;
      this.listener = listener;
   }

   protected void setListener(SelectionListener2 listener)
   {
      this.listener = listener;
   }

   protected BrowseMode getBrowseMode()
   {
      return browseMode;
   }

   /**
    * Returns null unless the user is browsing JVMs; there the VM comes from the class list source
    * that createSource produces.
    */
   protected VM getSelectedVm()
   {
      // Switching on a null enum throws NullPointerException, so call this only after a menu item
      // has set browseMode.
      switch (browseMode)
      {
         case BROWSE_VMS:
            // Both ClassNames and the ClassCounts of PACKAGES mode are class lists that hold the
            // VM. Throws NullPointerException if the class tree was never opened.
            return ((AbstractClassList<?>) classTreePanel.getSource()).getVm();
         case BROWSE_ARCHIVES:
            return null;
         case MANUAL:
            return null;
      }
      return null;
   }

   public void addMenuItems(MenuItemFactory menuItems, EnumSet<BrowseMode> allowedModes)
   {
      if (allowedModes.contains(BrowseMode.BROWSE_VMS))
      {
         // For example, mode PACKAGES with vm null gives "Browse packages in connected JVMs".
         menuItems.addMenuItem("Browse " + getTitle() + (vm != null ? " in the selected JVM" : " in connected JVMs"),
            VM_ICON, item ->
            {
               browseMode = BrowseMode.BROWSE_VMS;
               showClassTree();
            });
      }
      if (allowedModes.contains(BrowseMode.BROWSE_ARCHIVES))
      {
         menuItems.addMenuItem("Browse " + getTitle() + " in JAR, WAR and EAR files", JAR_ICON, item ->
         {
            browseMode = BrowseMode.BROWSE_ARCHIVES;
            showPackageTree();
         });
      }
      if (allowedModes.contains(BrowseMode.MANUAL))
      {
         menuItems.addMenuItem("Manual entry", KEYBOARD_ICON, item ->
         {
            browseMode = BrowseMode.MANUAL;
            // A null selection tells the listener that no tree was used; it can check
            // getBrowseMode to see manual entry.
            listener.selectionPerformed(null);
         });
      }
   }

   protected String getTitle()
   {
      return mode.getValue();
   }

   private void showClassTree()
   {
      if (classTreePanel == null)
      {
         classTreePanel = new ClassChooserPanel(listener, createSource(mode));
      }
      classTreePanel.open();
   }

   private ChooserSource createSource(ChooserMode mode)
   {
      // The JVM-backed sources get the vm field; the boolean is the only difference between the
      // two class modes.
      switch (mode)
      {
         case TRANSACTION_CLASSES:
            return new ClassNames(vm, false);
         case ALL_CLASSES:
            return new ClassNames(vm, true);
         case PACKAGES:
            return new ClassCounts(vm);
         default:
            // Not reached for the three existing constants; a new ChooserMode constant must be
            // added here too.
            throw new RuntimeException(mode.name());
      }
   }

   private void showPackageTree()
   {
      if (packagePanel == null)
      {
         packagePanel = new ClassChooserPanel(listener, createPackageSource());
      }
      packagePanel.open();
   }

   private ChooserSource createPackageSource()
   {
      // Both class modes share ClassSource, because archive scanning does not separate the two.
      switch (mode)
      {
         case TRANSACTION_CLASSES:
         case ALL_CLASSES:
            return new ClassSource();
         case PACKAGES:
            return new PackageSource();
         default:
            throw new RuntimeException(mode.name());
      }
   }

   public Component createChooseButton(EnumSet<BrowseMode> browseModes, String help)
   {
      MenuButton button = new MenuButton(help, false);
      button.setId(CHOOSE_CLASS_BUTTON_ID);
      button.setIcon(SEARCH_ICON);
      // The button itself serves as the MenuItemFactory, so its menu holds only the items for the
      // allowed modes.
      addMenuItems(button, browseModes);
      return button;
   }
}
