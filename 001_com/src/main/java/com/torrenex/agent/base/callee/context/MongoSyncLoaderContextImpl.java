/*
 * Provides the synchronous MongoDB API accessor to ReflectionHolderBase, built for
 * com.mongodb.client.MongoCollection.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.cassandra.MongoInterceptor;
import com.torrenex.agent.base.cassandra.ReflectionHolderBase;

/**
 * Implementation for the Mongo synchronous API.
 */
public class MongoSyncLoaderContextImpl extends ReflectionHolderBase {
    public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();

    @Override
    protected MongoInterceptor.MongoAccessor createReflectionHolder() {
        return new MongoInterceptor.MongoAccessor("com.mongodb.client.MongoCollection");
    }

}
