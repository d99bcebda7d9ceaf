/*
 * Builds a dialog of three icon-and-HTML notices about a new major version, plus a mute checkbox
 * placed beside the buttons. Links point to the whatsNew, upgrade and order targets on the
 * application's upgrade URL. The checkbox is created in createComponents and added in addControls,
 * so the base dialog must call these in that order. After the dialog closes, UpdateManager reads
 * isMuted to decide whether to mute the running major version.
 */
package com.welneria.framework.update;

import com.welneria.framework.Application;
import com.welneria.framework.i18n.Description;
import com.welneria.framework.ui.HtmlLabel;
import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.ui.StandardDialog;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Dialog that informs the user that a new major version is available. It links to the new features and to
 * the upgrade and order pages, and lets the user mute the message for the current major version.
 */
public class MajorUpdateDialog extends StandardDialog {
  /**
   * Icons are loaded once at class initialization and shared by all instances.
   */
  private static Icon availableIcon = IconLoader.load("major_available_32.png");
  private static Icon upgradeSupportIcon = IconLoader.load("major_upgrade_support_32.png");
  private static Icon keyIcon = IconLoader.KEY_ICON;

  /**
   * Null until createComponents runs.
   */
  private JCheckBox muteCheckBox;

  public MajorUpdateDialog(Window owner) {
    super(owner);
    initialize();

  }

  public boolean isMuted() {
    // Reflects the checkbox at the time of the call, so it is meant to be read after the dialog
    // has closed.
    return muteCheckBox.isSelected();
  }

  @Override
  protected int getInitialWidth() {
    return -1;
  }

  @Override
  protected int getInitialHeight() {
    return -1;
  }

  @Nls
  @Override
  protected String getDialogTitle() {
    return MessageBundle.getMessage("major.update.available.title");
  }

  @Override
  protected JComponent createContent() {
    // Two columns separated by a paragraph gap, with the text column growing. Because of "wrap",
    // each addNotice call fills exactly one row.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));
    // Each message falls back to an English HTML default whose links come from buildLink.
    addNotice(panel, availableIcon, MessageBundle.getOrDefault("major.upgrade.notice.features", "A new major version is available, "
        + "please have a look at the <a href=\"" + buildLink("whatsNew") + "\">new features</a> that were added."));
    addNotice(panel, upgradeSupportIcon, MessageBundle.getOrDefault("major.upgrade.notice.support", "To support current operating system "
        + "releases and current Java versions, it is recommended to use the latest release."));
    addNotice(panel, keyIcon, MessageBundle.getOrDefault("major.upgrade.notice.key", "You can <a href=\"" + buildLink("upgrade")
        + "\">upgrade your key online</a> if you are eligible for a free upgrade or <a href=\"" + buildLink("order") + "\">order an upgrade</a>."));
    return panel;
  }

  private void addNotice(JPanel panel, Icon icon, @Description String text) {
    // The same gaps go on both cells so icon and text start and end on the same row spacing.
    final String gaps = "gaptop unrel, gapbottom para";
    panel.add(new JLabel(icon), "aligny top, " + gaps);
    // The fixed width of 350 makes long HTML text wrap instead of widening the dialog.
    panel.add(new HtmlLabel(text).getComponent(), "grow, " + gaps + ", w 350");
  }

  private String buildLink(@Description String target) {
    // The parameter is appended with "&", which assumes the upgrade URL already carries a query
    // string. For example, target "order" yields the URL followed by "&target=order".
    return Application.getInstance().getUpgradeUrl() + "&target=" + target;
  }

  @Override
  protected void addControls(JPanel panel) {
    super.addControls(panel);
    // The MigLayout tag "left" keeps the checkbox at the left of the button bar.
    panel.add(muteCheckBox, "tag left");
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    muteCheckBox = new JCheckBox(MessageBundle.getMessage("major.update.mute.message.label"));
  }

  @Override
  protected void initDialog() {
    super.initDialog();
    // Only the confirming button stays visible.
    getCancelButton().setVisible(false);
    // pack() runs before getInitialBounds() so the bounds are computed from the laid-out preferred
    // size.
    pack();
    setBounds(getInitialBounds());
  }
}
