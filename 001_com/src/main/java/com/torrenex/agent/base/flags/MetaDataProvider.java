package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.interception.MetaData;

/**
 * An object that provides meta data for a particular event.
 */
public interface MetaDataProvider {
    /**
     * Returns a metadata object for the context's probe data.
     */
    MetaData getMetaData();
}
