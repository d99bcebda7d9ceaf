package com.torrenex.agent.config.transactions;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transaction control entity that constraints by EJB class annotations.
 */
public class EjbTransactionDef extends AnnotatedTransactionDef {

  /** The stateless option. */
  private boolean stateless = true;

  /** The stateful option. */
  private boolean stateful = true;

  /** The singleton option. */
  private boolean singleton = true;

  /** The message driven option. */
  private boolean messageDriven = true;

  /**
   * Checks if is stateless.
   *
   * @return true, if is stateless
   */
  @BeanAccessor
  public boolean isStateless() {
    return stateless;
  }

  /**
   * Sets stateless.
   *
   * @param stateless the stateless
   */
  @BeanAccessor
  public void setStateless(boolean stateless) {
    boolean oldstateless = this.stateless;
    this.stateless = stateless;
    // The listener gets the previous and new value, so the old value has to be captured before the
    // field is overwritten.
    fireBeanChanged(oldstateless, stateless);
  }

  /**
   * Checks if is stateful.
   *
   * @return true, if is stateful
   */
  @BeanAccessor
  public boolean isStateful() {
    return stateful;
  }

  /**
   * Sets stateful.
   *
   * @param stateful the stateful
   */
  @BeanAccessor
  public void setStateful(boolean stateful) {
    boolean oldstateful = this.stateful;
    this.stateful = stateful;
    fireBeanChanged(oldstateful, stateful);
  }

  /**
   * Checks if is singleton.
   *
   * @return true, if is singleton
   */
  @BeanAccessor
  public boolean isSingleton() {
    return singleton;
  }

  /**
   * Sets singleton.
   *
   * @param singleton the singleton
   */
  @BeanAccessor
  public void setSingleton(boolean singleton) {
    boolean oldsingleton = this.singleton;
    this.singleton = singleton;
    fireBeanChanged(oldsingleton, singleton);
  }

  /**
   * Checks if is message driven.
   *
   * @return true, if is message driven
   */
  @BeanAccessor
  public boolean isMessageDriven() {
    return messageDriven;
  }

  /**
   * Sets message driven.
   *
   * @param messageDriven the message driven
   */
  @BeanAccessor
  public void setMessageDriven(boolean messageDriven) {
    boolean oldmessageDriven = this.messageDriven;
    this.messageDriven = messageDriven;
    fireBeanChanged(oldmessageDriven, messageDriven);
  }

  /**
   * Inits the default.
   */
  @Override
  public void initDefault() {
    super.initDefault();
    // Runs after the superclass defaults so that this reentry setting overrides whatever the base
    // class set up.
    getNaming().setReentryInhibition(ReentryInhibition.DEF);
  }

  /**
   * Read.
   *
   * @param context the protocol context
   * @param in the input stream
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public void read(ProtocolContext context, DataInputStream in) throws IOException {
    // Field order must mirror write exactly: superclass data first, then the four flags in the
    // same sequence.
    super.read(context, in);
    stateless = in.readBoolean();
    stateful = in.readBoolean();
    singleton = in.readBoolean();
    messageDriven = in.readBoolean();
  }

  /**
   * Write.
   *
   * @param context the protocol context
   * @param out the output stream
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public void write(ProtocolContext context, DataOutputStream out) throws IOException {
    // Adding or reordering flags here changes the wire format and must be matched in read.
    super.write(context, out);
    out.writeBoolean(stateless);
    out.writeBoolean(stateful);
    out.writeBoolean(singleton);
    out.writeBoolean(messageDriven);
  }

  @Override
  public AnnotationDefinition[] getAnnotationDefinitions() {
    // Each enabled flag contributes one class annotation; with every flag off the result is an
    // empty array, never null.
    List<Object> defs = new ArrayList<Object>();
    if (stateless) {
      // The annotation is given as a JVM type descriptor, so the leading "L", slashes and trailing
      // ";" are required.
      defs.add(new ClassAnnotationDefinition("Ljavax/ejb/Stateless;", false, false, getTransactionType()));
    }
    if (stateful) {
      defs.add(new ClassAnnotationDefinition("Ljavax/ejb/Stateful;", false, false, getTransactionType()));
    }
    if (singleton) {
      defs.add(new ClassAnnotationDefinition("Ljavax/ejb/Singleton;", false, false, getTransactionType()));
    }
    if (messageDriven) {
      defs.add(new ClassAnnotationDefinition("Ljavax/ejb/MessageDriven;", false, false, getTransactionType()));
    }
    // Output order follows the checks above: stateless, stateful, singleton, message driven.
    return defs.toArray(new AnnotationDefinition[0]);
  }

  @Override
  public TransactionType getTransactionType() {
    return TransactionType.EJB;
  }

}
