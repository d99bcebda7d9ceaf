/*
 * Bean that exposes a settable hierarchy path string and the character separating its levels.
 */
package com.torrenex.agent.config.base;

public interface HierarchicalBean extends Bean {

	String PROPERTY_HIERARCHY_PATH = "hierarchyPath";

	String getHierarchyPath();

	void setHierarchyPath(String path);

	char getHierarchySeparatorChar();
}
