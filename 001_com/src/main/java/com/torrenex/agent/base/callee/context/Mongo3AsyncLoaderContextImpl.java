/*
 * Plugs MongoDB driver 3.x async support into WrapperSupport. The accessor targets
 * com.mongodb.async.client.MongoCollection, and getWrapperClassName names the callback wrapper
 * class.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.cassandra.MongoAsyncRecorder;
import com.torrenex.agent.base.cassandra.MongoInterceptor;
import com.torrenex.agent.base.cassandra.WrapperSupport;

/**
 * Support for the async API of the MongoDB Java driver version 3.x.
 */
public class Mongo3AsyncLoaderContextImpl extends WrapperSupport {
    public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

    @Override
    protected MongoInterceptor.MongoAccessor createReflectionHolder() {
        return new MongoAsyncRecorder.OperationAccessor("com.mongodb.async.client.MongoCollection");
    }

    @Override
    public String getWrapperClassName() {
        // The name is in internal form, with slashes in place of dots.
        return "com/perfino/agent/base/callee/Mongo3Callback";
    }

}
