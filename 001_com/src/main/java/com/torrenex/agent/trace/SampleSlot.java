/*
 * Holds the state of one open transaction on a thread's stack: timing, tree node, policy, nesting
 * count and any overdue sample. reset reinitializes a slot for a new start, and the starting and
 * stopping code calls tryEnter and releaseEntry to decide whether a new start nests inside this
 * slot and when the slot is finished. reentryIdFor turns an annotation's reentry policy into the
 * integer that reset stores as reentryLimit.
 */
package com.torrenex.agent.trace;

import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.calltree.SampleContext;
import com.torrenex.agent.sampling2.PolicyEvaluator;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.IdentityHashMap;

import javax.annotation.concurrent.GuardedBy;

public class SampleSlot {
    
    /**
     * Positive reentry ids identify one annotation each, 0 means none, and the negative values
     * select a policy.
     */
    private static final int REENTRY_ANNOTATION_NONE = 0;
    private static final int REENTRY_GROUP = -1;
    private static final int REENTRY_DEV_OPS = -2;
    private static final int REENTRY_ALL = -3;
    
    @GuardedBy("devOpsAnnotationIds")
    private static final IdentityHashMap<Annotation, Integer> annotationIds = new IdentityHashMap<Annotation, Integer>();
    
    @GuardedBy("devOpsAnnotationIds")
    private static int nextAnnotationId = 1;

    /**
     * These fields are package-visible and are read and written directly by MetricsContext under
     * its lock.
     */
    long startTime;
    /**
     * -1 means never sampled by deadline, and 0 means sampled from the start. Otherwise it is
     * compared against the elapsed time from startTime.
     */
    long deadline;
    com.torrenex.agent.sampling.Transaction tree;
    PolicyEvaluator policyHandler;
    boolean sampled;
    TransactionDef transactionDef;
    boolean reportsTree;
    boolean recordingEnabled;
    private String transactionName;
    private int reentryLimit;
    private boolean devOps;

    int entryCount;
    boolean overdue;
    SampleContext overdueSample;
    String errorMessage;
    Object payload;

    public SampleSlot reset(long startTime, long deadline, com.torrenex.agent.sampling.Transaction tree, PolicyEvaluator policyHandler, boolean needsTree,
        TransactionDef transactionDef, boolean reportsTree,boolean recordingEnabled, String usedGroup, int reentryAnnotationId, Object payload) {
        this.startTime = startTime;
        this.deadline = deadline;
        this.tree = tree;
        this.policyHandler = policyHandler;
        this.sampled = needsTree;
        this.transactionDef = transactionDef;
        this.reportsTree = reportsTree;
        this.recordingEnabled = recordingEnabled;
        // For DevOps entries, isReentry uses the group name and annotation id stored here.
        this.transactionName = usedGroup;
        this.reentryLimit = reentryAnnotationId;
        this.payload = payload;
        this.devOps = transactionDef != null && transactionDef.getTransactionType() == TransactionType.DEVOPS;
        // The opening start counts as one entry; nested reentries raise the count.
        this.entryCount = 1;
        this.overdue = false;
        this.overdueSample = null;
        this.errorMessage = null;
        return this;
    }


    public PolicyEvaluator getPolicyHandler() {
        return policyHandler;
    }

    public boolean isSampled() {
        return sampled;
    }

    public boolean releaseEntry() {
        // Returns true once every start has been matched by a release.
        return --entryCount <= 0;
    }

    /**
     * Returning false means the new start nests here and only raises the count. A start with the
     * same name as this slot's node always nests, whatever the reentry policy.
     */
    public boolean tryEnter(String name, TransactionDef transactionDef, String transactionName, int reentryAnnotationId) {
        if (isReentry(transactionDef, transactionName, reentryAnnotationId)) {
            entryCount++;
            return false;
        }
        else if (tree != null && name.equals(tree.getName())) {
            entryCount++;
            return false;
        } else {
            return true;
        }
    }
    
    protected boolean isReentry(TransactionDef otherDef, String otherName, int otherReentryAnnotationId) {
        // DevOps slots use the stored reentry id: a positive id nests only starts with the same
        // annotation id. Group comparisons use reference equality on the strings.
        if (devOps) {
            if (reentryLimit > 0) {
                return otherReentryAnnotationId == reentryLimit;
            } else {
                switch(reentryLimit) {
                    case REENTRY_ALL : return true;
                    case REENTRY_DEV_OPS : return otherDef != null && TransactionType.DEVOPS == otherDef.getTransactionType();
                    case REENTRY_GROUP : return otherDef != null && transactionName != null && transactionName == reentryGroup(otherDef, otherName);
                    default:
                        return false;
                }
            }
        } else if (transactionDef != null) {
            // Other slots use their definition's inhibition setting. DEF nests only a start from
            // the identical definition object.
            switch(transactionDef.getNaming().getReentryInhibition()) {
                case ALL: return true;
                case TYPE: return otherDef != null && transactionDef.getTransactionType() == otherDef.getTransactionType();
                case GROUP: return otherDef != null && transactionDef.getUsedGroup() == reentryGroup(otherDef, otherName);
                case DEF: return transactionDef == otherDef;
                default: return false;
            }
        }
        return false;
    }
    
    protected String reentryGroup(TransactionDef otherDef, String otherName) {
        // Annotated DevOps definitions are grouped by the transaction name rather than by their
        // configured group.
        return (otherDef instanceof DevOpsAnnotatedTransactionDef) ? otherName : otherDef.getUsedGroup();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isOverdue() {
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public com.torrenex.agent.sampling.Transaction getTree() {
        return tree;
    }

    @Override
    public String toString() {
        return "StackEntry{" + "startTime=" + startTime + ", overdue=" + overdue + ", tree=" + tree + ", entryCount="
                + entryCount + '}';
    }

    public SampleContext getOverdueSample() {
        return overdueSample;
    }

    public static Integer reentryIdFor(ReentryInhibition policy, Annotation annotation) {
        // ANNOTATION assigns a fresh id on first sight of an annotation instance and returns the
        // same id afterwards. Unknown policies map to REENTRY_ANNOTATION_NONE.
        switch(policy) {
        case ALL: return REENTRY_ALL;
        case ANNOTATION:
            synchronized(annotationIds) {
                Integer result = annotationIds.get(annotation);
                if (result == null) {
                    result = nextAnnotationId++;
                    annotationIds.put(annotation, result);
                }
                return result;
            }
        case DEV_OPS: return REENTRY_DEV_OPS;
        case GROUP: return REENTRY_GROUP;
        default:
            return REENTRY_ANNOTATION_NONE;
        }
    }
}
