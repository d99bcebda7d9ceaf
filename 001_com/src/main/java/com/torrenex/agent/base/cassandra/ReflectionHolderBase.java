package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.support.IdentifiedHolder;

/**
 * Fixes the held type to Recorder.ReflectionHolder for the subclasses.
 */
abstract public class ReflectionHolderBase extends IdentifiedHolder<Recorder.ReflectionHolder> {}
