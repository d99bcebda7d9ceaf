/*
 * Pairs the Apache5Hooks holder with the factory that wraps outgoing requests.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.support.IdentifiedHolder;

public abstract class Apache5AdviceContext extends IdentifiedHolder<Apache5Hooks> {

	public abstract RequestWrapperFactory getRequestWrapper();

}
