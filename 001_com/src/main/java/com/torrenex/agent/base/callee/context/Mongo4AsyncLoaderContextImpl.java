/*
 * Same wiring for the 4.x async driver, where the collection type is
 * com.mongodb.internal.async.client.AsyncMongoCollection and the callback wrapper is a 4.x class.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.cassandra.MongoAsyncRecorder;
import com.torrenex.agent.base.cassandra.MongoInterceptor;
import com.torrenex.agent.base.cassandra.WrapperSupport;

/**
 * Support for the async API of the MongoDB Java driver version 4.x.
 */
public class Mongo4AsyncLoaderContextImpl extends WrapperSupport {
    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();


    @Override
    protected MongoInterceptor.MongoAccessor createReflectionHolder() {
        return new MongoAsyncRecorder.OperationAccessor("com.mongodb.internal.async.client.AsyncMongoCollection");
    }

    @Override
    public String getWrapperClassName() {
        // Slash-separated internal class name, not a dotted binary name.
        return "com/perfino/agent/base/callee/Mongo4Callback";
    }

}
