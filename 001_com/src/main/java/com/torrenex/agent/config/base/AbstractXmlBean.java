package com.torrenex.agent.config.base;

import java.io.Serializable;

/**
 * Bean persisted as XML through its public properties; subclasses keep a public no-argument
 * constructor for the decoder.
 */
public abstract class AbstractXmlBean extends AbstractIdBean implements Serializable {

	protected AbstractXmlBean() {
		super(null);
	}
}
