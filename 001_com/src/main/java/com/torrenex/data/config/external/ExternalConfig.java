package com.torrenex.data.config.external;

import java.io.Serializable;

/**
 * Base interface for external configuration.
 */
public interface ExternalConfig extends Serializable
{
    
}
