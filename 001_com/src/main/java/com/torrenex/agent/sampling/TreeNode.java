package com.torrenex.agent.sampling;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree whose children are kept in a map from a node to itself, so that a key node with
 * the same identity (equals/hashCode of the subclass) finds the existing child.
 */
public abstract class TreeNode implements ProtocolMessage, Comparable {

  public interface NodeVisitor<T extends TreeNode> {
    /**
     * Returns false to skip the node's children; postVisit is then not called for the node.
     */
    boolean preVisit(T node) throws Exception;

    void postVisit(T node) throws Exception;
  }

  protected Map<TreeNode, TreeNode> children;
  private TreeNode parent;

  protected TreeNode() {
  }

  protected TreeNode(TreeNode parent) {
    this.parent = parent;
  }

  /**
   * A new child of this node with the identity of the key.
   */
  protected abstract TreeNode createChildInt(TreeNode key);

  public <T extends TreeNode> T getParent() {
    return (T) parent;
  }

  public void setParent(TreeNode parent) {
    this.parent = parent;
  }

  public <T extends TreeNode> T getChild(TreeNode key) {
    return children == null ? null : (T) children.get(key);
  }

  public <T extends TreeNode> T getOrCreateChild(TreeNode key) {
    TreeNode child = getChild(key);
    if (child == null) {
      child = createChildInt(key);
      addChild(child);
    }
    return (T) child;
  }

  /**
   * Adds a new child with the identity of the key, without looking for an existing one.
   */
  public <T extends TreeNode> T createChild(TreeNode key) {
    TreeNode child = createChildInt(key);
    addChild(child);
    return (T) child;
  }

  protected void addChild(TreeNode child) {
    if (children == null) {
      children = new HashMap<TreeNode, TreeNode>();
    }
    child.setParent(this);
    children.put(child, child);
  }

  public int getChildCount() {
    return children == null ? 0 : children.size();
  }

  public <T extends TreeNode> Collection<T> children() {
    return children == null ? Collections.<T>emptyList() : (Collection<T>) children.keySet();
  }

  /**
   * Visits this node and, where preVisit returns true, its children in pre-order.
   */
  public void visit(NodeVisitor visitor) {
    try {
      visitInt(visitor);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Like visit, with the children of each node visited in the given order.
   */
  public void visit(Comparator<TreeNode> order, NodeVisitor visitor) {
    try {
      visitSorted(order, visitor);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void visitSorted(Comparator<TreeNode> order, NodeVisitor visitor) throws Exception {
    if (visitor.preVisit(this)) {
      if (children != null) {
        List<TreeNode> sorted = new ArrayList<TreeNode>(children.keySet());
        sorted.sort(order);
        for (TreeNode child : sorted) {
          child.visitSorted(order, visitor);
        }
      }
      visitor.postVisit(this);
    }
  }

  private void visitInt(NodeVisitor visitor) throws Exception {
    if (visitor.preVisit(this)) {
      if (children != null) {
        for (TreeNode child : children.keySet()) {
          child.visitInt(visitor);
        }
      }
      visitor.postVisit(this);
    }
  }

  /**
   * Reads the children after the subclass has read this node's own fields.
   */
  public void read(ProtocolContext context, DataInputStream is) throws IOException {
    int count = is.readInt();
    for (int i = 0; i < count; i++) {
      TreeNode child = createChildInt(null);
      child.read(context, is);
      addChild(child);
    }
  }

  /**
   * Writes the children after the subclass has written this node's own fields.
   */
  public void write(ProtocolContext context, DataOutputStream os) throws IOException {
    os.writeInt(getChildCount());
    for (TreeNode child : children()) {
      child.write(context, os);
    }
  }
}
