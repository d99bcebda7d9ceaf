package com.torrenex.agent.sampling;

import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameMap;
import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A node of a transaction tree: the transaction (its sample source) and its policy type form the
 * node's identity; time, count, level and payloads are its data. The root has no source.
 */
public class Transaction extends com.torrenex.agent.tree.Node<SampleSource, Transaction> {
  private SampleSource info;
  private String policyTypeString;
  private long time;
  private long count;
  private int level;
  // id of the node's call site in the session tree; 0 until one is assigned
  private int id;
  // the session tree node this tree is attached to
  private Transaction node;
  private Map<Payload, Payload> payloads;

  public Transaction() {
  }

  /**
   * Sets this scratch node to the given identity and returns it, as a lookup key for getChild.
   */
  public Transaction keyFor(SampleSource info, String policyTypeString) {
    this.info = info;
    this.policyTypeString = policyTypeString;
    return this;
  }

  @Override
  protected TreeNode createChildInt(TreeNode key) {
    Transaction child = new Transaction();
    if (key != null) {
      child.info = ((Transaction) key).info;
      child.policyTypeString = ((Transaction) key).policyTypeString;
      child.id = ((Transaction) key).id;
    }
    return child;
  }

  public SampleSource getInfo() {
    return info;
  }

  public String getName() {
    return info == null ? null : info.getName();
  }

  public TransactionType getTransactionType() {
    return info == null ? null : info.getTransactionType();
  }

  public String getPolicyTypeString() {
    return policyTypeString;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Transaction getNode() {
    return node;
  }

  public void setNode(Transaction node) {
    this.node = node;
  }

  /**
   * The nodes from the topmost transaction below the root down to this one.
   */
  public Deque<Transaction> getTrace() {
    Deque<Transaction> trace = new ArrayDeque<Transaction>();
    for (Transaction t = this; t != null && t.getParent() != null; t = t.getParent()) {
      trace.addFirst(t);
    }
    return trace;
  }

  public long getTime() {
    return time;
  }

  public void addTime(long time) {
    this.time += time;
  }

  public long getCount() {
    return count;
  }

  public void addCount(long count) {
    this.count += count;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public Collection<Payload> getPayloads() {
    return payloads == null ? Collections.<Payload>emptyList() : payloads.keySet();
  }

  public Payload addPayload(Payload payload) {
    return addPayload(payload, null);
  }

  /**
   * Merges the payload into the stored one with the same key, or stores a copy (its strings mapped
   * by the mapper, if any). Returns the stored payload.
   */
  public Payload addPayload(Payload payload, Payload.StringMapper mapper) {
    if (payloads == null) {
      payloads = new HashMap<Payload, Payload>();
    }
    Payload existing = payloads.get(payload);
    if (existing != null) {
      existing.merge(payload);
      return existing;
    }
    Payload copy = payload.copy();
    if (copy instanceof AggregatingPayload) {
      // the copy must not share the scratch payload's children
      ((AggregatingPayload) copy).clearChildren();
    }
    if (mapper != null) {
      copy.mapStrings(mapper);
    }
    payloads.put(copy, copy);
    return copy;
  }

  /**
   * Adds the other node's time, count and payloads to this node, and takes its call site id if it
   * has one.
   */
  public void addData(Transaction other) {
    if (other.id != 0) {
      id = other.id;
    }
    addTime(other.time);
    addCount(other.count);
    for (Payload payload : other.getPayloads()) {
      addPayload(payload);
    }
  }

  public boolean isEmpty() {
    return time == 0 && count == 0 && (payloads == null || payloads.isEmpty());
  }

  /**
   * Clears the data of this node; children and identity stay.
   */
  public void clear() {
    time = 0;
    count = 0;
    payloads = null;
  }

  public void removeAllChildren() {
    children = null;
  }

  /**
   * Hangs an existing transaction tree below this root.
   */
  public void attachRoot(Transaction tree) {
    addChild(tree);
  }

  @Override
  public void write(ProtocolContext context, DataOutputStream out) throws IOException {
    // The outermost node writes the payload string table and owns the set of sources sent.
    boolean top = context.getAttribute("payloadLookupMap") == null;
    boolean ownsIds = context.get("sentIdSet") == null;
    if (ownsIds) {
      context.put("sentIdSet", new LongHashSet());
    }
    if (top) {
      Map<String, Integer> keys = new HashMap<String, Integer>();
      collectKeys(keys, 1);
      String[] table = new String[keys.size()];
      for (Map.Entry<String, Integer> e : keys.entrySet()) {
        table[e.getValue() - 1] = e.getKey();
      }
      out.writeInt(table.length);
      for (String s : table) {
        out.writeUTF(s);
      }
      context.setAttribute("payloadLookupMap", keys);
    }
    try {
      VmIdConsumer sent = (VmIdConsumer) context.get("sentIdSet");
      out.writeBoolean(info != null);
      if (info != null) {
        // a source goes on the wire once; later nodes name it by its id
        boolean known = sent.contains(info.getId());
        out.writeLong(info.getId());
        out.writeBoolean(!known);
        if (!known) {
          sent.accept(info.getId());
          out.writeShort(info.getType());
          out.writeUTF(info.getName() == null ? "<null>" : info.getName());
        }
      }
      out.writeUTF(policyTypeString == null ? "" : policyTypeString);
      out.writeLong(time);
      out.writeLong(count);
      out.writeInt(level);
      out.writeInt(id);
      Collection<Payload> list = getPayloads();
      out.writeInt(list.size());
      for (Payload payload : list) {
        out.writeBoolean(payload instanceof AggregatingPayload);
        payload.write(context, out);
      }
      super.write(context, out);
    } finally {
      if (top) {
        context.setAttribute("payloadLookupMap", null);
      }
      if (ownsIds && !Boolean.TRUE.equals(context.get("keepSentIdSet"))) {
        context.put("sentIdSet", null);
      }
    }
  }

  @Override
  public void read(ProtocolContext context, DataInputStream in) throws IOException {
    boolean top = context.getAttribute("payloadLookupMap") == null;
    boolean ownsIds = context.get("lookupMap") == null;
    if (ownsIds) {
      context.put("lookupMap", new IdNameHashMap<SampleSource>());
    }
    if (top) {
      Map<Integer, String> keys = new HashMap<Integer, String>();
      int size = in.readInt();
      for (int i = 1; i <= size; i++) {
        keys.put(i, in.readUTF());
      }
      context.setAttribute("payloadLookupMap", keys);
    }
    try {
      IdNameMap<SampleSource> lookup = (IdNameMap<SampleSource>) context.get("lookupMap");
      if (in.readBoolean()) {
        long sourceId = in.readLong();
        if (in.readBoolean()) {
          int type = in.readShort();
          info = new SampleSource(in.readUTF(), type, sourceId);
          lookup.put(sourceId, info);
        } else {
          info = lookup.get(sourceId);
        }
      }
      policyTypeString = in.readUTF();
      time = in.readLong();
      count = in.readLong();
      level = in.readInt();
      id = in.readInt();
      int payloadCount = in.readInt();
      for (int i = 0; i < payloadCount; i++) {
        Payload payload = in.readBoolean() ? new AggregatingPayload() : new Payload();
        payload.read(context, in);
        if (payloads == null) {
          payloads = new HashMap<Payload, Payload>();
        }
        payloads.put(payload, payload);
      }
      super.read(context, in);
    } finally {
      if (top) {
        context.setAttribute("payloadLookupMap", null);
      }
      if (ownsIds && !Boolean.TRUE.equals(context.get("keepLookupMap"))) {
        context.put("lookupMap", null);
      }
    }
  }

  private int collectKeys(Map<String, Integer> keys, int index) {
    for (Payload payload : getPayloads()) {
      index = payload.collectKeys(keys, index);
    }
    for (TreeNode child : children()) {
      index = ((Transaction) child).collectKeys(keys, index);
    }
    return index;
  }

  @Override
  public ProtocolVersion getProtocolRequirement() {
    return ProtocolVersion.V1;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Transaction)) {
      return false;
    }
    Transaction other = (Transaction) o;
    return (info == null ? other.info == null : info.equals(other.info))
        && (policyTypeString == null ? other.policyTypeString == null : policyTypeString.equals(other.policyTypeString));
  }

  @Override
  public int hashCode() {
    return 31 * (info == null ? 0 : info.hashCode()) + (policyTypeString == null ? 0 : policyTypeString.hashCode());
  }

  @Override
  public int compareTo(Object o) {
    Transaction other = (Transaction) o;
    int result = info == null ? (other.info == null ? 0 : -1) : other.info == null ? 1 : info.compareKey(other.info);
    if (result == 0) {
      result = String.valueOf(policyTypeString).compareTo(String.valueOf(other.policyTypeString));
    }
    return result;
  }

  @Override
  public String toString() {
    return "Transaction{" + getName() + ", " + policyTypeString + ", time=" + time + ", count=" + count + "}";
  }
}
