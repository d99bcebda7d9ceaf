/*
 * Supplies an array of MetaDataAware providers through one method.
 */
package com.torrenex.agent.base.interception;

public interface Providers {

    MetaDataAware[] getProviders();
}
