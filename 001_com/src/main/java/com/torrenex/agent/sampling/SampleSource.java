/*
 * Identifies a sampled transaction by name and numeric type, and carries a time that also serves
 * as its id, plus a duration. create picks the class by type: remote gets a plain SampleSource,
 * web an IdentifiedSampler, any other a PeriodicSampler. Equality, hashing and ordering use only
 * type and name, so sources differing only in time or duration count as equal. On the wire it is
 * time, name, then type.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.util.ClassNames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SampleSource implements ProtocolMessage, Comparable {
  private String name;
  private int type;
  private long time;
  private long duration;
  
  public static SampleSource create(String name, int type, long time) {
    if (type == TransactionType.REMOTE.getId()) {
      return new SampleSource(name, type, time);
    } else if (type == TransactionType.WEB.getId()) {
      return new IdentifiedSampler(name, type, time);
    } else {
      return new PeriodicSampler(name, type, time);
    }
  }
  
  public SampleSource() {
  }
  
  protected SampleSource(String name, int type, long time) {
    this.name = name;
    this.type = type;
    this.time = time;
  }
  
  public SampleSource setNameAndType(String name, int type) {
    this.name = name;
    this.type = type;
    return this;
  }
  
  /**
   * No-op here; this class stores no level.
   */
  public void setLevel(int level) {
  }
  
  /**
   * Only periodic samplers keep pending samples; a plain source ignores them.
   */
  public void addPendingSamples(int samples) {
  }

  /**
   * A plain source never asks to be sampled, whatever the policy.
   */
  public boolean shouldSample(Policy policy) {
    return false;
  }

  /**
   * The average duration, or -1 while none is known.
   */
  public long getAverage() {
    return -1;
  }

  public String getKey() {
    return getName();
  }
  
  public boolean isRemote() {
    return type == TransactionType.REMOTE.getId();
  }
  
  public long getDuration() {
    return duration;
  }
  
  public void setDuration(long duration) {
    this.duration = duration;
  }
  
  public String getName() {
    return name;
  }
  
  public TransactionType getTransactionType() {
    return TransactionType.fromId(type);
  }
  
  public int getType() {
    return type;
  }
  
  /**
   * The id is the stored time value.
   */
  public long getId() {
    return time;
  }
  
  public String getUrl() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SampleSource)) return false;

    SampleSource that = (SampleSource) o;

    if (type != that.type) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + type;
    return result;
  }
  
  @Override
  public void read(ProtocolContext context, DataInputStream in) throws IOException {
    // Fields are read in the order write emits them; the type travels as a signed short, so it
    // must lie within that range to come back unchanged, e.g. 40000 is read back as -25536.
    time = in.readLong();
    name = in.readUTF();
    type = in.readShort();
  }

  @Override
  public void write(ProtocolContext context, DataOutputStream out) throws IOException {
    out.writeLong(time);
    // overly long names are truncated before being written
    if (name == null) {
      out.writeUTF("<null>");
    } else if (name.length() > 10000) {
      out.writeUTF(name.substring(0, 10000));
    } else {
      out.writeUTF(name);
    }
    out.writeShort(type);
  }
  
  @Override
  public ProtocolVersion getProtocolRequirement() {
    return ProtocolVersion.V1;
  }
  
  public int compareKey(@NotNull SampleSource o) {
    // Type decides first, e.g. types 2 and 5 give -3; equal types fall back to a null-safe name
    // comparison.
    int result = type - o.type;
    if (result == 0) {
      result = ClassNames.compareNullSafe(name, o.name);
    }
    return result;
  }
  
  /**
   * Always -1 in this class.
   */
  public long getOffset() {
    return -1;
  }

  @Override
  public int compareTo(@NotNull Object o) {
    // The cast means comparing with anything other than a SampleSource throws ClassCastException.
    return compareKey((SampleSource) o);
  }
}
