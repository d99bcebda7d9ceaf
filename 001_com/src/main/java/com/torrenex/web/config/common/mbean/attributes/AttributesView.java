/*
 * Wraps an ObjectAttributeTree in a full-size layout and passes client actions and new MBean
 * results straight to it. The tree comes from the overridable createTree, which runs inside the
 * constructor, so an override executes before any subclass fields are initialised.
 */
package com.torrenex.web.config.common.mbean.attributes;

import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.widgets.CompactLayout;

/**
 * View that shows the most recently retrieved attribute data.
 */
public class AttributesView extends CompactLayout implements ClientActionHandler
{
  private ObjectAttributeTree tree;

  public AttributesView()
  {
    setSizeFull();
    tree = createTree();
    tree.addToLayout(this, false);
  }

  protected ObjectAttributeTree createTree()
  {
    return new ObjectAttributeTree();
  }

  @Override
  public void clientSideAction(String actionId, int actionKey)
  {
    tree.clientSideAction(actionId, actionKey);
  }

  public void setResult(MBeanResult result, boolean expand)
  {
    tree.setResult(result, expand);
  }

  public ObjectAttributeTree getTree()
  {
    return tree;
  }
}
