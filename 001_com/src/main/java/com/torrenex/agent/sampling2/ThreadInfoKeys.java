/*
 * Constant string keys for thread information entries: info type, thread, native and Java ids,
 * name and stack trace.
 */
package com.torrenex.agent.sampling2;

public interface ThreadInfoKeys
{
    String INFO_TYPE = "infoType";
    String THREAD = "thread";
    String NATIVE_ID = "nativeId";
    String JAVA_ID = "javaId";
    String THREAD_NAME = "threadName";
    String STACK_TRACE = "stackTrace";
}
