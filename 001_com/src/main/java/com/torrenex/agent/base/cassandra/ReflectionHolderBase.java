package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.support.IdentifiedHolder;

/**
 * Fixes the held type to MongoInterceptor.MongoAccessor for the subclasses.
 */
abstract public class ReflectionHolderBase extends IdentifiedHolder<MongoInterceptor.MongoAccessor> {}
