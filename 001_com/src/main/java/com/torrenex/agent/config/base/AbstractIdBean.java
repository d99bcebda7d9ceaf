package com.torrenex.agent.config.base;

/**
 * Bean with a database id; null until the bean is stored.
 */
public abstract class AbstractIdBean extends AbstractBean {

	private Long id;

	protected AbstractIdBean(final Long id) {
		this.id = id;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(final Long id) {
		this.id = id;
	}
}
