package com.torrenex.web.common.selector;

/**
 * Model edited in a bean dialog. Its title serves as the dialog descriptor.
 */
public interface SelectorModel {

	/**
	 * @return the title of the model
	 */
	String getTitle();
}
