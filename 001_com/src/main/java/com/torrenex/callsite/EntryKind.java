/*
 * Kinds of name entries; CallSiteCache looks up transaction names as TRANSACTION.
 */
package com.torrenex.callsite;

public enum EntryKind {

    TRANSACTION(),
    PAYLOAD(),
    SERVER_DESCRIPTION(),
    POLICY(),
    REMOTE_GROUP()
}
