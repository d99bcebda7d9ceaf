/*
 * Contract for objects that expose their MetaData.
 */
package com.torrenex.agent.base.interception;

public interface MetaDataAware {

    MetaData getMetaData();
}
