/*
 * Wraps an AbstractTreeGridView in a DeferredTask layout together with an HTML message label and
 * forwards client-side actions to the view. Every factory method ends in the private constructor.
 * The constructor first lets the view add itself to this layout and then adds the label, so the
 * label comes after the view.
 */
package com.torrenex.web.common.hierarchy;

import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.RemoteRunnable;
import com.torrenex.web.common.widgets.DeferredTask;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

/**
 * A wrapper for a tree grid view with a message label.
 */
public class ContentPanel<T extends AbstractTreeGridView> extends DeferredTask implements ClientActionHandler {

  private Label label;

  private T client;

  public static <T extends AbstractTreeGridView> ContentPanel<T> create(T client) {
    return createWithMargins(client, false);
  }

  public static <T extends AbstractTreeGridView> ContentPanel<T> createWithMargins(T client, boolean margins) {
    return createInContext(client, margins, null);
  }

  public static <T extends AbstractTreeGridView> ContentPanel<T> createInContext(T client, boolean margins,
      RemoteRunnable context) {
    return new ContentPanel<>(client, margins, context);
  }

  private ContentPanel(T client, boolean margins, RemoteRunnable context) {
    super(context);
    this.client = client;
    client.addToLayout(this, margins);
    label = new WideLabel("", ContentMode.HTML);
    label.addStyleName("small-margin-top");
    // The horizontal margin style is added only when the view was placed with margins, which keeps
    // the label aligned with it.
    if (margins) {
      label.addStyleName("small-margin-horizontal");
    }
    addComponent(label);
  }

  public T getView() {
    return client;
  }

  public void setLabelText(String text) {
    // A null or empty text hides the label instead of showing an empty line. Any other text is set
    // and made visible.
    if (text == null || text.isEmpty()) {
      label.setVisible(false);
    } else {
      label.setValue(text);
      label.setVisible(true);
    }
  }

  @Override
  public void clientSideAction(String command, int handle) {
    client.clientSideAction(command, handle);
  }
}
