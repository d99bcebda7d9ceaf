package com.torrenex.data.base;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.HierarchicalBean;

/**
 * Base for XML beans that carry a hierarchy path. Changes to the path are
 * trimmed and reported to bean listeners.
 */
public abstract class AbstractHierarchicalXmlBean extends AbstractXmlBean implements HierarchicalBean {
	private String hierarchyPath;
	
	public AbstractHierarchicalXmlBean(String hierarchyPath) {
		// The constructor stores the path as given, without trimming or firing a change event;
		// only the setter trims and notifies.
		this.hierarchyPath = hierarchyPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHierarchyPath() {
		return hierarchyPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHierarchyPath(String name) {
		// A null name throws NullPointerException here, before any state changes or listeners
		// fire.
		String trimmedPath = name.trim();
		String oldPath = hierarchyPath;
		hierarchyPath = trimmedPath;
		fireBeanChanged(oldPath, trimmedPath);
	}

}
