/*
 * Routes entry into annotated methods to the shared Handler entry logic, fixing the transaction
 * type once at construction so every enter call passes the same type.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;

public class AnnotationHandler extends Handler {
    private final TransactionType transactionType;

    public AnnotationHandler(ClassFilterTransactionDef definition, ClassFilterTransactionDef propertiesAnnotation) {
        super(definition, propertiesAnnotation);
        // Without a properties annotation the type defaults to ANNOTATED; otherwise the
        // annotation's own transaction type is used.
        transactionType = propertiesAnnotation != null ? propertiesAnnotation.getTransactionType() : TransactionType.ANNOTATED;
    }

    public void enter(int probeId, String clsName, String mthName, String dscr, Object thisObject) {
        // The final argument to doEnter is always null on this path.
        doEnter(transactionType, probeId, clsName, mthName, dscr, thisObject, null);
    }
}
