/*
 * Enumerates the kinds of transactions, each with a display name, a plural category name, a
 * numeric id and either a native prefix or a remote flag. A static map filled once at class load
 * lets fromId turn an id back into its constant, so ids must stay unique. Types built with a
 * prefix are never remote, and those built with a flag carry an empty prefix.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

/**
 * Possible transaction types. Each type has a unique ID that can be resolved back to the type with
 * {@link #fromId(int)}.
 */
public enum TransactionType
{
    // Web are transactions from web requests
    WEB("Web request", "Web requests", 1, "HTTP: "),
    POJO("Pojo invocation", "Pojo invocations", 2, "POJO: "),
    // Transactions generated from annotations
    ANNOTATED("Annotated invocation", "Annotated invocations", 3, "ANNO: "),
    DEVOPS("DevOps annotated invocation", "DevOps annotated invocations", 4, "DEVOPS: "),
    EJB("EJB invocation", "EJB invocations", 5, "EJB: "),
    // Spring service
    SPRING("Spring service invocation", "Spring service invocations", 6, "SPRING: "),
    RMI("RMI call", "RMI calls", 7, "RMI: "),
    VM("VM", "VMs", 8, "VM: "),
    /**
     * These three share their display and category names, so only the constant or its id tells
     * them apart.
     */
    REMOTE_GROUP("Remote call", "Remote calls", 9, true),
    REMOTE_VM("Remote call", "Remote calls", 10, true),
    REMOTE("Remote call", "Remote calls", 11, true),
    SAMPLE_REMOTE("Remote sample", "Remote samples", 12, true),
    // Generic method calls that happen without a transaction
    CALL_WITHOUT_TRANSACTION("Call without transaction", "Calls without transaction", 13, false),
    ASYNC_PAYLOAD_ROOT("Async payloads", "Async payloads", 14, false),;

    private final String transactionName;
    private final String categoryName;
    private final boolean remote;
    /**
     * Stored as a short: ids 1 to 14 fit, and any new id must stay within the short range or the
     * cast in the constructors wraps it.
     */
    private final short id;
    private final String nativePrefix;

    private TransactionType(String transactionName, String categoryName, int id, String nativePrefix)
    {
        this.transactionName = transactionName;
        this.categoryName = categoryName;
        this.id = (short) id;
        this.nativePrefix = nativePrefix;
        this.remote = false;
    }

    private TransactionType(String transactionName, String categoryName, int id, boolean remote)
    {
        this.transactionName = transactionName;
        this.categoryName = categoryName;
        this.id = (short) id;
        this.nativePrefix = "";
        this.remote = remote;
    }

    public short getId()
    {
        return id;
    }

    public String getTransactionName()
    {
        return transactionName;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    @Override
    public String toString()
    {
        return transactionName;
    }

    /**
     * Resolves the id through the map that the static block below fills.
     */
    public static TransactionType fromId(int id)
    {
        return idToType.get(id);
    }

    /**
     * Declared after the constants, so when the static block runs every constant already exists
     * and is registered by its id.
     */
    private static final Cache<TransactionType> idToType = new HashIdMap<>();
    static
    {
        for (TransactionType type : TransactionType.values())
        {
            idToType.put(type.getId(), type);
        }
    }

    public boolean isRemote()
    {
        return remote;
    }

    /**
     * Null-tolerant form: a null type counts as not remote.
     */
    public static boolean isRemote(TransactionType type)
    {
        return type != null && type.isRemote();
    }

    public String getNativePrefix()
    {
        return nativePrefix;
    }
}
