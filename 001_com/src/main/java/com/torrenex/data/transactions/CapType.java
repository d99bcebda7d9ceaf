/*
 * Three bare constants with no fields or behaviour of their own.
 */
package com.torrenex.data.transactions;

public enum CapType {
    TRANSACTION, PAYLOAD, CALL_SITE
}
