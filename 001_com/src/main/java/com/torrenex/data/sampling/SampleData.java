/*
 * One sample of a transaction, holding its call tree and the payloads recorded with it, plus an
 * optional free-text detail set after construction. The no-arg constructor starts from an empty
 * tree and an empty ArrayList.
 */
package com.torrenex.data.sampling;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.probe.Payload2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SampleData implements Serializable {

   /**
    * Fixed label texts exposed as public constants for other code to use.
    */
   public static final String BELOW_SAMPLING_THRESHOLD = "Transaction duration below sampling threshold";
   public static final String FULLY_FILTERED_METHODS = "Time in fully filtered methods";
   public static final String POLICY_VIOLATION = "Unsampled time before policy violation";

   private CallTreeNode tree;
   private Collection<Payload2> payloads;
   /**
    * Null until setTransactionDetail is called, and not shown by toString.
    */
   private String transactionDetail;

   public SampleData(CallTreeNode tree, Collection<Payload2> payloads) {
      this.tree = tree;
      this.payloads = payloads;
   }

   public SampleData() {
      this(new CallTreeNode(), new ArrayList<Payload2>());
   }

   /**
    * Returns the stored collection itself, so callers can add payloads to it.
    */
   public Collection<Payload2> getPayloads() {
      return payloads;
   }

   public CallTreeNode getTree() {
      return tree;
   }

   public void setTransactionDetail(String transactionDetail) {
      this.transactionDetail = transactionDetail;
   }

   public String getTransactionDetail() {
      return transactionDetail;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SampleData");
      sb.append("{tree=").append(tree);
      sb.append(", payloads=").append(payloads);
      sb.append('}');
      return sb.toString();
   }
}
